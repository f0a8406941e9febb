package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.fragments.helper.TaskPoolController;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.ImageContainerGallery;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter class that create views and download images for every image container object.
 */
public class PagesContainerAdapter extends BaseAdapter implements DownloadImageTask.Notify, TaskPoolController.Notify {
	private static final String TAG = PagesContainerAdapter.class.toString();
	private final Context context;
	private final LayoutInflater layoutInflater;
	
	/**
	 * Maps an image key to its download state: false while downloading, true once finished; an
	 * absent key means no download was ever started.
	 */
	private final Map<String, Boolean> taskPool = new HashMap<String, Boolean>();
	private final List<PageImageContainer> pageImageContainers;
	/**
	 * Soft references let the system reclaim drawables under memory pressure; a cleared entry
	 * reads as null, and since its taskPool state is "done", loadImage downloads it again.
	 */
	private final Map<String, SoftReference<Drawable>> cachedImages = new HashMap<String, SoftReference<Drawable>>();
	private TaskPoolController taskPoolController = null;
	private final PageBarFragment parent;
	private int textViewID = R.id.page_bar_view_text;
	private final Bitmaps file;
	private int width;
	private boolean isDestroyed = false; //used to ignore downloads finishing after destroy()
	private Drawable missingImage;
	
	/**
	 * Construct a new instance
	 * 
	 * @param imageContainerView the view showing the items, must be a View
	 * @param parent the fragment calling this instance
	 * @param pageImageContainers a list of containers
	 * @param displayMetrics the metrics of the device
	 * @param missingImage a drawable to use if no image is found
	 * @param width maxium width of the images
	 * @throws IllegalArgumentException if ImageContainerView is not an instance of View
	 * @throws NullPointerException if paramter parent is null
	 */
	public PagesContainerAdapter(final ImageContainerView imageContainerView, final PageBarFragment parent, final List<PageImageContainer> pageImageContainers, DisplayMetrics displayMetrics, final Drawable missingImage, final int width) throws IllegalArgumentException, NullPointerException {
		super();
		
		if(parent == null) {
			throw new NullPointerException("Creator object must not be null");
		}
		// The context is taken from the view, so the container must be a View.
		if(!(imageContainerView instanceof View)) {
			throw new IllegalArgumentException("ImageContainerView must also extend the View class");
		}
		
        context = ((View)imageContainerView).getContext();
        		
		this.parent = parent;
		this.pageImageContainers = pageImageContainers;
		this.file = Screen.getThumbnailKind(context.getResources());
		
		this.missingImage = missingImage;
		// A width of zero or less falls back to the full display width.
		if(width > 0) {
			this.width = width;
		} else {
			this.width = displayMetrics.widthPixels;
		}
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public int getCount() {
		return pageImageContainers.size();
	}

	
	@Override
	public Object getItem(int position) {
		return pageImageContainers.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Positions past the end of the list get the default item layout and are returned without
		// any text or images.
		final boolean isInBounds = position < pageImageContainers.size();
		
		// Inflate a view, if it is not there...
		if(view == null) {
			if(isInBounds) {
				int id = ((PageImageContainer)getItem(position)).getResourceId();
				view = layoutInflater.inflate(id, parent, false);
			} else {
				view = layoutInflater.inflate(R.layout.page_bar_view_item, parent, false);
			}
		}
		
		// If the view is still there
		if(view != null) {
		
			// Null when the view is only a place-holder
			if(isInBounds) {
				final PageImageContainer container = (PageImageContainer)getItem(position);
				// Holders are keyed by image view id, so a reused item view keeps one holder per
				// page slot.
				WrapperContainer wrapper = (WrapperContainer) view.getTag(R.id.pages);
				if(wrapper == null) {
					wrapper = new WrapperContainer();
					view.setTag(R.id.pages, wrapper);
				}
				
				updateText(view, container.getTitle(view.getContext()));
				
				int[] pageNumbers = container.getPageNumber();
				
				// fill the view with all the pages
				final int[] ids = container.getPageResourceIds();
				// pageNumbers is read at the same index as ids, so it must be at least as long.
				for(int i = 0; i < ids.length; i++) {
					final ImageContainerHolder holder = initializeView(view, container, wrapper.holders.get(ids[i]), position, ids[i], pageNumbers[i]);
					
					// Detach the current drawable from the image view
					if (holder.imageView != null && holder.imageView != null) {
						if (holder.imageView.getDrawable() != null) {
							// Detaches the old drawable from this view before a new image is set,
							// so it stops calling back into the view.
							holder.imageView.getDrawable().setCallback(null);
						}
					}
				
					wrapper.holders.put(ids[i], holder);
					
					// Try to fetch the image
					loadImage(holder);
					
					// Try a default image
					useMissingImage(holder);
					
				}
				// The first page's holder is the tag the page bar and the gallery read.
				view.setTag(wrapper.holders.get(ids[0]));
			}
		}
		
		return view;
	}


	@Override
	public void isDoneDownloadingImage(final ImageContainer imageContainer, final Bitmap bitmap) {
		// Results arriving after destroy() are dropped, so the cache and task pool stay cleared.
		if(!isDestroyed) {
			// The key must equal the one loadImage looks up, otherwise the cached drawable is
			// never found.
			final String key = getKey(imageContainer, context, file);
			
			if(bitmap != null) {
				final Drawable drawable = parent.createDrawable(bitmap);
				cachedImages.put(key, new SoftReference<Drawable>(drawable));
				setDoneDownloading(key);
			}
			// A null bitmap leaves the key marked as downloading, so loadImage does not start
			// another download for it.
			
			// Triggers getView again, which now finds the drawable in the cache.
			notifyDataSetChanged();
		}
	}
	

	@Override
	public void isDone() {
		notifyDataSetChanged();
	}
	
	
	/**
	 * Update all it's image-cell dimension, providing new image and new width
	 * 
	 * @param image image to use if load of image fails
	 * @param width width of image width
	 */
	public void updateSizes(final Drawable image, final int width) {
		missingImage = image;
		this.width = width;
	}
	
	
	/**
	 * Load an image into a holder, uses cache, or downloads the image if the task is not
	 * already in progress.
	 * 
	 * @param holder the holder to load the image into
	 */
	public void loadImage(final ImageContainerHolder holder) {
		Drawable d = null;
		final String localLocation = getKey(holder, context, file);
		// Is the image avaliable?
		if(cachedImages.get(localLocation) != null) {
			d = cachedImages.get(localLocation).get();
		}
		
		// Is the image avaiables
		if(d != null) {
			if(holder.imageView != null) {
				holder.imageView.setImageDrawable(d);
				
				// Undoes any fixed width that useMissingImage set on this view.
				holder.imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			holder.imageLoaded = true;
		} else if(doStartDownload(localLocation)) {
			holder.imageLoaded = false;
			startDownload(holder);
		}
	}
	

	/**
	 * Clear all downloading futures.
	 */
	private void clearTaskPool() {
		synchronized (taskPool) {
			taskPool.clear();
		}
	}

	
	/**
	 * Mark an image as "done downloading"
	 * 
	 * @param local local location as key
	 */
	private void setDoneDownloading(final String local) {
		synchronized (taskPool) {
			taskPool.put(local, true);
		}
	}

	

	/**
	 * Mark an image as "being downloaded"
	 * 
	 * @param local local location as key
	 */
	private void setBeingDownloaded(final String local) {
		synchronized (taskPool) {
			taskPool.put(local, false);
		}
	}

	
	/**
	 * Check if an image is being downloaded
	 * 
	 * @param localLocation local location as key
	 * @return true if image is being downloaded
	 */
	private boolean isBeingDownloaded(final String localLocation) {
		synchronized (taskPool) {
			final Boolean value = taskPool.get(localLocation);
			return value != null && !value;
		}
	}
	
	
	/**
	 * Check if an image should start downloading
	 * 
	 * @param localLocation local location as key
	 * @return if image should be downloaded
	 */
	private boolean doStartDownload(final String localLocation) {
		synchronized (taskPool) {
			final Boolean value = taskPool.get(localLocation);
			// True when the key was never started or has finished; false only while a download is
			// running.
			return !taskPool.containsKey(localLocation) || value != null && value;
		}
	}
	
	/**
	 * Create a valid key for the image from the container
	 * 
	 * @param imageContainer container to get key from
	 * @param context context to get key from
	 * @param file file to get key from
	 * @return valid key for image from the container
	 */
	private String getKey(final ImageContainer imageContainer, final Context context, final Bitmaps file) {
		String key = imageContainer.getLocalLocation(context, file);
		// Falls back to the online location when there is no local one.
		if(key == null || key.length() == 0) {
			key = imageContainer.getOnlineLocation(context, file);
		}
		return key;
	}
	
	
	/**
	 * Send in the id of the text view
	 * 
	 * @param viewID the id
	 */
	public void setTextTitleViewID(final int viewID) {
		this.textViewID  = viewID;
	}
	
	
	/**
	 * Get the object ready for destruction.
	 */
	public void destroy() {
		isDestroyed = true;
		if(taskPoolController != null && !taskPoolController.isCancelled()) {
			taskPoolController.cancel(true);
		}
		// Clearing the pool means a later loadImage may start new downloads for any key.
		clearTaskPool();
	}
	
	
	/**
	 * Update the text in the view
	 * 
	 * @param view view to update
	 * @param text new text value
	 */
	private void updateText(final View view, final String text) {
		// A view id of -1 turns off setting the title.
		if(textViewID != -1) {
			final TextView textView = (TextView) view.findViewById(textViewID);
			if(textView != null) {
				textView.setText(text);
			}
		}
	}
	
	
	/**
	 * Try using a drawable instead of maybe a missing image
	 * 
	 * @param holder hold to populate
	 */
	private void useMissingImage(final ImageContainerHolder holder) {
		if(holder.imageLoaded == false && missingImage != null && holder.imageView != null) {
			holder.imageView.setImageDrawable(missingImage);
			// A width of 0 means the view is not laid out yet, so a width is set from the
			// placeholder. For example, a minimum width of 200 at density 2.0 gives 100.
			if(holder.imageView.getWidth() == 0) {
				float scale = context.getResources().getDisplayMetrics().density;
				holder.imageView.getLayoutParams().width = (int) (missingImage.getMinimumWidth() / scale);
			}
		}
	}
	
	
	/**
	 * Create a new future for image downloading and add it to task pool
	 * 
	 * @param holder holder to populate
	 */
	private void startDownload(final ImageContainerHolder holder) {
		final String localLocation = getKey(holder, context, file);
		// Guards against starting a second download for a key whose first one is still running.
		if(!isBeingDownloaded(localLocation)) {
			setBeingDownloaded(localLocation);
			final DownloadImageTask downloadImageTask = new DownloadImageTask(context, this, holder, width, file);
			
			// New tasks join the controller while it is still running; otherwise a fresh
			// controller is started with this task as its first.
			if(taskPoolController != null && taskPoolController.getStatus() == AsyncTask.Status.RUNNING && !taskPoolController.isCancelled()) {
				taskPoolController.addToPool(downloadImageTask);
			} else {
				taskPoolController = new TaskPoolController(context, this);
				Compatibility.get().startTask(taskPoolController, new DownloadImageTask[]{downloadImageTask});
			}
		}
	}
	
	
	/**
	 * Create an image-container holder if needed and update its data
	 * 
	 * @param view view containing the image view
	 * @param container container of the pages
	 * @param holder existing holder, or null
	 * @param position position in the adapter
	 * @param viewId id of the image view
	 * @param page page number
	 * @return the holder
	 */
	private ImageContainerHolder initializeView(final View view, final PageImageContainer container, ImageContainerHolder holder, final int position, final int viewId, final int page) {
		if(holder == null) {
			holder = new ImageContainerHolder(container, page);
			holder.imageView = (ImageView) view.findViewById(viewId); 
			if(holder.imageView != null) {
				Compatibility.get().setLayerType(holder.imageView, View.LAYER_TYPE_HARDWARE, null);
			}
		}
		
		holder.container = container;
		holder.page = page;
		holder.name = StringHelper.upperCaseFirstLetter(container.getTitle(context));
		holder.position = position;
		// A holder without an image view counts as loaded, so no placeholder is applied to it.
		holder.imageLoaded = holder.imageView == null;
		
		return holder;
	}

	
	/**
	 * Holders of the image views in one item view, keyed by view id
	 */
	public class WrapperContainer {
		public Map<Integer, ImageContainerHolder> holders = new HashMap<Integer, ImageContainerHolder>();
	}
	
	/**
	 * Class that hold references to views and hold other data necessary for operation
	 */
	public class ImageContainerHolder implements ImageContainerGallery.Holder, ImageContainer {
		public ImageView imageView;
		public String name;
		public int position;
		public boolean imageLoaded;
		public PageImageContainer container;
		public int page;
		
		
		public ImageContainerHolder(final PageImageContainer container, final int page) {
			this.container = container;
			this.page = page;
		}
		
		
		@Override
		public String getOnlineLocation(final Context context, final Bitmaps file) {
			return container.getOnlineLocation(context, file, page);
		}

		
		@Override
		public String getLocalLocation(final Context context, final Bitmaps file) {
			return container.getLocalLocation(context, file, page);
		}
		
		
		@Override
		public String getTitle(final Context context) {
			// Holders have no title of their own; the display name is kept in name.
			return null;
		}

		
		@Override
		public String getName() {
			return name;
		}
		
	}
}
