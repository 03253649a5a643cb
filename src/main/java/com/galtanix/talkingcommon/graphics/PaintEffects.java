package com.galtanix.talkingcommon.graphics;

import android.graphics.BlurMaskFilter;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;

/**
 * Turns an effect id, a position in R.array.draw_effects, into the paint's path effect or mask
 * filter: 0 plain, 1 dashed, 2 glow, 3 embossed. The sizes follow the stroke width.
 */
public class PaintEffects {

    public static void applyEffect(Paint paint, int effect) {
        // At least 1, so a zero-width stroke still gets visible sizes. A width of 6 gives 12-pixel
        // dashes and gaps, a blur radius of 6 and an emboss blur of 3.
        float width = Math.max(paint.getStrokeWidth(), 1f);
        // Clears the last effect, so only one effect is set at a time; ids other than 1 to 3 leave
        // the paint plain.
        paint.setPathEffect(null);
        paint.setMaskFilter(null);
        if (effect == 1) {
            paint.setPathEffect(new DashPathEffect(new float[] {width * 2, width * 2}, 0));
        } else if (effect == 2) {
            paint.setMaskFilter(new BlurMaskFilter(width, BlurMaskFilter.Blur.NORMAL));
        } else if (effect == 3) {
            paint.setMaskFilter(new EmbossMaskFilter(new float[] {1, 1, 1}, 0.4f, 6, width / 2));
        }
    }
}
