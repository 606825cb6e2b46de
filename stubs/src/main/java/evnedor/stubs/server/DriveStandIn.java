/*
 * Stand-in for the cloud storage's Drive v3 file API (the calls EvneDorStorage makes through the
 * Google client: folders, direct and resumable uploads, get, media download, permissions,
 * delete), keeping the files in memory. Every call needs a Bearer token the web server's
 * request_token issued and that has not expired; otherwise 401.
 */
package evnedor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Drive's server is imitated in memory: files sit in a map under random UUID ids, and no request's
 * fields parameter is read.
 */
public class DriveStandIn implements HttpHandler {

    private static final Pattern QUERY = Pattern.compile("'([^']*)' in parents .*name = '([^']*)'");

    /** A file or folder of the storage. */
    public static class DriveFile {
        public final String id = UUID.randomUUID().toString();
        public final JsonObject metadata;
        public volatile byte[] content;

        DriveFile(JsonObject metadata) {
            this.metadata = metadata;
        }

        public String getName() {
            return metadata.get("name").getAsString();
        }

        public String getParent() {
            return metadata.getAsJsonArray("parents").get(0).getAsString();
        }
    }

    private final Map<String, DriveFile> files = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, DriveFile> uploads = new ConcurrentHashMap<>();

    /** A new access token, valid for the given seconds. */
    String issueToken(long seconds) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + seconds * 1000);
        return token;
    }

    /** Makes every token issued so far expire, as time passing would. */
    public void expireTokens() {
        tokens.clear();
    }

    public DriveFile getFile(String id) {
        return files.get(id);
    }

    public Map<String, DriveFile> getFiles() {
        return files;
    }

    /** Keeps a file in the storage, as uploaded by another phone. */
    public DriveFile store(String name, String mimeType, byte[] content) {
        // Stored files get no parents, so the list query never finds them, whereas Drive puts a
        // parentless file in the root folder.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        metadata.addProperty("mimeType", mimeType);
        DriveFile file = new DriveFile(metadata);
        file.content = content;
        files.put(file.id, file);
        return file;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = authorization == null ? null : tokens.get(authorization.replaceFirst("(?i)^Bearer ", ""));
        if (expires == null || expires < System.currentTimeMillis()) {
            StandInServer.send(exchange, 401, "application/json",
                    "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\",\"errors\":[{\"reason\":\"authError\"}]}}");
            return;
        }
        // The client puts uploads at the host's /upload/, whatever the root's path, and media
        // downloads under download/.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(google/)?(download/)?", "");
        Map<String, String> query = UrlUtils.getQueryParameters(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        // The Google client gzips what it sends.
        byte[] body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes() : exchange.getRequestBody().readAllBytes();

        if (path.startsWith("upload/drive/v3/files/session/")) {
            receiveChunk(exchange, uploads.get(path.substring(path.lastIndexOf('/') + 1)), body);
        } else if (path.equals("upload/drive/v3/files") && "multipart".equals(query.get("uploadType"))) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String[] parts = text.split(Pattern.quote(boundary));
            String metadataPart = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim();
            String mediaPart = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
            DriveFile file = new DriveFile(JsonParser.parseString(new String(metadataPart.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject());
            file.content = mediaPart.substring(0, mediaPart.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            files.put(file.id, file);
            sendJson(exchange, 200, describe(file));
        } else if (path.equals("upload/drive/v3/files")) {
            DriveFile file = new DriveFile(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            file.content = new byte[0];
            uploads.put(file.id, file);
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + "/upload/drive/v3/files/session/" + file.id);
            StandInServer.send(exchange, 200, "application/json", "{}");
        } else if (path.equals("drive/v3/files") && method.equals("GET")) {
            JsonArray found = new JsonArray();
            // Only a q naming a parent and then an exact name is understood; any other q, even one
            // Drive would reject, gives an empty list.
            Matcher matcher = QUERY.matcher(String.valueOf(query.get("q")));
            if (matcher.find()) {
                for (DriveFile file : files.values()) {
                    if (file.metadata.has("parents") && file.getParent().equals(matcher.group(1)) && file.getName().equals(matcher.group(2))) {
                        JsonObject id = new JsonObject();
                        id.addProperty("id", file.id);
                        found.add(id);
                    }
                }
            }
            JsonObject list = new JsonObject();
            list.add("files", found);
            sendJson(exchange, 200, list);
        } else if (path.equals("drive/v3/files")) {
            DriveFile folder = new DriveFile(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            files.put(folder.id, folder);
            sendJson(exchange, 200, describe(folder));
        } else if (path.matches("drive/v3/files/[^/]+/permissions")) {
            DriveFile file = files.get(path.split("/")[3]);
            if (file == null) {
                notFound(exchange);
                return;
            }
            // Unlike Drive, which creates a permission with its own id, this replaces any earlier
            // permission and echoes the body back without an id.
            file.metadata.add("permission", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            sendJson(exchange, 200, file.metadata.get("permission").getAsJsonObject());
        } else if (path.matches("drive/v3/files/[^/]+")) {
            DriveFile file = files.get(path.substring(path.lastIndexOf('/') + 1));
            if (file == null) {
                notFound(exchange);
            } else if (method.equals("DELETE")) {
                // Only this entry goes; Drive would also delete a folder's descendants, but here
                // they stay with their parent id.
                files.remove(file.id);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else if ("media".equals(query.get("alt"))) {
                StandInServer.send(exchange, 200, file.metadata.get("mimeType").getAsString(), file.content);
            } else {
                sendJson(exchange, 200, describe(file));
            }
        } else {
            notFound(exchange);
        }
    }

    /**
     * A chunk of a resumable upload, placed by its Content-Range: 308 until the last byte, then
     * the stored file.
     */
    private void receiveChunk(HttpExchange exchange, DriveFile file, byte[] chunk) throws IOException {
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (file == null || !range.find()) {
            notFound(exchange);
            return;
        }
        int start = Integer.parseInt(range.group(1));
        int total = Integer.parseInt(range.group(3));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(file.content, 0, Math.min(start, file.content.length));
        content.write(chunk);
        file.content = content.toByteArray();
        if (file.content.length < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (file.content.length - 1));
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
        } else {
            uploads.remove(file.id);
            files.put(file.id, file);
            sendJson(exchange, 200, describe(file));
        }
    }

    private JsonObject describe(DriveFile file) {
        // Drive answers only kind, id, name and mimeType unless fields are requested; here all
        // stored metadata comes back, plus size, md5Checksum and a made-up link whenever content
        // is set.
        JsonObject json = file.metadata.deepCopy();
        json.addProperty("id", file.id);
        if (file.content != null) {
            json.addProperty("size", Long.toString(file.content.length));
            json.addProperty("md5Checksum", DigestUtils.md5Hex(file.content));
            json.addProperty("webViewLink", "https://drive.example/file/" + file.id);
        }
        return json;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        StandInServer.send(exchange, status, "application/json; charset=UTF-8", json.toString());
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\",\"errors\":[{\"reason\":\"notFound\"}]}}");
    }
}
