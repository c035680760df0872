/*
 * Shadows SoundPool so that its stop and unload calls are recorded in static lists. It then checks
 * that stopping a sound effect stops the stream it played on, and that releasing a sound unloads
 * its own sample only once.
 */
package com.veldevo.BsSDK;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import com.veldevo.daifugou.R;

/**
 * Robolectric's SoundPool numbers the loaded samples from 1 and gives every play stream 1; this
 * one also notes which streams are stopped and which samples unloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BsSoundManagerTest.NotingSoundPool.class)
public class BsSoundManagerTest {

	@Implements(SoundPool.class)
	public static class NotingSoundPool extends ShadowSoundPool {
		/**
		 * These lists are static, so calls from every pool instance land in the same list.
		 */
		static final List<Integer> stopped = new ArrayList<>();
		static final List<Integer> unloaded = new ArrayList<>();

		@Implementation
		protected void stop(int streamID) {
			// Records the call without calling super, so nothing else runs for stop.
			stopped.add(streamID);
		}

		@Implementation
		protected boolean unload(int soundID) {
			unloaded.add(soundID);
			// Always reports a successful unload.
			return true;
		}
	}

	@Test
	public void soundEffectsStopTheirStreamAndReleaseTheirOwnSample() {
		Context context = RuntimeEnvironment.getApplication();
		BsSoundManager.init(4);
		// Pool index 2 holds sample 1, pool index 5 sample 2.
		BsSound tum = BsSound.createSound(context, R.raw.tum, BsSound.TYPE_OGG, BsSound.PLAYTYPE_SE, 2);
		BsSound win = BsSound.createSound(context, R.raw.win, BsSound.TYPE_OGG, BsSound.PLAYTYPE_SE, 5);

		BsSoundManager.play(tum, 0, true);
		BsSoundManager.stopSE(tum);
		// The stream recorded is the one that play returned for tum.
		assertEquals(Arrays.asList(1), NotingSoundPool.stopped);

		win.release();
		// The second release adds nothing, so the list holds only win's sample 2, not tum's 1.
		win.release();
		assertEquals(Arrays.asList(2), NotingSoundPool.unloaded);
	}
}
