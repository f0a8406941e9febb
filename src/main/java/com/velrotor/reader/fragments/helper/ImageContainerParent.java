package com.velrotor.reader.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The host of an image container gallery or grid: it makes the drawables, sizes the item views
 * and receives the clicks and the events of reaching either end of the list.
 */
public interface ImageContainerParent {

    /**
     * The end of the list that the selection has reached.
     */
    public enum End {
        START, END
    }

    public void reached(End end, ImageContainer imageContainer);

    public Drawable createDrawable(Bitmap bitmap);

    public void setLayoutParams(View view);

    public void setLayoutParams(View view, ImageContainer imageContainer);

    public void onItemClick(ImageContainer imageContainer);

    public boolean onItemLongClick(ImageContainer imageContainer);
}
