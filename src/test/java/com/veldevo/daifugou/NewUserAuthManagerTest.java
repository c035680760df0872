/*
 * Each test runs the same initialization a game activity would on a plain Robolectric Activity and
 * waits for the start receipt check. Some tests then press the registration dialog's Google Play
 * button. The completed listener records which of its two callbacks the manager called. setUp
 * clears both the store and the static receipt field, so a test that wants an owned subscription
 * sets it up itself before start().
 */
package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.billing.data.BillingReceipt;
import com.veldevo.googleplay.billing.manager.BillingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import standin.PlayStore;

/**
 * The store check at start and the Google Play choice of the registration dialog, started as
 * daifugou.onCreate starts them, against the unpaid PlayStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserAuthManagerTest {

	private Activity activity;
	/**
	 * Written only by the listener: succeeded holds the receipt given to onSucceeded and failed
	 * turns true on onFailed; both keep their defaults if neither is called.
	 */
	private BillingReceipt succeeded;
	private boolean failed;

	private final OnGoogleBillingCompletedListener completed = new OnGoogleBillingCompletedListener() {
		@Override
		public void onSucceeded(BillingReceipt receipt) {
			succeeded = receipt;
		}
		@Override
		public void onFailed() {
			failed = true;
		}
	};

	@Before
	public void setUp() throws Exception {
		// The store and BsTableGamesAuth3's receipt are process-wide; start each test unpaid.
		PlayStore.reset();
		Field receipt = BsTableGamesAuth3.class.getDeclaredField("m_Receipt");
		receipt.setAccessible(true);
		receipt.set(null, "");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// As daifugou.onCreate, then until the store check has posted its answer.
	private void start() throws Exception {
		Handler handler = new Handler(Looper.getMainLooper());
		UserDataManager.get().initialize(activity, handler, 0x08);
		NewUserAuthManager.get().initialize(activity, handler, activity.getString(R.string.url_billing_notes_release));
		// Polls at most 200 times with 25 ms sleeps, about 5 s, idling the main looper each time
		// so answers posted to the handler run; a timeout does not fail here, the tests' own
		// assertions do.
		for (int i = 0; i < 200 && !NewUserAuthManager.get().isStartReceiptCheckFinished(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// The registration dialog's Google Play button.
	private void chooseGooglePlay() {
		// Shows the dialog and idles so it appears, then clicks Google Play and idles again so the
		// click's handling runs.
		NewUserAuthManager.get().showAuthDialog(null, completed, false);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.googlewallet_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startCheckFinishesWithNothingOwned() throws Exception {
		start();

		assertTrue(NewUserAuthManager.get().isStartReceiptCheckFinished());
		assertNull(BillingManager.get().getReceiptData());
		assertEquals("", BsTableGamesAuth3.get().getReceipt());
	}

	@Test
	public void googlePlayUnpaidPurchaseFailsAndKeepsCarrier() throws Exception {
		start();
		int carrier = BsTableGamesAuth3.get().getCarrierID();
		String receipt = BsTableGamesAuth3.get().getReceipt();

		chooseGooglePlay();
		// The purchase is expected to start an activity for result; its request code is the one
		// onActivityResult has to match.
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = new Intent();
		// PlayStore.answer fills data with the store's answer and returns its result code.
		int resultCode = PlayStore.answer(data);
		// Only the purchase's own result is taken, as daifugou.onActivityResult hands it on.
		assertFalse(NewUserAuthManager.get().onActivityResult(buy.requestCode + 1, resultCode, data));
		assertTrue(NewUserAuthManager.get().onActivityResult(buy.requestCode, resultCode, data));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(failed);
		assertNull(succeeded);
		// The failed purchase leaves the carrier ID and the receipt as the start check set them.
		assertEquals(carrier, BsTableGamesAuth3.get().getCarrierID());
		assertEquals(receipt, BsTableGamesAuth3.get().getReceipt());
	}

	@Test
	public void googlePlayOwnedSubscriptionSucceedsWithItsReceipt() throws Exception {
		String purchase = PlayStore.setOwned(NewUserAuthConfig.SubscriptionItemName, "subs");
		start();

		chooseGooglePlay();

		// With the subscription already owned, no purchase activity starts and onSucceeded runs
		// during chooseGooglePlay. The receipt's orderId must match the owned purchase, the
		// carrier ID becomes 23, and the kept receipt equals the receipt's JSON.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNotNull(succeeded);
		assertEquals(new JSONObject(purchase).getString("orderId"), new JSONObject(succeeded.toJsonString()).getString("orderId"));
		assertEquals(23, BsTableGamesAuth3.get().getCarrierID());
		assertEquals(succeeded.toJsonString(), BsTableGamesAuth3.get().getReceipt());
		assertFalse(failed);
	}
}
