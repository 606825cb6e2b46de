package evnedor.android.core;

import android.database.Cursor;

/**
 * A file kept in a cloud storage: its id there, the storage, its md5 and, for a Vimeo video, its
 * private id. Also a row of the VideoController table.
 */
public class StoredFile {

    private final String gDocId;
    private final long storage;
    private String hash;
    private final String vimeoPrivateId;

    public StoredFile(String gDocId, long storage, String hash, String vimeoPrivateId) {
        this.gDocId = gDocId;
        this.storage = storage;
        this.hash = hash;
        this.vimeoPrivateId = vimeoPrivateId;
    }

    public StoredFile(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndexOrThrow("ID")),
                cursor.getLong(cursor.getColumnIndexOrThrow("Storage")),
                cursor.getString(cursor.getColumnIndexOrThrow("Hash")),
                cursor.getString(cursor.getColumnIndexOrThrow("VimeoPrivateId")));
    }

    public String getGDocId() {
        return gDocId;
    }

    public long getStorage() {
        return storage;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getVimeoPrivateId() {
        return vimeoPrivateId;
    }
}
