/*
 * Tests the video export from the app: the MP4 file it writes, with its frame count and sound
 * length, and the share chooser it opens. The other tests check that a cancelled export writes no
 * file, and that with the card removed nothing is written and the smiley keeps listening. Each
 * test loads a take of generated syllables, then runs the app in real time so the audio thread
 * reaches its state.
 */
package com.galtanix.talkingsmileyclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galtanix.talkingcommon.DialogHelper;
import com.galtanix.talkingcommon.EmoticonData;
import com.galtanix.talkingcommon.EmoticonView;
import com.galtanix.talkingcommon.dsp.VideoExporter;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	/**
	 * Loads a take of the given number of syllable samples into the started app.
	 */
	private static TalkingSmileyClassicActivity startWithTake(int samples) throws Exception {
		TalkingSmileyClassicActivity activity = AppDriver.start(true).get();
		EmoticonData take = new EmoticonData();
		take.vb = AppDriver.syllables(samples / (double) AppDriver.RATE);
		((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread().loadEmoticon(take);
		// The first state message comes after two reads of the microphone
		AppDriver.run(2500);
		return activity;
	}

	@Test
	public void exportWritesTheVideoWithItsSoundAndSharesIt() throws Exception {
		new AppDriver();
		// 18360 samples are ten blocks of 1836.
		TalkingSmileyClassicActivity activity = startWithTake(18360);
		assertTrue(activity.findViewById(R.id.export_button).isEnabled());
		activity.findViewById(R.id.export_button).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Intent chooser = null;
		// Polls up to 300 times, 100 ms each, for the chooser, since the export runs while the app
		// keeps going.
		for (int i = 0; i < 300 && chooser == null; i++) {
			AppDriver.run(100);
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		// The first name the file counter hands out ends in 0001.
		File file = new File(DialogHelper.getFolder(), "smileyclassic0001.mp4");
		// The chooser wraps the share intent in EXTRA_INTENT, and that intent carries the file's
		// URI as its stream.
		assertEquals(Uri.fromFile(file), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());

		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
		// Ten blocks of a twelfth of a second, the mouth settling, then twelve closed frames
		int frames = demuxer.getVideoTrack().getMeta().getTotalFrames();
		assertTrue(frames >= 22 && frames <= 26);
		DemuxerTrack audio = demuxer.getAudioTracks().get(0);
		int samples = 0;
		for (Packet packet = audio.nextFrame(); packet != null; packet = audio.nextFrame())
			samples += packet.getData().remaining() / 2;
		// Within 400 samples of the take's length.
		assertEquals(18360, samples, 400);
	}

	@Test
	public void cancelledExportLeavesNoFile() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = startWithTake(22050);
		// A reporter is made for the export, and then the latest dialog is cancelled before the
		// export starts; exportVideo must then return null.
		TalkingSmileyClassicActivity.ProgressReporter progress = activity.new ProgressReporter(R.string.export);
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.idle();
		// A file in the cache folder, so its absence shows that nothing was left behind.
		File file = new File(activity.getCacheDir(), "cancelled.mp4");
		assertNull(new VideoExporter((EmoticonView) activity.findViewById(R.id.smiley_view)).exportVideo(file, progress));
		assertFalse(file.exists());
	}

	@Test
	public void withoutCardNothingIsWritten() throws Exception {
		new AppDriver();
		TalkingSmileyClassicActivity activity = startWithTake(22050);
		// The card is removed after start, so the export finds no storage when the button is
		// pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.export_button).performClick();
		assertEquals(activity.getString(R.string.sdio_sd_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(DialogHelper.getFolder().exists());
		assertTrue(((EmoticonView) activity.findViewById(R.id.smiley_view)).getAudioThread().isListening());
	}
}
