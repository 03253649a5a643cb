/*
 * Tests for drawing on the smiley and for the colour picker, colour helpers, stroke paths and
 * paint effects. The first test drives the app end to end: it picks a colour from the picker's
 * history, draws a stroke by touch events, counts that colour on a rendered screen, then undoes
 * the stroke. The rest drive the picker dialog on a bare activity, or test the helper classes
 * directly.
 */
package com.galtanix.talkingsmileyclassic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galtanix.commons.colorpicker.ColorPickerDialog;
import com.galtanix.commons.colorpicker.ColorUtils;
import com.galtanix.talkingcommon.EmoticonView;
import com.galtanix.talkingcommon.graphics.PaintEffects;
import com.galtanix.talkingcommon.graphics.SerializablePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {

	/** The dialog's buttons: the ten history swatches, then OK. */
	private static java.util.List<Button> buttons(View view, java.util.List<Button> buttons) {
		// The view is checked before its children, so buttons come out in layout order.
		if (view instanceof Button)
			buttons.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				buttons(((ViewGroup) view).getChildAt(i), buttons);
		return buttons;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are the same instant, and the meta state is 0.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static int countColor(View view, int color) {
		// Only every second pixel in each direction is checked, so counts are about a quarter of
		// the painted area.
		Bitmap screen = AppDriver.screen(view);
		int count = 0;
		for (int x = 0; x < screen.getWidth(); x += 2)
			for (int y = 0; y < screen.getHeight(); y += 2)
				if (screen.getPixel(x, y) == color)
					count++;
		return count;
	}

	@Test
	public void strokeInThePickedColourShowsAndUndoRemovesIt() throws Exception {
		// The driver fakes the microphone and stops the audio thread of any app started earlier.
		new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		EmoticonView view = (EmoticonView) activity.findViewById(R.id.smiley_view);
		activity.findViewById(R.id.draw_button).performClick();
		// Stored before the picker opens, so the first history swatch is blue; that swatch and
		// then OK (index 10) make blue the drawing colour.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("color_picker_history0", Color.BLUE).commit();
		activity.findViewById(R.id.color_button).performClick();
		java.util.List<Button> buttons = buttons(ShadowDialog.getLatestDialog().findViewById(android.R.id.content),
				new java.util.ArrayList<Button>());
		buttons.get(0).performClick();
		buttons.get(10).performClick();
		assertEquals(Color.BLUE, PreferenceManager.getDefaultSharedPreferences(activity).getInt("color", 0));

		// One stroke from (100, 100) through (150, 120) to (200, 140) in view pixels.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 150, 120);
		touch(view, MotionEvent.ACTION_UP, 200, 140);
		assertTrue(countColor(view, Color.BLUE) > 20);
		assertTrue(activity.findViewById(R.id.undo_button).isEnabled());
		// Undoing the only stroke clears every blue pixel and disables undo.
		activity.findViewById(R.id.undo_button).performClick();
		assertEquals(0, countColor(view, Color.BLUE));
		assertFalse(activity.findViewById(R.id.undo_button).isEnabled());
	}

	@Test
	public void hsvRoundTripAndContrast() {
		// The hue comes from hueOf and the other two from toHsv, and together they must rebuild
		// the same int.
		int color = Color.rgb(200, 40, 90);
		float[] hsv = ColorUtils.toHsv(color, new float[3]);
		assertEquals(color, ColorUtils.fromHsv(ColorUtils.hueOf(color), hsv[1], hsv[2]));
		// Contrast is black on light yellow and white on dark blue.
		assertEquals(Color.BLACK, ColorUtils.contrastColor(Color.YELLOW));
		assertEquals(Color.WHITE, ColorUtils.contrastColor(Color.BLUE));
	}

	private int[] pickAndReadHistory(Activity activity, int color) {
		// Empty title and a listener that ignores the result; pressing OK (button 10) is what
		// writes the history.
		ColorPickerDialog dialog = new ColorPickerDialog(activity, "", selected -> { }, color);
		dialog.show();
		buttons(dialog.findViewById(android.R.id.content), new java.util.ArrayList<Button>()).get(10).performClick();
		int[] history = new int[10];
		for (int i = 0; i < 10; i++)
			history[i] = PreferenceManager.getDefaultSharedPreferences(activity).getInt("color_picker_history" + i, 0);
		return history;
	}

	@Test
	public void historyPutsThePickFirstOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The ten history slots hold 101 to 110, the A to J of the comment below.
		for (int i = 0; i < 10; i++)
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("color_picker_history" + i, 101 + i).commit();
		// Picking C again: C, A, B, D..I, and J stays in the last slot
		assertArrayEquals(new int[] {103, 101, 102, 104, 105, 106, 107, 108, 109, 110}, pickAndReadHistory(activity, 103));
		// A colour not yet in the history goes first, and the rest move down one, dropping 110
		// from the last slot.
		assertArrayEquals(new int[] {99, 103, 101, 102, 104, 105, 106, 107, 108, 109}, pickAndReadHistory(activity, 99));
	}

	@Test
	public void triangleShowsTheColourThatATouchPicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] picked = new int[1];
		ColorPickerDialog dialog = new ColorPickerDialog(activity, "", selected -> picked[0] = selected, Color.RED);
		dialog.show();
		AppDriver.idle();
		// The colour wheel is the first child of the content's first child.
		View wheel = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// r is 95% of half the wheel's width; the touch point is set off from the centre by r/5 to
		// the left and 3r/10 downwards.
		int r = (int) (wheel.getWidth() * 0.95f / 2);
		// The column at a quarter saturation, near its lower end
		int x = wheel.getWidth() / 2 - r / 5, y = wheel.getWidth() / 2 + r * 3 / 10;
		// The colour is read from a rendering made before the touch; red and green must then match
		// the pick within 4 each.
		int shown = AppDriver.screen(wheel).getPixel(x, y);
		touch(wheel, MotionEvent.ACTION_DOWN, x, y);
		buttons(dialog.findViewById(android.R.id.content), new java.util.ArrayList<Button>()).get(10).performClick();
		assertEquals(Color.red(picked[0]), Color.red(shown), 4);
		assertEquals(Color.green(picked[0]), Color.green(shown), 4);
	}

	@Test
	public void pathSurvivesSerializationAndRescales() throws Exception {
		SerializablePath path = new SerializablePath();
		// A move and one quadratic segment; the bounds include the control point (30, 40), giving
		// (10, 20)-(50, 60).
		path.reset();
		path.moveTo(10, 20);
		path.quadTo(30, 40, 50, 60);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(path);
		SerializablePath copy = (SerializablePath) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		RectF bounds = new RectF();
		copy.computeBounds(bounds, true);
		assertEquals(new RectF(10, 20, 50, 60), bounds);
		assertEquals(path.hashCode(), copy.hashCode());
		// rescale(2) doubles every coordinate: (10, 20)-(50, 60) becomes (20, 40)-(100, 120).
		copy.rescale(2);
		copy.computeBounds(bounds, true);
		assertEquals(new RectF(20, 40, 100, 120), bounds);
	}

	@Test
	public void eachEffectPaintsDifferently() {
		// There is one effect id for each entry in the effects array.
		int effects = Robolectric.buildActivity(Activity.class).get().getResources().getStringArray(R.array.draw_effects).length;
		HashSet<String> paints = new HashSet<String>();
		for (int i = 0; i < effects; i++) {
			Paint paint = new Paint();
			// With width 6, the dash is 12 on and 12 off, the glow blurs by 6 and the emboss by 3.
			paint.setStrokeWidth(6);
			PaintEffects.applyEffect(paint, i);
			// The set ends up as large as the effect count only if every id yields a different
			// path effect and mask filter pair.
			paints.add(paint.getPathEffect() + "/" + paint.getMaskFilter());
		}
		assertEquals(effects, paints.size());
	}
}
