/*
 * Shows a downloaded catalog one page or spread at a time. SpreadModel holds the catalog, the
 * current page, the search results and the ad handler, and SpreadLoader reads page images for that
 * catalog. Each flip() stacks a fresh PageView or AdsView in pageContainer and loads its thumbnail
 * on a worker thread. The previous view stays underneath as outgoingView until the thumbnail is
 * set, then it is removed and the new view may slide in. Touches pass through MultiTouchListener
 * to SpreadGestureListener. The model is rebuilt for each new intent, and the page is saved as
 * bookmark before that and on every pause.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.listener.MultiTouchListener;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.spread.AdvertisementHandler;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.view.AbstractPageView;
import com.velrotor.reader.view.AbstractSpreadView;
import com.velrotor.reader.view.PageView;
import com.velrotor.reader.view.images.AdsView;

import java.lang.ref.SoftReference;

/**
 * The reader: shows a downloaded catalog one page, or two side by side, at a time. A swipe or a
 * tap near the side flips, two fingers zoom and one pans, a tap on an article zone opens the
 * article. Every NUMBER_OF_PAGE_FLIPS_BETWEEN_AD flips an interstitial ad page may come between.
 * The page bar shows the pages' thumbnails; the page read last is kept as the catalog's bookmark.
 */
public class SpreadActivity extends AbstractReaderActivity {

    private static final String TAG = SpreadActivity.class.toString();
    private static final String PAGE_BAR_TAG = "com.velrotor.reader.page_bar";

    /**
     * Replaced by createModel in onCreate and onNewIntent; spreadLoader is built from it at the
     * same time, so both describe the same catalog.
     */
    private SpreadModel spreadModel;
    private SpreadLoader spreadLoader;
    /**
     * The view on screen; null before the first flip and after removeSpreadViews.
     */
    private AbstractSpreadView spreadView;
    /**
     * The view shown before the last flip; it stays under the new one until that has its image.
     */
    private AbstractSpreadView outgoingView;
    private ViewGroup pageContainer;
    /**
     * One listener serves every view flip creates; it is also handed out as Geometry by
     * getMultiTouchListener.
     */
    private MultiTouchListener multiTouchListener;
    /**
     * Registered in onCreate and unregistered in onDestroy; page views receive it with their
     * thumbnail.
     */
    private ScreenReceiver screenReceiver;
    /**
     * Set at the start of flip and cleared in the runnable that postDrawTemporaryThumbnail posts.
     */
    private boolean flipInProcess = false;
    /**
     * Toggled from the menu and read by the views through showHitzoneIndicator().
     */
    private boolean showHitzoneIndicator = false;
    /**
     * Time in milliseconds of the last fling that flipped, 0 before any; pageFlipCalculator gets
     * it with each fling.
     */
    private long lastPageShift = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalyticsUtilities.setupTracker(getApplicationContext());
        setContentView(R.layout.page_view);
        pageContainer = (ViewGroup) findViewById(R.id.page);
        // The model must exist before showPageBar, which reads its catalog, and before onResume
        // calls flip.
        createModel(getIntent(), savedInstanceState);

        multiTouchListener = new MultiTouchListener(this, new GestureDetector(this, new SpreadGestureListener()));
        screenReceiver = new ScreenReceiver(this);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(screenReceiver, ScreenReceiver.getIntentFilter());

        // The buttons are optional: setupFlipButton skips an id the layout lacks.
        setupFlipButton(R.id.page_prev_page, Direction.PREVIOUS);
        setupFlipButton(R.id.page_next_page, Direction.NEXT);
        // A page bar restored with the saved state is kept.
        showPageBar(savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another catalog or page: the model is built anew and shown in onResume.
        saveBookmark();
        // The bookmark is saved from the old model first; its views go next and the model is
        // destroyed after them.
        removeSpreadViews();
        spreadModel.onDestroy();
        // No saved state is passed, so the new intent alone sets catalog and page.
        createModel(intent, null);
        // Always replaces the page bar, so it shows the new catalog's thumbnails.
        showPageBar(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume builds a new view without animation: the first showing, the one after
        // onNewIntent, and a return to the screen.
        flip(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so leaving the screen in any way keeps the page read last.
        saveBookmark();
        if (spreadView != null) {
            spreadView.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the model restore its page when onCreate passes the bundle back to createModel.
        spreadModel.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        // Views are stopped and removed before the model they read from is destroyed.
        removeSpreadViews();
        spreadModel.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The reader menu's spread item is turned off on the spread itself.
        Compatibility.get().disableMenuButton(menu.findItem(R.id.menu_spread));
        // Visible only when a page bar fragment exists, which needs use_page_bar.
        menu.findItem(R.id.menu_page_bar).setVisible(getPageBar() != null);
        menu.findItem(R.id.menu_hitzone_indicator).setVisible(true).setChecked(showHitzoneIndicator);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        if (item.getItemId() == R.id.menu_page_bar) {
            PageBarFragment pageBar = getPageBar();
            if (pageBar != null) {
                pageBar.showHide();
            }
        } else if (item.getItemId() == R.id.menu_hitzone_indicator) {
            showHitzoneIndicator = !showHitzoneIndicator;
            item.setChecked(showHitzoneIndicator);
            if (spreadView != null) {
                // Redraws the view so the indicator appears or disappears at once.
                spreadView.invalidate();
            }
        } else {
            // Other items go to the reader menu, which moves to sections, articles or search at
            // the current page.
            return super.onMenuItemSelected(featureID, item);
        }
        return true;
    }

    /**
     * Shows the model's current page (or the ad due) in a new view. With animate the new view
     * slides in once it has its image.
     */
    public void flip(final boolean animate) {
        // Set before anything else so that gestures and callers can see a flip is under way.
        flipInProcess = true;
        setSpinnerState(true);
        Compatibility.get().setupActionBar(this, spreadModel.getPageTitle());
        // A view still waiting from an earlier flip is dropped now, so flip keeps at most two
        // views in the container: the outgoing one and the new one.
        if (outgoingView != null) {
            removeSpreadView(outgoingView);
        }
        // The current view becomes the outgoing one: it is stopped but stays visible under the new
        // view until its image is ready.
        outgoingView = spreadView;
        if (outgoingView != null) {
            outgoingView.stop();
        }
        AdvertisementHandler adsHandler = spreadModel.getAdsHandler();
        // The ad handler decides whether an ad page comes instead of the catalog page.
        final AbstractSpreadView view = adsHandler.isItTimeToShowAd() ? new AdsView(this, adsHandler.getAd())
                : new PageView(this, spreadLoader);
        spreadView = view;
        view.setOnTouchListener(multiTouchListener);
        pageContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Called after the view is in the container.
        view.reInitialize();
        // Only page views get a thumbnail loaded here.
        if (view instanceof AbstractPageView) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The options carry the loader's width and height into getThumbnailBitmaps and
                    // go on to the view together with the bitmap.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.outWidth = spreadLoader.getWidth();
                    options.outHeight = spreadLoader.getHeight();
                    final Bitmap bitmap = spreadLoader.getThumbnailBitmaps(options);
                    // The bitmap is handed back to the main thread, where the views are touched.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A later flip has replaced the view meanwhile.
                            if (view == spreadView) {
                                ((AbstractPageView) view).setPageThumbnail(bitmap, options, screenReceiver);
                                postDrawTemporaryThumbnail(animate);
                            } else if (bitmap != null) {
                                // The thumbnail of a view a later flip replaced is recycled at
                                // once, since no view takes it.
                                bitmap.recycle();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The new view has its image: the view it replaces is removed and the new one slides in.
     */
    public void postDrawTemporaryThumbnail(final boolean animate) {
        // Runs as a later message on the main thread, whichever thread calls this.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // With no outgoing view, as on the first flip, nothing is removed or animated, but
                // the flag and spinner are still cleared.
                if (outgoingView != null) {
                    removeSpreadView(outgoingView);
                    outgoingView = null;
                    if (animate && spreadView != null && spreadModel != null) {
                        // A PREVIOUS flip slides the new view in from the left; any other
                        // direction slides it in from the right.
                        spreadView.startAnimation(AnimationUtils.loadAnimation(SpreadActivity.this,
                                Direction.PREVIOUS == spreadModel.getLastDirection() ? R.anim.slide_left_to_right_in
                                        : R.anim.slide_rigth_to_left_in));
                    }
                }
                flipInProcess = false;
                setSpinnerState(false);
            }
        });
    }

    public boolean isFlipInProcess() {
        return flipInProcess;
    }

    public boolean inLandscape() {
        // Read from the current configuration on each call, so it follows rotation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean showHitzoneIndicator() {
        return showHitzoneIndicator;
    }

    @Override
    public void setSpinnerState(boolean state) {
        // The spinner is the page_loading view in the page layout, not the action bar progress;
        // without that view the call does nothing.
        View spinner = findViewById(R.id.page_loading);
        if (spinner != null) {
            spinner.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    public SpreadModel getSpreadModel() {
        return spreadModel;
    }

    public SpreadLoader getSpreadLoader() {
        return spreadLoader;
    }

    public AbstractSpreadView getSpreadView() {
        return spreadView;
    }

    public Geometry getMultiTouchListener() {
        return multiTouchListener;
    }

    @Override
    public CatalogID getCatalogID() {
        return spreadModel.getCatalogID();
    }

    @Override
    public int getCurrentPageNumber() {
        return spreadModel.getCurrentPageNumber();
    }

    @Override
    ArchiveSearchResultSet getResultSet() {
        // The search screen only takes archive results; any other search result set gives null.
        SearchResultSet searchResultSet = spreadModel.getSearchHandler().getSearchResultSet();
        return searchResultSet instanceof ArchiveSearchResultSet ? (ArchiveSearchResultSet) searchResultSet : null;
    }

    private void createModel(Intent intent, Bundle savedInstanceState) {
        // The model reads the intent and any saved state first; the loader is built afterwards
        // because it needs the model's catalog.
        spreadModel = new SpreadModel(this);
        spreadModel.onIntent(intent, savedInstanceState);
        spreadLoader = new SpreadLoader(getApplicationContext(), spreadModel, spreadModel.getCatalogID());
    }

    /**
     * Keeps the shown page as the catalog's bookmark, which the reader opens at next time.
     */
    private void saveBookmark() {
        CatalogID catalogID = spreadModel.getCatalogID();
        // Stored as a page bookmark on the catalog object, then written to the database.
        catalogID.setBookmark(spreadModel.getCurrentPageNumber(), CatalogID.Bookmark.Page);
        DatabaseHelper.getDatabaseHelper(getApplicationContext()).updateCatalogBookmark(catalogID);
    }

    private void setupFlipButton(int id, final Direction direction) {
        View button = findViewById(id);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only tells the model the direction; flip() draws nothing here.
                    spreadModel.onPageFlip(direction);
                }
            });
        }
    }

    private void showPageBar(boolean add) {
        // With use_page_bar off there is no page bar, and getPageBar returns null.
        if (getResources().getBoolean(R.bool.use_page_bar)) {
            boolean bottom = getResources().getBoolean(R.bool.page_bar_bottom);
            int containerID = bottom ? R.id.page_bar_bottom : R.id.page_bar_top;
            // Made visible even when add is false, so a page bar restored from saved state shows
            // again.
            findViewById(containerID).setVisibility(View.VISIBLE);
            if (add) {
                // Added under PAGE_BAR_TAG, which getPageBar looks it up by.
                getSupportFragmentManager().beginTransaction()
                        .replace(containerID, PageBarFragment.newInstance(spreadModel.getCatalogID(), bottom), PAGE_BAR_TAG)
                        .commit();
            }
        }
    }

    private PageBarFragment getPageBar() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PAGE_BAR_TAG);
        // Null when no fragment has the tag or it is of another type.
        return fragment instanceof PageBarFragment ? (PageBarFragment) fragment : null;
    }

    /**
     * Clears both fields, so a later flip starts with no outgoing view.
     */
    private void removeSpreadViews() {
        if (outgoingView != null) {
            removeSpreadView(outgoingView);
            outgoingView = null;
        }
        if (spreadView != null) {
            removeSpreadView(spreadView);
            spreadView = null;
        }
    }

    private void removeSpreadView(AbstractSpreadView view) {
        // Each view is stopped and cleaned up before it leaves the container.
        view.stop();
        view.cleanup();
        pageContainer.removeView(view);
    }

    /**
     * Flings flip, taps at the side flip on big screens, other taps open the zone under them and
     * double taps zoom.
     */
    private class SpreadGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture from the first touch, so flings and taps follow.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling is ignored when there is no view, when the view is busy or while zoomed.
            // lastPageShift is renewed only when the calculator reports a flip.
            if (spreadView != null && !spreadView.isDoingWork() && !multiTouchListener.isZoomed()
                    && GestureHelper.pageFlipCalculator(SpreadActivity.this, spreadModel, e1, e2, velocityX, lastPageShift)) {
                lastPageShift = System.currentTimeMillis();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps in the side margins are handled by calculateMarginClick and go no further.
            if (spreadView == null || GestureHelper.calculateMarginClick(spreadView, spreadModel, e)) {
                return true;
            }
            PointF point = new PointF();
            // Maps the touch through the current zoom and pan into page coordinates; the float[9]
            // is scratch room for a 3x3 matrix.
            GestureHelper.calculateClickPoint(spreadView, new float[9], spreadModel, e, multiTouchListener, point);
            int page = spreadModel.getCurrentPageNumber();
            // On a two-page spread an x beyond one page width belongs to the right page: with
            // width 800 and x 1000, the tap goes to page + 1 at x 200.
            if (!spreadModel.showingOnePage() && point.x > spreadModel.getWidth()) {
                page++;
                point.x -= spreadModel.getWidth();
            }
            // The view decides what the tap hits on that page.
            return spreadView.onClick(point.x, point.y, page);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in or out around the tapped point.
            multiTouchListener.toggleZoom(e.getX(), e.getY());
            return true;
        }
    }

    /**
     * Opens the reader at the given page (below 1: at the bookmark).
     */
    public static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            ActivityUtility.ActivityAction action) {
        // Flags 0 means none are added.
        startSpreadViewActivity(activity, catalogID, page, action, 0);
    }

    public static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            ActivityUtility.ActivityAction action, int flags) {
        // Opened this way the reader carries no search results.
        startSpreadViewActivity(activity, catalogID, page, null, action, flags);
    }

    /**
     * Opens the downloaded catalog of a kiosk item; does nothing if it is not in the database.
     */
    public static void startSpreadViewActivity(Activity activity, Provisional provisional, int page,
            ActivityUtility.ActivityAction action) {
        // Null when the kiosk item's catalog is not in the database, i.e. not downloaded.
        CatalogID catalogID = DatabaseHelper.getDatabaseHelper(activity.getApplicationContext())
                .getCatalog(provisional.getCustomer(), provisional.getCatalog());
        if (catalogID != null) {
            startSpreadViewActivity(activity, catalogID, page, action);
        } else {
            Log.w(TAG, activity.getString(R.string.log_debug_start_spread_activity));
        }
    }

    private static void startSpreadViewActivity(Activity activity, CatalogID catalogID, int page,
            SearchResultSet searchResultSet, ActivityUtility.ActivityAction action, int flags) {
        // SpreadModel writes the catalog, page and results into the extras it later reads back in
        // onIntent.
        Intent intent = SpreadModel.putExtra(new Intent(activity, SpreadActivity.class), catalogID, page, searchResultSet);
        if (flags != 0) {
            intent.addFlags(flags);
        }
        activity.startActivity(intent);
        // Applied to the caller after the start, e.g. FINISH closes it.
        ActivityUtility.ActivityAction.fulfill(activity, action);
    }

    /**
     * Opens the demo catalog (demo_catalog_customer, demo_catalog_catalog), downloading it first
     * when it is not in the library.
     */
    public static void startSpreadActivityWithDemoCatalog(final AbstractServerActivity activity) {
        final String customer = activity.getString(R.string.demo_catalog_customer);
        final int catalog = activity.getResources().getInteger(R.integer.demo_catalog_catalog);
        // A non-positive catalog number or an empty customer means no demo is set up; the toast
        // shows and no thread starts.
        if (catalog <= 0 || customer.length() == 0) {
            Toast.makeText(activity, R.string.demo_not_correctly_setup, Toast.LENGTH_LONG).show();
            return;
        }
        activity.setSpinnerState(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Provisional provisional = Provisional.getProvisional(activity, customer, catalog);
                    // run() is called directly, so the download start happens on this worker
                    // thread.
                    new DownloaderService.StartDownloadService(activity, provisional, false).run();
                } catch (Exception e) {
                    Log.e(TAG, activity.getString(R.string.log_error_demo_catalog_cant_be_downloaded), e);
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setSpinnerState(false);
                            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The intent of the download notifications: it opens the catalog in the reader.
     */
    public static PendingIntent createPendingIntent(Context context, CatalogID catalogID, boolean newTask) {
        // Page -1 is below 1, so the reader opens at the catalog's bookmark.
        Intent intent = SpreadModel.putExtra(new Intent(context, SpreadActivity.class), catalogID, -1, null);
        if (newTask) {
            // NEW_TASK lets a notification start the reader outside an existing task; CLEAR_TOP
            // drops screens above a reader already running.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The database ID, cast to int, is the request code, so each catalog gets its own
        // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite one catalog's extras with
        // another's.
        return PendingIntent.getActivity(context, (int) catalogID.getDatabaseID(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posted (from a worker thread) to open a kiosk item's downloaded catalog at a page.
     */
    public static class StartSpreadActivity implements Runnable {

        /**
         * A soft reference keeps a pending runnable from holding the activity; run does nothing
         * once it is cleared.
         */
        private final SoftReference<Activity> activityReference;
        private final Provisional provisional;
        private final SearchResultSet searchResultSet;
        private final int page;

        public StartSpreadActivity(Activity activity, Provisional provisional, SearchResultSet searchResultSet, int page) {
            this.activityReference = new SoftReference<Activity>(activity);
            this.provisional = provisional;
            this.searchResultSet = searchResultSet;
            this.page = page;
        }

        @Override
        public void run() {
            Activity activity = activityReference.get();
            if (activity != null) {
                // The catalog is looked up when the runnable runs; if it is not in the database
                // yet, nothing opens.
                CatalogID catalogID = DatabaseHelper.getDatabaseHelper(activity.getApplicationContext())
                        .getCatalog(provisional.getCustomer(), provisional.getCatalog());
                if (catalogID != null) {
                    // The caller keeps running and no intent flags are added.
                    startSpreadViewActivity(activity, catalogID, page, searchResultSet,
                            ActivityUtility.ActivityAction.KEEP_RUNNING, 0);
                }
            }
        }
    }
}
