/*
 * Shows a string resource as a short toast in one call.
 */
package com.galtanix.commons.toast;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
