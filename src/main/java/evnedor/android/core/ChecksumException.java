package evnedor.android.core;

import java.io.IOException;

/**
 * The stored file's checksum differs from the local one, so the upload was discarded.
 */
public class ChecksumException extends IOException {

    public ChecksumException() {
        super("Checksum do arquivo enviado não confere");
    }
}
