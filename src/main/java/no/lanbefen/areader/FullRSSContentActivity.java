/*
 * Activity that shows one RSS item's content in FullRSSContentFragment and is started for a result
 * by startFullRSSContentActivity. Item, URL and landscape-override flag come from the intent or,
 * after recreation, from the saved state, which onSaveInstanceState writes back under the same
 * keys. When the redraw resource is set and not overridden, a landscape start finishes at once and
 * returns the item as the result for the caller to show. updateShownItem swaps in a new fragment
 * for a different item, animated by the previous fragment's swipe direction.
 */
package no.lanbefen.areader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;

import no.lanbefen.areader.fragments.FullRSSContentFragment;
import no.lanbefen.areader.fragments.RSSListFragmentCallBack;
import no.lanbefen.areader.model.content.RSSListItem;

public class FullRSSContentActivity extends AbstractServerActivity implements RSSListFragmentCallBack {		
	
	@SuppressWarnings("unused")
	private static final String TAG = FullRSSContentActivity.class.toString();
	
	private String url;
	private RSSListItem item;
	private boolean overrideLandscape = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleAnalyticsUtilities.setupTracker(getApplicationContext());
		// The field's current value is passed to ActivityUtility.get as its last argument before
		// being replaced by the result.
		overrideLandscape = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.fragments.override_landscape_false", overrideLandscape);
		
		item = (RSSListItem) ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.fragments.rss_list_item");
		url = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.url", url);
		
		// In landscape the current item is handed back to the caller as the result
		if (getResources().getBoolean(com.velrotor.reader.R.bool.full_rss_redraw_when_portrait_to_landscape) && !overrideLandscape) {
					
			final int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {	

				Intent intent = new Intent();				
				if (item != null) {
					intent.putExtra("com.velrotor.reader.fragments.rss_list_item", item);
					// RESULT_OK is set only when there is an item to return; the list activity
					// ignores every other result code.
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
				// Returning before setContentView means no layout or fragment is built for an
				// activity that is finishing.
				return;
			}
		}		
							
		setContentView(com.velrotor.reader.R.layout.full_rss_content_layout);				
		// Recreated (turned), the restored fragment shows the item shown before, not the intent's
		if (savedInstanceState != null) {
			return;
		}
		FullRSSContentFragment fullRssContentFragment = new FullRSSContentFragment();		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(com.velrotor.reader.R.id.full_rss_content_fragment, fullRssContentFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match those read in onCreate, so the item, URL and override flag survive
		// recreation.
		outState.putSerializable("com.velrotor.reader.fragments.rss_list_item", item);
		outState.putString("com.velrotor.reader.url", url);
		outState.putBoolean("com.velrotor.reader.fragments.override_landscape_false", overrideLandscape);
	}

	@Override
	public void networkError() {
		Toast.makeText(this, com.velrotor.reader.R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
	}	
	
	@Override
	public void updateShownItem(RSSListItem newItem) {
		FragmentManager fm = getSupportFragmentManager();
		FullRSSContentFragment currentFragment = (FullRSSContentFragment)fm.findFragmentById(com.velrotor.reader.R.id.full_rss_content_fragment );
		// A new fragment is made only when none exists or it shows a different item, as judged by
		// RSSListItem.equals.
		if (currentFragment == null || !newItem.equals(currentFragment.getShownItem())){
			GestureHelper.Swipe swipe = GestureHelper.Swipe.NO_SWIPE;
			if (currentFragment != null){
				// The swipe direction is read from the outgoing fragment before it is replaced.
				swipe = currentFragment.getDirection();
			}
			currentFragment = FullRSSContentFragment.newInstance(newItem,url);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(com.velrotor.reader.R.id.full_rss_content_fragment, currentFragment);

			// LEFT and RIGHT pick opposite slide animations, and NO_SWIPE or any other value
			// commits without animation.
			switch (swipe){
			case LEFT:
				ft.setCustomAnimations(
						com.velrotor.reader.R.anim.slide_left_to_right_out,
						com.velrotor.reader.R.anim.slide_left_to_right_in);
				break;
			case RIGHT:
				ft.setCustomAnimations(
						com.velrotor.reader.R.anim.slide_rigth_to_left_out,
						com.velrotor.reader.R.anim.slide_rigth_to_left_in);
				break;
			default:
				break;
			}
			ft.commit();

		}
	
	}

	@Override
	public void setSpinnerState(boolean on) {
		ActivityUtility.setProgressBarVisibility(this, on);		
	}

	@Override
	public void setRSSListItem(RSSListItem item) {
		this.item = item;
	}

	@Override
	public RSSListItem getRSSListItem() {
		return item;
	}

	/**
	 * @param activity Activity that is used to start another one
	 * @param item Item to show details from
	 * @param url Url to load details from
	 * @param overrideLandscape skips handing the item back as result when shown in landscape
	 */
	public static void startFullRSSContentActivity(Activity activity,
			RSSListItem item, String url, boolean overrideLandscape) {

		Intent titleIntent = new Intent(activity, FullRSSContentActivity.class);
		titleIntent.putExtra("com.velrotor.reader.fragments.rss_list_item", item);
		titleIntent.putExtra("com.velrotor.reader.url", url);
		titleIntent.putExtra("com.velrotor.reader.fragments.override_landscape_false", overrideLandscape);
		// CustomRSSListActivity.onActivityResult checks for request code 10011 to receive the
		// returned item.
		activity.startActivityForResult(titleIntent, 10011);

	}	
}
