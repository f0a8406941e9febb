/*
 * Shows the full RSS list screen and decides how it gets opened. The static start methods either
 * launch the activity at once or, when an access check is requested, run one on a worker thread.
 * That thread builds an authenticate URL from stored credentials and device details, fetches and
 * parses the reply, and may toast the server's message. It starts the activity only when access is
 * granted, then re-enables the caller's view through the caller's Handler. Once running, the
 * activity holds the current RSSListItem, which the list fragment reads and replaces through the
 * callback methods, and keeps a progress spinner that the fragment toggles.
 */
package no.lanbefen.areader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;

import java.io.IOException;
import java.io.InputStream;

import no.lanbefen.areader.fragments.FullRSSListFragment;
import no.lanbefen.areader.fragments.RSSListFragmentCallBack;
import no.lanbefen.areader.model.content.FullRSS;
import no.lanbefen.areader.model.content.RSSListItem;

/**
 * Activity showing the full RSS list.
 */
public class FullRSSListActivity extends RechargeAbstractServerActivity implements RSSListFragmentCallBack {

    /**
     * Tag for the debug logging of failed authenticate requests.
     */
    private static final String TAG = FullRSSListActivity.class.toString();
    /**
     * Item whose list is shown. It is set from the launching intent's extra, from an accepted
     * activity result or by the fragment, and is null when the intent carried none.
     */
    private RSSListItem rssListItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get data from intent.
        Intent intent = this.getIntent();
        // Same extra key that startActivityWithRSSItem writes the item under; an absent extra
        // gives null.
        this.rssListItem = (RSSListItem)intent.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");

        this.setContentView(com.velrotor.reader.R.layout.full_rss_list_layout);

        /* Setup tracking */
        GoogleAnalyticsUtilities.setupTracker(this.getApplicationContext());

        Compatibility.get().setupActionBar(this, this.getString(com.velrotor.reader.R.string.action_bar_full_rss));

        // Show the progress spinner.
        ActivityUtility.addIndeterminateProgress(this);
        // The spinner starts visible and is hidden only when setSpinnerState(false) is called.
        ActivityUtility.setProgressBarVisibility(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Runs after super, so the base class, which enables and shows this item when full RSS is
        // turned on, cannot re-enable it. The item is disabled because this screen is already
        // open.
        MenuItem item = menu.findItem(com.velrotor.reader.R.id.menu_full_rss);
        if (null != item) {
            item.setEnabled(false);
        }

        return(true);
    }


    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        boolean retVal = false;

        // The base class consumes its own menu items; Home is handled here only when the base
        // class did not.
        retVal = super.onMenuItemSelected(featureID, item);
        if (!retVal){
            switch (item.getItemId()) {
                case android.R.id.home:
                    ActivityUtility.startMainActivity(this, null);
                    break;
            }
        }

        // Reports every selection as handled, whichever branch ran.
        return(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // When request 10011 returns RESULT_OK, the held item is replaced by the returned
            // FullRSS. The list is not refreshed here, unlike in updateShownItem.
            case 10011: {
                if (RESULT_OK == resultCode) {
                    rssListItem = (FullRSS)data.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
                }
                break;
            }
        }
    }

    /**
     * Shows or hides the progress indicator.
     */
    @Override
    public void setSpinnerState(boolean state) {
        ActivityUtility.setProgressBarVisibility(this, state);
    }


    @Override
    public void networkError(){
        Toast.makeText(this, com.velrotor.reader.R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setRSSListItem(RSSListItem listItem) {
        this.rssListItem = listItem;
    }

    @Override
    public RSSListItem getRSSListItem() {
        return(this.rssListItem);
    }

    @Override
    public void updateShownItem(RSSListItem listItem) {
        // Stored before updateList so the activity already holds the new item when the fragment
        // refreshes.
        this.rssListItem = listItem;
        FullRSSListFragment fragment = (FullRSSListFragment)getSupportFragmentManager().findFragmentById(com.velrotor.reader.R.id.full_rss_list_fragment);
        fragment.updateList();
    }

    // Button callback.
    public void onCategoryButtonClick(View v) {
        // Forwards the click unchanged to the list fragment found in the layout.
        FullRSSListFragment fragment = (FullRSSListFragment)getSupportFragmentManager().findFragmentById(com.velrotor.reader.R.id.full_rss_list_fragment);
        fragment.onCategoryButtonClick(v);
    }


    /**
     * launch the full RSS activity.
     */
    public static void startFullRSSActivity(final Activity activity) {
        // No view, no URL and no access check, so the activity starts immediately.
        startFullRSSActivity(activity, null, null, false);
    }

    public static void startFullRSSActivity(final Activity activity, final View viewToEnableWhenDone, String url, boolean checkFullRSSAccess) {
        // With checking, starting and re-enabling both happen later on the worker thread. Without
        // it, the view is re-enabled right after launch, but only when the caller is a
        // RechargeAbstractServerActivity, since that supplies the Handler.
        if (checkFullRSSAccess) {
            checkFullRSSAccessAndOpen(activity, url, null, viewToEnableWhenDone);
        }
        else {
            startActivity(activity, url);
            if (activity instanceof RechargeAbstractServerActivity) {
                enableView((RechargeAbstractServerActivity)activity, viewToEnableWhenDone);
            }
        }
    }

    public static void startFullRSSActivity(final RechargeAbstractServerActivity activity, final View viewToEnableWhenDone, RSSListItem item) {
        // Whether to check comes from the should_check_fullrss_access resource rather than from
        // the caller.
        if (activity.getApplicationContext().getResources().getBoolean(com.velrotor.reader.R.bool.should_check_fullrss_access)) {
            checkFullRSSAccessAndOpen(activity, null, item, viewToEnableWhenDone);
        }
        else {
            startActivityWithRSSItem(activity, null, item);
            enableView(activity, viewToEnableWhenDone);
        }
    }

    private static void enableView(final RechargeAbstractServerActivity activity, final View viewToEnableWhenDone) {
        if (viewToEnableWhenDone != null) {
            // Posting to the activity's Handler lets this be called from the worker thread in
            // checkFullRSSAccessAndOpen while setEnabled runs on the Handler's thread.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    viewToEnableWhenDone.setEnabled(true); // Enable button when done.
                }
            });
        }
    }

    private static void checkFullRSSAccessAndOpen(final Activity activity,
                                                  final String url, final RSSListItem item, final View viewToEnableWhenDone) {
        // Network work runs off the UI thread, so this method returns before the check completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RechargeAbstractServerActivity server = null;
                // Only a RechargeAbstractServerActivity can show the access message and re-enable
                // the view; for any other Activity both are skipped.
                if (activity instanceof RechargeAbstractServerActivity) {
                    server = (RechargeAbstractServerActivity)activity;
                }
                boolean hasAccess = false;
                try {
                    Context context = activity.getApplicationContext();
                    String authenticateURL = createAuthenticateURL(activity, context);
                    // An empty URL skips the request and grants access outright.
                    if (StringHelper.isStringNonEmpty(authenticateURL)) {
                        InputStream is = loadInputStream(context, authenticateURL);
                        AuthenticateParser parser = loadAuthenticateParser(context, authenticateURL, is);
                        if (server != null) {
                            showFullRSSMessage(server, parser);
                        }
                        // Access is granted exactly when the parser reports no error, whether or
                        // not a message was toasted.
                        hasAccess = parser.getError() == null;
                    }
                    else {
                        hasAccess = true;
                    }

                } catch (IOException e) {
                    // The toast must be shown on the UI thread; hasAccess stays false, so the
                    // activity is not started.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, com.velrotor.reader.R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                if (hasAccess) {
                    // Called from the worker thread; it picks the item or the URL variant.
                    startFullRSSActivity(activity, url, item);
                }

                // Runs whether access was granted, denied or failed with an IOException, so the
                // caller's view comes back in each of those cases.
                if (server != null) {
                    enableView(server, viewToEnableWhenDone);
                }
            }
        }).start();
    }






    private static void showFullRSSMessage(RechargeAbstractServerActivity activity, AuthenticateParser parser){
        String toastString = "";
        // Uses the server's message when it is anything other than the empty string, otherwise the
        // limited_rss_content resource.
        if(!"".equals(parser.getMessage())){
            toastString = parser.getMessage();
        } else {
            toastString = activity.getApplicationContext().getResources().getString(com.velrotor.reader.R.string.limited_rss_content);
        }

        String accessError ="No access!";
        // A toast appears only for the exact error text "No access!". Other errors show no message
        // here, though checkFullRSSAccessAndOpen still denies access for them.
        if(accessError.equals(parser.getError())){
            activity.runOnUiThread(new UIHelper.DisplayToast(activity, toastString, Toast.LENGTH_SHORT));
        }
    }

    private static AuthenticateParser loadAuthenticateParser(Context context, String authenticateURL, InputStream is) throws IOException {
        try {
            return new AuthenticateParser(is);
        }
        catch (IOException ioe) {
            if (context.getResources().getBoolean(com.velrotor.reader.R.bool.debug)) {
                // The filled in URL holds the user's credentials, so only the template is logged.
                Log.d(TAG, context.getString(com.velrotor.reader.R.string.log_debug_url, context.getString(com.velrotor.reader.R.string.url_rss_authenticate)));
            }
            // Rethrown so checkFullRSSAccessAndOpen shows the error toast and withholds access.
            throw ioe;
        }
    }

    private static InputStream loadInputStream(Context context, String authenticateURL) throws IOException {
        try {
            return URLHelper.getInputStream(authenticateURL);
        }
        catch (IOException ioe) {
            if (context.getResources().getBoolean(com.velrotor.reader.R.bool.debug)) {
                // The filled in URL holds the user's credentials, so only the template is logged.
                Log.d(TAG, context.getString(com.velrotor.reader.R.string.log_debug_url, context.getString(com.velrotor.reader.R.string.url_rss_authenticate)));
            }
            // Rethrown for the same reason as in loadAuthenticateParser.
            throw ioe;
        }
    }

    private static String createAuthenticateURL(Activity activity, Context context) {
        // Get email/pw from preferences.
        SharedPreferences prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // A missing email or password defaults to the empty string.
        String mail = prefs.getString("user_email", "");
        String pw = prefs.getString("user_password", "");

        /* Get the device id, OS version and screen size and create an authenticate url. */
        String udid = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                .getString("preference_unique_id", null);
        String osVersion = Build.VERSION.RELEASE;
        String deviceSize = Screen.getScreenSize(context.getResources()).getName();
        String subscriptionType = "Android";

        String urlTemplate = context.getString(com.velrotor.reader.R.string.url_rss_authenticate);
        // Only the email and password are URI-encoded. The six arguments fill the template's
        // placeholders in this order, so the template and this list must change together.
        return String.format(urlTemplate, Uri.encode(mail), Uri.encode(pw), udid, osVersion, deviceSize, subscriptionType);
    }

    private static void startFullRSSActivity(Activity activity, String url, RSSListItem item) {
        // Both branches end in startActivityWithRSSItem; a null item simply takes the URL-only
        // path.
        if (item != null) {
            startActivityWithRSSItem(activity, url, item);
        }
        else {
            startActivity(activity, url);
        }
    }

    private static void startActivity(Activity activity, String url) {
        startActivityWithRSSItem(activity, url, null);
    }

    private static void startActivityWithRSSItem(Activity activity, String url, RSSListItem item) {
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task, clearing activities
        // above it. That instance receives the intent through onNewIntent instead of onCreate.
        Intent newIntent = new Intent(activity, FullRSSListActivity.class);

        // Take me to the top of the Activity stack.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extras are added only when non-null, so a plain launch carries none and onCreate reads a
        // null item.
        if (item != null) {
            newIntent.putExtra("com.velrotor.reader.fragments.rss_list_item", item);
        }

        if (url != null) {
            newIntent.putExtra("com.velrotor.reader.url", url);
        }

        activity.startActivity(newIntent);
    }


    /**
     * launch the full RSS activity.
     */
    public static void start(final Activity activity, Intent data) {
        // Opens the list without a URL, item or access check; data is not read.
        FullRSSListActivity.startFullRSSActivity(activity);
    }
}
