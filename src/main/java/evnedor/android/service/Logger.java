/*
 * Each warning or error goes to Timber under the caller's tag, then to the single registered
 * LogListener if there is one; setLogListener(null) detaches it.
 */
package evnedor.android.service;

import timber.log.Timber;

/**
 * Logs the service's warnings and errors and hands them to the one screen listening.
 */
public class Logger {

    private static LogListener listener;

    public static void setLogListener(LogListener logListener) {
        listener = logListener;
    }

    public static void warn(String tag, String message) {
        Timber.tag(tag).w(message);
        // The field is read into a local once, so a setLogListener(null) between the check and the
        // call cannot cause a null dereference.
        LogListener current = listener;
        if (current != null) {
            current.onWarn(message);
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        Timber.tag(tag).e(throwable, message);
        LogListener current = listener;
        if (current != null) {
            current.onError(message, throwable);
        }
    }
}
