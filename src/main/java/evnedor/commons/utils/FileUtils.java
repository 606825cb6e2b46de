package evnedor.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * Deletes the file quietly: a null, missing or undeletable file is left as it is.
	 */
	public static File delete(File file) {
		if (file != null) {
			deleteQuietly(file);
		}
		return file;
	}

	public static File delete(String path) {
		return path == null ? null : delete(new File(path));
	}

	/**
	 * Copies the stream into the file and leaves the stream open for its caller to close.
	 */
	public static void writeStreamToFile(File file, InputStream is) throws IOException {
		copyToFile(is, file);
	}

	/**
	 * The name's extension after its last dot, or defaultExtension when it has none.
	 */
	public static String getFileExtensionWithoutDot(String fileName, String defaultExtension) {
		String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);
		return StringUtils.isEmpty(extension) ? defaultExtension : extension;
	}
}
