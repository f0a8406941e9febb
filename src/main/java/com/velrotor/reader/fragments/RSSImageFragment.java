/*
 * Shows the image feed in a ViewPager and reacts to taps on its pages. onCreate restores the item
 * list from the saved bundle, or else starts an RSSImageFeedLoader thread that fetches the feed
 * and posts the results back through the handler, where the shared list is refilled and, if the
 * view exists, the adapter is notified. The adapter built in onCreateView reads that same list
 * instance, and setSelectedPostion moves the pager to the page whose guid matches selectedItem.
 * Taps open either the item's URL or an image screen, depending on whether setOpensRssUrl was
 * called.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.RSSImageActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class RSSImageFragment extends DialogFragment implements ImagePagerAdapter.ImagePagerAdapterParent {
	private static final String TAG = RSSImageFragment.class.toString();
	private final Handler handler = new Handler();
	private ViewPager viewPager;
	private Context context;
	private ImagePagerAdapter imagePagerAdapter;
	private SoftReference<Activity> activitySoftReference;
	private RSSImageItem selectedItem;
	/**
	 * One list instance shared by the pager adapter, the loader's posted runnable and the
	 * saved-state code; it is changed in onCreate and in that runnable.
	 */
	final List<ImageContainer> list = new ArrayList<ImageContainer>();
	private boolean openRssUrl = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declared in a layout: shown in place, not as a dialog.
		setShowsDialog(false);
		Activity activity = getActivity();
		context = activity.getApplicationContext();
		activitySoftReference = new SoftReference<Activity>(activity);
		
		// Fetch Object from intent or bundle.
		selectedItem = (RSSImageItem) ActivityUtility.get(activity.getIntent(), savedInstanceState, "com.velrotor.reader.rss_image_item");
		onLoadInstanceState(savedInstanceState);
		
		// A restored list skips the network fetch.
		if(list.isEmpty()) {
			new Thread(new RSSImageFeedLoader(context, this, list)).start();
		}
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rss_image_fragment, container, false);
		
		viewPager = (ViewPager) view.findViewById(R.id.rss_view_pager);
		imagePagerAdapter =  new ImagePagerAdapter(context, this, container, list);
		viewPager.setAdapter(imagePagerAdapter);
		setSelectedPostion();
		
		return view;
	}

	
	/**
	 * Set the currently displayed slide in {@link ViewPager} to be equal to the one contained in {@link RSSImageItem}
	 */
	private void setSelectedPostion() {
		if (selectedItem != null) {
			// position counts only RSSImageItem entries. Example: if the second item's guid equals
			// the selected one, the pager moves to position 1; with several matches the last one
			// wins.
			int position = 0;
			for (final ImageContainer imageContainer : list) {
				if (imageContainer instanceof RSSImageItem) {
					RSSImageItem item = (RSSImageItem) imageContainer;
					if (item.getGuid().equals(selectedItem.getGuid())) {
						viewPager.setCurrentItem(position);
					}
					position++;
				}
			}
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for(int i = 0; i < list.size(); i++) {
			// Each entry is stored under the prefix plus its index, so three items go to keys
			// ending in 0, 1 and 2.
			outState.putSerializable("com.velrotor.reader.rss_image_item" + i, (RSSImageItem) list.get(i));
		}
	}


	private void onLoadInstanceState(final Bundle inState) {
		if(inState != null) {
			list.clear();
			// Reads keys 0, 1, 2 and so on until the first missing one, so a gap ends the restore.
			for(int i = 0; inState.getSerializable("com.velrotor.reader.rss_image_item" + i) != null; i++) {
				list.add((ImageContainer) inState.getSerializable("com.velrotor.reader.rss_image_item" + i));
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		imagePagerAdapter.destroy();
	}
	
	
	private Handler getHandler() {
		return handler;
	}
	
	
	private ImagePagerAdapter getImagePagerAdapter() {
		return imagePagerAdapter;
	}
	
	
	private boolean hasImagePagerAdapter() {
		return imagePagerAdapter != null;
	}
	
	
	private static class RSSImageFeedLoader implements Runnable {
		final Context context;
		final SoftReference<RSSImageFragment> rssImageFragmentSoftReference;
		final List<ImageContainer> list;
		
		
		public RSSImageFeedLoader(final Context context, final RSSImageFragment rssImageFragment, final List<ImageContainer> list) {
			this.context = context;
			rssImageFragmentSoftReference = new SoftReference<RSSImageFragment>(rssImageFragment);
			this.list = list;
		}


		@Override
		public void run() {
			final List<RSSImageItem> rssItems;
			try {
				rssItems = RSSImageItem.getRSSItems(context);
			} catch (final IOException e) {
				Log.e(TAG, "RSS Image Feed could not be fetched");
				// The loader only runs when nothing was restored, so on failure the list stays
				// empty.
				return;
			}
			final List<RSSImageItem> temp = rssItems;
			
			final RSSImageFragment rssImageFragment = rssImageFragmentSoftReference.get();
			if(rssImageFragment != null) {
				// Posted so the shared list is replaced on the UI thread where the adapter reads
				// it; if the view does not exist yet, onCreateView later builds the adapter over
				// the filled list.
				rssImageFragment.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Replaces the shared list on the UI thread.
						list.clear();
						list.addAll(temp);
						if(rssImageFragment.hasImagePagerAdapter()) {
							rssImageFragment.setSelectedPostion();
							rssImageFragment.getImagePagerAdapter().notifyDataSetChanged();
						}
					}
				});
			}
		}
	}


	/**
	 * Set an item as {@link RSSImageItem}
	 *
	 * @param rssImageItem RSSImageItem
	 */
	public void setRssImageItem(RSSImageItem rssImageItem) {
		// onCreate assigns selectedItem from the intent or bundle, replacing any value set here
		// before it runs.
		selectedItem = rssImageItem;
	}
	
	
	/**
	 * If an RSSImage has an URL use this method
	 * to enable opening the URL in a WebPageActivity
	 */
	public void setOpensRssUrl() {
		openRssUrl = true;
	}
	
	
	@Override
	public void onItemClick(final ImageContainer holder) {
		// Only RSSImageItem entries react to taps, and nothing happens once the activity's soft
		// reference has been cleared.
		if(holder instanceof RSSImageItem) {
			final RSSImageItem rssImageItem = (RSSImageItem) holder;
			
			final Activity activity = activitySoftReference.get();
			if(activity != null) {
				if (openRssUrl) {
					// Open URL in a WebPageActivity
					WebPageActivity.startWebPageActivity(activity, rssImageItem.getUrl());
				} else {
					// Open the image in an RSSImageActivity
					RSSImageActivity.start(activity, null, rssImageItem);
				}
			}
		}
	}
}
