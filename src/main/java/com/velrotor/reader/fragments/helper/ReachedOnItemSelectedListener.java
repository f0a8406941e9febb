package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Tells the parent when the first or the last item is selected. In a reversed list the first item
 * is the END and the last the START.
 */
public class ReachedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private final ImageContainerAdapter adapter;
    private final ImageContainerParent parent;
    private final boolean reverse;

    public ReachedOnItemSelectedListener(ImageContainerAdapter adapter, ImageContainerParent parent, boolean reverse) {
        this.adapter = adapter;
        this.parent = parent;
        this.reverse = reverse;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        ImageContainer imageContainer = (ImageContainer) adapter.getItem(position);
        if (position == 0) {
            parent.reached(reverse ? ImageContainerParent.End.END : ImageContainerParent.End.START, imageContainer);
        }
        if (position == adapter.getCount() - 1) {
            parent.reached(reverse ? ImageContainerParent.End.START : ImageContainerParent.End.END, imageContainer);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing to report
    }
}
