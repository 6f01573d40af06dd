/*
 * Runs HttpConnection against an in-process JDK HttpServer on an ephemeral port. Its handler
 * echoes what each request carried into the reply body, so one string comparison checks query
 * encoding, the extra header, basic auth and the cookie set by an earlier reply. The listener
 * stores its arguments in heard, and await polls the main looper until they appear, then clears
 * them for the next request.
 */
package com.pelreren.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpConnection against a small local server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private HttpServer server;
	/**
	 * Arguments of the last listener call (status, data, error, type), or null until one arrives.
	 */
	private Object[] heard;

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Echoes method, query, header, auth, cookie and body; asks for basic auth; 403/500 and a slow answer on their paths. */
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
		int status = path.equals("/403") ? 403 : path.equals("/500") ? 500 : 200;
		if (path.equals("/slow")) try { Thread.sleep(5000); } catch (InterruptedException e) { }
		// Only 200 paths without an Authorization header are challenged, and the sid cookie is set
		// only on replies that get past this check.
		if (auth == null && status == 200) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"t\"");
			status = 401;
		} else ex.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
		byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + ex.getRequestHeaders().getFirst("X-App")
				+ " " + auth + " " + ex.getRequestHeaders().getFirst("Cookie") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Idles the main looper, where the request's end is handed over, until the listener hears it. */
	private String await(HttpConnection c) throws Exception {
		for (int i = 0; i < 1000 && heard == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Object[] h = heard;
		heard = null;
		assertEquals(HttpConnection.WEBS_IDLE, c.getStatus());
		// A null data slot means the request failed, so the error code is returned as text to
		// compare.
		return h[1] == null ? "error " + h[2] : new String((byte[]) h[1], StandardCharsets.UTF_8);
	}

	@Test
	public void requestsCarryHeadersAuthAndCookiesAndReportErrors() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		int port = server.getAddress().getPort();
		String base = "http://127.0.0.1:" + port;
		HttpConnection c = new HttpConnection();
		c.setListener((status, data, error, type) -> heard = new Object[] { status, data, error, type });
		c.addHeader("X-App", "koikoi");
		c.setBasicAuth("127.0.0.1", port, "user", "pw");

		c.requestGET(base + "/echo?name=a b&n=1");
		// The raw space in the URL reaches the server as '+', and no earlier reply has set sid
		// yet, so the Cookie header echoes as null.
		assertEquals("GET name=a+b&n=1 koikoi Basic dXNlcjpwdw== null ", await(c));
		c.requestPOST(base + "/echo", "score=120".getBytes(), "application/x-www-form-urlencoded");
		assertEquals("POST null koikoi Basic dXNlcjpwdw== sid=s1 score=120", await(c));
		assertEquals(200, c.getResponseCode());
		c.requestGET(base + "/echo?k=a=b&e=");
		// The '=' inside a value is percent-encoded, while the empty value e= is kept.
		assertEquals("GET k=a%3Db&e= koikoi Basic dXNlcjpwdw== sid=s1 ", await(c));

		c.requestGET(base + "/403");
		assertEquals("error " + HttpConnection.WEB_ERROR_SERVER, await(c));
		c.requestGET(base + "/500");
		assertEquals("error " + HttpConnection.WEB_ERROR_UNKNOWN, await(c));
		assertEquals(500, c.getResponseCode());

		long t = System.currentTimeMillis();
		c.requestGET(base + "/slow");
		Thread.sleep(200);
		// The handler sleeps 5 s, so finishing under the 3 s bound shows that cancel ended the
		// request with an error and left no response data.
		c.cancel();
		assertTrue(await(c).startsWith("error "));
		assertTrue(System.currentTimeMillis() - t < 3000);
		assertNull(c.getResponseData());
	}
}
