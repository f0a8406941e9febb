package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.velrotor.reader.R;

/**
 * UI helpers: thumbnail proportions and toasts posted from other threads.
 */
public final class UIHelper {
    private UIHelper() {
        // It is a helper class
    }

    /**
     * @return the thumbnail's width divided by its height (default_catalog_thumb_width /
     *         default_catalog_thumb_height), so width = height * ratio
     */
    public static float calculateThumbWWRatio(Resources resources) {
        return (float) resources.getInteger(R.integer.default_catalog_thumb_width)
                / resources.getInteger(R.integer.default_catalog_thumb_height);
    }

    /**
     * @return the thumbnail's height divided by its width, so height = width * ratio
     */
    public static float calculateThumbHWRatio(Resources resources) {
        return (float) resources.getInteger(R.integer.default_catalog_thumb_height)
                / resources.getInteger(R.integer.default_catalog_thumb_width);
    }

    /**
     * Shows a toast when run; post it to a UI thread handler from a worker thread.
     */
    public static class DisplayToast implements Runnable {
        private final Context context;
        private final String message;
        private final int duration;

        public DisplayToast(Context context, String message, int duration) {
            this.context = context;
            this.message = message;
            this.duration = duration;
        }

        @Override
        public void run() {
            Toast.makeText(context, message, duration).show();
        }
    }
}
