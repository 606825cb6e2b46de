/*
 * Stand-in for the web server's ws/sala-virtual websocket: a parent who joins a meeting announces
 * itself ({room, responsavel, clip}) and stays in the room until its connection closes.
 */
package evnedor.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class SalaVirtualStandIn extends WebSocketServer {

    private final Map<WebSocket, JsonObject> participants = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SalaVirtualStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    void awaitStart() throws InterruptedException {
        started.await();
    }

    /** The parents in the room now. */
    public List<String> getParticipants(String room) {
        return participants.values().stream().filter(p -> p.get("room").getAsString().equals(room))
                .map(p -> p.get("responsavel").getAsString()).collect(Collectors.toList());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/ws/sala-virtual")) {
            conn.close();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        participants.put(conn, JsonParser.parseString(message).getAsJsonObject());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        participants.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
