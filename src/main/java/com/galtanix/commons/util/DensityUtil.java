/*
 * Converts dp to pixels with the display density; at density 2.0, 16 dp gives 32 px.
 */
package com.galtanix.commons.util;

import android.content.Context;
import android.content.res.Resources;

public class DensityUtil {

    public static float dpToPx(Context context, float dp) {
        final Resources resources = context.getResources();
        return dp * resources.getDisplayMetrics().density;
    }
}
