package evnedor.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils extends org.apache.commons.io.IOUtils {

	/**
	 * Reads the stream as UTF-8 text: exactly length bytes when the length is known (above zero),
	 * else to its end.
	 */
	public static String readString(InputStream is, int length) throws IOException {
		return new String(length > 0 ? readFully(is, length) : readFully(is), StandardCharsets.UTF_8);
	}

	public static byte[] readFully(InputStream is) throws IOException {
		return toByteArray(is);
	}
}
