package com.galtanix.talkingcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The smiley's parts and how they are drawn. The part images are drawn at ART_WIDTH pixels wide;
 * scale maps them to the smiley's size.
 */
public abstract class SmileyDrawableBase {
	public static final int ART_WIDTH = 200;

	protected final Context context;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	// The side of the square smiley in pixels, and size / ART_WIDTH
	protected int size;
	protected float scale;

	protected int faceIndex;
	protected int eyesIndex;
	protected int mouthIndex;

	protected Bitmap faceBitmap;
	protected Bitmap eyesBitmap;
	protected Bitmap openMouthBitmap;
	protected Bitmap closedMouthBitmap;

	public SmileyDrawableBase(Context context) {
		this.context = context;
	}

	/**
	 * Sets the side of the smiley and loads the part images at that size.
	 */
	public synchronized void setSize(int size) {
		// A size of zero or less is ignored, and the same size again skips reloading the part
		// images.
		if (size > 0 && size != this.size) {
			this.size = size;
			// Float division keeps fractions: a size of 300 gives a scale of 1.5, and 400 gives
			// 2.0.
			scale = size / (float) ART_WIDTH;
			updateParts();
		}
	}

	public int getSize() {
		return size;
	}

	/**
	 * Takes saved part indexes back, but only a combination that isValidCombination accepts.
	 */
	public synchronized boolean setParts(int face, int eyes, int mouth) {
		// An out-of-range saved index can throw while being checked; that counts as invalid, and
		// the current parts stay unchanged.
		try {
			if (!isValidCombination(face, eyes, mouth))
				return false;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		faceIndex = face;
		eyesIndex = eyes;
		mouthIndex = mouth;
		// Before the first positive setSize there is no size to load at, so that call loads the
		// images.
		if (size > 0)
			updateParts();
		return true;
	}

	/**
	 * This is a new array on every call, so changing it does not change the parts.
	 */
	public int[] getParts() {
		return new int[] {faceIndex, eyesIndex, mouthIndex};
	}

	/**
	 * The colour in the middle of the face, what strokes are drawn on.
	 */
	public int getBackgroundColor() {
		// Needs faceBitmap, so setSize must have been given a positive size first.
		return faceBitmap.getPixel(size / 2, size / 2);
	}

	private void updateParts() {
		updateFace();
		updateEyes();
		updateMouth();
	}

	/**
	 * Draws background, smiley, extras and foreground, in that order.
	 */
	public synchronized void draw(Canvas canvas, boolean mouthOpen) {
		// Each step paints over the ones before it, so this order decides what covers what.
		drawBackground(canvas, paint);
		drawSmiley(canvas, mouthOpen);
		drawExtras(canvas, paint, mouthOpen);
		drawForeground(canvas, paint);
	}

	public abstract void drawBackground(Canvas canvas, Paint paint);

	public abstract void drawExtras(Canvas canvas, Paint paint, boolean mouthOpen);

	public abstract void drawForeground(Canvas canvas, Paint paint);

	public abstract void drawSmiley(Canvas canvas, boolean mouthOpen);

	public abstract boolean isValidCombination(int face, int eye, int mouth);

	public abstract void nextPart(int part);

	public abstract void previousPart(int part);

	public abstract void updateEyes();

	public abstract void updateFace();

	public abstract void updateMouth();
}
