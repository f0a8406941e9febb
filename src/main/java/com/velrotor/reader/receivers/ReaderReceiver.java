package com.velrotor.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The reader's receiver of its own broadcasts. The auto-download alarm is handed on to
 * {@link AutoDownloadReceiver}.
 */
public class ReaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AutoDownloadReceiver.AUTO_DOWNLOAD.equals(intent.getAction())) {
			new AutoDownloadReceiver().onReceive(context, intent);
		}
	}
}
