/*
 * Shows the locally stored catalogs in a grid, keeps each cell's cover and download progress
 * current, and lets the user open, pause, resume and delete catalogs. onCreate reads the catalogs
 * from the database on a worker thread into catalogIDs, builds the adapter there and posts
 * ItemsReady to attach it. onResume starts BackgroundStateUpdateTask, which repeatedly measures
 * each visible cell's progress, hands it to updateProgress on the UI thread and schedules a
 * delayed redraw message on scrollHandler carrying this activity as a PostUpdater; postUpdate then
 * runs PostUpdateThread, which loads covers and posts them to the cells. FingerTracker and
 * LibraryScrollManager record fingerUp and mScrollState so cover loading stops while the user
 * touches or flings. In editing mode, grid taps collect positions in itemsForDelete, which
 * deleteSelectedCatalogs sorts in descending order before a worker deletes the files and
 * NotifyViewAboutDeletedingAllCatalogs removes the cells.
 */
package com.velrotor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.RemoveCatalogDownloadNotification;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.network.ScrollHandler;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.ActivityUtility.ActivityAction;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.UIHelper.DisplayToast;
import com.velrotor.reader.utilities.network.DownloadUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.adapters.LibraryItemAdapter;
import com.velrotor.reader.view.images.BitmapHelper;
import com.velrotor.reader.view.images.LibraryHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryActivity extends AbstractServerActivity implements PostUpdater
{
    /**
     * Log tag; Class.toString yields the word "class" followed by the fully qualified class name.
     */
    public static final String TAG = LibraryActivity.class.toString();

    /**
     * A key for the message of updating pages.
     */
    private static final int MESSAGE_UPDATE_PAGES = 1;

    /**
     * SQLite placeholder for sorting catalogs.
     */
    private static final String ORDER_BY_PUBLISHED_DESC = "published DESC";

    /*
     * Private attributes
     */

    private LibraryItemAdapter libraryItemAdapter = null;

    /**
     * Filled by onCreate's loader thread with every catalog, newest published first; the adapter
     * is built on this same list, so positions in the grid index into it.
     */
    private final List<CatalogID> catalogIDs = new ArrayList<CatalogID>();

    /**
     * Its children are recycled cell views whose tag is a LibraryHolder; worker threads and the
     * background task read its children, so it must be set before they start.
     */
    private GridView gv;

    /**
     * Null until onResume's worker thread connects; later resumes rebind the same instance after
     * onPause unbinds it, and the downloader queries check it for null first.
     */
    private CatalogDownloaderClient client = null;

    /**
     * Determines if the finger is in an up state and not performing a touch event
     */
    private boolean fingerUp = true;

    /**
     * ScrollHandler is a Handler for the UI thread to handle all scrollrelated events.
     */
    private ScrollHandler scrollHandler;

    /**
     * Keeps track of the last known scroll state.
     */
    private int mScrollState;

    /**
     * Determines if the storage error has already been shown
     */
    private boolean hasShownStorageError = false;

    /**
     * Width of a page.
     */
    private int pageSize;

    /**
     * The thread which performs post updates on the library
     */
    private Thread postUpdateThread = null;

    /**
     * Lock for showing progress and locking user input.
     */
    private boolean lockInterface = false;

    /**
     * Background thread, updating the states for the holders.
     */
    private AsyncTask<Void, LibraryHolder, Void> backgroundStateUpdateTask;

    /**
     * Number of columns in library.
     */
    private int numColumns;

    /**
     * Shown only in editing mode through configureEditingButtons; null until onCreateOptionsMenu
     * finds it in the menu.
     */
    private MenuItem cancelItem;

    /**
     * Like cancelItem, visible only while editing; its listener selects every enabled catalog and
     * asks for confirmation.
     */
    private MenuItem deleteAllItem;

    /**
     * Kept so startEditing and setReadingState can switch its icon and title between the edit and
     * delete modes.
     */
    private MenuItem editItem;

    private MenuItem searchItem;

    /**
     * The view currently marked by the context menu.
     */
    private View markedView;

    /**
     * Obtained in onCreate; getFrontPage uses it to test, download, read and delete cover files.
     */
    private Storage storage;

    /**
     * Chosen from the screen resources in onCreate; selects which thumbnail variant getFrontPage
     * reads from disk and downloads.
     */
    private Bitmaps thumbnailKind;

    /**
     * True between startEditing and setReadingState; while set, a grid tap toggles a catalog's
     * selection instead of opening it.
     */
    private boolean isEditingState = false;

    /**
     * Positions of the catalogs picked for deleting.
     */
    private List<Integer> itemsForDelete = new ArrayList<Integer>();

    /**
     * Resumes a catalog's download off the UI thread, refusing with a toast when the download
     * service already runs the configured maximum of tasks.
     */
    private static final class ContinueDownload implements Runnable
    {
        private final SoftReference<LibraryActivity> libraryActivitySoftReference;
        private final CatalogID catalogID;

        private ContinueDownload( final LibraryActivity libraryActivity, final CatalogID catalogID )
        {
            // A soft reference keeps a queued runnable from holding a finished activity in memory;
            // run() then does nothing if it was collected.
            libraryActivitySoftReference = new SoftReference<LibraryActivity>( libraryActivity );
            this.catalogID = catalogID;
        }

        @Override
        public void run()
        {
            LibraryActivity libraryActivity = libraryActivitySoftReference.get();
            if ( libraryActivity != null )
            {
                // Opens its own Client connection with the long wait value rather than using the
                // activity's client, which may still be connecting.
                int longWaitTime = libraryActivity.getResources().getInteger( R.integer.long_wait_time );
                int numberOfActiveDownloads = libraryActivity.getResources().getInteger( R.integer.number_of_active_downloads );
                Client client = Client.connectToClient( libraryActivity, longWaitTime );
                // With number_of_active_downloads of 2 and two running tasks the toast is shown; a
                // null client, as when the connection fails, falls through and the service is
                // started anyway.
                if ( client != null && client.getRunningTasks() >= numberOfActiveDownloads )
                {
                    String message = libraryActivity.getString( R.string.max_downloads_already_running, numberOfActiveDownloads );
                    // This runs on a worker thread, so the toast is posted to the activity's
                    // handler.
                    libraryActivity.getHandler().post( new UIHelper.DisplayToast( libraryActivity, message, Toast.LENGTH_LONG ) );
                }
                else
                {
                    try
                    {
                        // A failure to start the service is only logged; the user gets no message.
                        DownloadUtilities.startDownloadService( libraryActivity, catalogID );
                    }
                    catch ( IOException e )
                    {
                        Log.w( TAG, libraryActivity.getString( R.string.log_error_downloading_content ), e );
                    }
                }
            }
        }
    }

    /**
     * Removes one position from the adapter, redraws the grid and releases the spinner lock,
     * through a soft reference so a closed activity is ignored.
     */
    private static class NotifyViewAboutDeletedCatalog implements Runnable
    {

        private final SoftReference<LibraryActivity> activityReference;
        private final int position;

        public NotifyViewAboutDeletedCatalog( LibraryActivity activity, int position )
        {
            activityReference = new SoftReference<LibraryActivity>( activity );
            this.position = position;
        }

        @Override
        public void run()
        {
            LibraryActivity activity = activityReference.get();
            if ( activity != null )
            {
                // The adapter entry is removed before invalidateViews so the redraw no longer
                // shows the catalog; setSpinnerState(false) clears lockInterface so further
                // deletions are accepted.
                activity.libraryItemAdapter.deleteCatalog( position );
                activity.gv.invalidateViews();
                activity.setSpinnerState( false );
            }
        }
    }

    /*
     * Private classes
     */

    private class BackgroundStateUpdateTask extends AsyncTask<Void, LibraryHolder, Void>
    {
        /**
         * Loops until cancelled: each pass measures every attached cell, schedules a cover redraw,
         * then sleeps; cancellation is checked only after a full pass, so one more pass can run
         * after cancel.
         */
        @Override
        protected Void doInBackground( Void... params )
        {
            int threadSleep = getResources().getInteger( R.integer.thread_sleep_very_long );

            while ( true )
            {
                // Only attached children, the cells on screen, are measured; their number can
                // change between passes as the grid recycles views.
                int count = gv.getChildCount();
                for ( int i = 0; i < count; i++ )
                {
                    final View view = gv.getChildAt( i );
                    calculateViewProgress( view );
                }
                // Each pass replaces any pending redraw message, so covers refresh after downloads
                // advance without queuing many redraws.
                postUpdateLibraryPages();

                /*
                 * Stop once the task has been cancelled.
                 */
                if ( isCancelled() )
                    return null;

                // cancel(true) from stopRunningThreads interrupts this sleep, so the loop reaches
                // its next isCancelled check sooner.
                ThreadUtilities.sleep( getApplicationContext(), TAG, getResources().getBoolean( R.bool.debug ), threadSleep );
            }
        }

        /**
         * Runs on the UI thread; every publishProgress call passes exactly one holder, so only the
         * first element is read.
         */
        @Override
        public void onProgressUpdate( LibraryHolder... holders )
        {
            updateProgress( holders[0] );
        }

        /**
         * Estimates a cell's downloaded bytes from its file count on disk, then prefers the
         * downloader's live figure if a download task is running for that catalog.
         */
        private void calculateViewProgress( final View view )
        {
            // Cells without a holder tag are skipped.
            if ( view != null && view.getTag() != null )
            {
                final LibraryHolder holder = (LibraryHolder) view.getTag();
                // Only view type 0 cells carry a catalog handled here; other types are left
                // untouched.
                if ( libraryItemAdapter.getItemViewType( holder.position ) == 0 )
                {
                    CatalogID catalogID = holder.catalogID;
                    int files = catalogID.getNumberOfDownloadedFiles( getApplicationContext() );
                    int filePerPage = catalogID.getNumberOfFilesPerPage( getApplicationContext() );
                    // The divisor is the expected file count, so the quotient is bytes per file:
                    // with 10 pages, 2 files per page, 5 files on disk and 4,000,000 bytes, each
                    // file is 200,000 and progress is 1,000,000; the int cast truncates the
                    // per-file size before the multiply.
                    if ( catalogID.getPages() * filePerPage != files )
                    {
                        float bytesPerPage = (float) catalogID.getBytes() / ( catalogID.getPages() * filePerPage );
                        holder.progressInBytes = (int) bytesPerPage * files;
                    }
                    else
                        holder.progressInBytes = catalogID.getBytes();

                    /*
                     * If it turns out that the downloader is running, then the catalog is not yet fully downloaded. In that case
                     * the downloader is requested for the downloader's progress.
                     */
                    if ( holder.progressInBytes < catalogID.getBytes() && client != null && client.isConnected() && client.isDownloaderTaskRunning( catalogID ) )
                    {
                        // The downloader's reported progress replaces the file-count estimate, and
                        // isDownloaderRunning makes updateProgress show the indeterminate
                        // indicator.
                        holder.progressInBytes = client.getDownloaderTaskProgress( catalogID );
                        holder.isDownloaderRunning = true;
                    }
                    else
                        holder.isDownloaderRunning = false;

                    // Hands the holder to onProgressUpdate on the UI thread, since the views can
                    // only be changed there.
                    publishProgress( holder );
                }
            }
        }
    }

    /**
     * Walks the grid's cells, loads each catalog cover from the adapter cache or from disk, and
     * posts it to the cell's ImageView; stops and reschedules itself as soon as the user touches
     * or flings.
     */
    private static class PostUpdateThread implements Runnable
    {
        private final SoftReference<LibraryActivity> activityReference;

        public PostUpdateThread( final LibraryActivity libraryActivity )
        {
            this.activityReference = new SoftReference<LibraryActivity>( libraryActivity );
        }

        @Override
        public void run()
        {
            // Nothing happens if the activity has already been collected.
            final LibraryActivity activity = activityReference.get();
            if ( activity != null )
            {
                GridView gv = activity.gv;
                LibraryItemAdapter libraryItemAdapter = activity.libraryItemAdapter;

                final Handler handler = activity.getHandler();

                // getCount is the adapter's item count while getChildAt takes a child index, so
                // indices past the attached children return null and are skipped by the null check
                // below.
                int count = gv.getCount();

                for ( int i = 0; i < count; i++ )
                {
                    // Interrupting here keeps decoding away from scrolling; postUpdateLibraryPages
                    // schedules a fresh delayed pass so loading resumes after the interaction.
                    if ( !activity.isFingerUp() || activity.mScrollState == OnScrollListener.SCROLL_STATE_FLING )
                    {
                        activity.postUpdateLibraryPages();
                        return;
                    }
                    View view = gv.getChildAt( i );
                    if ( view != null && view.getTag() != null )
                    {
                        final LibraryHolder holder = (LibraryHolder) view.getTag();
                        if ( activity.libraryItemAdapter.getItemViewType( holder.position ) == 0 )
                        {
                            Bitmap page;
                            // A cached cover is reused; only complete covers are ever put in the
                            // cache.
                            page = libraryItemAdapter.getCachedBitmap( holder.position );
                            final boolean blackedOut;
                            // A catalog whose progress is below its total size is drawn as blacked
                            // out.
                            if ( holder.progressInBytes < holder.catalogID.getBytes() )
                                blackedOut = true;
                            else
                                blackedOut = false;

                            if ( page == null )
                            {
                                // May return null when the cover is not yet on disk; getFrontPage
                                // then downloads it in the background and a later pass picks it
                                // up.
                                page = activity.getFrontPage( holder.catalogID );

                                if ( page == null )
                                    Log.e( TAG, activity.getString( R.string.log_error_frontpage_is_null ) );
                                else
                                {
                                    // Covers of incomplete catalogs go through
                                    // createBlackedOutBitmap and stay out of the cache, so the
                                    // complete cover is loaded again once the download finishes.
                                    if ( blackedOut )
                                        BitmapHelper.createBlackedOutBitmap( page );
                                    else
                                        libraryItemAdapter.putCachedBitmap( holder.position, page );
                                }
                            }
                            // Final copy so the anonymous UI runnable can capture the chosen
                            // bitmap.
                            final Bitmap page1 = page;
                            if ( page1 != null )
                            {
                                // ImageViews may only be changed on the UI thread; blackedOutDrawn
                                // records which variant is shown so updateProgress knows when to
                                // drop the cache.
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        holder.imageView.setBackgroundColor( activity.getResources().getColor( android.R.color.transparent ) );
                                        holder.imageView.setImageBitmap( page1 );
                                        holder.blackedOutDrawn = blackedOut;
                                        holder.imageView.invalidate();
                                        holder.imageDrawn = true;
                                    }
                                } );

                                boolean debug = activity.getResources().getBoolean( R.bool.debug );
                                // A short sleep follows each posted cover, spreading the UI work
                                // over several frames.
                                int threadSleep = activity.getResources().getInteger( R.integer.thread_sleep_shot );

                                ThreadUtilities.sleep( activity.getApplicationContext(), LibraryActivity.TAG, debug, threadSleep );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms a paused download; pauseClickedCatalog posts it to the UI thread after the cancel
     * call returns.
     */
    private class ShowCancelToast implements Runnable
    {
        @Override
        public void run()
        {
            Toast.makeText( getApplicationContext(), R.string.pause_download, Toast.LENGTH_SHORT ).show();
        }
    }

    private class OnCatalogItemClickListener implements OnItemClickListener
    {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            // In editing mode a tap toggles the catalog's selection; otherwise it opens the
            // catalog.
            if ( isEditingState )
                pickCatalogForDeleting( view, position );
            else
                startSpreadActivity( position );
        }

        /**
         * The position is boxed to Integer so that itemsForDelete.remove below removes the
         * matching value rather than the element at that index.
         */
        private void pickCatalogForDeleting( View view, Integer position )
        {
            // A second tap on a selected cell deselects it, so each position appears at most once
            // in the list.
            if ( itemsForDelete.contains( position ) )
            {
                itemsForDelete.remove( position );
                libraryItemAdapter.setSelectedForDeleting( view, false );
            }
            else
            {
                itemsForDelete.add( position );
                libraryItemAdapter.setSelectedForDeleting( view, true );
            }
        }
    }

    /**
     * Posted by onCreate's loader thread once the adapter exists; until then the grid has no
     * adapter and the spinner stays visible.
     */
    private class ItemsReady implements Runnable
    {
        @Override
        public void run()
        {
            gv.setAdapter( libraryItemAdapter );
            setSpinnerState( false );
        }
    }

    /**
     * Suppresses cover loading during a fling and schedules it once the fling ends.
     */
    private class LibraryScrollManager implements OnScrollListener
    {
        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
        {

        }

        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState )
        {
            // Comparing against the previous state detects the end of a fling; a pending redraw is
            // replaced by one delayed by delay_medium, while a starting fling drops any pending
            // redraw.
            if ( mScrollState == OnScrollListener.SCROLL_STATE_FLING && scrollState != OnScrollListener.SCROLL_STATE_FLING )
            {
                Message message = scrollHandler.obtainMessage( MESSAGE_UPDATE_PAGES, LibraryActivity.this );
                scrollHandler.removeMessages( MESSAGE_UPDATE_PAGES );
                scrollHandler.sendMessageDelayed( message, getResources().getInteger( R.integer.delay_medium ) );
            }
            else if ( scrollState == OnScrollListener.SCROLL_STATE_FLING )
                scrollHandler.removeMessages( MESSAGE_UPDATE_PAGES );

            // Updated last so the comparison above sees the previous state.
            mScrollState = scrollState;
        }
    }

    /**
     * Tracks whether a finger is on the grid, read by PostUpdateThread to abort loading.
     */
    private class FingerTracker implements OnTouchListener
    {
        @Override
        public boolean onTouch( View view, MotionEvent event )
        {
            int action = event.getAction();

            // Only UP or CANCEL count as lifted; DOWN and MOVE mark the finger as down.
            fingerUp = ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL );

            if ( fingerUp && mScrollState != OnScrollListener.SCROLL_STATE_FLING )
                postUpdateLibraryPages();

            // Returning false lets the grid still handle the touch, so scrolling and item clicks
            // keep working.
            return false;
        }
    }

    /*
     * Public methods
     */

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Window features must be requested before setContentView adds content.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );

        setContentView( R.layout.library_view );
        Compatibility.get().setupActionBar( this, getString( R.string.library ) );

        ActivityUtility.addIndeterminateProgress( this );
        // The progress indicator stays on until ItemsReady attaches the adapter.
        ActivityUtility.setProgressBarVisibility( this, true );

        thumbnailKind = Screen.getThumbnailKind( getResources() );
        pageSize = getResources().getInteger( R.integer.page_size );

        gv = (GridView) findViewById( R.id.library_grid );
        // The column width equals page_size, the same width getFrontPage scales covers to.
        gv.setColumnWidth( pageSize );

        gv.setOnItemClickListener( new OnCatalogItemClickListener() );
        gv.setOnTouchListener( new FingerTracker() );
        gv.setOnScrollListener( new LibraryScrollManager() );

        registerForContextMenu( gv );

        // Computed once; getNumberOfColumns recomputes only when this holds -1.
        numColumns = calculateNumberOfColumns();

        storage = Storage.getStorage( getApplicationContext() );

        SharedPreferences sharedPreferences = getSharedPreferences( "reader_preferences", MODE_PRIVATE );

        // The flag is written by getLibraryActivityIntent; it is reset right after the toast so a
        // later creation does not repeat it, and the exception handler is installed only in this
        // branch.
        if ( sharedPreferences.getBoolean( "show_no_network_key", false ) )
        {
            ReaderExceptionHandler.setExceptionHandler( getApplicationContext() );
            showNoNetworkToast();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean( "show_no_network_key", false );
            editor.commit();
        }
        // The database query runs off the UI thread; libraryItemAdapter stays null until this
        // thread assigns it, and only ItemsReady attaches it to the grid.
        new Thread( new Runnable()
        {
            public void run()
            {
                catalogIDs.clear();
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper( getApplicationContext() );
                catalogIDs.addAll( databaseHelper.getCatalogs( null, ORDER_BY_PUBLISHED_DESC, null ) );
                libraryItemAdapter = new LibraryItemAdapter( LibraryActivity.this, catalogIDs );
                getHandler().post( new ItemsReady() );
            }
        } ).start();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        // Passing the current selection back before invalidating keeps picked catalogs highlighted
        // after the views are rebuilt.
        libraryItemAdapter.setItemsForDelete( itemsForDelete );
        libraryItemAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // An AsyncTask instance can run only once, so each resume creates a new one; onPause
        // cancels it.
        backgroundStateUpdateTask = new BackgroundStateUpdateTask();

        final Thread adapterLoader = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // The task is started through Compatibility from a separate thread.
                Compatibility.get().startTask( backgroundStateUpdateTask, new Void[0] );
            }
        } );
        adapterLoader.start();

        // Binding happens off the UI thread; the first resume creates the client, later resumes
        // rebind the existing one that onPause unbound.
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                if ( client != null )
                    client.doBindService();
                else
                    client = Client.connectToClient( LibraryActivity.this );
            }
        } ).start();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Created in onStart, before onResume starts the task that sends messages to it.
        scrollHandler = new ScrollHandler( this );
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        // Unbinds the client and cancels the background task so nothing polls the grid while the
        // activity is hidden.
        stopRunningThreads();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The menu items come from the superclass menu; this method only adjusts them.
        boolean result = super.onCreateOptionsMenu( menu );

        // The library entry is disabled since this screen is already the library.
        MenuItem item = menu.findItem( R.id.menu_library );
        if ( item != null )
            item.setEnabled( false );

        MenuItem searchMenuItem = menu.findItem( R.id.menu_search_articles );
        // Article search is offered only when catalogs come with XML.
        boolean hasXML = getResources().getBoolean( R.bool.catalog_has_xml );

        if ( hasXML && searchMenuItem != null )
        {
            searchMenuItem.setEnabled( true );
            searchMenuItem.setVisible( true );
        }
        boolean supportSearchManager = Compatibility.get().supportSearchManager();
        // The search widget is wired to this activity's searchable configuration only when the
        // platform supports it and the action view really is a SearchView.
        if ( supportSearchManager && hasXML && searchMenuItem != null && ( searchMenuItem.getActionView() instanceof SearchView ) )
        {
            SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
        }

        // Menu items are kept in fields so editing mode can later toggle their titles and
        // visibility.
        editItem = menu.findItem( R.id.menu_edit );
        if ( editItem != null )
        {
            editItem.setEnabled( true );
            editItem.setVisible( true );
        }

        // Cancel and delete-all act through their own click listeners, which return true to mark
        // the click handled.
        cancelItem = menu.findItem( R.id.menu_cancel );
        if ( cancelItem != null )
            cancelItem.setOnMenuItemClickListener( getCancelClickListener() );

        deleteAllItem = menu.findItem( R.id.menu_delete_all );
        if ( deleteAllItem != null )
            deleteAllItem.setOnMenuItemClickListener( getDeleteAllClickListener() );

        return result;
    }

    @Override
    public boolean onMenuItemSelected( int featureID, MenuItem item )
    {
        boolean result = true;

        // Items the superclass handles are not routed further.
        if ( !super.onMenuItemSelected( featureID, item ) )
        {
            final int itemId = item.getItemId();
            // The two if chains are separate, so after home, kiosk or search the final else still
            // passes the item to onContextItemSelected, whose result becomes the return value.
            if ( itemId == android.R.id.home )
                ActivityUtility.startMainActivity( this, null );
            else if ( itemId == R.id.menu_kiosk )
                checkForNetworkAndStartKiosk();
            else if ( itemId == R.id.menu_search_articles )
                startSearch( item );

            /*
             * Menu elements for deleting catalogs
             */

            if ( itemId == R.id.menu_edit )
                startEditing( item );
            else if ( itemId == R.id.menu_cancel )
                cancelItemsEditing();
            else if ( itemId == R.id.menu_delete_all )
            {
                // Every enabled catalog is selected before the user is asked to confirm.
                pickAllCatalogsToDelete();
                showConfirmationDialog( R.string.confirm_delete_all_catalogs );
            }
            else
                result = onContextItemSelected( item );
        }
        return result;
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.library_context_menu, menu );

        // The grid is an AdapterView, so the menu info carries the pressed position and its cell
        // view.
        android.widget.AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = adapterContextMenuInfo.position;
        // The previous highlight is cleared before the new cell is highlighted, so only one cell
        // is marked.
        clearSelectedView( markedView );
        markedView = adapterContextMenuInfo.targetView;
        setViewClicked( markedView );

        MenuItem continueItem = menu.findItem( R.id.context_continue );
        MenuItem pauseItem = menu.findItem( R.id.context_pause );

        // The pause and continue entries depend on the catalog's download state.
        showHideMenuItems( pauseItem, continueItem, position );
    }

    /**
     * Builds a dialog that cannot be dismissed by back; confirm deletes the picked catalogs,
     * cancel drops the selection, and both leave editing mode.
     */
    private void showConfirmationDialog( int dialogCaption )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( dialogCaption ).setCancelable( false ).setPositiveButton( getString( R.string.confirm_delete ), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                // Deletion continues on a worker thread, so the dialog closes at once while the
                // spinner shows progress.
                deleteSelectedCatalogs();
                setReadingState();
                dialog.cancel();
            }
        } ).setNegativeButton( getString( R.string.cancel ), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
                cancelItemsEditing();
                setReadingState();
            }
        } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean returnValue = true;
        // Menu info is dereferenced only in the branches for context entries; option items routed
        // here from onMenuItemSelected reach the final else.
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        final int itemId = item.getItemId();
        if ( itemId == R.id.context_continue )
        {
            // The adapter is null until onCreate's loader finishes.
            if ( libraryItemAdapter != null )
            {
                final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem( info.position );
                // ContinueDownload connects to the download service, so it runs on its own thread.
                new Thread( new ContinueDownload( LibraryActivity.this, catalogID ) ).start();
            }
        }
        else if ( itemId == R.id.context_delete )
        {
            // The contains check keeps a catalog from being listed twice when it was already
            // picked in editing mode.
            if ( !itemsForDelete.contains( info.position ) )
                itemsForDelete.add( info.position );
            // The same confirmation dialog handles a single context delete and an editing
            // selection.
            showConfirmationDialog( R.string.confirm_delete_selected_catalogs );
        }
        else if ( itemId == R.id.context_pause )
            pauseClickedCatalog( info.position );
        else if ( itemId == R.id.context_show )
            startSpreadActivity( info.position );
        else if ( itemId == R.id.context_cancel )
            closeContextMenu();
        else
            returnValue = super.onContextItemSelected( item );

        return returnValue;
    }

    @Override
    public void onContextMenuClosed( Menu menu )
    {
        // Removes the highlight set when the context menu opened.
        clearSelectedView( markedView );
        super.onContextMenuClosed( menu );
    }

    /**
     * Starting-item editor.
     * 
     * @param item
     *            - item for which performs action.
     */
    public void startEditing( MenuItem item )
    {
        // The first press enters editing mode; a second press asks for confirmation when catalogs
        // are picked and does nothing when none are.
        if ( isEditingState )
        {
            if ( !itemsForDelete.isEmpty() )
                showConfirmationDialog( R.string.confirm_delete_selected_catalogs );
        }
        else
        {
            isEditingState = true;

            // The edit item turns into the delete action while editing.
            item.setIcon( R.drawable.red_library_background );
            item.setTitle( R.string.delete_catalog );

            Compatibility.get().setupActionBar( this, getString( R.string.select_catalogs_to_delete ) );

            // Shows cancel and delete-all and hides search for the duration of editing.
            configureEditingButtons( isEditingState );

        }
    }

    /**
     * Shows or hides the editing actions together, and hides search whenever they are shown; null
     * items are skipped.
     */
    private void configureEditingButtons( boolean showButtons )
    {
        if ( cancelItem != null )
        {
            cancelItem.setEnabled( showButtons );
            cancelItem.setVisible( showButtons );
        }
        if ( deleteAllItem != null )
        {
            deleteAllItem.setEnabled( showButtons );
            deleteAllItem.setVisible( showButtons );
        }
        if ( searchItem != null )
        {
            searchItem.setEnabled( !showButtons );
            searchItem.setVisible( !showButtons );
        }
    }

    public OnMenuItemClickListener getCancelClickListener()
    {
        return new OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick( MenuItem item )
            {
                return cancelItemsEditing();
            }
        };
    }

    /**
     * Drops every pick and leaves editing mode; returning true marks the menu click as handled.
     */
    private boolean cancelItemsEditing()
    {
        itemsForDelete.clear();
        // Invalidating makes the adapter redraw the cells without their selection highlight.
        libraryItemAdapter.notifyDataSetInvalidated();
        setReadingState();

        return true;
    }

    public OnMenuItemClickListener getDeleteAllClickListener()
    {
        return new OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick( MenuItem item )
            {
                pickAllCatalogsToDelete();
                showConfirmationDialog( R.string.confirm_delete_all_catalogs );
                return true;
            }
        };
    }

    /**
     * Leaves the editing state and restores the normal library view.
     */
    private void setReadingState()
    {
        isEditingState = false;

        if ( editItem != null )
        {
            editItem.setTitle( R.string.edit_catalog );
            editItem.setIcon( null );
        }
        Compatibility.get().setupActionBar( this, getString( R.string.library ) );

        configureEditingButtons( isEditingState );
    }

    private void deleteSelectedCatalogs()
    {
        /*
         * This call is needed for removing correct catalogs even if they were picked in not right order.
         * If we don't sort the list of chosen catalogs, then this list would be like [1, 5, 4, 2, 3],
         * so we can't get access to correct catalogs from LibraryItemAdapter.
         */
        Collections.sort( itemsForDelete );
        // Descending order removes higher positions first so lower ones do not shift: picks [1, 5,
        // 4, 2, 3] become [5, 4, 3, 2, 1].
        Collections.reverse( itemsForDelete );

        // Deletion runs only when no other deletion holds lockInterface.
        deleteClickedCatalogs();
    }

    /**
     * Replaces any earlier pick with every enabled position; with five items and position 0
     * disabled the list becomes [1, 2, 3, 4].
     */
    private void pickAllCatalogsToDelete()
    {
        itemsForDelete.clear();
        for ( int i = 0; i < libraryItemAdapter.getCount(); i++ )
        {
            if ( libraryItemAdapter.isEnabled( i ) )
                itemsForDelete.add( i );
        }
        // The adapter receives the list so every picked cell is redrawn as selected.
        libraryItemAdapter.setItemsForDelete( itemsForDelete );
        libraryItemAdapter.notifyDataSetInvalidated();
    }

    /**
     * lockInterface mirrors the spinner; deleteClickedCatalogs refuses to start while it is set.
     */
    @Override
    public void setSpinnerState( boolean state )
    {
        ActivityUtility.setProgressBarVisibility( this, state );
        lockInterface = state;
    }

    @Override
    public void startSearch( MenuItem item )
    {
        // Opens the platform search UI with no initial query and no app data, limited to this
        // app's search.
        startSearch( null, false, null, false );
    }

    /**
     * The width of the page.
     * 
     * @return An int with the page width.
     */
    public int getPageWidth()
    {
        return pageSize;
    }

    /**
     * The scroll state of the grid.
     * 
     * @return An int with the current scroll state.
     */
    public int getScrollState()
    {
        return mScrollState;
    }

    /**
     * Checks if the finger is touching the screen.
     * 
     * @return True if not touching, false if touching.
     */
    public boolean isFingerUp()
    {
        return fingerUp;
    }

    /**
     * Returns the scaled first-page thumbnail when it is on disk; otherwise starts a background
     * download and returns null so a later redraw pass can load it.
     */
    public Bitmap getFrontPage( final CatalogID catalogID )
    {
        final Context context = getApplicationContext();
        // Page 1 is the cover shown in the grid.
        final String imageFilename = catalogID.getLocalFileLocation( context, thumbnailKind, 1 );

        if ( !storage.doesFileExists( imageFilename ) )
        {
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    String imageUrl = catalogID.getOnlineFileLocation( context, thumbnailKind, 1 );
                    // The download writes the file and returns a stream only to be closed; a null
                    // stream is treated as a storage failure.
                    final InputStream inputStream = storage.writeFileAndLoad( imageUrl, imageFilename, false );
                    try
                    {
                        if ( inputStream != null )
                            inputStream.close();
                        else if ( !hasShownStorageError )
                        {
                            getHandler().post( new DisplayToast( LibraryActivity.this, getString( R.string.error_writing_data_to_storage ), Toast.LENGTH_LONG ) );
                            // The flag makes only the first storage failure produce a toast for
                            // this activity.
                            hasShownStorageError = true;
                        }
                    }
                    catch ( IOException e )
                    {
                        Log.w( TAG, getApplicationContext().getString( R.string.log_warn_closing_stream ) );
                    }
                }
            } ).start();
        }
        else
        {
            boolean debug = context.getResources().getBoolean( R.bool.debug );
            InputStream in = storage.writeFileAndLoad( imageFilename, debug, catalogID, thumbnailKind, 1 );
            // Covers are scaled to the page width and decoded as RGB_565.
            Bitmap frontPage = BitmapHelper.loadScaledBitmap( in, context, pageSize, Bitmap.Config.RGB_565, false ).get();

            if ( frontPage == null )
                storage.deleteFile( imageFilename );
            return frontPage;
        }
        return null;
    }

    public int getNumberOfColumns()
    {
        // -1 is treated as unknown and recomputed on each call instead of being stored.
        if ( numColumns == -1 )
            return calculateNumberOfColumns();
        else
            return numColumns;
    }

    /*
     * Private methods
     */

    /**
     * Shows a toast when no network.
     */
    private void showNoNetworkToast()
    {
        Toast.makeText( this, R.string.no_network, Toast.LENGTH_LONG ).show();
    }

    /**
     * Checks if network is available and then starts the kiosk.
     */
    private void checkForNetworkAndStartKiosk()
    {
        // Without a network only a toast is shown; otherwise the kiosk opens, reusing an existing
        // instance through CLEAR_TOP and SINGLE_TOP.
        if ( !NetworksUtility.isNetworkAvailable( this ) )
        {
            Log.d( TAG, getString( R.string.no_network ) );
            showNoNetworkToast();
        }
        else
            KioskActivity.startKioskActivity( this, (CatalogID) null, false, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    }

    /**
     * Stops all currently running runnables to prevent them from executing.
     */
    private void stopRunningThreads()
    {
        // Unbinding lets onResume rebind the same client later.
        if ( client != null )
            client.doUnbindService();

        // cancel(true) also interrupts the task's sleep so its loop ends sooner.
        if ( backgroundStateUpdateTask != null && !backgroundStateUpdateTask.isCancelled() )
            backgroundStateUpdateTask.cancel( true );
    }

    /**
     * Calculates the number of columns in the view.
     */
    @SuppressLint ( "NewApi" )
    private int calculateNumberOfColumns()
    {
        int numColumns = 0;
        // From Honeycomb the grid reports its own column count; older versions compute it from the
        // screen width.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            numColumns = gv.getNumColumns();
        else
        {
            int offset = getResources().getInteger( R.integer.library_offset );
            // The cast applies to the width before the division, so this is integer division: a
            // width of 800, offset 20 and page size 150 gives (800 - 40) / 150 = 5.
            numColumns = (int) (float) ( getDisplayMetrics().widthPixels - offset * 2 ) / pageSize;
        }
        return numColumns;
    }

    private void deleteClickedCatalogs()
    {
        // A deletion already in progress holds lockInterface, so a second request is ignored
        // rather than queued.
        if ( !lockInterface )
        {
            setSpinnerState( true );
            Thread deleteTask = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // The loop iterates a copy, so UI-thread changes to itemsForDelete during
                    // deletion cannot break the iteration.
                    for ( final Integer itemIndexObject : new ArrayList<Integer>( itemsForDelete ) )
                    {
                        final int itemIndex = itemIndexObject;
                        final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem( itemIndex );

                        (new RemoveCatalogDownloadNotification( LibraryActivity.this, catalogID )).run();
                        // Only enabled positions have their files deleted; the short-circuit skips
                        // deleteCatalog for the rest, and a failed deletion is only logged.
                        if ( libraryItemAdapter.isEnabled( itemIndex ) && !CatalogID.deleteCatalog( getApplicationContext(), client, catalogID ) )
                            getHandler().post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.d( TAG, getApplicationContext().getString( R.string.error_deleting_catalog, catalogID.getTitle() ) );
                                }
                            } );
                    }
                    // Posted after all files are handled, so the adapter is updated once on the UI
                    // thread.
                    getHandler().post( new NotifyViewAboutDeletedingAllCatalogs( LibraryActivity.this ) );
                }
            } );
            deleteTask.start();
        }
    }

    /**
     * Removes every picked position from the adapter in list order, clears the picks, redraws the
     * grid and releases the spinner lock.
     */
    private class NotifyViewAboutDeletedingAllCatalogs implements Runnable
    {

        private final SoftReference<LibraryActivity> activityReference;

        public NotifyViewAboutDeletedingAllCatalogs( LibraryActivity activity )
        {
            activityReference = new SoftReference<LibraryActivity>( activity );
        }

        @Override
        public void run()
        {
            LibraryActivity activity = activityReference.get();
            if ( activity != null )
            {
                // After deleteSelectedCatalogs the list is descending, so each removal leaves the
                // remaining positions valid.
                for ( final Integer itemIndexObject : itemsForDelete )
                {
                    final int itemIndex = itemIndexObject;
                    activity.libraryItemAdapter.deleteCatalog( itemIndex );
                }
                // Clearing here ends the selection once the cells are gone.
                itemsForDelete.clear();
                activity.gv.invalidateViews();
                activity.setSpinnerState( false );
            }
        }
    }

    /**
     * Starts the catalog from given position.
     * 
     * @param position
     *            - position of transferred catalog.
     */
    private void startSpreadActivity( int position )
    {
        // A position with no catalog opens nothing.
        CatalogID clickedCatalogID = (CatalogID) libraryItemAdapter.getItem( position );
        if ( clickedCatalogID != null )
        {
            final CatalogID catalogID;

            /*
             * The catalog is reloaded from the database before it is opened.
             */
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper( getApplicationContext() );
            // The catalog is looked up again by customer and catalog so the reader receives its
            // current stored state.
            catalogID = databaseHelper.getCatalog( clickedCatalogID.getCustomer(), clickedCatalogID.getCatalog() );

            // Background polling stops before the reader opens, since the grid is no longer
            // visible.
            stopRunningThreads();
            Log.d( TAG, getString( R.string.log_debug_starting_spread, clickedCatalogID.getPayload(), Integer.valueOf( position ), catalogID.getPayload() ) );
            SpreadActivity.startSpreadViewActivity( LibraryActivity.this, catalogID, -1, ActivityAction.KEEP_RUNNING );
        }
    }

    private void pauseClickedCatalog( int position )
    {
        // The catalog is read on the UI thread; only the cancel call and toast happen on the
        // worker.
        final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem( position );
        Thread cancelTask = new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                Log.d( TAG, getString( R.string.log_debug_pause_download, catalogID ) );
                // Cancelling talks to the download service, so it runs off the UI thread.
                client.cancelDownloadCatalogIDTask( catalogID );
                getHandler().post( new ShowCancelToast() );
            }
        } );
        cancelTask.start();
    }

    /*
     * User interface
     */

    private void clearSelectedView( final View view )
    {
        // No cell is marked before the first context menu, so null is accepted here.
        if ( view != null )
        {
            final LibraryHolder holder = (LibraryHolder) view.getTag();
            holder.relativeLayout.setBackgroundColor( getResources().getColor( android.R.color.transparent ) );
        }
    }

    /**
     * Highlights the cell whose context menu is open; onContextMenuClosed clears it again.
     */
    private void setViewClicked( final View view )
    {
        final LibraryHolder holder = (LibraryHolder) view.getTag();
        holder.relativeLayout.setBackgroundColor( getResources().getColor( R.color.selected ) );
    }

    /**
     * Computes the actions to be performed when OnScrollListener changes
     */
    private void postUpdateLibraryPages()
    {
        // The message is obtained before pending ones are removed and then sent, so repeated calls
        // push the redraw back: with a delay of 300 ms and calls every 100 ms, one pass runs 300
        // ms after the last call.
        Message message = scrollHandler.obtainMessage( MESSAGE_UPDATE_PAGES, this );
        scrollHandler.removeMessages( MESSAGE_UPDATE_PAGES );
        scrollHandler.sendMessageDelayed( message, getResources().getInteger( R.integer.delay_medium ) );
    }

    @Override
    public void postUpdate()
    {
        // Starts the post update thread unless it is already running
        if ( postUpdateThread == null || !postUpdateThread.isAlive() )
        {
            // A running thread is never restarted; calls made while it runs are dropped, not
            // queued.
            postUpdateThread = new Thread( new PostUpdateThread( this ) );
            postUpdateThread.start();
        }
    }

    /**
     * Updates progress bar of the downloading catalog.
     * 
     * @param holder
     *            - data holder of concrete item in {@link GridView}.
     */
    private void updateProgress( final LibraryHolder holder )
    {
        // Runs on the UI thread from onProgressUpdate and brings a cell's indicators and cached
        // cover in line with its measured progress.
        final CatalogID catalogID = holder.catalogID;

        if ( holder.isDownloaderRunning )
            holder.indeterminate.setVisibility( View.VISIBLE );
        else
            holder.indeterminate.setVisibility( View.GONE );

        // Below the catalog's total size the cell shows a progress bar; once complete, a
        // blacked-out cover is replaced.
        if ( holder.progressInBytes < catalogID.getBytes() )
        {
            if ( !holder.blackedOutDrawn )
            {
                /*
                 * If the cache was containing a version of the bitmap which are not fully downloaded, the bitmap
                 * will be removed to make sure the bitmap will be updated according to the current state of the item.
                 */
                libraryItemAdapter.deleteCache( holder.position );
            }
            // With bytes_in_megabyte of 1,048,576, progress of 5,242,880 bytes shows as 5.0 MB.
            int megabytes = getResources().getInteger( R.integer.bytes_in_megabyte );
            final float downloadedMB = (float) (holder.progressInBytes) / megabytes;
            final float totalMB = (float) catalogID.getBytes() / megabytes;
            // Posted so the view changes run after the current UI message.
            getHandler().post( new Runnable()
            {
                @Override
                public void run()
                {
                    holder.progressBar.setVisibility( View.VISIBLE );
                    // The bar's maximum is the catalog's total bytes, so progress and maximum
                    // share units.
                    holder.progressBar.setMax( catalogID.getBytes() );
                    holder.progressBar.setProgress( holder.progressInBytes );

                    holder.progress.setVisibility( View.VISIBLE );
                    holder.progress.setText( getString( R.string.downloading_catalog_progress_lib, downloadedMB, totalMB ) );
                }
            } );
        }
        else if ( holder.blackedOutDrawn )
        {
            // A completed catalog still showing its blacked-out cover loses the cache entry and
            // its bars, so the next pass draws the full cover.
            libraryItemAdapter.deleteCache( holder.position );

            getHandler().post( new Runnable()
            {
                @Override
                public void run()
                {
                    holder.progressBar.setVisibility( View.GONE );
                    holder.progress.setVisibility( View.GONE );
                }
            } );
        }
    }

    /**
     * Shows/hides Cancel download or Continue download items in context menu depending on catalogs state.
     * 
     * @param pauseItem
     *            - cancel download context menu item.
     * @param continueItem
     *            - continue download context menu item.
     * @param position
     *            - position of selected item.
     */
    private void showHideMenuItems( MenuItem pauseItem, MenuItem continueItem, int position )
    {
        // Pause is offered while a download task runs, continue while the last page is missing and
        // none runs, and neither once the last page exists.
        final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem( position );
        boolean isLastPageDownloaded = catalogID.checkPageExists( getApplicationContext(), catalogID.getPages(), Screen.getThumbnailKind( getResources() ) );
        // The client's state is checked first, so a running download shows pause even when pages
        // are missing.
        if ( client != null && client.isConnected() && client.isDownloaderTaskRunning( catalogID ) )
        {
            continueItem.setVisible( false );
            pauseItem.setVisible( true );
        }
        else if ( !isLastPageDownloaded )
        {
            pauseItem.setVisible( false );
            continueItem.setVisible( true );
        }
        else
        {
            pauseItem.setVisible( false );
            continueItem.setVisible( false );
        }
    }

    /*
     * Global helper methods
     */

    public static Intent getLibraryActivityIntent( Activity activity, boolean showNoNetworkMessage )
    {
        // The no-network flag travels in shared preferences rather than as an intent extra;
        // onCreate reads it and resets it to false.
        final SharedPreferences sharedPreferences = activity.getSharedPreferences( "reader_preferences", MODE_PRIVATE );
        final Intent libraryActivityIntent = new Intent( activity, LibraryActivity.class );

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean( "show_no_network_key", showNoNetworkMessage );
        editor.commit();

        return libraryActivityIntent;
    }

    /**
     * Opens the library activity.
     * 
     * @param activity
     *            - Activity which starts the library activity.
     * @param showNoNetworkMessage
     *            - True to show a no network toast, false to suppress it.
     * @param flags
     *            - flags of intent, which determine context of running this activity. If value is equal to -1, then no flag for the intent
     *            would be set.
     */
    public static void startLibraryActivity( Activity activity, boolean showNoNetworkMessage, int flags )
    {
        final Intent intent = getLibraryActivityIntent( activity, showNoNetworkMessage );
        // -1 means no extra intent flags are added.
        if ( flags != -1 )
            intent.addFlags( flags );
        activity.startActivity( intent );
    }

    /**
     * Opens the library activity.
     * 
     * @param activity
     *            - Activity which starts the library activity.
     * @param showNoNetworkMessage
     *            - True to show a no network toast, false to suppress it.
     */
    public static void startLibraryActivity( Activity activity, boolean showNoNetworkMessage )
    {
        // Starts the library without extra intent flags.
        final Intent intent = getLibraryActivityIntent( activity, showNoNetworkMessage );
        activity.startActivity( intent );
    }

}
