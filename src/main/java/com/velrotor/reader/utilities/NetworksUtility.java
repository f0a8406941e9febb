package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, as the ConnectivityManager reports it.
 */
public final class NetworksUtility {
    private NetworksUtility() {
        // It is a helper class
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * @return true when a network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean noNetworkAvailable(Context context) {
        return !isNetworkAvailable(context);
    }

    /**
     * @return the type of the connected network (ConnectivityManager.TYPE_WIFI,
     *         ConnectivityManager.TYPE_MOBILE, ...), or -1 when no network is connected
     */
    public static int getConnectionType(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return -1;
        }
        return networkInfo.getType();
    }
}
