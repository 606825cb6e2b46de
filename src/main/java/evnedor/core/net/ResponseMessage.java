/*
 * Base for replies: it holds an OperationResult and a user-facing text, and subclasses add their
 * own tags by calling super.encodeData and super.decodeData first.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * A reply: the operation's result and a message for the user.
 */
public abstract class ResponseMessage extends Message {

    private OperationResult result;
    private String message;

    public ResponseMessage() {
    }

    public ResponseMessage(OperationResult result, String message) {
        this.result = result;
        this.message = message;
    }

    public OperationResult getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        // The result goes out as its byte value.
        data.put(MessageTag.TAG_RESULT, result != null ? result.getValue() : null);
        data.put(MessageTag.TAG_MESSAGE, message);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        Byte value = (Byte) data.get(MessageTag.TAG_RESULT);
        // A missing TAG_RESULT leaves result null instead of failing; a present byte is turned
        // back into a result with OperationResult.get.
        result = value != null ? OperationResult.get(value) : null;
        message = (String) data.get(MessageTag.TAG_MESSAGE);
    }

}
