/*
 * Robolectric tests for the rules of AudioLoopThread, MouthDetector and PitchController. The audio
 * thread is never started: each test sets its states and loads takes directly, then checks the
 * flags it reports. Pitch is read from the default shared preferences.
 */
package com.galtanix.talkingcommon.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galtanix.talkingcommon.EmoticonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalkRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A thread that has a 100-sample take loaded, so it starts out ready to play.
	 */
	private AudioLoopThread threadWithTake() {
		AudioLoopThread thread = new AudioLoopThread(context, new Handler(Looper.getMainLooper()), 10);
		EmoticonData take = new EmoticonData();
		take.vb = new short[100];
		thread.loadEmoticon(take);
		return thread;
	}

	@Test
	public void stopWhileRecordingDropsTheTakeButStopWhilePlayingKeepsIt() {
		AudioLoopThread thread = threadWithTake();
		assertTrue(thread.isReadyToPlay());
		// Going to state 2 means recording, and finishing from there drops the take; finishing
		// from state 5 keeps it.
		thread.setState(2);
		assertTrue(thread.isRecording());
		assertFalse(thread.isReadyToPlay());
		thread.finishRecording();
		assertFalse(thread.isRecording());
		assertFalse(thread.isReadyToPlay());

		thread = threadWithTake();
		thread.setState(5);
		thread.finishRecording();
		assertTrue(thread.isReadyToPlay());
	}

	@Test
	public void startIsOnlyTakenWhileListeningAndStateChangesNeedTheState() {
		AudioLoopThread thread = threadWithTake();
		// In each call the second argument is the state the thread must already be in:
		// changeState(2, 5) leaves a listening thread listening, while changeState(2, 1) moves it
		// to recording.
		thread.changeState(5, 1);
		assertFalse(thread.isListening());
		thread.startListening();
		thread.changeState(2, 5);
		assertTrue(thread.isListening());
		thread.changeState(2, 1);
		assertTrue(thread.isRecording());
	}

	@Test
	public void blocksAreEvenTwelfthsOfASecondAndTheBufferHoldsTheMaximum() {
		AudioLoopThread thread = threadWithTake();
		// At 22050 samples a second, a twelfth of a second is 1837.5 samples, and 1836 is the even
		// count just below it; 220500 samples are ten seconds.
		assertEquals(1836, thread.getBlockSize());
		assertEquals(220500, thread.createBuffer().length);
		// A longer preview is cut to the buffer
		EmoticonData longer = new EmoticonData();
		// One sample more than the buffer holds, so the loaded take is cut to 220500.
		longer.vb = new short[220501];
		thread.loadEmoticon(longer);
		assertEquals(220500, thread.getRecordedSamples());
	}

	@Test
	public void mouthOpensOnRisingLoudBlocksOnly() {
		MouthDetector detector = new MouthDetector();
		// The quiet level is set before reset, and loud blocks of 5000 sit far above it.
		detector.setQuietAmplitude(100);
		detector.reset();
		short[] quiet = new short[200];
		short[] loud = new short[200];
		java.util.Arrays.fill(loud, (short) 5000);
		assertFalse(detector.detectMouthOpen(quiet, 0, 200));
		assertTrue(detector.detectMouthOpen(loud, 0, 200));
		assertEquals(3, Math.abs(detector.getMouthPosition()));
		// Not rising, but not falling either: stays open
		assertTrue(detector.detectMouthOpen(loud, 0, 200));
		// A quiet block closes the mouth again, and an empty block (length 0) reports closed even
		// though the samples are loud.
		assertFalse(detector.detectMouthOpen(quiet, 0, 200));
		assertFalse(detector.detectMouthOpen(loud, 0, 0));
		// Steps the animation until advanceAnimation returns true, after which the mouth is
		// expected at rest, at position 0.
		while (!detector.advanceAnimation()) {
		}
		assertEquals(0, detector.getMouthPosition());
	}

	@Test
	public void pitchStepsAreClampedAndScaled() {
		// A stored 7 is read as pitch 1, with factor 6.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pitch", 7).commit();
		PitchController controller = new PitchController(context);
		assertEquals(1, controller.getPitch());
		assertEquals(6, controller.getPitchFactor());
		controller.setPitch(-2);
		// Negative steps scale by 4 and positive ones by 6: -2 gives -8 and 2 gives 12;
		// setPitch(-3) ends as pitch 1.
		assertEquals(-8, controller.getPitchFactor());
		controller.setPitch(2);
		assertEquals(12, controller.getPitchFactor());
		controller.setPitch(-3);
		assertEquals(1, controller.getPitch());
	}
}
