package evnedor.android.core;

public interface ViewFileProgressListener {

    void onDownloadConnecting();

    /**
     * @param total bytes to download; 0 or less when unknown
     */
    void onDownloadStart(long total);

    void onDownloadProgress(long current);
}
