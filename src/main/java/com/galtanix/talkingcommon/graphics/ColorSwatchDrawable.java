/*
 * Draws a square with rounded corners, filled with a single color and 30 dp on a side, for use as
 * a color swatch. The intrinsic width and height both report that side, so layouts size the
 * drawable as a square.
 */
package com.galtanix.talkingcommon.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.galtanix.commons.util.DensityUtil;

public class ColorSwatchDrawable extends Drawable {
	private int size;
	private int color;
	
	public ColorSwatchDrawable(Context context, int color) {
		super();
		this.color = color;
		size = (int)DensityUtil.dpToPx(context, 30f);
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// The drawing is anchored at the canvas origin and ignores getBounds. The corner radius is
		// 20% of the side, so a 90 px side gets an 18 px radius.
		canvas.drawRoundRect(new RectF(0, 0, size, size), size * 0.2f, size * 0.2f, paint);
	}
	
	@Override
	public int getIntrinsicHeight() {
		return size;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return size;
	}
	
	@Override
	public int getOpacity() {
		// Reports translucent because the corners are left undrawn; alpha and color filters are
		// ignored.
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public void setAlpha(int alpha) {
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
