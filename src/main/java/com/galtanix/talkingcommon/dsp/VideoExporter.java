/*
 * Encodes the emoticon animation together with its pitch-shifted audio into an mp4 file. The whole
 * audio is pitch-shifted once into a buffer and then consumed in blocks of the audio thread's
 * block size. Each block drives the mouth detector, which picks the drawn frame, and one video
 * frame plus that block's samples go to the recorder. After the audio runs out, the mouth
 * animation is played to rest and a closed-mouth frame is held. On cancel or exception the partial
 * file is deleted and null is returned.
 */
package com.galtanix.talkingcommon.dsp;

import android.graphics.Bitmap;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.avutil;
import com.galtanix.talkingcommon.BaseActivity;
import com.galtanix.talkingcommon.EmoticonView;

import java.io.File;
import java.nio.Buffer;
import java.nio.ShortBuffer;

public class VideoExporter {
	private final EmoticonView emoticonView;
	private Bitmap frame;
	
	public VideoExporter(EmoticonView emoticonView) {
		super();
		this.emoticonView = emoticonView;
	}
	
	/**
	 * Each time drawFrame returns false, frame is replaced by a fresh bitmap at the view's current
	 * size and the draw is tried again.
	 */
	private void renderFrame(boolean open, int angle) {
		while(!emoticonView.drawFrame(frame, open, angle))
			frame = Bitmap.createBitmap(emoticonView.getSize(), emoticonView.getSize(), Bitmap.Config.ARGB_8888);
	}
	
	public File exportVideo(File file, BaseActivity.ProgressReporter progress) throws Exception {
		int size = emoticonView.getSize();
		// Only the encoded size is capped at 480 pixels square; the bitmap keeps the view's full
		// size.
		if(size > 480)
			size = 480;
		
		AudioLoopThread thr = emoticonView.getAudioThread();
		short[] buffer = emoticonView.getAudioThread().createBuffer();
		int bufferPosition = 0;
		// pitchShift fills the buffer and returns the number of valid samples, which is the total
		// that progress and the loop end are measured against.
		int bufferSize = emoticonView.getAudioThread().pitchShift(buffer);
		int read = bufferSize;
		MouthDetector detector = emoticonView.getAudioThread().getMouthDetector();
		// The detector is reset so that mouth detection starts fresh for this export.
		detector.reset();
		int sz = thr.getBlockSize();
		frame = Bitmap.createBitmap(emoticonView.getSize(), emoticonView.getSize(), Bitmap.Config.ARGB_8888);
		BytePointer data = null;
		boolean success = false;
		FFmpegFrameRecorder recorder = null;
		try {
			recorder = new FFmpegFrameRecorder(file, size, size, thr.getChannels());
			recorder.setFormat("mp4");
			recorder.setFrameRate(12D);
			recorder.setVideoQuality(0);
			recorder.setSampleRate(thr.getSampleRate());
			recorder.start();
			data = recorder.createFrameBuffer();
			while(true) {
				// Every block is clamped to the block size. With 10000 samples and a block size of
				// 2048, the loop reads four blocks of 2048 and then 1808, after which read becomes
				// 0.
				if(read > sz)
					read = sz;
				boolean open = detector.detectMouthOpen(buffer, bufferPosition, read);
				renderFrame(open, detector.getMouthPosition());
				recorder.copyBitmap(frame, data, FFmpegFrameRecorder.PIX_FMT_RGBA);
				recorder.recordFrame(data);
				recorder.recordSamples(new Buffer[] {ShortBuffer.wrap(buffer, bufferPosition, read)});
				// The zero check avoids dividing by zero when the audio is empty.
				if(bufferSize > 0)
					progress.reportProgress((int)(100f * bufferPosition / bufferSize));
				else
					progress.reportProgress(100);
				bufferPosition = bufferPosition + read;
				read = bufferSize - bufferPosition;
				if(read <= 0 || progress.isCancelled())
					break;
			}
			// read is exactly 0 only when every sample has been consumed, so a cancelled run takes
			// the else branch and writes no tail frames.
			if(read == 0 && !progress.isCancelled()) {
				// let the mouth animation settle, then hold a closed-mouth frame for 12 frames
				while(!detector.advanceAnimation()) {
					renderFrame(false, detector.getMouthPosition());
					recorder.copyBitmap(frame, data, FFmpegFrameRecorder.PIX_FMT_RGBA);
					recorder.recordFrame(data);
				}
				// The frame is drawn once and recorded 12 times, which at 12 frames per second
				// holds it for one second.
				renderFrame(false, 0);
				recorder.copyBitmap(frame, data, FFmpegFrameRecorder.PIX_FMT_RGBA);
				for(int i=0;i<12;i++)
					recorder.recordFrame(data);
				recorder.stop();
				recorder = null;
				success = true;
			}
			else {
				recorder.stop();
				recorder = null;
			}
		}
		finally {
			// recorder is non-null here only when an exception skipped the normal close, so it is
			// released quietly.
			if(recorder != null)
				try {
					recorder.release();
				}
				catch(Exception e) {
				}
			// The frame buffer is freed here whether the export succeeded or not.
			if(data != null)
				avutil.av_free(data);
			// A failed or cancelled export leaves no partial file behind.
			if(!success && file != null && file.exists())
				file.delete();
		}
		return success ? file : null;
	}
}
