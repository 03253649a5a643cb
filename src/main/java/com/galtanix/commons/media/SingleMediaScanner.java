/*
 * Scans a single file in three steps: the constructor connects to the media scanner service, the
 * connected callback requests the scan, and the completion callback disconnects.
 */
package com.galtanix.commons.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private File file;
    private String mimeType;

    public SingleMediaScanner(Context context, File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
        // The connection holds this object as its client, so the caller need not keep a reference
        // for the callbacks to run.
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
