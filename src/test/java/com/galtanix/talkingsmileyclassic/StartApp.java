/*
 * Runs the app under Robolectric for a set span of wall-clock time, driven by system properties.
 * It first writes pref.* properties into the default shared preferences, then starts the activity.
 * Inside a loop it hands the WAV voice to the driver once and fires each scripted action when its
 * time has passed, pumping AppDriver.run(20) between checks. Afterwards it renders the decor view
 * to target/screen.png, wraps the driver's played bytes in a WAV header and copies the files in
 * DialogHelper's folder to target/sdcard. act carries out one action on the activity or the latest
 * dialog, collect finds views by class, and readWav and writeWav convert between WAV files and
 * 16-bit samples.
 */
package com.galtanix.talkingsmileyclassic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

/**
 * Starts the app as a user opens it (README): mvn test -Dtest=StartApp -Dvoice=speech.wav
 * -Dseconds=10 [-Dvoice.at=1] [-Dpref.KEY=VALUE ...] [-Ddo="SECONDS:ACTION:ARGUMENT,..."].
 * Actions: click:VIEW_ID, menu:ITEM_ID, item:INDEX (a list dialog's row), button:-1|-2 (a
 * dialog's positive or negative button), dbutton:INDEX (the open dialog's INDEXth Button), swipe:X1/Y1/X2/Y2 (fractions of the smiley view, a tap
 * when both points are the same). Writes target/screen.png and target/played.wav, and copies the files the app wrote to the
 * SD card to target/sdcard.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppDriver driver = new AppDriver();
		android.content.SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
		// The five-character "pref." prefix is cut to get the preference key. Only the exact
		// values "true" and "false" become booleans, and everything else is stored as a string, so
		// -Dpref.pitch=2 stores the string "2".
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			String key = e.getKey().toString();
			if (key.startsWith("pref.")) {
				String value = e.getValue().toString();
				if (value.equals("true") || value.equals("false"))
					prefs.putBoolean(key.substring(5), Boolean.parseBoolean(value));
				else
					prefs.putString(key.substring(5), value);
			}
		}
		// commit writes the preferences before AppDriver.start on the next line creates the
		// activity.
		prefs.commit();
		Activity activity = AppDriver.start(true).get();
		// An absent or empty voice property gives zero samples, and speak is still called once
		// with that empty array.
		short[] voice = System.getProperty("voice", "").isEmpty() ? new short[0] : readWav(new File(System.getProperty("voice")));
		double voiceAt = Double.parseDouble(System.getProperty("voice.at", "1"));
		// Actions must be listed in time order. The inner loop stops at the first action that is
		// not yet due, so in "2:click:a,1:click:b" the second action waits until the first fires
		// at 2 s.
		String[] actions = System.getProperty("do", "").isEmpty() ? new String[0] : System.getProperty("do").split(",");
		long start = System.currentTimeMillis();
		// seconds may be fractional: 2.5 gives an end 2500 ms after start.
		long end = start + (long) (Double.parseDouble(System.getProperty("seconds", "10")) * 1000);
		boolean spoken = false;
		int next = 0;
		while (System.currentTimeMillis() < end) {
			double now = (System.currentTimeMillis() - start) / 1000.0;
			if (!spoken && now >= voiceAt) {
				driver.speak(voice);
				spoken = true;
			}
			// Every action that has come due since the last pass runs in this pass, in list order.
			while (next < actions.length && Double.parseDouble(actions[next].split(":")[0]) <= now)
				act(activity, actions[next++]);
			AppDriver.run(20);
		}
		Bitmap screen = AppDriver.screen(activity.getWindow().getDecorView());
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The played bytes are taken as 16-bit mono samples, which is also why the sample count
		// printed below is size / 2.
		writeWav(new File("target/played.wav"), driver.played.toByteArray());
		// What the app wrote to the SD card
		File[] written = com.galtanix.talkingcommon.DialogHelper.getFolder().listFiles();
		new File("target/sdcard").mkdirs();
		// listFiles gives null when the folder cannot be listed, and that case copies nothing.
		for (File file : written == null ? new File[0] : written)
			Files.copy(file.toPath(), new File("target/sdcard", file.getName()).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.out.println("StartApp: wrote target/screen.png and target/played.wav ("
				+ driver.played.size() / 2 + " samples played)");
	}

	/**
	 * The action text is split on ':' into time, kind and an optional argument, so an argument
	 * cannot itself contain ':'. The dialog is read before the kind is known, so for click and
	 * menu actions it may be null and is not used.
	 */
	private static void act(Activity activity, String action) {
		String[] parts = action.split(":");
		System.out.println("StartApp: " + action);
		String kind = parts[1];
		String arg = parts.length > 2 ? parts[2] : "";
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (kind.equals("click")) {
			// arg is a resource id name looked up in the app's package, such as record_button.
			activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName())).performClick();
		} else if (kind.equals("menu")) {
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()));
		} else if (kind.equals("item") && dialog instanceof AlertDialog) {
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(arg));
		} else if (kind.equals("item") || kind.equals("dbutton")) {
			java.util.ArrayList<View> views = new java.util.ArrayList<View>();
			collect(dialog.getWindow().getDecorView(), kind.equals("item") ? android.widget.ListView.class : android.widget.Button.class, views);
			View view = views.get(kind.equals("item") ? 0 : Integer.parseInt(arg));
			if (view instanceof android.widget.ListView)
				((android.widget.ListView) view).performItemClick(null, Integer.parseInt(arg), 0);
			else
				view.performClick();
		} else if (kind.equals("button")) {
			((AlertDialog) dialog).getButton(Integer.parseInt(arg)).performClick();
		} else if (kind.equals("swipe")) {
			View view = activity.findViewById(R.id.smiley_view);
			String[] p = arg.split("/");
			// The coordinates are fractions of the smiley view. On a 400×300 view,
			// 0.5/0.5/0.25/0.5 runs from (200,150) to (100,150).
			float x1 = Float.parseFloat(p[0]) * view.getWidth(), y1 = Float.parseFloat(p[1]) * view.getHeight();
			float x2 = Float.parseFloat(p[2]) * view.getWidth(), y2 = Float.parseFloat(p[3]) * view.getHeight();
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
			// Five MOVE events follow at 20 ms steps along the straight line, and UP comes at 120
			// ms. From x 200 to 100, the moves fall at 180, 160, 140, 120 and 100.
			for (int i = 1; i <= 5; i++)
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
						x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
		}
	}

	/**
	 * Walks the tree depth-first with each parent before its children, which fixes the indices
	 * that dbutton counts in.
	 */
	private static void collect(View view, Class<?> type, java.util.List<View> views) {
		if (type.isInstance(view))
			views.add(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), type, views);
	}

	/** The samples of a 16-bit mono WAV file at 22050 Hz. */
	static short[] readWav(File file) throws Exception {
		// Chunks start after the 12-byte RIFF header. Each chunk has an 8-byte id and size, and
		// odd sizes carry one pad byte, so a 9-byte chunk advances pos by 18.
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int pos = 12;
		while (pos + 8 <= wav.limit()) {
			String id = new String(wav.array(), pos, 4, "US-ASCII");
			int size = wav.getInt(pos + 4);
			// The fmt fields checked are the channel count (offset 10), the sample rate (offset
			// 12) and the bits per sample (offset 22). Only a fmt chunk met before the data chunk
			// is checked.
			if (id.equals("fmt ") && (wav.getShort(pos + 10) != 1 || wav.getInt(pos + 12) != AppDriver.RATE
					|| wav.getShort(pos + 22) != 16))
				throw new IllegalArgumentException("The voice must be 16-bit mono at 22050 Hz");
			if (id.equals("data")) {
				// The size is clipped to the bytes actually present, and an odd byte is dropped. A
				// data chunk claiming 1000 bytes with only 601 left yields 300 samples.
				short[] samples = new short[Math.min(size, wav.limit() - pos - 8) / 2];
				wav.position(pos + 8);
				// asShortBuffer keeps the buffer's little-endian order.
				wav.asShortBuffer().get(samples);
				return samples;
			}
			pos += 8 + size + (size & 1);
		}
		throw new IllegalArgumentException("No data in " + file);
	}

	static void writeWav(File file, byte[] pcm) throws Exception {
		// Builds a 44-byte header for mono 16-bit PCM: the RIFF size is 36 + pcm length, the byte
		// rate is RATE * 2 and the block align is 2. For 1000 PCM bytes the RIFF size is 1036. The
		// pcm bytes are written unchanged.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(AppDriver.RATE).putInt(AppDriver.RATE * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(pcm);
		}
	}
}
