package com.velrotor.reader.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrotor.reader.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * This class in used to overcome support for older Android versions while it
 * still encourage using the newest capability. Methods supposed to be supported
 * by each Android version is defined by the abstract compatibility class,
 * sub-classes should override the method implemented by the most recent
 * supported android version.
 */
public abstract class Compatibility {
    /**
     * Assigned once in the static block and never changed, so get() always returns a non-null
     * instance.
     */
    private static Compatibility INSTANCE;
    private static final String TAG = Compatibility.class.toString();

    static {
        // Checks run from the newest level down and the first match wins. Each subclass extends
        // the next lower one, so it inherits whatever it does not override. Levels without their
        // own class use the nearest lower one: 12 uses APIVersion11, and 14 and 15 use
        // APIVersion13.
        int apiVersion = getApiVersion();

        if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            INSTANCE = new APIVersion17();
        } else if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            INSTANCE = new APIVersion16();
        } else if (apiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            INSTANCE = new APIVersion13();
        } else if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            INSTANCE = new APIVersion11();
        } else if (apiVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            INSTANCE = new APIVersion10();
        } else if (apiVersion >= Build.VERSION_CODES.GINGERBREAD) {
            INSTANCE = new APIVersion9();
        } else if (apiVersion >= Build.VERSION_CODES.FROYO) {
            INSTANCE = new APIVersion8();
        } else if (apiVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
            INSTANCE = new APIVersion7();
        } else {
            // Below API level 7 several methods throw UnsupportedOperationException instead of
            // degrading, so callers on such devices must avoid them.
            INSTANCE = new UnsupportedVersion();
        }

        Log.d(TAG, "Instance " + INSTANCE);
    }

    /**
     * Get the API version of the current Android version
     * 
     * @return API version for current Android build
     */
    public static int getApiVersion() {
        int apiVersion = 3;
        try {
            // SDK_INT is read by reflection, so a failure to read it is caught rather than thrown
            // from class initialisation. On failure the default of 3 stays, which selects
            // UnsupportedVersion.
            Field field = Build.VERSION.class.getDeclaredField("SDK_INT");
            apiVersion = field.getInt(null);
        } catch (final Throwable exception) {
            // Ignore
        }

        return apiVersion;
    }

    /**
     * Get the version code for the current built application
     * 
     * @param context
     *            application context
     * @return version code for application
     */
    public static int getVersionCode(Context context) {
        // Returns 0 when the package lookup fails, so 0 means "unknown", not a real version code.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, context.getString(R.string.log_error_package_manager), e);
        }
        return versionCode;
    }

    /**
     * Private, so only the nested version classes can extend Compatibility, and the static block
     * alone picks the instance.
     */
    private Compatibility() {
    }

    /**
     * Retrieve an instance of the correct compatibility class for the current
     * android version
     * 
     * @return Compatibility instance for current Android version
     */
    public static Compatibility get() {
        return INSTANCE;
    }

    /**
     * Create IO exception with both an exception message and the cause
     * exception.
     * Exception for creating IO exception not supported in Android on API
     * level 8 and lower
     * 
     * @param ex_msg
     *            exception message
     * @param cause
     *            the exception
     * @return a new IO exception
     */
    public abstract IOException createIOException(String ex_msg, Throwable cause);

    /**
     * Create a new notification (supported after API level 7)
     * 
     * @param context
     *            application context
     * @param icon
     *            on notification bar and in message in notification bar
     * @param title
     *            notification title
     * @param text
     *            notification message
     * @param when
     *            when did the notification occur
     * @param pi
     *            how is the notification handled
     * @return new notification
     */
    public abstract Notification createNotification(
            Context context,
            int icon,
            String title,
            String text,
            long when,
            PendingIntent pi);

    /**
     * Disable the menu item, from API level 11 it is also hidden
     * 
     * @param item
     *            menu item to disable, may be null
     */
    public abstract void disableMenuButton(MenuItem item);

    /**
     * Get the path to save local content for the application (supported after
     * API level 7)
     * 
     * @param context
     *            application context
     * @return a file for saving local data
     */
    public abstract File getApplicationStoragePath(Context context);

    /**
     * Retrieve the build serial for the device (supported after API level 9)
     * 
     * @return build serial
     */
    public abstract String getBuildSerial();

    /**
     * Get the width of the available display area
     * 
     * @param display
     *            Relevant display device
     * @return Width of the available display area
     */
    public abstract int getDisplaySize(Display display);

    /**
     * Get the layer type for the view (supported after API level 11)
     * 
     * @param view
     * @return layer type of the view
     */
    public abstract int getLayerType(View view);

    /**
     * Get match parent constant (supported after API level 8)
     * 
     * @return match parent constant
     */
    public abstract int getMatchParent();

    /**
     * Get the relative resource URL for the current android version (supported
     * after API level 11)
     * 
     * @param relative_url
     *            resource URL
     * @return resource URL adapted to current API level
     */
    public abstract String getResourceURL(String relative_url);

    public abstract void invalidateOptionsMenu(Activity activity);

    public abstract boolean isActionBarShowing(Activity activity);

    public abstract boolean isHardwareAccelerated(Canvas canvas);

    /**
     * Pause the webview and its timers (supported after API level 11, for
     * earlier versions timers are stopped)
     * 
     * @param web_view
     *            webview to pause
     */
    public abstract void pauseWebView(WebView web_view);

    /**
     * Remove the action bar (supported after API level 11)
     * 
     * @param activity
     *            to remove action bar from
     */
    public abstract void removeActionBar(Activity activity);

    /**
     * Resume webview from pause state (supported after API level 11, for
     * earlier
     * versions timers are resumed)
     * 
     * @param webView
     *            to resume
     */
    public abstract void resumeWebView(WebView webView);

    /**
     * Rotate view around its middle point (supported after API level 11)
     * 
     * @param view
     *            to rotate
     * @param toDeg
     *            angle the view is to be rotated to
     * @param fromDeg
     *            angle the view is currently at
     */
    public abstract void rotateView(View view, float toDeg, float fromDeg);

    /**
     * Display zoom controls ft webView (supported after API-level 11).
     * 
     * @param webView
     *            needed for sending controls in
     * @param displayControls
     *            true if controls should be visible, otherwise false
     */
    public abstract void setDisplayZoomControls(WebView webView, boolean displayControls);

    /**
     * Set layer type for view (supported after API level 11)
     * 
     * @param view
     * @param layer_type
     */
    public abstract void setLayerType(View view, int layer_type);

    /**
     * Set layer type for view (supported after API level 11)
     * 
     * @param view
     * @param layer_type
     * @param underlying_paint
     */
    public abstract void setLayerType(View view, int layer_type, Paint underlying_paint);

    /**
     * Enable better image quality when decoding a bitmap, longer loading and
     * more
     * memory usage (supported after API level 10)
     * 
     * @param options
     */
    public abstract void setPreferQualityOverSpeed(BitmapFactory.Options options);

    /**
     * Set background drawable for Android view object (supported after API
     * level 7)
     * 
     * @param view
     * @param background
     */
    public abstract void setViewBackgroundDrawable(View view, Drawable background);

    /**
     * Set up the action bar of the activity with a title
     * 
     * @param activity
     *            to set up the action bar on
     * @param title
     *            title of the action bar
     */
    public abstract void setupActionBar(Activity activity, String title);

    public abstract void setupActionBar(Activity activity, String title, boolean displayHome);

    /**
     * Show or hide the action bar on activity (supported after API
     * level 7)
     * 
     * @param activity
     *            to show or hide action bar on
     * @param doHide
     *            visibility flag passed on to the action bar
     */
    public abstract void showHideActionBar(Activity activity, boolean doHide);

    /**
     * Whether the date slider is used: true on versions before API level 11,
     * false from API level 11.
     * 
     * @return true if the date slider is used
     */
    public abstract boolean useDateSlider();

    /**
     * Whether or not to support on cascade or not
     * True from API level 8, otherwise false
     * 
     * @return true if supported, otherwise false
     */
    public abstract boolean supportOnCascade();

    /**
     * Android API v9 or earlier doesn't support
     * {@code android.graphics.BitmapRegionDecoder}, which this method tests
     * for.
     * 
     * @return true if method is supported otherwise false
     */
    public abstract boolean supportBitmapRegionDecoder();

    /**
     * Search manger was first introduced in SDK 3.0 Level 11
     * 
     * @return true if supported otherwise false
     */
    public abstract boolean supportSearchManager();

    /**
     * Start Android asynchronous task. From API level 11 tasks are executed
     * on the thread pool executor, on API level 10 and below they are
     * started with execute.
     * 
     * @param task
     *            start
     * @param params
     *            for the task
     */
    public abstract <Params, Progress, Result> void startTask(
            AsyncTask<Params, Progress, Result> task, Params... params);

    private static class APIVersion10 extends APIVersion9 {
        @Override
        public void setPreferQualityOverSpeed(BitmapFactory.Options options) {
            options.inPreferQualityOverSpeed = true;
        }

        @Override
        public boolean supportBitmapRegionDecoder() {
            return true;
        }
    }

    private static class APIVersion11 extends APIVersion10 {
        /**
         * getNotification() is used here; APIVersion16 overrides this with build().
         */
        @SuppressWarnings("deprecation")
        @Override
        public Notification createNotification(Context context, int icon, String title, String text, long when,
                PendingIntent pi) {
            return new Notification.Builder(context).setWhen(when).setContentTitle(title).setContentText(text)
                    .setContentIntent(pi).setSmallIcon(icon).getNotification();
        }

        @Override
        public void setupActionBar(Activity activity, String title) {
            ActivityUtility.setupActionBar(activity, title, false);
        }

        @Override
        public void setupActionBar(Activity activity, String title, boolean displayHome) {
            ActivityUtility.setupActionBar(activity, title, displayHome);
        }

        @Override
        public void removeActionBar(Activity activity) {
            ActivityUtility.removeActionBar(activity);
        }

        @Override
        public void showHideActionBar(Activity activity, boolean doHide) {
            ActivityUtility.setPostHoneyCombBarVisibility(activity, doHide);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean isActionBarShowing(Activity activity) {
            return ActivityUtility.isActionBarVisiblePostHoneyComb(activity);
        }

        @Override
        public boolean useDateSlider() {
            return false;
        }

        @Override
        public void pauseWebView(WebView web_view) {
            web_view.onPause();
            // super pauses the WebView timers. Those timers are global to the process, so this
            // affects every WebView, not only this one.
            super.pauseWebView(web_view);
        }

        @Override
        public void resumeWebView(WebView web_view) {
            web_view.onResume();
            // Must mirror pauseWebView: onResume here, then super resumes the global timers.
            super.resumeWebView(web_view);
        }

        @SuppressLint("NewApi")
        @Override
        public void setDisplayZoomControls(WebView webView, boolean displayControls) {
            webView.getSettings().setDisplayZoomControls(displayControls);
        }

        @Override
        public <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... params) {
            // Task now executes simultaneously
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        public void setLayerType(View view, int layer_type, Paint underlying_paint) {
            view.setLayerType(layer_type, underlying_paint);
        }

        @Override
        public boolean supportSearchManager() {
            return true;
        }

        @Override
        public String getResourceURL(String relative_url) {
            return "file:///android_res/" + relative_url;
        }

        @SuppressLint("NewApi")
        @Override
        public void rotateView(View view, float toDeg, float fromDeg) {
            // Rotation is absolute, so fromDeg is not used at this level.
            view.setRotation(toDeg);
        }

        @Override
        public boolean isHardwareAccelerated(final Canvas canvas) {
            return canvas.isHardwareAccelerated();
        }

        @Override
        public void invalidateOptionsMenu(Activity activity) {
            // Force the action bar to update
            activity.invalidateOptionsMenu();
            // Opening and immediately closing the menu follows the invalidate. APIVersion17
            // overrides this and only invalidates.
            activity.openOptionsMenu();
            activity.closeOptionsMenu();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setLayerType(View view, int layer_type) {
            // A null paint means the layer uses no extra paint.
            view.setLayerType(layer_type, null);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public int getLayerType(View view) {
            return view.getLayerType();
        }

        @Override
        public void disableMenuButton(MenuItem item) {
            // item may be null, as documented on the abstract method; from this level the item is
            // also hidden.
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
    }

    private static class APIVersion13 extends APIVersion11 {
        @TargetApi(13)
        @Override
        public int getDisplaySize(Display display) {
            // Returns only the width (size.x). The height is filled in but dropped.
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }
    }

    private static class APIVersion16 extends APIVersion13 {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public Notification createNotification(Context context, int icon, String title, String text, long when,
                PendingIntent pi) {
            // Same fields as the APIVersion11 builder, but finishes with build() instead of the
            // deprecated getNotification().
            return new Notification.Builder(context)
                    .setWhen(when).setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pi)
                    .setSmallIcon(icon)
                    .build();
        }

        @TargetApi(16)
        @Override
        public void setViewBackgroundDrawable(View view, Drawable background) {
            // setBackground replaces setBackgroundDrawable, which APIVersion7 still uses for
            // levels 7 to 15.
            view.setBackground(background);
        }
    }

    public static class APIVersion17 extends APIVersion16 {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void invalidateOptionsMenu(Activity activity) {
            // Plain invalidate only; the open/close of the options menu done in APIVersion11 is
            // not repeated from this level.
            activity.invalidateOptionsMenu();
        }
    }

    private static class APIVersion7 extends UnsupportedVersion {
        @Override
        public int getMatchParent() {
            return super.getMatchParent();
        }

        @Override
        public Notification createNotification(Context context, int icon, String title, String text, long when,
                PendingIntent pi) {
            // Deprecated constructor: text is also the ticker text shown in the status bar.
            Notification notification = new Notification(icon, text, when);
            notification.setLatestEventInfo(context, title, text, pi);
            return notification;
        }

        @Override
        public void setupActionBar(Activity activity, String title) {
            ActivityUtility.setupPreHoneyCombActionBar(activity, title, false);
        }

        @Override
        public void setupActionBar(Activity activity, String title, boolean displayHome) {
            ActivityUtility.setupPreHoneyCombActionBar(activity, title, displayHome);
        }

        @Override
        public void showHideActionBar(Activity activity, boolean doHide) {
            ActivityUtility.setPreHoneyCompbBarVisibility(activity, doHide);
        }

        @Override
        public boolean isActionBarShowing(Activity activity) {
            return ActivityUtility.isActionBarVisiblePreHoneyComb(activity);
        }

        @Override
        public void setViewBackgroundDrawable(View view, Drawable background) {
            view.setBackgroundDrawable(background);
        }

        @Override
        public boolean useDateSlider() {
            return true;
        }

        @Override
        public IOException createIOException(String ex_msg, Throwable cause) {
            // cause must not be null, or getMessage() throws. Only the cause's message is kept,
            // not the cause itself. Example: "Read failed" and a cause with message "EOF" give
            // "Read failed. Exception caught EOF".
            return new IOException(ex_msg + ". Exception caught " + cause.getMessage());
        }

        @Override
        public void pauseWebView(WebView web_view) {
            web_view.pauseTimers();
        }

        @Override
        public void resumeWebView(WebView web_view) {
            web_view.resumeTimers();
        }

        @SuppressWarnings("deprecation")
        @Override
        public File getApplicationStoragePath(Context context) {
            // This is the shared Android/data root, not a per-package folder. APIVersion8 replaces
            // it with the app-specific directory.
            return new File(Environment.getExternalStorageDirectory()
                    + "/Android/data/");
        }

        @Override
        public <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... params) {
            // Task executes synchronously
            task.execute(params);
        }

        @Override
        public void disableMenuButton(MenuItem item) {
            // Check that item exists
            if (item != null) {
                item.setEnabled(false);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public int getDisplaySize(Display display) {
            Point size = new Point();
            size.x = display.getWidth();
            size.y = display.getHeight();
            // Only the width is returned; the height in size.y is not used.
            return size.x;
        }
    }

    private static class APIVersion8 extends APIVersion7 {
        @Override
        public int getMatchParent() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        @Override
        public File getApplicationStoragePath(Context context) {
            // getExternalFilesDir returns null when shared storage is unavailable, so callers must
            // handle a null File.
            return context.getExternalFilesDir(null);
        }

        @Override
        public boolean supportOnCascade() {
            return true;
        }
    }

    private static class APIVersion9 extends APIVersion8 {
        @TargetApi(9)
        @Override
        public IOException createIOException(String ex_msg, Throwable cause) {
            // The two-argument IOException constructor keeps the cause attached. Lower levels can
            // only fold in its message.
            return new IOException(ex_msg, cause);
        }

        @TargetApi(9)
        @Override
        public String getBuildSerial() {
            // Below this level getBuildSerial returns null.
            return Build.SERIAL;
        }
    }

    /**
     * Root of the chain and fallback below API level 7. Methods here either throw, do nothing, or
     * return a neutral value; every subclass inherits whatever it does not override.
     */
    private static class UnsupportedVersion extends Compatibility {
        private static final String UNSUPPORTED_ERROR = "This Android version isn't supported";

        @Override
        public IOException createIOException(String ex_msg, Throwable cause) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public int getMatchParent() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        @Override
        public Notification createNotification(Context context, int icon, String title, String text, long when,
                PendingIntent pi) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public void setupActionBar(Activity activity, String title) {
        }

        @Override
        public void setupActionBar(Activity activity, String title, boolean displayHome) {
        }

        @Override
        public void removeActionBar(Activity activity) {
        }

        @Override
        public void showHideActionBar(Activity activity, boolean doHide) {
        }

        @Override
        public boolean isActionBarShowing(Activity activity) {
            // Reports the bar as showing even though setup and show/hide are no-ops at this level.
            return true;
        }

        @Override
        public void setViewBackgroundDrawable(View view, Drawable background) {
        }

        @Override
        public boolean useDateSlider() {
            // Throws instead of returning a boolean, so the date-slider choice only works from API
            // level 7.
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public void pauseWebView(WebView web_view) {
        }

        @Override
        public void resumeWebView(WebView web_view) {
        }

        @SuppressLint("NewApi")
        @Override
        public void setDisplayZoomControls(WebView webView, boolean displayControls) {
        }

        @Override
        public void setPreferQualityOverSpeed(BitmapFactory.Options options) {
        }

        @Override
        public File getApplicationStoragePath(Context context) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... params) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public boolean supportOnCascade() {
            return false;
        }

        @Override
        public void setLayerType(View view, int layer_type, Paint underlying_paint) {
        }

        @Override
        public String getBuildSerial() {
            // null, not an empty string, is the "no serial" value up to API level 8.
            return null;
        }

        @Override
        public boolean supportBitmapRegionDecoder() {
            return false;
        }

        @Override
        public boolean supportSearchManager() {
            return false;
        }

        @Override
        public String getResourceURL(String relative_url) {
            return "file:///android_res/" + relative_url;
        }

        @Override
        public void rotateView(View view, float toDeg, float fromDeg) {
        }

        @Override
        public boolean isHardwareAccelerated(Canvas canvas) {
            return false;
        }

        @Override
        public void invalidateOptionsMenu(Activity activity) {
        }

        @Override
        public void setLayerType(View view, int layer_type) {
        }

        @Override
        public int getLayerType(View view) {
            // Matches the "no layer" value so callers can compare it without a version check.
            return View.LAYER_TYPE_NONE;
        }

        @Override
        public void disableMenuButton(MenuItem item) {
        }

        @Override
        public int getDisplaySize(Display display) {
            // 0 means the display width is unknown at this level.
            return 0;
        }
    }
}
