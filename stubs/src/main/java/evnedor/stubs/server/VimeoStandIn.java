/*
 * Stand-in for the video calls of the Vimeo API the app's Vimeo client makes: create a video for a
 * resumable upload, receive its chunks (PATCH with Upload-Offset), and describe it. A video
 * transcodes for TRANSCODE_MILLIS once all its bytes arrived, then plays. Calls need the
 * storage's Vimeo token.
 */
package evnedor.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Imitates Vimeo's create-video, tus upload and video lookup calls from in-memory state; its
 * upload link points back at this handler instead of at Vimeo's separate upload servers.
 */
public class VimeoStandIn implements HttpHandler {

    static final String TOKEN = "vimeo-token-1";
    private static final long TRANSCODE_MILLIS = 1500;

    public static class Video {
        public final String id;
        public final String hash = UUID.randomUUID().toString().substring(0, 10);
        final long size;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        volatile long uploadedAt;

        Video(String id, long size) {
            this.id = id;
            this.size = size;
        }

        public int getReceived() {
            return content.size();
        }
    }

    private final AtomicLong nextId = new AtomicLong(800000);
    private final Map<String, Video> videos = new ConcurrentHashMap<>();

    public Map<String, Video> getVideos() {
        return videos;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!("bearer " + TOKEN).equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.send(exchange, 401, "application/json", "{\"error\":\"Unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/vimeo", "");
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/vimeo";

        if (path.equals("/me/videos") && method.equals("POST")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            Video video = new Video(Long.toString(nextId.incrementAndGet()), request.getAsJsonObject("upload").get("size").getAsLong());
            videos.put(video.id, video);
            JsonObject answer = describe(video);
            JsonObject upload = new JsonObject();
            upload.addProperty("approach", "tus");
            upload.addProperty("upload_link", base + "/upload/" + video.id);
            answer.add("upload", upload);
            StandInServer.send(exchange, 201, "application/json", answer.toString());
        } else if (path.startsWith("/upload/") && method.equals("PATCH")) {
            Video video = videos.get(path.substring("/upload/".length()));
            // Neither the Tus-Resumable header nor the application/offset+octet-stream content
            // type is checked, though the tus protocol Vimeo uses requires both on a PATCH.
            long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("Upload-Offset"));
            if (video == null || offset != video.content.size()) {
                StandInServer.send(exchange, 409, "text/plain", "Offset inesperado");
                return;
            }
            video.content.write(body);
            if (video.content.size() >= video.size) {
                video.uploadedAt = System.currentTimeMillis();
            }
            exchange.getResponseHeaders().set("Upload-Offset", Integer.toString(video.content.size()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (path.startsWith("/videos/") && method.equals("GET")) {
            Video video = videos.get(path.substring("/videos/".length()));
            if (video == null) {
                StandInServer.send(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
            } else {
                StandInServer.send(exchange, 200, "application/json", describe(video).toString());
            }
        } else {
            StandInServer.send(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
        }
    }

    private JsonObject describe(Video video) {
        // Transcoding always ends TRANSCODE_MILLIS after the last byte and never fails, unlike
        // Vimeo, whose transcode status can also be error.
        boolean done = video.uploadedAt > 0 && System.currentTimeMillis() - video.uploadedAt >= TRANSCODE_MILLIS;
        JsonObject json = new JsonObject();
        json.addProperty("uri", "/videos/" + video.id);
        json.addProperty("link", "https://vimeo.example/" + video.id + "/" + video.hash);
        json.addProperty("is_playable", done);
        JsonObject transcode = new JsonObject();
        transcode.addProperty("status", done ? "complete" : "in_progress");
        json.add("transcode", transcode);
        return json;
    }
}
