/*
 * Response message that adds an envio id to the result and text kept by ResponseMessage. Encoding
 * and decoding let the superclass handle its tags first, then write or read the id under
 * TAG_ENVIO_ID.
 */
package evnedor.core.net;

import java.util.Map;

@Deprecated
public class ReceiverAnswerChangeResponseMessage extends ResponseMessage {

	private long envioId;
	
	public ReceiverAnswerChangeResponseMessage() {}
	
	public ReceiverAnswerChangeResponseMessage(long envioId, OperationResult result, String message) {
		super(result, message);
		this.envioId = envioId;
	}
	
	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_ANSWER_CHANGE_RESPONSE;
	}
	
	public long getEnvioId() {
		return envioId;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		super.encodeData(params);
		params.put(MessageTag.TAG_ENVIO_ID, envioId);
	}
	
	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);
		// Unboxing the cast throws NullPointerException if the map holds no Long under this tag.
		envioId = (Long) params.get(MessageTag.TAG_ENVIO_ID);
	}
	
	@Override
	public String toString() {
		return "RespostaResponseMessage [ EnvioId=" + envioId + " Result=" + getResult() + " Message=" + getMessage() + " ]";
	}
	
}
