package com.velrotor.reader.utilities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Helpers shared by the activities: reading values from the saved state or the intent, starting
 * the main activity, and the action bar (the platform action bar from Honeycomb, the compat bar
 * of the layout, R.id.actionbar_compat, before that).
 */
public final class ActivityUtility {
    private static final String TAG = ActivityUtility.class.toString();
    private static final String START_METHOD = "start";

    private ActivityUtility() {
        // It is a helper class
    }

    /**
     * What the starting activity does once it has started another one.
     */
    public enum ActivityAction {
        KEEP_RUNNING, FINISH;

        public static void fulfill(Activity activity, ActivityAction action) {
            if (action == FINISH) {
                activity.finish();
            }
        }
    }

    /**
     * @return the value of key from the saved state, else from the intent's extras, else null.
     *         Either the intent or the bundle may be null.
     */
    public static <T> T get(Intent intent, Bundle bundle, String key) {
        return get(intent, bundle, key, null);
    }

    /**
     * @return the value of key from the saved state, else from the intent's extras, else
     *         defaultValue. Either the intent or the bundle may be null.
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
    public static <T> T get(Intent intent, Bundle bundle, String key, T defaultValue) {
        if (bundle != null && bundle.containsKey(key)) {
            return (T) bundle.get(key);
        }
        if (intent != null && intent.hasExtra(key)) {
            return (T) intent.getExtras().get(key);
        }
        return defaultValue;
    }

    /**
     * Starts the main activity, the class named by R.string.start_class, through its static
     * start(Activity, Intent) method, handing on the intent (which may be null).
     */
    public static void startMainActivity(Activity activity, Intent intent) {
        String startClass = activity.getString(R.string.start_class);
        try {
            Class.forName(startClass).getMethod(START_METHOD, Activity.class, Intent.class)
                    .invoke(null, activity, intent);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, activity.getString(R.string.log_warn_class_not_found, startClass));
        } catch (NoSuchMethodException e) {
            Log.w(TAG, activity.getString(R.string.log_warn_no_such_method, startClass, START_METHOD));
        } catch (IllegalAccessException e) {
            Log.w(TAG, activity.getString(R.string.log_warn_illegal_access_to, startClass, START_METHOD));
        } catch (InvocationTargetException e) {
            Log.w(TAG, activity.getString(R.string.log_warn_invocation_target_exception, startClass, START_METHOD),
                    e.getCause());
        }
    }

    /**
     * Adds the hidden indeterminate progress indicator (R.id.actionbar_indeterminate_progress) to
     * the action bar. Called after setContentView.
     */
    public static void addIndeterminateProgress(Activity activity) {
        ViewGroup bar = getActionBarContainer(activity);
        if (bar != null && bar.findViewById(R.id.actionbar_indeterminate_progress) == null) {
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            progress.setId(R.id.actionbar_indeterminate_progress);
            progress.setIndeterminate(true);
            progress.setVisibility(View.GONE);
            bar.addView(progress);
        }
    }

    /**
     * Shows or hides the action bar's progress indicator. May be called from any thread.
     */
    public static void setProgressBarVisibility(final Activity activity, final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progress = activity.findViewById(R.id.actionbar_indeterminate_progress);
                if (progress != null) {
                    progress.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Adds a button to the action bar.
     * 
     * @param icon
     *            drawable of the button, 0 for none
     * @param text
     *            text of the button (content description when the icon is shown); may be null
     * @param id
     *            view id of the button, the same as its options menu item
     * @param separator
     *            true to put a separator before the button
     * @param enabled
     *            whether the button is enabled
     * @param visibility
     *            View.VISIBLE, View.INVISIBLE or View.GONE
     * @param showIcon
     *            true to show the icon instead of the text (when there is an icon)
     */
    public static void addViewToActionBar(Activity activity, int icon, String text, int id,
            OnClickListener listener, boolean separator, boolean enabled, int visibility, boolean showIcon) {
        ViewGroup bar = getActionBarContainer(activity);
        if (bar == null) {
            return;
        }
        if (separator) {
            ImageView separatorView = new ImageView(activity);
            separatorView.setImageResource(R.drawable.actionbar_compat_separator);
            bar.addView(separatorView, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View button;
        if (showIcon && icon != 0) {
            ImageButton imageButton = new ImageButton(activity, null, android.R.attr.actionButtonStyle);
            imageButton.setImageResource(icon);
            imageButton.setContentDescription(text);
            button = imageButton;
        } else {
            Button textButton = new Button(activity, null, android.R.attr.actionButtonStyle);
            textButton.setText(text);
            button = textButton;
        }
        button.setId(id);
        button.setOnClickListener(listener);
        button.setEnabled(enabled);
        button.setVisibility(visibility);
        bar.addView(button);
    }

    /**
     * The group the action bar's own views go in: the custom view of the platform action bar
     * (created the first time), or the compat bar of the layout before Honeycomb. Null when the
     * activity has neither.
     */
    private static ViewGroup getActionBarContainer(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
        }
        if (!(actionBar.getCustomView() instanceof ViewGroup)) {
            LinearLayout container = new LinearLayout(activity);
            container.setGravity(Gravity.CENTER_VERTICAL);
            actionBar.setCustomView(container, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            actionBar.setDisplayShowCustomEnabled(true);
        }
        return (ViewGroup) actionBar.getCustomView();
    }

    /**
     * Sets the title of the platform action bar; displayHome shows the home button as "up".
     */
    public static void setupActionBar(Activity activity, String title, boolean displayHome) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(displayHome);
        }
    }

    public static void removeActionBar(Activity activity) {
        setPostHoneyCombBarVisibility(activity, true);
    }

    public static void setPostHoneyCombBarVisibility(Activity activity, boolean doHide) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            if (doHide) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    public static boolean isActionBarVisiblePostHoneyComb(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Sets the title of the layout's compat bar; with displayHome its logo starts the main
     * activity.
     */
    public static void setupPreHoneyCombActionBar(final Activity activity, String title, boolean displayHome) {
        TextView titleView = (TextView) activity.findViewById(R.id.actionbar_compat_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        View logo = activity.findViewById(R.id.actionbar_compat_logo);
        if (logo != null && displayHome) {
            logo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity(activity, null);
                }
            });
        }
    }

    public static void setPreHoneyCompbBarVisibility(Activity activity, boolean doHide) {
        View bar = activity.findViewById(R.id.actionbar_compat);
        if (bar != null) {
            bar.setVisibility(doHide ? View.GONE : View.VISIBLE);
        }
    }

    public static boolean isActionBarVisiblePreHoneyComb(Activity activity) {
        View bar = activity.findViewById(R.id.actionbar_compat);
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }
}
