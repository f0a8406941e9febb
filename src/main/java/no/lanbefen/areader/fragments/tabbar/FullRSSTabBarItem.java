/*
 * Tab bar entry that leads to the full RSS list. onInflate reads the feed URL and the access-check
 * flag from layout attributes. onCreateView then marks the view disabled and selected when the
 * host activity is already a FullRSSListActivity. Otherwise it installs a click listener that
 * hands both values to FullRSSListActivity.startFullRSSActivity.
 */
package no.lanbefen.areader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.tabbar.VelrotorTabBarItem;

import no.lanbefen.areader.FullRSSListActivity;

public class FullRSSTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = FullRSSTabBarItem.class.toString();
	private String url;
	private boolean checkAccess = false;

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

		TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.FullRSSTabBarItem);
		// Null when the full_rss_url attribute is not set, and that null is passed on at click
		// time.
		url = (String) a.getText(R.styleable.FullRSSTabBarItem_full_rss_url);
		// The field's initial false serves as the default when the attribute is missing.
		checkAccess = a.getBoolean(R.styleable.FullRSSTabBarItem_check_access, checkAccess);
		a.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View result = super.onCreateView(layoutInflater, viewGroup, bundle);

		if (getActivity() instanceof FullRSSListActivity) {
			/*
			 * We are already in the full RSS list so make the button
			 * disabled
			 */
			result.setEnabled(false);
			result.setSelected(true);
		}
		else {
			/*
			 * Go to the full RSS list if clicking the menu item.
			 */
			result.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// url and checkAccess are read when the click happens, not when the listener
					// is created.
					FullRSSListActivity.startFullRSSActivity(getActivity(), v, url, checkAccess);
				}
			});
		}

		return result;
	}

}
