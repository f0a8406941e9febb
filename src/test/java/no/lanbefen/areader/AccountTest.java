package no.lanbefen.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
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
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.ContentServer;

/**
 * Login, purchase, web pages, preferences and crash reports, through the app's own screens
 * against the content server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContentServer.ensureStarted();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloaderService service = Robolectric.setupService(DownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class), service.onBind(null));
    }

    @Test
    public void loginSavesAsksTheServerAndDownloadsOrShowsTheRefusal() throws Exception {
        LoginActivity login = start(LoginActivity.class, issue(103));
        ((EditText) login.findViewById(R.id.login_email)).setText("reader@example.com");
        login.findViewById(R.id.login_forgotten_password).performClick();
        assertEquals(app.getString(R.string.forgotten_password_url, "reader@example.com"), next().getStringExtra("com.velrotor.reader.link"));
        login.findViewById(R.id.create_subscription).performClick();
        assertEquals(app.getString(R.string.create_subscription_url), next().getStringExtra("com.velrotor.reader.link"));

        login.findViewById(R.id.login_login).performClick();
        assertFalse(login.findViewById(R.id.login_login).isEnabled());
        final LoginActivity refused = login;
        DialogFragment dialog = waitFor(new Callable<DialogFragment>() {
            public DialogFragment call() {
                return (DialogFragment) refused.getSupportFragmentManager().findFragmentByTag("ERROR_LOGIN_DIALOG");
            }
        });
        assertTrue(dialog.getArguments().getString("com.velrotor.reader.message").startsWith("No subscription includes"));
        assertEquals("reader@example.com", app.getSharedPreferences("user_preferences", 0).getString("user_email", null));
        login.findViewById(R.id.login_logout).performClick();
        assertEquals("", app.getSharedPreferences("user_preferences", 0).getString("user_email", null));

        login = start(LoginActivity.class, issue(102));
        login.findViewById(R.id.login_login).performClick();
        assertEquals(SpreadActivity.class.getName(), waitFor(NEXT).getComponent().getClassName());
        assertNotNull(DatabaseHelper.getDatabaseHelper(app).getCatalog("lanbefen", 102));
    }

    private Provisional issue(int catalog) throws Exception {
        for (Provisional provisional : Provisional.getProvisionals(app)) {
            if (provisional.getCatalog() == catalog) {
                return provisional;
            }
        }
        throw new AssertionError("no issue " + catalog);
    }

    private <T extends Activity> T start(Class<T> type, Provisional provisional) {
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("catalog_id_key", provisional)).setup().get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private final Callable<Intent> NEXT = new Callable<Intent>() {
        public Intent call() {
            return next();
        }
    };

    /** Runs the main looper until the answer is there (the app works on its own threads meanwhile). */
    private static <T> T waitFor(Callable<T> answer) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }
}
