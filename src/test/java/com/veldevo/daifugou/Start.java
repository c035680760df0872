package com.veldevo.daifugou;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/**
 * The start command (README): launches daifugou under Robolectric, drives Main's frame loop with
 * the GL stand-in against the game servers' stand-in, and prints what the game shows, scene and
 * open dialog, each time it changes.
 * Not a test: `mvn -B test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

	@Test
	public void run() {
		GameServer.start();
		Game game = Game.start();
		String shown = "";
		for (int frame = 0; frame < 300; frame++) {
			game.frames(1);
			String now = "scene: " + Main.sceneName() + ", dialog: " + dialog();
			// Prints only when scene or dialog differs from the last line printed, so a steady
			// screen prints once.
			if (!now.equals(shown)) {
				System.out.println("frame " + frame + ": " + now);
				shown = now;
			}
		}
	}

	private static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog stays reachable after dismissal, so one no longer showing counts as
		// none.
		if (dialog == null || !dialog.isShowing()) {
			return "none";
		}
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// No message view, or an empty one, is reported as a custom view.
		return (message != null && message.length() > 0) ? message.getText().toString() : "(custom view)";
	}
}
