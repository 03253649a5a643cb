package com.galtanix.talkingsmileyclassic;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's AudioTrack drops 16-bit writes; this keeps what the app plays, and a blocking
 * write takes as long as its samples last, as a device's does.
 */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
	public static final ByteArrayOutputStream played = new ByteArrayOutputStream();

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (played) {
			for (int i = offset; i < offset + size; i++) {
				// Each sample goes in low byte first, the byte order of 16-bit PCM in a WAV file.
				played.write(data[i] & 0xFF);
				played.write(data[i] >> 8 & 0xFF);
			}
		}
		if (blocking) {
			// The sleep lasts as long as the samples would play: 2205 shorts at 22050 Hz mono take
			// 100 ms. An interrupt ends the wait early and keeps the flag set.
			try {
				// Paced like a real speaker
				Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}
}
