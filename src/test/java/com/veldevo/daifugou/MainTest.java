/*
 * Robolectric tests of the title and practice scenes. Each test starts a Game against the HTTP
 * server that ServerTest resets before every test. It then drives the game through menus, dialogs
 * and key events, and checks the music, the kept option settings and the dialog each choice shows.
 * The helpers share one pattern: a freshly prepared menu picks an item by ID and a frame runs, and
 * a dialog's message is read only after asserting that the dialog is showing.
 */
package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MainTest extends ServerTest {

	@Test
	public void theStartReachesTheTitleWhereItsMusicPlaysUntilPause() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every source gets an empty MediaInfo, so the shadow players can prepare and start with
		// no real file; the create listener records each player the game makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Game game = Game.start().signIn().frames(1);
		// Exactly one player exists after sign-in and one frame, and it is already playing; pause
		// must stop that same player.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		game.controller.pause();
		assertFalse(players.get(0).isPlaying());
	}

	@Test
	public void theOptionSettingsSurviveARestart() {
		Game game = Game.start().signIn();
		AlertDialog option = openOption(game);
		option.findViewById(R.id.vibration_button).performClick();
		option.findViewById(R.id.effect_button).performClick();
		option.findViewById(R.id.autopass_button).performClick();
		option.findViewById(R.id.ol_message_button).performClick();
		((RadioButton) option.findViewById(R.id.wall_radio3)).setChecked(true);
		((RadioButton) option.findViewById(R.id.controll_radio2)).setChecked(true);
		// The first activity is run down to destroy before the second one starts, and the checks
		// after the restart expect six slots of Main._v and two radio buttons to hold the choices
		// made here.
		game.controller.pause().stop().destroy();

		Game restarted = Game.start().signIn();
		assertEquals(1, Main._v[12]);
		assertEquals(1, Main._v[17]);
		assertEquals(1, Main._v[20]);
		assertEquals(0, Main._v[14]);
		assertEquals(2, Main._v[18]);
		assertEquals(1, Main._v[19]);
		AlertDialog shown = openOption(restarted);
		assertTrue(((RadioButton) shown.findViewById(R.id.wall_radio3)).isChecked());
		assertTrue(((RadioButton) shown.findViewById(R.id.controll_radio2)).isChecked());
	}

	@Test
	public void aVolumeKeyMovesTheBarAndTheSoundSetting() {
		Game game = Game.start().signIn();
		AudioManager audio = (AudioManager) game.act.getSystemService(Context.AUDIO_SERVICE);
		// Volume 1 on the music stream is the starting point: one volume-down press must take both
		// the seek bar and Main._v[10] to 0, and one volume-up press must take both back to 1.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		AlertDialog option = openOption(game);

		game.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, ((SeekBar) option.findViewById(R.id.volume_seek_bar)).getProgress());
		assertEquals(0, Main._v[10]);

		game.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, ((SeekBar) option.findViewById(R.id.volume_seek_bar)).getProgress());
		assertEquals(1, Main._v[10]);
	}

	@Test
	public void theTitleMenuOpensTheOptionsTheHelpAndTheSiteWithTheUid() {
		Game game = Game.start().signIn();
		assertTrue(openOption(game).isShowing());
		game.main.closeOptionDialog();

		// On the title, menu items 0, 1 and 2 open the options, the help text and the site; the
		// site's intent carries the signed-in UID as its query value.
		select(game, 1);
		assertEquals(game.act.getString(R.string.help_rule), shownMessage(game.main.GetBsDialog().getAlertDialog()));
		game.main.GetBsDialog().dismiss();

		select(game, 2);
		assertEquals("https://games-portal.example/android/?uid=" + BsTableGamesAuth3.get().getUID(),
				shadowOf(game.act).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePracticeGameChecksTheRulesAndGoesBackToTheTitleOnlyOnYes() {
		// The bonus view is closed before the tap at (240, 450), which the next line expects to
		// start the practice game.
		Game game = Game.start().signIn().closeBonus().tap(240, 450);
		assertEquals("practice game", Main.sceneName());

		select(game, 1);
		assertEquals(game.act.getString(R.string.help_rule), shownMessage(game.main.GetBsDialog().getAlertDialog()));
		game.main.GetBsDialog().getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.frames(2);

		select(game, 2);
		// A no to menu item 2's question keeps the practice game; only the back key's question
		// answered yes leads to the title.
		answer(game, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("practice game", Main.sceneName());

		game.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.frames(1);
		assertEquals(game.act.getString(R.string.backtitle_message), shownMessage(game.main.GetBsDialog().getAlertDialog()));
		answer(game, DialogInterface.BUTTON_POSITIVE);
		assertEquals("title", Main.sceneName());
	}

	@Test
	public void theHowToDialogOpensFromTheOptions() {
		Game game = Game.start().signIn();
		openOption(game).findViewById(R.id.howto_button).performClick();
		game.idle();
		assertEquals(game.act.getString(R.string.howtoplay), shownMessage(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void turningOnTheEffectOrAutoPassExplainsIt() {
		Game game = Game.start().signIn();
		AlertDialog option = openOption(game);
		option.findViewById(R.id.effect_button).performClick();
		// After the second click on the effect button, the latest dialog must be the effect help;
		// the auto-pass button needs only one click for its help.
		option.findViewById(R.id.effect_button).performClick();
		game.idle();
		assertEquals(game.act.getString(R.string.effect_help), shownMessage(ShadowAlertDialog.getLatestAlertDialog()));

		option.findViewById(R.id.autopass_button).performClick();
		game.idle();
		assertEquals(game.act.getString(R.string.autopass_help), shownMessage(ShadowAlertDialog.getLatestAlertDialog()));
	}

	private static AlertDialog openOption(Game game) {
		select(game, 0);
		return game.main.GetOptionDialog();
	}

	/** Picks an item of the option menu the activity builds for the scene. */
	private static void select(Game game, int itemId) {
		// A new menu on each call lets onPrepareOptionsMenu fill it for the current scene, so item
		// 2 opens the site on the title but asks a question in the practice game.
		RoboMenu menu = new RoboMenu(game.act);
		game.act.onPrepareOptionsMenu(menu);
		game.act.onOptionsItemSelected(menu.findItem(itemId));
		game.frames(1);
	}

	private static void answer(Game game, int button) {
		// Two frames after the click let the answer's scene change show before the next check.
		game.main.GetBsDialog().getAlertDialog().getButton(button).performClick();
		game.frames(2);
	}

	private static String shownMessage(AlertDialog dialog) {
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
