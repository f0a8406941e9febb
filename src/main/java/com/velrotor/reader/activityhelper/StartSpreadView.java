package com.velrotor.reader.activityhelper;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.lang.ref.SoftReference;

/**
 * Posted on the main thread once the download started after a login is under way: re-enables the
 * login screen and opens the issue in the reader, closing the login screen.
 */
public class StartSpreadView implements Runnable {
    private final SoftReference<AbstractServerActivity> activityReference;
    private final SoftReference<ToggleInterface> toggleSoftReference;
    private final Provisional provisional;

    public StartSpreadView(AbstractServerActivity activity, ToggleInterface toggle, Provisional provisional) {
        this.activityReference = new SoftReference<AbstractServerActivity>(activity);
        this.toggleSoftReference = new SoftReference<ToggleInterface>(toggle);
        this.provisional = provisional;
    }

    @Override
    public void run() {
        ToggleInterface toggleInterface = toggleSoftReference.get();
        if (toggleInterface != null) {
            toggleInterface.toggleInterfaceEnabled(true);
        }
        AbstractServerActivity activity = activityReference.get();
        if (activity != null) {
            SpreadActivity.startSpreadViewActivity(activity, provisional, -1, ActivityUtility.ActivityAction.FINISH);
        }
    }
}
