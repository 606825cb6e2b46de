/*
 * Carries one clip file through its upload. A file picked on the phone starts as
 * AGUARDANDO_UPLOAD. Its clip and indice, storage, ids, status and transcode fields are then
 * filled in through setters as work goes on. A ClipAlbum row reads back whole. Name, type and
 * storage space are fixed at construction.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipAlbumStatus;
import evnedor.core.enums.ClipAlbumType;

import java.io.Serializable;
import java.util.Date;

/**
 * One file of a posted clip, a row of the ClipAlbum table keyed by (clip, indice). It travels in
 * intents, so it is Serializable.
 */
public class ClipAlbum implements Serializable {

	/**
	 * Kept at 1 so serialized instances read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long clip;
	private int indice;
	private String arquivo;
	private final String name;
	private String hash;
	private final ClipAlbumType type;
	/**
	 * Zero and null for a new file until an upload sets the storage and the ids it got there.
	 */
	private long storage;
	private String gdocId;
	private String vimeoPrivateId;
	private ClipAlbumStatus status;
	/**
	 * Null and 0 for a new file; only the cursor constructor and the setters change them.
	 */
	private Date transcodeStart;
	private int transcodeCount;
	private final long storageSpace;

	/**
	 * A file picked on the phone, still to be uploaded.
	 */
	public ClipAlbum(ClipAlbumType type, String name, String arquivo, String hash, long storageSpace) {
		this.type = type;
		this.name = name;
		this.arquivo = arquivo;
		this.hash = hash;
		this.storageSpace = storageSpace;
		// Clip and indice stay 0 here until setClip and setIndice give the row its key.
		this.status = ClipAlbumStatus.AGUARDANDO_UPLOAD;
	}

	ClipAlbum(Cursor cursor) {
		clip = cursor.getLong(cursor.getColumnIndexOrThrow("Clip"));
		indice = cursor.getInt(cursor.getColumnIndexOrThrow("Indice"));
		arquivo = cursor.getString(cursor.getColumnIndexOrThrow("Arquivo"));
		name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
		hash = cursor.getString(cursor.getColumnIndexOrThrow("Hash"));
		// Type is stored as the enum's ordinal, so reordering ClipAlbumType changes what stored
		// rows mean. A number past the last constant throws ArrayIndexOutOfBoundsException.
		type = ClipAlbumType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("Type"))];
		storage = cursor.getLong(cursor.getColumnIndexOrThrow("Storage"));
		gdocId = cursor.getString(cursor.getColumnIndexOrThrow("GDocId"));
		vimeoPrivateId = cursor.getString(cursor.getColumnIndexOrThrow("VimeoPrivateId"));
		// Unlike type, status maps its stored number through ClipAlbumStatus.get.
		status = ClipAlbumStatus.get(cursor.getInt(cursor.getColumnIndexOrThrow("Status")));
		// Stored as a long and turned into a Date by DbUtils.getDate.
		transcodeStart = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("TranscodeStart")));
		transcodeCount = cursor.getInt(cursor.getColumnIndexOrThrow("TranscodeCount"));
		storageSpace = cursor.getLong(cursor.getColumnIndexOrThrow("StorageSpace"));
	}

	public long getClip() {
		return clip;
	}

	public void setClip(long clip) {
		this.clip = clip;
	}

	public int getIndice() {
		return indice;
	}

	public void setIndice(int indice) {
		this.indice = indice;
	}

	public String getArquivo() {
		return arquivo;
	}

	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}

	public String getName() {
		return name;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public ClipAlbumType getType() {
		return type;
	}

	public long getStorage() {
		return storage;
	}

	public void setStorage(long storage) {
		this.storage = storage;
	}

	public String getGdocId() {
		return gdocId;
	}

	public void setGdocId(String gdocId) {
		this.gdocId = gdocId;
	}

	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}

	public void setVimeoPrivateId(String vimeoPrivateId) {
		this.vimeoPrivateId = vimeoPrivateId;
	}

	public ClipAlbumStatus getStatus() {
		return status;
	}

	public void setStatus(ClipAlbumStatus status) {
		this.status = status;
	}

	public Date getTranscodeStart() {
		return transcodeStart;
	}

	public void setTranscodeStart(Date transcodeStart) {
		this.transcodeStart = transcodeStart;
	}

	public int getTranscodeCount() {
		return transcodeCount;
	}

	public void setTranscodeCount(int transcodeCount) {
		this.transcodeCount = transcodeCount;
	}

	public long getStorageSpace() {
		return storageSpace;
	}
}
