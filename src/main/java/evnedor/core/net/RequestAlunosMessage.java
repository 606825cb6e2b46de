package evnedor.core.net;

import java.util.Map;

/**
 * Asks for the students of the turnstile's school; it carries no properties.
 */
public class RequestAlunosMessage extends Message {

    @Override
    public MessageType getType() {
        return MessageType.REQUEST_ALUNOS;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
    }

    @Override
    public String toString() {
        return "RequestAlunosMessage [ ]";
    }
}
