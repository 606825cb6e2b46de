package evnedor.android.core;

public interface UploadFileProgressListener {

    /**
     * @param progress percent sent, 0 to 100
     */
    void onUploadFileProgress(int progress);
}
