/*
 * Adds to the Apache Commons DigestUtils an MD5 hex digest of a file, read through a stream that
 * is closed afterward.
 */
package evnedor.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DigestUtils extends org.apache.commons.codec.digest.DigestUtils {

	public static String md5Hex(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			return md5Hex(is);
		}
	}
}
