/*
 * Writes a UUID through UserData twice and reads the provider's USERDATA table after each write.
 * The table must hold one row whose ID stays the same while its UUID changes, and a new UserData
 * initialized afterwards must read the second UUID.
 */
package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {

	@Test
	public void theUuidIsSharedThroughTheProviderAndASecondWriteUpdatesItsRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		List<String> apps = Collections.singletonList("com.veldevo.daifugou");
		UserData userData = new UserData();

		userData.setUUID(activity, "first-uuid", apps);
		long rowId = onlyRow(activity, "first-uuid");

		userData.setUUID(activity, "second-uuid", apps);
		assertEquals(rowId, onlyRow(activity, "second-uuid"));

		UserData restarted = new UserData();
		restarted.initialize(activity);
		assertEquals("second-uuid", restarted.getUUID());
	}

	private static long onlyRow(Activity activity, String uuid) {
		Cursor c = activity.getContentResolver().query(
				ShareProvider.USERDATA.CONTENT_URI, null, null, null, null);
		// The cursor is closed in finally, so it is released even when an assertion fails.
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(uuid, c.getString(c.getColumnIndexOrThrow(ShareProvider.USERDATA.Columns.UUID)));
			return c.getLong(c.getColumnIndexOrThrow(ShareProvider.USERDATA.Columns.ID));
		} finally {
			c.close();
		}
	}
}
