/*
 * Stand-in for JavaCV's avutil, written for this project: only av_free, which drops the frame
 * buffer of a BytePointer.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.BytePointer;

public class avutil {

	public static void av_free(BytePointer pointer) {
		pointer.deallocate();
	}
}
