package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderReceiverTest {

    @Test
    public void autoDownloadAlarmIsHandedOnAndArmedAgain() throws InterruptedException {
        ContentServer.ensureStarted();
        Application context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        new ReaderReceiver().onReceive(context, new Intent(AutoDownloadReceiver.AUTO_DOWNLOAD));

        // The receiver checks the server's newest issue on its own thread, then arms the next alarm
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        long end = System.currentTimeMillis() + 30000;
        while (alarm == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        }
        assertNotNull(alarm);
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReaderReceiver.class.getName(), next.getComponent().getClassName());
        assertEquals(AutoDownloadReceiver.AUTO_DOWNLOAD, next.getAction());
    }
}
