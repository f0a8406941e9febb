/*
 * Turns a click in a list into a call on the parent with the adapter's item at the clicked
 * position.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Hands the clicked item of the adapter to the parent.
 */
public class ImageContainerOnItemClickListener implements AdapterView.OnItemClickListener {
    private final ImageContainerParent parent;
    private final ImageContainerAdapter adapter;

    public ImageContainerOnItemClickListener(ImageContainerParent parent, ImageContainerAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the stored adapter and must be an ImageContainer, or the cast
        // throws.
        parent.onItemClick((ImageContainer) adapter.getItem(position));
    }
}
