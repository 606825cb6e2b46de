package evnedor.android.service;

import android.content.Context;

import evnedor.android.core.AppVersion;
import evnedor.android.core.Constants;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Keeps the websocket to one message server (the build's, or Beta or RC for an SMS server) up
 * while the service may connect, and closes it when it may not. A wakeUp makes it check at once;
 * otherwise it checks every RETRY_INTERVAL. The server address is the "EvneDorConfig" preference
 * "ws_server.{AppVersion}", by default the AppVersion's.
 */
public class ConnectionThread extends Thread {

    private static final String TAG = "ConnectionThread";
    private static final long RETRY_INTERVAL = 10000;
    private static final long CONNECT_TIMEOUT = 30000;

    private final MessageService service;
    final AppVersion appVersion;
    volatile EvneDorListener listener;
    volatile boolean connected;
    volatile boolean logged;
    private volatile boolean aborted;
    private final Object lock = new Object();

    ConnectionThread(MessageService service) {
        this(service, Constants.APP_VERSION);
    }

    ConnectionThread(MessageService service, AppVersion appVersion) {
        super("ConnectionThread-" + appVersion);
        this.service = service;
        this.appVersion = appVersion;
    }

    @Override
    public void run() {
        while (!aborted) {
            try {
                if (!connected && service.canConnect()) {
                    connect();
                } else if (connected && !service.canConnect()) {
                    Timber.tag(TAG).w("%s: desconectando por inatividade", appVersion);
                    close();
                }
                synchronized (lock) {
                    if (!aborted) {
                        lock.wait(RETRY_INTERVAL);
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (Throwable e) {
                Timber.tag(TAG).e(e, "%s: falha na conexão", appVersion);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        close();
    }

    private void connect() throws Exception {
        String address = service.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE)
                .getString("ws_server." + appVersion.name(), appVersion.getWsServer());
        EvneDorListener newListener = new EvneDorListener(this, service, new URI(address));
        listener = newListener;
        if (!newListener.connectBlocking(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
            Timber.tag(TAG).w("%s: não conectou a %s", appVersion, address);
        }
    }

    private void close() {
        EvneDorListener current = listener;
        if (current != null) {
            current.close();
        }
        connected = false;
        logged = false;
    }

    /**
     * Called by the listener once the websocket is open: the phone logs in on it.
     */
    void onOpen(EvneDorListener openListener) {
        connected = true;
        logged = false;
        service.doLogin(openListener);
    }

    void onClose(EvneDorListener closedListener) {
        if (closedListener == listener) {
            connected = false;
            logged = false;
        }
    }

    public void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void abort() {
        aborted = true;
        wakeUp();
        close();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLogged() {
        return logged;
    }
}
