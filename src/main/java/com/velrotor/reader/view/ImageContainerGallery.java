package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.network.PostUpdater;

/**
 * Gallery of image containers. While a finger is on it, no images are loaded. Once it comes to
 * rest on a new item, or is let go, the post updater is told and the title view shows the name of
 * the selected item's holder.
 */
public class ImageContainerGallery extends Gallery implements ImageContainerView {
    private static final int SETTLE_DELAY = 300;

    private PostUpdater postUpdater;
    private TextView titleView;
    private int imageViewID;
    private boolean touching = false;
    private int updatedPosition = INVALID_POSITION;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            updatedPosition = getSelectedItemPosition();
            View selected = getSelectedView();
            if (titleView != null && selected != null && selected.getTag() instanceof Holder) {
                titleView.setText(((Holder) selected.getTag()).getName());
            }
            if (postUpdater != null) {
                postUpdater.postUpdate();
            }
        }
    };

    /**
     * The tag of each item view: gives the item's name for the title view.
     */
    public interface Holder {
        public String getName();
    }

    public ImageContainerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPostUpdater(PostUpdater postUpdater) {
        this.postUpdater = postUpdater;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * @param imageViewID the id of the image view inside each item view
     */
    public void setImageViewID(int imageViewID) {
        this.imageViewID = imageViewID;
    }

    @Override
    public boolean canUpdateUI() {
        return !touching;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(update);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            scheduleUpdate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getSelectedItemPosition() != updatedPosition) {
            scheduleUpdate();
        }
    }

    private void scheduleUpdate() {
        removeCallbacks(update);
        postDelayed(update, SETTLE_DELAY);
    }
}
