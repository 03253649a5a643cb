package com.galtanix.commons.io;

import java.io.Closeable;
import java.io.IOException;

public class Closeables {

    /**
     * Closes quietly: a null argument or a failing close is ignored.
     */
    public static void close(Closeable closeable) {
        // Lets a finally block close a stream that was never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
