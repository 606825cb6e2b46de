/*
 * Message carrying three ids (comando, envio and clip) that encodeData writes into a tag map and
 * decodeData reads back. The no-argument constructor leaves every id at zero until decodeData
 * fills them, so it suits the receiving side.
 */
package evnedor.core.net;

import java.util.Map;

public class ReceiverDeleteClipMessage extends Message {

	private long comandoId;
	private long envioId;
	private long clipId;
	
	public ReceiverDeleteClipMessage() {}
	
	public ReceiverDeleteClipMessage(long comandoId, long envioId, long clipId) {
		this.comandoId = comandoId;
		this.envioId = envioId;
		this.clipId = clipId;
	}
	
	public long getComandoId() {
		return comandoId;
	}
	
	public long getEnvioId() {
		return envioId;
	}
	
	public long getClipId() {
		return clipId;
	}
	
	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_DELETE_CLIP;
	}
	
	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_COMANDO_ID, comandoId);
		params.put(MessageTag.TAG_ENVIO_ID, envioId);		
		params.put(MessageTag.TAG_CLIP_ID, clipId);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		// Each tag must hold a Long: a missing tag makes the unboxing throw NullPointerException,
		// and an Integer in its place throws ClassCastException.
		comandoId = (Long) params.get(MessageTag.TAG_COMANDO_ID);
		envioId = (Long) params.get(MessageTag.TAG_ENVIO_ID);
		clipId = (Long) params.get(MessageTag.TAG_CLIP_ID);
	}
	
	@Override
	public String toString() {
		return "ReceiverDeleteClipMessage [ ComandoId=" + comandoId + " EnvioId=" + envioId + " ClipId=" + clipId + " ]";
	}

}
