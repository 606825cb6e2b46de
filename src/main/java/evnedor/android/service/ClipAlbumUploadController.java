package evnedor.android.service;

import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;

import com.vimeo.ProgressListener;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Follows the upload of a clip's files, one at a time: the file in progress, what the files
 * before it added to the whole, and the progress of the clip that reaches the page. As a Vimeo
 * upload listener it records the new video's id and when its transcode started.
 */
public class ClipAlbumUploadController implements ProgressListener {

    private final MessageService service;
    private final ClipEnviado clip;
    private final DatabaseHandler database;
    private final long total;
    private long offset;
    private ClipAlbum album;

    ClipAlbumUploadController(MessageService service, ClipEnviado clip, List<ClipAlbum> albums) {
        this.service = service;
        this.clip = clip;
        this.database = DatabaseHandler.getInstance(service);
        long size = 0;
        for (ClipAlbum clipAlbum : albums) {
            size += clipAlbum.getStorageSpace();
        }
        this.total = size;
    }

    void setAlbum(ClipAlbum album) {
        this.album = album;
    }

    public File getFile() {
        return new File(album.getArquivo());
    }

    public String getName() {
        return album.getName();
    }

    public String getHash() {
        return album.getHash();
    }

    public void setStorage(long storage) {
        album.setStorage(storage);
    }

    /**
     * A file is done: its bytes count toward the clip from now on.
     */
    public void addOffset(long length) {
        offset += length;
        onUploadProgress(0, length);
    }

    @Override
    public void onUploadProgress(long bytesUploaded, long fileSize) {
        if (total > 0) {
            service.onUploadProgress(clip.getId(), Math.min(1.0, (offset + bytesUploaded) / (double) total));
        }
    }

    @Override
    public void onUploadStarted(String id, String createTicketEndpoint) {
        album.setGdocId(id);
        database.updateClipAlbumGDocId(album);
    }

    @Override
    public void onUploadEnded() {
        album.setTranscodeStart(new Date());
        album.setTranscodeCount(album.getTranscodeCount() + 1);
        database.updateClipAlbumTranscode(album);
    }
}
