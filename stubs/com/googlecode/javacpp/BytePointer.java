/*
 * Stand-in for JavaCPP's BytePointer, written for this project: a plain byte array that
 * com.googlecode.javacv.FFmpegFrameRecorder fills with one RGBA frame and encodes.
 */
package com.googlecode.javacpp;

public class BytePointer {
	byte[] data;

	public BytePointer(int size) {
		data = new byte[size];
	}

	public byte[] array() {
		return data;
	}

	public void deallocate() {
		data = null;
	}
}
