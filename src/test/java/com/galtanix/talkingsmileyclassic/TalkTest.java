/*
 * Tests taking and playing back voice through AppDriver. The driver feeds synthetic syllables as
 * microphone input, collects what the app plays, and AppDriver.pitch estimates the played
 * frequency. The tests cover a take recorded between two record-button clicks, a take that the
 * voice starts over zero noise, a pitch chosen in the dialog that changes playback and is stored,
 * and a recording method set on the settings screen that reaches the audio thread after pause and
 * resume.
 */
package com.galtanix.talkingsmileyclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.galtanix.talkingcommon.EmoticonData;
import com.galtanix.talkingcommon.EmoticonView;
import com.galtanix.talkingcommon.settings.SettingsActivity;
import com.galtanix.talkingcommon.settings.SettingsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {

	@Test
	public void recordButtonTakeComesBackPitchShifted() throws Exception {
		AppDriver driver = new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		// Robolectric's microphone reads a second at a time
		AppDriver.run(2500);
		activity.findViewById(R.id.record_button).performClick();
		driver.speak(AppDriver.syllables(3));
		AppDriver.run(3000);
		// Nothing may be played while the record button's take is still open.
		assertEquals(0, driver.played.size());
		activity.findViewById(R.id.record_button).performClick();
		AppDriver.runWhilePlaying(((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread());
		// More than 2 * RATE bytes of 16-bit samples is more than one second of sound.
		assertTrue(driver.played.size() > 2 * AppDriver.RATE);
		// the default step 1 is 6 semitones up
		assertEquals(220 * Math.pow(2, 0.5), AppDriver.pitch(driver.played.toByteArray()), 8);
	}

	@Test
	public void voiceStartsAndEndsATakeOverDigitalSilence() throws Exception {
		AppDriver driver = new AppDriver();
		// Zero noise leaves the input at digital silence between syllables, so only the voice can
		// start and end the take.
		driver.noiseLevel = 0;
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("start_recording_method", "auto").commit();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		AppDriver.run(2500);
		driver.speak(AppDriver.syllables(2));
		AppDriver.run(4000);
		AppDriver.runWhilePlaying(((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread());
		// RATE bytes is half a second of 16-bit samples.
		assertTrue(driver.played.size() > AppDriver.RATE);
	}

	@Test
	public void pitchStepChangesWhatIsPlayedAndIsKept() throws Exception {
		AppDriver driver = new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		EmoticonData take = new EmoticonData();
		// The take is loaded straight into the audio thread without recording, so only the pitch
		// step changes what is played.
		take.vb = AppDriver.syllables(1);
		((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread().loadEmoticon(take);
		AppDriver.run(500);
		activity.findViewById(R.id.pitch_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AppDriver.runWhilePlaying(((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread());
		// step 2 is 12 semitones up
		assertEquals(440, AppDriver.pitch(driver.played.toByteArray()), 12);
		// The default of 1 matches the default step, so reading 2 shows that the choice was
		// written.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pitch", 1));
	}

	@Test
	public void settingChosenOnTheScreenReachesTheLoop() throws Exception {
		new AppDriver();
		ActivityController<TalkingSmileyClassicActivity> controller = AppDriver.start(true);
		TalkingSmileyClassicActivity activity = controller.get();
		assertTrue(activity.findViewById(R.id.record_button).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the intent that the menu item started, and the
		// ListPreference value is set there as a user would set it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference("start_recording_method")).setValue("auto");
		// The checks below must pass after this pause and resume, as the new value reaches the
		// activity's loop.
		controller.pause().resume();
		assertTrue(SettingsReader.isAutoStartRecording(activity));
		assertTrue(((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread().isAutoVoiceDetection());
		// With automatic start the record button is disabled, the reverse of its state before the
		// change.
		assertFalse(activity.findViewById(R.id.record_button).isEnabled());
	}
}
