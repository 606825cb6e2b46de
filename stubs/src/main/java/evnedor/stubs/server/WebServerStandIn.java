/*
 * Stand-in for the school's web server: the JSON commands the app posts to {address}cmd, answered
 * from the stand-in's own state (the server list, the countries, the phone confirmations of the
 * SMS servers, posted clips, the storage lent to phones with its access tokens, known videos). Commands that carry a phone and access token must match an account.
 */
package evnedor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import evnedor.core.enums.ClipStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

class WebServerStandIn implements HttpHandler {

    /** Name, calling code, ISO code, formatted lengths (min, max), digits, flag colour. */
    private static final Object[][] COUNTRIES = {
            {"Brasil", "+55", "BR", 14, 15, 11, 0x009C3B},
            {"Portugal", "+351", "PT", 11, 11, 9, 0xDA291C},
            {"Estados Unidos", "+1", "US", 14, 14, 10, 0x3C3B6E},
    };

    /** The commands only a phone with an account may send. */
    private static final Set<String> AUTHENTICATED = Set.of("confirm_phone", "get_storages", "request_token", "get_video",
            "set_video", "post_clip", "set_entregue", "token_refresh", "registro_frequencia", "log_storage");

    private final School school;
    private final Supplier<String> url;
    private final List<JsonObject> commands = new CopyOnWriteArrayList<>();
    private final MessageServerStandIn messages;
    private final DriveStandIn drive;
    private final String rootFolder;
    private final Map<String, JsonObject> videos = new ConcurrentHashMap<>();

    WebServerStandIn(School school, Supplier<String> url, MessageServerStandIn messages, DriveStandIn drive) {
        this.school = school;
        this.url = url;
        this.messages = messages;
        this.drive = drive;
        this.rootFolder = drive.store("EvneDor", "application/vnd.google-apps.folder", null).id;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/cmd")) {
            StandInServer.send(exchange, 404, "text/plain", "Página não encontrada");
            return;
        }
        JsonObject command = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        String cmd = command.get("cmd").getAsString();
        commands.add(command);
        School.Account account = null;
        if (command.has("access_token")) {
            account = school.find(command.get("phone").getAsString(), command.get("access_token").getAsString());
            if (account == null) {
                reply(exchange, "application/json", result(2, "Acesso negado").toString());
                return;
            }
        }
        if (cmd.equals("location_update")) {
            // Answered in plain text: "Ok", or CHEGADA_FINALIZADA once the school received the parent.
            reply(exchange, "text/plain", account == null ? "Acesso negado"
                    : school.isChegadaFinalizada(command.get("chegada").getAsLong()) ? "CHEGADA_FINALIZADA" : "Ok");
            return;
        }
        if (account == null && AUTHENTICATED.contains(cmd)) {
            reply(exchange, "application/json", result(2, "Acesso negado").toString());
            return;
        }
        JsonElement answer;
        switch (cmd) {
            case "get_web_servers":
                JsonArray servers = new JsonArray();
                servers.add(url.get());
                answer = servers;
                break;
            case "get_countries":
                answer = countries();
                break;
            case "confirm_phone":
                // An SMS server saw this phone with this code; a code under way learns its phone.
                school.smsReceived(command.get("phone_number").getAsString(), command.get("sms_token").getAsString());
                answer = result(0, null);
                break;
            case "get_storages":
                answer = storages();
                break;
            case "request_token":
                answer = result(0, null);
                ((JsonObject) answer).addProperty("access_token", drive.issueToken(3600));
                ((JsonObject) answer).addProperty("expires_in_seconds", 3600);
                break;
            case "get_video":
                answer = result(0, null);
                // An unknown video gets no members; a known one gets them as stored, a null too.
                JsonObject video = videos.get(command.get("hash").getAsString());
                if (video != null) {
                    ((JsonObject) answer).add("gdoc_id", video.get("gdoc_id"));
                    ((JsonObject) answer).add("storage", video.get("storage"));
                    ((JsonObject) answer).add("vimeo_private_id", video.get("vimeo_private_id"));
                }
                break;
            case "set_video":
                videos.put(command.get("hash").getAsString(), command);
                answer = result(0, null);
                break;
            case "post_clip":
                answer = postClip(account, command.getAsJsonObject("clip"));
                break;
            case "set_entregue":
            case "token_refresh":
            case "registro_frequencia":
            case "log_storage":
                answer = result(0, null);
                break;
            default:
                answer = result(1, "Comando desconhecido: " + cmd);
        }
        reply(exchange, "application/json", answer.toString());
    }

    /** Answers gzip'ed when the request accepts gzip, as web servers do. */
    private static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted == null || !accepted.contains("gzip")) {
            StandInServer.send(exchange, 200, contentType, body);
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        StandInServer.send(exchange, 200, contentType, zipped.toByteArray());
    }

    /** The commands of this name the app posted, in order. */
    List<JsonObject> getCommands(String cmd) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject command : commands) {
            if (command.get("cmd").getAsString().equals(cmd)) {
                found.add(command);
            }
        }
        return found;
    }

    /**
     * Only a member of the group may post to it. A clip whose files are still uploading waits;
     * once posted, it goes to the group's other phones.
     */
    private JsonObject postClip(School.Account account, JsonObject clip) {
        long grupo = clip.get("grupo").getAsLong();
        boolean member = school.isMember(grupo, account.phone);
        JsonObject answer = member ? result(0, null) : result(2, "Sem permissão para postar neste grupo");
        answer.addProperty("id_origem", clip.get("id_origem").getAsLong());
        if (!member) {
            return answer;
        }
        int status = clip.get("status").getAsInt();
        answer.addProperty("status", status);
        if (status == ClipStatus.POSTADO.ordinal()) {
            messages.forward(account, grupo, clip);
        }
        return answer;
    }

    /** The one storage lent to phones: Drive files under the root folder and Vimeo videos. */
    private JsonObject storages() {
        JsonObject storage = new JsonObject();
        storage.addProperty("id", 1);
        storage.addProperty("flags", 3);
        storage.addProperty("client_secrets", "{\"installed\":{\"client_id\":\"evnedor\",\"client_secret\":\"stand-in\"}}");
        storage.addProperty("root_folder", rootFolder);
        storage.addProperty("ativo", true);
        storage.addProperty("vimeo_access_token", VimeoStandIn.TOKEN);
        JsonArray list = new JsonArray();
        list.add(storage);
        JsonObject answer = result(0, null);
        answer.add("storages", list);
        answer.addProperty("direct_upload_min_chunks", 2);
        answer.addProperty("chunk_size_wifi", 256 * 1024);
        answer.addProperty("chunk_size_3g", 256 * 1024);
        answer.addProperty("max_transcode_minutes", 1);
        answer.addProperty("max_transcode_tries", 2);
        return answer;
    }

    private static JsonObject result(int result, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        if (message != null) {
            json.addProperty("message", message);
        }
        return json;
    }

    private static JsonObject countries() {
        JsonArray list = new JsonArray();
        for (Object[] country : COUNTRIES) {
            JsonObject json = new JsonObject();
            json.addProperty("name", (String) country[0]);
            json.addProperty("ddi", (String) country[1]);
            json.addProperty("iso", (String) country[2]);
            json.addProperty("min_formatted_length", (Integer) country[3]);
            json.addProperty("max_formatted_length", (Integer) country[4]);
            json.addProperty("max_length", (Integer) country[5]);
            json.addProperty("flag", flag((Integer) country[6]));
            list.add(json);
        }
        JsonObject answer = result(0, null);
        answer.add("countries", list);
        return answer;
    }

    /** A 24x16 PNG of one colour, as hex, standing for the country's flag. */
    private static String flag(int rgb) {
        int width = 24, height = 16;
        byte[] rows = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            rows[i++] = 0;
            for (int x = 0; x < width; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] compressed = new byte[rows.length + 64];
        int length = deflater.deflate(compressed);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(compressed, length));
        chunk(png, "IEND", new byte[0]);
        StringBuilder hex = new StringBuilder();
        for (byte b : png.toByteArray()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        writeInt(out, data.length);
        out.writeBytes(type.getBytes());
        out.writeBytes(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
