/*
 * Draws a preview of a draw effect: a rounded box in the background color, crossed by a horizontal
 * line through its middle in the draw color, stroke width and effect.
 */
package com.galtanix.talkingcommon.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class EffectPreviewDrawable extends Drawable {
	private int width, height;
	private int backgroundColor;
	private int drawColor;
	private int effect;
	private float strokeWidth;
	
	public EffectPreviewDrawable(int width, int height, int backgroundColor, int drawColor, int drawEffect, float drawWidth) {
		super();
		this.width = width;
		this.height = height;
		this.backgroundColor = backgroundColor;
		this.drawColor = drawColor;
		this.effect = drawEffect;
		this.strokeWidth = drawWidth;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		// The corner radius is 20% of the height, so a 30 px box gets 6 px corners.
		canvas.drawRoundRect(new RectF(0, 0, width, height), height * 0.2f, height * 0.2f, paint);

		paint.setColor(drawColor);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		// The effect is applied after the stroke settings, so applyEffect works on a paint that is
		// already set up for stroking.
		PaintEffects.applyEffect(paint, effect);
		// Each end is inset by 10% of the width plus half the stroke, so the round caps stay
		// inside the box. For a width of 90 and a stroke of 10, the line runs from x=14 to x=76.
		canvas.drawLine(width * 0.1f + strokeWidth * 0.5f, height / 2f, width - width * 0.1f - strokeWidth * 0.5f, height / 2f, paint);
	}
	
	@Override
	public int getIntrinsicHeight() {
		return height;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return width;
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public void setAlpha(int alpha) {
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
