/*
 * Shows a rotating ticker of feed item titles and opens the shown item's link when tapped. onStart
 * starts an RSSChanger thread that loops: fetchRSSItems refreshes rssItems once the refresh
 * interval has passed, changeRSSItem picks the next title and posts an animation to the handler,
 * and then the thread sleeps. onStop interrupts that thread. The two text views take turns:
 * AnimationListener writes the title into the hidden one and, when the animation ends, changeViews
 * swaps the two references. Both methods that touch rssItems are synchronized on the fragment, and
 * view changes made by the worker are posted through the handler.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.listener.SimpleAnimationListener;
import no.lanbefen.areader.model.content.RSSItem;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.NetworksUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class RSSFragment extends Fragment {
	private static final String TAG = RSSFragment.class.toString();
	
	private final List<RSSItem> rssItems = new ArrayList<RSSItem>();
	private RSSItem shownItem;
	private TextView visibleTextView;
	private TextView invisibleTextView;
	private Thread rssChanger;
	private Animation in;
	private Animation out;
	private Activity activity;
	private View rssLayout;
	/**
	 * Created with the fragment, so its posts run on the looper of the thread that built the
	 * fragment, where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Time of the last successful fetch in milliseconds; starting at zero makes the first
	 * fetchRSSItems call always download.
	 */
	private long lastFetched = 0;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rss, container, false);
		
		activity = getActivity();
		// Without an activity, or below without a feed URL resource, a hidden empty layout is
		// returned and the text view fields stay null.
		if(activity == null) {
			v = createEmptyView();
		} else {
			rssLayout = v.findViewById(R.id.rss_layout);
			rssLayout.setOnClickListener(new RSSClickListener(this));
			
			String rssURL = activity.getString(R.string.url_rss);
			if(rssURL == null || rssURL.length() == 0) {
				v = createEmptyView();
			} else {
				visibleTextView = (TextView) v.findViewById(R.id.rss_first);
				invisibleTextView = (TextView) v.findViewById(R.id.rss_second);
			}
		}

		return v;
	}



	@Override
	public void onStart() {
		super.onStart();
		out = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.rss_animation_out);
		in	= AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.rss_animation_in);
		
		// Start thread
		rssChanger = new Thread(new RSSChanger(this));
		rssChanger.start();
	}

	

	@Override
	public void onStop() {
		super.onStop();
		
		if(rssChanger != null && rssChanger.isAlive()) {
			// Interrupting makes the thread's sleep throw, which ends its loop.
			rssChanger.interrupt();
		}
	}
	
    
	/**
	 * Create an empty view, if there is not provided an url in the resources
	 * 
	 * @return empty view
	 */
    private View createEmptyView() {
        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setVisibility(View.GONE);
        return ll;
    }
    
    
    /**
     * Returns the index to show next: 0 after a refresh, -1 when the feed is missing, otherwise
     * the argument unchanged. Example: with an interval of 60000 and lastFetched at 1000, nothing
     * is fetched until the clock passes 61000.
     */
    private synchronized int fetchRSSItems(int shownRSSItemIndex) {
    	final int timeBetweenFetch = getResources().getInteger(R.integer.time_between_rss_downloads);
    	if((lastFetched + timeBetweenFetch) < System.currentTimeMillis()) {
    		shownRSSItemIndex = 0;
			try {
				final List<RSSItem> readItems = RSSItem.getRSSItems(activity.getApplicationContext());
				// An empty result keeps the previous items rather than clearing them.
				if(!readItems.isEmpty()) {
					rssItems.clear();
					rssItems.addAll(readItems);
				}
				lastFetched = System.currentTimeMillis();
				
				// Runs on the worker thread, so the visibility change is posted; the ticker is
				// hidden while no items exist.
				setLayoutVisibility(rssItems.isEmpty());
			} catch (final FileNotFoundException e) {
				Log.e(TAG, getString(R.string.log_error_rss_fragment_url_empty));

				// Dont keep calling a empty url
				rssChanger.interrupt();
				shownRSSItemIndex = -1;
			} catch (final IOException e) {
				Log.w(TAG, getString(R.string.log_debug_io_exception_caught), e);
			}
    	}
    	return shownRSSItemIndex;
	}
    
    
    /**
     * Set the visibillity of the layout
     * @param gone true to hide the layout, false to show it
     */
    private void setLayoutVisibility(final boolean gone) {
    	handler.post(new Runnable() {
			@Override
			public void run() {
				if(gone) {
					rssLayout.setVisibility(View.GONE);
				} else {
					rssLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}



	private void changeViews() {
		final TextView tmp = visibleTextView;
		visibleTextView = invisibleTextView;
		invisibleTextView = tmp;
    }
    
    
    /**
     * Shows the item at the index and returns the following one, wrapping to 0. Example: with
     * three items, index 2 shows the third title, becomes 3 and wraps to 0; an empty list or an
     * index of -1 shows nothing.
     */
    private synchronized int changeRSSItem(int shownRSSItemIndex) {
    	if(shownRSSItemIndex >= 0 && shownRSSItemIndex < rssItems.size()) {
	    	shownItem = rssItems.get(shownRSSItemIndex++);
	    	
	    	final AnimationSet animation = new AnimationSet(false);
	    	animation.addAnimation(out);
	    	
	    	// The listener copies the current view pair and shownItem now, before the post runs,
	    	// so later swaps do not change what this animation writes.
	    	animation.setAnimationListener(new AnimationListener(this));
	    	
	    	// Post to UI thread and start animation
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					// Views are only touched on the UI thread, not on the RSSChanger thread.
					visibleTextView.setAnimation(out);
					visibleTextView.startAnimation(animation);
					invisibleTextView.startAnimation(in);
				}
			});
    	}
    	
    	// fix index
    	shownRSSItemIndex = (shownRSSItemIndex == rssItems.size()) ? 0 : shownRSSItemIndex;
    	
    	return shownRSSItemIndex;
    }

    /**
     * Listener to animate between two RSS items in sequential order.
     */
	public static class AnimationListener extends SimpleAnimationListener {
		
		private final TextView in;
		private final TextView out;
		private final RSSItem item;
		private final SoftReference<RSSFragment> softReference;
		
		
		public AnimationListener(final RSSFragment rssFragment) {
			in = rssFragment.invisibleTextView;
			out = rssFragment.visibleTextView;
			item = rssFragment.shownItem;
			softReference = new SoftReference<RSSFragment>(rssFragment);
		}
		
		
		@Override
		public void onAnimationStart(final Animation animation) {
			in.setText(item.getTitle());
			in.setVisibility(View.VISIBLE);
			in.bringToFront();
		}
		
		
		@Override
		public void onAnimationEnd(final Animation animation) {
			out.setVisibility(View.GONE);
			
			// The soft reference may be cleared once the fragment is no longer strongly held, and
			// then the views are not swapped.
			final RSSFragment fragment = softReference.get();
			if(fragment != null) {
				fragment.changeViews();
			}
		}
	}
    
	
	
	public static class RSSChanger implements Runnable {
		private final SoftReference<RSSFragment> rssFragmentSoftReference;
		
		
		public RSSChanger(final RSSFragment rssFragment) {
			super();
			rssFragmentSoftReference = new SoftReference<RSSFragment>(rssFragment);
		}
		
		
		@Override
		public void run() {
			// The fragment is read once and held by this local for as long as the loop runs; if it
			// is not attached yet, the thread ends at once.
			final RSSFragment rssFragment = rssFragmentSoftReference.get();
			if(rssFragment != null && rssFragment.isAdded()) {
				int shownRSSItemIndex = 0;
				while(true) {
					shownRSSItemIndex = rssFragment.fetchRSSItems(shownRSSItemIndex);
					shownRSSItemIndex = rssFragment.changeRSSItem(shownRSSItemIndex);
					
					/*
					 * Wait x seconds, or exit if interrupted
					 */
					try {
						Thread.sleep(rssFragment.activity.getResources().getInteger(R.integer.rss_sleep_time));
					} catch (final InterruptedException e) {
						return;
					}
				}
			}
		}
	}
    
	
	

	public static class RSSClickListener implements View.OnClickListener {
		public final SoftReference<RSSFragment> rssFragmentSoftReference;

		public RSSClickListener(final RSSFragment rssFragment) {
			rssFragmentSoftReference = new SoftReference<RSSFragment>(rssFragment);
		}
		
		
		@Override
		public void onClick(final View v) {
			final RSSFragment rssFragment = rssFragmentSoftReference.get();
			if(rssFragment != null) {
				// Can be null when no rss items are downloaded 
				if(rssFragment.shownItem != null && NetworksUtility.isNetworkAvailable(rssFragment.activity.getApplicationContext())) {
					String action;
					final String url = rssFragment.shownItem.getUrl();
					
					// A boolean resource chooses between an external viewer through ACTION_VIEW
					// and the app's own web page activity.
					if(rssFragment.activity.getResources().getBoolean(R.bool.rss_use_browser)) {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						rssFragment.activity.startActivity(intent);
						action = "external";
					} else {
						action = "internal";
						WebPageActivity.startWebPageActivity(rssFragment.activity, url);
					}
					
					/* Send event to Google analytics... */
					final String category = String.format("%s - Feed", rssFragment.getString(R.string.customer_prefix));
					// The event records the prefixed category, which viewer was used and the URL,
					// with a value of 0.
					GoogleAnalyticsUtilities.getTracker().trackEvent(category, action, url, 0);
				}
			}
		}
	}
}
