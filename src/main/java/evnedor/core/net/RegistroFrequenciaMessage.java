/*
 * Message holding a registro id, an aluno id, a date and a ClipEntradaSaida value. encodeData puts
 * the four values under the TAG_REGISTRO_* tags and decodeData restores them. The enum is rebuilt
 * through ClipEntradaSaida.get from an Integer.
 */
package evnedor.core.net;

import evnedor.core.enums.ClipEntradaSaida;

import java.util.Date;
import java.util.Map;

@Deprecated
public class RegistroFrequenciaMessage extends Message {

	private long id;
	private long aluno;
	private Date data;
	private ClipEntradaSaida entradaSaida;
	
	public RegistroFrequenciaMessage() {}
	
	public RegistroFrequenciaMessage(long id, long aluno, Date data, ClipEntradaSaida entradaSaida) {
		this.id = id;
		this.aluno = aluno;
		this.data = data;
		this.entradaSaida = entradaSaida;
	}

	@Override
	public MessageType getType() {
		return MessageType.REGISTRO_FREQUENCIA_MESSAGE;
	}
	
	public long getId() {
		return id;
	}
	
	public long getAluno() {
		return aluno;
	}
	
	public Date getData() {
		return data;
	}
	
	public ClipEntradaSaida getEntradaSaida() {
		return entradaSaida;
	}
	
	@Override
	protected void encodeData(Map<MessageTag, Object> params) {

		params.put(MessageTag.TAG_REGISTRO_ID, id);
		params.put(MessageTag.TAG_REGISTRO_ALUNO, aluno);
		params.put(MessageTag.TAG_REGISTRO_DATA, data);
		params.put(MessageTag.TAG_REGISTRO_ENTRADA_SAIDA, entradaSaida);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		// Both ids need their tags present as Long values; otherwise unboxing throws
		// NullPointerException.
		id = (Long) params.get(MessageTag.TAG_REGISTRO_ID);
		aluno = (Long) params.get(MessageTag.TAG_REGISTRO_ALUNO);
		data = (Date) params.get(MessageTag.TAG_REGISTRO_DATA);
		// The tag value is cast to Integer before the lookup, so anything else stored under it
		// throws ClassCastException.
		entradaSaida = ClipEntradaSaida.get((Integer) params.get(MessageTag.TAG_REGISTRO_ENTRADA_SAIDA));
	}
	
	@Override
	public String toString() {
		return "RegistroAlunoMessage [ Id=" + id + " Aluno=" + aluno + " Data=" + data + " EntradaSaida=" + entradaSaida + " ]";
	}

}
