package com.veldevo.daifugou;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GL;

/**
 * Runs the game as a device would: daifugou under Robolectric, with Main's renderer driven frame
 * by frame through the GL stand-in, and the UI thread's posts run after each frame.
 */
final class Game {
	/**
	 * The renderer callbacks are called by hand, in the order a GL thread would call them:
	 * created, then changed, then one onDrawFrame per frame.
	 */
	final ActivityController<daifugou> controller;
	final daifugou act;
	final Main main;
	private final GL10 gl = GL.create();

	private Game(Intent intent) {
		controller = Robolectric.buildActivity(daifugou.class, intent).setup();
		act = controller.get();
		// Main must be the content view's first child, or this cast fails.
		main = (Main) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		main.onSurfaceCreated(gl, null);
		main.onSurfaceChanged(gl, main.getWidth(), main.getHeight());
		// Runs what the activity's start posted to the UI thread before any frame is drawn.
		idle();
	}

	static Game start() {
		return new Game(new Intent(Intent.ACTION_MAIN));
	}

	static Game start(Intent intent) {
		return new Game(intent);
	}

	/** Runs frames until the scene is reached, at most 300. */
	Game until(String scene) {
		// After 300 frames it returns without failing, so callers check the scene themselves.
		for (int i = 0; i < 300 && !scene.equals(Main.sceneName()); i++) {
			frames(1);
		}
		return this;
	}

	/**
	 * Runs frames until the title, as a new player would get there: the first start asks for a
	 * registration, and closing it plays free.
	 */
	Game signIn() {
		for (int i = 0; i < 300 && !"title".equals(Main.sceneName()); i++) {
			frames(1);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the registration dialog is closed, found by its Google Play button; any other
			// dialog is left showing for the test to check.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.googlewallet_button) != null) {
				dialog.findViewById(R.id.closeButton).performClick();
			}
		}
		return this;
	}

	/** Once the login bonus has opened, a tap that closes it, and the frames its closing takes. */
	Game closeBonus() {
		// The tap comes after the 15 frames of the bonus's opening.
		frames(15);
		tap(240, 400);
		// Stops after 30 frames even if the bonus is still shown.
		for (int i = 0; i < 30 && LoginBonusView.get().isShown(); i++) {
			frames(1);
		}
		return this;
	}

	/** Runs n frames, each a frame's time (16 ms) apart, so the servers' answers can arrive. */
	Game frames(int n) {
		for (int i = 0; i < n; i++) {
			main.onDrawFrame(gl);
			idle();
			try {
				// A real sleep, because the servers answer on their own threads; an interrupt
				// fails the test.
				Thread.sleep(16);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return this;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A player's tap at game coordinates (the test screen is the game's 480x800). */
	Game tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share the down time t, with the UP 50 ms later and a frame between them, so
		// the game sees them on separate frames.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(1);
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(2);
		return this;
	}
}
