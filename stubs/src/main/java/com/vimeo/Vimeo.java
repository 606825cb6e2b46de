/*
 * Replacement for the maker's Vimeo client, which no registry serves. It speaks the Vimeo API's
 * resumable upload: create the video with its size, send the file in chunks (PATCH with
 * Upload-Offset), then read the video back. The API address is the "vimeo.api.url" system
 * property, by default the real one.
 */
package com.vimeo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vimeo.responses.VideoResponse;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Vimeo {

    private static final int TIMEOUT = 60 * 1000;

    private final String accessToken;

    public Vimeo(String accessToken) {
        this.accessToken = accessToken;
    }

    public Videos videos() {
        return new Videos();
    }

    private static String getApiUrl() {
        return System.getProperty("vimeo.api.url", "https://api.vimeo.com");
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "bearer " + accessToken);
        headers.put("Accept", "application/vnd.vimeo.*+json;version=3.4");
        return headers;
    }

    private JsonObject request(String method, String url, String body) throws IOException, HttpException, KeyManagementException, NoSuchAlgorithmException {
        Map<String, String> headers = headers();
        headers.put("Content-Type", "application/json");
        HttpURLConnection connection = UrlUtils.getConnection(url, method, body, headers, TIMEOUT);
        return JsonParser.parseString(UrlUtils.getContent(connection, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public class Videos {

        public VideoResponse getVideo(String videoId, String fields) throws HttpException, IOException, NoSuchAlgorithmException, KeyManagementException {
            return new VideoResponse(request("GET", getApiUrl() + "/videos/" + videoId + "?fields=" + fields, null));
        }

        public VideoResponse uploadVideo(File file, String folderId, int chunkSize, String name, ProgressListener listener) throws HttpException, IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
            JsonObject upload = new JsonObject();
            upload.addProperty("approach", "tus");
            upload.addProperty("size", file.length());
            JsonObject body = new JsonObject();
            body.add("upload", upload);
            body.addProperty("name", name);
            if (folderId != null) {
                body.addProperty("folder_uri", "/me/projects/" + folderId);
            }
            String endpoint = getApiUrl() + "/me/videos";
            JsonObject created = request("POST", endpoint, body.toString());
            VideoResponse video = new VideoResponse(created);
            String uploadLink = created.getAsJsonObject("upload").get("upload_link").getAsString();
            listener.onUploadStarted(video.getId(), endpoint);

            long offset = 0;
            byte[] chunk = new byte[Math.max(chunkSize, 1)];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while (offset < file.length() && (read = in.readNBytes(chunk, 0, chunk.length)) > 0) {
                    Map<String, String> headers = headers();
                    headers.put("Tus-Resumable", "1.0.0");
                    headers.put("Upload-Offset", Long.toString(offset));
                    headers.put("Content-Type", "application/offset+octet-stream");
                    HttpURLConnection connection = UrlUtils.getConnection(uploadLink, "PATCH", new ByteArrayInputStream(chunk, 0, read), headers, TIMEOUT);
                    UrlUtils.getContent(connection, StandardCharsets.UTF_8);
                    offset = Long.parseLong(connection.getHeaderField("Upload-Offset"));
                    listener.onUploadProgress(offset, file.length());
                }
            }
            listener.onUploadEnded();
            return getVideo(video.getId(), "uri,link,is_playable,transcode");
        }
    }
}
