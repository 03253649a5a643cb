package com.galtanix.talkingsmileyclassic;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's AudioTrack drops 16-bit writes; this keeps what the app plays.
 */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
	public static final ByteArrayOutputStream played = new ByteArrayOutputStream();

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (played) {
			for (int i = offset; i < offset + size; i++) {
				played.write(data[i] & 0xFF);
				played.write(data[i] >> 8 & 0xFF);
			}
		}
		return size;
	}
}
