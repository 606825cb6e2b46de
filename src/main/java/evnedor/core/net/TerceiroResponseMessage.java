/*
 * Extends the result-and-text reply with one extra tag, TAG_R, which is encoded and decoded after
 * the base fields.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Reply to TerceiroMessage, carrying back the request's random r.
 */
public class TerceiroResponseMessage extends ResponseMessage {

    private long r;

    public TerceiroResponseMessage() {
    }

    public TerceiroResponseMessage(OperationResult result, String message, long r) {
        super(result, message);
        this.r = r;
    }

    @Override
    public MessageType getType() {
        return MessageType.TERCEIRO_RESPONSE;
    }

    public long getR() {
        return r;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        super.encodeData(data);
        data.put(MessageTag.TAG_R, r);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        super.decodeData(data);
        // The cast to Long is then unboxed, so a reply without TAG_R fails here with
        // NullPointerException after the base fields have already been set.
        r = (Long) data.get(MessageTag.TAG_R);
    }

    @Override
    public String toString() {
        return "TerceiroResponseMessage [ R=" + r + " Result=" + getResult() + " Message=" + getMessage() + " ]";
    }
}
