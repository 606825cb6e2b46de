package evnedor.commons.utils;

import java.net.URLEncoder;
import java.nio.charset.Charset;

public class URLCodec {

	/**
	 * Form-encodes the text in the given charset; null gives "".
	 */
	public static String encode(String text, Charset charset) {
		return text == null ? "" : URLEncoder.encode(text, charset);
	}
}
