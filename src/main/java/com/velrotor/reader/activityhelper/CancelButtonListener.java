package com.velrotor.reader.activityhelper;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * A cancel button: closes the screen it is on.
 */
public class CancelButtonListener implements OnClickListener {
	private final Activity activity;

	public CancelButtonListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
