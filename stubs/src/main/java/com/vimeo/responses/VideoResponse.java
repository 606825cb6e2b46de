/*
 * Replacement for the maker's Vimeo client, which no registry serves: a video as the API describes
 * it (its uri, its link, whether it plays and its transcode state).
 */
package com.vimeo.responses;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vimeo.enums.TranscodeStatus;

public class VideoResponse {

    private final JsonObject json;

    public VideoResponse(JsonObject json) {
        this.json = json;
    }

    /** The id at the end of the video's uri, "/videos/{id}". */
    public String getId() {
        String uri = json.get("uri").getAsString();
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** The hash an unlisted video's link carries after its id, or null. */
    public String getPrivateId() {
        JsonElement link = json.get("link");
        if (link == null || link.isJsonNull()) {
            return null;
        }
        String[] parts = link.getAsString().split("/");
        return parts.length > 1 && parts[parts.length - 2].equals(getId()) ? parts[parts.length - 1] : null;
    }

    public boolean isPlayable() {
        JsonElement playable = json.get("is_playable");
        return playable != null && playable.getAsBoolean();
    }

    public Transcode getTranscode() {
        JsonElement transcode = json.get("transcode");
        return new Transcode(transcode != null && transcode.isJsonObject() ? transcode.getAsJsonObject().get("status").getAsString() : null);
    }

    public static class Transcode {

        private final TranscodeStatus status;

        Transcode(String status) {
            this.status = TranscodeStatus.fromApi(status);
        }

        public TranscodeStatus getStatus() {
            return status;
        }
    }
}
