/*
 * Predicate on a path, where accept returns true to keep the file.
 */
package evnedor.commons.io;

import java.nio.file.Path;

public interface PathFilter {

  boolean accept(Path file);
}
