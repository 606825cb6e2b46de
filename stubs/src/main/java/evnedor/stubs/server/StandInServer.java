/*
 * Stand-in server: a small working replacement, on 127.0.0.1, for the servers this project talks
 * to and that cannot be had here: the school's web server (its cmd commands and its ws/sala-virtual
 * websocket, on one port), the message server
 * (a websocket on a port of its own), the cloud storage (Drive v3 files and Vimeo videos) and the
 * Sophia school ERP. It answers from its own state.
 * configure points the app's settings at it.
 */
package evnedor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StandInServer implements AutoCloseable {

    private final ServerSocket front;
    private final HttpServer http;
    private final SalaVirtualStandIn sala = new SalaVirtualStandIn();
    private final School school = new School();
    private final WebServerStandIn web;
    private final MessageServerStandIn messages;
    private final DriveStandIn drive = new DriveStandIn();
    private final VimeoStandIn vimeo = new VimeoStandIn();

    private StandInServer(int port) throws IOException, InterruptedException {
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sophia/", new SophiaStandIn());
        messages = new MessageServerStandIn(school, 0);
        messages.start();
        messages.awaitStart();
        web = new WebServerStandIn(school, this::getUrl, messages, drive);
        http.createContext("/", web);
        http.createContext("/google/", drive);
        http.createContext("/upload/", drive);
        http.createContext("/vimeo/", vimeo);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        sala.start();
        sala.awaitStart();
        Thread accept = new Thread(this::accept, "StandInServer-front");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Starts the server on the given port of 127.0.0.1; 0 picks a free one.
     */
    public static StandInServer start(int port) throws IOException, InterruptedException {
        return new StandInServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    /**
     * The web server's one port: a websocket upgrade goes to the sala-virtual server, any other
     * request to the HTTP server, byte for byte.
     */
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                InputStream in = client.getInputStream();
                while (!head.toString(StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) {
                    int read = in.read();
                    if (read < 0) {
                        break;
                    }
                    head.write(read);
                }
                boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("upgrade: websocket");
                Socket backend = new Socket("127.0.0.1", upgrade ? sala.getPort() : http.getAddress().getPort());
                backend.getOutputStream().write(head.toByteArray());
                pipe(in, backend.getOutputStream(), backend);
                pipe(backend.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                if (!front.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket closeWhenDone) {
        Thread copy = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException ignored) {
            } finally {
                try {
                    closeWhenDone.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        }, "StandInServer-pipe");
        copy.setDaemon(true);
        copy.start();
    }

    public SalaVirtualStandIn getSalaVirtual() {
        return sala;
    }

    public String getMessageServerUrl() {
        return "ws://127.0.0.1:" + messages.getPort() + "/";
    }

    public School getSchool() {
        return school;
    }

    public DriveStandIn getDrive() {
        return drive;
    }

    public VimeoStandIn getVimeo() {
        return vimeo;
    }

    public MessageServerStandIn getMessageServer() {
        return messages;
    }

    /** The commands of this name the app posted to the web server, in order. */
    public java.util.List<com.google.gson.JsonObject> getCommands(String cmd) {
        return web.getCommands(cmd);
    }

    /**
     * Points the app's settings (its "EvneDorConfig" preferences, and the Vimeo client's system
     * property) at this server.
     */
    public void configure(android.content.SharedPreferences preferences) {
        System.setProperty("vimeo.api.url", getUrl() + "vimeo");
        preferences.edit()
                .putString("web_servers", "[\"" + getUrl() + "\"]")
                .putString("ws_server.PRODUCTION", getMessageServerUrl())
                .putString("drive_root_url", getUrl() + "google/")
                .commit();
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            front.close();
        } catch (IOException ignored) {
        }
        try {
            sala.stop(1000);
            messages.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream is = exchange.getRequestBody()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in web server at " + server.getUrl() + ", message server at " + server.getMessageServerUrl());
    }
}
