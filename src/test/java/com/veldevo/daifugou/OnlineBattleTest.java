/*
 * Online-battle tests. Each one taps the title, enters a name in the dialog that opens and waits
 * until the scene is the online game. It plays against the HTTP server ServerTest resets and the
 * online server started here, whose helpers make other seats chat, retire or close the session.
 * Every wait is a waitFor loop rather than a fixed frame count. Private fields of PrizeManager,
 * BsOnline and RankingView are read or written by reflection to reset or inspect state the app
 * keeps.
 */
package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ValroVel.BsOnline;
import standin.OnlineServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OnlineBattleTest extends ServerTest {

	private Game game;

	@Before
	public void startServers() throws Exception {
		OnlineServer.start();
		// the registered name is kept for the app's life; every test starts without one
		setField(PrizeManager.get(), "mNameRegistered", false);
	}

	@After
	public void stopServers() {
		if (game != null) {
			game.main.OnlineDisconnect();
		}
		OnlineServer.stop();
	}

	@Test
	public void anOnlineBattleAsksForANameRefusesAGuestNameAndFillsTheTable() {
		game = Game.start().signIn().closeBonus().tap(240, 550);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the name dialog", dialog.isShowing());

		// The server refuses ゲスト followed by digits, so the guest warning appears and the scene
		// stays at the title.
		enterName(dialog, "ゲスト123");
		game.frames(5);
		assertEquals(game.act.getString(R.string.name_warning_not_guest),
				((TextView) dialog.findViewById(R.id.nameWarning)).getText().toString());
		assertEquals("title", Main.sceneName());

		enterName(dialog, "たろう");
		waitFor("the online game", () -> "online game".equals(Main.sceneName()));
		assertFalse(dialog.isShowing());
		Main main = game.main;
		// m_OnlineNames is indexed by seat ID: this player's seat holds the entered name, and
		// every other seat must be filled too.
		assertEquals("たろう", main.m_OnlineNames[main.m_Online.GetID()]);
		for (String name : main.m_OnlineNames) {
			assertFalse(name.isEmpty());
		}
		assertEquals(1, Main._v[41]);
		assertTrue(main.pMe.m_pOnlineGame.bExistUserFlg);
	}

	@Test
	public void chatGoesToTheServerAndAReceivedMessageShowsOnlyWhenMessagesAreOn() {
		BsOnline online = onlineGame("はなこ");

		// よろこび → its third message
		RoboMenu menu = new RoboMenu(game.act);
		game.act.onPrepareOptionsMenu(menu);
		game.act.onOptionsItemSelected(menu.findItem(1));
		game.frames(2);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.act.getString(R.string.online_mes02_03), list.getListView().getAdapter().getItem(2));
		shadowOf(list).clickOnItem(2);
		waitFor("the message at the server", () -> "1+2".equals(OnlineServer.lastMessage()));
		assertEquals(-1, Main._v[27]);

		// other is the next seat as a number 1 to 4: ID 0 gives 2, ID 3 gives 1.
		int other = (online.GetID() + 1) % 4 + 1;
		// The first message is sent while Main._v[14] is 0 and the second while it is 1; exactly
		// one toast is expected in all, the second message's.
		Main._v[14] = 0;
		OnlineServer.say(other, "3+1");
		waitFor("the first message taken", () -> online.GetMessage_ok_Status() == 0);
		Main._v[14] = 1;
		OnlineServer.say(other, "3+0");
		waitFor("the second message shown", () -> ShadowToast.shownToastCount() > 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(game.act.getString(R.string.online_mes04_01), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void retireSendsQuitSavesResultFiveAndShowsTheRankingFromTheResultAnswer() throws Exception {
		BsOnline online = onlineGame("じろう");
		Main main = game.main;
		retire(online);
		assertNull(main.m_Online);
		assertEquals(-1, online.GetStatus());
		// The QUIT the server received must carry this BsOnline's LoginID, read by reflection.
		assertEquals("QUIT from this session", getField(online, "LoginID"), OnlineServer.lastQuit());
		assertEquals(5, main.pMe.m_pOnlineGame.m_VsData.nResult);
		// The record file's 8 bytes hold two ints, and the second is the retire result 5, the same
		// as nResult.
		byte[] record = new byte[8];
		assertEquals(0, BsFile.read(game.act, Main.RECORD_FILE, record, record.length));
		assertEquals(1, BsFile.byteToInt(record, 0));
		assertEquals(5, BsFile.byteToInt(record, 4));

		waitFor("the ranking result", () -> "result".equals(Main.sceneName()));
		// the only player with a record: 1000 - 50 for a retire, first of one
		assertEquals(950, getField(RankingView.get(), "rankPoint"));
		assertEquals(1000, getField(RankingView.get(), "rankPointBefore"));
		assertEquals(1, getField(RankingView.get(), "totalPlayer"));
		// The result scene must return to the title within 610 frames.
		game.frames(610);
		assertEquals("title", Main.sceneName());

		// a second retire: 900 is drawn in every place, with no digit left from 950
		game.tap(240, 550);
		waitFor("the second online game", () -> "online game".equals(Main.sceneName()));
		retire(main.m_Online);
		waitFor("the second ranking result", () -> "result".equals(Main.sceneName()));
		game.frames(RankingView.RESULT_STATE6 + 5);
		assertEquals(900, getField(RankingView.get(), "rankPoint"));
		int[] digits = (int[]) getField(RankingView.get(), "nRankPoint");
		// The second retire gives 1000 - 50 - 50 = 900; digits are stored ones first, so index 2
		// is the hundreds.
		assertEquals("900", "" + digits[2] + digits[1] + digits[0]);
	}

	/** Another player retires, then this player leaves with back and yes. */
	private void retire(BsOnline online) {
		Main main = game.main;
		// Here other is the next seat's index 0 to 3, and the server takes it as 1 to 4: ID 2
		// gives index 3 and retire(4).
		int other = (online.GetID() + 1) % 4;
		OnlineServer.retire(other + 1);
		// The wait needs both that seat's name and GetRetireNum reporting the same player's
		// number.
		waitFor("another player's RETIRE", () -> !main.m_OnlineNames[other].isEmpty()
				&& online.GetRetireNum() == other + 1);
		game.frames(1);
		assertTrue("the others still seated", main.pMe.m_pOnlineGame.bExistUserFlg);

		// Back opens a question whose positive button, clicked two frames later, leaves the
		// battle.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.frames(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.frames(2);
	}

	@Test
	public void theServerClosingTheSessionReturnsToTheTitle() {
		onlineGame("さぶろう");
		OnlineServer.close();
		waitFor("the title", () -> "title".equals(Main.sceneName()));
		assertNull(game.main.m_Online);
	}

	/** Starts an online battle from the title under the name and waits for the table. */
	private BsOnline onlineGame(String name) {
		game = Game.start().signIn().closeBonus().tap(240, 550);
		enterName(ShadowAlertDialog.getLatestAlertDialog(), name);
		waitFor("the online game", () -> "online game".equals(Main.sceneName()));
		return game.main.m_Online;
	}

	private void enterName(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.nameEdit)).setText(name);
		dialog.findViewById(R.id.set_code_button).performClick();
	}

	/** Frames with short sleeps (BsOnline and the HTTP requests run on their own threads), at most 5 s. */
	private void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked before any frame, so one already met costs no frame; the
		// deadline is checked before each frame.
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			game.frames(1);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void setField(Object o, String name, Object value) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so the field must be
		// declared there, not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static Object getField(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
