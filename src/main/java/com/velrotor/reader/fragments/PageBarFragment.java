/*
 * Shows a catalog's pages as a strip of thumbnails in a gallery and lets the user jump to a page
 * or section, and slides the bar open and closed. Pages come from the database's sections: first
 * and last pages of a section get a single-thumbnail entry and inner pages are paired, so gallery
 * positions differ from page numbers. pageToPageBarIndex translates between the two. Thumbnails
 * load lazily via postUpdate once the gallery settles. ShowHideClickListener holds the open/closed
 * state, which is saved in the instance state and reapplied in onStart.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.animation.DropDownAnimation;
import com.velrotor.reader.view.images.BitmapHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PageBarFragment extends Fragment implements PostUpdater {

    private static final String TAG = PageBarFragment.class.toString();

    private CatalogID catalogID;
    
    private PagesContainerAdapter adapter;
    
    private ShowHideClickListener showHideClickListener;

    /**
     * Open state read back from a saved bundle; onStart applies it once and then clears it.
     */
    private boolean savedShowingState;

    private List<Section> sections;

    private ImageContainerGallery gallery;

    /**
     * Gallery entries built in onViewCreated, in the same order pageToPageBarIndex counts them.
     */
    private final List<PageImageContainer> pages = new ArrayList<PageImageContainer>();

    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    
    /**
     * Most recent touch on the gallery, used to tell which half of a paired thumbnail was tapped.
     */
    private MotionEvent lastMotionEvent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen size is captured once here and later sizes the gallery's negative left margin.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        // The argument keys must match those written by newInstance.
        catalogID = (CatalogID) getArguments().getSerializable("com.velrotor.reader.catalog");
        if (savedInstanceState != null) {
            savedShowingState = savedInstanceState.getBoolean("com.velrotor.reader.is_page_bar_showing", false);
        }
        // Get all the sections we have
        sections = DatabaseHelper.getDatabaseHelper(getActivity()).getSections(catalogID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layout = R.layout.page_bar_bottom;
        // The argument defaults to false when absent, so the top layout is the fallback.
        if (!getArguments().getBoolean("com.velrotor.reader.page_bar_bottom")) {
            layout = R.layout.page_bar_top;
        }

        View view = inflater.inflate(layout, container, false);

        // Add a clicklistener to be able to show and hide this page bar
        showHideClickListener = new ShowHideClickListener(this, container, view);
        view.setOnClickListener(showHideClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Fill the gallery with all the pages from the db; inner pages are shown in pairs
        for (Section section : sections) {
            // For a section spanning 1 to 6, this builds [1], [2,3], [4,5], [6]; the extra
            // increment at 110 plus the loop's own makes each pair consume two pages.
            for (int position = section.getFirst(); position <= section.getLast(); position++) {
            	PageImageContainer container;	
                if (position == section.getFirst() || position == section.getLast()) {
                    container = new PageImageContainer(catalogID, position);
                    container.setResourceId(R.layout.page_bar_view_item);
                    container.setPageResourceIds(R.id.page_bar_view_item_image);
                } else {
                    container = new PageImageContainer(catalogID, position, position + 1);
                    container.setResourceId(R.layout.page_bar_view_item_dual);
                    container.setPageResourceIds(R.id.page_bar_view_item_image, R.id.page_bar_view_item_image2);
                    position++;
                }

                pages.add(container);
            }
        }

        float imageHWRatio = UIHelper.calculateThumbHWRatio(getResources());
        int pageHeight = getResources().getDimensionPixelSize(R.dimen.page_bar_page_height);
        // Width follows the thumbnail aspect ratio, e.g. height 120 with ratio 1.5 gives 80.
        int pageWidth = (int) (pageHeight / imageHWRatio);

        // Create a small colored bitmap to show as a placeholder while loading.
        Drawable missingImage = new BitmapDrawable(view.getResources(),
                BitmapHelper.createColoredBitmap(getActivity().getApplicationContext(), 
                pageWidth, pageHeight, getResources().getColor(R.color.missing_image)));

        gallery = (ImageContainerGallery) view.findViewById(R.id.pages);

        int animationDuration = view.getContext().getResources().getInteger(R.integer.article_gallery_animation_duration);
        gallery.setAnimationDuration(animationDuration);
        
        gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the gallery's own scrolling and click handling intact
				// while the event is recorded.
				lastMotionEvent = event;
				return false;
			}
        	
        });
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	
            	//Translate view to the clicked page
            	PageImageContainer container = (PageImageContainer) adapter.getItem(position);
            	int pageNumber = container.getPageNumber()[0];
            	
            	//Check if container had two images and if so check translation
            	if(container.getPageNumber().length > 1) {
            		int w = view.getRight() - view.getLeft();
                	float left = view.getLeft();
                	// The second page of a pair is chosen when the touch lies right of the item's
                	// centre; with left 100 and width 80 the centre is 140, so a touch at x 150
                	// opens the second page.
                	if(lastMotionEvent != null && (left + w   / 2 ) < lastMotionEvent.getX()) {
                		pageNumber++;
                	}
            	}
                PageBarFragment.this.onItemClick(pageNumber);
            }
        });

        // Create our list adapter and give it the gallery to work with
        adapter = new PagesContainerAdapter(gallery, this, pages, displayMetrics, missingImage, pageWidth);
        adapter.setTextTitleViewID(R.id.page_bar_view_text);
        setGalleryLeftAligned(displayMetrics, pageWidth);

        // Sections are read again here, so the button setup below uses a fresh list.
        sections = DatabaseHelper.getDatabaseHelper(getActivity()).getSections(catalogID);
        setupSectionButtons(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering the updater lets the gallery call postUpdate to load visible thumbnails.
        gallery.setPostUpdater(this);
        ((AbstractServerActivity)getActivity()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gallery.setAdapter(adapter);
            }
        }, 150);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an open state is restored; clearing the flag keeps later onStart calls from
        // reopening the bar.
        if (savedShowingState) {
            showHideClickListener.setShowing(getView(), savedShowingState);
            savedShowingState = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is created in onViewCreated, so this assumes the view was built.
        adapter.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.is_page_bar_showing", showHideClickListener.getShowing());
    }

    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * The host activity must be a SpreadActivity. The bar hides only when goToPage accepts the
     * page and the hide_page_bar resource is true.
     */
    public void onItemClick(int position) {
        SpreadActivity spreadActivity = (SpreadActivity) getActivity();
        SpreadModel spreadModel = spreadActivity.getSpreadModel();
        // If we can go to the picked page
        if (spreadModel.goToPage(position)) {
            // hide the page bar after if we want to
            if (getResources().getBoolean(R.bool.hide_page_bar)) {
                showHideClickListener.hidePageBar();
            }
        }
    }
    
    @SuppressWarnings("unused")
    public boolean onItemLongClick(ImageContainer imageContainer) {
        return false;
    }

    public void showHide() {
    	if(showHideClickListener != null) {
    		// The listener's onClick ignores its view argument, so passing null just toggles the
    		// bar.
    		showHideClickListener.onClick(null);
    	}
    }

    public void hide() {
    	if(showHideClickListener != null) showHideClickListener.hidePageBar();
    }
    
    @Override
    public void postUpdate() {
        // Load images for the visible items that have not been loaded yet
        int firstVisiblePosition = gallery.getFirstVisiblePosition();
        int lastVisiblePosition = gallery.getLastVisiblePosition();
        int numberOfVisibleView = lastVisiblePosition - firstVisiblePosition;
        // Child i corresponds to adapter position firstVisiblePosition + i; the loop includes the
        // last visible child and stops early once the gallery reports it can no longer update its
        // UI.
        for(int i = 0; i <= numberOfVisibleView && gallery.canUpdateUI(); i++){
            View view = gallery.getChildAt(i);
            PagesContainerAdapter.ImageContainerHolder holder = (PagesContainerAdapter.ImageContainerHolder) view.getTag();
            // Only holders whose image is not yet loaded are requested, so repeated calls don't
            // reload thumbnails.
            if(holder!=null && (!holder.imageLoaded)){
                adapter.loadImage(holder);
            }
        }
    }
    
    /**
     * Counts the gallery entries ahead of the one for a page, mirroring the grouping in
     * onViewCreated. With a section 1 to 6 and page 4: position 1 adds one, the pair 2-3 adds one
     * and skips to 4, then 4 breaks, giving 2, the index of [4,5]. The break leaves only the
     * current section, so later sections whose pages all start at or after page add nothing.
     * Without sections the page number is used as the index directly.
     */
    private int pageToPageBarIndex(int page) {
        
        int pageBarIndex = 0;
        if (sections != null && sections.size() != 0) {
            for (Section section : sections) {
                for (int position = section.getFirst(); position <= section.getLast(); position++) {
                    if (position >= page) {
                        break;
                    }
                    if (position == section.getFirst() || position == section.getLast()) {
                        pageBarIndex++;
                    } else {
                        pageBarIndex++;
                        position++;
                    }
                }
            }
        } else {
            pageBarIndex = page;
        }
        
        return pageBarIndex;
    }
    
    /**
     * Stores the catalog and bar placement under the keys onCreate and onCreateView read back.
     */
    public static PageBarFragment newInstance(CatalogID catalogID, boolean bottom) {
        PageBarFragment fragment = new PageBarFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.catalog", catalogID);
        args.putBoolean("com.velrotor.reader.page_bar_bottom", bottom);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    private void setGalleryLeftAligned(DisplayMetrics displayMetrics, final int pageWidth) {

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        // The left margin is pulled left by half the screen width plus one page width; a screen
        // 1080 wide with 80-pixel pages gives -620.
        mlp.setMargins(-(displayMetrics.widthPixels / 2 + pageWidth), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }

    private void setupSectionButtons(View pageBarView) {

        final Context context = pageBarView.getContext();
        // Section buttons appear only when the page_bar_show_section_buttons resource is true.
        // Either of the two groups below is filled when present in the inflated layout.
        if (context.getResources().getBoolean(R.bool.page_bar_show_section_buttons)) {

            float thumbTextSize = context.getResources().getDimension(R.dimen.text_size_small);
            final ViewGroup showHideViewGroup = (ViewGroup) pageBarView.findViewById(R.id.button_group);
            if (sections.size() > 0 && showHideViewGroup != null) {
                for (final Section section : sections) {
                    Button button = new Button(context);
                    Compatibility.get().setViewBackgroundDrawable(button, getResources().getDrawable(R.drawable.white_border_button));
                    button.setText(section.getName());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumbTextSize);
                    button.setTextColor(getResources().getColor(R.color.page_bar_button_font));
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Scrolls the gallery to the section's first page. The loop then marks
                            // the tapped button selected and disabled, so it can't be tapped
                            // again, and resets all other buttons.
                            gallery.setSelection(pageToPageBarIndex(section.getFirst()));
                            for (int i = 0; i < showHideViewGroup.getChildCount(); i++) {
                                View child = showHideViewGroup.getChildAt(i);
                                if (child == v) {
                                    child.setSelected(true);
                                    child.setEnabled(false);
                                    ((Button) child).setTextColor(getResources().getColor(R.color.page_bar_button_font_selected));
                                } else {
                                    child.setSelected(false);
                                    child.setEnabled(true);
                                    ((Button) child).setTextColor(getResources().getColor(R.color.page_bar_button_font));
                                }
                            }
                        }
                    });
                    showHideViewGroup.addView(button);
                }
            }

            RadioGroup radioGroup = (RadioGroup) pageBarView.findViewById(R.id.radio_button_group);
            if (sections.size() > 0 && radioGroup != null) {
                for (final Section section : sections) {
                    RadioButton button = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.section_name_button, null);

                    button.setText(section.getName());
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            gallery.setSelection(pageToPageBarIndex(section.getFirst()));
                        }
                    });
                    RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(context, null);
                    layoutParams.setMargins(0, 0, 10, 0);
                    button.setLayoutParams(layoutParams);
                    radioGroup.addView(button);
                    // -1 means nothing is checked yet, so the first section's button starts
                    // checked and later ones stay unchecked.
                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        button.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Keeps the open/closed flag and animates the container's height between its initial height
     * and the gallery height, swapping the visible and invisible views and toggling the extra
     * views listed in a resource array.
     */
    private static class ShowHideClickListener implements View.OnClickListener {

        /**
         * A soft reference can be cleared under memory pressure, hence the null check before use
         * in onClick.
         */
        private final SoftReference<PageBarFragment> fragmentSoftReference;

        private List<View> showHideViews = new ArrayList<View>();

        private final View view;

        private final int initialHeight;
        private final int galleryHeight;

        private final int animationDuration;

        private boolean showing = false;

        private final View visible;
        private final View invisible;
        
        public ShowHideClickListener(PageBarFragment fragment, View container, View fragmentContainer) {
            fragmentSoftReference = new SoftReference<PageBarFragment>(fragment);
            // The animated view is the parent container, not the inflated bar layout.
            view = container;
            initialHeight = container.getLayoutParams().height;
            animationDuration = fragmentContainer.getContext().getResources().getInteger(R.integer.page_bar_animation_duration);
            visible = fragmentContainer.findViewById(R.id.visible);
            invisible = fragmentContainer.findViewById(R.id.invisible);

            List<Integer> showHideIDs = ResourcesUtilities.getArrayResourceIDs(fragmentContainer.getContext(), R.array.page_bar_show_hide_ids);
            for (Integer id : showHideIDs) {
                // findViewById may return null for an id missing from the layout;
                // setViewVisibility skips such entries.
                showHideViews.add(fragmentContainer.findViewById(id));
            }

            // Read as an integer resource, this value is used directly as a pixel height in
            // setShowing.
            galleryHeight = fragmentContainer.getContext().getResources().getInteger(R.integer.page_bar_gallery_height);
        }

        @Override
        public void onClick(View v) {

            DropDownAnimation animation;
            // Closing animates back to initialHeight; opening also recentres the gallery on the
            // current page.
            if (showing) {
                animation = new DropDownAnimation(view, galleryHeight, initialHeight, false);
                setViewVisibility(visible, View.VISIBLE);
                setViewVisibility(invisible, View.GONE);
                showing = false;
            } else {
                animation = new DropDownAnimation(view, galleryHeight, initialHeight, true);
                setViewVisibility(visible, View.GONE);
                setViewVisibility(invisible, View.VISIBLE);
                showing = true;
                // Reset page bar pos
                PageBarFragment fragment  = fragmentSoftReference.get();
                if (fragment != null) {
                    SpreadActivity spreadActivity = (SpreadActivity) fragment.getActivity();
                    // Passes the current page number minus one to pageToPageBarIndex to pick the
                    // gallery entry.
                    int position = fragment.pageToPageBarIndex(spreadActivity.getSpreadModel().getCurrentPageNumber() - 1);
                    fragment.gallery.setSelection(position);
                }
            }
            animation.setDuration(animationDuration);
            view.startAnimation(animation);
            // The extra views follow the flag's new value, visible when open and gone when closed.
            updateShowHideElements(showing ? View.VISIBLE : View.GONE);
        }

        public boolean getShowing() {
            return showing;
        }

        /**
         * Applies the open state with no animation by setting the view's and its parent's heights
         * directly. A false value only changes the flag.
         */
        public void setShowing(View v, boolean s) {
            showing = s;
            if (showing) {
                // The closed-state view is made INVISIBLE here rather than GONE as in onClick, so
                // it still takes up layout space.
                setViewVisibility(visible, View.INVISIBLE);
                setViewVisibility(invisible, View.VISIBLE);
                updateShowHideElements(View.VISIBLE);
                v.getLayoutParams().height = galleryHeight;
                ViewParent p = v.getParent();
                v.getParent().requestLayout();
                if (p instanceof View) {
                    View parent = (View) p;
                    parent.getLayoutParams().height = galleryHeight;
                }
            }
        }
        
        private void updateShowHideElements(int visibility) {
            for (View view : showHideViews) {
                setViewVisibility(view, visibility);
            }
        }

        private void setViewVisibility(View view, int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    // Bringing a shown view to the front draws it above its siblings in the same
                    // parent.
                    view.bringToFront();
                }
            }
        }

        /**
         * Always runs the closing animation and resets the views, even if the bar is already
         * closed.
         */
        public void hidePageBar() {
            DropDownAnimation animation = new DropDownAnimation(view, galleryHeight, initialHeight, false);
            setViewVisibility(visible, View.VISIBLE);
            setViewVisibility(invisible, View.GONE);
            updateShowHideElements(View.GONE);
            showing = false;
            animation.setDuration(animationDuration);
            if (view != null) {
                view.startAnimation(animation);
            }
        }
    }
    
    
}
