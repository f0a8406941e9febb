package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Hands the long-pressed item of the adapter to the parent, which tells whether it handled it.
 */
public class ImageContainerOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final ImageContainerParent parent;
    private final ImageContainerAdapter adapter;

    public ImageContainerOnItemLongClickListener(ImageContainerParent parent, ImageContainerAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return parent.onItemLongClick((ImageContainer) adapter.getItem(position));
    }
}
