package com.veldevo.BsSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the sign-in classes take the auth server's answer, from a plain HTTP server on a free port
 * of this machine. Each signs in with a preset UID, so the auth request is the only one sent.
 */
@RunWith(RobolectricTestRunner.class)
public class BsTableGamesAuthAnswerTest {
	private HttpServer server;
	private String base;

	@Before
	public void startTheServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Course 1 with maintenance 0 must read as COURSE_315 and not in maintenance.
		answer("/course", "{\"status\":0,\"uid\":\"uid-1\",\"course\":1,\"maintenance\":0}");
		// An HTML page instead of JSON must end the sign-in with IEC_AUTH_INVALID.
		answer("/page", "<html><body>busy</body></html>");
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopTheServer() {
		server.stop(0);
	}

	@Test
	public void auth2FinishesForAUserOnACourseWhenTheServerIsNotInMaintenance() {
		BsTableGamesAuth2 auth = BsTableGamesAuth2.get();
		auth.connect(base + "/course", 8, 1, null, "uid-1");
		assertEquals(BsTableGamesAuth2.CONNECTSTATE_FINISH, finish(auth::getConnectState));
		assertFalse(auth.isServerMaintenance());
		assertEquals(BsTableGamesAuth2.COURSE_315, auth.getCourse());
	}

	@Test
	public void auth3FailsWhenTheAnswerIsNotJson() {
		BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
		// connect replaces the singleton's UID, so the old one is put back in finally for later
		// test classes.
		String uid = auth.getUID();
		try {
			auth.connect(base + "/page", 8, 1, null, "uid-1");
			assertEquals(BsTableGamesAuth3.CONNECTSTATE_FAILED, finish(auth::getConnectState));
			assertEquals(BsTableGamesAuth3.IEC_AUTH_INVALID, auth.getInternalErrorCode());
		} finally {
			// The singleton lives on into the next test classes.
			auth.cancel();
			auth.setUID(uid);
		}
	}

	private void answer(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Every answer here has a body, so its length is sent up front.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	/** Polls the sign-in for up to five seconds while it is connecting (1 in both classes). */
	private static int finish(IntSupplier connectState) {
		long deadline = System.currentTimeMillis() + 5000;
		int state;
		// Returns the last state read, so a timeout returns 1 (connecting).
		while ((state = connectState.getAsInt()) == 1 && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		return state;
	}
}
