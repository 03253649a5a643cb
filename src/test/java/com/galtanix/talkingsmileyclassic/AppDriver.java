package com.galtanix.talkingsmileyclassic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * Runs the app as a user would: a microphone fed from samples, paced like a real one and then a
 * quiet noise floor, the sound the app plays, the EULA's buttons and the screen.
 */
public class AppDriver {
	public static final int RATE = 22050;

	/**
	 * A static buffer shared by all drivers; the constructor empties it.
	 */
	public final ByteArrayOutputStream played = ShadowShortAudioTrack.played;
	private volatile short[] voice = new short[0];
	private volatile long voiceStart;
	/**
	 * Samples handed to the microphone so far; speak starts the voice at the next one read.
	 */
	private long delivered;
	private final java.util.Random noise = new java.util.Random(1);
	/** The noise floor's level; 0 is digital silence. */
	public volatile int noiseLevel = 20;

	// The audio thread of the app that the last test started
	private static com.galtanix.talkingcommon.dsp.AudioLoopThread lastThread;

	public AppDriver() throws InterruptedException {
		// Ends the previous test's audio thread so it stops reading from the new source, waiting
		// up to three seconds.
		if (lastThread != null) {
			// STATE_INACTIVE ends it
			lastThread.setState(6);
			lastThread.join(3000);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		played.reset();
		// Every AudioRecord the app opens reads through this driver.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				return read(buffer, offset, size);
			}
		});
	}

	/** Starts speaking the samples into the microphone now. */
	public synchronized void speak(short[] samples) {
		voice = samples;
		voiceStart = delivered;
	}

	private int read(short[] buffer, int offset, int size) {
		synchronized (this) {
			for (int i = 0; i < size; i++, delivered++) {
				// Position in the voice; past its end only noise is given.
				long v = delivered - voiceStart;
				// Seed 1 makes the noise repeat from run to run.
				int sample = (int) (noise.nextGaussian() * noiseLevel);
				buffer[offset + i] = (short) (v < voice.length ? voice[(int) v] + sample : sample);
			}
		}
		try {
			// Paced like a real microphone
			Thread.sleep(size * 1000L / RATE);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set so the reading thread can see it.
			Thread.currentThread().interrupt();
		}
		return size;
	}

	/** A voice-like test signal: a 220 Hz tone with harmonics in syllables. */
	public static short[] syllables(double seconds) {
		short[] s = new short[(int) (seconds * RATE)];
		for (int i = 0; i < s.length; i++) {
			double t = i / (double) RATE;
			// sin² of 3πt repeats every third of a second: three syllables a second.
			double envelope = Math.pow(Math.sin(Math.PI * 3 * t), 2);
			double tone = Math.sin(2 * Math.PI * 220 * t) + 0.5 * Math.sin(2 * Math.PI * 440 * t);
			// The peak is 9000 × 1.5 = 13500, inside the short range.
			s[i] = (short) (9000 * envelope * tone);
		}
		return s;
	}

	/** The fundamental frequency of the loudest part of 16-bit little-endian samples. */
	public static double pitch(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		// Windows of 2048 samples that overlap by half; pcm must hold at least one window.
		int n = 2048, start = 0;
		double loudest = 0;
		for (int i = 0; i + n <= s.length; i += n / 2) {
			double energy = 0;
			for (int j = i; j < i + n; j++)
				energy += s[j] * (double) s[j];
			if (energy > loudest) {
				loudest = energy;
				start = i;
			}
		}
		int bestLag = 0;
		double best = Double.NEGATIVE_INFINITY;
		// Lags from 36 to 366 samples cover about 612 Hz down to 60 Hz; a 220 Hz tone peaks near a
		// lag of 100.
		for (int lag = RATE / 600; lag < RATE / 60; lag++) {
			double c = 0;
			for (int j = start; j + lag < start + n; j++)
				c += s[j] * (double) s[j + lag];
			if (c > best) {
				best = c;
				bestLag = lag;
			}
		}
		return RATE / (double) bestLag;
	}

	public static ActivityController<TalkingSmileyClassicActivity> start(boolean acceptEula) {
		ActivityController<TalkingSmileyClassicActivity> controller = Robolectric
				.buildActivity(TalkingSmileyClassicActivity.class).setup();
		// Kept so the next driver can stop this thread.
		lastThread = ((com.galtanix.talkingcommon.EmoticonView) controller.get().findViewById(R.id.smiley_view)).getAudioThread();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		// The EULA dialog may be absent or already closed.
		if (eula != null && eula.isShowing())
			eula.getButton(acceptEula ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		return controller;
	}

	/** Lets the main thread handle what the audio thread sent, and draw a frame. */
	public static void idle() {
		// Moves the main looper's clock 20 ms and runs what is due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/** Runs the app for the given time. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Wall-clock time, because the audio thread and the microphone pacing run in real time.
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** Runs the app while the smiley talks: the speaker plays in real time. */
	public static void runWhilePlaying(com.galtanix.talkingcommon.dsp.AudioLoopThread thread) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about ten seconds, for playback to end and listening to
		// resume.
		for (int i = 0; i < 100 && !thread.isListening(); i++)
			run(100);
	}

	public static Bitmap screen(View view) {
		// The view must be laid out; createBitmap rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
