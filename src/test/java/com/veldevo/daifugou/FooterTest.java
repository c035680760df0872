package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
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
	/**
	 * 480 game units in five 96-wide columns, centres 48 + 96k.
	 */
	static final int[] FIVE = { 48, 144, 240, 336, 432 };
	/**
	 * Four 120-wide columns, centres 60 + 120k.
	 */
	static final int[] FOUR = { 60, 180, 300, 420 };

	@Before
	public void setUp() {
		// Cleared so a tap from an earlier test cannot make the footer ignore this test's first
		// tap.
		FooterView.lFooterTouchTime = 0;
	}

	/** Taps an item; the footer ignores a press within a second of the last one, as a player waits. */
	static Game tapItem(Game game, int x) throws InterruptedException {
		// 100 ms past the one-second guard: a last tap 300 ms ago means sleeping 800 ms.
		long wait = FooterView.lFooterTouchTime + 1100 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		return game.tap(x, ROW);
	}

	/** The view of that id in the last showing dialog that has one. */
	static <T extends View> T shown(int id) {
		Dialog dialog = dialogWith(id);
		// null when no showing dialog holds the view.
		return (dialog != null) ? dialog.<T>findViewById(id) : null;
	}

	static Dialog dialogWith(int id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Newest first, so a dialog on top wins over an older one with the same id.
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
		// Cancel acts as back; idle lets the dismissal run.
		dialogWith(R.id.avatar_view).cancel();
		game.idle();
	}

	/** A member's start: the first start signs in, the server marks it paid, a restart reaches the title. */
	static Game startAsMember() {
		Game first = Game.start().signIn();
		// The first run's UID is marked paid; the member state shows on the restart.
		GameServer.setPaid(BsTableGamesAuth3.get().getUID());
		// The first activity is taken fully down before the second start.
		first.controller.pause().stop().destroy();
		return Game.start().until("title");
	}

	@Test
	public void aMembersItemsReachTheirScreens() throws Exception {
		Game game = startAsMember();
		// a member is asked once to edit the avatar; "don't show again" is kept with the settings
		waitFor(game, R.id.noButton).performClick();
		assertEquals(1, Main._v[16]);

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
	public void theAvatarQuestionComesBackOnTheTurnedScreen() throws Exception {
		Game game = startAsMember();
		waitFor(game, R.id.noButton);
		game.controller.recreate();
		game.idle();
		// the question is built anew on the turned screen, not on the one that is gone
		assertSame(game.controller.get(), shown(R.id.noButton).getContext());
	}

	@Test
	public void onAnAuDeviceTheFooterHasTheProfileAndTheHowTo() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// This network operator name makes the device an au one, with the four-item footer.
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
	public void theCatalogShowsItsEntriesAndOffersTheMarketForOneNotInstalled() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("KDDI");
		// startActivity then throws ActivityNotFoundException for an intent no installed activity
		// takes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Game game = Game.start().signIn().closeBonus();

		tapItem(game, FOUR[2]);
		// The catalog builds over several frames; at most 100 are run.
		for (int i = 0; i < 100 && dialogWith(R.id.gallery) == null; i++) {
			game.frames(1);
		}
		Gallery gallery = shown(R.id.gallery);
		assertEquals(5, gallery.getAdapter().getCount());
		ImageView downloaded = (ImageView) gallery.getAdapter().getView(4, null, gallery);
		assertNotNull(downloaded.getDrawable());

		gallery.setSelection(4);
		game.idle();
		shown(R.id.switcher).performClick();
		game.idle();
		// Accepts the offer to open the entry not installed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.idle();
		Dialog market = ShadowDialog.getLatestDialog();
		assertTrue(market.isShowing());
		assertTrue(((TextView) market.findViewById(android.R.id.message)).getText().toString().contains("マーケット"));
	}

	@Test
	public void aTakeoverCodeMovesTheFirstUserToAFreshInstallAndAWrongCodeIsRefused() throws Exception {
		Game first = Game.start().signIn().closeBonus();
		String firstUser = BsTableGamesAuth3.get().getUserID();
		issueCode(first, "abc123");
		String code = ((TextView) waitFor(first, R.id.takeoverCodeText)).getText().toString();
		// A code is exactly nine digits.
		assertTrue(code, code.matches("[0-9]{9}"));
		first.controller.pause().stop().destroy();

		// The second start must sign in as a new user, unlike the first.
		freshInstall(first);
		Game second = Game.start().signIn().closeBonus();
		assertNotEquals(firstUser, BsTableGamesAuth3.get().getUserID());

		// A code that was never issued must be refused with the error message.
		enterCode(second, "123456789", "abc123");
		assertTrue(((TextView) waitFor(second, R.id.messageText)).getText().toString().contains("正しくありません"));
		shown(R.id.close_button).performClick();

		enterCode(second, code, "abc123");
		assertEquals(firstUser, ((TextView) waitFor(second, R.id.afterUserIdText)).getText().toString());
		// "Before" shows the current user and "after" the first one.
		assertEquals(BsTableGamesAuth3.get().getUserID(), ((TextView) shown(R.id.beforeUserIdText)).getText().toString());
		shown(R.id.yes_button).performClick();
		((Button) waitFor(second, R.id.close_button)).performClick();
		// After the takeover the app signs in again and reaches the title as the first user.
		second.until("sign-in").until("title");
		assertEquals(firstUser, BsTableGamesAuth3.get().getUserID());
	}

	/** Asks for a takeover code under the password from the footer's takeover item. */
	private static void issueCode(Game game, String password) throws Exception {
		tapItem(game, FIVE[3]);
		shown(R.id.issue_code_button).performClick();
		// One frame between steps lets each next page come up.
		game.frames(1);
		shown(R.id.policy_agreement_button).performClick();
		game.frames(1);
		((EditText) shown(R.id.passwordEdit)).setText(password);
		shown(R.id.set_password_button).performClick();
	}

	/** Enters a takeover code and its password from the footer's takeover item. */
	private static void enterCode(Game game, String code, String password) throws Exception {
		tapItem(game, FIVE[3]);
		shown(R.id.enter_code_button).performClick();
		game.frames(1);
		((EditText) shown(R.id.takeoverCodeEdit)).setText(code);
		((EditText) shown(R.id.takeoverPasswordEdit)).setText(password);
		shown(R.id.enter_end_button).performClick();
	}

	/** Frames until a dialog shows the view, at most 100. */
	private static View waitFor(Game game, int id) {
		for (int i = 0; i < 100 && shown(id) == null; i++) {
			game.frames(1);
		}
		return shown(id);
	}

	/** Clears the app's data as a new install would have none, and the sign-in's memory of it. */
	private static void freshInstall(Game game) throws Exception {
		for (String file : game.act.fileList()) {
			game.act.deleteFile(file);
		}
		// Clearing the singleton keeps the old instance's user out of the second start.
		Field instance = BsTableGamesAuth3.class.getDeclaredField("m_Instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void anOpenPrizeAsksNameAndMailRefusesBadOnesThenEntersAndPostsThePrizePage() throws Exception {
		// The prize is opened on the server before the start, so the sign-in shows its form.
		GameServer.setPrize(true);
		Game game = Game.start().signIn();
		EditText name = (EditText) waitFor(game, R.id.nameEdit);
		EditText mail = shown(R.id.mailEdit);
		// A guest-style name and a mail with no domain suffix each get their own warning.
		name.setText("ゲスト123");
		mail.setText("taro@example");
		shown(R.id.set_code_button).performClick();
		assertEquals(game.act.getString(R.string.name_warning_not_guest), ((TextView) shown(R.id.nameWarning)).getText().toString());
		assertEquals(game.act.getString(R.string.mail_warning), ((TextView) shown(R.id.mailWarning)).getText().toString());

		name.setText("たろう");
		mail.setText("taro@example.com");
		shown(R.id.set_code_button).performClick();
		((Button) waitFor(game, R.id.close_button)).performClick();
		WebView page = null;
		for (int i = 0; i < 100 && page == null; i++) {
			game.frames(1);
			page = prizePage();
		}
		// the page is posted to url_prize_page; Robolectric's WebView keeps no record of a post
		assertNotNull(page);
	}

	/** The web view of the showing prize page dialog, if any. */
	private static WebView prizePage() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The first child of a showing dialog's content is its own view; hidden dialogs are
			// skipped.
			View content = dialog.isShowing() ? ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) : null;
			if (content instanceof WebView) {
				return (WebView) content;
			}
		}
		return null;
	}

	@Test
	public void aFreeMembersRegistrationAndLoginOpenTheirScreens() throws Exception {
		Game game = Game.start().signIn().closeBonus();
		tapItem(game, FIVE[1]);
		Intent login = shadowOf(game.act).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login activity takes its page from GlobalShar.
		assertEquals(game.act.getString(R.string.url_login), GlobalShar.getURL());

		tapItem(game, FIVE[0]);
		assertNotNull(shown(R.id.googlewallet_button));
		dialogWith(R.id.googlewallet_button).findViewById(R.id.closeButton).performClick();

		// the login page's bridge is for the app's own pages, not for a site a link leads to
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Another site is loaded in the same view without the "android" bridge; the app's sign-up
		// page gets it.
		client.shouldOverrideUrlLoading(web, "https://other.example/");
		assertEquals("https://other.example/", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getJavascriptInterface("android"));
		client.shouldOverrideUrlLoading(web, game.act.getString(R.string.url_signup));
		assertNotNull(shadowOf(web).getJavascriptInterface("android"));
	}

	@Test
	public void theTakeoverRefusesAShortPasswordWithItsWarning() throws Exception {
		Game game = Game.start().signIn().closeBonus();
		// Five characters is too short, so the takeover stays at SET_PASSWORD.
		issueCode(game, "abc12");
		game.frames(1);

		TextView warning = shown(R.id.passwordWarning);
		assertEquals(game.act.getString(R.string.text_password_warning), warning.getText().toString());
		assertEquals(Color.RED, warning.getCurrentTextColor());
		assertEquals(UserDataManager.TakeoverState.SET_PASSWORD, UserDataManager.get().getTakeoverState());
	}
}
