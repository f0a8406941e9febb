/*
 * Shows the catalogs stored on the device in a grid and lets the user open, resume, pause and
 * delete them. onCreate reads the catalogs from the database on a worker thread, builds the
 * adapter and posts ItemsReady, which attaches it to the grid on the UI thread. Between onResume
 * and onPause a BackgroundStateUpdateTask polls the visible cells for download progress, and the
 * download client is bound under clientLock. Front-page thumbnails are drawn by PostUpdateThread,
 * scheduled through scrollHandler after touches and flings. In edit mode, tapped positions collect
 * in itemsForDelete and are deleted on a worker thread after a confirmation dialog, and then the
 * adapter is updated on the UI thread.
 */
package no.lanbefen.areader;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.RemoveCatalogDownloadNotification;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.network.ScrollHandler;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.network.DownloadUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;
import com.velrotor.reader.view.images.LibraryHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.lanbefen.areader.view.adapters.LibraryItemAdapter;

/**
 * The activity passes itself as the message object of MESSAGE_UPDATE_PAGES, and postUpdate starts
 * the thread that draws front pages.
 */
public class LibraryActivity extends RechargeAbstractServerActivity implements PostUpdater {
    public static final String TAG = LibraryActivity.class.toString();
    /**
     * The same code is used to send and to remove pending refresh messages, so removing before
     * sending leaves at most one refresh queued.
     */
    private static final int MESSAGE_UPDATE_PAGES = 1;
    /**
     * Ordering clause handed to the database query so that catalogs come out newest published
     * first.
     */
    private static final String ORDER_BY_PUBLISHED_DESC = "published DESC";
    private LibraryItemAdapter libraryItemAdapter = null;
    /**
     * The list handed to the adapter; it is filled by the worker thread started in onCreate before
     * the adapter is built.
     */
    private final List<CatalogID> catalogIDs = new ArrayList<CatalogID>();
    private GridView gv;
    /**
     * Volatile because it is assigned on a connect thread and read without the lock by
     * showHideMenuItems and the background progress task.
     */
    private volatile CatalogDownloaderClient client = null;
    /**
     * Guards client and clientWanted together, so a connect finishing late and an onPause cannot
     * miss each other.
     */
    private final Object clientLock = new Object();
    /**
     * True from onResume until onPause; a connect that finishes after onPause sees false and
     * unbinds at once.
     */
    private boolean clientWanted = false;
    private AsyncTask<Void, LibraryHolder, Void> backgroundStateUpdateTask;
    private int mScrollState; // The last sate (idle, touch scroll, or fling) of the scroll
    /**
     * Written by FingerTracker on every touch event and read by PostUpdateThread to stop drawing
     * while a finger is down.
     */
    private boolean fingerUp = true;
    private Storage storage;
    private Bitmaps thumbnailKind;
    /**
     * Read from resources; used as the grid column width and as the target size when thumbnails
     * are scaled.
     */
    private int pageSize;
    /**
     * A value of -1 means the count is not known, and getNumberOfColumns then calculates it again.
     */
    private int numColumns;
    /**
     * Keeps the storage-write error toast to a single showing per activity instance, however many
     * thumbnail downloads fail.
     */
    private boolean hasShownStorageError = false;
    private ScrollHandler scrollHandler;
    /**
     * Kept so that postUpdate can skip starting a second drawing thread while one is still alive.
     */
    private Thread postUpdateThread = null;
    /**
     * The grid cell highlighted while its context menu is open; cleared when the menu closes or
     * another cell is long-pressed.
     */
    private View markedView;
    /**
     * Set through setSpinnerState; while true, deleteClickedCatalogs ignores further delete
     * requests.
     */
    private boolean lockInterface = false;
    private boolean isEditingState = false;
    /**
     * Adapter positions chosen for deletion. The same list is handed to the adapter so it can draw
     * the selection marks.
     */
    private List<Integer> itemsForDelete = new ArrayList<Integer>();
    private MenuItem searchItem;
    private MenuItem cancelItem;
    private MenuItem deleteAllItem;
    private MenuItem editItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the progress spinner in the
        // title cannot be shown.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.library_view);
        Compatibility.get().setupActionBar(this, getString(R.string.library));
        ActivityUtility.addIndeterminateProgress(this);
        ActivityUtility.setProgressBarVisibility(this, true);
        thumbnailKind = Screen.getThumbnailKind(getResources());
        pageSize = getResources().getInteger(R.integer.page_size);
        gv = (GridView) findViewById(R.id.library_grid);
        // Column width equals the page size, so the number of columns follows from the screen
        // width.
        gv.setColumnWidth(pageSize);
        gv.setOnItemClickListener(new OnCatalogItemClickListener());
        gv.setOnTouchListener(new FingerTracker());
        gv.setOnScrollListener(new LibraryScrollManager());
        registerForContextMenu(gv);
        numColumns = calculateNumberOfColumns(); // gv.getNumColumns() requires api level 11
        storage = Storage.getStorage(getApplicationContext());
        // One-shot flag: getLibraryActivityIntent writes it, and here it is read and reset to
        // false, so the no-network toast shows once per request.
        final SharedPreferences preferences = getSharedPreferences("reader_preferences", MODE_PRIVATE);
        boolean showNoNetwork = preferences.getBoolean("show_no_network_key", false);
        if (showNoNetwork) {
            ReaderExceptionHandler.setExceptionHandler(getApplicationContext());
            showNoNetworkToast();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("show_no_network_key", false);
            editor.commit();
        }

        // Get the catalogIDs from the DB and notifies the activity when done
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that the list holds only what this read returns.
                catalogIDs.clear();
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(LibraryActivity.this.getApplicationContext());
                List<CatalogID> storedCatalogIDs = databaseHelper.getCatalogs(null, ORDER_BY_PUBLISHED_DESC, null);
                // null when the database could not be read; the library then shows no catalogs.
                if (storedCatalogIDs != null) {
                    catalogIDs.addAll(storedCatalogIDs);
                }
                // The adapter is built off the UI thread but attached to the grid only in
                // ItemsReady, which runs on the UI thread.
                libraryItemAdapter = new LibraryItemAdapter(LibraryActivity.this, catalogIDs);
                getHandler().post(new ItemsReady());
            }
        }).start();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Handing the selection to the adapter again and invalidating redraws every cell with the
        // current delete marks after the configuration change.
        super.onConfigurationChanged(newConfig);
        // The adapter exists only once the catalogs have been read from the database.
        if (libraryItemAdapter != null) {
            libraryItemAdapter.setItemsForDelete(itemsForDelete);
            libraryItemAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh task is made on each resume, since an AsyncTask instance can be executed only
        // once and onPause cancels the previous one.
        backgroundStateUpdateTask = new BackgroundStateUpdateTask();
        Thread adapterLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                Compatibility.get().startTask(backgroundStateUpdateTask);
            }
        });
        adapterLoader.start();
        // Set before the connect thread starts, so the thread sees that the client is wanted.
        synchronized (clientLock) {
            clientWanted = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If a client already exists it is only rebound, and only while still wanted,
                // instead of connecting again.
                synchronized (clientLock) {
                    if (client != null) {
                        if (clientWanted) {
                            client.doBindService();
                        }
                        return;
                    }
                }
                // The connect runs outside the lock because it may block; only the assignment and
                // the wanted check are done under the lock.
                CatalogDownloaderClient newClient = Client.connectToClient(LibraryActivity.this);
                synchronized (clientLock) {
                    client = newClient;
                    // onPause ran while this connect was in progress, so the new binding is
                    // released at once.
                    if (!clientWanted && newClient != null) {
                        newClient.doUnbindService();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated on every start; postUpdateLibraryPages and the scroll listener send their
        // refresh messages through it.
        scrollHandler = new ScrollHandler(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unbinds the client and cancels the progress task, so no polling runs while the activity
        // is hidden.
        stopRunningThreads();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The library entry is disabled because the user is already in the library.
        MenuItem menuItem = menu.findItem(R.id.menu_library);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }

        searchItem = menu.findItem(R.id.menu_search_articles);
        // Search is offered only when catalogs carry XML content.
        final boolean hasXML = getResources().getBoolean(R.bool.catalog_has_xml);
        if (hasXML && searchItem != null) {
            searchItem.setEnabled(true);
            searchItem.setVisible(true);
        }

        final boolean supportSearchManager = Compatibility.get().supportSearchManager();
        // The searchable configuration is attached only when the platform supports it and the
        // action view really is a SearchView; otherwise selecting the item goes through
        // startSearch.
        if (supportSearchManager && hasXML && searchItem != null && searchItem.getActionView() instanceof SearchView) {
            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // Edit, cancel and delete-all items are kept in fields so configureEditingButtons and
        // setReadingState can change them later.
        editItem = menu.findItem(R.id.menu_edit);
        if (editItem != null) {
            editItem.setEnabled(true);
            editItem.setVisible(true);
        }
        cancelItem = menu.findItem(R.id.menu_cancel);
        if (cancelItem != null) {
            cancelItem.setOnMenuItemClickListener(getCancelClickListener());
        }
        deleteAllItem = menu.findItem(R.id.menu_delete_all);
        if (deleteAllItem != null) {
            deleteAllItem.setOnMenuItemClickListener(getDeleteAllClickListener());
        }

        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        boolean returnValue = true;
        // The superclass gets the first chance at the item; only items it does not handle are
        // dispatched here.
        if (!super.onMenuItemSelected(featureID, item)) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_kiosk) {
                checkForNetworkAndStartKiosk();
            } else if (itemId == R.id.menu_search_articles) {
                startSearch(item);
            } else if (itemId == R.id.menu_edit) {
                startEditing(item);
            } else if (itemId == R.id.menu_cancel) {
                cancelItemsEditing();
            } else if (itemId == R.id.menu_delete_all) {
                // Marks every enabled position before asking, so confirming deletes them all and
                // cancelling clears them again.
                pickAllCatalogsToDelete();
                showConfirmationDialog(R.string.confirm_delete_all_catalogs);
            } else {
                // Anything else is passed to the context-menu handler.
                returnValue = onContextItemSelected(item);
            }
        }
        return returnValue;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_context_menu, menu);
        // The cast holds because the menu is registered on the GridView, an AdapterView, which
        // supplies AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Moves the highlight from the previously pressed cell to the one this menu belongs to.
        clearSelectedView(markedView);
        markedView = info.targetView;
        setViewClicked(markedView);
        MenuItem continueMenuItem = menu.findItem(R.id.context_continue);
        MenuItem cancelMenuItem = menu.findItem(R.id.context_pause);
        // The pause item is passed as the first argument and the continue item as the second,
        // matching the pause and cancel parameters of showHideMenuItems.
        showHideMenuItems(cancelMenuItem, continueMenuItem, position);
    }

    private void showConfirmationDialog(final int dialogCaption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back, so every path ends by leaving edit mode
        // through one of the two buttons.
        builder.setMessage(dialogCaption)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion runs on a worker thread, so edit mode is left at once while the
                        // spinner shows until the deletion finishes.
                        deleteSelectedCatalogs();
                        setReadingState();
                        dialog.cancel();

                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling throws away the whole selection, not just this request.
                        dialog.cancel();
                        cancelItemsEditing();
                        setReadingState();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The menu info comes from the item, because it carries the grid position the menu was
        // opened for.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        if (itemId == R.id.context_continue) {
            if (libraryItemAdapter != null) {
                CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(info.position);
                // Runs on its own thread because ContinueDownload connects to the download client
                // and may wait for it.
                new Thread(new ContinueDownload(this, catalogID)).start();
            }
        } else if (itemId == R.id.context_delete) {
            // A position is added once only, so it is not deleted twice when it was already
            // selected in edit mode.
            if (!itemsForDelete.contains(info.position)) {
                itemsForDelete.add(info.position);
            }
            showConfirmationDialog(R.string.confirm_delete_selected_catalogs);
        } else if (itemId == R.id.context_pause) {
            pauseClickedCatalog(info.position);
        } else if (itemId == R.id.context_show) {
            startSpreadActivity(info.position);
        } else if (itemId == R.id.context_cancel) {
            // Closing the menu also triggers onContextMenuClosed, which clears the highlight.
            closeContextMenu();
        } else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Removes the highlight before the menu finishes closing, whichever item was chosen.
        clearSelectedView(markedView);
        super.onContextMenuClosed(menu);
    }

    public void startEditing(MenuItem item) {
        // A second press of the edit item acts as delete: it asks for confirmation only when
        // something is selected and otherwise does nothing.
        if (isEditingState) {
            if (!itemsForDelete.isEmpty()) {
                showConfirmationDialog(R.string.confirm_delete_selected_catalogs);
            }
        } else {
            isEditingState = true;
            // Icon and title change so the same item now reads as the delete action.
            item.setIcon(R.drawable.red_library_background);
            item.setTitle(R.string.delete_catalog);
            Compatibility.get().setupActionBar(
                    LibraryActivity.this,
                    getString(R.string.select_catalogs_to_delete)
            );
            configureEditingButtons(isEditingState);
        }
    }

    private void configureEditingButtons(final boolean showButtons) {
        if (cancelItem != null) {
            cancelItem.setEnabled(showButtons);
            cancelItem.setVisible(showButtons);
        }

        if (deleteAllItem != null) {
            deleteAllItem.setEnabled(showButtons);
            deleteAllItem.setVisible(showButtons);
        }

        // Search is shown only outside edit mode, opposite to the cancel and delete-all items,
        // and only when catalogs have XML.
        if (searchItem != null) {
            final boolean showSearch = !showButtons && getResources().getBoolean(R.bool.catalog_has_xml);
            searchItem.setEnabled(showSearch);
            searchItem.setVisible(showSearch);
        }
    }

    public MenuItem.OnMenuItemClickListener getCancelClickListener() {
        return new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true marks the click as handled, so it is not also dispatched
                        // through onMenuItemSelected.
                        cancelItemsEditing();
                        return true;
                    }
                };
    }

    private boolean cancelItemsEditing() {
        // Clears the selection and invalidates the adapter so every cell is redrawn without its
        // delete mark.
        itemsForDelete.clear();
        libraryItemAdapter.notifyDataSetInvalidated();
        setReadingState();
        return true;
    }

    public MenuItem.OnMenuItemClickListener getDeleteAllClickListener() {
        return new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        pickAllCatalogsToDelete();
                        showConfirmationDialog(R.string.confirm_delete_all_catalogs);
                        return true;
                    }
                };
    }

    private void setReadingState() {
        // Restores the edit item's title and icon and the action-bar title, then hides the
        // edit-mode buttons.
        isEditingState = false;
        if (editItem != null) {
            editItem.setTitle(R.string.edit_catalog);
            editItem.setIcon(null);
        }
        Compatibility.get().setupActionBar(
                LibraryActivity.this,
                getString(R.string.library)
        );
        configureEditingButtons(isEditingState);
    }

    private void deleteSelectedCatalogs() {
        // Sorted into descending order so that removing positions one by one never shifts one
        // still to come: for [1, 4] the order becomes [4, 1], and after removing 4, position 1
        // still names the same catalog.
        Collections.sort(itemsForDelete);
        Collections.reverse(itemsForDelete);
        deleteClickedCatalogs();
    }

    private void pickAllCatalogsToDelete() {
        itemsForDelete.clear();
        // Positions the adapter reports as disabled are not selected.
        for (int i = 0; i < libraryItemAdapter.getCount(); i++) {
            if (libraryItemAdapter.isEnabled(i)) {
                itemsForDelete.add(i);
            }
        }
        libraryItemAdapter.setItemsForDelete(itemsForDelete);
        libraryItemAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void setSpinnerState(final boolean state) {
        // The spinner and the interface lock always change together, so deletes are refused
        // exactly while the spinner shows.
        ActivityUtility.setProgressBarVisibility(this, state);
        lockInterface = state;
    }

    @Override
    public void startSearch(MenuItem item) {
        // Delegates to Activity.startSearch with no initial query and no global search.
        startSearch(null, false, null, false);
    }

    public int getPageWidth() {
        return pageSize;
    }

    public int getScrollState() {
        return mScrollState;
    }

    public boolean isFingerUp() {
        return fingerUp;
    }

    /**
     * If a file is not found, we fetch it online but return null. Furthermore,
     * we remove the file fetched, if a <code>null</code> reference is seen.
     */
    public Bitmap getFrontPage(CatalogID catalogID) {
        final Context context = getApplicationContext();
        // Page 1 at the screen's thumbnail kind serves as the catalog's front page.
        final String imageFilename = catalogID.getLocalFileLocation(context, thumbnailKind, 1);
        Bitmap b;
        // A missing thumbnail is downloaded on a worker thread and null is returned now; a later
        // refresh finds the written file.
        if (!storage.doesFileExists(imageFilename)) {
            // fetch image online
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String imageUrl = catalogID.getOnlineFileLocation(context, thumbnailKind, 1);
                    final InputStream is = storage.writeFileAndLoad(imageUrl, imageFilename, false);
                    try {
                        if (is != null) {
                            // The stream is only needed to make the file get written, so it is
                            // closed straight away.
                            is.close();
                        } else {
                            // A null stream means the write failed; the flag keeps the toast to
                            // one per activity instance.
                            if (!hasShownStorageError) {
                                getHandler().post(
                                        new UIHelper.DisplayToast(LibraryActivity.this,
                                                LibraryActivity.this.getString(R.string.error_writing_data_to_storage),
                                                Toast.LENGTH_LONG));
                                hasShownStorageError = true;
                            }
                        }
                    } catch (IOException e) {
                        Log.w(TAG, getApplicationContext().getString(R.string.log_warn_closing_stream));
                    }
                }
            }).start();
            b = null;
        } else {
            boolean debug = context.getResources().getBoolean(R.bool.debug);
            // The file exists, so the stream is read from local storage.
            InputStream in = storage.writeFileAndLoad(imageFilename, debug, catalogID, thumbnailKind, 1);
            // Scaled toward pageSize in RGB_565.
            b = BitmapHelper.loadScaledBitmap(in, context, pageSize, Bitmap.Config.RGB_565, false).get();
            // A file that cannot be decoded is removed, so the next call downloads it again.
            if (b == null) {
                storage.deleteFile(imageFilename);
            }
        }
        return b;
    }

    public int getNumberOfColumns() {
        // Falls back to a fresh calculation while the cached count is still unknown.
        return (numColumns == -1 ? calculateNumberOfColumns() : numColumns);
    }

    private void showNoNetworkToast() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
    }

    private void checkForNetworkAndStartKiosk() {
        if (!NetworksUtility.isNetworkAvailable(this)) {
            Log.d(TAG, getString(R.string.no_network));
            showNoNetworkToast();
        } else {
            // CLEAR_TOP with SINGLE_TOP brings back an existing kiosk instance instead of stacking
            // a new one.
            KioskActivity.startKioskActivity(this, null, false, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    private void stopRunningThreads() {
        synchronized (clientLock) {
            // Cleared under the lock so that a connect still in progress sees it and unbinds by
            // itself.
            clientWanted = false;
            if (client != null) {
                client.doUnbindService();
            }
        }
        if (backgroundStateUpdateTask != null && !backgroundStateUpdateTask.isCancelled()) {
            // cancel(true) asks the task to stop; its loop checks isCancelled after each pass and
            // returns.
            backgroundStateUpdateTask.cancel(true);
        }
    }

    private int calculateNumberOfColumns() {
        int numColumns;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            numColumns = gv.getNumColumns();
        } else {
            int offset = getResources().getInteger(R.integer.library_offset);
            // Before Honeycomb the count is derived from the screen: for a width of 800, an offset
            // of 20 and a page size of 150, (800 - 40) / 150 = 5.07, which becomes 5.
            numColumns = (int) (((float) getDisplayMetrics().widthPixels - (offset * 2)) / pageSize);
        }
        return numColumns;
    }

    private void deleteClickedCatalogs() {
        // While a deletion is running the interface is locked and this request is dropped.
        if (!lockInterface) {
            setSpinnerState(true);
            Thread deleteTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Iterates over a copy made when the thread starts, so later changes to
                    // itemsForDelete do not affect the loop.
                    for (Integer number : new ArrayList<Integer>(itemsForDelete)) {
                        final int itemIndex = number.intValue();
                        final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(itemIndex);
                        // The download notification is removed for every selected position, also
                        // those the adapter reports disabled.
                        new RemoveCatalogDownloadNotification(LibraryActivity.this, catalogID).run();
                        // Only enabled positions are deleted from storage; a failed deletion is
                        // only logged.
                        if (libraryItemAdapter.isEnabled(itemIndex)) {
                            if (!CatalogID.deleteCatalog(getApplicationContext(), client, catalogID)) {
                                getHandler().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, getApplicationContext()
                                                        .getString(R.string.error_deleting_catalog, catalogID.getTitle()));
                                            }
                                        });
                            }
                        }
                    }
                    // Once every catalog is handled, the adapter is updated and the spinner hidden
                    // on the UI thread.
                    getHandler().post(new NotifyViewAboutDeletedingAllCatalogs(LibraryActivity.this));
                }
            });
            deleteTask.start();
        }
    }

    private void startSpreadActivity(int position) {
        CatalogID clickedCatalogID = (CatalogID) libraryItemAdapter.getItem(position);
        if (clickedCatalogID != null) {
            DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
            // Reads the catalog from the database again by customer and catalog, so the reader
            // gets the stored state rather than the adapter's copy.
            CatalogID catalogID = helper.getCatalog(clickedCatalogID.getCustomer(), clickedCatalogID.getCatalog());
            // Polling and the client binding stop before the reader opens.
            stopRunningThreads();
            Log.d(TAG, getString(R.string.log_debug_starting_spread, clickedCatalogID.getPayload(), position, catalogID.getPayload()));
            SpreadActivity.startSpreadViewActivity(this, catalogID, -1, ActivityUtility.ActivityAction.KEEP_RUNNING);
        }
    }

    private void pauseClickedCatalog(int position) {
        final CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(position);
        Thread cancelTask = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, getString(R.string.log_debug_pause_download, catalogID));
                // Cancelling talks to the download service, so it runs off the UI thread, and the
                // toast is posted back afterwards.
                client.cancelDownloadCatalogIDTask(catalogID);
                getHandler().post(new ShowCancelToast());
            }
        });
        cancelTask.start();
    }

    private void clearSelectedView(View view) {
        if (view != null) {
            // The adapter keeps a LibraryHolder as each cell's tag, which gives access to the
            // cell's layout.
            LibraryHolder holder = (LibraryHolder) view.getTag();
            holder.relativeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void setViewClicked(View view) {
        LibraryHolder holder = (LibraryHolder) view.getTag();
        holder.relativeLayout.setBackgroundColor(getResources().getColor(R.color.selected));
    }

    private void postUpdateLibraryPages() {
        Message message = scrollHandler.obtainMessage(MESSAGE_UPDATE_PAGES, this);
        // Replacing any pending message with one delayed by delay_medium means a burst of calls
        // leads to one refresh after the last of them.
        scrollHandler.removeMessages(MESSAGE_UPDATE_PAGES);
        scrollHandler.sendMessageDelayed(message, getResources().getInteger(R.integer.delay_medium));
    }

    @Override
    public void postUpdate() {
        // At most one drawing thread is alive; calls made while it runs are dropped.
        if (postUpdateThread == null || !postUpdateThread.isAlive()) {
            postUpdateThread = new Thread(new PostUpdateThread(this));
            postUpdateThread.start();
        }
    }

    private void updateProgress(final LibraryHolder holder) {
        final CatalogID catalogID = holder.catalogID;
        // The indeterminate spinner shows only while the client reports a running task for this
        // catalog.
        if (holder.isDownloaderRunning) {
            holder.indeterminate.setVisibility(View.VISIBLE);
        } else {
            holder.indeterminate.setVisibility(View.GONE);
        }
        // An incomplete catalog whose plain front page is still shown loses its cached bitmap, so
        // the next refresh draws it blacked out.
        if (holder.progressInBytes < catalogID.getBytes()) {
            if (!holder.blackedOutDrawn) {
                libraryItemAdapter.deleteCache(holder.position);
            }
            int multiplier = getResources().getInteger(R.integer.bytes_in_megabyte);
            // Byte counts are divided by the configured bytes-per-megabyte value to give the
            // megabyte figures in the progress text.
            final float downloadedMB = (float) holder.progressInBytes / (float) multiplier;
            final float totalMB = (float) catalogID.getBytes() / (float) multiplier;
            getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressBar.setMax(catalogID.getBytes());
                            holder.progressBar.setProgress(holder.progressInBytes);
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.progress.setText(getString(R.string.downloading_catalog_progress_lib, downloadedMB, totalMB));
                        }
                    });
        } else if (holder.blackedOutDrawn) { // we have finished downloaded this issue, but still has a blackout front page
            // draw a new frontpage
            libraryItemAdapter.deleteCache(holder.position);
            // Progress widgets are hidden once the download is complete.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showHideMenuItems(MenuItem pause, MenuItem cancel, int position) {
        CatalogID catalogID = (CatalogID) libraryItemAdapter.getItem(position);
        // The last page counts as present when its thumbnail file exists; this decides whether
        // continue is offered.
        boolean isLastPageDownloaded = catalogID.checkPageExists(getApplicationContext(), catalogID.getPages(), Screen.getThumbnailKind(getResources()));
        // A running download shows pause; an incomplete catalog with no running task shows
        // continue; a finished one shows neither.
        if (client != null && client.isConnected() && client.isDownloaderTaskRunning(catalogID)) {
            cancel.setVisible(false);
            pause.setVisible(true);
        } else if (!isLastPageDownloaded) {
            pause.setVisible(false);
            cancel.setVisible(true);
        } else {
            pause.setVisible(false);
            cancel.setVisible(false);
        }
    }

    public static Intent getLibraryActivityIntent(final Activity activity, final boolean showNoNetworkMessage) {
        SharedPreferences preferences = activity.getSharedPreferences("reader_preferences", MODE_PRIVATE);
        Intent intent = new Intent(activity, LibraryActivity.class);
        SharedPreferences.Editor editor = preferences.edit();
        // The flag travels through preferences rather than the intent, and commit writes it
        // synchronously, before the activity is started.
        editor.putBoolean("show_no_network_key", showNoNetworkMessage);
        editor.commit();
        return intent;
    }

    public static void startLibraryActivity(final Activity activity, final boolean showNoNetworkMessage, int flags) {
        Intent intent = getLibraryActivityIntent(activity, showNoNetworkMessage);
        // -1 means that no extra flags are added to the intent.
        if (flags != -1) {
            intent.addFlags(flags);
        }
        activity.startActivity(intent);
    }

    public static void startLibraryActivity(final Activity activity, final boolean showNoNetworkMessage) {
        Intent intent = getLibraryActivityIntent(activity, showNoNetworkMessage);
        activity.startActivity(intent);
    }

    private static final class ContinueDownload implements Runnable {

        /**
         * A soft reference, so the runnable does nothing once the activity has been collected.
         */
        private final SoftReference<LibraryActivity> libraryActivitySoftReference;
        private final CatalogID catalogID;

        private ContinueDownload(LibraryActivity libraryActivity, CatalogID catalogID) {
            libraryActivitySoftReference = new SoftReference<LibraryActivity>(libraryActivity);
            this.catalogID = catalogID;
        }

        @Override
        public void run() {
            final LibraryActivity libraryActivity = libraryActivitySoftReference.get();
            if (libraryActivity != null) {
                int longWaitTime = libraryActivity.getResources().getInteger(R.integer.long_wait_time);
                int numberOfActiveDownloads = libraryActivity.getResources().getInteger(R.integer.number_of_active_downloads);
                Client client = Client.connectToClient(libraryActivity, longWaitTime);
                // When the limit of active downloads is reached a toast is shown; if no client
                // could be reached, the download is started anyway.
                if (client != null && client.getRunningTasks() >= numberOfActiveDownloads) {
                    String message = libraryActivity.getString(R.string.max_downloads_already_running, numberOfActiveDownloads);
                    libraryActivity.getHandler().post(new UIHelper.DisplayToast(libraryActivity, message, Toast.LENGTH_LONG));
                } else {
                    try {
                        DownloadUtilities.startDownloadService(libraryActivity, catalogID);
                    } catch (IOException e) {
                        Log.w(TAG, libraryActivity.getString(R.string.log_error_downloading_content), e);
                    }
                }
            }
        }
    }

    private class ItemsReady implements Runnable {
        @Override
        public void run() {
            // Attaching the adapter and hiding the spinner happen together on the UI thread once
            // the database read is done.
            gv.setAdapter(libraryItemAdapter);
            setSpinnerState(false);
        }
    }

    private class LibraryScrollManager implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // This method intentionally left blank
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mScrollState == SCROLL_STATE_FLING && scrollState != SCROLL_STATE_FLING) {
                //  The user has used "fling" to scroll, but the scroll has come to an end.
                //  Add hi-res bitmaps for the current pages in the library.
                Message message = scrollHandler.obtainMessage(MESSAGE_UPDATE_PAGES, LibraryActivity.this);
                scrollHandler.removeMessages(MESSAGE_UPDATE_PAGES);
                scrollHandler.sendMessageDelayed(message, getResources().getInteger(R.integer.delay_medium));
            } else if (scrollState == SCROLL_STATE_FLING) {
                // Disable hiRes bitmaps while user is scrolling.
                scrollHandler.removeMessages(MESSAGE_UPDATE_PAGES);
            }
            // Stored after the comparison so the next call can tell when a fling has ended.
            mScrollState = scrollState;
        }
    }

    private class FingerTracker implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            // Any action other than up or cancel, such as down or move, means a finger is on the
            // screen.
            fingerUp = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);

            // The finger was lifted and no fling is running: refresh the visible pages.
            if (fingerUp && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                postUpdateLibraryPages();
            }
            // Returning false lets the grid handle the touch itself, so scrolling and clicks still
            // work.
            return false;
        }
    }

    private class BackgroundStateUpdateTask extends AsyncTask<Void, LibraryHolder, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final int THREAD_SLEEP = getResources().getInteger(R.integer.thread_sleep_very_long);
            // Each pass refreshes the progress of every visible cell and schedules a page refresh,
            // until the task is cancelled.
            while (true) {
                int count = gv.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = gv.getChildAt(i);
                    calculateViewProgress(view);
                }
                postUpdateLibraryPages();

                // HINT: interrupt if appropriate
                if (isCancelled()) {
                    return null;
                }

                // Pause between updates to keep the UI thread as smooth as possible.
                ThreadUtilities.sleep(getApplicationContext(), TAG, getResources().getBoolean(R.bool.debug), THREAD_SLEEP);
            }
        }

        @Override
        public void onProgressUpdate(LibraryHolder... holders) {
            // Called on the UI thread for each holder passed to publishProgress.
            updateProgress(holders[0]);
        }

        private void calculateViewProgress(View view) {
            if ((view != null) && (view.getTag() != null)) {
                LibraryHolder holder = (LibraryHolder) view.getTag();
                if (libraryItemAdapter.getItemViewType(holder.position) == LibraryItemAdapter.LIBRARY_ITEM) {
                    CatalogID catalogID = holder.catalogID;
                    int files = catalogID.getNumberOfDownloadedFiles(getApplicationContext());
                    int filePerPage = catalogID.getNumberOfFilesPerPage(getApplicationContext());
                    // Without a running task, progress is estimated from downloaded files:
                    // 10,000,000 bytes over 20 pages of 2 files gives 250,000 per file, so 10
                    // files report 2,500,000; when every file is present the full size is used.
                    if (catalogID.getPages() * filePerPage != files) {
                        holder.progressInBytes = ((int) ((float) catalogID.getBytes() / (float) (catalogID.getPages() * filePerPage))) * files;
                    } else {
                        holder.progressInBytes = catalogID.getBytes();
                    }
                    // A running task's live byte count replaces the estimate while the catalog is
                    // incomplete.
                    if (holder.progressInBytes < catalogID.getBytes() && client != null
                            && client.isConnected() && client.isDownloaderTaskRunning(catalogID)) {
                        holder.progressInBytes = client.getDownloaderTaskProgress(catalogID);
                        holder.isDownloaderRunning = true;
                    } else {
                        holder.isDownloaderRunning = false;
                    }
                    // Sent to onProgressUpdate, which runs updateProgress on the UI thread.
                    publishProgress(holder);
                }
            }
        }
    }

    private static class PostUpdateThread implements Runnable {
        private final SoftReference<LibraryActivity> activityReference;

        public PostUpdateThread(LibraryActivity libraryActivity) {
            activityReference = new SoftReference<LibraryActivity>(libraryActivity);
        }

        @Override
        public void run() {
            final LibraryActivity activity = activityReference.get();
            if (activity != null) {

                final GridView gv = activity.gv;
                final LibraryItemAdapter libraryItemAdapter = activity.libraryItemAdapter;
                final Handler handler = activity.getHandler();
                // The loop runs up to the adapter count, but getChildAt returns only cells on
                // screen; other indexes give null and are skipped.
                int count = gv.getCount();
                for (int i = 0; i < count; i++) {
                    // A finger on the screen or a running fling stops the pass, and a new refresh
                    // is scheduled for later.
                    if (activity.isFingerUp() && activity.mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        View view = gv.getChildAt(i);
                        if ((view != null) && (view.getTag() != null)) {
                            final LibraryHolder holder = (LibraryHolder) view.getTag();
                            if (activity.libraryItemAdapter.getItemViewType(holder.position) == LibraryItemAdapter.LIBRARY_ITEM) {
                                final Bitmap frontPage;
                                final Bitmap page = libraryItemAdapter.getCachedBitmap(holder.position);
                                final boolean notDone = holder.progressInBytes < holder.catalogID.getBytes();
                                // Without a cached bitmap the front page is loaded, which may
                                // return null while a download is still pending.
                                if (page == null) {
                                    frontPage = activity.getFrontPage(holder.catalogID);
                                    if (frontPage == null) {
                                        // HINT: we really need to do more here than just writing an error message to the log,
                                        // but at this point we don't know what.
                                        Log.e(TAG, activity.getString(R.string.log_error_frontpage_is_null));
                                    } else if (notDone) {
                                        // Incomplete catalogs are passed to createBlackedOutBitmap
                                        // and kept out of the cache, so the page is loaded again
                                        // once the download completes.
                                        BitmapHelper.createBlackedOutBitmap(frontPage);
                                    } else {
                                        libraryItemAdapter.putCachedBitmap(holder.position, frontPage);
                                    }
                                } else {
                                    frontPage = page;
                                }
                                if (frontPage != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.imageView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                                                    holder.imageView.setImageBitmap(frontPage);
                                                    // Records whether the drawn page belongs to an
                                                    // incomplete catalog, so updateProgress knows to
                                                    // clear the cache when it completes.
                                                    holder.blackedOutDrawn = notDone;
                                                    holder.imageView.invalidate();
                                                    holder.imageDrawn = true;
                                                }
                                            });
                                    boolean debug = activity.getResources().getBoolean(R.bool.debug);
                                    int THREAD_SLEEP = activity.getResources().getInteger(R.integer.thread_sleep_shot);
                                    // A short pause between images keeps the UI thread responsive
                                    // while many cells are posted.
                                    ThreadUtilities.sleep(activity.getApplicationContext(), TAG, debug, THREAD_SLEEP);
                                }
                            }
                        }
                    } else {
                        activity.postUpdateLibraryPages();
                        return;
                    }
                }
            }
        }
    }

    private class ShowCancelToast implements Runnable {
        @Override
        public void run() {
            // Posted to the handler from the pause thread, so the toast is created on the UI
            // thread.
            Toast.makeText(getApplicationContext(), R.string.pause_download, Toast.LENGTH_SHORT).show();
        }
    }

    private class OnCatalogItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap toggles the selection; otherwise it opens the catalog.
            if (isEditingState) {
                pickCatalogForDeleting(view, position);
            } else {
                startSpreadActivity(position);
            }
        }

        /**
         * The position is an Integer, so remove takes the value out of the list and not the
         * element at that index.
         */
        private void pickCatalogForDeleting(View view, Integer position) {
            if (itemsForDelete.contains(position)) {
                itemsForDelete.remove(position);
                libraryItemAdapter.setSelectedForDeleting(view, false);
            } else {
                itemsForDelete.add(position);
                libraryItemAdapter.setSelectedForDeleting(view, true);
            }
        }
    }

    private static class NotifyViewAboutDeletedCatalog implements Runnable {
        private final SoftReference<LibraryActivity> activityReference;
        private final int position;

        public NotifyViewAboutDeletedCatalog(LibraryActivity activity, int position) {
            this.activityReference = new SoftReference<LibraryActivity>(activity);
            this.position = position;
        }

        @Override
        public void run() {
            LibraryActivity activity = this.activityReference.get();
            if (activity != null) {
                // Removes one position from the adapter, redraws the grid and hides the spinner.
                activity.libraryItemAdapter.deleteCatalog(position);
                activity.gv.invalidateViews();
                activity.setSpinnerState(false);
            }
        }
    }

    private class NotifyViewAboutDeletedingAllCatalogs implements Runnable {
        private final SoftReference<LibraryActivity> activityReference;

        public NotifyViewAboutDeletedingAllCatalogs(LibraryActivity activity) {
            this.activityReference = new SoftReference<LibraryActivity>(activity);
        }

        @Override
        public void run() {
            LibraryActivity activity = this.activityReference.get();
            if (activity != null) {
                // The positions arrive in descending order from deleteSelectedCatalogs, so each
                // removal leaves the ones still to come in place.
                for (Integer number : itemsForDelete) {
                    final int position = number.intValue();
                    activity.libraryItemAdapter.deleteCatalog(position);
                }
                // Cleared after removal so the next edit starts with nothing selected.
                itemsForDelete.clear();
                activity.gv.invalidateViews();
                activity.setSpinnerState(false);
            }
        }
    }
}
