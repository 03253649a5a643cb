package com.galtanix.commons.colorpicker;

import android.graphics.Color;

/**
 * HSV helpers for the color picker: hue in degrees 0..360, saturation and value in 0..1.
 */
public class ColorUtils {

    public static float hueOf(int color) {
        return toHsv(color, new float[3])[0];
    }

    /**
     * Fills the array passed in and returns it, so a caller can reuse one array.
     */
    public static float[] toHsv(int color, float[] hsv) {
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    public static int fromHsv(float hue, float saturation, float value) {
        return Color.HSVToColor(new float[] {hue, saturation, value});
    }

    /**
     * Black on light colors and white on dark ones, by perceived brightness.
     */
    public static int contrastColor(int color) {
        // Perceived brightness weights green most and blue least, per thousand. Pure red (255, 0,
        // 0) gives 76245 / 1000 = 76, which is below 128, so it gets white.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
