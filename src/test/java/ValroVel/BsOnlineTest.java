/*
 * Drives BsOnline against a local OnlineServer that is started before each test and stopped after
 * it. matched connects and sends client info. It then checks that all four seats read back with
 * SetRecvOrder carry the same parameters and option, and returns another player's 1-based seat.
 * The tests then exchange chat in both directions, or wait for a retire and for the server to
 * close. waitFor polls a condition every 5 ms and fails after 5 seconds.
 */
package ValroVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.OnlineServer;

public class BsOnlineTest {

	private BsOnline online;

	@Before
	public void startServer() throws Exception {
		OnlineServer.start();
	}

	@After
	public void stopServer() {
		// online is still null if a test failed before matched assigned it.
		if (online != null) {
			online.Disconnect();
		}
		OnlineServer.stop();
	}

	@Test
	public void matchingFillsTheTableAndChatGoesBothWays() {
		int seat = matched();
		online.SetMatchingSuccess();

		online.SetSendMessage(ints(2, 4), 8);
		waitFor("the server gets the chat message", () -> "2+4".equals(OnlineServer.lastMessage())
				&& online.GetMessage_ok_Status() == 1);
		assertFalse("the acknowledgement is taken for another ORDER", online.IsCopyRecvOrder());

		OnlineServer.say(seat, "5+1");
		waitFor("the stand-in player's message arrives", () -> online.GetMessage_ok_Status() == 10);
		byte[] data = new byte[8];
		// The 8 is the byte length of two 4-byte ints.
		assertTrue(online.SetRecv(data, "SEND_MESSAGE".toCharArray(), 8));
		assertArrayEquals(ints(5, 1), data);
	}

	@Test
	public void aRetireArrivingAsAMessageGoesOutAndTheServerClosingAreSeen() {
		int seat = matched();

		// The server holds RETIRE until "200 ORDER OK"; it then arrives on the tick that sends the message.
		OnlineServer.retire(seat);
		online.SetMatchingSuccess();
		online.SetSendMessage(ints(3, 3), 8);
		waitFor("RETIRE of seat " + seat, () -> online.GetRetireNum() == seat);

		OnlineServer.close();
		waitFor("101 CLOSING CONNECTION", () -> online.GetStatus() == -1);
	}

	/** Connects, sends the client info and reads the table from ORDER; returns a stand-in player's seat (1-based). */
	private int matched() {
		online = new BsOnline();
		assertTrue(online.Connect());
		assertTrue(online.SetClientInfo(buffer("たろう", 32), ints(3, 1, 20), 12, new char[32], buffer("opt", 32)));
		waitFor("ORDER", () -> online.IsCopyRecvOrder());

		String[] names = new String[4];
		for (int i = 0; i < 4; i++) {
			char[] name = new char[32];
			byte[] param = new byte[12];
			char[] option = new char[32];
			assertTrue(online.SetRecvOrder(name, param, 12, option, i));
			names[i] = text(name);
			assertArrayEquals(ints(3, 1, 20), param);
			assertEquals("opt", text(option));
		}
		assertEquals("たろう", names[online.GetID()]);
		// The other player is the next seat around the table of four. For example, ID 3 gives
		// (3+1)%4 = 0, which is returned as seat 1.
		int other = (online.GetID() + 1) % 4;
		assertNotEquals("", names[other]);
		assertNotEquals("たろう", names[other]);
		return other + 1;
	}

	private static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static byte[] ints(int... values) {
		// Each int takes four bytes, and only its low byte is set, at the last of the four
		// positions. For example, ints(3, 1, 20) gives 00 00 00 03 00 00 00 01 00 00 00 14. Values
		// above 255 are cut to their low byte.
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			b[i * 4 + 3] = (byte) values[i];
		}
		return b;
	}

	private static char[] buffer(String s, int size) {
		char[] c = new char[size];
		// Copies s into a zero-filled array of size chars; a string longer than size throws.
		s.getChars(0, s.length(), c, 0);
		return c;
	}

	private static String text(char[] c) {
		// Strips every NUL char, which is the padding left in the fixed-size arrays.
		return new String(c).replace("\0", "");
	}
}
