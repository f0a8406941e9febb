/*
 * Stand-in for the push registration library (com.google.android.gcm.GCMRegistrar), written from
 * the calls in SplashScreenActivity. There is no push service here: register makes a registration
 * id of its own and keeps it in the app's preferences, where getRegistrationId finds it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = GCMRegistrar.class.toString();
    private static final String PREFERENCES = "gcm_registration";
    private static final String REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
        // static methods only
    }

    /** Push needs a network-capable device; the stand-in serves every device. */
    public static void checkDevice(Context context) {
        if (context.getPackageManager() == null) {
            throw new UnsupportedOperationException("Device does not have package manager");
        }
    }

    /** The app must ask for the permission to receive push messages. */
    public static void checkManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains("com.google.android.c2dm.permission.RECEIVE")) {
                throw new IllegalStateException("Application does not request com.google.android.c2dm.permission.RECEIVE");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
        }
    }

    /** The registration id kept in the preferences, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
        Log.v(TAG, "Registered as " + registrationId);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
