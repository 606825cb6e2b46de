/*
 * Response message that adds a registro id to the result and text handled by ResponseMessage. Both
 * encode and decode let the superclass process its tags first, then handle TAG_REGISTRO_ID.
 */
package evnedor.core.net;

import java.util.Map;

@Deprecated
public class RegistroFrequenciaResponseMessage extends ResponseMessage {

	private long id;
	
	public RegistroFrequenciaResponseMessage() {}
	
	public RegistroFrequenciaResponseMessage(OperationResult result, String message, long id) {
		super(result, message);
		this.id = id;
	}
	
	/**
	 * Leaves id at 0, and encodeData still writes that 0. A receiver therefore decodes id 0 rather
	 * than finding the tag missing.
	 */
	public RegistroFrequenciaResponseMessage(OperationResult result, String message) {
		super(result, message);
	}

	@Override
	public MessageType getType() {
		return MessageType.REGISTRO_FREQUENCIA_MESSAGE_RESPONSE;
	}
	
	public long getId() {
		return id;
	}
	
	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		
		super.encodeData(params);
		params.put(MessageTag.TAG_REGISTRO_ID, id);
	}
	
	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		super.decodeData(params);
		// The tag is always written by encodeData, so a map built by this class never makes this
		// unboxing fail.
		id = (Long) params.get(MessageTag.TAG_REGISTRO_ID);
	}
	
	@Override
	public String toString() {
		return "RegistroAlunoResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " ID=" + id + " ]";
	}

}
