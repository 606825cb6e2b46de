package evnedor.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import evnedor.android.BuildConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The school's web servers, in order of preference, and the one in use. The list is kept in the
 * "EvneDorConfig" preferences under "web_servers" (a JSON array of addresses), first filled from
 * the build's AppVersion and replaced by the server's get_web_servers answer. A connection error on
 * the server in use moves to the next one.
 */
public class WebServerInfo {

    private static final String WEB_SERVERS = "web_servers";

    private static WebServerInfo instance;

    private final List<WebServer> servers = new ArrayList<>();
    private int active;

    private WebServerInfo(Context context) {
        String saved = context.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE).getString(WEB_SERVERS, null);
        if (saved != null) {
            load(JsonParser.parseString(saved).getAsJsonArray());
        } else {
            for (String address : Constants.APP_VERSION.getWebServer(BuildConfig.APP_SKIN)) {
                servers.add(new WebServer(address));
            }
        }
    }

    public static synchronized WebServerInfo getInstance(Context context) {
        if (instance == null) {
            instance = new WebServerInfo(context);
        }
        return instance;
    }

    private void load(JsonArray addresses) {
        servers.clear();
        for (JsonElement address : addresses) {
            servers.add(new WebServer(address.getAsString()));
        }
        active = 0;
    }

    public synchronized List<WebServer> getServers() {
        return new ArrayList<>(servers);
    }

    public synchronized WebServer getActiveWebServer() {
        return servers.get(active);
    }

    /**
     * Replaces the list with the server's and keeps it; an empty list is ignored.
     */
    public synchronized void setWebServers(Context context, JsonArray addresses) {
        if (addresses.size() > 0) {
            load(addresses);
            SharedPreferences.Editor editor = context.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE).edit();
            editor.putString(WEB_SERVERS, addresses.toString());
            editor.apply();
        }
    }

    public class WebServer {

        private final String address;

        WebServer(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        /**
         * When this is the server in use, the next one in the list takes its place.
         */
        public void fireConnectionError() {
            synchronized (WebServerInfo.this) {
                if (servers.indexOf(this) == active) {
                    active = (active + 1) % servers.size();
                }
            }
        }

        /**
         * A server that answered stays the one in use.
         */
        public void fireConnectionSuccessful() {
            synchronized (WebServerInfo.this) {
                int index = servers.indexOf(this);
                if (index >= 0) {
                    active = index;
                }
            }
        }
    }
}
