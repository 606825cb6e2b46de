/*
 * Runs as a sticky Android service that keeps the app's server connection, upload manager and
 * background database threads alive, and passes work between the app's screens and the server.
 * onStartCommand turns START, STOP, RESTART and CHECK_START intents into calls to start, stop and
 * checkStart; checkStart builds everything once, guarded by iniciado, and adds extra workers
 * depending on the stored user type. Screens send commands through CommandBroadcast and get
 * results back as broadcasts, while the connection code calls the package-private process methods,
 * which update preferences, notify screens and confirm commands to the server. Two
 * request/response exchanges, terceiro saving and the alunos list, pair a sending thread that
 * waits on a lock with the process method that fills the answer in and notifies it. preferences,
 * uploader and connection only exist after checkStart, so most methods expect the service to have
 * been started.
 */
package evnedor.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.activities.CatracaActivity;
import evnedor.android.activities.MainActivity;
import evnedor.android.activities.SmsServerActivity;
import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorStorageManager;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.core.PhoneInfo;
import evnedor.android.core.Storage;
import evnedor.android.core.StorageConfig;
import evnedor.android.core.StoredFile;
import evnedor.android.data.Aluno;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.ConfirmPhoneNumber;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.data.DatabaseThread;
import evnedor.android.net.NetworkCallback;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.TerceiroTipoAutorizacao;
import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.ConfirmCommandExecuted;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberResponseMessage;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.Message;
import evnedor.core.net.OperationResult;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.RequestAlunosMessage;
import evnedor.core.net.RequestAlunosResponseMessage;
import evnedor.core.net.SenderAnswerChangeMessage;
import evnedor.core.net.SenderConfirmReadClipMessage;
import evnedor.core.net.SenderLikesChangeMessage;
import evnedor.core.net.SenderVistoChangeMessage;
import evnedor.core.net.TerceiroMessage;
import evnedor.core.net.TerceiroResponseMessage;
import evnedor.websocket.base.WebSocketSession;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

/**
 * Implements NetworkCallback so that checkStart can register it through CompatibilityUtils:
 * network availability arrives in onAvailable, and the monitor object is kept through the setter
 * and getter at the end.
 */
public class MessageService extends Service implements NetworkCallback {

    private static final String TAG = "MessageService";
    /**
     * Used by isAppActive: once this much time has passed since the last start(), canConnect
     * depends only on pending uploads and the user type.
     */
    private static final long MAX_USER_IDLE_TIME = 300000; // 5 minutos

    /**
     * These action strings are matched in onStartCommand and set by the static startService,
     * restartService and checkStartService helpers.
     */
    private static final String ACTION_START = "ciaporte.android.evnedor.START";
    private static final String ACTION_STOP = "ciaporte.android.evnedor.STOP";
    private static final String ACTION_RESTART = "ciaporte.android.evnedor.RESTART";
    private static final String ACTION_CHECK_START = "ciaporte.android.evnedor.CHECK_START";

    /**
     * One binder is shared by every client; LocalBinder hands out this service instance directly,
     * so only same-process clients can use it.
     */
    private final IBinder mBinder = new LocalBinder();
    private SharedPreferences preferences;
    private DatabaseHandler database;
    /**
     * Main connection, created in checkStart and set to null in stop; sendMessage, isConnected and
     * isLogged all go through this field.
     */
    private ConnectionThread connection;
    /**
     * connectionBeta, connectionRC and their database threads are only created by startSmsServer,
     * so for other user types they stay null, which is why every use checks for null.
     */
    private ConnectionThread connectionBeta;// SMS_SERVER
    private ConnectionThread connectionRC;// SMS_SERVER
    private DatabaseThread databaseThread;
    private DatabaseThread databaseThreadBeta;// SMS_SERVER
    private DatabaseThread databaseThreadRC;// SMS_SERVER
    private UploadManager uploader;
    private NotificationManager mNM;
    private CommandBroadcast receiver;
    /**
     * Set at the end of checkStart and cleared at the start of stop; it makes a repeated
     * checkStart do nothing and keeps stop from unregistering or aborting things twice.
     */
    private boolean iniciado = false;
    /**
     * Only start() refreshes this timestamp; checkStart and the alarms do not, so a check-start
     * does not count as user activity.
     */
    private long lastUserAlive = System.currentTimeMillis();

    // gerenciamento de storages
    public final EvneDorStorageManager storage = new EvneDorStorageManager(this);

    // salva terceiros
    private TerceiroResponseMessage salvaTerceiroResponse;
    /**
     * Monitor for salvaTerceiroResponse: doSalvaTerceiro waits on it after sending,
     * processTerceiroResponse stores the reply and notifies.
     */
    private final Object salvaTerceiroLock = new Object();

    // busca alunos
    private RequestAlunosResponseMessage alunos;
    /**
     * Monitor for alunos: getAlunos waits on it after sending, processRequestAlunosResponseMessage
     * stores the reply and notifies.
     */
    private final Object getAlunosLock = new Object();

    // sincronização de alunos (catraca)
    private AlunosSincThread alunosSincThread;

    /**
     * Kept only for CompatibilityUtils through setNetworkMonitorObject and
     * getNetworkMonitorObject; this class never looks inside it.
     */
    private Object networkMonitorObject;

        /**
         * Receives the app's own commands as an int "cmd" extra; codes 4 and 6 and any other
         * value, including the default 0 when the extra is missing, fall through with no effect.
         * Codes 1, 2, 3 and 5 hand the work to a new thread, while 7, 8 and 9 run directly inside
         * onReceive.
         */
        class CommandBroadcast extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                int cmd = intent.getIntExtra("cmd", 0);
                if (cmd == 2) { // verifica numero de telefone
                    doVerificaNumero(intent.getStringExtra("phone"), intent.getStringExtra("app_hash"));
                } else if (cmd == 3) { // valida código de confirmação
                    doValidaCodigo(intent.getStringExtra("codigo"));
                } else if (cmd == 1) { // envia clip
                    // A missing "id" extra gives 0, and that value still goes to the database
                    // lookup in doEnviaClip.
                    doEnviaClip(intent.getLongExtra("id", 0L));
                } else if (cmd == 5) { // salva informação de terceiro
                    doSalvaTerceiro(intent.getLongExtra("id", 0L),
                            intent.getLongExtra("aluno", 0L),
                            intent.getLongExtra("criador_responsavel", 0L),
                            intent.getStringExtra("nome"),
                            intent.getByteArrayExtra("foto"),
                            intent.getStringExtra("cpf"),
                            intent.getStringExtra("email"),
                            intent.getStringExtra("celular"),
                            intent.getStringExtra("relacao"),
                            TerceiroTipoAutorizacao.get(intent.getIntExtra("tipo", -1)),
                            intent.getIntExtra("permissoes", 0));
                } else if (cmd == 7) { // acorda as threads de database
                    doWakeUpDatabaseThread();
                } else if (cmd == 8) { // teste sms server
                    doSmsServerTeste();
                } else if (cmd == 9) { // processa clips a enviar
                    processaClipsAEnviar();
                }
            }
    }

    @Override
    public void onCreate() {
        // Only the notification manager and the database singleton are set up here; connections,
        // preferences and receivers wait for checkStart, so a service that is only bound and never
        // started stays idle.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // carrega singleton
        database = DatabaseHandler.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop also schedules the restart alarm on versions below Android O, so destroying the
        // service asks for it to come back.
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any Throwable from start or stop is only recorded in Crashlytics, and START_STICKY is
        // returned in every case, so a failed start does not crash the process.
        try {
            // A sticky service recreated by the system is started again with a null intent; that
            // case, and an intent without an action, are treated as START.
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case ACTION_START: start();break;
                    // stop tears everything down and schedules the restart alarm, then stopSelf
                    // ends the service.
                    case ACTION_STOP: stop(); stopSelf();break;
                    // stop clears iniciado, so the following start rebuilds every connection and
                    // thread from scratch.
                    case ACTION_RESTART: stop(); start();break;
                    // Unlike ACTION_START, this neither refreshes lastUserAlive nor wakes the
                    // connection when the service is already running.
                    case ACTION_CHECK_START: checkStart();break;
                }
            } else {
                start();
            }
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return START_STICKY;
    }

    /**
     * Returns true while uploads are queued or the user type is SMS_SERVER or APP_ESTOU_CHEGANDO;
     * otherwise it depends on recent activity. Reads preferences and uploader, so it may only be
     * called after checkStart.
     */
    public boolean canConnect() {
        int usuarioTipo = preferences.getInt("usuario_tipo", 0);
        if (uploader.isQueueNotEmpty()
                || UsuarioTipo.SMS_SERVER.match(usuarioTipo)
                || UsuarioTipo.APP_ESTOU_CHEGANDO.match(usuarioTipo)) {
            return true;
        }
        return isAppActive();
    }

    private boolean isAppActive() {
        // Example: start() at 10:00:00 stores lastUserAlive; at 10:04:59 the difference is 299000
        // ms and this is true, at 10:05:00 it is 300000 and this is false.
        return System.currentTimeMillis() - lastUserAlive < MAX_USER_IDLE_TIME;
    }

    /**
     * lastUserAlive is refreshed before checkStart so that canConnect sees the user as active, and
     * the wake-up after it covers the case where the connection already existed.
     */
    private void start() {
        lastUserAlive = System.currentTimeMillis();
        checkStart();
        connection.wakeUp();
    }

    /**
     * The order matters: preferences must be loaded before Crashlytics configuration and the user
     * type read, uploader before anything calls canConnect, and connection before the database
     * threads that receive it as an argument.
     */
    private void checkStart() {
        if (!iniciado) {
            // On the first call connection is still null, so this only logs the network state.
            checkInternet(this);
            // carrega configurações
            preferences = getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
            // configura visualização crashes
            EvneDorUtils.configureCrashlytics(preferences);
            // atualiza cachê de web servers
            EvneDorClient.getInstance().requestWebServersUpdate(this);
            // registra change internet
            CompatibilityUtils.registerNetworkCallback(this, this);
            // registra broadcast para envio de comandos
            receiver = new CommandBroadcast();
            // The command receiver only listens for the service-command action that EvneDorUtils
            // derives for this context.
            IntentFilter commandFilter = new IntentFilter(EvneDorUtils.getBroadcastServiceCommand(this));
            // From Android 13 the receiver can be registered as not exported; before that, a
            // permission only this app's signature holds keeps other apps' broadcasts out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, commandFilter, getPackageName() + ".permission.SERVICE_COMMAND", null);
            }
            // cria canal padrão de notificações
            NotificationUtils.createNotificationChannelGeral(this);
            // inicia upload manager
            uploader = new UploadManager(this);
            // The upload manager is started here once and only interrupted in stop; each restart
            // creates a new one.
            uploader.start();
            // inicia conexão
            connection = new ConnectionThread(this);
            connection.start();
            // inicia checagem do serviço a cada 60 minutos
            scheduleStartCheck();
            // inicia thread de database
            int usuarioTipo = preferences.getInt("usuario_tipo", 0);

            // The database thread gets the user type read here as a value; which of the extra
            // workers below are started depends on the type stored at this moment, so a type
            // changed by a later login only takes effect after stop and start.
            databaseThread = new DatabaseThread(this, connection, usuarioTipo, Constants.APP_VERSION);
            databaseThread.start();
            // Each of these three checks runs independently, so whichever types match usuarioTipo
            // all get their extra workers.
            if (UsuarioTipo.SMS_SERVER.match(usuarioTipo)) {
                startSmsServer();
            }
            if (UsuarioTipo.APP_ESTOU_CHEGANDO.match(usuarioTipo)) {
                startEstouChegando();
            }
            if (UsuarioTipo.APP_CATRACA.match(usuarioTipo)) {
                startAppCatraca();
            }
            // If any step above throws, the exception goes up to onStartCommand and iniciado stays
            // false, so the next start runs the setup again from the top.
            iniciado = true;
        }
    }

    /**
     * Shows a persistent notification that opens MainActivity; a failure is only printed and does
     * not stop the rest of checkStart.
     */
    private void startEstouChegando() {
        try {
            // cria notificação persistente para exibição da activity
            EvneDorClient.getInstance().showPersistentNotification(this, MainActivity.class, R.string.estou_chegando);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the thread that synchronizes the alunos list and shows a persistent notification that
     * opens CatracaActivity; processLoginOk wakes this thread after each login.
     */
    private void startAppCatraca() {
        try {
            //-thread de atualização dos alunos
            alunosSincThread = new AlunosSincThread(this);
            alunosSincThread.start();
            // cria notificação persistente para exibição da activity catraca
            EvneDorClient.getInstance().showPersistentNotification(this, CatracaActivity.class, R.string.app_catraca);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds two more connection/database-thread pairs for the BETA and RELEASE_CANDIDATE versions,
     * each database thread bound to its own connection and fixed to the SMS_SERVER user type.
     */
    private void startSmsServer() {
        try {
            connectionBeta = new ConnectionThread(this, AppVersion.BETA);
            connectionBeta.start();
            databaseThreadBeta = new DatabaseThread(this, connectionBeta, UsuarioTipo.SMS_SERVER.getValue(), AppVersion.BETA);
            databaseThreadBeta.start();
            connectionRC = new ConnectionThread(this, AppVersion.RELEASE_CANDIDATE);
            connectionRC.start();
            databaseThreadRC = new DatabaseThread(this, connectionRC, UsuarioTipo.SMS_SERVER.getValue(), AppVersion.RELEASE_CANDIDATE);
            databaseThreadRC.start();
            // cria notificação persistente para exibição da activity sms server
            EvneDorClient.getInstance().showPersistentNotification(this, SmsServerActivity.class, R.string.sms_server);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when not started, except schedule the restart alarm. iniciado is cleared first,
     * so a later checkStart rebuilds everything.
     */
    private void stop() {
        if (iniciado) {
            iniciado = false;

            CompatibilityUtils.unregisterNetworkCallback(this, this);
            // Only valid because the receiver was registered in checkStart; the iniciado guard
            // keeps this from running for a receiver that was never registered.
            unregisterReceiver(receiver);

            if (databaseThread != null) {
                databaseThread.interrupt();
                databaseThread = null;
            }

            if (databaseThreadBeta != null) {
                databaseThreadBeta.interrupt();
                databaseThreadBeta = null;
            }

            if (databaseThreadRC != null) {
                databaseThreadRC.interrupt();
                databaseThreadRC = null;
            }

            // No null check is needed here because connection is always set while iniciado is
            // true.
            connection.abort();
            connection = null;

            if (connectionBeta != null) {
                connectionBeta.abort();
            }

            if (connectionRC != null) {
                connectionRC.abort();
            }

            if (alunosSincThread != null) {
                alunosSincThread.interrupt();
            }
            uploader.interrupt();
        }
        // agenda início do serviço
        scheduleRestart();
    }

    /**
     * Only below Android O: sets a one-shot alarm one minute ahead that brings the service back
     * through a check-start; on O and later nothing is scheduled here.
     */
    private void scheduleRestart() {
        // reagenda
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(System.currentTimeMillis());
            alarmTime.add(Calendar.MINUTE, 1); // 1 minuto
            EvneDorUtils.setCheckStartAlarm(this, alarmTime);
        }
    }

    /**
     * Only below Android O: the repeating alarm fires first 60 minutes from now and then every
     * 3600000 ms, that is every 60 minutes.
     */
    private void scheduleStartCheck() {
        // reagenda
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(System.currentTimeMillis());
            alarmTime.add(Calendar.MINUTE, 60); // 60 minutos
            EvneDorUtils.setCheckStartRepeatingAlarm(this, alarmTime, 3600000);
        }
    }

    /**
     * Sends a login only when both the phone number and the access token are stored; if either is
     * blank nothing is sent and no broadcast tells the screens.
     */
    public void doLogin(EvneDorListener listener) {
        String phonenumber = preferences.getString("phone_number", null);
        String accessToken = preferences.getString("access_token", null);
        if (!StringUtils.isBlank(phonenumber) && !StringUtils.isBlank(accessToken)) {
            sendLogin(listener, phonenumber, accessToken);
        }
    }

    //
    // métodos para envio de broadcasts da aplicação
    //

    private void broadcastCheckPhoneNumber(int step, OperationResult result, String message) {
        // Same as the full overload, with no SMS server list and no store link.
        broadcastCheckPhoneNumber(step, result, message, null, null);
    }

    /**
     * The step extra tells the screen which phase answered: 1 for the check-number reply, 5 for an
     * inverse check reply, 3 for the code confirmation, and 4 when sending failed locally.
     */
    private void broadcastCheckPhoneNumber(int step, OperationResult result, String message, String[] smsServers, String storeLink) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(this));
        intent.putExtra("step", step);
        intent.putExtra("result", result.getValue());
        intent.putExtra("message", message);
        intent.putExtra("smsServers", smsServers);
        intent.putExtra("storeLink", storeLink);
        sendBroadcast(intent);
    }

    /**
     * cmd 1 means the access key was removed after a permanent login error; cmd 2 means the
     * installed version is below the server's minimum.
     */
    private void broadcastLogin(int cmd) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastLogin(this));
        intent.putExtra("cmd", cmd);
        sendBroadcast(intent);
    }

    /**
     * Sends the result code and message to whatever broadcast action the caller passes, as used
     * for the terceiro reply.
     */
    private void broadcast(String broadcast, OperationResult result, String message) {
        Intent intent = new Intent(broadcast);
        intent.putExtra("result", result.getValue());
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * progress is a whole percentage computed in onUploadProgress.
     */
    private void broadcastUploadProgress(long clipId, int progress) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastUploadProgress(this));
        intent.putExtra("clipid", clipId);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }

    //
    // métodos de resposta de mensagens recebidas do servidor
    //
    void processCheckPhoneNumber(CheckPhoneNumberResponseMessage message) {
        // An inverse check is reported as step 5, any other as step 1, together with the SMS
        // servers and store link from the server.
        broadcastCheckPhoneNumber(message.isInverse() ? 5 : 1, message.getResult(), message.getMessage(),
                message.getSmsServers(), message.getStoreLink());
    }

    /**
     * On success the new credentials are stored with commit before doLogin reads them back, and
     * the login goes out on the same thread's listener; step 3 is sent to the screen whatever the
     * result.
     */
    void processConfirmPhoneNumber(ConnectionThread thread, ConfirmPhoneNumberResponseMessage message) {
        if (message.getResult() == OperationResult.SUCCESS) {
            updateAccessKey(message.getAccessToken(), message.getPhoneNumber(), message.getUsuario(), message.getUsuarioTipo());
            doLogin(thread.listener);
        }
        broadcastCheckPhoneNumber(3, message.getResult(), message.getMessage());
    }

    /**
     * After saving the user data into the session and preferences, the pending work is started:
     * uploads, resending every unsent clip, the database threads and the alunos sync. The minimum
     * version check runs last, so all of this has already happened when an outdated app is
     * reported.
     */
    private void processLoginOk(WebSocketSession session, long usuario, int usuarioTipo, boolean clearCache,
                                long minVersion, String layerType, boolean deviceInfo) {
        session.setAttribute("usuario", usuario);
        session.setAttribute("usuario_tipo", usuarioTipo);
        updateLoginInfo(usuario, usuarioTipo, clearCache, layerType, deviceInfo);
        // acorda o gerenciador de uploads
        uploader.wakeUp();
        // dispara o envio de todos os clips a enviar
        processaClipsAEnviar();
        // acorda as threads de database
        doWakeUpDatabaseThread();
        if (alunosSincThread != null) {
            alunosSincThread.wakeUp();
        }

        // verifica versão mínima exigida
        if (CompatibilityUtils.getAppVersionCode(this) < minVersion) {
            FirebaseCrashlytics.getInstance().log("App desatualizada, atualização necessária");
            broadcastLogin(2);
        }
    }

    /**
     * Only a PERMANENT_ERROR result has an effect; other failures keep the stored credentials.
     */
    private void processLoginFailed(ConnectionThread thread, OperationResult operationResult) {

        // falhas das conexões não-produção do SMS_SERVER são ignoradas
        if (thread.appVersion != AppVersion.PRODUCTION) {
            int usuarioTipo = preferences.getInt("usuario_tipo", 0);
            if (UsuarioTipo.SMS_SERVER.match(usuarioTipo)) {
                return;
            }
        }

        // elimina chave de acesso
        if (operationResult == OperationResult.PERMANENT_ERROR) {
            EvneDorUtils.resetAccessKey(preferences);
            broadcastLogin(1);
        }
    }

    /**
     * commit writes synchronously, so the doLogin call that follows in processConfirmPhoneNumber
     * finds the new phone number and token.
     */
    private void updateAccessKey(String accessToken, String phonenumber, long usuario, int usuarioTipo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_token", accessToken);
        editor.putString("phone_number", phonenumber);
        editor.putLong("usuario_id", usuario);
        editor.putInt("usuario_tipo", usuarioTipo);
        editor.commit();
    }

    /**
     * A null layerType removes the key, so readers see no value instead of one left from an
     * earlier login.
     */
    private void updateLoginInfo(long usuario, int usuarioTipo, boolean clearCache, String layerType,
                                 boolean deviceInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("usuario_id", usuario);
        editor.putInt("usuario_tipo", usuarioTipo);
        editor.putBoolean("clear_cache", clearCache);
        if (layerType != null) {
            editor.putString("layer_type", layerType);
        } else {
            editor.remove("layer_type");
        }
        editor.putBoolean("device_info", deviceInfo);
        editor.commit();
    }

    /**
     * Called with state 12 for an answer change and 11 for a seen change.
     */
    private void broadcastClipStateChange(long grupo, int state) {
        EvneDorClient.getInstance().broadcastClipStateChange(this, grupo, state);
    }

    /**
     * Unpacks the server message into doClipReceived, including the comandoId that is later
     * confirmed.
     */
    void processReceiverPostClip(ReceiverPostClipMessage message) {
        doClipReceived(message.getClipId(), message.getEnvioId(), message.getGrupo(), message.getGrupoTipo(),
                message.getGrupoNome(), message.isCabecalhoEvento(), message.getEventoData(), message.getStatus(),
                message.getMensagem(), message.getEventoLocAddress(), message.getEscolaNome(), message.getLembretes(),
                message.getLembreteHorarioSemana(), message.getLembreteHorarioFim(), message.isLembrete(),
                message.getComandoId());
    }

    /**
     * The clip is stored through EvneDorClient first; if that throws, the error is recorded and no
     * confirmation is sent. The confirmation uses the stored clip's delivery date rather than the
     * current time.
     */
    private void doClipReceived(long clipId, long envioId, long grupo, GrupoTipo grupoTipo, String grupoNome,
                                boolean cabecalhoEvento, Date eventoData, ClipStatus status, String mensagem, String eventoLocAddress,
                                String escolaNome, int lembretes, Date lembreteHorarioSemana, Date lembreteHorarioFim, boolean lembrete,
                                long comandoId) {
        try {
            ClipRecebido clipRecebido = EvneDorClient.getInstance().doClipReceived(this, clipId, envioId, grupo,
                    grupoTipo, grupoNome, cabecalhoEvento, eventoData, status, mensagem, eventoLocAddress, escolaNome,
                    lembretes, lembreteHorarioSemana, lembreteHorarioFim, lembrete);
            // confirma comando executado
            // faz em outra thread, já que este método é chamado
            // no websocket principal de conexão
            new  Thread(() -> {
                try {
                    // This checks the main connection's login, while the handlers below check the
                    // connection that delivered the message.
                    if (connection.isLogged()) {
                        sendMessage(new ConfirmCommandExecuted(comandoId, clipRecebido.getDataEntrega()));
                    }
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }).start();
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The deletion is stored before it is confirmed, so a failure while storing leaves the command
     * unconfirmed.
     */
    void processReceiverDeleteClip(ConnectionThread thread, ReceiverDeleteClipMessage message) {
        try {
            // persiste na base a exclusão
            EvneDorClient.getInstance().doClipDeleted(this, message.getClipId());
            // confirma comando executado
            if (thread.isLogged())
                sendMessage(new ConfirmCommandExecuted(message.getComandoId(), new Date()));
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Likes changes only need a confirmation; exceptions from sendMessage go up to the caller.
     */
    void processSenderLikesChange(ConnectionThread thread, SenderLikesChangeMessage message) throws Throwable {
        // confirma comando executado
        if (thread.isLogged())
            sendMessage(new ConfirmCommandExecuted(message.getComandoId(), new Date()));
    }

    void processSenderConfirmReadClip(ConnectionThread thread, SenderConfirmReadClipMessage message) throws Throwable {
        // confirma comando executado
        if (thread.isLogged())
            sendMessage(new ConfirmCommandExecuted(message.getComandoId(), new Date()));
    }

    /**
     * Tells the screens about the group's clip state with code 12, then confirms.
     */
    void processSenderAnswerChange(ConnectionThread thread, SenderAnswerChangeMessage message) throws Throwable {
        broadcastClipStateChange(message.getGrupo(), 12);
        // confirma comando executado
        if (thread.isLogged())
            sendMessage(new ConfirmCommandExecuted(message.getComandoId(), new Date()));
    }

    /**
     * Uses the message's origin id as the group for the state broadcast, with code 11.
     */
    void processSenderVistoChange(ConnectionThread thread, SenderVistoChangeMessage message) throws Throwable {
        broadcastClipStateChange(message.getIdOrigem(), 11);
        // confirma comando executado
        if (thread.isLogged())
            sendMessage(new ConfirmCommandExecuted(message.getComandoId(), new Date()));
    }

    /**
     * Stores the reply and wakes the thread waiting in doSalvaTerceiro; a reply that comes after
     * that thread gave up stays in the field until the next request clears it.
     */
    void processTerceiroResponse(TerceiroResponseMessage message) {
        synchronized(salvaTerceiroLock) {
            salvaTerceiroResponse = message;
            salvaTerceiroLock.notify();
        }
    }

    /**
     * The post is always sent first; clips that are not plain text are then queued for upload, and
     * the uploader's callbacks send the post again when the upload ends.
     */
    private void executePost(ClipEnviado clip, List<ClipAlbum> fotos) {
        try {
            // envia post
            sendPost(clip, fotos);
            // se tem arquivo, faz upload
            if (clip.getTipo() != ClipType.TEXTO) {
                uploader.upload(clip);
            }
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The last-send date is written only after the client call returns, so a failed send leaves
     * the previous date in place.
     */
    private void sendPost(ClipEnviado clip, List<ClipAlbum> fotos) {
        EvneDorClient.getInstance().sendPostClip(this, EvneDorUtils.getInstallId(preferences), clip, fotos);
        // atualiza data de último envio
        database.updateLastSend(clip.getId(), new Date());
    }

    /**
     * Each unsent clip has its own try/catch, so one failure does not stop the rest; an empty list
     * does nothing.
     */
    private void processaClipsAEnviar() {
        List<ClipEnviado> clips = database.listClipsAEnviar();
        for (ClipEnviado clip: clips) {
            try {
                sendPost(clip, database.listAlbum(clip.getId()));
            } catch(Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Sends the post again with its album so the server gets the state after the upload.
     */
    public void onUploadComplete(ClipEnviado clip) {
        try {
            // envia completar postagem
            sendPost(clip, database.listAlbum(clip.getId()));
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the post again so the server learns the upload was abandoned, then shows the error to
     * the user.
     */
    public void onUploadPermanentError(ClipEnviado clip) {
        try {
            // envia publicação para confirmar que o envio foi abortado
            sendPost(clip, database.listAlbum(clip.getId()));
            // exibe notificação de erro
            showUploadErrorNotification(clip);
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void onUploadClipComplete(ClipEnviado clip) {
        try {
            // envia post
            sendPost(clip, database.listAlbum(clip.getId()));
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses the clip id, cast to int, as the notification id, so a new error for clip 42 replaces
     * the earlier notification with id 42.
     */
    private void showUploadErrorNotification(ClipEnviado clip) {
        // monta notificação
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top instead of opening another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = NotificationUtils.createNotificationGeral(this,
                MainActivity.generateRequestCode(),
                intent,
                R.drawable.icon_white,
                getString(R.string.falha_upload),
                clip.getMotivo(),
                new Date());
        mNM.notify((int)clip.getId(), notification);
    }

    /**
     * Runs on a new thread because sending goes over the network. Any failure, including no
     * connection or listener yet, sends step 4 with ERROR so the screen stops waiting.
     */
    private void doVerificaNumero(String phone, String appHash) {
        new Thread(() -> {
            try {
                PhoneInfo ph = new PhoneInfo(MessageService.this, preferences);

                CheckPhoneNumberMessage message = new CheckPhoneNumberMessage(
                        phone,
                        ph.getPhoneManufacturer(),
                        ph.getPhoneModel(),
                        ph.getPhoneOs(),
                        ph.getPhoneOsVersion(),
                        ph.getPhoneAppVersion(),
                        ph.getScreenSize(),
                        ph.getScreenResolution(),
                        659L,
                        ph.getDeviceId(),
                        BuildConfig.APP_SKIN,
                        ph.getCountryCode(),
                        ph.getDataFreeSpace(),
                        ph.getExternalStorageFreeSpace(),
                        appHash,
                        ph.getPhoneAppVersionCode());
                sendMessage(message);
            } catch(Throwable e) {
                // libera travamento da tela
                broadcastCheckPhoneNumber(4, OperationResult.ERROR, e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Sends the typed confirmation code; a failure is reported as step 4 like in doVerificaNumero.
     */
    private void doValidaCodigo(String codigo) {
        new Thread(() -> {
            try {
                sendMessage(new ConfirmPhoneNumberMessage(codigo, BuildConfig.APP_SKIN, null));
            } catch(Throwable e) {
                // libera travamento da tela
                broadcastCheckPhoneNumber(4, OperationResult.ERROR, e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * executePost catches its own errors; the two database reads run on the new thread before it
     * is called.
     */
    private void doEnviaClip(long clipId) {
        new Thread(() -> executePost(database.getClipEnviado(clipId), database.listAlbum(clipId))).start();
    }

    /**
     * A random r ties the reply to this request. The lock is held from clearing the old reply
     * until the check, and wait releases it so processTerceiroResponse can enter. Example: r = 5
     * and a reply with r = 7 left from an earlier request gives the generic error broadcast.
     */
    private void doSalvaTerceiro(long id, long aluno, long criadorResponsavel, String nome, byte[] foto, String cpf,
                                 String email, String celular, String relacao, TerceiroTipoAutorizacao tipo, int permissao) {
        new Thread(() -> {
            try {
                long r = new Random().nextLong();
                synchronized (salvaTerceiroLock) {
                    salvaTerceiroResponse = null;
                    sendMessage(new TerceiroMessage(r, id, aluno, criadorResponsavel, nome, cpf, email, celular, relacao, tipo, foto, permissao));
                    // Waits at most 30000 ms; on timeout salvaTerceiroResponse is still null and
                    // the error branch runs.
                    salvaTerceiroLock.wait(30000);

                    if (salvaTerceiroResponse != null && salvaTerceiroResponse.getR() == r) {
                        broadcast(EvneDorUtils.getBroadcastTerceiro(MessageService.this), salvaTerceiroResponse.getResult(), salvaTerceiroResponse.getMessage());
                    } else {
                        broadcast(EvneDorUtils.getBroadcastTerceiro(MessageService.this), OperationResult.ERROR, getString(R.string.operacao_falhou));
                    }
                }
            } catch(Throwable e) {
                e.printStackTrace();
                broadcast(EvneDorUtils.getBroadcastTerceiro(MessageService.this), OperationResult.ERROR, getString(R.string.operacao_falhou));
            }
        }).start();
    }

    /**
     * progress is a fraction from 0 to 1 and the cast truncates: 0.456 becomes 45.
     */
    public void onUploadProgress(long clipId, double progress) {
        broadcastUploadProgress(clipId, (int) (progress * 100.0));
    }

    /**
     * Wakes the production, Beta and RC database threads.
     */
    private void doWakeUpDatabaseThread() {
        // Beta and RC threads exist only for SMS servers, and after stop all three fields are
        // null, so each is checked.
        if (databaseThread != null) {
            databaseThread.wakeUp();
        }
        if (databaseThreadBeta != null) {
            databaseThreadBeta.wakeUp();
        }
        if (databaseThreadRC != null) {
            databaseThreadRC.wakeUp();
        }
    }

    /**
     * Stores a fixed phone confirmation record, wakes the database threads, then logs whether each
     * existing connection is connected and logged in.
     */
    private void doSmsServerTeste() {
        DatabaseHandler database = DatabaseHandler.getInstance(this);
        database.insertConfirmPhoneNumber(new ConfirmPhoneNumber("+550000000000", "0123456789"));

        doWakeUpDatabaseThread();

        //
        // LOG do estado dos servers
        //
        if (connection != null) {
            // The label depends on the built app version, not on the connection.
            Logger.warn(TAG, ((Constants.APP_VERSION == AppVersion.PRODUCTION ? "Produção" : "Depuração") + ": connected=" + connection.isConnected()
                    + " logged=" + connection.isLogged()));
        }

        if (connectionBeta != null) {
            Logger.warn(TAG, ("Beta: connected=" + connectionBeta.isConnected()
                    + " logged=" + connectionBeta.isLogged()));
        }

        if (connectionRC != null) {
            Logger.warn(TAG, ("RC: connected=" + connectionRC.isConnected()
                    + " logged=" + connectionRC.isLogged()));
        }
    }

    //
    // Métodos de inicialização do serviço oferecidos para scopo da aplicação
    //

    public static void startService(Context context) {
        // Any Throwable is only printed, for example when Android refuses to start a service from
        // the background.
        try {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(ACTION_START);
            context.startService(intent);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    public static void restartService(Context context) {
        try {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(ACTION_RESTART);
            context.startService(intent);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    public static void checkStartService(Context context) {
        try {
            Intent intent = new Intent(context, MessageService.class);
            intent.setAction(ACTION_CHECK_START);
            context.startService(intent);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Classe de comunicação com a tela
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service so a bound screen can call its public methods directly.
         */
        public MessageService getService() {
            return MessageService.this;
        }
    }

    /**
     * Reads the main connection's fields directly; false whenever the service is stopped.
     */
    public boolean isConnected() {
        return connection != null && connection.connected;
    }

    public boolean isLogged() {
        return connection != null && connection.logged;
    }

    /**
     * logged is set before processLoginOk runs, so the work it starts already sees the connection
     * as logged in; on failure it is cleared before processLoginFailed.
     */
    void processLogin(ConnectionThread thread, WebSocketSession session, LoginResponseMessage message) {
        if (message.getResult() == OperationResult.SUCCESS) {
            // set logged marker into connection
            thread.logged = true;
            // notify login and update cached login permission info
            processLoginOk(session, message.getUsuario(), message.getUsuarioTipo(), message.isClearCache(),
                    message.getMinVersion(), message.getLayerType(), message.isDeviceInfo());
        } else {
            FirebaseCrashlytics.getInstance().log("Login falhou, motivo: " + message.getMessage());
            // set logged marker into connection
            thread.logged = false;
            // notify error
            processLoginFailed(thread, message.getResult());
        }
    }

    /**
     * Every reply goes out on the main connection's listener, whichever connection delivered the
     * message; a null connection fails with an exception that callers catch.
     */
    private void sendMessage(Message message) throws Throwable {
        sendMessage(connection.listener, message);
    }

    /**
     * A null listener gives a RuntimeException, so callers get an error instead of a silently
     * dropped message.
     */
    private void sendMessage(EvneDorListener listener, Message message) throws Throwable {
        if (listener != null) {
            listener.sendMessage(message);
        } else {
            throw new RuntimeException("Listener não iniciado");
        }
    }

    /**
     * Waits for the Firebase messaging token; if that task failed the login is still sent with a
     * null token. The send runs on another thread so that it does not happen inside the callback.
     */
    private void sendLogin(EvneDorListener listener, String phone, String senha) {
        EvneDorClient.getInstance().getFirebaseToken(task -> {
            try {
                String notificationToken = task.isSuccessful() ? task.getResult() : null;


                PhoneInfo ph = new PhoneInfo(MessageService.this, preferences);

                LoginMessage message = new LoginMessage(phone, senha,
                        ph.getPhoneManufacturer(),
                        ph.getPhoneModel(),
                        ph.getPhoneOs(),
                        ph.getPhoneOsVersion(),
                        ph.getPhoneAppVersion(),
                        ph.getScreenSize(),
                        ph.getScreenResolution(),
                        10L,
                        notificationToken,
                        null,
                        659L,
                        ph.getDeviceId(),
                        BuildConfig.APP_SKIN,
                        ph.getCountryCode(),
                        ph.getDataFreeSpace(),
                        ph.getExternalStorageFreeSpace(),
                        ph.getWebviewApp(),
                        ph.getWebviewVersion(),
                        ph.getDeviceInfo(),
                        ph.getPhoneOsBuild(),
                        ph.getPhoneOsKernel()
                );

                sendMessageOnThread(listener, message);
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        });
    }

    /**
     * Failures on this thread are only recorded in Crashlytics; no broadcast reports them.
     */
    private void sendMessageOnThread(EvneDorListener listener, LoginMessage message) {
        new Thread(() -> {
            try {
                sendMessage(listener, message);
            } catch(Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).start();
    }

    /**
     * Stores the token returned for gdocId in the storage manager with its lifetime in seconds,
     * then wakes the uploader so waiting uploads can use it.
     */
    public void requestGoogleDriveAccessToken(long gdocId) throws NoSuchAlgorithmException, IOException, KeyManagementException, InterruptedException {
        JsonObject response = EvneDorClient.getInstance().requestGoogleDriveAccessToken(this, gdocId);
        storage.setAccessToken(gdocId, response.get("access_token").getAsString(), response.get("expires_in_seconds").getAsLong());
        // acorda o gerenciador de uploads
        uploader.wakeUp();
    }

    /**
     * Builds a StorageConfig from the server's JSON; a missing key makes Gson's get return null
     * and the call fails with an exception.
     */
    public StorageConfig getAvailableStorages() throws InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        JsonObject object = EvneDorClient.getInstance().getAvailableStorages(this, CompatibilityUtils.getAppVersionCode(this));
        JsonArray storages = object.getAsJsonArray("storages");

        List<Storage> list = new ArrayList<>();
        // An empty storages array gives a config with an empty list.
        for (int i = 0; i < storages.size(); i++) {
            JsonObject objStorage = storages.get(i).getAsJsonObject();
            list.add(new Storage(
                    objStorage.get("id").getAsLong(),
                    objStorage.get("flags").getAsInt(),
                    objStorage.get("client_secrets").getAsString(),
                    objStorage.get("root_folder").getAsString(),
                    objStorage.get("ativo").getAsBoolean(),
                    objStorage.get("vimeo_access_token").getAsString()
            ));
        }

        StorageConfig storageConfig = new StorageConfig(
                object.get("direct_upload_min_chunks").getAsInt(),
                object.get("chunk_size_wifi").getAsInt(),
                object.get("chunk_size_3g").getAsInt(),
                object.get("max_transcode_minutes").getAsInt(),
                object.get("max_transcode_tries").getAsInt(),
                list);
        return storageConfig;
    }

    /**
     * Blocks for up to 60000 ms while holding the lock. An interruption is printed and handled
     * like a timeout: alunos stays null and the final exception is thrown. A non-success reply
     * throws with the server's message.
     */
    public List<Aluno> getAlunos() throws Throwable {
        synchronized (getAlunosLock) {
            alunos = null;
            sendMessage(new RequestAlunosMessage());
            try {
                getAlunosLock.wait(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (alunos != null) {
                if (alunos.getResult() == OperationResult.SUCCESS) {
                    // ids, nomes, carteirinhas and fotos are read as parallel arrays by the same
                    // index, so they must have the same length.
                    List<Aluno> list = new ArrayList<>(alunos.getIds().length);
                    for (int i = 0; i < alunos.getIds().length; i++) {
                        list.add(new Aluno(alunos.getIds()[i], alunos.getNomes()[i], alunos.getCarteirinhas()[i],
                                alunos.getFotos()[i]));
                    }
                    return list;
                } else {
                    throw new RuntimeException(alunos.getMessage());
                }
            }
        }
        throw new RuntimeException("Falha ao procurar paises disponíveis");
    }

    /**
     * Hands the reply to the thread waiting in getAlunos; without a waiter it is kept until the
     * next request clears it.
     */
    void processRequestAlunosResponseMessage(RequestAlunosResponseMessage response) {
        synchronized (getAlunosLock) {
            alunos = response;
            getAlunosLock.notify();
        }
    }

    /**
     * A blank gdoc_id means the server has no video for this id, and null is returned.
     */
    public StoredFile getVideoId(String idExterno, ClipType tipo) throws InterruptedException, IOException,
            NoSuchAlgorithmException, KeyManagementException {
        JsonObject object = EvneDorClient.getInstance().getVideoId(this, idExterno, tipo);
        String gdocId = JsonUtils.getString(object, "gdoc_id");
        if(StringUtils.isBlank(gdocId))
            return null;
        return new StoredFile(gdocId, object.get("storage").getAsLong(), idExterno, JsonUtils.getString(object, "vimeo_private_id"));
    }

    /**
     * Returns false when the client call fails with one of the listed checked exceptions; other
     * exceptions reach the caller.
     */
    public boolean setVideoId(long id, String nuvemId, String nuvemIdPrivado, String nuvemIdExterno, ClipType tipo) {
        try {
            EvneDorClient.getInstance().setVideoId(this, id, nuvemId, nuvemIdExterno, nuvemIdPrivado, tipo);
            return true;
        } catch(IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
            Timber.tag(TAG).e(e, "Falha ao enviar id de video");
            return false;
        }
    }

    /**
     * Same pattern: true on success, false with a log entry on the listed failures.
     */
    public boolean sendRegistroFrequencia(long idAluno, Date momento, ClipEntradaSaida tipo) {
        try {
            EvneDorClient.getInstance().sendRegistroFrequencia(this, idAluno, momento, tipo);
            return true;
        } catch(IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
            Timber.tag(TAG).e(e, "Falha ao enviar frequencia");
            return false;
        }
    }

    /**
     * Same pattern as sendRegistroFrequencia for the phone confirmation.
     */
    public boolean sendConfirmPhone(String phoneNumber, String signature, String mensagem) {
        try {
            EvneDorClient.getInstance().sendConfirmPhone(this, phoneNumber, signature, mensagem);
            return true;
        } catch(IOException | InterruptedException | KeyManagementException | NoSuchAlgorithmException e) {
            Timber.tag(TAG).e(e, "Falha ao enviar confirmação de telefone");
            return false;
        }
    }

    /////
    // Monitor de redes
    //

    private void checkInternet(Context context) {
        // Wakes the connection if one exists and logs the network state; errors are recorded,
        // never thrown to the network callback.
        try {
            // obtém gerenciador de conectividade
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // acorda conexão
            if (connection != null) {
                connection.wakeUp();
            }
            // faz log da conexão
            CompatibilityUtils.logNetworkInfo(TAG, connManager);
        } catch(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onAvailable(Context context) {
        // Called when a network becomes available; it wakes the current connection.
        checkInternet(context);
    }

    @Override
    public void setNetworkMonitorObject(Object object) {
        // Kept for CompatibilityUtils, which hands it back when the callback is unregistered.
        networkMonitorObject = object;
    }

    @Override
    public Object getNetworkMonitorObject() {
        return networkMonitorObject;
    }


}
