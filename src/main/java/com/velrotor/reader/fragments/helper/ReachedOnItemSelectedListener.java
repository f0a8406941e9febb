package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Tells the parent when the selection is moved to the first or the last item. In a reversed list
 * the first item is the END and the last the START. The first selection in a list, as when the
 * list has just been shown or replaced, is no move and reaches no end.
 */
public class ReachedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private final ImageContainerAdapter adapter;
    private final ImageContainerParent parent;
    private final boolean reverse;
    private Object previous = null;

    public ReachedOnItemSelectedListener(ImageContainerAdapter adapter, ImageContainerParent parent, boolean reverse) {
        this.adapter = adapter;
        this.parent = parent;
        this.reverse = reverse;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // An empty list has no ends to report.
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        ImageContainer imageContainer = (ImageContainer) adapter.getItem(position);
        boolean moved = previous != null && previous != imageContainer && isListed(previous);
        previous = imageContainer;
        if (!moved) {
            return;
        }
        if (position == 0) {
            parent.reached(reverse ? ImageContainerParent.End.END : ImageContainerParent.End.START, imageContainer);
        }
        if (position == adapter.getCount() - 1) {
            parent.reached(reverse ? ImageContainerParent.End.START : ImageContainerParent.End.END, imageContainer);
        }
    }

    private boolean isListed(Object item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Nothing to report
    }
}
