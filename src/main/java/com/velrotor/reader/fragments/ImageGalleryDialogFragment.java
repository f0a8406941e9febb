/*
 * Shows a gallery of images, either as a dialog or embedded, built from the front pages of a
 * Provisional or the images of an Article passed as serialized arguments. The static factories
 * pack content, size, style, theme and the dialog flag into the argument bundle. onCreate applies
 * style and theme and restores the selected position, and onCreateView inflates the layout and
 * wires the gallery, adapter and optional page indicator. The fragment serves as
 * ImageContainerParent for the click listeners and as PostUpdater, so the gallery calls postUpdate
 * to load images for visible items not yet loaded. showDialog removes any fragment shown under
 * either of its two tags before showing a new one.
 */
package com.velrotor.reader.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemLongClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.PageControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageGalleryDialogFragment extends DialogFragment implements
		ImageContainerParent, PostUpdater {

	private static final String TAG = ImageGalleryDialogFragment.class
			.toString();

	private ImageContainerGallery gallery;
	/**
	 * Filled in onCreateView before setupGallery, which hands this same object to the adapter.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Read from the arguments in onCreateView; decides whether an item click dismisses the
	 * fragment.
	 */
	private boolean isDialog = false;
	private ImageContainerAdapter adapter;
	/**
	 * Restored from saved state in onCreate, with 0 passed as the fallback, and applied once the
	 * adapter is set in setupGallery.
	 */
	private int selectedItemPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// The style must be set here, before the dialog is created. Theme 0 and STYLE_NO_TITLE are
		// passed as the fallback values.
		int theme = ActivityUtility.get(null, args,
				"com.velrotor.reader.theme", 0);
		int style = ActivityUtility.get(null, args,
				"com.velrotor.reader.style", DialogFragment.STYLE_NO_TITLE);

		setStyle(style, theme);
		selectedItemPosition = ActivityUtility.get(null, savedInstanceState,
				"com.velrotor.reader.selected_position", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The arguments come from the static factories.
		isDialog = args.getBoolean("com.velrotor.reader.is_dialog");

		int layout = args.getInt("com.velrotor.reader.layout_value",
				R.layout.section_fragment);
		View view = inflater.inflate(layout, container, false);

		// The title text and separator are shown only for a dialog using the default layout.
		if (isDialog && layout == R.layout.section_fragment) {
			view.findViewById(R.id.section_fragment_text).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.section_fragment_seperator).setVisibility(
					View.VISIBLE);
		}

		// Must run before setupGallery, because the adapter is built with these metrics.
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// For example, a screen 1920 pixels high gives a minimum height of 960.
		view.setMinimumHeight(displayMetrics.heightPixels / 2);

		// The gallery must be set up first, since setupPageControl reads the adapter's item count
		// and the gallery's selection.
		setupGallery(view);
		setupPageControl(view);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so the same image is selected after recreation.
		outState.putInt("com.velrotor.reader.selected_position",
				gallery.getSelectedItemPosition());
	}

	@Override
	public Drawable createDrawable(Bitmap bitmap) {
		return new BitmapDrawable(getResources(), bitmap);
	}

	@Override
	public void setLayoutParams(View view) {
	}

	@Override
	public void setLayoutParams(View view, ImageContainer item) {
	}

	@Override
	public void onItemClick(ImageContainer item) {
		// When embedded, a click has no effect here.
		if (isDialog) {
			dismiss();
		}
	}

	@Override
	public boolean onItemLongClick(ImageContainer item) {
		return false;
	}

	@Override
	public void reached(End edge, ImageContainer item) {
	}

	@Override
	public void postUpdate() {
		// Visible children are indexed from 0. For example, first 3 and last 5 gives children 0, 1
		// and 2. The loop stops as soon as the gallery reports that its UI can't be updated, and
		// only holders whose image isn't loaded yet are loaded.
		int firstVisibility = gallery.getFirstVisiblePosition();
		int lastVisibility = gallery.getLastVisiblePosition();
		int numberOfVisibleView = lastVisibility - firstVisibility;
		for (int index = 0; index <= numberOfVisibleView; index++) {
			if (!gallery.canUpdateUI()) {
				break;
			}

			View view = gallery.getChildAt(index);
			final ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view
					.getTag();
			if ((holder != null) && !holder.imageLoaded) {
				adapter.loadImage(holder);
			}
		}
	}

	private void setupGallery(View view) {
		gallery = (ImageContainerGallery) view
				.findViewById(R.id.section_dialog_gallery);
		Bundle args = getArguments();

		// Sizing changes the gallery's layout params before the adapter exists. The adapter gets
		// the raw width and height arguments, not the scaled width.
		List<ImageContainer> imageContainers = handleIntent(args);
		changeSizeOfGallery(args);
		setGalleryText(view, args);

		adapter = new ImageContainerAdapter(gallery, this, imageContainers,
				displayMetrics,
				args.getInt("com.velrotor.reader.width", 0),
				args.getInt("com.velrotor.reader.height", 0));
		gallery.setAdapter(adapter);
		gallery.setAnimationDuration(view
				.getContext()
				.getResources()
				.getInteger(R.integer.article_gallery_animation_duration));
		gallery.setSpacing(getResources().getInteger(
				R.integer.image_gallery_fragment_spacing));

		gallery.setOnItemClickListener(new ImageContainerOnItemClickListener(
				this, adapter));
		gallery.setOnItemLongClickListener(new ImageContainerOnItemLongClickListener(
				this, adapter));
		// The selection is applied after the adapter is set, because it indexes the adapter's
		// items.
		gallery.setSelection(selectedItemPosition);
		// From here on, the gallery calls postUpdate.
		gallery.setPostUpdater(this);
	}

	private void setupPageControl(View view) {
		final PageControlView pageControlView = (PageControlView) view
				.findViewById(R.id.page_control_view);

		// The page indicator is optional; layouts without page_control_view skip this.
		if (pageControlView != null) {
			pageControlView.setNumberOfItems(adapter.getCount());
			pageControlView.setSelectedItem(gallery
					.getSelectedItemPosition());

			// Keeps the indicator in step with the gallery's selection. This is the only selection
			// listener this class installs.
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					pageControlView.setSelectedItem(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	private void setGalleryText(View view, Bundle args) {

		// -1 means no title view was given. Otherwise the id names a view inside the inflated
		// layout.
		final int titleViewID = args.getInt("com.velrotor.reader.title_view_id", -1);
		if (titleViewID != -1) {
			gallery.setTitleView((TextView) view.findViewById(titleViewID));
		}
	}

	private void changeSizeOfGallery(Bundle args) {
		// A width of 0 or less keeps the inflated width. Otherwise the width is scaled by a
		// fraction resource; for example, a factor of 0.8 and a width of 1000 give 800.
		int width = args.getInt("com.velrotor.reader.width");
		if (width > 0) {
			float factor = getResources().getFraction(
					R.dimen.image_gallery_fragment_width_factor, 1, 1);
			gallery.getLayoutParams().width = (int) (factor * width);
		}

		int height = args.getInt("com.velrotor.reader.height");
		if (height > 0) {
			// The height is used unscaled.
			gallery.getLayoutParams().height = height;
		}
	}

	private List<ImageContainer> handleIntent(Bundle args) {
		// If both are present, the provisional wins. If neither is present, an exception is
		// thrown.
		Provisional provisional = (Provisional) args.getSerializable("com.velrotor.reader.provisional");
		Article article = (Article) args.getSerializable("com.velrotor.reader.article");

		if ((provisional == null) && (article == null)) {
			throw new IllegalArgumentException(
					"No list of image containers given");
		}

		List<ImageContainer> imageContainers;
		if (provisional != null) {
			Provisional.FrontPage[] frontPages = provisional.getFrontPages();
			// Each front page is linked back to its provisional before being handed to the
			// adapter.
			for (Provisional.FrontPage frontPage : frontPages) {
				frontPage.setProvisional(provisional);
			}
			// Copied into an ArrayList because Arrays.asList returns a fixed-size list.
			imageContainers = new ArrayList<ImageContainer>(
					Arrays.asList(frontPages));
		} else {
			List<Image> images = article.getImages(getActivity()
					.getApplicationContext());
			imageContainers = new ArrayList<ImageContainer>(images);
		}
		return imageContainers;
	}

	/**
	 * Embedded variant: an item click does not dismiss.
	 */
	public static ImageGalleryDialogFragment newInstance(Provisional provisional, int width, int height) {
		return newInstance(provisional, width, height, false);
	}

	public static ImageGalleryDialogFragment newInstance(Provisional provisional, int width,
			int height, boolean isDialog) {

		Bundle args = new Bundle();
		args.putSerializable("com.velrotor.reader.provisional", provisional);
		// Provisional variants leave the layout and title view unset, so onCreateView uses
		// section_fragment and no title view is attached.
		return addArgsToFragment(width, height, STYLE_NO_TITLE, 0, isDialog,
				args);
	}

	public static ImageGalleryDialogFragment newInstance(Article article, int layoutValue,
			int textViewId, int width, int height, int style, int theme, boolean isDialog) {
		Bundle args = new Bundle();
		args.putSerializable("com.velrotor.reader.article", article);
		args.putInt("com.velrotor.reader.layout_value", layoutValue);
		args.putInt("com.velrotor.reader.title_view_id", textViewId);
		return addArgsToFragment(width, height, style, theme, isDialog, args);
	}

	private static ImageGalleryDialogFragment addArgsToFragment(int width, int height,
			int style, int theme, boolean isDialog, Bundle args) {
		ImageGalleryDialogFragment imageGalleryDialogDialogFragment = new ImageGalleryDialogFragment();
		args.putInt("com.velrotor.reader.width", width);
		args.putInt("com.velrotor.reader.height", height);
		args.putBoolean("com.velrotor.reader.is_dialog", isDialog);
		args.putInt("com.velrotor.reader.style", style);
		args.putInt("com.velrotor.reader.theme", theme);
		imageGalleryDialogDialogFragment.setArguments(args);
		return imageGalleryDialogDialogFragment;
	}

	/**
	 * Shown under the tag "dialog", one of the two tags prepareFragmentTransaction removes.
	 */
	public static void showDialog(FragmentActivity activity, Provisional provisional, int width, int height) {
		FragmentTransaction ft = prepareFragmentTransaction(activity);
		// Create and show the dialog.
		ImageGalleryDialogFragment newFragment = newInstance(provisional,
				width, height, true);
		newFragment.show(ft, "dialog");
	}

	public static void showDialog(FragmentActivity activity, Article article,
			int layoutValue, int textViewId, int width, int height) {
		FragmentTransaction ft = prepareFragmentTransaction(activity);
		// Create and show the dialog.
		int theme = 0;
		// Only Honeycomb and later get Theme_Black_NoTitleBar; older versions keep theme 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = android.R.style.Theme_Black_NoTitleBar;
		}
		ImageGalleryDialogFragment newFragment = newInstance(article,
				layoutValue, textViewId, width, height, STYLE_NO_TITLE, theme,
				true);
		newFragment.show(ft, "ARTICLE_GALLERY_DIALOG_FRAGMENT");
	}

	private static FragmentTransaction prepareFragmentTransaction(
			FragmentActivity activity) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentManager fragmentManager = activity
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		prev = fragmentManager.findFragmentByTag("ARTICLE_GALLERY_DIALOG_FRAGMENT");
		if (prev != null) {
			ft.remove(prev);
		}
		// Pressing back reverses the whole transaction, including the removal of a previous
		// dialog.
		ft.addToBackStack(null);
		return ft;
	}
}
