/*
 * Drives a BsSingleDialog on a Robolectric activity. Its show and timed dismiss take effect only
 * as the test advances the main looper, which lets each test order a dismiss, a replacement and
 * the timers exactly.
 */
package com.veldevo.BsSDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BsSingleDialogTest {

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own activity and
	 * dialog.
	 */
	private final BsSingleDialog dialog = new BsSingleDialog(Robolectric.buildActivity(Activity.class).setup().get());

	private void show(String message, boolean autoDismiss, long millis) {
		dialog.showSimpleDialogWithListener("title", message, "OK", null, null, null,
				BsSingleDialog.SIMPLE_DIALOG_BUTTON_TYPE_OK, autoDismiss, millis);
	}

	@Test
	public void aDialogDismissedBeforeItsShowRanNeverAppears() {
		show("message", false, 0);
		// Dismiss comes before the looper has run the pending show.
		dialog.dismiss();
		assertFalse(dialog.isShowing());

		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// No AlertDialog was ever built, not just hidden.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anAutoDismissedDialogStaysItsOwnTimeWhenItReplacesAnother() {
		// First dialog at t=0 with a 1000 ms timer; second at t=500 with its own 1000 ms, due at
		// t=1500.
		show("first", true, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		show("second", true, 1000);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog second = dialog.getAlertDialog();

		// The first dialog's time is up, the second's is not.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(second.isShowing());

		// At t=1600 the second dialog's own time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(second.isShowing());
	}
}
