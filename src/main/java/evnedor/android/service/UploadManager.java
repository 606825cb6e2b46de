/*
 * Runs a background thread that drains a queue of sent clips, uploading each clip's album items
 * (images and videos) through the service's storage and recording every step in the database. Each
 * pass goes processUploadQueue → executeUpload → uploadAlbum → doUpload, which dispatches on item
 * type and status. A clip leaves the queue when it ends as posted or when onUploadFailed adds it
 * to removeList. Between passes the thread waits on lock, and upload and wakeUp notify that lock
 * to start a pass early. removeList is shared by processUploadQueue and onUploadFailed and exists
 * only during a pass.
 */
package evnedor.android.service;

import evnedor.android.core.ChecksumException;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.StoredFile;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.DateUtils;
import evnedor.commons.utils.DigestUtils;
import evnedor.core.enums.ClipAlbumStatus;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vimeo.enums.TranscodeStatus;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import timber.log.Timber;

public class UploadManager extends Thread {

    private static final String TAG = "UploadManager";
    /**
     * Synchronized because upload() adds from caller threads while the worker reads and removes
     * entries.
     */
    private final List<ClipEnviado> queue = Collections.synchronizedList(new ArrayList<>());
    private final Object lock = new Object();
    private final DatabaseHandler database;
    private final MessageService service;
    /**
     * Non-null only while processUploadQueue runs, and onUploadFailed depends on that.
     */
    private List<ClipEnviado> removeList;


    UploadManager(MessageService service) {
        this.service = service;
        database = DatabaseHandler.getInstance(service);
        // Seeds the queue with clips the database still marks as pending, so unfinished uploads
        // resume when the thread is created.
        queue.addAll(database.listClipEnviadoUploadPendente());
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                processUploadQueue();
                // When clips remain, such as videos still transcoding, the next pass comes after 5
                // s; an empty queue waits 15 s.
                int timeout = queue.isEmpty() ? 15000 : 5000;
                synchronized (lock) {
                    // upload() or wakeUp() can end the wait early; an interrupt here throws
                    // InterruptedException, which ends the loop.
                    lock.wait(timeout);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    boolean isQueueNotEmpty() {
        return !queue.isEmpty();
    }

    /**
     * Removal is deferred to the finally block so indices stay stable during the loop; if a
     * Throwable aborts the pass, clips already posted or failed are still removed.
     */
    private void processUploadQueue() {
        removeList = new ArrayList<>(queue.size());
        try {
            for (int i = 0; i < queue.size(); i++) {
                ClipEnviado clipEnviado = queue.get(i);
                if (executeUpload(clipEnviado)) {
                    removeList.add(clipEnviado);
                    service.onUploadComplete(clipEnviado);
                }
            }
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            for (ClipEnviado clipEnviado : removeList) {
                queue.remove(clipEnviado);
            }
            removeList = null;
        }
    }

    /**
     * Returns true only when uploadAlbum reports success, after marking the clip POSTADO;
     * exceptions are logged and the clip stays queued for the next pass.
     */
    private boolean executeUpload(ClipEnviado clipEnviado) {
        try {
            if (uploadAlbum(clipEnviado)) {
                clipEnviado.setStatus(ClipStatus.POSTADO);
                database.updateClipEnviadoStatus(clipEnviado);
                return true;
            }
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    private boolean uploadAlbum(ClipEnviado clipEnviado) {

        // ok is the AND of every doUpload result, which is true only once an item is in a final
        // state (FINALIZADO or ERRO_UPLOAD).
        boolean ok = true;
        boolean aguardandoProcessamento = false;
        boolean aguardandoUpload = false;

        List<ClipAlbum> listaAlbum = database.listAlbum(clipEnviado.getId());
        ClipAlbumUploadController controller = new ClipAlbumUploadController(service, clipEnviado, listaAlbum);

        for (ClipAlbum album : listaAlbum) {
            controller.setAlbum(album);
            ok &= doUpload(album, controller);
            // Statuses are read after doUpload, so they already reflect this pass; for example, a
            // video just uploaded counts here as AGUARDANDO_PROCESSAMENTO.
            aguardandoProcessamento |= album.getType() == ClipAlbumType.VIDEO && album.getStatus() == ClipAlbumStatus.AGUARDANDO_PROCESSAMENTO;
            aguardandoUpload |= album.getStatus() == ClipAlbumStatus.AGUARDANDO_UPLOAD;
        }

        // Raised once, when nothing still awaits upload but some video is transcoding; the status
        // check keeps onUploadClipComplete from firing on every pass.
        if (!aguardandoUpload && aguardandoProcessamento && clipEnviado.getStatus() != ClipStatus.AGUARDANDO_PROCESSAMENTO) {
            clipEnviado.setStatus(ClipStatus.AGUARDANDO_PROCESSAMENTO);
            database.updateClipEnviadoStatus(clipEnviado);
            service.onUploadClipComplete(clipEnviado);
        }

        if (!ok) {
            return false;
        }

        // Every item is now final, and the clip counts as posted if at least one reached
        // FINALIZADO; if all ended in ERRO_UPLOAD, or the album list was empty, the clip fails.
        List<ClipAlbum> listaFinalizados = getFinalizados(listaAlbum);

        if (listaFinalizados.size() > 0) {
            return true;
        } else {
            onUploadFailed(clipEnviado);
            return false;
        }
    }

    private List<ClipAlbum> getFinalizados(List<ClipAlbum> listaAlbum) {
        List<ClipAlbum> listaFinalizados = new Vector<>();
        for (ClipAlbum album : listaAlbum) {
            if (album.getStatus() == ClipAlbumStatus.FINALIZADO) {
                listaFinalizados.add(album);
            }
        }
        return listaFinalizados;
    }

    private boolean doUpload(ClipAlbum album, ClipAlbumUploadController controller) {

        // Items already in a final state report true so they never hold the clip back.
        if (album.getStatus() == ClipAlbumStatus.FINALIZADO
                || album.getStatus() == ClipAlbumStatus.ERRO_UPLOAD) {
            return true;
        }

        try {

            // A missing path or deleted file can never succeed, so it becomes a permanent error
            // instead of being retried.
            if (album.getArquivo() == null) {
                return onPermanentError(album, "Arquivo nulo");
            }

            if (!new File(album.getArquivo()).exists()) {
                return onPermanentError(album, "Arquivo apagado do celular");
            }

            switch (album.getType()) {
                case IMAGEM:
                    return doUploadImage(album, controller);
                case VIDEO:
                    return doUploadVideo(album, controller);
                default:
                    return false;
            }

        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * On success the storage and GDoc ids are saved and the local path is cleared. A
     * ChecksumException stores a fresh MD5 of the local file and returns false, so the next pass
     * retries with that hash.
     */
    private boolean doUploadImage(ClipAlbum album, ClipAlbumUploadController controller) throws Throwable {

        try {
            StoredFile storedFile = service.storage.uploadImage(service, controller);

            album.setStorage(storedFile.getStorage());
            album.setGdocId(storedFile.getGDocId());
            album.setStatus(ClipAlbumStatus.FINALIZADO);
            album.setArquivo(null);
            database.updateClipAlbumStatusGDocIdArquivo(album);
            return true;

        } catch (ChecksumException e) {
            album.setHash(DigestUtils.md5Hex(new File(album.getArquivo())));
            database.updateClipAlbumHash(album);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    private boolean doUploadVideo(ClipAlbum album, ClipAlbumUploadController controller) throws Throwable {

        // Videos cycle through two stages: AGUARDANDO_UPLOAD sends the file,
        // AGUARDANDO_PROCESSAMENTO polls its transcode. Any other status throws, which doUpload
        // catches as a false result.
        switch (album.getStatus()) {
            case AGUARDANDO_UPLOAD:
                return processUploadVideo(album, controller);
            case AGUARDANDO_PROCESSAMENTO:
                return processCheckVideoTranscode(album);
            default:
                throw new RuntimeException("Not supported: " + album.getStatus());
        }
    }

    private boolean processUploadVideo(ClipAlbum album, ClipAlbumUploadController controller) throws Throwable {

        // A video already stored with the same hash is reused without re-sending. Both branches
        // advance the controller's offset by the file's size.
        StoredFile storedVideo = service.getVideoId(album.getHash(), ClipType.VIMEO_VIDEO);
        if (storedVideo != null) {
            controller.addOffset(new File(album.getArquivo()).length());
            album.setStorage(storedVideo.getStorage());
            album.setGdocId(storedVideo.getGDocId());
            album.setVimeoPrivateId(storedVideo.getVimeoPrivateId());
            album.setStatus(ClipAlbumStatus.FINALIZADO);
            album.setArquivo(null);
            database.updateClipAlbumStatusGDocIdArquivo(album);
            return true;

        } else {
            service.storage.uploadVimeoVideo(service, album, controller);

            // The item now waits for transcoding; returning false keeps the clip queued until a
            // later pass sees the transcode finish.
            album.setStatus(ClipAlbumStatus.AGUARDANDO_PROCESSAMENTO);
            database.updateClipAlbumStatus(album);
            controller.addOffset(new File(album.getArquivo()).length());
            return false;
        }
    }

    private boolean processCheckVideoTranscode(ClipAlbum album) throws Throwable {
        VideoResponse response = service.storage.getVimeoVideo(service, album.getStorage(), album.getGdocId());
        if (response == null) {
            return onPermanentError(album, "Vídeo não encontrado no servidor");
        }
        if (response.getTranscode().getStatus() == TranscodeStatus.ERROR) {
            return onPermanentError(album, "Conversão falhou");
        }
        // The allowed wait is transcodeCount × maxTranscodeMinutes from transcodeStart; for
        // example, a count of 2 and a maximum of 10 allow 20 minutes. Past that, the wait is
        // logged and the item either fails for good or returns to AGUARDANDO_UPLOAD with its
        // storage ids cleared, so the next pass uploads it again.
        if (response.getTranscode().getStatus() == TranscodeStatus.IN_PROGRESS || !response.isPlayable()) {
            if (!DateUtils.expired(album.getTranscodeStart(), Calendar.MINUTE, album.getTranscodeCount() * service.storage.getStorageConfig().getMaxTranscodeMinutes())) {
                return false;
            } else {
                Date now = new Date();
                // Elapsed wait in milliseconds, narrowed to int for the log call.
                int wait = (int) (now.getTime() - album.getTranscodeStart().getTime());
                EvneDorClient.getInstance().sendLogStorage(service, album.getStorage(), album.getGdocId(), "vimeo.transcode", 999, null, wait);
                if (album.getTranscodeCount() >= service.storage.getStorageConfig().getMaxTranscodeTries()) {
                    return onPermanentError(album, "Tempo esgotado convertendo o vídeo");
                } else {
                    album.setStatus(ClipAlbumStatus.AGUARDANDO_UPLOAD);
                    album.setStorage(0L);
                    album.setGdocId(null);
                    album.setVimeoPrivateId(null);
                    database.updateClipAlbumStatusGDocId(album);
                    return false;
                }
            }
        } else if (response.getTranscode().getStatus() == TranscodeStatus.COMPLETE) {
            // Records the finished video together with its hash before marking the item
            // FINALIZADO.
            database.insertVideoController(new StoredFile(album.getGdocId(), album.getStorage(), album.getHash(), album.getVimeoPrivateId()));
            EvneDorUtils.broadcastWakeUpDatabaseThread(service);
            album.setStatus(ClipAlbumStatus.FINALIZADO);
            album.setArquivo(null);
            database.updateClipAlbumStatusArquivo(album);
            return true;
        } else {
            // Any other transcode status keeps the item waiting without changes.
            return false;
        }
    }

    private boolean onPermanentError(ClipAlbum album, String msg) {
        Timber.tag(TAG).e(msg);
        album.setStatus(ClipAlbumStatus.ERRO_UPLOAD);
        album.setArquivo(null);
        database.updateClipAlbumStatusArquivo(album);
        // Returns true because the item has reached a final state; whether the clip succeeds is
        // then decided by getFinalizados.
        return true;
    }

    private void onUploadFailed(ClipEnviado enviado) {
        // Valid only inside a pass, because removeList is null outside processUploadQueue.
        removeList.add(enviado);
        enviado.setStatus(ClipStatus.ERRO_UPLOAD);
        enviado.setMotivo("O upload de arquivos falhou");
        database.updateClipEnviadoStatusMotivo(enviado);
        service.onUploadPermanentError(enviado);
    }

    public void upload(ClipEnviado enviado) {
        // Adds the clip, then notifies so a waiting worker starts a pass right away.
        queue.add(enviado);
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Cuts the current wait short without adding work.
     */
    void wakeUp() {
        synchronized (lock) {
            lock.notify();
        }
    }
}
