package evnedor.android.service;

/**
 * Receives the service's warnings and errors for the screen that shows them.
 */
public interface LogListener {

    void onError(String message, Throwable throwable);

    void onWarn(String message);
}
