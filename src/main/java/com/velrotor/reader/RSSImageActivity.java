package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * The RSS image pager: hosts RSSImageFragment (layout rss_image_layout), which shows the image
 * feed and opens at the item it is given.
 */
public class RSSImageActivity extends AbstractServerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_image_layout);
	}

	@Override
	public void setSpinnerState(boolean on) {
		ActivityUtility.setProgressBarVisibility(this, on);
	}

	/**
	 * Starts the image pager, keeping the extras of intent (may be null), at rssImageItem (may be
	 * null for the first image).
	 */
	public static void start(Activity activity, Intent intent, RSSImageItem rssImageItem) {
		Intent start = new Intent(activity, RSSImageActivity.class);
		if (intent != null && intent.getExtras() != null) {
			start.putExtras(intent.getExtras());
		}
		if (rssImageItem != null) {
			start.putExtra("com.velrotor.reader.rss_image_item", rssImageItem);
		}
		activity.startActivity(start);
	}
}
