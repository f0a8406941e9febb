/*
 * Walks the account flows through real activities started with AppHost against ContentServer:
 * login with its links, refusal and logout, the authenticate dialog, OAuth sign-in and sign-out,
 * an in-app purchase, menu web pages, the storage preference, and sending a stored crash report.
 * Each test starts a screen, acts on its views and follows started intents with AppHost.next(),
 * starting those that matter with AppHost.start. ContentServer.recorded lists the requests the
 * server has seen, and tests compare its size or text before and after an action. The start helper
 * puts a Provisional, or null, into the catalog_id_key extra.
 */
package no.lanbefen.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.vending.billing.util.IabHelper;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.velrotor.reader.AuthActivity;
import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ReaderPreferenceActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.URL;

import no.lanbefen.areader.fragments.AuthenticateFragment;
import stubs.ContentServer;

/**
 * Login, purchase, web pages, preferences and crash reports, through the app's own screens
 * against the content server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void loginSavesAsksTheServerAndDownloadsOrShowsTheRefusal() throws Exception {
        // Catalog 103 is refused for this email, so the first login ends in the error dialog.
        LoginActivity login = start(LoginActivity.class, AppHost.issue(103));
        ((EditText) login.findViewById(R.id.login_email)).setText("reader@example.com");
        login.findViewById(R.id.login_forgotten_password).performClick();
        assertEquals(app.getString(R.string.forgotten_password_url, "reader@example.com"), AppHost.next().getStringExtra("com.velrotor.reader.link"));
        ((EditText) login.findViewById(R.id.login_email)).setText("reader+news@example.com");
        login.findViewById(R.id.login_forgotten_password).performClick();
        // The plus sign is encoded as %2B in the link, because a raw plus in a query reads as a
        // space.
        assertEquals(app.getString(R.string.forgotten_password_url, "reader%2Bnews@example.com"), AppHost.next().getStringExtra("com.velrotor.reader.link"));
        ((EditText) login.findViewById(R.id.login_email)).setText("reader@example.com");
        login.findViewById(R.id.create_subscription).performClick();
        assertEquals(app.getString(R.string.create_subscription_url), AppHost.next().getStringExtra("com.velrotor.reader.link"));

        login.findViewById(R.id.login_login).performClick();
        // The button is disabled while the request runs and must be enabled again once the refusal
        // is shown.
        assertFalse(login.findViewById(R.id.login_login).isEnabled());
        // Copied into a variable that is never reassigned so the lambda can use it, since login is
        // reassigned below.
        LoginActivity refused = login;
        DialogFragment dialog = AppHost.waitFor(() -> (DialogFragment) refused.getSupportFragmentManager().findFragmentByTag("ERROR_LOGIN_DIALOG"));
        assertTrue(dialog.getArguments().getString("com.velrotor.reader.message").startsWith("No subscription includes"));
        assertTrue(login.findViewById(R.id.login_login).isEnabled());
        // The email is kept after a refused login, and logout sets it to the empty string rather
        // than removing the key.
        assertEquals("reader@example.com", app.getSharedPreferences("user_preferences", 0).getString("user_email", null));
        login.findViewById(R.id.login_logout).performClick();
        assertEquals("", app.getSharedPreferences("user_preferences", 0).getString("user_email", null));

        login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_email)).setText("reader@example.com");
        login.findViewById(R.id.login_login).performClick();
        LoginActivity saved = login; // without an issue they are checked with the newest, which the server gives away
        AppHost.waitFor(() -> saved.isFinishing());

        // Catalog 102 is granted, so pressing login opens SpreadActivity and stores the catalog
        // under the lanbefen customer.
        login = start(LoginActivity.class, AppHost.issue(102));
        login.findViewById(R.id.login_login).performClick();
        assertEquals(SpreadActivity.class.getName(), AppHost.next().getComponent().getClassName());
        assertNotNull(DatabaseHelper.getDatabaseHelper(app).getCatalog("lanbefen", 102));
    }

    @Test
    public void authenticateDialogOpensTheLoginForTheNewestIssueOnceItIsFound() throws Exception {
        LoginActivity host = AppHost.start(new Intent(app, LoginActivity.class));
        new AuthenticateFragment().show(host.getSupportFragmentManager(), "authenticate");
        // The fragment looks up the newest catalog, 104, and opens the login with it in
        // catalog_id_key.
        assertEquals(104, ((Provisional) AppHost.next().getSerializableExtra("catalog_id_key")).getCatalog());
    }

    @Test
    public void externalOAuthSignsInAndOut() throws Exception {
        ExternalOAuthAuthenticationActivity.startAuthentication(start(LoginActivity.class, null));
        ExternalOAuthAuthenticationActivity oauth = AppHost.start(AppHost.next());
        WebView webView = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView must start at the provider's token login page with a client_id query.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(app.getString(R.string.oauth_token_login) + "?client_id="));
        // the user signs in on the provider's form, which sends the browser back to the redirect address
        HttpURLConnection signIn = (HttpURLConnection) new URL(app.getString(R.string.oauth_token_login) + "?email=a%40b.c&password=pw&redirect_uri="
                + app.getString(R.string.oauth_redirect_uri)).openConnection();
        signIn.setRequestMethod("POST");
        // Redirects are not followed, so the Location header can be read and handed to the WebView
        // client as the address the browser was sent to.
        signIn.setInstanceFollowRedirects(false);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn.getHeaderField("Location"));
        // The access token is saved asynchronously, so the test waits for hasAccessToken before
        // signing out.
        AppHost.waitFor(() -> ExternalOAuthAuthenticationActivity.hasAccessToken(app));
        ExternalOAuthAuthenticationActivity.startLogout(oauth);
        assertFalse(ExternalOAuthAuthenticationActivity.hasAccessToken(app));
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheStoreReportsItPaid() throws Exception {
        ReaderPreferenceUtilities.setPreferenceValue(app, "preference_unique_id", "account-test-" + System.nanoTime()); // the order opens 103 for this device only
        // The order count before buying: the unpaid click must leave it unchanged, and the paid
        // click must add exactly one.
        int orders = ContentServer.recorded("order").size();
        LoginActivity kiosk = start(LoginActivity.class, null);
        boolean[] billing = {false};
        // The billing check reports through its callback, and idle() runs the main looper so the
        // result is set before it is passed on.
        new CheckBillingSupported(kiosk, supported -> billing[0] = supported).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the tap on the test thread. For an issue that is not granted, it leads to an
        // AuthActivity holding the subscription dialog.
        new DownloaderService.StartDownloadService(kiosk, AppHost.issue(103), billing[0]).run();
        shadowOf(Looper.getMainLooper()).idle();
        AuthActivity auth = AppHost.start(AppHost.next());
        DialogFragment buy = (DialogFragment) auth.getSupportFragmentManager().findFragmentByTag("SUBSCRIPTION_PASSWORD_DIALOG");
        buy.getView().findViewById(R.id.buy_buttons).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a purchase reported by the store, the buy button sends no order and starts no
        // activity.
        assertEquals(orders, ContentServer.recorded("order").size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Makes the store report issue_103 as bought for lanbefen/103, so the next click places
        // the order and opens the issue.
        IabHelper.reportPurchaseForTest("issue_103", "lanbefen/103");
        buy.getView().findViewById(R.id.buy_buttons).performClick();
        assertEquals(SpreadActivity.class.getName(), AppHost.next().getComponent().getClassName());
        assertEquals(orders + 1, ContentServer.recorded("order").size());
        assertNotNull(DatabaseHelper.getDatabaseHelper(app).getCatalog("lanbefen", 103));
    }

    @Test
    public void webPagesOpenFromTheMenuWithTheLinkRewrites() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // Each menu item is paired by index with the address its page must load; the fourth is the
        // first entry of menu_links.
        int[] items = {R.id.menu_info, R.id.menu_help, R.id.menu_contact, R.id.menu_link_google};
        String[] urls = {app.getString(R.string.info_url), app.getString(R.string.help_url), app.getString(R.string.contact_url),
                app.getResources().getStringArray(R.array.menu_links)[0]};
        for (int i = 0; i < items.length; i++) {
            assertTrue(login.onMenuItemSelected(0, new RoboMenuItem(items[i])));
            WebPageActivity page = AppHost.start(AppHost.next());
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        // A help page address on the local server is rewritten to the help_url resource, which
        // getURL returns.
        WebPageActivity.startWebPageActivity(login, "http://localhost:8765/web/help.html");
        WebPageActivity page = AppHost.start(AppHost.next());
        assertEquals(app.getString(R.string.help_url), page.getURL());
    }

    @Test
    public void preferencesChangeTheStorageLocation() throws Exception {
        assertTrue(start(LoginActivity.class, null).onMenuItemSelected(0, new RoboMenuItem(R.id.menu_preferences)));
        ReaderPreferenceActivity preferences = AppHost.start(AppHost.next());
        ((ListPreference) preferences.findPreference("storage_location")).setValue("INTERNAL");
        assertTrue(Storage.getStorage(app) instanceof InternalStorage);
    }

    @Test
    public void storedCrashReportReachesTheServerOnWifiAtTheNextStart() throws Exception {
        // An earlier test's handler (with that test's cache directory) would otherwise stay installed
        Thread.setDefaultUncaughtExceptionHandler(null);
        ReaderExceptionHandler.setExceptionHandler(app);
        // A unique text, so this report can be told apart from any the server has already
        // recorded.
        String crash = "crash" + System.nanoTime();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default is cleared again before the call, so the exception reaches only the handler
        // that was just installed, called directly.
        Thread.setDefaultUncaughtExceptionHandler(null);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException(crash));

        // Calls already recorded are counted so the check looks only at calls made during this
        // start.
        int calls = EasyTracker.getRecordedCalls().size();
        AppHost.start(new Intent(app, SplashScreenActivity.class));
        // Starting the splash screen sends the stored report, and the test waits until the server
        // has recorded a report holding this crash's text.
        AppHost.waitFor(() -> ContentServer.recorded("report").toString().contains(crash));
        assertTrue(EasyTracker.getRecordedCalls().subList(calls, EasyTracker.getRecordedCalls().size()).contains("startNewSession()"));
    }

    private <T extends Activity> T start(Class<T> type, Provisional provisional) throws Exception {
        return AppHost.start(new Intent(app, type).putExtra("catalog_id_key", provisional));
    }
}
