package evnedor.commons.utils;

public class WordUtils extends org.apache.commons.text.WordUtils {

	/**
	 * The text before the first whitespace, trimmed; "" for null or blank text.
	 */
	public static String firstWord(String text) {
		String trimmed = StringUtils.trimToEmpty(text);
		int space = StringUtils.indexOfAny(trimmed, ' ', '\t', '\n', '\r');
		return space < 0 ? trimmed : trimmed.substring(0, space);
	}
}
