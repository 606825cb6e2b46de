package evnedor.core.net;

import java.util.Map;

/**
 * A message of the message server's protocol. MessageEncoder writes the type and the properties
 * that encodeData puts; MessageDecoder creates the message of the type read and hands it the
 * properties through decodeData.
 */
public abstract class Message {

    public abstract MessageType getType();

    protected abstract void encodeData(Map<MessageTag, Object> data);

    protected abstract void decodeData(Map<MessageTag, Object> data);

    /**
     * Returns if logged user is needed to send this message.
     */
    public boolean isLoginRequired() {
        return true;
    }
}
