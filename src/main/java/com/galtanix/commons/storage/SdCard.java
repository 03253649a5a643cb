/*
 * Checks whether external storage is mounted read-write, and ensureAvailable tells the user by
 * toast when it is not.
 */
package com.galtanix.commons.storage;

import android.content.Context;
import android.os.Environment;

import com.galtanix.commons.R;
import com.galtanix.commons.toast.Toaster;

public class SdCard {

    /** Toast when SD card is unavailable. */
    public static boolean ensureAvailable(Context context) {
        boolean ret = true;
        if (!isMounted()) {
            Toaster.show(context, R.string.sdio_sd_unavailable);
            ret = false;
        }
        return ret;
    }

    public static boolean isMounted() {
        // A read-only mount reports a different state string, so it counts as unavailable here.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }
}
