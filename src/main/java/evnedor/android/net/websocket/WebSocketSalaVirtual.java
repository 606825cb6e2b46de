package evnedor.android.net.websocket;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

import timber.log.Timber;

/**
 * Announces a parent in a virtual room of the web server while the meeting screen is open: the
 * room, the parent and the clip go out as JSON when the websocket opens, and disconnect() leaves.
 */
public class WebSocketSalaVirtual extends WebSocketClient {

    private static final String TAG = "WebSocketSalaVirtual";

    private final String roomName;
    private final String responsavel;
    private final String clipId;

    /**
     * @param url the http(s) address of the sala-virtual endpoint; it is reached as ws(s)
     */
    public WebSocketSalaVirtual(Context context, String roomName, String url, String responsavel, String clipId) {
        super(URI.create(url.replaceFirst("^http", "ws")));
        this.roomName = roomName;
        this.responsavel = responsavel;
        this.clipId = clipId;
        connect();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        JsonObject entrada = new JsonObject();
        entrada.addProperty("room", roomName);
        entrada.addProperty("responsavel", responsavel);
        entrada.addProperty("clip", clipId);
        send(entrada.toString());
    }

    @Override
    public void onMessage(String message) {
        Timber.tag(TAG).d(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Timber.tag(TAG).i("sala virtual fechada: %d %s", code, reason);
    }

    @Override
    public void onError(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public void disconnect() {
        close();
    }
}
