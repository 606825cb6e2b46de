/*
 * Sends commands to the app's server and handles what comes back, and also stores incoming clips,
 * shows notifications and sends broadcasts for the rest of the app. Each command is a JSON body
 * from buildBody, posted to the active web server's "cmd" address. enviaComandoAsync posts on a
 * new thread and reports to an EnviaComandoListener, and some listeners post the command again
 * after 60 seconds. enviaComando blocks the caller, retries I/O errors with backoff, and returns
 * the parsed reply or throws. One shared instance holds the cached server list and the throttle
 * times for location and server-list updates.
 */
package evnedor.android.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.WebServerInfo;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.commons.utils.JsonUtils;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.IOUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.OperationResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class EvneDorClient {
    private static final String TAG = "EvneDorClient";
    private static final String CONTENT_TYPE = "application/json;charset=UTF-8";
    /**
     * Thirty seconds, passed to UrlUtils.getConnection for every request.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Wait between listener retries and between attempts to get a Firebase token.
     */
    private static final long RETRY_COMANDO_DELAY = 60 * 1000;
    /**
     * Location updates closer together than this are dropped, unless the alert flag changes.
     */
    private static final long MIN_LOCATION_UPDATE_INTERVAL = 5 * 1000; // 5 seg
    /**
     * The server list is asked for again only once this much time has passed since the last
     * successful update.
     */
    private static final long MIN_WEB_SERVERS_UPDATE_INTERVAL = 5 * 60 * 1000; // 5 min
    /**
     * Attempt limit for the blocking calls that don't pass their own.
     */
    private static final int MAX_TENTATIVAS = 5;

    /**
     * Set by the constructor and by getInstance, and not reset afterwards.
     */
    private static EvneDorClient instance;
    private final SchedulerManager schedulerManager;
    /**
     * Filled lazily by getWebServerInfo. enviaComandoAsync calls it before it starts a request, so
     * the field is set before getWebServersListener reads it.
     */
    private WebServerInfo webServer;
    /**
     * Time of the last location update the server acknowledged. It starts at zero, so the first
     * call to sendLocationUpdate always goes through.
     */
    private long lastLocationUpdate;
    private long lastWebServersUpdate;
    /**
     * Alert flag from the last location update sent, compared with each new call so a change is
     * sent even inside the throttle window.
     */
    private boolean alertaAcionado;

    private EvneDorClient(){
        instance = this;
        schedulerManager = new SchedulerManager();
    }

    public static EvneDorClient getInstance(){
        if(instance == null){
            instance = new EvneDorClient();
        }
        return instance;
    }

    /**
     * Builds the received clip and stores it only when isAplicacaoPodeReceberClip allows. The clip
     * is returned even when it isn't stored.
     */
    ClipRecebido doClipReceived(
            Context context, long id, long idEnvio, long idOrigem, GrupoTipo grupoTipo, String grupoNome,
            boolean responsavel, Date dataEnvio, ClipStatus status, String tipo, String conteudo, String emissor,
            int aluno, Date martiDataEntrada, Date mtIdadeNascimento, boolean prontuMarti
    ) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        ClipRecebido clipRecebido = new ClipRecebido(
                id, new Date(), idOrigem, grupoTipo, grupoNome, responsavel, dataEnvio, status,
                tipo, conteudo, emissor, aluno, martiDataEntrada, mtIdadeNascimento);

        if(isAplicacaoPodeReceberClip(context)){
            // insertClipRecebido reports whether the clip is new. A duplicate delivery returns
            // false, so it is not scheduled, broadcast or acknowledged again.
            boolean novo = db.insertClipRecebido(clipRecebido);
            if(novo && !prontuMarti){
                schedulerManager.set(context, clipRecebido);
                broadcastClipStateChange(context, id);
                // Acknowledges delivery with both the clip id and the send id.
                // enviaComandoRetryListener keeps retrying this until the server answers HTTP 200.
                sendSetEntregue(context, enviaComandoRetryListener, id, idEnvio);
            }
        }

        return clipRecebido;
    }

    private void sendSetEntregue(final Context ctx, final EnviaComandoListener enviaComandoListener, long idClip, long idEnvio) {
        enviaComandoAsync(ctx, "set_entregue", true, enviaComandoListener,
                1, new String[]{"clip", "envio"}, idClip, idEnvio);
    }

    /**
     * Retry policy shared by set_entregue, token_refresh and log_storage. The first attempt is
     * tentativa 1 and each failure below 10 schedules the next, so a command is posted at most ten
     * times, about 60 seconds apart.
     */
    private final EnviaComandoListener enviaComandoRetryListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(Context context, int responseCode, String responseMessage) {
            if(responseCode != HttpURLConnection.HTTP_OK){
                // enviaComandoAsync catches this throw, calls fireConnectionError and then
                // onEnviaComandoFailed. So any non-200 answer is retried just like a network
                // error.
                throw new RuntimeException(responseMessage);
            }
        }

        @Override
        public void onEnviaComandoFailed(
                Context context, String cmd, boolean autenticar,
                String[] keys, Object[] values, int tentativa)
        {
            if(tentativa >= 10){
                return;
            }

            // The new thread sends this same listener along, so later failures keep counting
            // tentativa toward the limit.
            final EnviaComandoListener listener = this;
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_COMANDO_DELAY);
                    enviaComandoAsync(context, cmd, autenticar, listener, tentativa + 1, keys, values);
                }catch(Throwable e){
                    Timber.tag(TAG).e(e, "Erro tentando enviar novamente o comando");
                }
            }).start();
        }
    };

    private void enviaComandoAsync(
            Context context, String cmd, boolean autenticar,
            EnviaComandoListener listener, String key, Object value)
    {
        enviaComandoAsync(context, cmd, autenticar, listener, 1, new String[]{ key }, value);
    }

    /**
     * The body is built and the server chosen on the caller's thread, and only the HTTP exchange
     * runs on the new thread. The listener is called on that new thread.
     */
    private void enviaComandoAsync(
            Context context, String cmd, boolean autenticar,
            EnviaComandoListener enviaComandoListener,
            int tentativa, String[] keys, Object... values)
    {
        try{
            String bodyMsg = buildBody(context, cmd, autenticar, keys, values);
            // With no credentials the command is dropped quietly, and the listener is not told.
            if(bodyMsg == null) return; // Não possui telefone ou token de acesso

            WebServerInfo.WebServer server = getWebServerInfo(context).getActiveWebServer();
            new Thread(() -> {
                try{
                    HttpURLConnection conn = UrlUtils.getConnection(server.getAddress() + "cmd", "POST", bodyMsg, CONTENT_TYPE, CONNECTION_TIMEOUT);
                    // A non-200 answer is only logged here. The body is still read and passed to
                    // onEnviaComandoSuccess with its code, and the listener decides what that
                    // means.
                    if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                        Timber.tag(TAG).e( cmd + " falhou: " + conn.getResponseCode() + "-" + conn.getResponseMessage());
                    }
                    String responseMessage;
                    try(InputStream is = UrlUtils.getUncompressedInputStream(conn)) {
                        responseMessage = IOUtils.readString(is, conn.getContentLength());
                    }
                    Timber.tag(TAG).d(cmd + ": " + responseMessage);
                    if(enviaComandoListener != null){
                        enviaComandoListener.onEnviaComandoSuccess(context, conn.getResponseCode(), responseMessage);
                    }
                    // This runs only when the listener returns normally. A throw from
                    // onEnviaComandoSuccess counts as a connection error for the server.
                    server.fireConnectionSuccessful();
                }catch(Throwable e1){
                    Timber.tag(TAG).e(e1, "EvneDorClient.enviaComando Falhou");
                    server.fireConnectionError();
                    if(enviaComandoListener != null){
                        enviaComandoListener.onEnviaComandoFailed(context, cmd, autenticar, keys, values, tentativa);
                    }
                }
            }).start();
        }catch(Throwable e){
            Timber.tag(TAG).e(e, "EvneDorClient.enviaComando Falhou");
            if(enviaComandoListener != null){
                enviaComandoListener.onEnviaComandoFailed(context, cmd, autenticar, keys, values, tentativa);
            }
        }
    }

    private JsonObject enviaComando(
            Context context, String cmd, boolean autenticar,
            int maxTentativas, String key, Object value)
            throws NoSuchAlgorithmException, IOException, KeyManagementException, InterruptedException {
        return enviaComando(context, cmd, autenticar, 1, maxTentativas,
                new String[]{ key }, value);
    }

    /**
     * Blocks for the whole exchange, including backoff sleeps, so it must run off the main thread.
     */
    private JsonObject enviaComando(
            Context context, String cmd, boolean autenticar,
            int tentativa, int maxTentativas,
            String[] keys, Object... values)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
        String bodyMsg = buildBody(context, cmd, autenticar, keys, values);
        // Não possui telefone ou token de acesso: nothing is sent, and the caller gets the failure.
        if(bodyMsg == null) throw new IllegalStateException("Não possui telefone ou token de acesso");
        WebServerInfo.WebServer server = getWebServerInfo(context).getActiveWebServer();
        try{
            HttpURLConnection conn = UrlUtils.getConnection(server.getAddress() + "cmd", "POST", bodyMsg, CONTENT_TYPE, CONNECTION_TIMEOUT);
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                Timber.tag(TAG).e( cmd + " falhou: " + conn.getResponseCode() + "-" + conn.getResponseMessage());
            }
            String responseMessage;
            try(InputStream is = UrlUtils.getUncompressedInputStream(conn)) {
                responseMessage = IOUtils.readString(is, conn.getContentLength());
            }
            // A resposta pode conter tokens de acesso, por isso não é registrada
            Timber.tag(TAG).d(cmd + ": HTTP " + conn.getResponseCode());
            // The server counts as reachable once a reply is read, whatever its status. The checks
            // below then throw RuntimeException, which the catch below does not handle, so HTTP
            // errors and non-SUCCESS results are never retried.
            server.fireConnectionSuccessful();
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                throw new RuntimeException( conn.getResponseCode() + " => " + responseMessage);
            }
            // A reply that is not a JSON object, or that lacks "result", also throws an unchecked
            // exception that is not retried.
            JsonObject response = JsonParser.parseString(responseMessage).getAsJsonObject();
            OperationResult result = OperationResult.get((byte) response.get("result").getAsInt());
            if(result != OperationResult.SUCCESS){
                throw new RuntimeException(result + " => " + JsonUtils.getString(response, "message"));
            }else{
                return response;
            }
        }catch(IOException | KeyManagementException | NoSuchAlgorithmException e1){
            server.fireConnectionError();
            // Retries are recursive and block the calling thread with exponential backoff. With
            // maxTentativas = 5 there are at most five requests, and the last I/O error is
            // rethrown.
            if(tentativa >= maxTentativas){
                throw e1;
            }else{
                UrlUtils.doExponentialBackoff(tentativa);
                return enviaComando(context, cmd, autenticar, tentativa+1, maxTentativas, keys, values);
            }
        }
    }

    /**
     * Returns null only when autenticar is true and either stored credential is blank. The caller
     * decides whether that is dropped or thrown.
     */
    private String buildBody(Context context, String cmd, boolean autenticar, String[] keys, Object... values) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        json.addProperty("skin", BuildConfig.APP_SKIN.ordinal());
        json.addProperty("escola", 659L);
        // Phone number and token come from the "EvneDorConfig" preferences, which must be filled
        // before any authenticated command can be built.
        if(autenticar){   SharedPreferences cfg = context.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
            String phone = cfg.getString("phone_number", null);
            String token = cfg.getString("access_token", null);
            if(StringUtils.isBlank(phone) || StringUtils.isBlank(token)) {
                return null;
            }
            json.addProperty("phone", phone);
            json.addProperty("access_token", token);
        }
        // Keys and values are paired by index, so values must have at least as many items as keys.
        // For example, keys {"clip","envio"} with values {5L, 7L} add "clip":5 and "envio":7 after
        // the fixed fields. A null keys array, as in get_web_servers, sends only the fixed fields.
        if(keys != null) {
            for (int i = 0; i < keys.length; i++) {
                JsonElement je = JsonUtils.toJsonElement(values[i]);
                json.add(keys[i], je);
            }
        }
        return json.toString();
    }

    /**
     * Reports each location_update result to the app through a broadcast and does not retry.
     */
    private final EnviaComandoListener locationUpdateListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(Context context, int responseCode, String responseMessage) {
            broadcast(context,
                    EvneDorUtils.getBroadcastLocationUpdate(context),
                    StringUtils.equalsIgnoreCase(responseMessage, "Ok") ? OperationResult.SUCCESS : OperationResult.ERROR, responseMessage);
            // The throttle window restarts only here, after an answer. A failed send leaves
            // lastLocationUpdate as it was, so the next call is not held back.
            lastLocationUpdate = System.currentTimeMillis();
        }

        @Override
        public void onEnviaComandoFailed(
                Context context, String cmd, boolean autenticar,
                String[] keys, Object[] values, int tentativa
        ) {
            broadcast(context, EvneDorUtils.getBroadcastLocationUpdate(context), OperationResult.ERROR, context.getString(R.string.operacao_falhou));
        }
    };

    /**
     * Handles post_clip answers. It allows at most three attempts, because failures at tentativa 1
     * and 2 each schedule one more.
     */
    private final EnviaComandoListener postClipRetryListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(Context context, int responseCode, String responseMessage) {
            if(responseCode == HttpURLConnection.HTTP_OK){
                try {
                    JsonObject json = JsonParser.parseString(responseMessage).getAsJsonObject();
                    OperationResult result = OperationResult.get((byte) json.get("result").getAsInt());
                    String message = JsonUtils.getString(json, "message");
                    long idOrigem = json.get("id_origem").getAsLong();
                    // SUCCESS stores the status the server sends back. PERMANENT_ERROR marks the
                    // clip ERRO_UPLOAD with the server's message. Any other result is only logged,
                    // which leaves the local clip unchanged and does not retry.
                    if (result == OperationResult.SUCCESS) {
                        ClipStatus status = ClipStatus.get(json.get("status").getAsInt());
                        if(status == null) throw new NullPointerException();
                        DatabaseHandler.getInstance(context)
                                .updateClipEnviadoStatusEnviado(idOrigem, status);
                    } else if(result == OperationResult.PERMANENT_ERROR) {
                        FirebaseCrashlytics.getInstance().log("Erro ao postar mensagem, motivo: " + message);
                        DatabaseHandler.getInstance(context).updateClipEnviado(idOrigem, ClipStatus.ERRO_UPLOAD, message);
                    } else {
                        FirebaseCrashlytics.getInstance().log("Falha ao postar mensagem, motivo: " + message);
                    }
                    // All three outcomes tell the UI that the clip with this local origin id
                    // changed.
                    broadcastClipStateChange(context, idOrigem, 1);
                }catch(Throwable e){
                    FirebaseCrashlytics.getInstance().setCustomKey("response_code", responseCode);
                    FirebaseCrashlytics.getInstance().setCustomKey("response_message", responseMessage);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }else{
                // Outside the try, so this reaches enviaComandoAsync's catch, which treats the
                // non-200 answer as a failure and may schedule a retry.
                throw new RuntimeException(responseMessage);
            }
        }

        @Override
        public void onEnviaComandoFailed(
                Context context, String cmd, boolean autenticar,
                String[] keys, Object[] values, int tentativa
        ) {
            if(tentativa >= 3){
                return;
            }

            final EnviaComandoListener listener = this;
            new Thread(() -> {
                try {
                    Thread.sleep(RETRY_COMANDO_DELAY);
                    enviaComandoAsync(context, cmd, autenticar, listener, tentativa + 1, keys, values);
                }catch(Throwable e){
                    Timber.tag(TAG).e(e, "Erro tentando enviar novamente o comando");
                }
            }).start();
        }
    };

    private final EnviaComandoListener getWebServersListener = new EnviaComandoListener() {
        @Override
        public void onEnviaComandoSuccess(Context context, int responseCode, String responseMessage) {
            // Only a 200 answer whose body parses as a JSON array replaces the server list and
            // restarts the five-minute window. Anything else leaves both as they were.
            if(responseCode == HttpURLConnection.HTTP_OK){
                try {
                    JsonArray jsonArray = JsonParser.parseString(responseMessage).getAsJsonArray();
                    webServer.setWebServers(context, jsonArray);
                    lastWebServersUpdate = System.currentTimeMillis();
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onEnviaComandoFailed(
                Context context, String cmd, boolean autenticar,
                String[] keys, Object[] values, int tentativa) {
        }
    };

    private WebServerInfo getWebServerInfo(Context context){
        if(webServer == null){
            webServer = WebServerInfo.getInstance(context);
        }
        return webServer;
    }

    /**
     * Test builds always accept clips. Other builds accept one only when the package of the
     * build's skin, or of its parent skin if it has one, is not installed on the device.
     */
    private boolean isAplicacaoPodeReceberClip(Context context) {
        if (BuildConfig.APP_SKIN.isTesterApp()) { // Versão de testes
            return true;
        }

        if (BuildConfig.APP_SKIN.getParent() == null) {
            return isAppNotInstalled(context, BuildConfig.APP_SKIN.getPackageName());
        }

        return isAppNotInstalled(context, BuildConfig.APP_SKIN.getParent().getPackageName());
    }

    /**
     * Scans every installed application, so the cost grows with how many apps the device has.
     */
    private boolean isAppNotInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        List<ApplicationInfo> applicationInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for(ApplicationInfo app : applicationInfo){
            if(packageName.equals(app.packageName)){
                return false;
            }
        }
        return true;
    }

    /**
     * Sends change code 2, the one doClipReceived uses for a newly stored clip. The overload below
     * lets callers pick the code and also sends zero progress and no message.
     */
    private void broadcastClipStateChange(Context context, long id){
        final Intent i = new Intent(EvneDorUtils.getBroadcastClipStateChange(context));
        i.putExtra("id", id);
        i.putExtra("change", 2);
        context.sendBroadcast(i);
    }

    void broadcastClipStateChange(Context context, long id, int change){
        final Intent i = new Intent(EvneDorUtils.getBroadcastClipStateChange(context));
        i.putExtra("id", id);
        i.putExtra("change", change);
        i.putExtra("progress", 0);
        i.putExtra("message", (String) null);
        context.sendBroadcast(i);
    }

    void broadcastSetLocation(Context context, Location location, int distanciaChegada) {
        final Intent i = new Intent(EvneDorUtils.getBroadcastSetLocation(context));
        i.putExtra("location", location);
        i.putExtra("distance", distanciaChegada);
        context.sendBroadcast(i);
    }

    /**
     * All the ids travel as extras on the MainActivity intent, so tapping the notification can
     * open the matching screen. Notifications are posted with the given tag and id 0, so a new one
     * with the same tag replaces the old one.
     */
    void showNotification(
            Context context, String tag, String titulo, String mensagem,
            String clipId, String grupoId, Date data,
            String responsavelId, String alunoId, String escolaId, String periodoId,
            String dest, String responsavelTipo, String categoriaId, String grupoTipo
    ) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent openActivity = new Intent(context, MainActivity.class);
        openActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openActivity.putExtra("grupo.id", grupoId);
        openActivity.putExtra("responsavel.id", responsavelId);
        openActivity.putExtra("clip.id", clipId);
        openActivity.putExtra("aluno.id", alunoId);
        openActivity.putExtra("escola.id", escolaId);
        openActivity.putExtra("periodo.id", periodoId);
        openActivity.putExtra("dest", dest);
        openActivity.putExtra("responsavel.tipo", responsavelTipo);
        openActivity.putExtra("grupo.tipo", grupoTipo);
        openActivity.putExtra("categoria.id", categoriaId);
        Notification notification  = NotificationUtils.createNotificationGeral(context, MainActivity.generateRequestCode(), openActivity,
                R.drawable.icon_white, titulo, mensagem, data);
        notificationManager.notify(tag, 0, notification);
    }

    /**
     * Uses notification id 0 with no tag, so each call replaces the last persistent notification.
     * It then brings MainActivity forward too.
     */
    void showPersistentNotification(Context context, Class<? extends Activity> activityToShow, int messageId) {
        Intent it = new Intent(context, activityToShow);
        // Não cria uma nova instância caso a activity já esteja no topo
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification  = NotificationUtils.createNotificationPermanente(context, 0, it, R.drawable.icon_white,
                context.getString(R.string.app_name),
                context.getString(messageId), new Date());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);

        startMainActivity(context);
    }

    private void startMainActivity(Context context) {
        Intent mainActivity = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context here may not be an Activity, for example a
        // service.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mainActivity);
    }

    /**
     * When Firebase gives no token, or the task fails, this starts itself again after 60 seconds
     * with no limit, until it gets a non-blank token.
     */
    void doTokenRefresh(final Context context) {
        getFirebaseToken(task -> {
            try {
                String token = null;
                if (task.isSuccessful()) {
                    token = task.getResult();
                }
                if (StringUtils.isNotBlank(token)) {
                    sendNewToken(context, token);
                } else {
                    new Thread(() -> {
                        try {
                            Thread.sleep(RETRY_COMANDO_DELAY);
                            doTokenRefresh(context);
                        } catch (Throwable e) {
                            Timber.tag(TAG).e(e, "Erro tentando enviar novamente o comando");
                        }
                    }).start();
                }
            } catch (Throwable e) {
                Timber.tag(TAG).e(e);
            }
        });
    }

    void sendNewToken(Context context, String token) {
        enviaComandoAsync(context, "token_refresh", true, enviaComandoRetryListener,
                1, new String[] { "firebase_token", "firebase_storage" }, token, 10L);
    }

    /**
     * Removes the stored clip and cancels what schedulerManager set for it in doClipReceived.
     */
    void doClipDeleted(Context context, long clipId) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.deleteClipRecebido(clipId);
        schedulerManager.cancel(context, clipId);
    }

    void getFirebaseToken(OnCompleteListener<String> listener) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(listener);
        } catch (Throwable ex) {
            Timber.tag(TAG).e(ex, "Firebase initialization failed");
        }
    }

    void doNotificationReceive(Context context, Bundle msg) {
        schedulerManager.execute(context, msg);
    }

    /**
     * For example, after an answered update at t=0 with the same flag, a call at t=3000 is dropped
     * and one at t=6000 is sent. A flag change is sent at once. The flag is saved when sending,
     * not when the server answers.
     */
    public void sendLocationUpdate(Context context, long distanciaPercorrida, int metrosRestantes,  boolean alertaAcionado) {
        if(System.currentTimeMillis() - lastLocationUpdate > MIN_LOCATION_UPDATE_INTERVAL ||
            this.alertaAcionado != alertaAcionado) {
            enviaComandoAsync(context, "location_update", true, locationUpdateListener,
                    1, new String[]{"chegada", "distance", "alerta_acionado"},
                    distanciaPercorrida, metrosRestantes, alertaAcionado);
            this.alertaAcionado = alertaAcionado;
        }
    }

    void sendLogStorage(
            Context context, long storage, String id, String method,
            int resultCode, String resultMessage, int responseSize
    ) {
        enviaComandoAsync(context, "log_storage", true, enviaComandoRetryListener,
                1, new String[]{
                        "storage", "file_id", "method", "result_code", "result_message", "latency"},
                        storage, id, method, resultCode, resultMessage, responseSize
        );
    }

    /**
     * Unauthenticated, so it also works before a phone is confirmed. The window restarts only
     * after a successful parse, so failed requests can be tried again on the next call.
     */
    public void requestWebServersUpdate(Context context) {
        if(System.currentTimeMillis() - lastWebServersUpdate >
                MIN_WEB_SERVERS_UPDATE_INTERVAL) {
            enviaComandoAsync(context, "get_web_servers", false, getWebServersListener, 1,null);
        }
    }

    JsonObject requestGoogleDriveAccessToken(Context context, long bucketIndex)
            throws NoSuchAlgorithmException, IOException, KeyManagementException, InterruptedException {
        // Uses the five-attempt blocking path and returns the server's whole JSON object to the
        // caller.
        return enviaComando(context, "request_token", true, MAX_TENTATIVAS, "storage", bucketIndex);
    }

    JsonObject getVideoId(Context context, String clipId, ClipType type)
            throws InterruptedException, KeyManagementException,
            NoSuchAlgorithmException, IOException {
        return enviaComando(context, "get_video", true, 1, MAX_TENTATIVAS,
                new String[]{ "hash", "tipo" }, clipId, type.getValue());
    }

    void setVideoId(Context context, long bucketIndex, String videoId, String clipId, String idVimeoPrivado, ClipType type)
            throws InterruptedException, KeyManagementException,
            NoSuchAlgorithmException, IOException {
        enviaComando(context, "set_video", true, 1, MAX_TENTATIVAS,
                new String[]{ "storage", "gdoc_id", "hash", "vimeo_private_id", "tipo" },
                bucketIndex, videoId, clipId, idVimeoPrivado, type.getValue());
    }

    void sendRegistroFrequencia(Context context, long idAluno, Date data, ClipEntradaSaida saida)
            throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, IOException {
        // The direction is sent as the enum ordinal, so reordering ClipEntradaSaida changes what
        // the server receives.
        enviaComando(context, "registro_frequencia", true, 1, MAX_TENTATIVAS,
                new String[]{ "aluno", "data", "sentido" }, idAluno, data, saida.ordinal());
    }

    void sendConfirmPhone(Context context, String phoneNumber, String token, String countryIso)
            throws InterruptedException, KeyManagementException,
            NoSuchAlgorithmException, IOException {
        // Sent with autenticar true, so it throws IllegalStateException unless a phone number and
        // access token are already stored.
        enviaComando(context, "confirm_phone", true, 1, MAX_TENTATIVAS,
                new String[]{ "phone_number", "sms_token", "country_code" }, phoneNumber, token, countryIso);
    }

    JsonObject getAvailableStorages(Context context, long versionCode)
            throws InterruptedException, KeyManagementException,
            NoSuchAlgorithmException, IOException {
        return enviaComando(context, "get_storages", true, MAX_TENTATIVAS, "phone_app_version_code",
                versionCode);
    }

    public JsonObject getAvailableCountries(Context context, Locale locale)
            throws InterruptedException, KeyManagementException,
            NoSuchAlgorithmException, IOException {
        // Unauthenticated and keyed by Locale.toString(), for example "pt_BR", so it can run
        // before any credentials exist.
        return enviaComando(context, "get_countries", false, MAX_TENTATIVAS, "locale",
                locale.toString());
    }

    /**
     * The clip's local id goes as "id_origem". postClipRetryListener reads it back from the answer
     * to update that same row. Enum fields are sent as ordinals, so their order is part of the
     * format.
     */
    void sendPostClip(Context context, String cmd, ClipEnviado clip, final List<ClipAlbum> clipAlbum) {
        JsonObject clipJson = new JsonObject();

        clipJson.addProperty("origem", cmd);
        clipJson.addProperty("id_origem", clip.getId());
        clipJson.addProperty("tipo", clip.getTipo().getValue());
        clipJson.addProperty("mensagem", clip.getMensagem());
        clipJson.addProperty("responsavel", clip.isResponsavel());
        clipJson.addProperty("grupo", clip.getGrupo());
        clipJson.addProperty("aluno", clip.getAluno());
        clipJson.addProperty("feed_type", clip.getFeedType().ordinal());
        clipJson.addProperty("hash", clip.getHash());
        clipJson.addProperty("status", clip.getStatus().ordinal());
        clipJson.addProperty("motivo", clip.getMotivo());
        clipJson.addProperty("gdoc_id", clip.getGDocId());
        clipJson.addProperty("turmas", clip.getTurmas());
        clipJson.addProperty("storage", clip.getStorage());
        clipJson.addProperty("responsavel_id", clip.getResponsavelId());
        clipJson.addProperty("categoria", clip.getCategoria());
        clipJson.addProperty("agrupamento", clip.getAgrupamento());
        clipJson.addProperty("vimeo_private_id", clip.getVimeoPrivateId());

        // Usado para envio das pastas e imagens(albuns) de publicacao.
        JsonArray filesArray = new JsonArray();
        // The array is attached before it is filled, and the files added below still appear in the
        // body because the object holds this same array. An empty album list sends an empty
        // "files" array.
        clipJson.add("files", filesArray);
        for(ClipAlbum clipA : clipAlbum) {
            JsonObject file = new JsonObject();
            file.addProperty("storage", clipA.getStorage());
            file.addProperty("gdoc_id", clipA.getGdocId());
            file.addProperty("vimeo_private_id", clipA.getVimeoPrivateId());
            file.addProperty("hash", clipA.getHash());
            file.addProperty("status", clipA.getStatus().ordinal());
            file.addProperty("name", clipA.getName());
            file.addProperty("type", clipA.getType().ordinal());
            file.addProperty("storage_space", clipA.getStorageSpace());
            filesArray.add(file);
        }

        // Uses the single-key overload, so the post starts at tentativa 1 under
        // postClipRetryListener's three-attempt limit.
        enviaComandoAsync(context, "post_clip", true, postClipRetryListener, "clip", clipJson);
    }

    /**
     * Receivers read the numeric OperationResult value under "result" and the text under
     * "message".
     */
    private void broadcast(Context context, String what, OperationResult result, String message){
        Intent i = new Intent(what);
        i.putExtra("result", result.getValue());
        i.putExtra("message", message);
        context.sendBroadcast(i);
    }
}
