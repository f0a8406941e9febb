package com.velrotor.reader.model.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the UI thread for scroll related events. A message with what == 1 (the callers'
 * MESSAGE_UPDATE_PAGES) calls postUpdate on the PostUpdater.
 */
public class ScrollHandler extends Handler {
    private static final int MESSAGE_UPDATE_PAGES = 1;
    private final PostUpdater postUpdater;

    public ScrollHandler(PostUpdater postUpdater) {
        super(Looper.getMainLooper());
        this.postUpdater = postUpdater;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MESSAGE_UPDATE_PAGES) {
            postUpdater.postUpdate();
        }
    }
}
