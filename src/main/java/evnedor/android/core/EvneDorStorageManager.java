/*
 * Hands each upload to a storage the server lends. The storage list is fetched once through the
 * service and cached. Each storage gets one EvneDorStorage, built on first use and kept in a map
 * by id. New uploads go through choose, which filters by the kind of file. Work on a file already
 * stored goes through get with that file's storage id. Both get and getStorageConfig lock the
 * manager, so calls racing on first use share one config and one wrapper per id.
 */
package evnedor.android.core;

import android.content.Context;

import evnedor.android.data.ClipAlbum;
import evnedor.android.service.ClipAlbumUploadController;
import evnedor.android.service.MessageService;
import evnedor.commons.exception.HttpException;

import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one EvneDorStorage per storage the server lends (get_storages, read once) and picks, for
 * each new upload, the active storage that takes its kind of file with the fewest quota errors.
 */
public class EvneDorStorageManager {

    private final MessageService service;
    /**
     * Wrappers built so far, keyed by storage id; each holds the config and storage it was built
     * with.
     */
    private final Map<Long, EvneDorStorage> storages = new HashMap<>();
    /**
     * Null until the first fetch succeeds; after that this manager reuses it and does not fetch
     * the list again.
     */
    private StorageConfig storageConfig;

    public EvneDorStorageManager(MessageService service) {
        this.service = service;
    }

    public synchronized StorageConfig getStorageConfig() throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        // When the fetch throws, nothing is cached and the next call tries again.
        if (storageConfig == null) {
            storageConfig = service.getAvailableStorages();
        }
        return storageConfig;
    }

    private synchronized EvneDorStorage get(long id) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        EvneDorStorage evneDorStorage = storages.get(id);
        if (evneDorStorage == null) {
            // The id is matched against the config's list; an id not in it leaves the wrapper null
            // and ends in the IOException below.
            for (Storage storage : getStorageConfig().getStorages()) {
                if (storage.getId() == id) {
                    evneDorStorage = new EvneDorStorage(service, storageConfig, storage);
                    storages.put(id, evneDorStorage);
                }
            }
        }
        if (evneDorStorage == null) {
            throw new IOException("Storage desconhecido: " + id);
        }
        return evneDorStorage;
    }

    private EvneDorStorage choose(int flag) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        Storage chosen = null;
        for (Storage storage : getStorageConfig().getStorages()) {
            // Ties keep the earlier storage. With A (flags 3, 2 quota errors) then B (flags 1, 0
            // errors), choose(FLAG_VIDEOS) skips B because 1 & 2 is 0 and takes A.
            // choose(FLAG_ARQUIVOS) takes A first, then B because 0 < 2.
            if (storage.accepts(flag) && (chosen == null || storage.getQuotaErros() < chosen.getQuotaErros())) {
                chosen = storage;
            }
        }
        if (chosen == null) {
            throw new IOException("Nenhum storage disponível");
        }
        // Going through get means a chosen storage reuses the wrapper already cached for its id.
        return get(chosen.getId());
    }

    /**
     * Sets the token on that storage's wrapper, building it if needed; an unknown id throws
     * IOException.
     */
    public void setAccessToken(long storage, String accessToken, long expiresIn) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        get(storage).setAccessToken(accessToken, expiresIn);
    }

    public StoredFile uploadImage(Context context, ClipAlbumUploadController controller) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        return choose(Storage.FLAG_ARQUIVOS).uploadImage(context, controller);
    }

    public StoredFile uploadFile(Context context, File file, String md5, String mimeType, UploadFileProgressListener listener) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        return choose(Storage.FLAG_ARQUIVOS).uploadFile(context, file, md5, mimeType, listener);
    }

    public StoredFile uploadVimeoVideo(Context context, File file, String md5, UploadFileProgressListener listener) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException, HttpException {
        return choose(Storage.FLAG_VIDEOS).uploadVimeoVideo(context, file, md5, listener);
    }

    /**
     * Uploads the album's video into the storage's folder; the controller records the video id
     * as the upload starts.
     */
    public void uploadVimeoVideo(Context context, ClipAlbum album, ClipAlbumUploadController controller) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException, HttpException {
        EvneDorStorage evneDorStorage = choose(Storage.FLAG_VIDEOS);
        // The video goes into the chosen storage's root folder.
        evneDorStorage.uploadVimeoVideo(context, evneDorStorage.getStorage().getRootFolder(), controller);
    }

    public VideoResponse getVimeoVideo(Context context, long storage, String videoId) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException, HttpException {
        // Reading and viewing look the storage up by id rather than through choose, so an inactive
        // storage still serves the files it holds.
        return get(storage).getVimeoVideo(videoId);
    }

    public void viewFile(Context context, long storage, String fileId, String md5, int version, String preferredApps, ViewFileProgressListener listener) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException, ViewFileException {
        get(storage).viewFile(context, fileId, md5, version, preferredApps, listener);
    }
}
