package com.veldevo.daifugou;

import org.junit.AfterClass;
import org.junit.Before;

import standin.GameServer;

/**
 * Tests that play against the game servers' stand-in: each starts on a fresh server, and each
 * test class frees its port, since every Robolectric sandbox loads its own GameServer.
 */
abstract class ServerTest {

	@AfterClass
	public static void stopTheServer() {
		// Frees the port once per class, since each sandbox loads its own GameServer.
		GameServer.stop();
	}

	@Before
	public void startTheServer() {
		// Reset before start, so settings such as down or maintenance don't carry over from the
		// previous test.
		GameServer.reset();
		GameServer.start();
	}
}
