/*
 * Stand-in for the analytics helper (com.google.android.apps.analytics.easytracking.EasyTracker),
 * written from the calls in GoogleAnalyticsTrackerImpl. It sends nothing: it records each call,
 * and tests read them with getRecordedCalls().
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final EasyTracker tracker = new EasyTracker();
    private static final List<String> calls = new ArrayList<String>();

    private Context context;

    private EasyTracker() {
    }

    public static EasyTracker getTracker() {
        return tracker;
    }

    /** The calls made so far, oldest first, e.g. "trackEvent(category, action, label, 3)". */
    public static List<String> getRecordedCalls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        record("setContext(" + this.context.getPackageName() + ")");
    }

    public void trackActivityStart(Activity activity) {
        record("trackActivityStart(" + activity.getClass().getName() + ")");
    }

    public void trackActivityStop(Activity activity) {
        record("trackActivityStop(" + activity.getClass().getName() + ")");
    }

    public void trackPageView(String page) {
        record("trackPageView(" + page + ")");
    }

    public void trackEvent(String category, String action, String label, int value) {
        record("trackEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
    }

    public void setCustomerVar(int index, String name, String value, int scope) {
        record("setCustomerVar(" + index + ", " + name + ", " + value + ", " + scope + ")");
    }

    public void startNewSession() {
        record("startNewSession()");
    }

    public void stopSession() {
        record("stopSession()");
    }

    private static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
    }
}
