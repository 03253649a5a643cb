/*
 * Tests saving and loading an emoticon, its parts, its stroke and its recorded take, both through
 * the menu and across an app restart. The other tests cover the about dialog, the file name
 * counter and saving without a card. Most tests start the app through AppDriver, which fakes the
 * microphone and records what the app plays.
 */
package com.galtanix.talkingsmileyclassic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galtanix.commons.storage.FileNameCounter;
import com.galtanix.talkingcommon.DialogHelper;
import com.galtanix.talkingcommon.EmoticonData;
import com.galtanix.talkingcommon.EmoticonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	/**
	 * Half a second of syllables, 11025 samples.
	 */
	private static final short[] TAKE = AppDriver.syllables(0.5);

	private static EmoticonView smileyWithTake(TalkingSmileyClassicActivity activity) {
		EmoticonView view = (EmoticonView) activity.findViewById(R.id.smiley_view);
		EmoticonData take = new EmoticonData();
		take.vb = TAKE;
		view.getAudioThread().loadEmoticon(take);
		// Changes the second part; after this the parts are expected to read {0, 2, 0}.
		view.getDrawable().nextPart(1);
		// In draw mode, one down and one up touch make a single stroke step.
		activity.findViewById(R.id.draw_button).performClick();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 150, 0));
		return view;
	}

	@Test
	public void savedEmoticonLoadsBack() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		EmoticonView view = smileyWithTake(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertTrue(new File(DialogHelper.getFolder(), "smileyclassic0001.thm").isFile());
		// Changes a part, undoes the stroke and empties the take, so only loading can bring each
		// of them back.
		view.getDrawable().nextPart(2);
		view.undo();
		view.getAudioThread().loadEmoticon(new EmoticonData());
		// An empty file with the app's name pattern, which cannot be read, while other0003.thm
		// does not match the pattern; so the list shows two entries.
		new FileOutputStream(new File(DialogHelper.getFolder(), "smileyclassic0002.thm")).close();
		new File(DialogHelper.getFolder(), "other0003.thm").createNewFile();

		shadowOf(activity).clickMenuItem(R.id.menu_load);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		// The unreadable file changes nothing
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, view.getAudioThread().getRecordedSamples());
		shadowOf(activity).clickMenuItem(R.id.menu_load);
		// Loading the saved file brings back the parts, the one stroke and the whole take.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertArrayEquals(new int[] {0, 2, 0}, view.getDrawable().getParts());
		assertEquals(1, view.getSteps().size());
		assertEquals(TAKE.length, view.getAudioThread().getRecordedSamples());
	}

	@Test
	public void restartKeepsTheEmoticonAndItsTake() throws Exception {
		AppDriver driver = new AppDriver();
		ActivityController<TalkingSmileyClassicActivity> controller = AppDriver.start(true);
		smileyWithTake(controller.get());
		// The new driver stops the destroyed app's audio thread and clears what was played before
		// the second start.
		controller.pause().stop().destroy();
		driver = new AppDriver();
		EmoticonView view = (EmoticonView) AppDriver.start(true).get().findViewById(R.id.smiley_view);
		assertArrayEquals(new int[] {0, 2, 0}, view.getDrawable().getParts());
		assertEquals(1, view.getSteps().size());
		// Gives the restarted app's audio thread time to run before the tap.
		AppDriver.run(300);
		view.performClick();
		AppDriver.runWhilePlaying(view.getAudioThread());
		// At two bytes a sample, the take played back in full fills at least TAKE.length * 2
		// bytes.
		assertTrue(driver.played.size() >= TAKE.length * 2);
	}

	@Test
	public void aboutRatesTheAppAndCallsBackOnClose() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The about dialog's positive button opens the app's store page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("market://details?id=com.galtanix.talkingsmileyclassic",
				shadowOf(activity).getNextStartedActivity().getDataString());
		int[] calls = new int[1];
		// The callback must run once when the dialog's negative button closes it.
		DialogHelper.createDialog(activity, R.string.app_name, R.drawable.ic_launcher, () -> calls[0]++).show();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertEquals(1, calls[0]);
	}

	@Test
	public void namesCountUpAndWrap() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		assertEquals("p0001", FileNameCounter.nextFileName(context, "p", "0000"));
		// After one advance with 2 the name is p0002, and after a second it is back at p0001.
		FileNameCounter.advanceCounter(context, "p", 2);
		assertEquals("p0002", FileNameCounter.nextFileName(context, "p", "0000"));
		FileNameCounter.advanceCounter(context, "p", 2);
		assertEquals("p0001", FileNameCounter.nextFileName(context, "p", "0000"));
		// Export videos do not match the load pattern, so they stay out of the load list.
		assertFalse("smileyclassic0001.mp4".matches(DialogHelper.getPattern()));
	}

	@Test
	public void saveWithoutCardWritesNothing() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		// The card is removed after start, so save must toast and create no folder.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals(activity.getString(R.string.sdio_sd_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(DialogHelper.getFolder().exists());
	}
}
