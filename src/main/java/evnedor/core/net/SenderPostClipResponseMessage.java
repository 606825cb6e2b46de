/*
 * Answers a clip post with the inherited result and message plus the clip's origin pair and
 * resulting ClipStatus. encodeData and decodeData call ResponseMessage first and then handle the
 * three extra tags. Because the extra tags are put after the inherited ones, one of them would
 * replace an inherited entry under the same tag.
 */
package evnedor.core.net;

import evnedor.core.enums.ClipStatus;

import java.util.Map;

@Deprecated
public class SenderPostClipResponseMessage extends ResponseMessage {
    private String origem;
    private long idOrigem;
    private ClipStatus status;

    public SenderPostClipResponseMessage () {
    }

    public SenderPostClipResponseMessage (String origem, long idOrigem, ClipStatus status, OperationResult result, String message) {
        super(result, message);

        this.origem = origem;
        this.idOrigem = idOrigem;
        this.status = status;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_POST_CLIP_RESPONSE;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    public ClipStatus getStatus() {
        return status;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        super.encodeData(data);

        data.put(MessageTag.TAG_ORIGEM, origem);
        data.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        data.put(MessageTag.TAG_STATUS, status);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        super.decodeData(data);

        // idOrigem is unboxed, so TAG_ID_ORIGEM must hold a Long. status is rebuilt from an
        // Integer code through ClipStatus.get, while origem may be absent and decode as null.
        origem = (String)data.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long)data.get(MessageTag.TAG_ID_ORIGEM);
        status = ClipStatus.get((Integer)data.get(MessageTag.TAG_STATUS));
    }

    @Override
    public String toString() {
        return "PostClipResponseMessage [ Origem=" + origem + " IdOrigem=" + idOrigem + " Status=" + status + " Result=" + getResult() + " Message=" + getMessage() + " ]";
    }
}
