/*
 * Tests how the smiley's parts change. One test sends touch events to the running activity's
 * EmoticonView, then reads the drawable's part indices and asks the SoundPool shadow which sound
 * played. The other tests step a 200-sized SmileyDrawable directly with nextPart and previousPart,
 * and compare pixels drawn into fresh bitmaps. Parts are indexed face, eyes, mouth, and index 20
 * is the "eyes21" of the comments.
 */
package com.galtanix.talkingsmileyclassic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galtanix.talkingcommon.EmoticonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

	@Test
	public void swipeOnTheEyesBandStepsTheEyesAndPlaysTheSwipeSound() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		EmoticonView view = (EmoticonView) activity.findViewById(R.id.smiley_view);
		// Finds the eyes band: the smiley square is centered vertically and the band is 0.35 of
		// the size down. With height 600 and size 400 that is 100 + 140 = 240.
		float y = (view.getHeight() - view.getSize()) / 2f + view.getSize() * 0.35f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		// The swipe runs 200 px to the left with a 10 px drift, and it moves only the eyes, from 0
		// to 2.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + 10, 0));
		assertArrayEquals(new int[] {0, 2, 0}, view.getDrawable().getParts());
		// soundPlayer and its soundPool are private, so they are read by reflection.
		SoundPool pool = (SoundPool) org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(activity, "soundPlayer"), "soundPool");
		assertTrue(((ShadowSoundPool) Shadow.extract(pool)).wasResourcePlayed(R.raw.swipe));
	}

	private SmileyDrawable drawable() {
		SmileyDrawable drawable = new SmileyDrawable(RuntimeEnvironment.getApplication());
		drawable.setSize(200);
		return drawable;
	}

	@Test
	public void stepsSkipEmptySlotsAndWrapBothWays() {
		SmileyDrawable drawable = drawable();
		// Stepping back from 0 wraps each slot to its last filled index.
		drawable.previousPart(0);
		drawable.previousPart(1);
		drawable.previousPart(2);
		assertArrayEquals(new int[] {8, 42, 38}, drawable.getParts());
		drawable.nextPart(0);
		drawable.nextPart(1);
		drawable.nextPart(2);
		drawable.nextPart(2);
		// The mouth steps 38 → 0 → 2, skipping empty slot 1, while the face and eyes wrap forward
		// to 0.
		assertArrayEquals(new int[] {0, 0, 2}, drawable.getParts());
	}

	private int pixel(SmileyDrawable drawable, int x, int y) {
		// A fresh bitmap on each call keeps an earlier drawing from showing through.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		drawable.draw(new Canvas(bitmap), false);
		return bitmap.getPixel(x, y);
	}

	@Test
	public void onlyTheFourthFaceHasTheRing() {
		SmileyDrawable drawable = drawable();
		int face = pixel(drawable, 100, 10);
		drawable.setParts(3, 0, 0);
		int ring = pixel(drawable, 100, 10);
		assertNotEquals(face, ring);
		// Three steps back from face 3 return to face 0, whose top-center pixel must match the
		// plain face again.
		drawable.previousPart(0);
		drawable.previousPart(0);
		drawable.previousPart(0);
		assertEquals(face, pixel(drawable, 100, 10));
	}

	@Test
	public void eyesStayAboveTheMouth() {
		SmileyDrawable drawable = drawable();
		// Row 44 of 200 is 0.22 of the size. It lies between 0.21 and 0.23, so it changes only if
		// the eyes start at 0.21.
		int face = pixel(drawable, 100, 44);
		// eyes21 at 0.23 would reach 0.52 of the size, below mouth35's top at 0.50, so they start
		// at 0.21 instead
		drawable.setParts(0, 20, 34);
		assertNotEquals(face, pixel(drawable, 100, 44));
	}
}
