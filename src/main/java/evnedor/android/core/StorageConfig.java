/*
 * Holds the service's answer as given: upload settings and the lent storages. The storage manager
 * caches one of these, reads its storages to choose one, and passes it to every wrapper it builds.
 */
package evnedor.android.core;

import java.util.List;

/**
 * The storages the server lends the app and how uploads to them are cut.
 */
public class StorageConfig {

    private final int directUploadMinChuncks;
    /**
     * One chunk size for each connection kind, named for Wi-Fi and mobile data.
     */
    private final int chunkSizeWifi;
    private final int chunkSize3g;
    private final int maxTranscodeMinutes;
    private final int maxTranscodeTries;
    private final List<Storage> storages;

    public StorageConfig(int directUploadMinChuncks, int chunkSizeWifi, int chunkSize3g, int maxTranscodeMinutes,
                         int maxTranscodeTries, List<Storage> storages) {
        this.directUploadMinChuncks = directUploadMinChuncks;
        this.chunkSizeWifi = chunkSizeWifi;
        this.chunkSize3g = chunkSize3g;
        this.maxTranscodeMinutes = maxTranscodeMinutes;
        this.maxTranscodeTries = maxTranscodeTries;
        this.storages = storages;
    }

    public int getDirectUploadMinChuncks() {
        return directUploadMinChuncks;
    }

    public int getChunkSizeWifi() {
        return chunkSizeWifi;
    }

    public int getChunkSize3g() {
        return chunkSize3g;
    }

    public int getMaxTranscodeMinutes() {
        return maxTranscodeMinutes;
    }

    public int getMaxTranscodeTries() {
        return maxTranscodeTries;
    }

    public List<Storage> getStorages() {
        // Returns the list it was given, not a copy, so a change to it is seen by every holder of
        // this config.
        return storages;
    }
}
