/*
 * Sign-in tests against the HTTP server ServerTest resets before each test. They cover a first
 * start and a restart, a start from a VIEW intent that carries a uid, news, and the cases that
 * halt sign-in: maintenance, a forced update and a server that is down. Server settings are
 * changed between runs. retryOnceTheServerIsBack brings a down server back up before answering the
 * retry question, so the retried sign-in can reach it.
 */
package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SignInTest extends ServerTest {

	@Test
	public void theFirstStartSignsInAndARestartKeepsTheUserWithoutASecondBonus() throws Exception {
		// The server keeps its users for the whole test, so the restart below signs in as the same
		// uid and, on the same day, gets no second login bonus.
		Game game = Game.start().signIn();
		String uid = BsTableGamesAuth3.get().getUID();
		String userId = BsTableGamesAuth3.get().getUserID();
		assertFalse(uid.isEmpty());
		assertTrue(LoginBonusView.get().isShown());
		// once its opening has run, the bonus is drawn at full size
		game.frames(15);
		// mScale is private, so it is read by reflection, and the check needs exactly 1.0.
		Field scale = LoginBonusView.class.getDeclaredField("mScale");
		scale.setAccessible(true);
		assertEquals(1.0f, scale.getFloat(LoginBonusView.get()), 0.0f);
		game.main.GetOptionDialog().show();
		assertEquals(userId, ((TextView) game.main.GetOptionDialog().findViewById(R.id.label_userid_core)).getText().toString());
		game.controller.pause().stop().destroy();

		Game.start().until("title");
		assertEquals(uid, BsTableGamesAuth3.get().getUID());
		assertEquals(userId, BsTableGamesAuth3.get().getUserID());
		assertFalse(LoginBonusView.get().isShown());
	}

	@Test
	public void aStartLinksIdSignsInAsThatUser() {
		Game first = Game.start().signIn();
		String uid = BsTableGamesAuth3.get().getUID();
		String userId = BsTableGamesAuth3.get().getUserID();
		first.controller.pause().stop().destroy();
		// The restart runs without the first run's auth2.dat and with the first uid as the
		// intent's login value, and it must still end at the title with the first user ID.
		first.act.deleteFile("auth2.dat");

		Game.start(new Intent(Intent.ACTION_VIEW, Uri.parse("daifugou://start?login=" + uid))).until("title");
		assertEquals(userId, BsTableGamesAuth3.get().getUserID());
	}

	@Test
	public void newsOpensTheNewsDialog() {
		GameServer.setNews(true);
		Game.start().signIn();
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(news.isShowing());
		assertTrue(news.findViewById(R.id.news_view) != null);
	}

	@Test
	public void maintenanceAndAForcedUpdateStopAtTheirMessage() {
		GameServer.setMaintenance(true);
		Game game = Game.start().signIn();
		// Maintenance keeps the scene at sign-in, and the message's positive button opens the
		// server's maintenance URL.
		assertEquals("sign-in", Main.sceneName());
		stopMessage().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.idle();
		assertEquals(BsTableGamesAuth3.get().getMaintenanceURL(), shadowOf(game.act).getNextStartedActivity().getDataString());
		game.controller.pause().stop().destroy();

		// The maintenance flag is turned off here, since GameServer.reset runs only before each
		// test.
		GameServer.setMaintenance(false);
		GameServer.setUpdate(true);
		game = Game.start().signIn();
		assertEquals("sign-in", Main.sceneName());
		stopMessage().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.idle();
		assertEquals(BsTableGamesAuth3.get().getUpdateURL(), shadowOf(game.act).getNextStartedActivity().getDataString());
	}

	@Test
	public void aServerThatIsDownAsksToRetryAndRetrySignsIn() {
		GameServer.setDown(true);
		Game game = Game.start().frames(10);
		retryOnceTheServerIsBack(game);
		assertFalse(BsTableGamesAuth3.get().getUID().isEmpty());
	}

	@Test
	public void aReceiptCheckThatCannotReachTheServerEndsAndTheRetrySignsInUnpaid() throws Exception {
		// a fresh start of the app on a device whose store holds a subscription
		Field instance = BsTableGamesAuth3.class.getDeclaredField("m_Instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PlayStore.setOwned(NewUserAuthConfig.SubscriptionItemName, "subs");
		try {
			GameServer.setDown(true);
			Game game = Game.start();
			// If no dialog appears within these 200 frames, retryOnceTheServerIsBack fails on its
			// null check.
			for (int i = 0; i < 200 && game.main.GetBsDialog().getAlertDialog() == null; i++) {
				game.frames(1);
			}
			retryOnceTheServerIsBack(game);
			// Because the server was down during the receipt check, the retried sign-in ends as a
			// free member despite the owned subscription.
			assertTrue(BsTableGamesAuth3.get().isFreeMember());
		} finally {
			PlayStore.reset();
			instance.set(null, null);
		}
	}

	/** Answers the question to retry the sign-in once the server is up again, until the title. */
	private static void retryOnceTheServerIsBack(Game game) {
		AlertDialog retry = game.main.GetBsDialog().getAlertDialog();
		assertNotNull("the question to retry", retry);
		assertEquals(game.act.getString(R.string.retry_message),
				((TextView) retry.findViewById(android.R.id.message)).getText().toString());

		// The server must be up before the click, or the retried sign-in would get 503 again.
		GameServer.setDown(false);
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.signIn();
		assertEquals("title", Main.sceneName());
	}

	private static AlertDialog stopMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
