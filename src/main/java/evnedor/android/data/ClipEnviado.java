/*
 * Holds one clip sent from this phone. The public constructor builds it in memory before it has a
 * row, and the package constructor rebuilds it from the current cursor row. After construction
 * only id, status and motivo can change, through their setters. This lets the database code give a
 * new clip its row id and record a status change and its reason on the same object.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;

import java.util.Date;

/**
 * A clip posted from this phone, a row of the ClipsEnviados table. Its files are ClipAlbum rows.
 */
public class ClipEnviado {

	/**
	 * Stays 0 after the public constructor, which takes no id, until setId assigns one; the cursor
	 * constructor reads it from the ID column.
	 */
	private long id;
	private final ClipType tipo;
	private final String mensagem;
	private final Date data;
	private final boolean responsavel;
	private final long grupo;
	private final long aluno;
	private final FeedType feedType;
	/**
	 * Filled only by the cursor constructor; a clip made with the public constructor has a null
	 * arquivo.
	 */
	private String arquivo;
	private String hash;
	private String gDocId;
	private ClipStatus status;
	/**
	 * Like arquivo, null for a clip from the public constructor until setMotivo is called.
	 */
	private String motivo;
	private final String turmas;
	private long storage;
	private final long responsavelId;
	private final long categoria;
	private final long agrupamento;
	private String vimeoPrivateId;
	private Date transcodeStart;
	private int transcodeCount;

	/**
	 * Takes every column except id, arquivo and motivo, so the object describes a clip that has no
	 * row yet.
	 */
	public ClipEnviado(ClipType tipo, String mensagem, Date data, boolean responsavel, long grupo, long aluno,
					   FeedType feedType, String hash, String gDocId, ClipStatus status, String turmas, long storage,
					   long responsavelId, long categoria, long agrupamento, String vimeoPrivateId, Date transcodeStart,
					   int transcodeCount) {
		this.tipo = tipo;
		this.mensagem = mensagem;
		this.data = data;
		this.responsavel = responsavel;
		this.grupo = grupo;
		this.aluno = aluno;
		this.feedType = feedType;
		this.hash = hash;
		this.gDocId = gDocId;
		this.status = status;
		this.turmas = turmas;
		this.storage = storage;
		this.responsavelId = responsavelId;
		this.categoria = categoria;
		this.agrupamento = agrupamento;
		this.vimeoPrivateId = vimeoPrivateId;
		this.transcodeStart = transcodeStart;
		this.transcodeCount = transcodeCount;
	}

	/**
	 * Reads the cursor's current row, looking up each column by name, so a column missing from the
	 * query throws IllegalArgumentException instead of reading the wrong index. Tipo, FeedType and
	 * Status are stored as ints and turned into enums through their get methods; Data and
	 * TranscodeStart are stored as longs and turned into Dates by DbUtils.getDate.
	 */
	ClipEnviado(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
		tipo = ClipType.get(cursor.getInt(cursor.getColumnIndexOrThrow("Tipo")));
		mensagem = cursor.getString(cursor.getColumnIndexOrThrow("Mensagem"));
		data = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("Data")));
		// The Responsavel column holds an int that DbUtils.getBoolean turns into the flag.
		responsavel = DbUtils.getBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("Responsavel")));
		grupo = cursor.getLong(cursor.getColumnIndexOrThrow("Grupo"));
		aluno = cursor.getLong(cursor.getColumnIndexOrThrow("Aluno"));
		feedType = FeedType.get(cursor.getInt(cursor.getColumnIndexOrThrow("FeedType")));
		arquivo = cursor.getString(cursor.getColumnIndexOrThrow("Arquivo"));
		hash = cursor.getString(cursor.getColumnIndexOrThrow("Hash"));
		gDocId = cursor.getString(cursor.getColumnIndexOrThrow("GDocId"));
		status = ClipStatus.get(cursor.getInt(cursor.getColumnIndexOrThrow("Status")));
		motivo = cursor.getString(cursor.getColumnIndexOrThrow("Motivo"));
		turmas = cursor.getString(cursor.getColumnIndexOrThrow("Turmas"));
		storage = cursor.getLong(cursor.getColumnIndexOrThrow("Storage"));
		responsavelId = cursor.getLong(cursor.getColumnIndexOrThrow("ResponsavelId"));
		categoria = cursor.getLong(cursor.getColumnIndexOrThrow("Categoria"));
		agrupamento = cursor.getLong(cursor.getColumnIndexOrThrow("Agrupamento"));
		vimeoPrivateId = cursor.getString(cursor.getColumnIndexOrThrow("VimeoPrivateId"));
		transcodeStart = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("TranscodeStart")));
		transcodeCount = cursor.getInt(cursor.getColumnIndexOrThrow("TranscodeCount"));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ClipType getTipo() {
		return tipo;
	}

	public String getMensagem() {
		return mensagem;
	}

	public Date getData() {
		return data;
	}

	public boolean isResponsavel() {
		return responsavel;
	}

	public long getGrupo() {
		return grupo;
	}

	public long getAluno() {
		return aluno;
	}

	public FeedType getFeedType() {
		return feedType;
	}

	public String getArquivo() {
		return arquivo;
	}

	public String getHash() {
		return hash;
	}

	public String getGDocId() {
		return gDocId;
	}

	public ClipStatus getStatus() {
		return status;
	}

	public void setStatus(ClipStatus status) {
		this.status = status;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public String getTurmas() {
		return turmas;
	}

	public long getStorage() {
		return storage;
	}

	public long getResponsavelId() {
		return responsavelId;
	}

	public long getCategoria() {
		return categoria;
	}

	public long getAgrupamento() {
		return agrupamento;
	}

	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}

	public Date getTranscodeStart() {
		return transcodeStart;
	}

	public int getTranscodeCount() {
		return transcodeCount;
	}

}
