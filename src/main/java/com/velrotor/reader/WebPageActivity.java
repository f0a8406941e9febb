/*
 * Shows a single web address in an embedded WebView, first rewriting it through paired regex and
 * replacement arrays from resources. onCreate reads the link, width and action-bar flags from the
 * intent or saved state, and refuses http addresses when offline. It then either restores the
 * saved WebView state or loads the address. The nested client rewrites every followed link the
 * same way, turns mailto links into email intents, and drives the progress spinner and menu
 * refresh. The static start helpers build the intent that onCreate reads, or send mailto links
 * straight to an email app.
 */
package com.velrotor.reader;

import no.lanbefen.areader.KioskActivity;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class WebPageActivity extends AbstractServerActivity {

    /**
     * Used as the prefix of the exception message when the regex and replacement arrays differ in
     * length.
     */
    private static final String TAG = WebPageActivity.class.toString();
    /**
     * Assigned in onCreate before cantLoadURL runs, so it holds the view even when loading is
     * refused.
     */
    private WebView webView;
    /**
     * The rewritten start address; the home button and the home menu item reload it.
     */
    private String url;
    /**
     * Computed once in onCreate; gates the back, forward and home controls in both the action bar
     * and the options menu.
     */
    private boolean canNavigate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to precede the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Reads the Keys.LINK extra from the intent or saved bundle and applies every regex
        // rewrite before any check looks at the address.
        url = stringReplaceURL(ActivityUtility.get(getIntent(), savedInstanceState, Keys.LINK, null));
        setContentView(R.layout.webpage_view);
        webView = (WebView) findViewById(R.id.webview);
        // When this is true the activity is already finishing, so no client, settings or load is
        // set up.
        if (!cantLoadURL()) {
            canNavigate = canNavigateWebPage();
            ActivityUtility.addIndeterminateProgress(this);

            webView = (WebView) findViewById(R.id.webview);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebPageActivityClient(this));
            webView.setWebChromeClient(new WebChromeClient());

            // An initial scale is set only for a positive page width; the width 0 written by the
            // one- and two-argument starters leaves the WebView's own scaling. For a 1080-pixel
            // display and a 540-pixel page, getScale gives 200.
            int displayWith = getDisplayMetrics().widthPixels;
            int width = ActivityUtility.get(getIntent(), savedInstanceState, Keys.WIDTH, 0);
            if (width > 0) {
                webView.setInitialScale(getScale(displayWith, width));
            }

            // With the bar shown, the title falls back to R.string.empty when no TITLE_ID extra
            // was supplied, which is the case for startWebPageActivity.
            if (ActivityUtility.get(getIntent(), savedInstanceState, Keys.SHOW_ACTION_BAR, true)) {
                int titleID =  ActivityUtility.get(getIntent(), savedInstanceState, Keys.TITLE_ID, R.string.empty);
                Compatibility.get().setupActionBar(this, getString(titleID));
                configureNavigationButtons(canNavigate);
            } else {
                Compatibility.get().removeActionBar(this);
            }

            // A recreated activity reuses the WebView's saved history and page instead of
            // reloading url, so the user stays where they navigated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Compatibility.get().resumeWebView(webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        Compatibility.get().pauseWebView(webView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; without it, a recreated activity would reload the
        // start address and lose its history.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            /* Hide the zoom controls */
            Compatibility.get().setDisplayZoomControls(webView, false);

            /* Force the WebView to load emptiness */
            webView.loadDataWithBaseURL("", "", "", "", "");
            // Detaching both clients stops later callbacks, such as spinner and menu updates, from
            // reaching this finished activity.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.stopLoading();

            /* Destroy the WebView once the zoom controls timeout has passed */
            final Handler handler = getHandler();
            final long timeout = ViewConfiguration.getZoomControlsTimeout();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the Timer's thread after this single run.
                    timer.cancel();
                    // destroy is posted through the activity's handler rather than called on the
                    // timer thread, since WebView methods must run on the thread that created the
                    // view.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.destroy();
                        }
                    });
                }
            }, timeout);
        }
    }

    /**
     * Adds the three action-bar views only when navigation is allowed; otherwise the bar gets none
     * of them.
     */
    private void configureNavigationButtons(final boolean canNavigate) {
        if (canNavigate) {

    /* The back button */
            View.OnClickListener listenerBackButton = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                }
            };
            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_webpage_back, null, R.id.menu_back, listenerBackButton, true, true, 0, true);

    /* The forward button */
            View.OnClickListener listenerForwardButton = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            };
            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_webpage_forward, null, R.id.menu_forward, listenerForwardButton, true, true, 0, true);

    /* The home button */
            View.OnClickListener listenerHomeButton = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the rewritten start address, not to the first history entry.
                    webView.loadUrl(url);
                }
            };
            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_webpage_home, null, R.id.menu_home, listenerHomeButton, true, true, 0, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webpage_menu, menu);
        // The home item is hidden and disabled where navigation is off; findItem returns null if
        // the menu resource has no such item.
        MenuItem home = menu.findItem(R.id.menu_home);
        if (home != null) {
            home.setVisible(canNavigate);
            home.setEnabled(canNavigate);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Recomputed on every prepare, so back and forward show only when the WebView has history
        // in that direction; onPageFinished invalidates the menu to trigger this after each load.
        MenuItem back = menu.findItem(R.id.menu_back);
        MenuItem forward = menu.findItem(R.id.menu_forward);
        if (back != null) {
            back.setVisible(canNavigate && webView.canGoBack());
            back.setEnabled(canNavigate && webView.canGoBack());
        }
        if (forward != null) {
            forward.setVisible(canNavigate && webView.canGoForward());
            forward.setEnabled(canNavigate && webView.canGoForward());
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        // Items handled by the superclass win; only the remaining ids are matched here.
        if (super.onMenuItemSelected(featureID, item)) {
            return true;
        }
        int itemId = item.getItemId();
        // The action-bar home icon opens the main activity, while menu_home reloads the start
        // address.
        if (itemId == android.R.id.home) {
            ActivityUtility.startMainActivity(this, null);
        } else if (itemId == R.id.menu_kiosk) {
            KioskActivity.startKioskActivity(this, null, false);
        } else if (itemId == R.id.menu_back) {
            webView.goBack();
        } else if (itemId == R.id.menu_forward) {
            webView.goForward();
        } else if (itemId == R.id.menu_home) {
            webView.loadUrl(url);
        } else {
            // Returning false lets unknown items continue through normal menu handling.
            return false;
        }
        return true;
    }

    @Override
    public void setSpinnerState(boolean state) {
        // Called by the WebView client with true when a page starts and with false when it
        // finishes.
        ActivityUtility.setProgressBarVisibility(this, state);
    }

    public String getURL() {
        return url;
    }

    /**
     * Test if the URL can't be loaded; if the URL starts with <code>http</code> and no network is available, a <code>Toast</code> is shown and the activity is finished.
     * @return <code>true</code> if the URL can't be loaded, <code>false</code> otherwise.
     */
    private boolean cantLoadURL() {
        // The prefix test also matches https; file and other schemes are loaded even without a
        // network.
        if (url.startsWith("http")  && !NetworksUtility.isNetworkAvailable(getApplicationContext())) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG);
            toast.show();
            finish();
            return true;
        }
        return false;
    }

    private boolean canNavigateWebPage() {
        // If the webpage is read from assets, disable navigation
        if (url.startsWith("file:///")) {
            return false;
        }
        // If the webpage is info page, disable navigation
        if (url.equals(getString(R.string.info_url))) {
            return false;
        }
        // If the webpage is help page, disable navigation
        if (url.equals(getString(R.string.help_url))) {
            return false;
        }
        return true;
    }

    private String stringReplaceURL(String URL) {
        // The two arrays are paired by index: each match of regex[i] is replaced by
        // replacement[i].
        String[] regex = getResources().getStringArray(R.array.web_page_link_regex);
        String[] replacement = getResources().getStringArray(R.array.web_page_link_replacement);

        // A null URL or an empty regex array returns the input unchanged, before the size check
        // runs.
        if (regex.length == 0 || URL == null) {
            return URL;
        }

        if (regex.length != replacement.length) {
            throw new IllegalArgumentException(TAG + " regex and replacement string-array is not the same size");
        }

        // Rewrites are chained, so each pattern sees the output of the previous one and the order
        // in the arrays matters.
        for (int i = 0; i < regex.length; i++) {
            URL = URL.replaceAll(regex[i], replacement[i]);
        }

        return URL;
    }

    public static final class WebPageActivityClient extends WebViewClient {
        /**
         * A soft reference keeps the client from holding the activity alive; each callback checks
         * for null before using it.
         */
        private SoftReference<WebPageActivity> activitySoftReference;

        public WebPageActivityClient(WebPageActivity activity) {
            this.activitySoftReference = new SoftReference<WebPageActivity>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebPageActivity activity = activitySoftReference.get();
            if (activity != null) {
                // Followed links get the same rewrites as the start address; if the activity is
                // gone, the link is loaded as given, mailto included.
                url = activity.stringReplaceURL(url);
            }
            if (activity !=null && url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                activity.startActivity(i);
                // Reloading keeps the current page on screen after the email app is launched.
                view.reload();
            } else {
                view.loadUrl(url);
            }
            // Always true, so the WebView never handles the original address itself; every
            // non-mailto link loads in this same view.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebPageActivity activity = activitySoftReference.get();
            if (activity != null) {
                // Refreshing the options menu makes onPrepareOptionsMenu recompute back and
                // forward visibility for the new history.
                Compatibility.get().invalidateOptionsMenu(activity);
                activity.setSpinnerState(false);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebPageActivity activity = activitySoftReference.get();
            if (activity != null) {
                activity.setSpinnerState(true);
            }
        }
    }

    /**
     * Returns a new email Intent populated with the values.
     *
     * @param emailAddress The value for {@link Intent#EXTRA_EMAIL}.
     * @param subject The value for {@link Intent#EXTRA_SUBJECT}.
     * @param body The value for {@link Intent#EXTRA_TEXT}.
     * @param cc The value for {@link Intent#EXTRA_CC}.
     */
    public static Intent newEmailIntent(String emailAddress, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc leaves EXTRA_CC null instead of an array holding null.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] {cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Compute the WebView scale based on how wide the page is, and the display width.
     * @param displayWidth The display width
     * @param pageWidth The page width
     * @return The scale in percent
     */
    private static int getScale(int displayWidth, int pageWidth) {
        // The result is truncated to an integer: display 1080 and page 700 give 154.28, returned
        // as 154.
        return (int) (((double) displayWidth / (double) pageWidth) * 100);
    }

    public static void startWebPageActivity(Activity startingActivity, String link) {
        // Width 0 means onCreate sets no initial scale.
        startWebPageActivity(startingActivity, link, 0);
    }

    public static void startWebPageActivity(Activity startingActivity, String link, int width) {
        // Pages opened through these public overloads always show the action bar.
        startWebPageActivity(startingActivity, link, width, true);
    }

    public static void startWebPageAsInfo(Activity startingActivity) {
        // Info pages show the action bar only if the actionbar_info resource is true; help pages
        // always show it.
        boolean show_action_bar = startingActivity.getResources().getBoolean(R.bool.actionbar_info);
        String info_url = startingActivity.getString(R.string.info_url);
        Intent intent = createIntent(startingActivity, info_url, 0, show_action_bar);
        // The title extra is added after createIntent, which never sets one.
        intent.putExtra(Keys.TITLE_ID, R.string.action_bar_info);
        startingActivity.startActivity(intent);
    }

    public static void startWebPageAsHelp(Activity startingActivity) {
        boolean show_action_bar = true;
        String help_url = startingActivity.getString(R.string.help_url);
        Intent intent = createIntent(startingActivity, help_url, 0, show_action_bar);
        intent.putExtra(Keys.TITLE_ID, R.string.action_bar_help);
        startingActivity.startActivity(intent);
    }

    private static void startWebPageActivity(Activity startingActivity, String link, int width, boolean actionbar) {
        // A null link is rejected here rather than reaching onCreate.
        if (link == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }
        // mailto links never open this activity; they go straight to an email intent, the same
        // conversion the WebView client uses.
        if (link.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(link);
            Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            startingActivity.startActivity(i);
        } else {
            Intent webPageIntent = createIntent(startingActivity, link, width, actionbar);
            startingActivity.startActivity(webPageIntent);
        }
    }

    private static Intent createIntent(Activity startingActivity, String link, int width, boolean actionbar) {
        // These extras are the keys onCreate reads; the link is stored as given and rewritten only
        // in onCreate.
        final Intent webPageIntent = new Intent(startingActivity, WebPageActivity.class);
        webPageIntent.putExtra(Keys.LINK, link);
        webPageIntent.putExtra(Keys.WIDTH, width);
        webPageIntent.putExtra(Keys.SHOW_ACTION_BAR, actionbar);
        return webPageIntent;
    }
}
