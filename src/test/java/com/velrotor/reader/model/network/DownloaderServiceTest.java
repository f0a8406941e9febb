package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.ContentServer;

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
    private ServiceController<DownloaderService> controller;
    private DownloaderService service;

    @Before
    public void setUp() throws Exception {
        ContentServer.ensureStarted();
        forgetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application application = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(DownloaderService.class).create();
        service = controller.get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, DownloaderService.class), service.onBind(null));
        activity = Robolectric.setupActivity(Host.class);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        forgetSingletons();
    }

    /** The storage and the database helper are kept process-wide; no test should see another's. */
    private static void forgetSingletons() throws Exception {
        for (Field singleton : new Field[] {Storage.class.getDeclaredField("storage"), DatabaseHelper.class.getDeclaredField("databaseHelper")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
    }

    @Test
    public void freeIssueIsDownloadedAndOpened() throws Exception {
        tap(issue(102));

        CatalogID catalog = DatabaseHelper.getDatabaseHelper(activity).getCatalog("lanbefen", 102);
        assertNotNull(catalog);
        assertEquals(4, catalog.getPages());
        Bitmaps thumbnail = Screen.getImageID(activity.getResources());
        for (int page = 1; page <= 4; page++) {
            assertTrue("page " + page, catalog.checkPageExists(activity, page, thumbnail));
        }
        assertTrue(DatabaseHelper.getDatabaseHelper(activity).hasSections(catalog));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void refusedIssueShowsTheServersMessage() throws Exception {
        activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_email", "reader@example.com").commit();

        Provisional paid = issue(103);
        tap(paid);

        assertFalse(paid.checkPageExists(activity, 1, Screen.getImageID(activity.getResources())));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DOWNLOAD_REFUSED_DIALOG"));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("No subscription includes"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Provisional issue(int catalog) throws Exception {
        for (Provisional provisional : Provisional.getProvisionals(activity)) {
            if (provisional.getCatalog() == catalog) {
                return provisional;
            }
        }
        throw new AssertionError("issue " + catalog + " not in the kiosk list");
    }

    /** Runs the tap off the main thread, as the kiosk does, letting the main looper run meanwhile. */
    private void tap(Provisional provisional) throws InterruptedException {
        Thread tap = new Thread(new DownloaderService.StartDownloadService(activity, provisional, false));
        tap.start();
        long end = System.currentTimeMillis() + 60000;
        while ((tap.isAlive() || service.getRunningTask() > 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
