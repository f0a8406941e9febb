package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

/**
 * Sleeping in the polling loops of the worker threads.
 */
public final class ThreadUtilities {
    private ThreadUtilities() {
        // It is a helper class
    }

    /**
     * Sleeps the current thread, logging an interruption when debug is on (R.bool.debug).
     */
    public static void sleep(Context context, String tag, int milliseconds) {
        sleep(context, tag, context.getResources().getBoolean(R.bool.debug), milliseconds);
    }

    /**
     * Sleeps the current thread. An interruption ends the sleep early and is logged when debug is
     * true; the callers' loops then check their own conditions.
     */
    public static void sleep(Context context, String tag, boolean debug, int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            if (debug) {
                Log.d(tag, context.getString(R.string.log_thread_interrupted));
            }
        }
    }
}
