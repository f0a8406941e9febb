/*
 * Supplies grid cells for a library of catalogs: one cell per CatalogID plus a trailing row of
 * padding cells as wide as the activity's column count. getView reuses or inflates a cell, rebinds
 * its LibraryHolder tag and resets per-item state, then fills in the label, a cached cover bitmap
 * and a star. Cover bitmaps sit in a position-keyed soft-reference cache that deleteCatalog shifts
 * after a removal. Star taps are saved to the database on a background thread, and page width,
 * column count, scroll state and finger state come from the LibraryActivity.
 */
package no.lanbefen.areader.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.view.images.LibraryHolder;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import no.lanbefen.areader.LibraryActivity;

public class LibraryItemAdapter extends BaseAdapter {

    private final static String TAG = no.lanbefen.areader.view.adapters.LibraryItemAdapter.class.toString();

    private final LibraryActivity libraryActivity;
    private final LayoutInflater inflater;
    private final List<CatalogID> catalogIDs;
    /**
     * Keyed by list position, not by catalog. Soft references let the garbage collector drop
     * bitmaps under memory pressure, after which lookups return null.
     */
    private final SparseArray<SoftReference<Bitmap>> cachedBitmaps = new SparseArray<SoftReference<Bitmap>>();
    /**
     * Positions whose delete selector is shown; null is treated as an empty list.
     */
    private List<Integer> itemsForDelete;

    private final int shelfHeight;

    public static final int LIBRARY_ITEM = 0;

    private static final int EMPTY_ITEM = 1;

    private static final int TYPES = 2;

    public LibraryItemAdapter(final LibraryActivity libraryActivity, final List<CatalogID> catalogIDs) {
        this.libraryActivity = libraryActivity;
        this.catalogIDs = catalogIDs;
        this.inflater = (LayoutInflater)libraryActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        shelfHeight = libraryActivity.getResources().getInteger(R.integer.library_shelf_height);
    }

    @Override
    public int getViewTypeCount() {
        return TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // Padding positions get IGNORE_ITEM_VIEW_TYPE, which tells the list not to recycle those
        // views.
        return position < catalogIDs.size() ? LIBRARY_ITEM : Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Padding cells cannot be clicked or selected.
        return position < catalogIDs.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // An empty library shows no padding row at all. With 7 catalogs and 3 columns the count is
        // 10, and positions 7 to 9 are padding.
        return catalogIDs.isEmpty() ? 0 : catalogIDs.size() + libraryActivity.getNumberOfColumns();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < catalogIDs.size() ? catalogIDs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Padding positions return the negated position, for example -8 for position 8, which
        // keeps them distinct from each other.
        return position >= 0 && position < catalogIDs.size() ? catalogIDs.get(position).getDatabaseID() : position * -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final CatalogID catalogID;

        final Resources resources = libraryActivity.getResources();

        if (getItemViewType(position) == LIBRARY_ITEM) {
            catalogID = catalogIDs.get(position);
        }
        else {
            catalogID = null;
        }

        if (convertView == null) {
            view = createView(parent, catalogID, getItemViewType(position));
        }
        else {
            view = convertView;
        }

        // A reused cell's holder is rebound to the new catalog and position before resetView,
        // which reads holder.position.
        final LibraryHolder libraryHolder = (LibraryHolder) view.getTag();
        libraryHolder.catalogID = catalogID;
        libraryHolder.position = position;

        resetView(libraryHolder);

        // Detaching the old drawable's callback and clearing the bitmap keeps a recycled cell from
        // showing another catalog's cover.
        if (libraryHolder.imageView.getDrawable() != null) {
            libraryHolder.imageView.getDrawable().setCallback(null);
            libraryHolder.imageView.setImageBitmap(null);
        }

        if (getItemViewType(position) == LIBRARY_ITEM) {
            String dateText;

            // The library_item_use_title resource picks the catalog title or its formatted
            // published date as the label; only the date form may get an edition prefix.
            if (resources.getBoolean(R.bool.library_item_use_title)) {
                dateText = libraryHolder.catalogID.getTitle();
            }
            else {
                dateText = DateHelper.convertYYYYMMDD2Format(libraryHolder.catalogID.getPublished(), resources.getString(R.string.library_date));

                if (resources.getBoolean(R.bool.multiple_editions)) {
                    dateText = prefixTitleWithEditionTitle(libraryHolder, dateText);
                }
            }

            libraryHolder.textView.setText(dateText);
            loadImage(libraryHolder);

            final ImageView star = (ImageView) view.findViewById(R.id.star);
            // The star is updated only if the cell was created with it visible, so disabled stars
            // stay hidden.
            if (star.getVisibility() != View.GONE) {
                star.setImageResource(catalogID.getStar() ? android.R.drawable.star_on : android.R.drawable.star_off);
            }
        }
        else if (getItemViewType(position) == EMPTY_ITEM) {
            setImageViewBackgroundColor(libraryHolder, resources.getColor(android.R.color.transparent));
            libraryHolder.imageDrawn = true;
        }

        return view;
    }

    /**
     * editionTitles and editionFolderIDs are parallel arrays; the loop stops at the shorter one
     * and the first matching folder id wins. With ids {"a","b"}, titles {"Morning","Evening"},
     * folder "b" and text "T", the result is "Evening T"; with no match the text is returned
     * unchanged.
     */
    private String prefixTitleWithEditionTitle(LibraryHolder libraryHolder, String dateText) {
        final Resources resources = libraryActivity.getResources();
        String[] editionTitles = resources.getStringArray(R.array.edition_titles);
        String[] editionFolderIDs = resources.getStringArray(R.array.edition_folder_ids);

        for (int i = 0; (i < editionTitles.length) && (i < editionFolderIDs.length); i++) {
            if (libraryHolder.catalogID.getFolderId().equals(editionFolderIDs[i])) {
                dateText = String.format("%s %s", editionTitles[i], dateText);
                break;
            }
        }
        return dateText;
    }

    public void deleteCatalog(int position) {
        // An out-of-range position removes nothing, but the cache is still shifted below.
        if (position < catalogIDs.size())
            catalogIDs.remove(position);

        notifyDataSetChanged();

        // update cache entries so we don't reload all pictures
        for (int i = position + 1; i < getCount(); i++) {
            final Bitmap b = getCachedBitmap(i);
            deleteCache(i);
            putCachedBitmap(i -1, b);
        }
    }

    public void deleteAllCatalogs() {
        // After clearing, getCount returns 0, so no padding row remains either.
        catalogIDs.clear();
        notifyDataSetChanged();
    }

    public Bitmap getCachedBitmap(final int position) {
        final SoftReference<Bitmap> cachedBitmapRef = this.cachedBitmaps.get(position);
        return cachedBitmapRef == null ? null : cachedBitmapRef.get();
    }

    public void deleteCache(final int position) {
        cachedBitmaps.remove(position);
    }

    /**
     * Any earlier entry for the position is replaced.
     */
    public void putCachedBitmap(final int position, final Bitmap bitmap) {

        if (cachedBitmaps.get(position) != null) {
            cachedBitmaps.remove(position);
        }

        cachedBitmaps.put(position, new SoftReference<Bitmap>(bitmap));
    }

    public void setSelectedForDeleting(View view, boolean selected) {
        final LibraryHolder libraryHolder  = (LibraryHolder) view.getTag();

        if (selected) {
            libraryHolder.deleteSelector.setVisibility(View.VISIBLE);
        }
        else {
            libraryHolder.deleteSelector.setVisibility(View.GONE);
        }
    }

    private void resetView(LibraryHolder libraryHolder) {
        // Only catalog cells hold progress and selector views; padding cells skip all of this.
        if (getItemViewType(libraryHolder.position) == LIBRARY_ITEM) {
            libraryHolder.blackedOutDrawn = false;
            libraryHolder.imageDrawn = false;
            libraryHolder.isDownloaderRunning = false;

            libraryHolder.indeterminate.setVisibility(View.GONE);
            libraryHolder.progressBar.setVisibility(View.GONE);
            libraryHolder.progress.setVisibility(View.GONE);

            libraryHolder.progressInBytes = 0;

            int itemState = getItemState(libraryHolder.position);
            libraryHolder.deleteSelector.setVisibility(itemState);

            // A recycled cell may have been sized for a catalog with other dimensions, so the
            // image size is recomputed for the current one.
            setupImageViewSize(libraryHolder.catalogID, libraryHolder.imageView);
            libraryHolder.relativeLayout.setBackgroundColor(libraryActivity.getResources().getColor(android.R.color.transparent));
        }
    }

    private int getItemState(int position) {
        return getItemsForDelete().contains(position) ? View.VISIBLE : View.GONE;
    }

    private List<Integer> getItemsForDelete() {
        return itemsForDelete == null ? new ArrayList<Integer>() : itemsForDelete;
    }

    public void setItemsForDelete(List<Integer> itemsForDelete) {
        this.itemsForDelete = itemsForDelete;
    }

    private void loadImage(LibraryHolder libraryHolder) {
        if (getItemViewType(libraryHolder.position) == EMPTY_ITEM) {
            libraryHolder.imageDrawn = true;

        }
        else {
            // The cache is used only while the list is not flinging, and then only if the finger
            // is up or an entry exists for this position. An entry whose bitmap was reclaimed
            // still yields null here.
            if ((libraryActivity.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) &&
                    (libraryActivity.isFingerUp() || cachedBitmaps.get(libraryHolder.position) != null)) {
                Bitmap b = getCachedBitmap(libraryHolder.position);
                if (b != null) {
                    libraryHolder.imageView.setImageBitmap(b);
                    libraryHolder.imageDrawn = true;
                }
            }

            // Without a bitmap the cell shows the missing_image colour, and imageDrawn stays
            // false.
            if (!libraryHolder.imageDrawn) {
                int bkg = libraryActivity.getResources().getColor(R.color.missing_image);
                setImageViewBackgroundColor(libraryHolder, bkg);
                libraryHolder.imageDrawn = false;
            }
        }
    }

    private void setImageViewBackgroundColor(LibraryHolder libraryHolder, int c) {
        libraryHolder.imageView.setBackgroundColor(c);
    }

    private View createView(ViewGroup parent, CatalogID catalogID, int itemViewType) {

        // Padding cells get only imageView; the other holder fields are never set for them here.
        View view = inflater.inflate(R.layout.library_view_item, parent, false);
        view.setMinimumHeight(shelfHeight);

        final LibraryHolder libraryHolder = new LibraryHolder();
        view.setTag(libraryHolder);
        libraryHolder.imageView = (ImageView)view.findViewById(R.id.library_view_item_image);

        if (itemViewType != LIBRARY_ITEM) {
            final ImageView star = (ImageView)view.findViewById(R.id.star);
            star.setVisibility(View.GONE);
        }
        else {

            libraryHolder.textView = (TextView)view.findViewById(R.id.library_view_item_date);
            libraryHolder.relativeLayout = (RelativeLayout)view.findViewById(R.id.library_view_item_layout);
            libraryHolder.progressBar = (ProgressBar)view.findViewById(R.id.download_progress);
            libraryHolder.indeterminate = (ProgressBar)view.findViewById(R.id.download_progress_indeterminate);
            libraryHolder.progress = (TextView)view.findViewById(R.id.download_progress_text);
            libraryHolder.deleteSelector = (ImageView)view.findViewById(R.id.deleting_selector);
            setupImageViewSize(catalogID, libraryHolder.imageView);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams)libraryHolder.relativeLayout.getLayoutParams();
            params.height = shelfHeight;
            // The layout is 10% wider than the page, so a page width of 200 gives 220.
            params.width = (int)(1.1 * libraryActivity.getPageWidth());
            libraryHolder.relativeLayout.setLayoutParams(params);

            final boolean useStar = libraryActivity.getResources().getBoolean(R.bool.use_star_in_library);
            final ImageView star = (ImageView)view.findViewById(R.id.star);
            // A star already hidden by the layout or turned off by use_star_in_library stays
            // hidden. Otherwise it starts as star_on for starred catalogs and keeps the layout's
            // image for the rest.
            if (star.getVisibility() == View.GONE || !useStar) {
                star.setVisibility(View.GONE);
            }
            else {
                if (catalogID.getStar()) {
                    star.setImageResource(android.R.drawable.star_on);
                }
                star.setOnClickListener(new StarClickListener(libraryActivity.getApplicationContext()));
            }
        }

        return view;
    }

    private void setupImageViewSize(final CatalogID catalogID, final ImageView imageView) {
        final Context context = libraryActivity.getApplicationContext();
        int imageWidth = libraryActivity.getPageWidth();
        // Height keeps the catalog's aspect ratio at page width: a page width of 300 with a 600 by
        // 800 catalog gives 300 / 600 × 800 = 400, truncated to an int.
        int imageHeight = (int)(((float)imageWidth / catalogID.getWidth(context)) * catalogID.getHeight(context));
        imageView.setMaxWidth(imageWidth);
        imageView.setMinimumWidth(imageWidth);
        imageView.setMinimumHeight(imageHeight);
        imageView.setMaxHeight(imageHeight);
    }

    /**
     * Holds the application context, which the worker thread uses to reach the database helper.
     */
    private static final class StarClickListener implements View.OnClickListener {

        private final Context context;

        private StarClickListener(final Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            final ImageView star = (ImageView)view;
            final View parent =  (View) star.getParent();

            // The star must be a direct child of the view that carries the LibraryHolder tag.
            final LibraryHolder libraryHolder = (LibraryHolder) parent.getTag();
            final boolean starState = !libraryHolder.catalogID.getStar();
            libraryHolder.catalogID.setStar(starState);

            if (starState) {
                star.setImageResource(android.R.drawable.star_on);
            }
            else {
                star.setImageResource(android.R.drawable.star_off);
            }

            // The catalog is captured now, so a later rebinding of the holder to another position
            // does not change which catalog is saved. The database write runs off the UI thread.
            final CatalogID clickedCatalogID = libraryHolder.catalogID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
                    databaseHelper.updateCatalogStarState(clickedCatalogID);
                }
            }).start();
        }

    }



}
