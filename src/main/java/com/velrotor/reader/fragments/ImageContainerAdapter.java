package com.velrotor.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ContentContainer;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.fragments.helper.TaskPoolController;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.ImageContainerGallery;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds image containers to item views and downloads missing images through a single task pooler.
 * Download results are cached as drawables.
 */
public class ImageContainerAdapter extends BaseAdapter implements DownloadImageTask.Notify, TaskPoolController.Notify {

    private static final String TAG = ImageContainerAdapter.class.toString();

    private final Context context;
    private final ImageContainerParent parent;

    private final List<ImageContainer> imageContainers;
    private final Bitmaps file;

    private int width;
    private int height;

    /**
     * Maps an image key to false while its download runs and to true once it finishes. An absent
     * key means no download has been requested.
     */
    private final Map<String, Boolean> taskPool = new HashMap<>();
    /**
     * Soft references let drawables be dropped under memory pressure. A dropped image is
     * downloaded again when its view is bound.
     */
    private final Map<String, SoftReference<Drawable>> cachedImages = new HashMap<>();

    private TaskPoolController taskPoolController = null;       // To store the task pooler

    private int itemLayoutID = R.layout.kiosk_view_item;
    private int imageViewResourceID = R.id.kiosk_view_item_image;
    /**
     * -1 means the item layout has no such view; the matching holder field then stays null.
     */
    private int textViewID = -1;
    private int subtitleID = -1;
    private int contentTextID = -1;

    private boolean isDestroyed = false;

    private final LayoutInflater layoutInflater;

    /**
     * Main constructor of the ImageContainerAdapter
     * <p/>
     * <p/>
     * This will be the main constructor for the ImageContainerAdapter.
     *
     * @param imageContainerView The target view we use to set the new adapter on.
     * @param parent             We use this object to create drawables and set the layout of the items.
     * @param imageContainers    The image containers we use to download content.
     * @param displayMetrics     The display metrics used when width or height is not positive.
     * @param width              The image width; the display width is used if not positive.
     * @param height             The image height; the display height is used if not positive.
     *
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    @SuppressWarnings("SameParameterValue")
    @SuppressLint("UseSparseArrays")
    public ImageContainerAdapter(ImageContainerView imageContainerView, ImageContainerParent parent, List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, int width, int height) throws IllegalArgumentException, NullPointerException {

        // Validate parameters
        if (parent == null) {
            throw new NullPointerException("Creator object must not be null");
        }
        if (!(imageContainerView instanceof View)) {
            throw new IllegalArgumentException("ImageContainerView must also extend the View class");
        }

        context = ((View) imageContainerView).getContext();
        this.parent = parent;
        this.imageContainers = imageContainers;
        file = Screen.getThumbnailKind(context.getResources());

        // A non-positive size falls back to the display size. For example, width 0 on a
        // 1080-pixel-wide display gives 1080.
        if (width > 0) {
            this.width = width;
        } else {
            this.width = displayMetrics.widthPixels;
        }
        if (height > 0) {
            this.height = height;
        } else {
            this.height = displayMetrics.heightPixels;
        }

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Secondary constructor of the ImageContainerAdapter
     * <p/>
     * <p/>
     * This will be the secondary constructor for the ImageContainerAdapter.
     *
     * @param imageContainerView The target view we use to set the new adapter on.
     * @param parent             We use this object to create drawables and set the layout of the items.
     * @param imageContainers    The image containers we use to download content.
     * @param displayMetrics     The display metrics used for the image size.
     * @param missingImage       Not used.
     *
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    @SuppressLint("UseSparseArrays")
    public ImageContainerAdapter(ImageContainerView imageContainerView, ImageContainerParent parent, List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, Drawable missingImage) throws IllegalArgumentException, NullPointerException {
        this(imageContainerView, parent, imageContainers, displayMetrics, 0, 0);
    }


    @Override
    public int getCount() {
        return imageContainers.size();
    }


    @Override
    public Object getItem(int position) {
        return imageContainers.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(itemLayoutID, parent, false);
        }

        ImageContainerHolder holder = initializeView(convertView, position);

        // Clears the old drawable's callback on a recycled view so it no longer refers to that
        // view.
        if ((holder.imageView != null) && (holder.imageView.getDrawable() != null)) {
            holder.imageView.getDrawable().setCallback(null);
        }

        updateText(holder);

        // Order matters: initializeView sets imageLoaded to false, loadImage sets it to true on a
        // cache hit, and useMissingImage fills in the placeholder otherwise.
        loadImage(holder);
        useMissingImage(holder);

        return convertView;
    }

    /**
     * Method called when an image has been downloaded.
     *
     * @param container     the container the image belongs to
     * @param imageDrawable the downloaded image, or null
     */
    @Override
    public void isDoneDownloadingImage(ImageContainer container, Bitmap imageDrawable) {
        // Results arriving after destroy() are dropped.
        if (!isDestroyed) {
            String key = getKey(container, context, file);

            if (imageDrawable != null) {
                Drawable d = parent.createDrawable(imageDrawable);
                this.cachedImages.put(key, new SoftReference<>(d));
                setDoneDownloading(key);
            }
            // A null bitmap leaves the key marked as downloading, so loadImage does not start
            // another download for it.
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void isDone() {
        this.notifyDataSetChanged();
    }

    /**
     * This method is used to add new or more image containers to the adapter for displaying' sake.
     *
     * @param imageContainers reference to an updated list of image containers
     */

    public void updateImageContainers(List<ImageContainer> imageContainers) {
        updateImageContainers(imageContainers, false);
    }

    /**
     * This method is used to add new or more image containers to the adapter for displaying' sake.
     *
     * @param imageContainers    reference to an updated list of image containers
     * @param clearCachedImages  Flag, if true cached images are cleared.
     */
    public void updateImageContainers(List<ImageContainer> imageContainers, boolean clearCachedImages) {
        //clean up before setting the new items
        clearTaskPool();
        // Cached images are kept by default, so items that remain show without a new download.
        if (clearCachedImages) {
            cachedImages.clear();
        }
        // The list passed to the constructor is cleared and refilled in place, not replaced.
        if (this.imageContainers != imageContainers) {
            this.imageContainers.clear();
            this.imageContainers.addAll(imageContainers);
        }
        this.notifyDataSetChanged();
    }


    public void loadImage(ImageContainerHolder holder) {
        Drawable d = null;
        final ImageContainer imageContainer = (ImageContainer) getItem(holder.position);
        String localLocation = getKey(imageContainer, context, file);
        if (textViewID != -1) {
            holder.titleView.setText(holder.name);
        }

        if (holder.imageView == null) {
            return;
        }

        if (cachedImages.get(localLocation) != null) {
            d = cachedImages.get(localLocation).get();
        }
        if (d != null) {
            holder.imageView.setImageDrawable(d);
            // A cached image is shown at its own size, while the placeholder uses the adapter's
            // width and height.
            holder.imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.imageLoaded = true;
        } else {
            // A download starts only if none was requested or the previous one has finished.
            if (doStartDownload(localLocation)) {
                holder.imageLoaded = false;
                startDownload(holder);
            }
        }
    }

    private void clearTaskPool() {
        synchronized (taskPool) {
            taskPool.clear();
        }
    }

    private void setDoneDownloading(String local) {
        synchronized (taskPool) {
            taskPool.put(local, true);
        }
    }

    private void setBeingDownloaded(String local) {
        synchronized (taskPool) {
            taskPool.put(local, false);
        }
    }

    private boolean isBeingDownloaded(String localLocation) {
        synchronized (taskPool) {
            Boolean value = taskPool.get(localLocation);
            // Only a false entry counts as in progress.
            return value != null && !value;
        }
    }

    private boolean doStartDownload(String localLocation) {
        synchronized (taskPool) {
            Boolean value = taskPool.get(localLocation);
            // True when the key is absent or marked done, and false while a download is running.
            if (!taskPool.containsKey(localLocation) || (value != null && value)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private String getKey(ImageContainer imageContainer, Context context, Bitmaps bitmaps) {
        String key = imageContainer.getLocalLocation(context, bitmaps);
        if (key == null || key.length() == 0) {
            //use online location if the local location returns empty or null
            key = imageContainer.getOnlineLocation(context, bitmaps);
        }

        return key;
    }

    /**
     * This method is used to set the layout used to inflate each item.
     *
     * @param id the item layout resource id
     */
    public void setItemLayoutID(int id) {
        this.itemLayoutID = id;
    }

    /**
     * This method is used to set the id of the ImageView inside each item.
     *
     * @param id the image view resource id
     */
    public void setImageViewResourceID(int id) {
        this.imageViewResourceID = id;
    }


    public void setTextTitleViewID(int id) {
        this.textViewID = id;
    }

    public void setSubTitleID(int id) {
        this.subtitleID = id;
    }

    public void setTextContentViewID(int id) {
        this.contentTextID = id;
    }

    /**
     * Method used to destroy this Adapter.
     */
    public void destroy() {
        // The flag is set first so callbacks from tasks still finishing are ignored.
        isDestroyed = true;
        if (taskPoolController != null && !taskPoolController.isCancelled())
            taskPoolController.cancel(true);
        clearTaskPool();
    }


    /**
     * This method sets the title, subtitle and content texts of an item.
     *
     * @param holder the holder of the item's views
     */
    private void updateText(ImageContainerHolder holder) {
        ImageContainer imageContainer = (ImageContainer) getItem(holder.position);

        if (textViewID != -1) {
            holder.titleView.setText(holder.name);
        }

        if (imageContainer instanceof ContentContainer) {

            if (subtitleID != -1) {
                String subtitle = ((ContentContainer) imageContainer).getSubTitle(context);
                holder.subtitleView.setText(Html.fromHtml(subtitle));
                holder.subtitleView.setVisibility(View.VISIBLE);
                // Made visible before the length check because a recycled view may have been
                // hidden for an earlier empty text.
                if (subtitle.length() == 0) {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            }
            if (contentTextID != -1) {
                String content = ((ContentContainer) imageContainer).getContent(context);
                holder.contentView.setText(Html.fromHtml(content));
                holder.contentView.setVisibility(View.VISIBLE);

                if (content.length() == 0) {
                    holder.contentView.setVisibility(View.GONE);
                }
            }


        }
    }

    /**
     * This method sets a default image for those times when the image is not loaded.
     *
     * @param holder the holder of the item's views
     */
    private void useMissingImage(ImageContainerHolder holder) {
        if (!holder.imageLoaded && holder.imageView != null) {
            holder.imageView.setImageResource(R.drawable.missing_image);
            holder.imageView.getLayoutParams().width = width;
            holder.imageView.getLayoutParams().height = height;
        }
    }


    private boolean isViewLoaded(View view, int position) {
        ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
        return holder != null && holder.imageLoaded && holder.position == position;
    }


    @SuppressLint("UseSparseArrays")
    private void startDownload(ImageContainerHolder holder) {
        ImageContainer imageContainer = (ImageContainer) getItem(holder.position);
        String local = getKey(imageContainer, context, file);

        // Guards against queuing the same image twice when several views bind it.
        if (!isBeingDownloaded(local)) {
            setBeingDownloaded(local);
            DownloadImageTask task = new DownloadImageTask(context, this, imageContainer, width, file);

            // Reuses the pooler while it is running and not cancelled. Otherwise a new one is
            // started with this task.
            if (taskPoolController != null && taskPoolController.getStatus() == AsyncTask.Status.RUNNING && !taskPoolController.isCancelled()) {
                taskPoolController.addToPool(task);
            } else {
                taskPoolController = new TaskPoolController(context, this);
                Compatibility.get().startTask(taskPoolController, task);
            }
        }
    }


    private ImageContainerHolder initializeView(View view, int position) {
        ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
        if (holder == null) {
            holder = new ImageContainerHolder();

            holder.imageView = (ImageView) view.findViewById(imageViewResourceID);
            if (holder.imageView != null) {
                Compatibility.get().setLayerType(holder.imageView, View.LAYER_TYPE_HARDWARE, null);
                parent.setLayoutParams(holder.imageView);
            }
            // The holder is created once per view and reused when the view is recycled. Optional
            // views are looked up only at that time.
            view.setTag(holder);
            if (textViewID != -1) {
                holder.titleView = (TextView) view.findViewById(textViewID);
            }

            if (subtitleID != -1) {
                holder.subtitleView = (TextView) view.findViewById(subtitleID);
            }

            if (contentTextID != -1) {
                holder.contentView = (TextView) view.findViewById(contentTextID);
            }
        }
        ImageContainer container = (ImageContainer) getItem(position);
        holder.name = StringHelper.upperCaseFirstLetter(container.getTitle(context));

        parent.setLayoutParams(view, container);

        holder.position = position;
        // An item without an image view counts as loaded, so no download or placeholder is
        // attempted.
        holder.imageLoaded = holder.imageView == null;

        return holder;
    }


    public class ImageContainerHolder implements ImageContainerGallery.Holder {
        public int position;
        public ImageView imageView;

        public String name;
        public boolean imageLoaded;
        public TextView titleView = null;
        public TextView subtitleView = null;
        public TextView contentView = null;

        @Override
        public String getName() {
            return this.name;
        }
    }


}
