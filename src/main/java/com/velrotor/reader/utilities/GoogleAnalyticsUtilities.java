package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.statistic.GoogleAnalyticsTracker;
import com.velrotor.reader.utilities.statistic.GoogleAnalyticsTrackerImpl;

/**
 * Utility for acquiring access to Google Analytics tracker instance. A tracker
 * has to be set up before usage.
 * 
 * @see #getTracker()
 * @see #setupTracker(Context)
 * 
 */
public final class GoogleAnalyticsUtilities {

    private static final String TAG = GoogleAnalyticsUtilities.class.toString();

    /**
     * Created once by setupTracker and kept for the life of the process; getTracker throws until
     * then.
     */
    private static GoogleAnalyticsTracker tracker = null;

    private GoogleAnalyticsUtilities() {
    }

    /**
     * Retrieve the Google analytic, tracker need to be set up via the method
     * <code>setupTracker</code> for it to be stable.
     * 
     * @return Google analytic tracker
     */
    public static GoogleAnalyticsTracker getTracker() {
        if (tracker == null) {
            // Calling getTracker before setupTracker throws.
            throw new UnsupportedOperationException(
                    "Trying to access a Google analytics tracker which hasn't been setup");
        }
        return tracker;
    }

    /** Setup up a Google analytic tracker */
    public static void setupTracker(final Context context) {
        // Only the first call creates the tracker and starts a session. Later calls just switch
        // the context and set the custom variables again.
        if (tracker == null) {
            String API_ID = context.getString(R.string.ga_api_key);
            if (context.getResources().getBoolean(R.bool.debug)) {
                Log.d(TAG, String.format("Google analytic api id '%s'", API_ID));
            }
            tracker = GoogleAnalyticsTrackerImpl.getInstance(context, API_ID);
            tracker.startSession();
        }
        tracker.setContext(context);

        // Set up the custom variables - Reader name
        tracker.setCustomVariable(
                1,
                context.getString(R.string.ga_reader_name),
                context.getString(R.string.ga_reader_label),
                2);

        // Set up the custom variables - App version
        String version_name;
        try {
            PackageInfo package_info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version_name = package_info.versionName;

            // Slot 2 holds package name plus version name. For example, package "a.b" with version
            // "1.0" gives "a.b.1.0". If the lookup fails, slot 2 is left unset.
            tracker.setCustomVariable(
                    2,
                    context.getString(R.string.custom_application),
                    context.getPackageName() + '.' + version_name,
                    2);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Name not found", e);
        }
    }
}
