package com.galtanix.talkingcommon;

import android.content.Context;

import com.galtanix.commons.io.Closeables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes emoticon files, and keeps the current emoticon in the app's private storage.
 */
public class EmoticonLoader {
	private final File file;

	public EmoticonLoader(Context context) {
		// One fixed file in private storage, overwritten on every save.
		file = new File(context.getFilesDir(), "current.thm");
	}

	/**
	 * The kept emoticon, or an empty one when none is kept or it cannot be read.
	 */
	public EmoticonData load() {
		try {
			return read(file);
		} catch (Exception e) {
			// Any failure, including a missing file or a class mismatch, gives the empty emoticon.
			return new EmoticonData();
		}
	}

	public void save(EmoticonData emoticon) {
		try {
			// Failures are ignored. A write that stops partway leaves a file that load then treats
			// as empty.
			write(emoticon, file);
		} catch (IOException e) {
		}
	}

	public static EmoticonData read(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			return (EmoticonData) in.readObject();
		} catch (ClassCastException e) {
			throw new IOException(e);
		} finally {
			// in is still null when the file could not be opened, and Closeables ignores null.
			Closeables.close(in);
		}
	}

	public static void write(EmoticonData emoticon, File file) throws IOException {
		// try-with-resources closes the stream, which flushes the buffer.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(emoticon);
		}
	}
}
