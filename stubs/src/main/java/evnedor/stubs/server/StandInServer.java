/*
 * Stand-in server: a small working replacement, on 127.0.0.1, for the servers this project talks
 * to and that cannot be had here (the Sophia school ERP for now). It answers from its own state.
 * configure points the app's settings at it.
 */
package evnedor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer implements AutoCloseable {

    private final HttpServer http;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/sophia/", new SophiaStandIn());
        http.start();
    }

    /**
     * Starts the server on the given port of 127.0.0.1; 0 picks a free one.
     */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * Points the app's settings (its "EvneDorConfig" preferences) at this server.
     */
    public void configure(android.content.SharedPreferences preferences) {
        preferences.edit()
                .putString("web_servers", "[\"" + getUrl() + "\"]")
                .commit();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream is = exchange.getRequestBody()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.getUrl());
    }
}
