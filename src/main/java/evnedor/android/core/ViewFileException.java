package evnedor.android.core;

/**
 * A file cannot be shown; the message says why, for the user.
 */
public class ViewFileException extends Exception {

    public ViewFileException(String message) {
        super(message);
    }
}
