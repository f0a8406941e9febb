/*
 * An embeddable image gallery whose items are ImageContainers stored as numbered serialized
 * arguments. The hosting activity must implement ImageContainerParent and handles item clicks,
 * long clicks and selection. onCreateView checks the activity and gallery types and sets up the
 * title; onActivityCreated then builds the adapter from the argument items and wires the
 * listeners, optionally starting at the last item. postUpdate loads images for visible items and
 * then tells the registered UpdateObservers, on a new thread, about the selected item when it has
 * changed. addImageContainers posts further items through a Handler and resets the selection.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemLongClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.fragments.helper.ReachedOnItemSelectedListener;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.ImageContainerGallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ImageGalleryFragment extends DialogFragment implements
		PostUpdater {

	private static final String TAG = ImageGalleryFragment.class.toString();

	/**
	 * onCreateView checks that this implements ImageContainerView; onActivityCreated also casts it
	 * to ImageContainerGallery.
	 */
	private Gallery gallery;

	/**
	 * Filled from the arguments when the adapter is made; later items arrive through
	 * addImageContainers.
	 */
	private final List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
	/**
	 * Copied before each notification, so observers added during a notification don't join it.
	 */
	private final List<UpdateObserver> updateListeners = new ArrayList<UpdateObserver>();
	/**
	 * Created when the fragment is constructed, so posted work runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * When true, the gallery starts at and returns to its last item.
	 */
	private boolean reverse = false;
	private ImageContainerParent parent;
	private ImageContainerAdapter adapter;
	/**
	 * Compared with equals, so re-selecting an equal item doesn't notify again.
	 */
	private Object lastObjectSentToObservers = null;
	private final DisplayMetrics displayMetrics = new DisplayMetrics();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// With no container, no view is created and none of this setup runs.
		if (container != null) {
			Bundle arguments = getArguments();
			Activity activity = getActivity();

			if (activity instanceof ImageContainerParent) {
				parent = (ImageContainerParent) activity;
			} else {
				throw new IllegalArgumentException(
						"Activity don't implement ImageContainerParent");
			}
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);

			view = inflater.inflate(R.layout.image_gallery, container, false);
			gallery = (Gallery) view.findViewById(R.id.image_gallery);

			if (!(gallery instanceof ImageContainerView)) {
				throw new IllegalArgumentException(
						"View must implement interface "
								+ "ImageContainerView");
			}

			// The title is shown unless the arguments say otherwise.
			boolean showTitle = arguments.getBoolean(
					"com.velrotor.reader.show_title", true);
			if (showTitle) {
				view.findViewById(R.id.gallery_title).setVisibility(
						View.VISIBLE);
			} else {
				view.findViewById(R.id.gallery_title).setVisibility(View.GONE);
			}

			if (gallery instanceof ImageContainerGallery) {
				ImageContainerGallery imageContainerGallery = (ImageContainerGallery) gallery;
				imageContainerGallery.setPostUpdater(this);
				imageContainerGallery.setImageViewID(R.id.kiosk_view_item_image);
				imageContainerGallery.setTitleView((TextView) view
						.findViewById(R.id.gallery_title));
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		reverse = ActivityUtility.get(null, arguments,
				"com.velrotor.reader.reverse_gallery", false);

		int explicitWidth = ActivityUtility.get(null, arguments,
				"com.velrotor.reader.width", 0);
		int explicitHeight = ActivityUtility.get(null, arguments,
				"com.velrotor.reader.height", 0);

		// The adapter is built here because it needs the parent set in onCreateView. It receives
		// the imageContainers list, starting with those given to newInstance.
		imageContainers.addAll(getImageContainers(arguments));
		// Built here rather than in onCreateView because it needs the parent assigned there.
		adapter = new ImageContainerAdapter((ImageContainerView) gallery,
				parent, imageContainers, displayMetrics, explicitWidth,
				explicitHeight);
		gallery.setAdapter(adapter);
		if (reverse) {
			// For example, 5 items select position 4.
			gallery.setSelection(adapter.getCount() - 1);
		}
		gallery.setOnItemClickListener(new ImageContainerOnItemClickListener(
				parent, adapter));
		gallery.setOnItemLongClickListener(new ImageContainerOnItemLongClickListener(
				parent, adapter));
		((ImageContainerGallery) gallery).setPostUpdater(this);

		// The reverse flag is passed on so the listener can tell which end of the gallery is
		// reached.
		gallery.setOnItemSelectedListener(new ReachedOnItemSelectedListener(
				adapter, parent, reverse));

	}

	@Override
	public void postUpdate() {
		int firstVisibility = gallery.getFirstVisiblePosition();
		int lastVisibility = gallery.getLastVisiblePosition();
		int numberOfVisibleView = lastVisibility - firstVisibility;

		// Same pass as in the dialog gallery: visible children from 0 to last minus first,
		// stopping once the UI can't be updated.
		for (int index = 0; index <= numberOfVisibleView; index++) {
			if (!((ImageContainerView) gallery).canUpdateUI()) {
				break;
			}

			View view = gallery.getChildAt(index);
			final ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view
					.getTag();
			if (holder != null && !holder.imageLoaded) {
				adapter.loadImage(holder);
			}
		}

		// Observers are told only while the gallery can still update its UI.
		if (((ImageContainerView) gallery).canUpdateUI()) {
			notifyObservers();
		}
	}

	private void notifyObservers() {
		// Skips a null selection and one equal to the last item sent. Each change starts its own
		// thread, so update runs off the UI thread, over a snapshot of the listeners.
		final Object selectedItem = gallery.getSelectedItem();
		if (selectedItem != null
				&& !selectedItem.equals(lastObjectSentToObservers)) {
			lastObjectSentToObservers = selectedItem;
			final List<UpdateObserver> listeners = new ArrayList<UpdateObserver>(
					updateListeners);
			Thread thread = new Thread(new Runnable() {

				public void run() {
					for (UpdateObserver listener : listeners) {
						listener.update(selectedItem);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Clearing the observers stops further notifications to them.
	 */
	public void destroy() {
		adapter.destroy();
		updateListeners.clear();
	}

	public Gallery getGallery() {
		return gallery;
	}

	public void addImageContainers(
			final List<ImageContainer> updatedImageContainers) {
		// The adapter and selection change on the Handler's thread. The selection then jumps to
		// the first item, or to the last when reverse is set, and observers hear of it.
		handler.post(new Runnable() {

			public void run() {
				adapter.updateImageContainers(updatedImageContainers, false);
				if (reverse) {
					gallery.setSelection(adapter.getCount() - 1);
				} else {
					gallery.setSelection(0);
				}
				notifyObservers();
			}
		});

	}

	public void addUpdateObserver(UpdateObserver uo) {
		updateListeners.add(uo);
	}

	public ImageContainer getContainer(int position) {
		return (ImageContainer) adapter.getItem(position);
	}
	
	/**
	 * Non-reverse variant: the gallery starts at its first item.
	 */
	public static ImageGalleryFragment newInstance(
			List<Serializable> imageContainers, int explicitWidth,
			int explicitHeight, boolean showTitle) {
		return newInstance(imageContainers, explicitWidth, explicitHeight,
				showTitle, false);
	}

	public static ImageGalleryFragment newInstance(
			List<Serializable> imageContainers, int explicitWidth,
			int explicitHeight, boolean showTitle, boolean reverse) {
		ImageGalleryFragment imageGalleryFragment = new ImageGalleryFragment();
		Bundle bundle = new Bundle();
		putImageContainers(bundle, imageContainers);
		bundle.putInt("com.velrotor.reader.width", explicitWidth);
		bundle.putInt("com.velrotor.reader.height", explicitHeight);
		bundle.putBoolean("com.velrotor.reader.show_title", showTitle);
		bundle.putBoolean("com.velrotor.reader.reverse_gallery", reverse);
		imageGalleryFragment.setArguments(bundle);
		return imageGalleryFragment;
	}

	private static void putImageContainers(Bundle bundle,
			List<Serializable> imageContainers) throws NullPointerException {
		// A null list throws NullPointerException. Entries that are not ImageContainer are
		// skipped, and each stored entry is keyed by its position among the stored entries.
		if (imageContainers == null) {
			throw new NullPointerException("The given image containers are null");
		}
		int index = 0;
		// For example, the list [A, "x", B] is stored under keys ending in 0 and 1.
		for (int i = 0; i < imageContainers.size(); i++) {
			if (imageContainers.get(i) instanceof ImageContainer) {
				bundle.putSerializable("com.velrotor.reader.image_container" + index++,
						imageContainers.get(i));
			}
		}
	}

	/**
	 * Reads keys from 0 upward until the first missing one, which is why putImageContainers
	 * numbers them without gaps. A null bundle gives an empty list.
	 */
	private static List<ImageContainer> getImageContainers(Bundle bundle) {
		List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
		int i = 0;
		while (bundle != null
				&& bundle.getSerializable("com.velrotor.reader.image_container" + i) != null) {
			imageContainers
					.add((ImageContainer) bundle
							.getSerializable("com.velrotor.reader.image_container" + i));
			i++;
		}
		return imageContainers;
	}
}
