/*
 * Loops until interrupted. When the service is logged in, each pass fetches the students and
 * passes them to DatabaseHandler.sincAlunos. A wakeUp cuts the wait short.
 */
package evnedor.android.service;

import evnedor.android.data.DatabaseHandler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Keeps the turnstile's students in step with the server: once logged in, and again every
 * SYNC_INTERVAL or when woken, it asks for the list and mirrors it in the Alunos table.
 */
public class AlunosSincThread extends Thread {

    private static final String TAG = "AlunosSincThread";
    /**
     * One hour in milliseconds: the wait after a successful sync.
     */
    private static final long SYNC_INTERVAL = 60 * 60 * 1000;
    /**
     * Five seconds: the wait while not logged in, and after a failed sync, because wait only
     * becomes SYNC_INTERVAL on success.
     */
    private static final long LOGIN_WAIT = 5000;

    private final MessageService service;
    private final Object lock = new Object();
    private boolean woken;

    AlunosSincThread(MessageService service) {
        super("AlunosSincThread");
        this.service = service;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                long wait = LOGIN_WAIT;
                if (service.isLogged()) {
                    try {
                        DatabaseHandler.getInstance(service).sincAlunos(service.getAlunos());
                        wait = SYNC_INTERVAL;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Throwable e) {
                        Timber.tag(TAG).e(e, "Falha sincronizando alunos");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                synchronized (lock) {
                    // A wakeUp that came during the sync is not lost: the wait is skipped and the
                    // next pass starts at once.
                    if (!woken) {
                        lock.wait(wait);
                    }
                    woken = false;
                }
            }
        } catch (InterruptedException e) {
            Timber.tag(TAG).i("encerrada");
        }
    }

    void wakeUp() {
        synchronized (lock) {
            woken = true;
            lock.notify();
        }
    }
}
