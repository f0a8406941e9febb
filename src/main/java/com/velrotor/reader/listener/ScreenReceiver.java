package com.velrotor.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.view.AbstractPageView;
import com.velrotor.reader.view.AbstractSpreadView;

import java.lang.ref.SoftReference;

/**
 * Follows the screen going on and off while the reader runs. A page shown while the screen is off
 * keeps its thumbnail; its vector layer is loaded when the screen comes on again.
 */
public class ScreenReceiver extends BroadcastReceiver {

    private final SoftReference<SpreadActivity> spreadActivityReference;
    private boolean screenOn = true;

    public ScreenReceiver(SpreadActivity spreadActivity) {
        spreadActivityReference = new SoftReference<SpreadActivity>(spreadActivity);
    }

    /**
     * @return the filter to register this receiver with.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        screenOn = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        SpreadActivity spreadActivity = spreadActivityReference.get();
        if (screenOn && spreadActivity != null) {
            AbstractSpreadView view = spreadActivity.getSpreadView();
            if (view instanceof AbstractPageView) {
                ((AbstractPageView) view).loadPage();
            }
        }
    }
}
