package com.galtanix.talkingcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galtanix.commons.util.DensityUtil;
import com.galtanix.talkingcommon.dsp.AudioLoopThread;
import com.galtanix.talkingcommon.graphics.DrawStep;
import com.galtanix.talkingcommon.graphics.PaintEffects;
import com.galtanix.talkingcommon.graphics.SerializablePath;
import com.galtanix.talkingcommon.settings.SettingsReader;
import com.galtanix.talkingcommon.settings.SwipeSoundPlayer;

import java.util.ArrayList;

/**
 * Shows the smiley as a square centered in the view, with its mouth open or closed and tilted by
 * the mouth position in degrees.
 */
public class EmoticonView extends View {
	private SmileyDrawableBase drawable;
	private AudioLoopThread audioThread;
	private boolean mouthOpen;
	/**
	 * The tilt in degrees, applied about the centre of the smiley's square.
	 */
	private int angle;
	private int size;
	private SwipeSoundPlayer soundPlayer;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * A horizontal move must exceed this to count as a swipe. Within it on both axes, the touch
	 * counts as a tap.
	 */
	private final int touchSlop;
	private float downX, downY;

	// Draw mode: the strokes, the one being drawn and who hears of a change to them
	private boolean drawMode;
	private final ArrayList<DrawStep> steps = new ArrayList<DrawStep>();
	private SerializablePath path;
	private float lastX, lastY;
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private Runnable stepsListener;
	// The smiley size that the strokes' points are scaled for
	private int stepsSize;

	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.GRAY);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public SmileyDrawableBase getDrawable() {
		return drawable;
	}

	public void setDrawable(SmileyDrawableBase drawable) {
		this.drawable = drawable;
		// Before layout, size is still 0. onSizeChanged passes the real size later.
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

	public void setSoundPlayer(SwipeSoundPlayer soundPlayer) {
		this.soundPlayer = soundPlayer;
	}

	public boolean isDrawMode() {
		return drawMode;
	}

	public void setDrawMode(boolean drawMode) {
		this.drawMode = drawMode;
	}

	public ArrayList<DrawStep> getSteps() {
		return steps;
	}

	public void setStepsListener(Runnable stepsListener) {
		this.stepsListener = stepsListener;
	}

	public void undo() {
		if (!steps.isEmpty()) {
			steps.remove(steps.size() - 1);
			if (soundPlayer != null)
				soundPlayer.playUndo();
			stepsChanged();
		}
	}

	private void stepsChanged() {
		invalidate();
		if (stepsListener != null)
			stepsListener.run();
	}

	/**
	 * Takes a kept or loaded emoticon's parts and strokes, rescaled to this view's size.
	 */
	public void setEmoticon(EmoticonData emoticon) {
		// The drawable must be set before this is called.
		drawable.setParts(emoticon.face, emoticon.eyes, emoticon.mouth);
		steps.clear();
		// Copied into the view's own list. The DrawStep objects and their paths are shared with
		// the emoticon.
		steps.addAll(emoticon.steps);
		stepsSize = emoticon.size;
		fitSteps();
		stepsChanged();
	}

	/**
	 * Rescales the strokes to the smiley's size, so they stay on the same spot of the face.
	 */
	private void fitSteps() {
		// Paths are rescaled in place. Strokes drawn at 600 px and shown at 900 px scale by 1.5.
		// Nothing is scaled while either size is 0.
		if (size > 0 && stepsSize > 0 && stepsSize != size)
			for (DrawStep step : steps)
				step.path.rescale(size / (float) stepsSize);
		// From now on the strokes are at this size. When size is still 0, onSizeChanged runs this
		// again.
		if (size > 0)
			stepsSize = size;
	}

	public void setMouth(boolean open, int angle) {
		// Redraws only on a change, since every PLAYING message calls this.
		if (open != mouthOpen || angle != this.angle) {
			mouthOpen = open;
			this.angle = angle;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The smiley is a square on the shorter side.
		size = Math.min(w, h);
		fitSteps();
		if (drawable != null)
			drawable.setSize(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null || size == 0)
			return;
		canvas.save();
		// A 1080 × 1500 view gives size 1080 and an offset of (0, 210).
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		drawEmoticon(canvas, mouthOpen, angle);
		canvas.restore();

		// The borders of the face, eyes and mouth bands
		if (SettingsReader.isSwipeIndicator(getContext())) {
			linePaint.setPathEffect(SettingsReader.isDashedLine(getContext()) ? new DashPathEffect(new float[] {10, 10}, 0) : null);
			float top = (getHeight() - size) / 2f;
			// The lines mark 20% and 50% of the square, the same band borders onTouchEvent uses.
			canvas.drawLine(0, top + size * 0.2f, getWidth(), top + size * 0.2f, linePaint);
			canvas.drawLine(0, top + size * 0.5f, getWidth(), top + size * 0.5f, linePaint);
		}
	}

	/**
	 * A horizontal swipe steps the part whose band it starts in: the top 20% of the smiley the
	 * face, down to 50% the eyes, below that the mouth; to the left forward, to the right back.
	 * A tap is a click. In draw mode a touch draws instead.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawMode) {
			onDrawTouch(event);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			// A swipe needs more than touchSlop horizontally and more horizontal than vertical
			// movement.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				// The band is measured from the square's top. With size 1000, offset 200 and downY
				// 500, the band is 0.3, which means the eyes. Touches above the square count as
				// the face, and touches below it as the mouth.
				float band = (downY - (getHeight() - size) / 2f) / size;
				int part = band < 0.2f ? 0 : (band < 0.5f ? 1 : 2);
				if (dx < 0)
					drawable.nextPart(part);
				else
					drawable.previousPart(part);
				if (soundPlayer != null)
					soundPlayer.playSwipe();
				invalidate();
			} else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
				performClick();
			}
		}
		// Always consumes the event, so the view receives the UP of each gesture.
		return true;
	}

	private void drawEmoticon(Canvas canvas, boolean open, int angle) {
		canvas.rotate(angle, size / 2f, size / 2f);
		drawable.draw(canvas, open);
		// Each stroke turns with the smiley from the tilt it was drawn at
		for (DrawStep step : steps) {
			strokePaint.setColor(step.color);
			strokePaint.setStrokeWidth(step.width);
			PaintEffects.applyEffect(strokePaint, step.effect);
			canvas.save();
			// The net turn is angle minus the stroke's tilt. A stroke drawn at 10° shows as drawn
			// while the tilt is 10°, and turns by -10° at tilt 0, so it stays on the same spot of
			// the face.
			canvas.rotate(-step.degrees, size / 2f, size / 2f);
			canvas.drawPath(step.path, strokePaint);
			canvas.restore();
		}
		if (path != null) {
			strokePaint.setColor(SettingsReader.getColor(getContext()));
			strokePaint.setStrokeWidth(getStrokeWidth());
			PaintEffects.applyEffect(strokePaint, SettingsReader.getEffect(getContext()));
			canvas.drawPath(path, strokePaint);
		}
	}

	/**
	 * The width of a stroke, one fixed dp value.
	 */
	public float getStrokeWidth() {
		return DensityUtil.dpToPx(getContext(), 6f);
	}

	/**
	 * A finger stroke in draw mode, in the smiley's square: quadratic segments through the
	 * midpoints of the touch points, kept as a DrawStep when the finger lifts.
	 */
	private void onDrawTouch(MotionEvent event) {
		// Converts the touch into the square's coordinates, the same ones drawEmoticon uses.
		float x = event.getX() - (getWidth() - size) / 2f;
		float y = event.getY() - (getHeight() - size) / 2f;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path = new SerializablePath();
			path.reset();
			path.moveTo(x, y);
		} else if (path != null && event.getAction() == MotionEvent.ACTION_MOVE) {
			// The control point is the last touch and the end is the midpoint. For example, from
			// (0, 0) to (10, 4) the segment ends at (5, 2).
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
		} else if (path != null && event.getAction() == MotionEvent.ACTION_UP) {
			// The last segment ends at the finger itself, not at a midpoint.
			path.quadTo(lastX, lastY, x, y);
			steps.add(new DrawStep(path, SettingsReader.getColor(getContext()), getStrokeWidth(),
					SettingsReader.getEffect(getContext()), angle));
			path = null;
			stepsChanged();
		}
		// Updated on every event, including DOWN, so the first segment starts at the down point.
		lastX = x;
		lastY = y;
		invalidate();
	}

	/**
	 * Draws one video frame; false when the bitmap is missing or not of the smiley's size.
	 */
	public boolean drawFrame(Bitmap frame, boolean open, int angle) {
		// The exporter's bitmap must match the current smiley size, e.g. 1080 × 1080.
		if (frame == null || frame.getWidth() != size || frame.getHeight() != size)
			return false;
		// The frame gets a white background. The view's centring offset is not applied here.
		frame.eraseColor(Color.WHITE);
		drawEmoticon(new Canvas(frame), open, angle);
		return true;
	}
}
