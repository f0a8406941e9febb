package com.velrotor.reader.utilities;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velrotor.reader.R;

import java.util.UUID;

/**
 * The unique device id the reader identifies itself with to the server (stored once as the
 * preference_unique_id preference).
 */
public final class UDID {
    private static final String TAG = UDID.class.toString();
    /** The ANDROID_ID that many devices of one model share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private UDID() {
        // It is a helper class
    }

    /**
     * @return the best id available: the ANDROID_ID, else the hardware serial, else a random
     *         string
     */
    public static String getBestUDID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0 && !SHARED_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        String serial = Compatibility.get().getBuildSerial();
        if (serial != null && serial.length() > 0 && !Build.UNKNOWN.equals(serial)) {
            return serial;
        }
        String random = UUID.randomUUID().toString();
        Log.d(TAG, context.getString(R.string.log_debug_using_random_string, random));
        return random;
    }
}
