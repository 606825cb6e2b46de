package evnedor.websocket.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One websocket connection's session: the attributes learned on it, such as the logged user.
 */
public class WebSocketSession {

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
