package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Starts today's issue download over Wi-Fi, then re-arms a single alarm for the next slot in
 * HOURS.
 */
public class AutoDownloadReceiver extends BroadcastReceiver {

	private static final String TAG = AutoDownloadReceiver.class.toString();

	/**
	 * Candidate alarm hours on the 24-hour clock, in ascending order. The next-alarm search
	 * depends on this order and uses HOURS[0] as the next-day fallback.
	 */
	public static final int[] HOURS = new int[] { 0, 1, 2, 3, 4, 5, 6 };

	public static final String AUTO_DOWNLOAD = "com.velrotor.reader.AUTO_DOWNLOAD";

	public static final int SECONDS_IN_A_DAY = 60 * 60 * 24;

	public AutoDownloadReceiver() {
	}

	/**
	 * This constructor arms the alarm at once when the auto-download preference is on, and cancels
	 * it when the preference is off. The no-argument constructor is the one the system uses.
	 */
	public AutoDownloadReceiver(Context context) {
		boolean use_auto_download = ReaderPreferenceUtilities.getPreferenceBoolean(context,
				"com.velrotor.reader.use_auto_download");
		if (use_auto_download) {
			startAlarm(context, false);
		} else {
			cancelAlarms(context);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "started");
		// The handler is created on the thread running onReceive, so the alarm is re-armed back on
		// that thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean issueStartedDownloading = false;

				if (NetworksUtility.getConnectionType(context) == ConnectivityManager.TYPE_WIFI) {
					// Lets check whether an automatic issue exists
					try {
						List<Provisional> provisionalList = Provisional.getProvisionals(context);
						Provisional provisional = provisionalList.isEmpty() ? null : provisionalList.get(0);

						if (provisional != null && isProvisionalFromToDay(provisional)) {
							// Now we know that this provisional is newest
							// provisional
							DisplayMetrics displayMetrics = new DisplayMetrics();
							WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
							wm.getDefaultDisplay().getMetrics(displayMetrics);
							DownloadUtilities.startBackgroundDownloadService(context, provisional, displayMetrics);
							issueStartedDownloading = true;
						}
					} catch (IOException e) {
						Log.w(TAG, context.getString(R.string.log_debug_io_exception_caught));
					}
				}

				// The flag is copied into a final local so the anonymous Runnable can read it.
				final boolean issueStartedDownloadingFinal = issueStartedDownloading;

				// The alarm is re-armed in every case, including off Wi-Fi, after an IOException
				// or when the provisional is not today's.
				handler.post(new Runnable() {
					@Override
					public void run() {
						startAlarm(context, issueStartedDownloadingFinal);
					}
				});
			}
		}).start();

	}

	private boolean isProvisionalFromToDay(Provisional provisional) {
		Calendar dayOfProvisional = DateHelper.convertYYYYMMDD2Date(provisional.getPublished());
		dayOfProvisional.set(Calendar.HOUR, 23);
		dayOfProvisional.set(Calendar.MINUTE, 1);
		dayOfProvisional.set(Calendar.SECOND, 0);
		dayOfProvisional.set(Calendar.MILLISECOND, 0);

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		// True while the current time is still before the cutoff set on the published day.
		return now.before(dayOfProvisional);

	}

	private void startAlarm(Context context, boolean issueStartDownloading) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long time = calculateNextTimeToStartAlarm(issueStartDownloading);
		// The PendingIntent equals any earlier one, so this replaces the pending alarm rather than
		// adding a second.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, createPendingIntent(context));
	}

	private long calculateNextTimeToStartAlarm(boolean issueStartedDownloading) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// METHOD
		// Assume you have an array of integers.
		// int[] x
		//
		// 1) Get current hour (call it 'h').
		// 2) Follow 'h' up in 'x' until you find a larger number (or you get to
		// the end).
		// 3) If you got to the end, use the first value in the array, and add 24
		// to it.

		int hourNow = calendar.get(Calendar.HOUR_OF_DAY);

		// Uses the first hour in HOURS later than now. With hours 0..6, at 03:40 this picks 4,
		// giving 04:00 today. At 06:00 or later nothing is larger, so it stays at HOURS[0].
		int hour = HOURS[0];
		for (int i : HOURS) {
			if (hourNow < i) {
				hour = i;
				break;
			}
		}

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// On the fallback, or once a download has started, the alarm moves to HOURS[0] of the next
		// day. For example, a download started at 02:10 gives 00:00 tomorrow instead of 03:00
		// today.
		if (hour == HOURS[0] || issueStartedDownloading) {
			calendar.set(Calendar.HOUR_OF_DAY, HOURS[0]);
			calendar.add(Calendar.SECOND, SECONDS_IN_A_DAY);
		}

		return calendar.getTimeInMillis();
	}

	private static PendingIntent createPendingIntent(Context context) {
		Intent intent = new Intent(context, ReaderReceiver.class);
		intent.setAction(AUTO_DOWNLOAD);
		// A fixed request code and action always yield the same PendingIntent, which is what
		// cancelAlarms matches on.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void cancelAlarms(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createPendingIntent(context));
	}
}
