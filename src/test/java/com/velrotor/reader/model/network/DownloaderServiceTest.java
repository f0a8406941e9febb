/*
 * Runs DownloaderService.StartDownloadService for catalog 103 from a bare AbstractServerActivity
 * and checks how the server's refusal is shown. setUp takes the service from AppHost.setUp and
 * starts the Host activity. The test stores a user email in user_preferences, taps the issue on
 * its own thread, and waits until the thread has ended and the service has no running task. It
 * then expects no thumbnail for page 1, a DOWNLOAD_REFUSED_DIALOG fragment showing the server's
 * message, and no started activity.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import no.lanbefen.areader.AppHost;

/**
 * A kiosk cover tap (DownloaderService.StartDownloadService) against the stub content server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    /** The activity the tap runs from. */
    public static class Host extends AbstractServerActivity {
        @Override
        public void setSpinnerState(boolean state) {
        }
    }

    private Host activity;
    private DownloaderService service;

    @Before
    public void setUp() throws Exception {
        service = AppHost.setUp();
        activity = AppHost.start(new Intent(AppHost.app(), Host.class));
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void refusedIssueShowsTheServersMessage() throws Exception {
        // commit, unlike apply, writes synchronously, so the email is saved before the tap starts.
        activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_email", "reader@example.com").commit();

        Provisional paid = AppHost.issue(103);
        tap(paid);

        // A refused issue leaves page 1 without a thumbnail of the screen's kind.
        assertFalse(paid.checkPageExists(activity, 1, Screen.getThumbnailKind(activity.getResources())));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DOWNLOAD_REFUSED_DIALOG"));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("No subscription includes"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the tap off the main thread, as the kiosk does, letting the main looper run meanwhile. */
    private void tap(Provisional provisional) throws Exception {
        Thread tap = new Thread(new DownloaderService.StartDownloadService(activity, provisional, false));
        tap.start();
        // Both conditions are needed. The thread can end while the service still has a task, and
        // the service can be idle before the thread has handed a task over.
        AppHost.waitFor(() -> !tap.isAlive() && service.getRunningTask() == 0);
    }
}
