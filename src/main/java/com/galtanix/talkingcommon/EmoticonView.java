package com.galtanix.talkingcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.galtanix.talkingcommon.dsp.AudioLoopThread;

/**
 * Shows the smiley as a square centered in the view, with its mouth open or closed and tilted by
 * the mouth position in degrees.
 */
public class EmoticonView extends View {
	private SmileyDrawableBase drawable;
	private AudioLoopThread audioThread;
	private boolean mouthOpen;
	private int angle;
	private int size;

	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmileyDrawableBase getDrawable() {
		return drawable;
	}

	public void setDrawable(SmileyDrawableBase drawable) {
		this.drawable = drawable;
		drawable.setSize(size);
		invalidate();
	}

	public AudioLoopThread getAudioThread() {
		return audioThread;
	}

	public void setAudioThread(AudioLoopThread audioThread) {
		this.audioThread = audioThread;
	}

	public int getSize() {
		return size;
	}

	public void setMouth(boolean open, int angle) {
		if (open != mouthOpen || angle != this.angle) {
			mouthOpen = open;
			this.angle = angle;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		size = Math.min(w, h);
		if (drawable != null)
			drawable.setSize(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null || size == 0)
			return;
		canvas.save();
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		drawEmoticon(canvas, mouthOpen, angle);
		canvas.restore();
	}

	private void drawEmoticon(Canvas canvas, boolean open, int angle) {
		canvas.rotate(angle, size / 2f, size / 2f);
		drawable.draw(canvas, open);
	}

	/**
	 * Draws one video frame; false when the bitmap is missing or not of the smiley's size.
	 */
	public boolean drawFrame(Bitmap frame, boolean open, int angle) {
		if (frame == null || frame.getWidth() != size || frame.getHeight() != size)
			return false;
		frame.eraseColor(Color.WHITE);
		drawEmoticon(new Canvas(frame), open, angle);
		return true;
	}
}
