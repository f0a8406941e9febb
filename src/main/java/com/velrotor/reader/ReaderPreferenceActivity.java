package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The reader's preferences (storage location, auto-download, analytics), kept in the
 * "reader_preferences" file that Storage, AutoDownloadReceiver and the tracker read.
 */
public class ReaderPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("reader_preferences");
		addPreferencesFromResource(R.xml.preferences);
	}

	public static void startReaderPreferenceActivity(Activity activity) {
		activity.startActivity(new Intent(activity, ReaderPreferenceActivity.class));
	}
}
