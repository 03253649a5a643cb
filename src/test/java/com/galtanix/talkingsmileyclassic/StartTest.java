/*
 * Checks the three ways a launch can end, each test starting with a fresh AppDriver. start(true)
 * keeps the activity running with commons_eula_accept stored, draws the yellow face, brings the
 * audio thread to listening, and lets the thread end after the activity is destroyed. start(false)
 * finishes the activity with the flag left unset. A subclass whose app_name string differs
 * finishes on its own.
 */
package com.galtanix.talkingsmileyclassic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.galtanix.talkingcommon.EmoticonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheSmileyAndListens() throws Exception {
		new AppDriver();
		ActivityController<TalkingSmileyClassicActivity> controller = AppDriver.start(true);
		TalkingSmileyClassicActivity activity = controller.get();
		assertFalse(activity.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("commons_eula_accept", false));

		EmoticonView smiley = (EmoticonView) activity.findViewById(R.id.smiley_view);
		Bitmap screen = AppDriver.screen(smiley);
		// Samples a third of the smiley's size above the bitmap's center. With size 300 on a
		// 600-high bitmap that is y = 200, which lies inside the face.
		int center = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2 - smiley.getSize() / 3);
		// face1's yellow
		assertTrue(Color.red(center) > 240 && Color.green(center) > 200 && Color.blue(center) < 80);
		assertTrue(smiley.getAudioThread().isAlive());
		// The thread is alive right after start, but listening is only asserted after
		// AppDriver.run(1500).
		AppDriver.run(1500);
		assertTrue(smiley.getAudioThread().isListening());
		controller.pause().stop().destroy();
		// join with a timeout returns without an error, so it is the assertion after it that
		// catches a thread still running 3 s after destroy.
		smiley.getAudioThread().join(3000);
		assertFalse(smiley.getAudioThread().isAlive());
	}

	@Test
	public void declineCloses() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(false).get();
		assertTrue(activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("commons_eula_accept", false));
	}

	/** The app under another name. */
	public static class RenamedActivity extends TalkingSmileyClassicActivity {
		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// The new Resources wraps the same assets, metrics and configuration. Only getString
			// for R.string.app_name answers differently, and every other lookup goes to the
			// superclass.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.app_name ? "Talking Smiley" : super.getString(id);
				}
			};
		}
	}

	@Test
	public void anotherNameFinishes() throws Exception {
		new AppDriver();
		// The activity is built with Robolectric directly rather than through AppDriver.start.
		TalkingSmileyClassicActivity activity = Robolectric.buildActivity(RenamedActivity.class).setup().get();
		assertTrue(activity.isFinishing());
	}
}
