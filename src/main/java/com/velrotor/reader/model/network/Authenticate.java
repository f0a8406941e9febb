package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.Screen;

import java.io.IOException;

/**
 * Asks the server for access to a catalog. The answer holds the page file URL templates, or an
 * error and a message when access is refused.
 */
public final class Authenticate {

    private Authenticate() {
        // Suppress default constructor
    }

    /**
     * Authenticate for a catalog in the resolution of this screen.
     */
    public static AuthenticateParser authenticate(Context context, AbstractCatalogData abstractCatalogData) throws IOException {
        String type = Screen.getScreenSize(context.getResources()).getName();
        return authenticate(context, abstractCatalogData.getCustomer(), abstractCatalogData.getCatalog(), type);
    }

    /**
     * Authenticate for a catalog with the stored credentials and the unique id of this installation.
     *
     * @param type the resolution asked for, "high" or "small"
     */
    public static AuthenticateParser authenticate(Context context, String customer, int catalog, String type) throws IOException {
        String uniqueId = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");

        // Missing credentials become the empty string, and the values are URL-encoded
        String empty = context.getString(R.string.empty);
        SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String email = Uri.encode(preferences.getString("user_email", empty));
        String password = Uri.encode(preferences.getString("user_password", empty));
        String subscription = Uri.encode(preferences.getString("user_subscription_number", empty));
        String alternativeInput = preferences.getString("user_alternative_input", empty);

        String url = context.getString(R.string.url_authenticate, customer, catalog, type, uniqueId, email, password, subscription);
        // The alternative login input goes in the extra part
        if (alternativeInput.length() > 0) {
            url += context.getString(R.string.url_authenticate_extra, Uri.encode(alternativeInput));
        }
        return new AuthenticateParser(URLHelper.getInputStream(url));
    }
}
