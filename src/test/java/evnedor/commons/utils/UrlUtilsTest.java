package evnedor.commons.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import evnedor.commons.exception.HttpException;
import evnedor.commons.exception.HttpUnprocessableEntityException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;

public class UrlUtilsTest {

	// A two-byte character straddles the 4096th byte.
	private static final String LONGO = "a".repeat(4095) + "ção";

	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Removes any cookie handler installed by another test, so no stored cookies reach /eco
		// and the Cookie part of its answer reads null.
		java.net.CookieHandler.setDefault(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/eco", ex -> {
			// Missing parts print as null through string concatenation. A GET with no query gives
			// "null" for the query, and an empty body leaves two spaces in a row.
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					+ " " + ex.getRequestHeaders().getFirst("token") + " " + ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.createContext("/gzip", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			// A length of 0 makes the JDK server send the compressed body chunked, because its
			// size is not known in advance.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = new GZIPOutputStream(ex.getResponseBody())) {
				os.write("compactado".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/deflate", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "deflate");
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = new DeflaterOutputStream(ex.getResponseBody())) {
				os.write("compactado".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/longo", ex -> {
			byte[] body = LONGO.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		// base is read when a request arrives, after start() has assigned it.
		server.createContext("/mesmo", ex -> redirect(ex, base + "eco"));
		// localhost reaches the same server under a different host name, so the client sees the
		// redirect leave its original host.
		server.createContext("/outro", ex -> redirect(ex, base.replace("127.0.0.1", "localhost") + "eco"));
		server.createContext("/invalido", ex -> {
			byte[] body = "campo obrigatório".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(422, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		// Reads the whole request body before answering, so the posted JSON is consumed and not
		// left on the connection.
		ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().set("Location", location);
		// -1 tells the JDK server that the response has no body.
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void requestsAndResponses() throws Exception {
		String url = UrlUtils.buildUrl("GET", base, "eco", new String[]{"q", "n"}, new Object[]{"a b&c", 7});
		// Form encoding turns the space into + and & into %26, and the number 7 is written as its
		// text.
		assertEquals(base + "eco?q=a+b%26c&n=7", url);
		assertEquals("GET q=a+b%26c&n=7  null null", UrlUtils.getContent(UrlUtils.getConnection(url, 5000), StandardCharsets.UTF_8));

		// The arguments are the body, its content type and the value for the token header. /eco is
		// expected to echo the body and the token "tk", with no query and no cookie.
		HttpURLConnection post = UrlUtils.getConnection(base + "eco", "POST", "{\"a\":1}", "application/json", "tk", null, null, 5000);
		assertEquals("POST null {\"a\":1} tk null", UrlUtils.getContent(post, StandardCharsets.UTF_8));

		assertEquals("compactado", new String(UrlUtils.download(base + "gzip"), StandardCharsets.UTF_8));
		assertEquals("compactado", UrlUtils.getContent(UrlUtils.getConnection(base + "deflate", 5000), StandardCharsets.UTF_8));
		assertEquals(LONGO, UrlUtils.getContent(UrlUtils.getConnection(base + "longo", 5000), StandardCharsets.UTF_8));
	}

	@Test
	public void redirectsKeepTheBodyAndLeaveCredentialsWithTheirHost() throws Exception {
		HttpURLConnection post = UrlUtils.getConnection(base + "mesmo", "POST", "{\"a\":1}", "application/json", "tk", null, null, 5000);
		// After a 302 to the same host, the request is still expected to arrive as a POST and to
		// keep both its body and its token.
		assertEquals("POST null {\"a\":1} tk null", UrlUtils.getContent(post, StandardCharsets.UTF_8));
		HttpURLConnection get = UrlUtils.getConnection(base + "outro", "GET", null, null, "tk", null, null, 5000);
		// On the other host name the token is expected to be null, so the credential stays with
		// the host it was set for.
		assertEquals("GET null  null null", UrlUtils.getContent(get, StandardCharsets.UTF_8));
	}

	@Test
	public void errorStatusesThrowWithTheServersText() throws Exception {
		try {
			UrlUtils.getContent(UrlUtils.getConnection(base + "invalido", 5000), StandardCharsets.UTF_8);
			fail();
		} catch (HttpUnprocessableEntityException e) {
			// The expected message is the server's body text, not the status line's reason phrase.
			assertEquals("campo obrigatório", e.getResponseMessage());
			assertTrue(e.isClientError());
		}
		try {
			// No context is registered for /nada, so the JDK server answers 404.
			UrlUtils.download(base + "nada");
			fail();
		} catch (HttpException e) {
			assertEquals(404, e.getResponseCode());
		}
	}
}
