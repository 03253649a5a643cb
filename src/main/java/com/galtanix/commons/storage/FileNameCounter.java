/*
 * Builds numbered file names from a counter for each prefix, kept in the default SharedPreferences
 * under "sdio_counter_" plus the prefix. nextFileName only reads the counter; advanceCounter must
 * be called separately to move on to the next number.
 */
package com.galtanix.commons.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

public class FileNameCounter {

    public static String nextFileName(Context context, String prefixFileName,
            String patternNormal) {
        final String key = "sdio_counter_" + prefixFileName;
        final SharedPreferences pre = PreferenceManager
                .getDefaultSharedPreferences(context);
        int cnt = pre.getInt(key, 1);
        DecimalFormat df = new DecimalFormat(patternNormal);
        // The counter starts at 1; with prefix "img", pattern "000" and counter 7 the result is
        // "img007".
        return prefixFileName + df.format(cnt);
    }

    public static void advanceCounter(Context context, String prefixFileName,
            int countOfFile) {
        final String key = "sdio_counter_" + prefixFileName;
        final SharedPreferences pre = PreferenceManager
                .getDefaultSharedPreferences(context);
        int cnt = pre.getInt(key, 1);
        // Wraps to 1 past countOfFile: with countOfFile 3 a stored 3 becomes 1, so three names
        // rotate.
        if (++cnt > countOfFile)
            cnt = 1;
        final SharedPreferences.Editor editor = pre.edit();
        editor.putInt(key, cnt);
        editor.commit();
    }
}
