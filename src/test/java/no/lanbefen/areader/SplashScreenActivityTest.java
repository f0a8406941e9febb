/*
 * Starts the app the ways a user or the system can and checks where each start leads. The launcher
 * intent opens the kiosk listing the server's three issues; an ad fetched on that start appears on
 * a second splash start and is reported to the content server. Without network the library opens,
 * a deep link opens the reader at its page, and a push message extra is shown in a dialog and then
 * removed. With auto download on, the start arms an alarm whose receiver arms it again; turned
 * off, the next start leaves none armed. AppHost is set up before and torn down after each test.
 */
package no.lanbefen.areader;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

import static no.lanbefen.areader.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start from its launcher activity, a deep link, a push message and the
 * nightly download check the start arms.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test body begins with AppHost.setUp done.
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    static Intent launcher() {
        // Asks the package manager for the intent the home screen would send, built from the
        // manifest's launcher activity.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void startShowsTheKioskWithTheServersIssues() throws Exception {
        KioskActivity kiosk = AppHost.launch(launcher());

        Gallery gallery = AppHost.gallery(kiosk);
        AppHost.waitFor(() -> gallery.getCount() == 3);
        // The newest issue, 104, is the gallery's first item.
        assertEquals(104, ((Provisional) gallery.getItemAtPosition(0)).getCatalog());
        // The start stores a unique id in the preferences.
        assertNotNull(ReaderPreferenceUtilities.getPreferencesString(kiosk, "preference_unique_id"));
    }

    @Test
    public void splashShowsTheAdTheStartBeforeFetched() throws Exception {
        AppHost.launch(launcher());
        // Every filter is passed as null; the test only needs to know that some ad was stored by
        // the first start.
        AppHost.waitFor(() -> !DatabaseHelper.getDatabaseHelper(app()).getAds(null, null, null, null).isEmpty());
        // The count before the second start lets the later check see just the one new impression.
        long impressions = splashImpressions();
        // The launcher intent, pointed at SplashScreenActivity itself, starts the splash screen
        // again directly.
        Intent again = launcher().setComponent(new ComponentName(app(), SplashScreenActivity.class));
        ImageView splash = (ImageView) AppHost.start(again).findViewById(com.velrotor.reader.R.id.splash);
        // the server's splash ad for a portrait screen is 480 wide; the layout's own picture is 160
        AppHost.waitFor(() -> ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth() == 480);
        // the showing is reported to the ad's tracking address
        AppHost.waitFor(() -> splashImpressions() == impressions + 1);
    }

    private static long splashImpressions() throws Exception {
        // Counts the server's recorded impression requests that carry the splash ad's query; two
        // such requests would give 2.
        return ContentServer.recorded("impression").stream().filter(e -> e.contains("ad=spring-offer-splash&impressions=1")).count();
    }

    @Test
    public void withoutNetworkTheLibraryOpens() throws Exception {
        AppHost.network(-1);
        AppHost.start(launcher());

        // With no network the start goes to the library instead of the kiosk.
        assertEquals(LibraryActivity.class.getName(), AppHost.next().getComponent().getClassName());
    }

    @Test
    public void deepLinkOpensThatIssueAtThatPage() throws Exception {
        AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://reader.example.com/2024-02-02/3")));

        Intent reader = AppHost.next();
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
        // The link's last path segment, 3, arrives as the page extra; the default 0 would make a
        // missing extra fail.
        assertEquals(3, reader.getIntExtra("com.velrotor.reader.page", 0));
    }

    @Test
    public void pushMessageIsShownOnce() throws Exception {
        KioskActivity kiosk = AppHost.launch(launcher().putExtra("com.velrotor.reader.push_notification_message", "Extra edition out"));

        AlertDialogFragment shown = (AlertDialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("PUSH_NOTIFICATION");
        assertEquals("Extra edition out", shadowOf((AlertDialog) shown.getDialog()).getMessage().toString());
        // The message extra is removed from the intent once shown, which is what keeps it from
        // showing again.
        assertFalse(kiosk.getIntent().hasExtra("com.velrotor.reader.push_notification_message"));
        // The start also registers for push messages, leaving a registration id.
        assertFalse(GCMRegistrar.getRegistrationId(kiosk).isEmpty());
    }

    @Test
    public void nightlyAlarmArmedAtStartDownloadsOnlyTodaysIssue() throws Exception {
        ReaderPreferenceUtilities.setPreferenceValue(app(), "com.velrotor.reader.use_auto_download", true);
        AppHost.launch(launcher());

        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarmManager).getNextScheduledAlarm().operation;
        // Cancelling before firing means an alarm found afterwards can only be the one the
        // receiver armed again.
        alarmManager.cancel(alarm);
        alarm.send();

        // The receiver looks at the server's newest issue on Wi-Fi, then arms the alarm again. The
        // newest issue (5 April 2024) is not today's, so nothing is downloaded.
        AppHost.waitFor(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        // The newest issue is not today's, so no record for 104 is made.
        assertNull(DatabaseHelper.getDatabaseHelper(app()).getCatalog("lanbefen", 104));

        // Turned off in the preferences, the next start leaves no alarm armed.
        ReaderPreferenceUtilities.setPreferenceValue(app(), "com.velrotor.reader.use_auto_download", false);
        AppHost.launch(launcher());
        // The alarm the receiver armed again must be cancelled by this start for none to remain.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}
