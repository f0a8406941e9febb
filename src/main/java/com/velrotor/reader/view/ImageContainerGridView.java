/*
 * Reports through canUpdateUI whether item images may be loaded. The answer comes from the last
 * scroll state seen by the grid's own scroll listener, and loading is allowed only while the grid
 * is idle.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import com.velrotor.reader.fragments.helper.ImageContainerView;

/**
 * Grid of image containers; item images are loaded only while the grid is not scrolling.
 */
public class ImageContainerGridView extends GridView implements ImageContainerView {
    /**
     * Starts idle, so images can load before the first scroll event arrives.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public ImageContainerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // This uses the grid's single scroll listener slot, so any later setOnScrollListener call
        // replaces it and leaves scrollState frozen at its last value.
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Only the state matters
            }
        });
    }

    @Override
    public boolean canUpdateUI() {
        return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }
}
