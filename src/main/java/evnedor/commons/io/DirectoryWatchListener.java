/*
 * Callback handed a file's path once that file is available.
 */
package evnedor.commons.io;

import java.nio.file.Path;

public interface DirectoryWatchListener {

  void onFileAvailable(Path file);
}
