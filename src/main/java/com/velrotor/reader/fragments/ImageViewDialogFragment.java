/*
 * Shows the front pages of one issue in a gallery inside a dialog fragment. The issue, width and
 * height travel in the arguments, and onCreateView builds the adapter from them and calls update.
 * Later calls to update swap the pages and write the new issue back into the arguments, so a
 * recreated fragment shows the latest one. The gallery calls postUpdate, which loads the images of
 * visible items that have none yet.
 */
package com.velrotor.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.view.ImageContainerGallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the front pages of one issue next to the kiosk gallery and follows its selection through
 * update. The host activity is the ImageContainerParent, so a click on a front page opens the
 * issue at that page.
 */
public class ImageViewDialogFragment extends DialogFragment implements PostUpdater {
    private Provisional provisional;
    private ImageContainerGallery gallery;
    private ImageContainerAdapter adapter;
    /**
     * Starts empty; the pages arrive through update once the adapter exists.
     */
    private final List<ImageContainer> frontPages = new ArrayList<ImageContainer>();

    public static ImageViewDialogFragment newInstance(Provisional provisional, int width, int height) {
        ImageViewDialogFragment fragment = new ImageViewDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.provisional", provisional);
        args.putInt("com.velrotor.reader.width", width);
        args.putInt("com.velrotor.reader.height", height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.section_fragment, container, false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The host activity must implement ImageContainerParent, or this cast throws.
        ImageContainerParent parent = (ImageContainerParent) getActivity();

        gallery = (ImageContainerGallery) view.findViewById(R.id.section_dialog_gallery);
        adapter = new ImageContainerAdapter(gallery, parent, frontPages, displayMetrics,
                getArguments().getInt("com.velrotor.reader.width"), getArguments().getInt("com.velrotor.reader.height"));
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(new ImageContainerOnItemClickListener(parent, adapter));
        gallery.setPostUpdater(this);
        // The adapter exists by now, so this first update fills the gallery with the issue from
        // the arguments.
        update((Provisional) getArguments().getSerializable("com.velrotor.reader.provisional"));
        return view;
    }

    /**
     * Shows the front pages of the given issue; null shows none.
     */
    public void update(Provisional provisional) {
        this.provisional = provisional;
        // Keeping the arguments current means a view rebuilt later starts from this issue, not the
        // one given to newInstance.
        getArguments().putSerializable("com.velrotor.reader.provisional", provisional);
        List<ImageContainer> pages = new ArrayList<ImageContainer>();
        if (provisional != null) {
            for (Provisional.FrontPage frontPage : provisional.getFrontPages()) {
                // Each front page is linked to its issue before it is handed to the adapter.
                frontPage.setProvisional(provisional);
                pages.add(frontPage);
            }
        }
        // Before onCreateView the adapter is null, so only the issue is stored; the view picks it
        // up from the arguments.
        if (adapter != null) {
            adapter.updateImageContainers(pages);
            gallery.setSelection(0);
        }
    }

    /**
     * @return the issue shown
     */
    public Serializable getSelection() {
        return provisional;
    }

    @Override
    public void postUpdate() {
        // Walks only the gallery's child views, the items on screen. It stops early once the
        // gallery reports that it can no longer update the UI.
        for (int i = 0; i < gallery.getChildCount() && gallery.canUpdateUI(); i++) {
            Object tag = gallery.getChildAt(i).getTag();
            if (tag instanceof ImageContainerAdapter.ImageContainerHolder
                    && !((ImageContainerAdapter.ImageContainerHolder) tag).imageLoaded) {
                adapter.loadImage((ImageContainerAdapter.ImageContainerHolder) tag);
            }
        }
    }
}
