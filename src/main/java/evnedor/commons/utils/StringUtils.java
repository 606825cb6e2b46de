/*
 * Static string helpers built on the commons-lang3 StringUtils, so its inherited methods (isEmpty,
 * split, leftPad and the like) can be called unqualified. They cover hex and Base64 conversion,
 * character filtering, accent removal, check-digit tests for 11- and 14-digit numbers,
 * null-tolerant comparisons and Levenshtein-based similarity. The largest path turns plain text
 * into HTML. replaceHtmlCharacters escapes characters and wraps detected URLs in links, then
 * replaceDelimiters turns paired *, _, ~ and ``` markers into b, i, s and tt tags while skipping
 * tag markup. toText removes the same marker pairs without producing HTML. URL detection in
 * getUrlStart, getEndOfLink and isUrlChar is shared by toHtml, getLinks and the underscore logic.
 */
package evnedor.commons.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
	/**
	 * Percentage threshold on the 0–100 scale returned by similarity; used by the two-argument
	 * similar.
	 */
	public static final int DEFAULT_MIN_SIMILARITY = 95;
	/**
	 * Schemes accepted by getUrlStart, compared against the lower-cased letters before "://".
	 */
	private static final List<String> supportedSchemes = Arrays.asList("http", "https", "ftp");

	/**
	 * Gives two lower-case hex digits per byte; null passes through as null.
	 */
	public static String binToHex(byte[] data) {
		if (data == null) return null;

		return new String(Hex.encodeHex(data));
	}
	
	public static byte[] hexToBin(String hex) throws DecoderException {
		if (hex == null) return null;
		// Hex.decodeHex throws DecoderException on an odd length or a non-hex character.
		return Hex.decodeHex(hex.toCharArray());
	}
		

	public static boolean isHex(String hex) {
		// Each byte needs two digits, so an odd length fails at once: "abc" is false and "ab" is
		// true. An empty string passes.
		if ((hex.length() & 1) != 0) return false;

		for (int i = 0; i < hex.length(); i++) {
			if (Character.digit(hex.charAt(i), 16) == -1) return false;
		}
		return true;
	}

	public static byte[] base64ToBin(String base64) {
		return Base64.decodeBase64(base64);
	}

	public static byte[] base64ToBin(byte[] base64) {
		return Base64.decodeBase64(base64);
	}

	public static byte[] binToBase64(byte[] bin) {
		return Base64.encodeBase64(bin);
	}

	public static String binToBase64String(byte[] bin) {
		return Base64.encodeBase64String(bin);
	}

	public static String encodeBase64(String value) {
		// Encodes the UTF-8 bytes of the text, so non-ASCII characters take several bytes before
		// encoding.
		return value == null ? null : Base64.encodeBase64String(value.getBytes(StandardCharsets.UTF_8));
	}
	
	public static String filtraCaracteres(String s) {
		if (s != null) {
			StringBuilder ret = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char cc = s.charAt(i);
				// Keeps only the range 32..255 and drops 160, the non-breaking space, which
				// removes control characters and anything beyond Latin-1: "a\tb€" becomes "ab".
				if (cc >= 32 && cc <= 255 && cc != 160) {
					ret.append(cc);
				}
			}
			return ret.toString();
		}
		return null;
	}
	
	public static String filtraNumeros(String s, boolean retNullSeVazio) {
		
		// The flag only applies to null or blank input. Input without digits, such as "abc", still
		// returns "".
		String vazio = retNullSeVazio ? null : "";
		
		if (s == null) {
			return vazio;
		}
		s = s.trim();
		if (s.length() == 0) {
			return vazio;
		}
		StringBuilder ret = new StringBuilder();
		// A minus sign survives only as the first character after trimming: "-12.3a4" gives
		// "-1234", " 12-3" gives "123", and "-" alone gives "-".
		if (s.charAt(0) == '-') {
			ret.append('-');
		}
		for (int i = 0; i < s.length(); i++) {
			char cc = s.charAt(i);
			if (cc >= '0' && cc <= '9') {
				ret.append(cc);
			}
		}
		return ret.toString();
	}
	
	public static String filtraNumeros(String s) {
		return filtraNumeros(s, false);
	}
	
	public static String filtraNumeros(Object o) {		
		if (o == null) {
			return null;
		}
		
		// Unlike the String overload, a null object gives null rather than "". Other objects are
		// filtered through their string form.
		return filtraNumeros("" + o);
	}
	
	public static String filtraLetrasNumeros(String s) {
		if (s == null) {
			return null;
		}

		// Only ASCII letters and digits survive, so "ção" becomes "o".
		return s.replaceAll("[^a-zA-Z0-9]", "");
	}

	public static String trim(String valor, int length) {
		return trim(valor, length, null);
	}
	
	/**
	 * Returns null for null, otherwise the trimmed text. Text longer than length is cut and
	 * trimmed again before finalStr is appended, so the result can exceed length. Example: ("abc
	 * def", 4, "...") cuts to "abc ", trims to "abc" and returns "abc...".
	 */
	public static String trim(String s, int length, String finalStr) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.length() > length) {
			s = s.substring(0, length).trim();
			if (finalStr != null) {
				s = s + finalStr;
			}
		}
		return s;
	}

	public static boolean containsLetters(CharSequence cs) {
		if (isEmpty(cs))
			return false;

		int csLength = cs.length();
		for (int i = 0; i < csLength; i++) {
			// Character.isLetter is Unicode-aware, so accented letters count as letters.
			if (Character.isLetter(cs.charAt(i))) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsNumbers(CharSequence cs) {
		if (isEmpty(cs))
			return false;

		int csLength = cs.length();
		for (int i = 0; i < csLength; i++) {
			if (Character.isDigit(cs.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsLettersAndNumbers(CharSequence cs) {
		return containsLetters(cs) && containsNumbers(cs);
	}
	
	public static String toHtml(String string) {
		return toHtml(string, true, true);
	}

	public static String toHtml(String string, boolean formatarLinks) {
		return toHtml(string, formatarLinks, true);
	}
	/**
	 * Escaping runs first, so replaceDelimiters sees the finished HTML and can skip the markup of
	 * the <a> and <br/> tags it contains.
	 */
	public static String toHtml(String string, boolean formatarLinks, boolean formatarMarcadores) {
		if (string == null) return null;

		StringBuilder sb = new StringBuilder();

		replaceHtmlCharacters(sb, string, formatarLinks, formatarMarcadores);

		if (formatarMarcadores) {
			replaceDelimiters(sb);
		}

		return sb.toString();
	}

	/**
	 * Only marker pairs are removed; angle brackets and entities stay as they are.
	 */
	public static String toText(String string) {
		if (string == null) return null;

		StringBuilder sb = new StringBuilder(string);

		removeDelimiters(sb);

		return sb.toString();
	}
	
	private static void replaceHtmlCharacters(StringBuilder sb, String string, boolean formatarLinks, boolean formatarMarcadores) {
		boolean espacoAnterior = false;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);

			// Every second space in a run becomes &nbsp; so HTML keeps the width. Four spaces give
			// " &nbsp; &nbsp;". Tabs restart the count.
			if (c == 32) {
				if (espacoAnterior) {
					sb.append("&nbsp;");
					espacoAnterior = false;
					continue;
				} else {
					espacoAnterior = true;
				}
			} else {
				espacoAnterior = false;
			}

			// Characters 31, CR, backspace and vertical tab are dropped; LF and form feed become
			// line breaks.
			switch (c) {
			case 31:
			case '\r':
			case '\b':
			case 11:
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\n':
			case '\f':
				sb.append("<br/>");
				break;
			case '\t':
				sb.append("&nbsp; &nbsp; &nbsp;");
				break;
			case ':':
				if (!formatarLinks) {
					sb.append(c);
				} else {
					// A colon may end a URL scheme. getUrlStart returns the index of the scheme's
					// first letter, or -1.
					int start = getUrlStart(string, i);
					if (start >= 0) {
						int end = getEndOfLink(string, i + 3, formatarMarcadores);
						if (end > i + 3) {
							String urlCompleta = string.substring(start, end);
							sb.delete(sb.length() - (i - start), sb.length());
							addLink(sb, urlCompleta, urlCompleta);
							// The loop's increment then resumes at end, the first character that
							// is not part of the URL.
							i = end - 1;
							break;
						}
					}
					sb.append(c);
				}
				break;
			default:
				sb.append(c);
			}
		}
	}
	
	private static void replaceDelimiters(StringBuilder sb) {
		boolean tag = false;
		// Counts consecutive backticks; any character that reaches the default branch resets the
		// count, and a third backtick triggers tt.
		int qtdSeguidasApostrofe = 0;

		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			switch(c) {
				case '*':
					// tag is true between '<' and '>', so markers inside tag markup, such as an
					// underscore in an href, are left alone.
					if (!tag) replaceDelimiter(sb, i, "*", "b");
					break;
				case '_':
					if (!tag) replaceDelimiter(sb, i, "_", "i");
					break;
				case '~':
					if (!tag) replaceDelimiter(sb, i, "~", "s");
					break;
				case '<':
					tag = true;
					break;
				case '>':
					tag = false;
					break;
				case '`':
					if (!tag) {
						qtdSeguidasApostrofe++;
						if (qtdSeguidasApostrofe == 3) {
							replaceDelimiter(sb, i, "```", "tt");
							qtdSeguidasApostrofe = 0;
						}
					}
					break;
				default:
					qtdSeguidasApostrofe = 0;
					break;
			}
		}
	}

	private static void removeDelimiters(StringBuilder sb) {
		boolean tag = false;
		int qtdSeguidasApostrofe = 0;

		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			switch(c) {
				case '*':
					if (!tag) i = removeDelimiter(sb, i, "*");
					break;
				case '_':
					if (!tag) i = removeDelimiter(sb, i, "_");
					break;
				case '~':
					if (!tag) i = removeDelimiter(sb, i, "~");
					break;
				case '<':
					tag = true;
					break;
				case '>':
					tag = false;
					break;
				case '`':
					if (!tag) {
						qtdSeguidasApostrofe++;
						if (qtdSeguidasApostrofe == 3) {
							i = removeDelimiter(sb, i, "```");
							qtdSeguidasApostrofe = 0;
						}
					}
					break;
				default:
					qtdSeguidasApostrofe = 0;
					break;
			}
		}
	}
	
	private static void replaceDelimiter(StringBuilder sb, int iInicio, String delimitador, String tag) {
		replaceDelimiter(sb, iInicio, delimitador, "<" + tag + ">", "</" + tag + ">");
	}

	// Looks for the closing delimiter outside of non-formatting tags and wraps the text between both in the given tags
	private static void replaceDelimiter(StringBuilder sb, int iInicio, String delimitador, String tagInicial, String tagFinal) {
		// iInicio is the index of the last character of the opening delimiter. The scan starts at
		// 0 so that the tag depth counts every tag before the delimiter.
		int iFim = -1;
		boolean tag = false;
		int profundidade = 0;
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			// Only non-formatting tags change the depth. An opening tag adds one, "</" and a
			// self-closing "/>" each remove one, so <br/> nets zero and a delimiter inside an <a>
			// body is not matched from outside it.
			if (c == '<' && !isTagFormatacao(sb, i)) {
				if (sb.charAt(i + 1) == '/') {
					profundidade--;
				} else {
					profundidade++;
				}
				tag = true;
				continue;
			} else if (tag && sb.charAt(i) == '>') {
				if (sb.charAt(i - 1) == '/') {
					profundidade--;
				}
				tag = false;
				continue;
			}
			
			// The closing delimiter must start at least two positions after iInicio, so "**"
			// produces no tags.
			if (!tag
					&& i > iInicio + 1
					&& sb.length() >= i + delimitador.length()
					&& sb.substring(i, i + delimitador.length()).equals(delimitador)) {
				if (profundidade <= 0) {
					iFim = i;
					break;
				}				
			}
			
		}

		if (iInicio < 0 || iFim < 0) {
			return;
		}

		// The first replacement changes the length by tagInicial.length() - delimitador.length(),
		// so iFim is shifted by that amount. Example: "*ab*" has iInicio 0 and iFim 3; "<b>ab*"
		// follows, the closing '*' moves to 5, and the result is "<b>ab</b>".
		sb.replace(iInicio + 1 - delimitador.length(), iInicio + 1, tagInicial);
		sb.replace(iFim + tagInicial.length() - delimitador.length(), iFim + tagInicial.length(), tagFinal);
	}

	/**
	 * Reads up to the next '>' and tests whether the name, minus a leading '/', is i, b, s or tt.
	 * Tags made by earlier replacements are therefore ignored by the depth count; "br/" is not one
	 * of them.
	 */
	private static boolean isTagFormatacao(StringBuilder sb, int start) {
		int end = sb.indexOf(">", start);
		if (end < 0) return false;
		return equalsSome(removeStart(sb.substring(start + 1, end), "/"), "i", "b", "s", "tt");
	}

	
	/**
	 * The second delete is shifted by the delimiter length to account for the first delete. The
	 * returned index makes the caller's increment land on the character that followed the opening
	 * delimiter. Example: "*ab*" with i 0 becomes "ab" and returns -1, so scanning resumes at 0.
	 * Without a closing delimiter nothing changes.
	 */
	private static int removeDelimiter(StringBuilder sb, int i, String delimitador) {
		int finalPrimeiroDelimitador = i + 1;
		int inicioSegundoDelimitador = sb.indexOf(delimitador, finalPrimeiroDelimitador);

		if (i < 0 || inicioSegundoDelimitador < 0) {
			return i;
		}

		sb.delete(finalPrimeiroDelimitador - delimitador.length(), finalPrimeiroDelimitador);
		sb.delete(inicioSegundoDelimitador - delimitador.length(), inicioSegundoDelimitador);
		
		return i - delimitador.length();
	}

	/**
	 * url and apelido are appended exactly as given.
	 */
	public static void addLink(StringBuilder sb, String url, String apelido) {
		sb.append("<a href=\"");
		sb.append(url);
		sb.append("\" target=\"about-blank\">");
		sb.append(apelido);
		sb.append("</a>");
	}

	public static List<String> getLinks(String string) {
		List<String> ret = new ArrayList<String>();

		if (string == null) return ret;

		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == ':') {
				int start = getUrlStart(string, i);
				if (start < 0) continue;

				// Markers are off here, so underscores always count as URL characters.
				int end = getEndOfLink(string, i + 3, false);
				if (end <= i + 3) continue;

				String urlCompleta = string.substring(start, end);
				ret.add(urlCompleta);
				// The loop's increment skips the character at end, which is already known not to
				// be a URL character.
				i = end;
			}
		}
		return ret;
	}

	/**
	 * Returns the first index at or after i that is not a URL character, or the length of the
	 * string.
	 */
	public static int getEndOfLink(String string, int i, boolean formatarMarcadores) {
		for (; i < string.length(); i++) {
			if (!isUrlChar(string, i, formatarMarcadores)) break;
		}
		return i;
	}
	
	// Punctuation only belongs to the URL when it is followed by another URL character
	private static boolean isUrlChar(String string, int i, boolean formatarMarcadores) {
		char c = string.charAt(i);
		switch (c) {
		case '_':
			if (formatarMarcadores && isDelimitadorIniciado(string, i)) {
				return (i + 1 < string.length() && isUrlChar(string, i + 1, formatarMarcadores));
			}
			return true;
		case ',':
		case '.':
		case ':':
			return (i + 1 < string.length() && isUrlChar(string, i + 1, formatarMarcadores));
		case '/':
		case '+':
		case '-':
		case '?':
		case '&':
		case '=':
		case '%':
		case '#':
			return true;
		default:
			return Character.isLetterOrDigit(c);
		}
	}

	
	/**
	 * Returns true at the first underscore before posFinal that lies outside a URL. Whole URLs are
	 * jumped over so that underscores inside earlier links are not counted.
	 */
	private static boolean isDelimitadorIniciado(String string, int posFinal) {
		for (int i = 0; i < posFinal; i++) {
			if (string.charAt(i) == ':') {
				int posUrl = getUrlStart(string, i);
				if (posUrl < 0) continue;
				
				int posFimAuxiliar = getEndOfLink(string, i + 3, false);
				if (posFimAuxiliar > i + 3) i = posFimAuxiliar;
			} else if (string.charAt(i) == '_') {
				return true;
			}
		}
		return false;
	}

	private static int getUrlStart(String string, int i) {
		// i is the colon. The string must continue with "//" plus at least one more character.
		if (string.length() <= 3 + i || string.charAt(i + 1) != '/' || string.charAt(i + 2) != '/') return -1;
		int j = i - 1;
		for (; j >= 0; j--) {
			if (!Character.isLetter(string.charAt(j))) break;
		}
		if (i - j < 3) return -1;
		String urlScheme = string.substring(j + 1, i);
		if (!supportedSchemes.contains(urlScheme.toLowerCase())) return -1;

		return j + 1;
	}

    /**
     * A null sorts before any non-empty string and ties with "": (null, "ab") gives -2, and (null,
     * "") gives 0.
     */
    public static int compareTo(String s1, String s2) {
    	if (s1 == null && s2 == null) {
    		return 0;
    	} else if (s1 == null) {
    		return -s2.length();
    	} else if (s2 == null) {
    		return s1.length();
    	} else {
    		return s1.compareTo(s2);
    	}
    	
    }

    public static int compareIgnoreCase(String s1, String s2) {
    	if (s1 == null && s2 == null) {
    		return 0;
    	} else if (s1 == null) {
    		return -s2.length();
    	} else if (s2 == null) {
    		return s1.length();
    	} else {
    		return s1.compareToIgnoreCase(s2);
    	}
    }
    
    public static String encodeUrlParam(String s) {
    	try {
			// URLEncoder applies form encoding, so a space becomes '+'.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
    }

    public static boolean endsWithAnyIgnoreCase(CharSequence sequence, CharSequence... searchStrings) {
        // An empty sequence or an empty list of search strings always gives false.
        if (isEmpty(sequence) || ArrayUtils.isEmpty(searchStrings)) {
            return false;
        }
        for (CharSequence searchString : searchStrings) {
            if (endsWithIgnoreCase(sequence, searchString)) {
                return true;
            }
        }
        return false;
    }
    
    public static String acertaCampoDolar(String s) {
    	return acertaCampoDolar(s, -1);
    }
    
    /**
     * Upper-cases before removing accents, so "ção" becomes "CAO". A negative length means no
     * limit; otherwise the result is cut to length characters.
     */
    public static String acertaCampoDolar(String s, int length) {
    	if (s == null){
    		return null;
    	}
    	
    	String ret = removeAcentos(s.toUpperCase());
    	if(length >= 0 && ret.length() > length ){
    		ret = ret.substring(0, length);
    	}
    	return ret;
    }
    
    public static String removeAcentos(String s) {
    	if (s == null) return null;
    	StringBuilder ret = new StringBuilder(s.length());
    	
    	for (int i = 0; i < s.length(); i++) {
    		ret.append(removeAcento(s.charAt(i)));
    	}
    	
    	return ret.toString();
    }
    
    /**
     * Maps the listed accented Latin-1 letters to their base letter, keeping case; any other
     * character is returned unchanged.
     */
    private static char removeAcento(char c) {
    	switch (c) {
	        case 'Á':
	        case 'À':
	        case 'Â':
	        case 'Ã':
	        case 'Ä':
	        case 'Å':
	        	return 'A';
	        case 'á':
	        case 'à':
	        case 'â':
	        case 'ã':
	        case 'ä':
	        case 'å':
	        	return 'a';
	        case 'É':
	        case 'È':
	        case 'Ê':
	        case 'Ë':
	        	return 'E';
	        case 'é':
	        case 'è':
	        case 'ê':
	        case 'ë':
	        	return 'e';
	        case 'Í':
	        case 'Ì':
	        case 'Î':
	        case 'Ï':
	        	return 'I';
	        case 'í':
	        case 'ì':
	        case 'î':
	        case 'ï':
	        	return 'i';
	        case 'Ó':
	        case 'Ò':
	        case 'Ô':
	        case 'Õ':
	        case 'Ö':
	        	return 'O';
	        case 'ó':
	        case 'ò':
	        case 'ô':
	        case 'õ':
	        case 'ö':
	        	return 'o';
	        case 'Ú':
	        case 'Ù':
	        case 'Û':
	        case 'Ü':
	        	return 'U';
	        case 'ú':
	        case 'ù':
	        case 'û':
	        case 'ü':
	        	return 'u';
	        case 'ç':
	        	return 'c';
	        case 'Ç':
	        	return 'C';
	        case 'ñ':
	        	return 'n';
	        case 'Ñ':
	        	return 'N';
	        case 'Ý':
	        	return 'Y';
	        case 'ý':
	        case 'ÿ':
	        	return 'y';
    	}
    	
    	return c;
    }

	public static boolean isCpfOrCnpj(String cpf) {
		String string = filtraNumeros(cpf);
		// More than 11 digits selects the 14-digit check, otherwise the 11-digit one. Null input
		// filters to "" and fails the length test.
		if (string.length() > 11) return isCnpjValid2(string);
		return isCpfValid2(string);
	}

	public static boolean isCpfValid(String cpf) {
		return isCpfValid2(filtraNumeros(cpf));
	}

	private static boolean isCpfValid2(String cpf) {
		if (cpf.length() != 11) return false;
		// Strings of one repeated digit are rejected explicitly, even where their check digits
		// would come out right.
		if (cpf.equals("00000000000")
				|| cpf.equals("11111111111")
				|| cpf.equals("22222222222")
				|| cpf.equals("33333333333")
				|| cpf.equals("44444444444")
				|| cpf.equals("55555555555")
				|| cpf.equals("66666666666")
				|| cpf.equals("77777777777")
				|| cpf.equals("88888888888")
				|| cpf.equals("99999999999")) return false;
		StringBuilder ncpf = new StringBuilder();
		float n1 = 0;

		// On pass i the nine digits starting at i are weighted 10 down to 2, with weight i + 10 -
		// j. The sum times 10, mod 11, gives the check digit, and 10 maps to 0. A weighted sum of
		// 295 gives 2950 mod 11 = 2.
		for (int i = 0; i <= 1; i++) {
			n1 = 0;
			for (int j = i; j <= i + 8; j++){
				n1 += (cpf.charAt(j) - '0') * (i + 10 - j) * 10;
			}

			n1 -= (int)(n1 / 11) * 11;

			if (n1 == 10) {
				ncpf.append(0);
			} else {
				ncpf.append((int)n1);
			}
		}
		// The two computed digits must equal the last two digits.
		if (ncpf.toString().equals(cpf.substring(9, 11))) {
			return true;
		}
		return false;
	}

	public static boolean isCnpjValid(String cnpj) {
		return isCnpjValid2(filtraNumeros(cnpj));
	}

	private static boolean isCnpjValid2(String cnpj) {
		if (cnpj.length() != 14) return false;

        if (cnpj.equals("00000000000000")
                || cnpj.equals("11111111111111")
                || cnpj.equals("22222222222222")
                || cnpj.equals("33333333333333")
                || cnpj.equals("44444444444444")
                || cnpj.equals("55555555555555")
                || cnpj.equals("66666666666666")
                || cnpj.equals("77777777777777")
                || cnpj.equals("88888888888888")
                || cnpj.equals("99999999999999")) return false;


        char d13, d14;
        int sm, r, w, i;
        try {
            sm = 0;
            w = 2;
            // Weights 2, 3 … 9 are applied from the rightmost of the first 12 digits leftwards,
            // and wrap back to 2 after 9.
            for (i = 11; i >=0; i--) {
                sm += (cnpj.charAt(i) - 48) * w;
                w = w + 1;
                if (w==10) w=2;
            }

            r = sm % 11;
            // A remainder of 0 or 1 gives '0'; otherwise the digit is 11 - r, so r = 3 gives '8'.
            // The second pass repeats this over 13 digits.
            if ((r==0) || (r==1)) {
                d13 = '0';
            } else {
            	d13 = (char) ((11-r)+48);
            }

            sm = 0;
            w = 2;
            for (i = 12; i >=0; i--) {
            	sm += (cnpj.charAt(i) - 48 ) * w;
                w = w + 1;
                if (w==10) w=2;
            }

            r = sm % 11;
            if ( (r== 0) || (r== 1)) {
                d14 = '0';
            } else {
            	d14 = (char) ((11-r)+48);
            }

            if ((d13==cnpj.charAt(12)) && (d14==cnpj.charAt(13))){
                return true;
            }
            return false;
        } catch (InputMismatchException f){
            return false;
        }
	}

    public static boolean isEmailValid(String email) {
    	if (isBlank(email)) return false;

    	if (email.indexOf(' ') >= 0) return false;
    	if (email.indexOf('/') >= 0) return false;
    	if (email.indexOf('|') >= 0) return false;
    	
    	int posArroba = email.indexOf('@');
    	if (posArroba < 0) return false;
    	if (email.indexOf('@', posArroba + 1) >= 0) return false;
    	
		if (email.indexOf('.', posArroba + 1) < 0) return false;
    	
        if (email.lastIndexOf('.') < email.length() - 1) return true;

        return false;
    }

	public static String metersToDisplay(int meters) {
		// 1000 or more is divided by 1000, formatted by NumberUtils.format and given "km"; 999
		// gives "999m".
		if (meters >= 1000) {
			return NumberUtils.format(((double)meters) / 1000d) + "km";
		}

		return meters + "m";
	}

	public static boolean equalsSomeIgnoreCase(String s1, String... s2) {
		for (String s : s2) {
			if (equalsIgnoreCase(s1, s)) {
				return true;
			}
		}
		return false;
	}

	public static boolean equalsSome(String s1, String... s2) {
		for (String s : s2) {
			// The inherited equals treats two nulls as equal, so equalsSome(null, (String) null)
			// is true.
			if (equals(s1, s)) {
				return true;
			}
		}
		return false;
	}
    
	public static <T> String toString(Collection<T> colecao, StringConverter<T> conversor, char separador) {
		StringBuilder sb = new StringBuilder();
		// A separator follows each element and the last one is deleted afterwards; an empty
		// collection gives "".
		if (colecao.size() > 0) {
			for (T o : colecao) {
				sb.append(conversor.toString(o)).append(separador);
			}
			sb.delete(sb.length() - 1, sb.length());
		}
		return sb.toString();
	}

	public static String longListToString(List<Long> lista) {
		return longListToString(lista, ',');
	}

	private static String longListToString(List<Long> lista, char separador) {
		if (lista == null) return null;

		// Null elements are written as "0".
		return toString(lista, (Long valor) -> valor != null ? valor.toString() : "0", separador);
	}

	public static String stringListToString(List<String> lista) {
		return stringListToString(lista, ',');
	}

	private static String stringListToString(List<String> lista, char separador) {
		if (lista == null) return null;

		// Null elements are written as empty text, so ["a", null] gives "a,".
		return toString(lista, (String valor) -> valor == null ? "" : valor, separador);
	}

	public static List<String> toStringList(String lista) {
		return toStringList(lista, ',');
	}

	public static List<String> toStringList(String lista, char separador) {
		if (lista != null) {
			// The inherited split treats adjacent separators as one and drops empty tokens. Input
			// with no tokens, such as "" or ",,", therefore returns null. The returned list has a
			// fixed size.
			String[] split = StringUtils.split(lista, separador);
			if (split != null && split.length > 0) {
				return Arrays.asList(split);
			}
		}
		return null;
	}

	/**
	 * Compares upper-cased characters. Returns -1 for equal text or the same reference, 0 if only
	 * one is null, and otherwise the first differing index: ("abc", "ABd") gives 2, and ("ab",
	 * "ABC") gives 2.
	 */
	public static int indexOfDifferenceIgnoreCase(final CharSequence cs1, final CharSequence cs2) {
		if (cs1 == cs2) {
			return -1;
		}
		if (cs1 == null || cs2 == null) {
			return 0;
		}
		int i;
		for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
			if (Character.toUpperCase(cs1.charAt(i)) != Character.toUpperCase(cs2.charAt(i))) {
				break;
			}
		}
		if (i < cs2.length() || i < cs1.length()) {
			return i;
		}
		return -1;
	}

	public static int lastIndexOfDifferenceIgnoreCase(final CharSequence str1, final CharSequence str2) {
		if (str1 == str2) {
			return -1;
		}
		int ii = 0;
		if (str1 != null && str2 != null) {
			for (; ii < str1.length() && ii < str2.length(); ii++) {
				// Characters are compared from the end, upper-cased and then stripped of accents,
				// so 'é' and 'E' match.
				if (removeAcento(Character.toUpperCase(str1.charAt(str1.length() - ii - 1))) != removeAcento(Character.toUpperCase(str2.charAt(str2.length() - ii - 1)))) {
					break;
				}
			}
			if (ii >= str2.length() && ii >= str1.length()) {
				return -1;
			}
			// Converts the matched suffix length into the index in str1 of the last differing
			// character: ("xabc", "ABC") matches 3, so 4 - 3 - 1 gives 0.
			ii = str1.length() - ii;
		} else {
			// With exactly one null, the result is the last index of the other string.
			ii = str1 != null ? str1.length() : str2.length();
		}
		return ii - 1;
	}
	
	public static <T> String abbreviate(List<T> list, int maxLength, StringConverter<T> conversor) {
		StringBuilder sb = new StringBuilder();
		String anterior = "";
		// Stops once the text reaches maxLength, so the last item can push past it. Only
		// consecutive duplicates, ignoring case, are skipped.
		for (int i = 0; sb.length() < maxLength && i < list.size(); i++) {
			String next = conversor.toString(list.get(i));
			if (!next.equalsIgnoreCase(anterior)) {
				sb.append(next).append(", ");
				anterior = next;
			}
		}
		if (sb.length() > 0) {
			sb.delete(sb.length() - 2, sb.length());
		}
		// "..." is always added, even when every item fit: ["Ana", "ana", "Bia"] gives "Ana,
		// Bia...".
		sb.append("...");
		return sb.toString();
	}

	public static <T> String abbreviateWithFirstWord(List<T> list, int maxLength, StringConverter<T> conversor) {
		StringBuilder sb = new StringBuilder();
		String anterior = "";
		for (int i = 0; sb.length() < maxLength && i < list.size(); i++) {
			// Same as abbreviate, but each item is reduced to the first word returned by
			// WordUtils.firstWord before comparing and appending.
			String next = WordUtils.firstWord(conversor.toString(list.get(i)));
			if (!next.equalsIgnoreCase(anterior)) {
				sb.append(next).append(", ");
				anterior = next;
			}
		}
		if (sb.length() > 0) {
			sb.delete(sb.length() - 2, sb.length());
		}
		sb.append("...");
		return sb.toString();
	}

	public static boolean isZero(String valor) {
		if (valor == null) return true;

		valor = valor.trim();
		// Null, blank and all-zero text count as zero. "007" and "0.0" do not, because stripping
		// leading zeros leaves "7" and ".0".
		valor = StringUtils.stripStart(valor, "0");
		return valor.length() == 0 || valor.equals("0");
	}
	
	public static String acertaChave(String s) {
		return acertaChave(s, 8);
	}

	public static String acertaChave(String s, int size) {
		// leftPad pads with spaces to size and leaves longer strings unchanged; null stays null.
		return leftPad(s, size, ' ');
	}

	public static boolean equalsIgnoreCaseWithNullEqualsBlank(String s1, String s2) {
		if (s1 == null) s1 = "";
		if (s2 == null) s2 = "";
		return equalsIgnoreCase(s1, s2);
	}

	public static boolean toBoolean(String valor) {
		boolean bValor = false;

		if (valor != null && valor.length() > 0) {
			char c = valor.charAt(0);
			// Only a first character of 'S', 's' or '1' is true; anything else, null or empty is
			// false.
			if (c == 'S' || c == 's' || c == '1') {
				bValor = true;
			}
		}
		return bValor;
	}

	public static void replace(StringBuilder sb, String procurado, String substituto) {
		if (isEmpty(sb) || isEmpty(procurado) || substituto == null) return;
		int index = sb.indexOf(procurado);
		while (index >= 0) {
			sb.replace(index, index + procurado.length(), substituto);
			// The search resumes after the inserted text, so a replacement that contains the
			// searched text cannot loop: replacing "a" with "aa" in "a" gives "aa".
			index = sb.indexOf(procurado, index + substituto.length());
		}
	}
    /**
     * A null loses to any value. On a tie y is returned, in both max and min.
     */
    public static String max(String x, String y) {
    	if (x == null) {
    		return y;
    	} else if (y == null) {
    		return x;
    	} else {
	        return x.compareTo(y) <= 0 ? y : x;
    	}
    }

    public static String min(String x, String y) {
    	if (x == null) {
    		return y;
    	} else if (y == null) {
    		return x;
    	} else {
	        return x.compareTo(y) >= 0 ? y : x;
    	}
    }

	public static boolean sameName(String nome1, String nome2) {
		// Ignores all whitespace, accents and case, so "São Paulo" and "saopaulo" match.
		return StringUtils.equalsIgnoreCase(removeAcentos(deleteWhitespace(nome1)),	removeAcentos(deleteWhitespace(nome2)));
	}

	public static String toFileName(String fileName) {
		// Accents are removed first, so "ç" becomes "c" rather than an underscore. Characters
		// outside the pattern, such as spaces, become '_', and the result is capped at 255
		// characters.
		fileName = removeAcentos(fileName.trim()).replaceAll("[^a-zA-Z0-9-_\\.]", "_");
		return trim(fileName, 255);
	}

	public static String limpaString(String s) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = limpaCaracter(s.charAt(i));
			if (c != 0) {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	public static String limpaXml(String s) {
		// Removes each occurrence of the literal "&#x0" and leaves the rest of the entity text in
		// place.
		return remove(s, "&#x0");
	}
	
	private static char limpaCaracter(char c) {
		// Keeps printable ASCII and the Latin-1 range 0xC0–0xFF. Zero marks a character that
		// limpaString drops.
		if ((c >= 32 && c <= 126) || (c >= 0xC0 && c <= 0xFF)) {
			return c;
		}
		return 0;
	}

    public static String cleanFileName(String fileName) {
		if (fileName != null){
			fileName = StringUtils.limpaString(fileName);
			fileName = StringUtils.trim(fileName, 100, "...");
		}
		// Long names are cut to 100 characters plus "...". Null or blank names are replaced by
		// DateUtils.formatFileName of the current time.
		return isBlank(fileName) ? DateUtils.formatFileName(new Date()) : fileName;
	}

	public static boolean isNotZero(String fonteRecurso) {
		return !isZero(fonteRecurso);

	}

	public static String mascaraTexto(String texto) {
		if (texto == null)
			return null;
		// Each ASCII letter or digit becomes 'X' and other characters stay: "ab-12" gives "XX-XX".
		return texto.replaceAll("[a-zA-Z0-9]", "X");
	}
	private static String normalizeForSimilarity(final String str) {
		// Collapses whitespace, upper-cases and strips accents, so spacing, case and accents do
		// not affect the score.
		return str == null ? "" : acertaCampoDolar(normalizeSpace(str));
	}

	public static boolean similar(String str1, String str2) {
		return similar(str1, str2, DEFAULT_MIN_SIMILARITY);
	}

	public static boolean similar(final String str1, final String str2, final int minSimilarity) {
		return similarity(str1, str2) >= minSimilarity;
	}

	public static boolean startsWithSimilar(String str1, String str2) {
		// Cuts str1 to str2's length so that only its start is compared: "Sao Paulo Centro"
		// against "sao paulo" compares "Sao Paulo".
		String str2aux = trim(str1, str2.length());
		return similar(str2, str2aux);
	}

	public static int similarity(final String str1, final String str2) {
		final String s1 = normalizeForSimilarity(str1);
		final String s2 = normalizeForSimilarity(str2);
		// Two empty inputs score 100 and never reach the division by a zero total.
		if (s1.length() == 0 && s2.length() == 0) {
			return 100;
		}
		final LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
		int totalSize = s1.length() + s2.length();
		// The score is (total length - edit distance) / total length, rounded: "casa" against
		// "casas" gives 8/9, which rounds to 89, below the default of 95.
		int similarity = totalSize - levenshteinDistance.apply(s1, s2);
		return (int) Math.round(((double) similarity / totalSize)* 100);
	}

	/**
	 * The inherited replace passes null through, so null input returns null.
	 */
	public static String escapeJavaScript(String s) {
		// The backslash goes first, so the ones added for quotes and line breaks stay single.
		return replace(replace(replace(replace(s, "\\", "\\\\"), "'", "\\'"), "\n", "\\n"), "\r", "\\r");
	}

	public static String emptyIfNull(String valor) {
		return valor == null ? "" : valor;
	}
}
