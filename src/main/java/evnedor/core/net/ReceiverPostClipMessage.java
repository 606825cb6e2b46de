/*
 * Carries one clip posting for a receiver: the comando, envio, clip and origin user ids, the clip
 * content, its group, event and reminder settings, and a responsavel id. Either the full
 * constructor or decodeData fills the fields. encodeData writes each one into a tag map under its
 * own MessageTag, and decodeData reads them back with casts, so the types the sender puts must
 * match the casts here. Three reminder values fall back to defaults when their tags are absent, so
 * maps without them still decode.
 */
package evnedor.core.net;

import evnedor.commons.utils.DateUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.EventoLembreteTipo;
import evnedor.core.enums.GrupoTipo;

import java.util.Date;
import java.util.Map;

public class ReceiverPostClipMessage extends Message {

	private long comandoId;
	private long envioId;
	private long clipId;
	private long usuarioOrigem;
	private ClipType tipo;
	private String gDocId;
	private String mensagem;
	private Date data;
	private String hash;
	private long anoLetivo;
	private String opcoes;
	private String remetente;
	private long grupo;
	private GrupoTipo grupoTipo;
	private String grupoNome;
	private boolean cabecalhoEvento;
	private Date eventoData;
	private ClipStatus status;
	private boolean lembrete;
	private String eventoLocAddress;
	private String escolaNome;
	private boolean showNotification;
	/**
	 * Count or code of reminders, kept as an int; decodeData uses EventoLembreteTipo.getDefault()
	 * when the tag is missing.
	 */
	private int lembretes;
	private Date lembreteHorarioSemana;
	private Date lembreteHorarioFim;
	private long responsavel;
	
	/**
	 * Stores every argument as given, with no checks. A null tipo is accepted here but fails later
	 * in encodeData.
	 */
	public ReceiverPostClipMessage(long comandoId, long envioId, long clipId, long usuarioOrigem, ClipType tipo, String gDocId, String mensagem, Date data, String hash, long anoLetivo, 
			String opcoes, String remetente, long grupo, GrupoTipo grupoTipo, String grupoNome, boolean cabecalhoEvento, Date eventoData, ClipStatus status, boolean lembrete, String eventoLocAddress, 
			String escolaNome, boolean showNotification, int lembretes, Date lembreteHorarioSemana, Date lembreteHorarioFim, long responsavel) {
		
		this.comandoId = comandoId;
		this.envioId = envioId;
		this.clipId = clipId;
		this.usuarioOrigem = usuarioOrigem;
		this.tipo = tipo;
		this.gDocId = gDocId;
		this.mensagem = mensagem;
		this.data = data;
		this.hash = hash;
		this.anoLetivo = anoLetivo;
		this.opcoes = opcoes;
		this.remetente = remetente;
		this.grupo = grupo;
		this.grupoTipo = grupoTipo;
		this.grupoNome = grupoNome;
		this.cabecalhoEvento = cabecalhoEvento;
		this.eventoData = eventoData;
		this.status = status;
		this.lembrete = lembrete;
		this.eventoLocAddress = eventoLocAddress;
		this.escolaNome = escolaNome;
		this.showNotification = showNotification;
		this.lembretes = lembretes;
		this.lembreteHorarioSemana = lembreteHorarioSemana;
		this.lembreteHorarioFim = lembreteHorarioFim;
		this.responsavel = responsavel;
	}
	
	/**
	 * Empty instance for decoding; all primitives start at 0 or false and references at null until
	 * decodeData runs.
	 */
	public ReceiverPostClipMessage() {}

	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_POST_CLIP;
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
	
	public long getUsuarioOrigem() {
		return usuarioOrigem;
	}
	
	public ClipType getTipo() {
		return tipo;
	}
	
	public String getGDocId() {
		return gDocId;
	}
	
	public String getMensagem() {
		return mensagem;
	}
	
	public Date getData() {
		return data;
	}
	
	public String getHash() {
		return hash;
	}
	
	public long getAnoLetivo() {
		return anoLetivo;
	}
	
	public String getOpcoes() {
		return opcoes;
	}

	public String getRemetente() {
		return remetente;
	}

	public long getGrupo() {
		return grupo;
	}

	public GrupoTipo getGrupoTipo() {
		return grupoTipo;
	}

	public String getGrupoNome() {
		return grupoNome;
	}

	public boolean isCabecalhoEvento() {
		return cabecalhoEvento;
	}

	public Date getEventoData() {
		return eventoData;
	}

	public ClipStatus getStatus() {
		return status;
	}
	
	public boolean isLembrete() {
		return lembrete;
	}
	
	public String getEventoLocAddress() {
		return eventoLocAddress;
	}
	
	public String getEscolaNome() {
		return escolaNome;
	}

	public boolean isShowNotification() {
		return showNotification;
	}
	
	public int getLembretes() {
		return lembretes;
	}

	public Date getLembreteHorarioSemana() {
		return lembreteHorarioSemana;
	}
	
	public Date getLembreteHorarioFim() {
		return lembreteHorarioFim;
	}
	
	public long getResponsavel() {
		return responsavel;
	}
	
	/**
	 * Writes all twenty-six values, one per tag; a later put for the same tag would overwrite an
	 * earlier one.
	 */
	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		
		params.put(MessageTag.TAG_COMANDO_ID, comandoId);
		params.put(MessageTag.TAG_ENVIO_ID, envioId);
		params.put(MessageTag.TAG_CLIP_ID, clipId);
		params.put(MessageTag.TAG_USUARIO_ORIGEM, usuarioOrigem);
		// Calls tipo.getValue(), so a null tipo throws NullPointerException here.
		params.put(MessageTag.TAG_CLIP_TYPE, tipo.getValue());
		params.put(MessageTag.TAG_GDOC_ID, gDocId);
		params.put(MessageTag.TAG_MENSAGEM, mensagem);
		// Dates go into the map as Date objects, and decodeData casts them straight back.
		params.put(MessageTag.TAG_DATA, data);
		params.put(MessageTag.TAG_HASH, hash);
		params.put(MessageTag.TAG_ANO_LETIVO, anoLetivo);
		params.put(MessageTag.TAG_OPCOES, opcoes);
		params.put(MessageTag.TAG_REMETENTE, remetente);
		params.put(MessageTag.TAG_GRUPO, grupo);
		// The tag is left out entirely when grupoTipo is null; otherwise its ordinal is stored as
		// an Integer.
		if (grupoTipo != null) params.put(MessageTag.TAG_GRUPO_TIPO, grupoTipo.ordinal());
		params.put(MessageTag.TAG_GRUPO_NOME, grupoNome);
		params.put(MessageTag.TAG_CABECALHO_EVENTO, cabecalhoEvento);
		params.put(MessageTag.TAG_EVENTO_DATA, eventoData);
		params.put(MessageTag.TAG_STATUS, status);
		params.put(MessageTag.TAG_LEMBRETE, lembrete);
		params.put(MessageTag.TAG_EVENTO_LOC_ADDRESS, eventoLocAddress);
		params.put(MessageTag.TAG_ESCOLA_NOME, escolaNome);
		params.put(MessageTag.TAG_SHOW_NOTIFICATION, showNotification);
		params.put(MessageTag.TAG_LEMBRETES, lembretes);
		params.put(MessageTag.TAG_LEMBRETE_HORARIO_SEMANA, lembreteHorarioSemana);
		params.put(MessageTag.TAG_LEMBRETE_HORARIO_FIM, lembreteHorarioFim);
		params.put(MessageTag.TAG_RESPONSAVEL_ID, responsavel);
	}

	/**
	 * Reads every tag back by cast. Any long or boolean tag that is absent makes its unboxing
	 * throw NullPointerException, and decoding stops at that field.
	 */
	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		
		comandoId = (Long) params.get(MessageTag.TAG_COMANDO_ID);
		envioId = (Long) params.get(MessageTag.TAG_ENVIO_ID);
		clipId = (Long) params.get(MessageTag.TAG_CLIP_ID);
		usuarioOrigem = (Long) params.get(MessageTag.TAG_USUARIO_ORIGEM);
		// The stored value is cast to Byte before lookup, so the tag must hold a Byte, not an
		// Integer.
		tipo = ClipType.get((Byte) params.get(MessageTag.TAG_CLIP_TYPE));
		gDocId = (String) params.get(MessageTag.TAG_GDOC_ID);
		mensagem = (String) params.get(MessageTag.TAG_MENSAGEM);
		data = (Date) params.get(MessageTag.TAG_DATA);
		hash = (String) params.get(MessageTag.TAG_HASH);
		anoLetivo = (Long) params.get(MessageTag.TAG_ANO_LETIVO);
		opcoes = (String) params.get(MessageTag.TAG_OPCOES);
		remetente = (String) params.get(MessageTag.TAG_REMETENTE);
		grupo = (Long) params.get(MessageTag.TAG_GRUPO);
		// When encodeData skipped this tag, params.get returns null and null reaches
		// GrupoTipo.get; that method decides the result.
		grupoTipo = GrupoTipo.get((Integer) params.get(MessageTag.TAG_GRUPO_TIPO));
		grupoNome = (String) params.get(MessageTag.TAG_GRUPO_NOME);
		// Boolean unboxing: cabecalhoEvento, lembrete and showNotification each need their tag
		// present.
		cabecalhoEvento = (Boolean) params.get(MessageTag.TAG_CABECALHO_EVENTO);
		eventoData = (Date) params.get(MessageTag.TAG_EVENTO_DATA);
		status = ClipStatus.get((Integer) params.get(MessageTag.TAG_STATUS));
		lembrete = (Boolean) params.get(MessageTag.TAG_LEMBRETE);
		eventoLocAddress = (String) params.get(MessageTag.TAG_EVENTO_LOC_ADDRESS);
		escolaNome = (String) params.get(MessageTag.TAG_ESCOLA_NOME);
		showNotification = (Boolean) params.get(MessageTag.TAG_SHOW_NOTIFICATION);
		// containsKey, not a null check, picks the branch. A missing tag gives
		// EventoLembreteTipo.getDefault(), but a tag present with a null value is unboxed and
		// throws NullPointerException.
		lembretes = params.containsKey(MessageTag.TAG_LEMBRETES) ? (Integer) params.get(MessageTag.TAG_LEMBRETES) : EventoLembreteTipo.getDefault();
		// With the tag absent, the value is whatever DateUtils.getTime builds from 7, 0, 0. A tag
		// present with a null value keeps null instead.
		lembreteHorarioSemana = params.containsKey(MessageTag.TAG_LEMBRETE_HORARIO_SEMANA) ? (Date) params.get(MessageTag.TAG_LEMBRETE_HORARIO_SEMANA) : DateUtils.getTime(7, 0, 0);
		// Same rule as the line above, using DateUtils.getTime(10, 0, 0) when the tag is absent.
		lembreteHorarioFim = params.containsKey(MessageTag.TAG_LEMBRETE_HORARIO_FIM) ? (Date) params.get(MessageTag.TAG_LEMBRETE_HORARIO_FIM) : DateUtils.getTime(10, 0, 0);
		// No fallback here, unlike the three fields above, so a sender must always include
		// TAG_RESPONSAVEL_ID.
		responsavel = (Long) params.get(MessageTag.TAG_RESPONSAVEL_ID);
	}
	
	/**
	 * Leaves out lembretes and the two reminder times, so logs from this method do not show them.
	 */
	@Override
	public String toString() {
		return "ReceiveClipMessage [ ComandoId=" + comandoId + " EnvioId=" + envioId + " ClipId=" + clipId + " UsuarioOrigem=" + usuarioOrigem + " Tipo=" + tipo + " GDocId=" + gDocId + " Mensagem=" + mensagem
				+ " Data=" + data + " Hash=" + hash + " AnoLetivo=" + anoLetivo + " Opcoes=" + opcoes + " Remetente=" + remetente + " Grupo=" + grupo + " GrupoTipo=" + grupoTipo + " GrupoNome=" + grupoNome + " CabecalhoEvento=" + cabecalhoEvento + " EventoData=" + eventoData
				+ " Status=" + status + " Lembrete=" + lembrete + " EventoLocAddress=" + eventoLocAddress + " EscolaNome=" + escolaNome + " ShowNotification=" + showNotification + " Responsavel=" + responsavel + " ]";
	}

}
