package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the reader's own preferences. They live in the "reader_preferences" file,
 * which other code (the splash screen, the kiosk, the article dialog) also opens by name.
 */
public final class ReaderPreferenceUtilities {
    private static final String PREFERENCES_NAME = "reader_preferences";

    private ReaderPreferenceUtilities() {
        // It is a helper class
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored string, or null if none is stored
     */
    public static String getPreferencesString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * @return the stored long, or 0 if none is stored (a time that is always long past)
     */
    public static long getPreferencesLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    /**
     * @return the stored boolean, or false if none is stored
     */
    public static boolean getPreferenceBoolean(Context context, String key) {
        return getPreferenceBoolean(context, key, false);
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setPreferenceValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void setPreferenceValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static void setPreferenceValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
