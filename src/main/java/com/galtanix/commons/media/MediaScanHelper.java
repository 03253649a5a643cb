/*
 * Asks the system media scanner to index one file, without waiting for the scan to finish.
 */
package com.galtanix.commons.media;

import android.content.Context;

import java.io.File;

public class MediaScanHelper {

    public static void scanFile(Context context, File file, String mimeType) {
        new SingleMediaScanner(context, file, mimeType);
    }

}
