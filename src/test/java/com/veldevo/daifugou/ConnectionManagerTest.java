/*
 * Signs in through Game, then sends to url_prize_info and, inside the first answer's callback,
 * sends a second request. The test checks that the nested request is answered too, after the
 * first. It advances frames until both answers have come or the frame limit runs out.
 */
package com.veldevo.daifugou;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ConnectionManagerTest extends ServerTest {

	@Test
	public void aRequestSentFromAnAnswerGetsItsOwnAnswer() {
		Game game = Game.start().signIn();
		final String url = game.act.getString(R.string.url_prize_info);
		// Final so the anonymous listeners can capture it.
		final List<String> answers = new ArrayList<String>();
		ConnectionManager.get().sendData(url, "json={}", new ConnectionResponseListener() {
			@Override
			public void onComplete(byte[] data) {
				answers.add("first");
				// Sent while the manager is still delivering the first answer.
				ConnectionManager.get().sendData(url, "json={}", new ConnectionResponseListener() {
					@Override
					public void onComplete(byte[] data) {
						answers.add("second");
					}
					@Override
					public void onFailed(int code, String message) {
						answers.add("second failed");
					}
				});
			}
			@Override
			public void onFailed(int code, String message) {
				answers.add("first failed");
			}
		});
		// Stops early once two answers are in; at most 100 frames of about 16 ms each.
		for (int i = 0; i < 100 && answers.size() < 2; i++) {
			game.frames(1);
		}
		// A failure entry, or only one answer, makes the list differ.
		assertEquals(Arrays.asList("first", "second"), answers);
	}
}
