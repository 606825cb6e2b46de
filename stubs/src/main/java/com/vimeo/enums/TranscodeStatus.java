/*
 * Replacement for the maker's Vimeo client, which no registry serves: a video's transcode state.
 */
package com.vimeo.enums;

public enum TranscodeStatus {
    IN_PROGRESS,
    COMPLETE,
    ERROR;

    public static TranscodeStatus fromApi(String status) {
        return "complete".equals(status) ? COMPLETE : "error".equals(status) ? ERROR : IN_PROGRESS;
    }
}
