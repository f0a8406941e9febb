/*
 * Builds the pages of a view pager from a list of image containers. Each page is inflated when the
 * pager asks for it, shows the container's title and a progress view, and starts its own
 * background download. Finished downloads come back through isDoneDownloadingImage, which finds
 * the page by its tag and swaps the progress view for the bitmap. Clicks go to the parent, and
 * destroy must be called to cancel the downloads still running.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.view.PagerAdapter;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.Compatibility;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per ImageContainer: the image, downloaded in the background, with its title.
 * A click on a page goes to the parent.
 */
public class ImagePagerAdapter extends PagerAdapter implements DownloadImageTask.Notify {
	private final Context context;
	private final ImagePagerAdapterParent parent;
	private final List<ImageContainer> list;
	private final LayoutInflater inflater;
	/**
	 * Every task started is kept here so that destroy can cancel it; destroyItem does not remove
	 * entries.
	 */
	private final List<DownloadImageTask> tasks = new ArrayList<DownloadImageTask>();
	/**
	 * Pages currently attached to the pager. A download that ends after its page was destroyed
	 * finds no page here and changes nothing.
	 */
	private final List<View> pages = new ArrayList<View>();

	public ImagePagerAdapter(Context context, ImagePagerAdapterParent parent, ViewGroup container, List<ImageContainer> list) {
		this.context = context;
		this.parent = parent;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ImageContainer imageContainer = list.get(position);
		final View page = inflater.inflate(R.layout.rss_image_view_item, container, false);
		// The tag ties the page to its container, which isDoneDownloadingImage compares by
		// identity.
		page.setTag(imageContainer);
		((TextView) page.findViewById(R.id.image_item_text)).setText(imageContainer.getTitle(context));
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.onItemClick(imageContainer);
			}
		});
		container.addView(page);
		pages.add(page);

		DownloadImageTask task = new DownloadImageTask(context, this, imageContainer, -1, Bitmaps.LARGE_THUMBNAIL_PAGE);
		tasks.add(task);
		Compatibility.get().startTask(task, (Void) null);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		pages.remove(object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
		// A null bitmap still hides the progress view and leaves the image view empty.
		for (View page : pages) {
			if (page.getTag() == imageContainer) {
				page.findViewById(R.id.rss_image_progress).setVisibility(View.GONE);
				if (bitmap != null) {
					((ImageView) page.findViewById(R.id.rss_image_view_item_image)).setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Stops the downloads still running.
	 */
	public void destroy() {
		for (DownloadImageTask task : tasks) {
			task.cancel(true);
		}
		tasks.clear();
	}

	public static interface ImagePagerAdapterParent {
		public void onItemClick(ImageContainer imageContainer);
	}
}
