/*
 * Runs a Runnable on the activity's UI thread after a delay, using a new background thread that
 * sleeps first. Any exception during the sleep drops the runnable silently.
 */
package com.galtanix.commons.threading;

import android.app.Activity;

public class DelayedRunner {

    public static void runDelayed(final Activity activity, final long delay, final Runnable runnable) {
        if (delay > 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                    	Thread.sleep(delay);
                    	activity.runOnUiThread(runnable);
                    } catch (Exception e) {}
                }
            }.start();
        } else {
        	// A delay of zero or less runs on the calling thread, which need not be the UI thread.
        	runNow(runnable);
        }
    }
    
    public static void runNow(Runnable runnable) {
        runnable.run();
    }
}
