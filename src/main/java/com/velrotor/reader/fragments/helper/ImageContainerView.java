package com.velrotor.reader.fragments.helper;

/**
 * A view showing image containers. Images are loaded into it only while it is not being moved.
 */
public interface ImageContainerView {

    /**
     * @return true when the view is at rest, so item images may be loaded and set
     */
    public boolean canUpdateUI();
}
