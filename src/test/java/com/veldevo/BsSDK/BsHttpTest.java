/*
 * Checks BsHttp's shared instance against a local HTTP server in three cases: a request that
 * replaces one still in flight, the headers each kind of request sends, and a redirect to another
 * protocol. The server answers on a thread pool, so a slow answer does not hold back a fast one.
 * Each test polls the instance through finish(). The After method cancels the shared instance
 * before stopping the server, so no request is left running for the next test.
 */
package com.veldevo.BsSDK;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BsHttp's shared instance against a plain HTTP server on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BsHttpTest {
	private HttpServer server;
	private String base;
	private final BsHttp http = BsHttp.get();

	@Before
	public void startTheServer() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/slow", exchange -> {
			sleep(1000);
			answer(exchange, 200, "old");
		});
		server.createContext("/fast", exchange -> answer(exchange, 200, "new"));
		server.createContext("/headers", exchange -> answer(exchange, 200,
				exchange.getRequestHeaders().getFirst("Content-Type") + "|"
				+ exchange.getRequestHeaders().getFirst("Authorization")));
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "https://localhost/");
			answer(exchange, 302, "");
		});
		// Without a pool, /slow's one-second sleep would hold /fast behind it, and the ordering
		// test would prove nothing.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// The chosen port is read back only after start, since it was not fixed in advance.
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopTheServer() {
		http.cancel();
		server.stop(0);
	}

	@Test
	public void aNewRequestKeepsItsResultWhenTheOneBeforeItAnswersLater() {
		// /slow answers about a second later, so /fast, sent right after it, replaces a request
		// that is still open.
		http.connect(base + "/slow");
		http.connect(base + "/fast", "json=1");
		assertEquals(BsHttp.OK, finish());
		// 1500 ms outlasts /slow's 1000 ms sleep, so its late answer has arrived by the checks
		// below and must not overwrite the new result.
		sleep(1500);
		assertEquals(BsHttp.OK, http.getState());
		assertEquals("new", http.getString());
	}

	@Test
	public void eachRequestSendsItsOwnHeaders() {
		http.connectForJSON(base + "/headers", "{}");
		finish();
		assertEquals("application/json; charset=UTF-8|null", http.getString());
		http.connect(base + "/headers", "json=1");
		finish();
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8|null", http.getString());
		// A GET sends no body, so no Content-Type header reaches the server, and only
		// Authorization is set.
		http.connectWithBasicAuth(base + "/headers", "dXNlcjpwYXNz", BsHttp.ConnectionProtocol.GET);
		finish();
		assertEquals("null|Basic dXNlcjpwYXNz", http.getString());
	}

	@Test
	public void aRedirectToAnotherProtocolEndsTheRequestAsFailed() {
		// The Location header is https while base is http, so the expected result is NG with the
		// 302 kept as the response code.
		http.connect(base + "/moved");
		assertEquals(BsHttp.NG, finish());
		assertEquals(302, http.getResponseCode());
	}

	/** Waits up to five seconds for the request to end, and returns its state. */
	private int finish() {
		long deadline = System.currentTimeMillis() + 5000;
		while (http.isConnect() && System.currentTimeMillis() < deadline) {
			sleep(20);
		}
		// At the deadline the state is returned as it stands, even if the request is still
		// connecting.
		return http.getState();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// For HttpServer, -1 means no body, while 0 would start a chunked body that the empty
		// answer never ends.
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
