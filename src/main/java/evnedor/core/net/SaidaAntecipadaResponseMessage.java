/*
 * Carries the reply to a SAIDA_ANTECIPADA request. It holds the inherited result and message plus
 * one long, r, which is written to and read back from the tag map under TAG_R. encodeData and
 * decodeData each delegate to ResponseMessage first.
 */
package evnedor.core.net;

import java.util.Map;

@Deprecated
public class SaidaAntecipadaResponseMessage extends ResponseMessage {
    private long r;

    public SaidaAntecipadaResponseMessage() {
    }

    public SaidaAntecipadaResponseMessage(OperationResult result, String message, long r) {
        super(result, message);
        this.r = r;
    }

    @Override
    public MessageType getType() {
        return MessageType.SAIDA_ANTECIPADA_RESPONSE;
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

        // A missing TAG_R unboxes null and throws NullPointerException.
        r = (Long) data.get(MessageTag.TAG_R);
    }

    @Override
    public String toString() {
        return "SaidaAntecipadaResponseMessage [ R=" + r + " Result=" + getResult() + " Message=" + getMessage() + " ]";
    }
}
