/*
 * Holds one clip delivered to this phone, with the group, event and reminder data needed to show
 * it and to schedule its reminders. A caller can build one field by field through the public
 * constructor, or have it read from a cursor row. Because the cursor mapping sits in
 * loadFromCursor rather than in the constructor, an existing object can be refilled in place from
 * another row. Nothing else changes its fields.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;

import java.util.Date;

/**
 * A clip delivered to this phone, a row of the ClipsRecebidos table.
 */
public class ClipRecebido {

	private long id;
	private Date dataEntrega;
	private long grupo;
	private GrupoTipo grupoTipo;
	private String grupoNome;
	private boolean cabecalhoEvento;
	private Date eventoData;
	private ClipStatus status;
	private String mensagem;
	private String eventoLocAddress;
	private String escolaNome;
	private int lembretes;
	private Date lembreteHorSemana;
	private Date lembreteHorFim;

	/**
	 * Unlike a sent clip, a received clip is built with its id, since it already carries the
	 * server's data.
	 */
	public ClipRecebido(long id, Date dataEntrega, long grupo, GrupoTipo grupoTipo, String grupoNome, boolean cabecalhoEvento,
						Date eventoData, ClipStatus status, String mensagem, String eventoLocAddress, String escolaNome,
						int lembretes, Date lembreteHorSemana, Date lembreteHorFim) {
		this.id = id;
		this.dataEntrega = dataEntrega;
		this.grupo = grupo;
		this.grupoTipo = grupoTipo;
		this.grupoNome = grupoNome;
		this.cabecalhoEvento = cabecalhoEvento;
		this.eventoData = eventoData;
		this.status = status;
		this.mensagem = mensagem;
		this.eventoLocAddress = eventoLocAddress;
		this.escolaNome = escolaNome;
		this.lembretes = lembretes;
		this.lembreteHorSemana = lembreteHorSemana;
		this.lembreteHorFim = lembreteHorFim;
	}

	/**
	 * Delegates to loadFromCursor so that construction and a later reload share one column
	 * mapping.
	 */
	ClipRecebido(Cursor cursor) {
		loadFromCursor(cursor);
	}

	/**
	 * Replaces every field with the row's values.
	 */
	void loadFromCursor(Cursor cursor) {
		// Every column is looked up by name with getColumnIndexOrThrow, so a query that leaves one
		// out fails with IllegalArgumentException.
		id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
		dataEntrega = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("DataEntrega")));
		grupo = cursor.getLong(cursor.getColumnIndexOrThrow("Grupo"));
		int grupoTipoIndex = cursor.getColumnIndexOrThrow("GrupoTipo");
		// The NULL test comes first so that a row with no group type yields a null grupoTipo,
		// instead of the enum that GrupoTipo.get would pick for the int the cursor reads from
		// NULL.
		grupoTipo = cursor.isNull(grupoTipoIndex) ? null : GrupoTipo.get(cursor.getInt(grupoTipoIndex));
		grupoNome = cursor.getString(cursor.getColumnIndexOrThrow("GrupoNome"));
		cabecalhoEvento = DbUtils.getBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("CabecalhoEvento")));
		eventoData = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("EventoData")));
		status = ClipStatus.get(cursor.getInt(cursor.getColumnIndexOrThrow("Status")));
		mensagem = cursor.getString(cursor.getColumnIndexOrThrow("Mensagem"));
		eventoLocAddress = cursor.getString(cursor.getColumnIndexOrThrow("EventoLocAddress"));
		escolaNome = cursor.getString(cursor.getColumnIndexOrThrow("EscolaNome"));
		lembretes = cursor.getInt(cursor.getColumnIndexOrThrow("Lembretes"));
		// The columns are HorSemana and HorFim, not named like the fields; renaming either side
		// means keeping this mapping in step.
		lembreteHorSemana = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("HorSemana")));
		lembreteHorFim = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("HorFim")));
	}

	public long getId() {
		return id;
	}

	public Date getDataEntrega() {
		return dataEntrega;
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

	public String getMensagem() {
		return mensagem;
	}

	public String getEventoLocAddress() {
		return eventoLocAddress;
	}

	public String getEscolaNome() {
		return escolaNome;
	}

	public int getLembretes() {
		return lembretes;
	}

	public Date getLembreteHorSemana() {
		return lembreteHorSemana;
	}

	public Date getLembreteHorFim() {
		return lembreteHorFim;
	}
}
