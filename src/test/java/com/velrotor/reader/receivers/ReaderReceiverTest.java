package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import no.lanbefen.areader.AppHost;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ContentServer.useData(null);
    }

    @Test
    public void autoDownloadAlarmDownloadsTodaysIssueAndIsArmedForTheNextNight() throws Exception {
        // The app counts an issue as today's until 23:01 of its day; later on, the next day's issue is the one.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3600000));
        AppHost.serveWithIssue(folder.getRoot(), 105, xml -> xml.replaceFirst("<published>[^<]*", "<published>" + today));
        Application context = RuntimeEnvironment.getApplication();
        // the region the user chose on an earlier start
        Provisional.saveCustomerPrefix(context, "lanbefen");
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        new ReaderReceiver().onReceive(context, new Intent(AutoDownloadReceiver.AUTO_DOWNLOAD));

        // The receiver checks the server's newest issue on its own thread, then arms the next alarm
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.waitFor(() -> shadowOf(alarmManager).getNextScheduledAlarm());
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReaderReceiver.class.getName(), next.getComponent().getClassName());
        assertEquals(AutoDownloadReceiver.AUTO_DOWNLOAD, next.getAction());
        // A started download moves the alarm to the first hour of the next day.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar armed = Calendar.getInstance();
        armed.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), armed.get(Calendar.DAY_OF_YEAR));
        assertEquals(AutoDownloadReceiver.HOURS[0], armed.get(Calendar.HOUR_OF_DAY));

        // Today's issue was granted by the server, stored and handed to the download service.
        assertNotNull(DatabaseHelper.getDatabaseHelper(context).getCatalog("lanbefen", 105));
        assertEquals(DownloaderService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
