package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.AbstractSpreadView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shown catalog, the current page and the section list, and forwards lifecycle and flip
 * events to the search, zone and ad handlers.
 */
public class SpreadModel implements Model {
	
	private static final String TAG = SpreadModel.class.toString();

	private final List<Section> sections = new ArrayList<Section>();
	private SearchHandler searchHandler;
	private AdvertisementHandler adsHandler;
	private ZoneHandler zoneHandler;
    private SpreadActivity spreadActivity;

	/**
	 * Context used to access resources
	 */
	private Context context;
	private CatalogID catalogID;
    /**
     * Save the last flip direction.
     */
    private Direction lastDirection = Direction.NONE;

    /**
     * Keeps track of the last page, under single page display this makes it possible to "drop" the higher page number
     * and go back to the page number which was lowest when we switched to portrait.
     */
    private int lastPageInPortrait = -1;

    /**
     * Time of the last page flip, used to reject page flips that follow too closely.
     */
    private long lastPageFlip = 0;

    private int page;


    public SpreadModel(SpreadActivity spreadActivity){
        this.spreadActivity = spreadActivity;
        context = spreadActivity.getApplicationContext();
        searchHandler = new SearchHandler(spreadActivity, this);
		adsHandler = new AdvertisementHandler(context, this);
		zoneHandler = new ZoneHandler(context, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If we hide a page we must save the page of the portrait mode and restore it later.
        if (showingOnePage() && 0 != getCurrentPageNumber() % 2) {
            lastPageInPortrait = getCurrentPageNumber();
        }

        outState.putInt("com.velrotor.reader.page_watched_in_portrait", lastPageInPortrait);
        outState.putSerializable("com.velrotor.reader.catalog", catalogID );

        // The saved page comes from the view's current matrix, not from the page field.
        saveShownPage(outState);

        searchHandler.onSaveInstanceState(outState);
		zoneHandler.onSaveInstanceState(outState);
		adsHandler.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Apart from getPageTitle, which checks context, methods here use these fields without
        // null checks, so they must not run after onDestroy.
        context = null;
        spreadActivity = null;
        catalogID = null;
        sections.clear();
        searchHandler.onDestroy();
        searchHandler = null;
		zoneHandler.onDestroy();
		zoneHandler = null;
		adsHandler.onDestroy();
		adsHandler = null;
    }

    /**
     * Called by SpreadActivity when an Intent is received
     *
     * @param aIntent the received intent
     * @param aBundle the state from where we should restore our values
     */
    @Override
    public void onIntent(Intent aIntent, Bundle aBundle){

        // The value -1 means no page was remembered.
        lastPageInPortrait = ActivityUtility.get(aIntent, aBundle, "com.velrotor.reader.page_watched_in_portrait", -1);
		// Get the catalogue (from the intent)
		catalogID = getCatalogIDFromIntent(aIntent, aBundle);
		// Log which catalog we load
		if(context.getResources().getBoolean(R.bool.debug)) {
			Log.d(TAG, "Catalog loaded " + catalogID);
		}

		// Calculate the page we want to show
		page = getPageToOpen(aIntent, aBundle);
		// Fetch the sections from the database
		new Thread(new GetSectionsFromDatabase(this, page)).start();

        searchHandler.onIntent(aIntent, aBundle);
		zoneHandler.onIntent(aIntent, aBundle);
		adsHandler.onIntent(aIntent, aBundle);
        
    }

    @Override
    public boolean onPageFlip(Direction direction) {

        int minTimeBetweenPageShift = context.getResources().getInteger(R.integer.minimum_time_between_page_shift);
        // Flips that come within minimum_time_between_page_shift milliseconds of the previous flip
        // are refused.
        if (lastPageFlip > System.currentTimeMillis() - minTimeBetweenPageShift) {
            return false;
        }

        // The ad handler may take the flip. If it does, the page number is left unchanged, but the
        // flip is still carried out.
        boolean result = adsHandler.onPageFlip(direction);
        if (!result) {
            switch (direction) {
            case NEXT:
                result = setCurrentPageNumber(getNextPageNumber());
                break;
            case PREVIOUS:
                result = setCurrentPageNumber(getPreviousPageNumber());
                break;
            case NONE:
                // A NONE flip succeeds without changing the page.
                result = true;
                break;
            default:
                result = false;
                break;
            }
        }
        if (result) {
            pageFlip(direction);
        }
        return result;
    }

    private CatalogID getCatalogIDFromIntent(Intent intent, Bundle instanceState) {
        CatalogID catalogID = (CatalogID) ActivityUtility.get(intent, instanceState, "com.velrotor.reader.catalog");
        if(catalogID == null) {
            // A catalog is required in the intent or the saved state. Every other method
            // dereferences it.
            throw new IllegalArgumentException("CatalogID is null, this must never happen");
        }
        return catalogID;
    }

    public boolean inFirstPage() {
        return 1 == page;
    }

    public boolean isLastPage() {
        return page == catalogID.getPages();
    }

    /**
     * @return true if a flip in the direction moves to another page.
     */
    public boolean flipMoves(Direction direction) {
        int pageNumber = Direction.NEXT == direction ? getNextPageNumber() : getPreviousPageNumber();
        return Direction.NONE != direction && 1 <= pageNumber && pageNumber <= catalogID.getPages();
    }

	////////////////////////////////////////////////////
	// 										GETTERS
	////////////////////////////////////////////////////

	public SearchHandler getSearchHandler() {
		return searchHandler;
	}

	public ZoneHandler getZoneHandler() { return zoneHandler; }

	public AdvertisementHandler getAdsHandler() { return adsHandler; }

	public CatalogID getCatalogID() {
        return catalogID;
    }

    public Direction getLastDirection() {
        return lastDirection;
    }

	public int getWidth() {
		return catalogID.getWidth(context);
	}

	public int getHeight() {
		return catalogID.getHeight(context);
	}

	public boolean isFirstPageInSection(int pageNumber) {
		for (Section section : sections) {
			if (pageNumber == section.getFirst()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * showingOnePage() determines if we should display one or two pages, depending on if we are in landscape or portrait mode.
	 * If one page is shown this will return 1, otherwise 2.
	 * @return the number of pages to show
	 */
	public int getNumberOfPagesToShow(){
		return showingOnePage() ? 1 : 2;
	}

	/**
	 * Determines if we should display one or two pages, depending on if we are in landscape or portrait mode.
	 * @return true if the UI should display one page - false if it should display two.
	 */
	public boolean showingOnePage() {
		return showingOnePage(page);
	}

	public String getPageTitle() {
		String pageTitle = "";
		if (null != context) {
			Resources resources = context.getResources();
			boolean showPageNumber = resources.getBoolean(R.bool.show_page_numbering_in_spread_view);
			boolean showDate = resources.getBoolean(R.bool.show_date_in_spread_view);
			if (showPageNumber) {
				if (adsHandler.isItTimeToShowAd()) {
					pageTitle = resources.getString(R.string.empty);
				} else if (context.getResources().getBoolean(R.bool.use_issue_number_in_spreadview)) {
					pageTitle = catalogID.getTitle();
				} else if (showDate) {
					String dateFormat = resources.getString(R.string.spread_title_date_format);
					String publishDate = DateHelper.convertYYYYMMDD2Format(catalogID.getPublished(), dateFormat);
					// In two-page mode the title shows page and page + 1, so page must be the left
					// page of the spread.
					pageTitle = showingOnePage() ? resources.getString(R.string.spread_title_with_date, publishDate, page, catalogID.getPages())
							: resources.getString(R.string.spread_title_two_pages_with_date, publishDate, page, page + 1, catalogID.getPages());
				} else {
					pageTitle = showingOnePage() ? resources.getString(R.string.spread_title, page, catalogID.getPages())
							: resources.getString(R.string.spread_title_two_pages, page, page + 1, catalogID.getPages());
				}
			} else {
				pageTitle = resources.getString(R.string.empty);
			}
		}
		return pageTitle;
	}

	public boolean setCurrentPageNumber(int pageNumber) {
		boolean success = true;

		int tempPageNumber = page;

		page = pageNumber;
		// When two pages are shown, a spread starts on the even page
		if (!showingOnePage(pageNumber) && 1 == pageNumber % 2) {
			page--;
		}
		// The range is checked on the requested number, and the direction compares it with the old
		// page. For example, going from 4 to 5 in two-page mode keeps page 4 but records NEXT.
		if (1 <= pageNumber && pageNumber <= catalogID.getPages()) {
			if (tempPageNumber > pageNumber) {
				lastDirection = Direction.PREVIOUS;
			} else if (tempPageNumber < pageNumber) {
				lastDirection = Direction.NEXT;
			} else {
				lastDirection = Direction.NONE;
			}
		} else {
			// On an out-of-range page the old page is kept and false is returned.
			page = tempPageNumber;
			success = false;
		}
		return success;
	}

    public final int getCurrentPageNumber() {
        return page;
    }

    public void restoreLastPageInPortrait(boolean reset) {
        // A remembered page is applied only when one page is shown, and it is used only once.
        if (-1 != lastPageInPortrait && showingOnePage()) {
            setCurrentPageNumber(lastPageInPortrait);
            lastPageInPortrait = -1;
        }
        if (reset) {
            lastPageInPortrait = -1;
        }
    }

    public boolean goToPage(int page) {
        if (setCurrentPageNumber(page)) {
            // A valid request for the page already shown returns false and triggers no flip.
            if (Direction.NONE != lastDirection) {
                pageFlip(lastDirection);
                return true;
            }
        }
        return false;
    }

    public boolean goToPage() {
        // Redraws the current page without changing it. This always returns true.
        spreadActivity.flip(false);
        pageFlip(Direction.NONE);
        if(null != searchHandler)
        {
            searchHandler.onPageFlip(Direction.NONE);
        }
        return true;
    }

    private void pageFlip(Direction direction) {
        searchHandler.onPageFlip(direction);
		zoneHandler.onPageFlip(direction);
        lastDirection = direction;
        lastPageFlip = System.currentTimeMillis();
        // Only a real direction animates the flip.
        spreadActivity.flip(Direction.NONE != direction);
    }



    // Find out which page to open.
    private int getPageToOpen(Intent intent, Bundle bundle) {
        // The value -1 means the intent and the saved state name no page, so the bookmark is used.
        int pageNumber = ActivityUtility.get(intent, bundle, "com.velrotor.reader.page", -1);

        // Fall back to the bookmarked page
        if(pageNumber == -1) {
            pageNumber = catalogID.getBookmark(CatalogID.Bookmark.Page);
        }
        // If below first page, open first page
        if(pageNumber < 1) {
            pageNumber = 1;
        }
        return pageNumber;
    }

    private void saveShownPage(Bundle outState) {
        AbstractSpreadView spreadView = spreadActivity.getSpreadView();
        Geometry geometry = spreadActivity.getMultiTouchListener();
        Matrix reverse = new Matrix(spreadView.getImageMatrix());
        int shownPage = GestureHelper.calculateShownPages(spreadView, reverse, this, geometry);
        outState.putInt("com.velrotor.reader.page", shownPage);
    }

    /**
     * Determine if we show one page only.
     * <p/>
     * A page is shown by itself when we are not in landscape, when it is the first or last page, when it is the
     * first page of a section, when it is an even last page of a section, or when it belongs to an archive that
     * cannot be shown as a spread on this device.
     *
     * @param number the page number to determine if we should show by it self.
     * @return true if the pageNumber should be shown within one page window.
     */
    private boolean showingOnePage(int number) {
        // Archives are shown one page at a time on phone-sized screens or without region decoder
        // support.
        boolean archiveWithoutRegionDecoder = catalogID.isArchive() && (!Screen.isBigScreen(spreadActivity.getResources()) || !Compatibility.get().supportBitmapRegionDecoder());

        return (!spreadActivity.inLandscape() || (1 == number || catalogID.getPages() == number) || (isFirstPageInSection(number)) || showLastSectionPageAlone(number) || archiveWithoutRegionDecoder);
    }

    private boolean showLastSectionPageAlone(int pageNumber) {
        for (Section section : sections) {
            if (section.getLast() == pageNumber || catalogID.getPages() == pageNumber) {
                // Only even pages stand alone here. An odd last page pairs with the even page
                // before it.
                if (pageNumber % 2 == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Make sure where we should show one or two pages at the time. Then return the appropriate page number.
     * <p/>
     * Note: This depends on the orientation of the phone.
     *
     * @return 1,2,3... when we show one page at the time. otherwise 1,2,4...
     */
    private int getPreviousPageNumber() {
        // Steps back one page, and one more if that page sits in a spread. For example, from 4,
        // page 3 is paired, so the result is 2.
        int pageNumber = getCurrentPageNumber() - 1;
        /*
          We check if there is 2 pages or just 1 if we don't need 2 go back
          one more.
         */
        if (!showingOnePage(pageNumber)) {
            pageNumber--;
        }
        return pageNumber;
    }

    /**
     * Make sure where we should show one or two pages at the time. Then return the appropriate page number.
     * <p/>
     * Note: This depends on the orientation of the phone.
     *
     * @return 1,2,3... when we show one page at the time. otherwise 1,2,4... depending on the current page number.
     */
    private int getNextPageNumber() {
        int pageNumber = getCurrentPageNumber() + 1;
        // The step depends on the current page. For example, 2 in a spread goes to 4, while 1
        // shown alone goes to 2.
        if (!showingOnePage(page)) {
            pageNumber++;
        }
        return pageNumber;
    }

    public static Intent putExtra(Intent intent, CatalogID catalogId, int pageNumber, SearchResultSet searchResultSet) {
        intent.putExtra("com.velrotor.reader.catalog", catalogId);
        // Numbers below 1 are stored as -1, so the reader opens the bookmarked page.
        intent.putExtra("com.velrotor.reader.page", pageNumber < 1 ? -1 : pageNumber);
        intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
        return intent;
    }

    private static class GetSectionsFromDatabase implements Runnable {

        /**
         * The soft reference lets the model be collected before the thread runs. In that case
         * nothing is loaded.
         */
        private final SoftReference<SpreadModel> spreadModelSoftReference;
		private final int pageNumber;

        public GetSectionsFromDatabase(SpreadModel spreadModel, int pageNumber) {
            spreadModelSoftReference = new SoftReference<SpreadModel>(spreadModel);
            this.pageNumber = pageNumber;
        }

        @Override
        public void run() {
            final SpreadModel reference = spreadModelSoftReference.get();
            if(reference != null) {
                Context context = reference.context;
                final CatalogID catalogID = reference.catalogID;
                if (context == null || catalogID == null) {
                    return;
                }
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
                final List<Section> loadedSections = new ArrayList<Section>(
                        databaseHelper.getSections(catalogID)
                );
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (reference.catalogID != catalogID) {
                            return;
                        }
                        reference.sections.addAll(loadedSections);
                        // Reapplying the page once sections are known realigns it to section boundaries,
                        // for example a section's first page shown alone.
                        if (reference.page == pageNumber) {
                            reference.setCurrentPageNumber(pageNumber);
                        }
                    }
                });
            }
        }
    }
}
