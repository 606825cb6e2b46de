package evnedor.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils extends org.apache.commons.io.IOUtils {

	/**
	 * Reads the whole stream as UTF-8 text. The length (a reply's Content-Length, the size on the
	 * wire) is not a limit: a compressed reply unzips to more bytes.
	 */
	public static String readString(InputStream is, int length) throws IOException {
		return new String(readFully(is), StandardCharsets.UTF_8);
	}

	public static byte[] readFully(InputStream is) throws IOException {
		return toByteArray(is);
	}
}
