/*
 * Replies to a video id update with the inherited result and message plus a hash. encodeData and
 * decodeData handle the hash under TAG_HASH after delegating to ResponseMessage.
 */
package evnedor.core.net;

import java.util.Map;

public class SetVideoIdResponseMessage extends ResponseMessage {
    private String hash;

    public SetVideoIdResponseMessage () {
    }

    public SetVideoIdResponseMessage(OperationResult result, String message, String hash) {
        super(result, message);

        this.hash = hash;
    }

    @Override
    public MessageType getType() {
        return MessageType.SET_VIDEO_ID_RESPONSE;
    }

    public String getHash() {
        return hash;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        super.encodeData(data);

        data.put(MessageTag.TAG_HASH, hash);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        super.decodeData(data);

        // A missing TAG_HASH decodes as null rather than failing, since no unboxing happens.
        hash = (String)data.get(MessageTag.TAG_HASH);
    }

    @Override
    public String toString() {
        return "SetVideoIdResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " Hash=" + hash + " ]";
    }
}
