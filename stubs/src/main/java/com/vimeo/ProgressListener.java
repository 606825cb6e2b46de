/*
 * Replacement for the maker's Vimeo client, which no registry serves: what an upload reports.
 */
package com.vimeo;

public interface ProgressListener {

    void onUploadStarted(String id, String createTicketEndpoint);

    void onUploadProgress(long bytesUploaded, long fileSize);

    void onUploadEnded();
}
