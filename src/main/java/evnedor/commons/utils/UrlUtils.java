/*
 * Opens HTTP(S) connections with a chosen method, body and headers, follows 301 and 302 redirects
 * itself, and reads responses back as text or bytes after undoing gzip or deflate encoding. Every
 * getConnection overload ends in the InputStream variant. That variant buffers the body and passes
 * each hop to buildConnection, while keepsCredentials and withoutCredentials decide which headers
 * go along. The getContent methods read through readStream and getUncompressedInputStream, then
 * turn unaccepted status codes into HttpException types. Query parsing, URL building, parameter
 * formatting, Basic auth and exponential backoff delays are separate static helpers.
 */
package evnedor.commons.utils;

import evnedor.commons.exception.HttpException;
import evnedor.commons.exception.HttpInternalServerError;
import evnedor.commons.exception.HttpUnprocessableEntityException;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

@SuppressWarnings({ "PMD.LinguisticNaming", "PMD.CyclomaticComplexity", "PMD.LocalVariableCouldBeFinal", "PMD.MethodArgumentCouldBeFinal", "PMD.ShortVariable", "PMD.CommentRequired", "PMD.AvoidCatchingGenericException", "PMD.AvoidPrintStackTrace", "PMD.DataflowAnomalyAnalysis" })
public class UrlUtils {

	// Both separators are also used as regular expressions by Scanner.useDelimiter and
	// String.split, where "&" and "=" match literally.
	private static final String	PARAMETER_SEPARATOR	= "&", NAME_VALUE_SEPARATOR = "=";

	// Headers dropped, compared case-insensitively, when a redirect fails keepsCredentials; Cookie
	// is in the list, so cookies are dropped too.
	private static final String[]	CREDENTIAL_HEADERS	= { "Authorization", "Proxy-Authorization", "api_key", "X-Token", "token", "usuario", "senha", "Auth-Token", "Cookie" };

	// A plain GET with no body. A fresh mutable map is passed because redirect handling may add
	// Referer and Cookie entries to it.
	public static HttpURLConnection getConnection(String url, int timeout) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return getConnection(url, "GET", (InputStream) null, new HashMap<String, String>(), timeout);
	}

	// The convenience overloads differ only in which buildHeaders slots they fill; any slot left
	// null adds no header.
	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, String contentType, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Map<String, String> map = buildHeaders(contentType, null, null, null, null, null, null, null);
		return getConnection(url, methodStr, postBodyStr, map, timeout);
	}

	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, String contentType, String token, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Map<String, String> map = buildHeaders(contentType, null, null, null, token, null, null, null);
		return getConnection(url, methodStr, postBodyStr, map, timeout);
	}

	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, String contentType, String authorization, String api_key, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Map<String, String> map = buildHeaders(contentType, authorization, api_key, null, null, null, null, null);
		return getConnection(url, methodStr, postBodyStr, map, timeout);
	}

	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, String contentType, String token, String usuario, String senha, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Map<String, String> map = buildHeaders(contentType, null, null, null, token, usuario, senha, null);
		return getConnection(url, methodStr, postBodyStr, map, timeout);
	}

	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, String contentType, String authorization, String api_key, String xtoken, String token, String usuario, String senha, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Map<String, String> map = buildHeaders(contentType, authorization, api_key, xtoken, token, usuario, senha, null);
		return getConnection(url, methodStr, postBodyStr, map, timeout);
	}

	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, String contentType, String authorization, String api_key, String xtoken, String token, String usuario, String senha, String auth_token, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Map<String, String> map = buildHeaders(contentType, authorization, api_key, xtoken, token, usuario, senha, auth_token);
		return getConnection(url, methodStr, postBodyStr, map, timeout);
	}

	// Maps each non-null argument to its fixed header name, and usuario and senha become headers
	// of those same names. With all arguments null the result is an empty map.
	private static Map<String, String> buildHeaders(String contentType, String authorization, String api_key, String xtoken, String token, String usuario, String senha, String auth_token) {
		Map<String, String> result = new HashMap<>();
		if (contentType != null) {
			result.put("Content-Type", contentType);
		}
		if (authorization != null) {
			result.put("Authorization", authorization);
		}
		if (api_key != null) {
			result.put("api_key", api_key);
		}
		if (xtoken != null) {
			result.put("X-Token", xtoken);
		}
		if (token != null) {
			result.put("token", token);
		}
		if (usuario != null) {
			result.put("usuario", usuario);
		}
		if (senha != null) {
			result.put("senha", senha);
		}
		if (auth_token != null) {
			result.put("Auth-Token", auth_token);
		}
		return result;
	}

	public static HttpURLConnection getConnection(String url, String methodStr, String postBodyStr, Map<String, String> headers, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		// The string is sent as UTF-8. Its bytes are fully copied before the connection is
		// returned, so closing this temporary stream afterwards does not affect the request.
		try (InputStream postBody = postBodyStr != null ? new ByteArrayInputStream(postBodyStr.getBytes(StandardCharsets.UTF_8)) : null) {
			return getConnection(url, methodStr, postBody, headers, timeout);
		}
	}

	public static HttpURLConnection getConnection(String url, String methodStr, InputStream postBody, Map<String, String> headers, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		// Read once, so that each hop writes the whole body again.
		byte[] body = postBody != null ? IOUtils.readFully(postBody) : null;
		HttpURLConnection result = buildConnection(url, methodStr, body != null ? new ByteArrayInputStream(body) : null, headers, timeout);

		int httpResponse = result.getResponseCode();

		// Only 301 and 302 are followed; any other 3xx code comes back to the caller unchanged.
		// Each hop repeats the same method and body.
		while (httpResponse == HttpURLConnection.HTTP_MOVED_PERM
				|| httpResponse == HttpURLConnection.HTTP_MOVED_TEMP) {
	    String newUrl = result.getHeaderField("Location");
	    String setCookies = result.getHeaderField("Set-Cookie");
	    // On a kept origin, a Set-Cookie value from the redirect is sent back as Cookie, and it is
	    // written into the caller's own map. Otherwise a filtered copy replaces the map, so later
	    // hops also lack the credentials.
	    if (keepsCredentials(new URL(url), new URL(newUrl))) {
	    	if (setCookies != null) {
	    		headers.put("Cookie", setCookies);
	    	}
	    } else {
	    	headers = withoutCredentials(headers);
	    }
	    // Referer always names the URL of the hop that answered with the redirect.
	    headers.put("Referer", url);
	    result = buildConnection(newUrl, methodStr, body != null ? new ByteArrayInputStream(body) : null, headers, timeout);
	    httpResponse = result.getResponseCode();
	    // url tracks the current hop, so the next keepsCredentials check and Referer use it.
	    url = newUrl;
		}
		return result;
	}

	private static boolean keepsCredentials(URL from, URL to) {
		if (from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost())) {
			return false;
		}
		if (from.getProtocol().equalsIgnoreCase(to.getProtocol())) {
			return effectivePort(from) == effectivePort(to);
		}
		return "https".equalsIgnoreCase(to.getProtocol());
	}

	private static int effectivePort(URL url) {
		// An absent port (-1) falls back to the scheme's default, 80 for http and 443 for https.
		return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
	}

	private static Map<String, String> withoutCredentials(Map<String, String> headers) {
		// Works on a copy, so the caller's map is left as it was.
		Map<String, String> result = new HashMap<>(headers);
		result.keySet().removeIf(name -> {
			for (String credential : CREDENTIAL_HEADERS) {
				if (credential.equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		});
		return result;
	}

	// The body is written last because HttpURLConnection rejects request property changes once
	// getOutputStream has connected. The response is not read here.
	private static HttpURLConnection buildConnection(String url, String methodStr, InputStream postBody, Map<String, String> headers, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		URL urlObject = new URL(url);
		HttpURLConnection result = (HttpURLConnection) urlObject.openConnection();

		checkHttps(result);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				// Caller headers go in first, so the User-Agent and Accept-Encoding set below
				// overwrite any caller value for those names.
				result.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		// HttpURLConnection rejects PATCH as a method, so it is sent as POST with an override
		// header naming PATCH.
		result.setRequestMethod(methodStr.equals("PATCH") ? "POST" : methodStr);
		if (methodStr.equals("PATCH")) {
			result.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		}
		result.setConnectTimeout(timeout);
		result.setReadTimeout(timeout);
		result.setDoInput(true);
		// Output is enabled only when there is a body to write.
		result.setDoOutput(postBody != null);
		result.setUseCaches(false);
		// Redirects are followed by getConnection, which decides which headers go along.
		result.setInstanceFollowRedirects(false);
		result.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/93.0.4577.82");
		// Because gzip and deflate are advertised, responses must be read through
		// getUncompressedInputStream.
		result.setRequestProperty("Accept-Encoding", "gzip, deflate");
		if (postBody != null) {
			try (OutputStream postStream = result.getOutputStream()) {
				IOUtils.copy(postBody, postStream);
			}
		}
		return result;
	}

	private static void checkHttps(HttpURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			// Each HTTPS connection gets a new context initialised with nulls, which selects the
			// platform's default key and trust managers.
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());
			httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
	}

	// Parses only the query part of the URL; a missing or blank query gives an empty map.
	public static Map<String, String> getQueryParameters(URL url) {
		HashMap<String, String> result = new HashMap<>();
		if (StringUtils.isNotBlank(url.getQuery())) {
			try (Scanner scanner = new Scanner(url.getQuery())) {
				parse(result, scanner);
			}
		}
		return result;
	}

	// The whole string is parsed as a query, so it should hold only name=value pairs and not a
	// full URL.
	public static Map<String, String> getQueryParameters(String url) {
		HashMap<String, String> result = new HashMap<>();
		if (StringUtils.isNotBlank(url)) {
			try (Scanner scanner = new Scanner(url)) {
				parse(result, scanner);
			}
		}
		return result;
	}

	// Each &-separated token must split on = into one or two parts. "a=1" maps a to 1, "a" or "a="
	// maps a to null, and "a=1=2" or a bare "=" (zero parts) throws IllegalArgumentException.
	// Names and values are URL-decoded as UTF-8, and a repeated name keeps its last value.
	private static void parse(HashMap<String, String> result, Scanner scanner) {
		try {
			scanner.useDelimiter(PARAMETER_SEPARATOR);
			while (scanner.hasNext()) {
				final String[] nameValue = scanner.next().split(NAME_VALUE_SEPARATOR);
				if (nameValue.length == 0 || nameValue.length > 2) {
					throw new IllegalArgumentException("bad parameter");
				}
				String name = nameValue[0];
				String value = nameValue.length == 2 ? nameValue[1] : null;
				result.put(URLDecoder.decode(name, "UTF8"), (value == null) ? null : URLDecoder.decode(value, "UTF8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF8 is an alias of the UTF-8 charset that every Java platform provides; the checked
			// exception is only wrapped.
			throw new RuntimeException(e);
		}
	}

	public static String getContent(HttpURLConnection conn, Charset charset) throws HttpException, IOException {
		// -1 disables the length limit.
		return getContent(conn, charset, -1L);
	}

	public static String getContent(HttpURLConnection conn, Charset charset, long maxLength) throws HttpException, IOException {
		// The body is read before the status is checked, so error exceptions carry the server's
		// response text.
		String responseString = readStream(conn, charset, maxLength);
		validateResponseCode(conn, responseString);
		return responseString;
	}

	public static String getContent(HttpURLConnection conn) throws HttpException, IOException {
		String responseString = readStream(conn);
		validateResponseCode(conn, responseString);
		return responseString;
	}

	// 500 and 422 get their own exception types, and 200, 201, 202 and 204 pass. Every other code,
	// 3xx included, throws a plain HttpException with the code and body.
	private static void validateResponseCode(HttpURLConnection conn, String responseString) throws IOException, HttpException {
		int responseCode = conn.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new HttpInternalServerError(responseString);

		} else if (responseCode == 422) {
			throw new HttpUnprocessableEntityException(responseString);

		} else if (responseCode != HttpURLConnection.HTTP_OK
							 && responseCode != HttpURLConnection.HTTP_NO_CONTENT
							 && responseCode != HttpURLConnection.HTTP_CREATED
							 && responseCode != HttpURLConnection.HTTP_ACCEPTED) {
			throw new HttpException(responseCode, responseString);
		}
	}

	public static String readStream(HttpURLConnection conn, Charset charset) throws IOException {
		return readStream(conn, charset, -1L);
	}

	public static String readStream(HttpURLConnection conn, Charset charset, long maxLength) throws IOException {
		StringBuilder result = new StringBuilder();
		try (InputStream responseStream = getUncompressedInputStream(conn)) {
			if (responseStream != null) {
				// A declared Content-Length over the limit fails before any reading. An unknown
				// length (-1) passes here and is caught by the character count below. The header
				// counts encoded bytes, while the loop counts decoded characters.
				if (maxLength > 0 && conn.getContentLength() > maxLength) {
					throw new IOException("Unsupported content length: " + FileUtils.byteCountToDisplaySize(conn.getContentLength()));
				}
				// Decoded by a reader, so a character split between two reads stays whole.
				Reader reader = new InputStreamReader(responseStream, charset);
				char[] buffer = new char[4096];
				int readBytes;
				// read returns -1 at end of stream, which ends the loop.
				while ((readBytes = reader.read(buffer)) > 0) {
					result.append(buffer, 0, readBytes);
					if (maxLength > 0 && result.length() > maxLength) {
						throw new IOException("Unsupported content length");
					}
				}
			}
		}
		return result.toString();
	}

	public static String readStream(HttpURLConnection conn) throws IOException {
		StringBuilder result = new StringBuilder();
		// This variant decodes with the platform default charset and has no length limit.
		try (InputStreamReader reader = getUncompressedInputStreamReader(conn)) {
			if (reader != null) {
				char[] buffer = new char[4096];
				int readBytes;
				while ((readBytes = reader.read(buffer)) > 0) {
					result.append(new String(buffer, 0, readBytes));
				}
			}
		}
		return result.toString();
	}

	public static InputStream getUncompressedInputStream(HttpURLConnection conn) throws IOException {
		String contentEncoding = conn.getContentEncoding();
		int responseCode = conn.getResponseCode();
		// 2xx bodies come from getInputStream and other codes from getErrorStream. The error
		// stream can be null when there is no body, and readers then return an empty string.
		InputStream inputStream = responseCode >= 200 && responseCode <= 299 ? conn.getInputStream() : conn.getErrorStream();

		if (inputStream == null) {
			return null;

		} else if (contentEncoding != null) {
			if (contentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(inputStream);
			} else if (contentEncoding.equalsIgnoreCase("deflate")) {
				// HTTP's deflate is zlib data, header included, which the default inflater expects.
				return new InflaterInputStream(inputStream, new Inflater());
			} else {
				// Any other encoding is passed through undecoded.
				return inputStream;
			}

		} else {
			return inputStream;
		}
	}

	private static InputStreamReader getUncompressedInputStreamReader(HttpURLConnection conn) throws IOException {
		InputStream inputStream = getUncompressedInputStream(conn);
		return inputStream != null ? new InputStreamReader(inputStream) : null;
	}

	public static Reader getUncompressedInputStreamReader(HttpURLConnection conn, Charset charset) throws IOException {
		InputStream inputStream = getUncompressedInputStream(conn);
		return inputStream != null ? new InputStreamReader(inputStream, charset) : null;
	}

	// Turns a value into request-parameter text. null gives an empty string, a Date its epoch
	// milliseconds, a byte array hex via StringUtils.binToHex, and a JsonElement its JSON text.
	// Types not listed, such as Double or Short, throw RuntimeException.
	public static String paramToString(Object param) {
		if (param == null) {
			return "";
		} else if (param instanceof String) {
			return (String) param;
		} else if (param instanceof Integer) {
			return "" + param;
		} else if (param instanceof Long) {
			return "" + param;
		} else if (param instanceof Byte) {
			return "" + param;
		} else if (param instanceof Date) {
			return "" + ((Date) param).getTime();
		} else if (param instanceof Boolean) {
			return "" + ((Boolean) param ? "true" : "false");
		} else if (param instanceof JsonElement) {
			return param.toString();
		} else if (param instanceof byte[]) {
			return StringUtils.binToHex((byte[]) param);
		} else {
			throw new RuntimeException("Tipo não suportado: " + param.getClass());
		}
	}

	public static long getExponentialBackoff(int tentativas) {
		// The delay in ms is 1000·2^(n-1) plus up to one second of random jitter, with the
		// exponent capped at 12. n=1 gives 1000–1999, n=3 gives 4000–4999, and any n of 13 or more
		// stays at 4,096,000 plus jitter. n=0 gives 500 plus jitter.
		return (long) (1000 * Math.pow(2, Math.min(tentativas - 1, 12)) + Math.random() * 1000);
	}

	public static long getExponentialMinuteBackoff(int tentativas) {
		// The same curve scaled by ten: n=1 gives 10000–19999 ms, and the cap is 40,960,000 ms
		// plus up to 10 s.
		return (long) (10000 * Math.pow(2, Math.min(tentativas - 1, 12)) + Math.random() * 10000);
	}

	public static void doExponentialBackoff(int tentativas) throws InterruptedException {
		// Blocks the calling thread; an interrupt surfaces as InterruptedException.
		Thread.sleep(getExponentialBackoff(tentativas));
	}

	public static void doExponentialMinuteBackoff(int tentativas) throws InterruptedException {
		Thread.sleep(getExponentialMinuteBackoff(tentativas));
	}

	public static byte[] download(String url, int timeout) throws KeyManagementException, NoSuchAlgorithmException, IOException, HttpException {
		// Redirects are followed as in getConnection, then only 200 is accepted. Any other code
		// throws with the status message, not the body.
		HttpURLConnection connection = getConnection(url, timeout);
		if (connection.getResponseCode() != 200) {
			throw new HttpException(connection.getResponseCode(), connection.getResponseMessage());
		}
		try (InputStream imageStream = getUncompressedInputStream(connection)) {
			int length = connection.getContentLength();
			// A declared length of zero yields null instead of an empty array.
			if (length == 0) {
				return null;
			}
			// The declared length is used only for unencoded bodies. GZIPInputStream is itself an
			// InflaterInputStream, so gzip and deflate bodies, whose Content-Length counts
			// compressed bytes, are read to the end instead. An unknown length (-1) is also read
			// to the end.
			return length > 0 && !(imageStream instanceof InflaterInputStream) ? IOUtils.readFully(imageStream, length) : IOUtils.readFully(imageStream);
		}
	}

	public static byte[] download(String url) throws KeyManagementException, NoSuchAlgorithmException, IOException, HttpException {
		// The 30000 ms applies to both the connect and the read timeout.
		return download(url, 30000);
	}

	// Query parameters are appended only for GET; other methods get baseUrl plus executePath
	// unchanged. Names go in as given, while values pass through JsonUtils.toString and URLCodec
	// in UTF-8. The arrays are read by the same index, so values must be at least as long as
	// names. An empty names array leaves a trailing "?".
	public static String buildUrl(String method, String baseUrl, String executePath, String[] queryParamNames, Object[] queryParamValues) {
		StringBuilder result = new StringBuilder(baseUrl);
		result.append(executePath);
		if (method.equals("GET")) {
			result.append("?");
			for (int i = 0; i < queryParamNames.length; i++) {
				if (i > 0) {
					result.append("&");
				}
				result.append(queryParamNames[i])
							.append("=")
							.append(URLCodec.encode(JsonUtils.toString(queryParamValues[i]), StandardCharsets.UTF_8));
			}
		}
		return result.toString();
	}

	public static String getBasicAuth(String user, String pw) {
		// user and pw are joined with a colon and turned into bytes with the platform default
		// charset before Base64, so "u","p" encodes the bytes of "u:p".
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes());
	}

}
