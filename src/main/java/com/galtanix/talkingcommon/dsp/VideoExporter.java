package com.galtanix.talkingcommon.dsp;

import android.graphics.Bitmap;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacv.cpp.avutil;
import com.galtanix.talkingcommon.BaseActivity;
import com.galtanix.talkingcommon.EmoticonView;

import java.io.File;
import java.nio.Buffer;
import java.nio.ShortBuffer;

public class VideoExporter {
	private final EmoticonView emticonView;
	private Bitmap frame;
	
	public VideoExporter(EmoticonView emticonView) {
		super();
		this.emticonView = emticonView;
	}
	
	private void renderFrame(boolean open, int angle) {
		// drawFrame returning false means the bitmap is unusable, so a new one at the current view
		// size is made and drawing is retried.
		while(!emticonView.drawFrame(frame, open, angle))
			frame = Bitmap.createBitmap(emticonView.getSize(), emticonView.getSize(), Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Writes the current audio and the matching mouth animation to file. Returns the file on
	 * success; on cancel or failure it deletes the file and returns null.
	 */
	public File exportVideo(File file, BaseActivity.ProgressReporter progress) throws Exception {
		int size = emticonView.getSize();
		// The output is capped at 480x480, while frames are still rendered at full view size.
		if(size > 480)
			size = 480;
		
		AudioLoopThread thr = emticonView.getAudioThread();
		short[] buffer = emticonView.getAudioThread().createBuffer();
		int bufferPosition = 0;
		int bufferSize = emticonView.getAudioThread().pitchShift(buffer);
		int read = bufferSize;
		MouthDetector detector = emticonView.getAudioThread().getMouthDetector();
		detector.reset();
		int sz = thr.getBlockSize();
		frame = Bitmap.createBitmap(emticonView.getSize(), emticonView.getSize(), Bitmap.Config.ARGB_8888);
		BytePointer data = null;
		boolean success = false;
		com.googlecode.javacv.a fs = null;
		try {
			fs = new com.googlecode.javacv.a(file, size, size, thr.getChannels());
			fs.a("mp4");
			fs.a(12D);
			fs.a(0);
			fs.b(thr.getSampleRate());
			fs.b();
			data = fs.d();
			while(true) {
				// Each pass emits one video frame with at most one audio block of samples, so
				// audio and video stay in step.
				if(read > sz)
					read = sz;
				boolean open = detector.detectMouthOpen(buffer, bufferPosition, read);
				renderFrame(open, detector.getMouthPosition());
				fs.a(frame, data, 28);
				fs.a(data);
				fs.a(new Buffer[] {ShortBuffer.wrap(buffer, bufferPosition, read)});
				// An empty audio buffer would divide by zero, so progress jumps straight to 100.
				if(bufferSize > 0)
					progress.reportProgress((int)((100f * (float)bufferPosition) / (float)bufferSize));
				else
					progress.reportProgress(100);
				bufferPosition = bufferPosition + read;
				read = bufferSize - bufferPosition;
				if(read <= 0 || progress.isCancelled())
					break;
			}
			// The closing animation runs only when the audio was fully consumed and the export was
			// not cancelled; otherwise the file is left unsuccessful and deleted.
			if(read == 0 && !progress.isCancelled()) {
				// let the mouth animation settle, then hold a closed-mouth frame for 12 frames
				while(!detector.advanceAnimation()) {
					renderFrame(false, detector.getMouthPosition());
					fs.a(frame, data, 28);
					fs.a(data);
				}
				renderFrame(false, 0);
				fs.a(frame, data, 28);
				for(int i=0;i<12;i++)
					fs.a(data);
				fs.c();
				fs = null;
				success = true;
			}
			else {
				fs.c();
				fs = null;
			}
		}
		finally {
			// fs is non-null here only when an exception skipped the normal close, so it is
			// released quietly.
			if(fs != null)
				try {
					fs.a();
				}
				catch(Exception e) {
				}
			if(data != null)
				avutil.av_free(data);
			if(!success && file != null && file.exists())
				file.delete();
		}
		return success ? file : null;
	}
}
