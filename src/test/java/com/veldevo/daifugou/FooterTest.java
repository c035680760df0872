package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/**
 * The title's footer: a player's tap on an item reaches its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class FooterTest extends ServerTest {
	/** The footer's row (game coordinates) and its five and four item columns. */
	static final int ROW = 769;
	static final int[] FIVE = { 48, 144, 240, 336, 432 };
	static final int[] FOUR = { 60, 180, 300, 420 };

	@Before
	public void setUp() {
		FooterView.lFooterTouchTime = 0;
	}

	/** Taps an item; the footer ignores a press within a second of the last one, as a player waits. */
	static Game tapItem(Game game, int x) throws InterruptedException {
		long wait = FooterView.lFooterTouchTime + 1100 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		return game.tap(x, ROW);
	}

	/** The view of that id in the last showing dialog that has one. */
	static <T extends View> T shown(int id) {
		Dialog dialog = dialogWith(id);
		return (dialog != null) ? dialog.<T>findViewById(id) : null;
	}

	static Dialog dialogWith(int id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** Checks the avatar editor shows its page, then closes it with back as a player would. */
	static void assertEditorShown(Game game) {
		WebView editor = shown(R.id.avatar_view);
		assertEquals(game.act.getString(R.string.url_avtdl), shadowOf(editor).getLastLoadedUrl());
		dialogWith(R.id.avatar_view).cancel();
		game.idle();
	}

	@Test
	public void aMembersItemsReachTheirScreens() throws Exception {
		Game first = Game.start().signIn();
		GameServer.setPaid(BsTableGamesAuth3.get().getUID());
		first.controller.pause().stop().destroy();
		Game game = Game.start().until("title");

		tapItem(game, FIVE[4]);
		assertTrue(game.main.GetOptionDialog().isShowing());

		tapItem(game, FIVE[3]);
		Intent site = shadowOf(game.act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(game.act.getString(R.string.url_sitetop), site.getDataString());

		tapItem(game, FIVE[1]);
		assertNotNull(shown(R.id.issue_code_button));
		assertEquals(UserDataManager.TakeoverState.SELECT, UserDataManager.get().getTakeoverState());

		tapItem(game, FIVE[0]);
		assertEditorShown(game);
	}

	@Test
	public void onAnAuDeviceTheFooterHasTheProfileAndTheHowTo() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("KDDI");
		Game game = Game.start().signIn().closeBonus();

		tapItem(game, FOUR[1]);
		Dialog howto = ShadowDialog.getLatestDialog();
		assertEquals(game.act.getString(R.string.howtoplay),
				((TextView) howto.findViewById(android.R.id.message)).getText().toString());

		// a free member's profile: the avatar is for members only
		tapItem(game, FOUR[0]);
		Dialog invalid = ShadowDialog.getLatestDialog();
		assertTrue(invalid.isShowing());
		assertEquals(game.act.getString(R.string.avatar_invalid_dialog_message),
				((TextView) invalid.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aFreeMembersLoginOpensTheLoginPage() throws Exception {
		Game game = Game.start().signIn().closeBonus();
		tapItem(game, FIVE[1]);
		Intent login = shadowOf(game.act).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(game.act.getString(R.string.url_login), GlobalShar.getURL());
	}

	@Test
	public void theTakeoverRefusesAShortPasswordWithItsWarning() throws Exception {
		Game game = Game.start().signIn().closeBonus();
		tapItem(game, FIVE[3]);
		shown(R.id.issue_code_button).performClick();
		game.frames(1);
		shown(R.id.policy_agreement_button).performClick();
		game.frames(1);
		((EditText) shown(R.id.passwordEdit)).setText("abc12");
		shown(R.id.set_password_button).performClick();
		game.frames(1);

		TextView warning = shown(R.id.passwordWarning);
		assertEquals(game.act.getString(R.string.text_password_warning), warning.getText().toString());
		assertEquals(Color.RED, warning.getCurrentTextColor());
		assertEquals(UserDataManager.TakeoverState.SET_PASSWORD, UserDataManager.get().getTakeoverState());
	}
}
