/*
 * Shows a gallery of issue covers and turns taps into either opening a downloaded issue or
 * starting its download. onCreate reads intent extras, builds the gallery, sections and RSS
 * fragments, and can start an AsyncTask that caches cover images. Issue lists arrive from intent
 * extras or from AvailableDataDownloader threads, which call weedOutProvisionals to filter and
 * order them and then provisionalsReady to fill the gallery and select a position. Taps run
 * HandleClick on a new thread, which checks local pages and the catalog database, then applies the
 * mobile-network policy read from "reader_preferences" in onResume. Worker threads reach the UI
 * only through getHandler().post.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.ImageViewDialogFragment;
import com.velrotor.reader.fragments.RSSListFragment;
import com.velrotor.reader.fragments.UpdateObserver;
import com.velrotor.reader.fragments.dialogs.MobileNetworkFragmentDialog;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.listener.OnDateChosenListener;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.AvailableDataDownloader;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.CacheManager;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateChooserFactory;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Implements four callback interfaces, so the gallery, the issue-list downloader, the
 * mobile-network dialog and the billing check all report back to this activity.
 */
public class KioskActivity extends AbstractServerActivity implements ImageContainerParent, AvailableDataDownloader.AvailableDataCallBack, MobileNetworkFragmentDialog.MobileNetworkDialogCallback, BillingSupportedCallback {

    /**
     * Class.toString() adds a "class " prefix, so log lines are tagged "class
     * com.velrotor.reader.KioskActivity".
     */
    private final static String TAG = KioskActivity.class.toString();

    /**
     * Set by HandleClick just before it opens an issue or shows the mobile-network dialog, so
     * onPositiveClick knows which issue to download.
     */
    private Provisional clickedProvisional = null;

    /**
     * Typed as Serializable so each entry can go straight into putSerializable in
     * onSaveInstanceState, which locks on this list while it reads it; only Provisional objects
     * are added. The same list object is handed to ImageGalleryFragment.newInstance.
     */
    private final List<Serializable> provisionals = new ArrayList<Serializable>();

    /**
     * Non-null only when onCreate sees writable storage and the "starting" extra. It starts at
     * once or later from provisionalsReady while still PENDING, and onDestroy cancels it.
     */
    private DownloadKioskImagesTask downloader;

    /**
     * Set by the mobile-network dialog through setRemember; when true, either answer is written to
     * preferences by saveDialogChoice.
     */
    private boolean remember = false;
    /**
     * Defaults only: onResume overwrites both from "reader_preferences". On a mobile network
     * HandleClick checks downloadOnMobileNetwork first, so a stored yes skips the dialog even when
     * showDialog is true.
     */
    private boolean showDialog = true;
    private boolean downloadOnMobileNetwork = false;

    /**
     * Mirrors the progress bar state; saved in onSaveInstanceState and read back in handleIntent.
     */
    private boolean showingSpinner = false;

    /**
     * When non-null and non-empty, weedOutProvisionals keeps only issues whose folder id equals
     * this; null or zero length keeps all. currentCustomer takes the customer of the last matching
     * issue and scopes the archive date search.
     */
    private String folderID = null;
    private String currentCustomer = null;

    /**
     * Thumbnail size in pixels from setupCatalogGalleryFragment, reused by the long-click sections
     * dialog.
     */
    private int width;
    private int height;
    /**
     * -1 means nothing to select. Restored from the intent or saved state, then changed by
     * provisionalsReady only when it finds an exact or later date.
     */
    private int selectedPosition = -1;

    /**
     * The gallery is created in every onCreate; sectionFragment stays null on layouts without the
     * sections container.
     */
    private ImageGalleryFragment imageGalleryFragment;
    private ImageViewDialogFragment sectionFragment;

    /**
     * Written by the CheckBillingSupported thread started in each onResume and passed to every
     * download request.
     */
    private boolean billingSupported;
    /**
     * Read in onCreate before the gallery is sized, because it selects both the scale factor and
     * the drawable style.
     */
    private boolean createReflectedBitmaps;

    /**
     * True from loadAvailableData until provisionalsReady runs, so reaching a gallery end cannot
     * start a second load while one is in flight.
     */
    private boolean loadingContent = false;

    /**
     * Deep-link target from the intent; an issue matches by published date or by catalog number as
     * text. Both fields are cleared on the first match, so later lists do not reopen it.
     */
    private String targetProvisional;
    private String targetPage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalyticsUtilities.setupTracker(this.getApplicationContext());

        // Must come before handleIntent, because setSpinnerState looks up the kiosk_progress view
        // in this layout.
        setContentView(R.layout.kiosk_view);

        // On no network this calls finish(), but the rest of onCreate still runs with the field
        // defaults.
        handleIntent(savedInstanceState);

        setupActionBar();

        Resources res = getResources();

        // Set before setupCatalogGalleryFragment, whose scale factor depends on it.
        createReflectedBitmaps = res.getBoolean(R.bool.use_reflections_in_kiosk);

        setupCatalogGalleryFragment(res);

        // Must follow the catalog gallery setup, since it registers an update observer on
        // imageGalleryFragment.
        setupSectionGalleryFragment(res, savedInstanceState);

        setupRssListFragment();

        // Ensure that we won't start to download on an unwritable storage
        final Storage storage = Storage.getStorage(this.getApplicationContext());

        // Runs after handleIntent so folderID is known when the intent's issues are filtered.
        loadProvisionalsFromSavedInstanceState();

        // Downloads run only on writable storage and only when the launching intent set the
        // "starting" extra. toArray() gives the task a snapshot, so the background loop never
        // iterates the live list. With no issues in the intent, provisionalsReady starts it.
        if (storage.isStorageWritable() && getIntent() != null && getIntent().getBooleanExtra("com.velrotor.reader.starting", false)) {
            downloader = new DownloadKioskImagesTask(getApplicationContext());
            if (!provisionals.isEmpty()) {
                Compatibility.get().startTask(downloader, provisionals.toArray());
            }
        } else {
            // When this activity starts no cover download, ReaderExceptionHandler is installed on
            // the application context instead.
            ReaderExceptionHandler.setExceptionHandler(this.getApplicationContext());
        }

        // Null means no region has been stored yet, which is what triggers the region prompt
        // below.
        final String customerPrefix = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("com.velrotor.reader.customer_prefix", null);

        // Check if we need to display the region slider
        if (res.getBoolean(R.bool.use_region_slider) && customerPrefix == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.region_slider_title);
            builder.setMessage(R.string.region_slider_text);

            // OK opens the region chooser first and then dismisses this prompt.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    showRegionChooserDialog();
                    dialog.dismiss();
                }
            });

            // Not cancelable, so the prompt can only be closed through OK, which leads to the
            // region chooser.
            builder.setCancelable(false);

            builder.create().show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the isAdded check keeps the same
        // fragment from being added twice.
        if (!imageGalleryFragment.isAdded()) {
            addGalleryFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, getString(R.string.log_debug_number_provisionals, provisionals.size()));

        // Check if billing is supported
        new Thread(new CheckBillingSupported(this, this)).start();

        final SharedPreferences sharedPreferences = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);

        // Read on every resume, so a choice saved by saveDialogChoice or changed elsewhere applies
        // from the next resume on.
        extractDownloadOptions(sharedPreferences);

        showSpinnerIfDownloading(sharedPreferences);

        // Download options are read before any click uses them. Provisionals from the intent are
        // loaded in onCreate and reloaded here only while the list is empty, and a fetch is
        // triggered only if the list is still empty.
        if (provisionals.isEmpty()) {
            loadProvisionalsFromSavedInstanceState();
        }

        if (provisionals.isEmpty()) {
            triggerProvisionalDownload();
        }
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    /**
     * Fetches the default issue list on a worker thread; results come back through
     * weedOutProvisionals and provisionalsReady, which posts its UI work to the handler.
     */
    public void triggerProvisionalDownload() {
        new Thread(new AvailableDataDownloader(this)).start();
    }

    /**
     * Only disables the menu_kiosk entry when the menu contains it; a menu without that item is
     * left unchanged.
     */
    private void disableKioskMenuItem(Menu menu) {
        MenuItem kioskItem = menu.findItem(R.id.menu_kiosk);

        if (kioskItem != null) {
            kioskItem.setEnabled(false);
        }
    }

    private void showSpinnerIfDownloading(SharedPreferences sharedPreferences) {
        // Only turns the spinner on, either when no issues are loaded or when
        // Provisional.exceedLastDownloadTime says the list is stale; provisionalsReady turns it
        // off.
        if (provisionals.isEmpty() || Provisional.exceedLastDownloadTime(this)) {
            setSpinnerState(true);
        }
    }

    /**
     * Each item is shown only when its resource flag allows it; search appears when either archive
     * or extended search is enabled, and items missing from the menu are skipped.
     */
    private void setupArchiveMenuItem(Menu menu) {
        if (getResources().getBoolean(R.bool.archive_enabled)) {
            MenuItem archiveItem = menu.findItem(R.id.menu_archive);

            if (archiveItem != null) {
                archiveItem.setVisible(true);
                archiveItem.setEnabled(true);
            }
        }

        if (getResources().getBoolean(R.bool.archive_search_enabled) || getResources().getBoolean(R.bool.extended_search_enabled)) {
            MenuItem archiveSearchItem = menu.findItem(R.id.menu_archive_search);

            if (archiveSearchItem != null) {
                archiveSearchItem.setVisible(true);
                archiveSearchItem.setEnabled(true);
            }
        }
    }

    private void extractDownloadOptions(SharedPreferences sharedPreferences) {
        // The current field value is the fallback, so a missing key keeps the previous value
        // (initially: show the dialog, do not download on mobile).
        showDialog = sharedPreferences.getBoolean("see_mobile_network_dialog", showDialog);
        downloadOnMobileNetwork = sharedPreferences.getBoolean("download_on_mobile_network", downloadOnMobileNetwork);
    }

    private void showToastFromBackgroundThread(final int messageID, final int length) {
        // Posting to the handler lets HandleClick and other worker threads show a Toast on the UI
        // thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KioskActivity.this, messageID, length).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            // cancel(true) asks the task to stop; doInBackground checks isCancelled after each
            // cover and still runs its cache cleanup before it returns.
            downloader.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        synchronized (provisionals) {
            for (int i = 0; i < provisionals.size(); i++) {
                // Issues are saved under indexed keys provisional0, provisional1 and so on, inside
                // the same lock as the size check so the count and entries match.
                outState.putSerializable("com.velrotor.reader.provisional" + i, provisionals.get(i));
            }
        }

        outState.putBoolean("com.velrotor.reader.showing_spinner", showingSpinner);

        outState.putInt("com.velrotor.reader.selected_position", imageGalleryFragment.getGallery().getSelectedItemPosition());

        if (sectionFragment != null) {
            // Saved under the unindexed key that setupSectionGalleryFragment reads back on
            // recreation.
            outState.putSerializable("com.velrotor.reader.provisional", sectionFragment.getSelection());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        disableKioskMenuItem(menu);

        setupArchiveMenuItem(menu);

        // Returning true makes the menu appear with the adjustments above.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        // The base class gets the first chance; ids it leaves unhandled are matched here, and
        // anything else falls through to onContextItemSelected, whose result is returned.
        boolean handled = super.onMenuItemSelected(featureID, item);

        if (!handled) {
            handled = true;

            final int itemId = item.getItemId();

            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_archive) {
                showArchiveDateChooserDialog();
            } else if (itemId == R.id.menu_region) {
                showRegionChooserDialog();
            } else if (itemId == R.id.menu_archive_search) {
                SearchActivity.startArchiveSearchActivity(this);
            } else {
                handled = onContextItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void reached(End end, ImageContainer imageContainer) {
        if (getResources().getBoolean(R.bool.archive_enabled) && !loadingContent) {

            Bias bias = Bias.EMPTY;

            if (end == End.START) {
                bias = Bias.FUTURE;
            } else if (end == End.END) {
                bias = Bias.PAST;
            }

            loadAvailableData(null, ((Provisional) imageContainer).getPublished(), bias);
        }
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        final BitmapDrawable drawable;

        // getFraction(id, 1, 1) returns the raw fraction, so a resource of 25% gives 0.25 of the
        // image height for the reflection.
        if (createReflectedBitmaps) {
            float reflectionFraction = getResources().getFraction(R.dimen.kiosk_size_of_reflection, 1, 1);

            try {
                drawable = BitmapHelper.createReflectedBitmap(getResources(), bitmap, reflectionFraction);
            } finally {
                // The source bitmap is recycled in finally, even if the helper throws, so callers
                // must not use it after this call; without reflections it is wrapped and left
                // alive.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        } else {
            drawable = new BitmapDrawable(getResources(), bitmap);
        }

        return drawable;
    }

    @Override
    public void setLayoutParams(View view, ImageContainer imageContainer) {
        // Empty
    }

    @Override
    public void setLayoutParams(View view) {
        // Empty
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
        Log.d(TAG, getString(R.string.log_debug_setting_progress_bar_visible));
        // The spinner is shown on the UI thread before the work moves to a new thread, because
        // HandleClick queries the database and network state.
        setSpinnerState(true);
        new Thread(new HandleClick(imageContainer)).start();
    }

    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
        boolean handled;

        // The sections dialog opens only when the resource allows it and the issue has more than
        // one front page; otherwise false lets the gallery treat it as an ordinary long click.
        if (getResources().getBoolean(R.bool.support_show_sections_in_kiosk_view) && ((Provisional) imageContainer).getFrontPages().length > 1) {
            ImageGalleryDialogFragment.showDialog(this, (Provisional) imageContainer, width, height);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void setSpinnerState(boolean spinnerState) {
        // Touches views, so it must run on the UI thread. It updates both the inline progress bar
        // and the action bar indicator.
        showingSpinner = spinnerState;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.kiosk_progress);

        if (spinnerState) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        } else {
            progressBar.setVisibility(ProgressBar.GONE);
        }

        ActivityUtility.setProgressBarVisibility(this, showingSpinner);
    }

    @Override
    public void provisionalsReady(final List<Provisional> provisionals, final String date) {

        boolean haveIssueOnDate = false;
        // Published values are compared as strings. The loop stops at an exact match; otherwise it
        // keeps the last index that compares greater. With indices 0 and 1 greater than the date
        // and 2 smaller, selectedPosition ends at 1. With an empty date, only an exact match
        // changes the selection.
        for (int i = 0; i < provisionals.size(); i++) {
            Provisional provisional = provisionals.get(i);
            int compare = provisional.getPublished().compareTo(date);
            if (compare == 0) {
                selectedPosition = i;
                haveIssueOnDate = true;
                break;
            } else if (!"".equals(date) && compare > 0) {
                selectedPosition = i;
            }
        }

        // Copied into a new list typed as ImageContainer before it goes to the gallery; selection
        // and spinner changes then go through the handler.
        imageGalleryFragment.addImageContainers(new ArrayList<ImageContainer>(provisionals));

        final boolean noIssue = !haveIssueOnDate;

        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (selectedPosition != -1) {
                    imageGalleryFragment.getGallery().setSelection(selectedPosition);
                }
                setSpinnerState(false);
                // PENDING means onCreate built the task but had no issues to give it, so it starts
                // here with this list. Once it has started the status changes, so later callbacks
                // do not start it again.
                if (downloader != null && downloader.getStatus() == AsyncTask.Status.PENDING) {
                    Compatibility.get().startTask(downloader, provisionals.toArray());
                }
                // Warns only when an explicit date was asked for, no issue matched exactly, and
                // the resource flag enables the warning.
                if (noIssue && !"".equals(date) && getResources().getBoolean(R.bool.archive_search_no_issue_on_date_warning)) { // "No issue on date" notification
                    Toast.makeText(KioskActivity.this, R.string.no_issue_on_date, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Clearing this lets reached() request the next batch.
        loadingContent = false;

        if (targetProvisional != null) {
            for (Provisional provisional : provisionals) {
                if (provisional.getPublished().equals(targetProvisional) || ("" + provisional.getCatalog()).equals(targetProvisional)) {
                    int startingPage = 0;
                    try {
                        // A page that is not a number is logged and stays 0, and HandleClick turns
                        // any value of 0 or less into page 1, so for example "abc" opens page 1.
                        startingPage = Integer.parseInt(targetPage);
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, getString(R.string.log_warn_page_number_not_a_number, targetPage));
                    }

                    targetProvisional = null;
                    targetPage = null;

                    showToastFromBackgroundThread(R.string.attempting_to_download, Toast.LENGTH_SHORT);

                    new Thread(new HandleClick(provisional, startingPage)).start();
                    break;
                }
            }
        }
    }

    @Override
    public void weedOutProvisionals(List<Provisional> provisionals) {
        // Filters the given list in place: matching issues are copied to a temporary list, which
        // then replaces the list's contents. With folder f and issues in folders f, g, f, the
        // first and third are kept, and with reverse_kiosk_gallery they come back third first.
        List<Provisional> temporaryProvisionalList = new ArrayList<Provisional>(provisionals);

        if (null != folderID && folderID.length() > 0) {
            temporaryProvisionalList.clear();
            for (Provisional newProvisional : provisionals) {
                if (folderID.equals(newProvisional.getFolderId())) {
                    temporaryProvisionalList.add(newProvisional);
                    currentCustomer = newProvisional.getCustomer();
                }
            }
        }
        if (getResources().getBoolean(R.bool.reverse_kiosk_gallery)) {
            Collections.reverse(temporaryProvisionalList);
        }

        provisionals.clear();
        provisionals.addAll(temporaryProvisionalList);
    }

    @Override
    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    @Override
    public void onPositiveClick() {
        // A remembered yes turns on mobile downloads and turns off the dialog in preferences for
        // later sessions.
        if (remember) {
            saveDialogChoice(true);
        }

        // Uses the overload without a page, so the download request carries no page even when the
        // tap came from a section front page.
        startCatalogDownload(clickedProvisional);

        // Found by the tag HandleClick used when it showed the dialog.
        final DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        dialog.dismiss();
    }

    @Override
    public void onNegativeClick() {
        if (remember) {
            saveDialogChoice(false);
        }

        // onItemClick turned the spinner on; no download follows a no, so it is turned off here.
        setSpinnerState(false);

        final DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        dialog.dismiss();
    }

    @Override
    public void setBillingSupported(boolean billingSupported) {
        this.billingSupported = billingSupported;
    }

    private void setupCatalogGalleryFragment(Resources res) {
        float scaleFactor = calculateFrontPagesScaleFactor(res);

        // Height is a fraction of the screen height and width follows the thumbnail ratio. On a
        // 1280 px screen with a 0.5 factor and a 0.7 ratio, height is 640 and width is 448; the
        // int casts truncate.
        height = (int) (getDisplayMetrics().heightPixels * scaleFactor);

        float ratio = UIHelper.calculateThumbWWRatio(res);

        width = (int) (height * ratio);

        // The single_catalog flag is inverted, so it being false means the gallery shows several
        // catalogs.
        boolean multipleCatalogs = !getResources().getBoolean(R.bool.single_catalog);

        boolean reverseGallery = getResources().getBoolean(R.bool.reverse_kiosk_gallery);

        imageGalleryFragment = ImageGalleryFragment.newInstance(provisionals, width, height, multipleCatalogs, reverseGallery);
    }

    private void addGalleryFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // This tag must match the one removeGalleryFragment looks up; note its word order differs
        // from the extra keys.
        fragmentTransaction.add(R.id.gallery_fragment, imageGalleryFragment, "com.reader.velrotor.gallery_fragment");

        fragmentTransaction.commit();
    }

    private void removeGalleryFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("com.reader.velrotor.gallery_fragment");

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    private float calculateFrontPagesScaleFactor(Resources res) {
        float scaleFactor;

        // Reflection mode uses one fraction for both orientations; otherwise portrait and
        // landscape each have their own fraction.
        if (createReflectedBitmaps) {
            scaleFactor = res.getFraction(R.dimen.kiosk_image_fraction, 1, 1);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleFactor = res.getFraction(R.dimen.image_size_when_no_reflection_landscape, 1, 1);
            } else {
                scaleFactor = res.getFraction(R.dimen.image_size_when_no_reflection_portrait, 1, 1);
            }
        }

        return scaleFactor;
    }

    private void setupSectionGalleryFragment(Resources resources, Bundle savedInstanceState) {
        View sectionsContainer = findViewById(R.id.gallery_fragment_sections);

        if (null != sectionsContainer) { // section view part

            // The selected issue from onSaveInstanceState, which is null on a fresh start.
            Provisional provisional = (Provisional) ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.provisional");

            // Find out how big the images should be.
            int width = (int) resources.getDimension(R.dimen.section_view_image_width);
            // These locals shadow the width and height fields; the section pane uses its own
            // dimensions.
            int height = (int) resources.getDimension(R.dimen.section_view_image_height);

            sectionFragment = ImageViewDialogFragment.newInstance(provisional, width, height);

            // Registered before the pane is attached, so gallery selection changes reach the
            // section pane.
            setupUpdateObservers();

            FragmentTransaction sectionFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace rather than add keeps a recreated activity from stacking a second section
            // pane in the container.
            sectionFragmentTransaction.replace(R.id.gallery_fragment_sections, sectionFragment, "com.reader.velrotor.gallery_fragment_sections");
            sectionFragmentTransaction.commit();
        }
    }

    private void saveDialogChoice(boolean answer) {
        SharedPreferences preferences = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Saving either answer also turns the dialog off for good. The fields are not changed
        // here, so the choice takes effect at the next onResume, when they are read back.
        editor.putBoolean("download_on_mobile_network", answer);
        editor.putBoolean("see_mobile_network_dialog", false);
        // commit() writes synchronously, which is acceptable here because this runs from a dialog
        // button.
        editor.commit();
    }

    private void startCatalogDownload(Provisional provisional) {
        // Downloads run on a new thread with the billing state known at the moment of the call.
        new Thread(new DownloaderService.StartDownloadService(this, provisional, billingSupported)).start();
    }

    private void startCatalogDownload(Provisional provisional, int page) {
        // Used by HandleClick to carry the start page into the download request.
        new Thread(new DownloaderService.StartDownloadService(this, provisional, billingSupported, page)).start();
    }

    private void setupActionBar() {

        // Each action bar button below appears only when its bool resource is true.
        Compatibility.get().setupActionBar(this, getString(R.string.action_bar_kiosk));

        ActivityUtility.addIndeterminateProgress(this);

        boolean showIcon = getResources().getBoolean(R.bool.actionbar_use_icons);

        setupContactButton(showIcon);
        setupInfoButton(showIcon);
        setupHelpButton();
    }

    private void setupContactButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_contact)) {
            View.OnClickListener contactAction = new View.OnClickListener() { // contact action
                @Override
                public void onClick(View v) {
                    startContactPage();
                }
            };

            ActivityUtility.addViewToActionBar(this, 0, getString(R.string.contact), R.id.actionbar_contact, contactAction, false, true, 0, showIcon);
        }
    }

    private void setupInfoButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_info)) {
            View.OnClickListener infoAction = new View.OnClickListener() { // info action
                @Override
                public void onClick(View v) {
                    WebPageActivity.startWebPageAsInfo(KioskActivity.this);
                }
            };

            ActivityUtility.addViewToActionBar(this, R.drawable.sub_honeycomb_actionbar_info_icon, getString(R.string.info), R.id.action_bar_info, infoAction, false, true, 0, showIcon);
        }
    }

    private void setupHelpButton() {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_help)) {
            View.OnClickListener helpAction = new View.OnClickListener() { // help action
                @Override
                public void onClick(View v) {
                    startHelpPage();
                }
            };

            // The help button passes false for the icon flag, so it follows its own rule instead
            // of actionbar_use_icons.
            ActivityUtility.addViewToActionBar(this, 0, getString(R.string.help), R.id.actionbar_help, helpAction, false, true, 0, false);
        }
    }

    private void setupRssListFragment() {
        // The RSS list only exists on layouts that declare it; on others this setup is skipped.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rss_list_fragment);

        if (null != fragment) {
            RSSListFragment rssListFragment = (RSSListFragment) fragment;

            rssListFragment.setRSSListFragmentDelegate(new RSSListFragmentDelegate(this));
            rssListFragment.setItemLayout(R.layout.kiosk_rss_list_item);
        }
    }

    private void setupUpdateObservers() {
        imageGalleryFragment.addUpdateObserver(new UpdateObserver() {
            @Override
            public void update(final Object object) {
                // Only Provisional updates are forwarded, and they are posted to the handler so
                // sectionFragment is changed on the UI thread.
                if (object instanceof Provisional) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            sectionFragment.update((Provisional) object);
                        }
                    });
                }
            }
        });
    }

    private void showRegionChooserDialog() {
        DialogFragment dialogFragment = new RegionSelectorFragment();
        dialogFragment.show(getSupportFragmentManager(), "com.velrotor.reader.region_slider_fragment");
    }

    private void showArchiveDateChooserDialog() {
        Resources resources = getResources();

        Calendar firstDate = DateHelper.createFirstArchiveCalendar(resources);
        Calendar toDayCalendar = Calendar.getInstance();

        // Copied into a local so the listener uses the customer known when the dialog opened, even
        // if a later list changes the field.
        final String customer = currentCustomer;

        boolean forceDateSlider = resources.getBoolean(R.bool.use_date_slider);

        // The allowed range runs from the first archive date up to today, and today is also the
        // initial date.
        DialogFragment dialogFragment = DateChooserFactory.getDateChooser(forceDateSlider, firstDate, toDayCalendar, toDayCalendar, new OnDateChosenListener() {
            @Override
            public void onDateChosen(int year, int month, int day) {
                loadAvailableData(customer, year, month, day);
            }
        });
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "ARCHIVE_DATE_CHOOSER");
    }

    /**
     * Shows the spinner and sets loadingContent before the worker starts; provisionalsReady
     * reverses both. The bias is null for date-chooser loads and set for gallery-end loads.
     */
    private void loadAvailableData(String customer, String date, Bias bias) {
        setSpinnerState(true);

        loadingContent = true;

        new Thread(new AvailableDataDownloader(this, customer, date, bias)).start();
    }

    private void loadAvailableData(String customer, int year, int month, int day) {
        // Month and day go through StringHelper.addLeadingZero and are passed unchanged otherwise
        // before the mysql_date resource formats them.
        String monthOfYear = StringHelper.addLeadingZero(month);
        String dayOfMonth = StringHelper.addLeadingZero(day);

        String date = getString(R.string.mysql_date, year, monthOfYear, dayOfMonth);

        loadAvailableData(customer, date, null);
    }

    private void handleIntent(Bundle inState) {
        if (NetworksUtility.noNetworkAvailable(this)) {
            Log.d(TAG, getString(R.string.no_network));
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();

            finish();
        } else {
            // Each value comes from ActivityUtility.get with the intent and the saved state, using
            // the fallback given as the last argument; a missing folder id falls back to the
            // stored default folder.
            folderID = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.folder_id", null);

            if (folderID == null) {
                folderID = ReaderPreferenceUtilities.getPreferencesString(getApplicationContext(), "com.velrotor.reader.default_folder_id");
            }

            showingSpinner = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.showing_spinner", false);
            setSpinnerState(showingSpinner);

            selectedPosition = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.selected_position", -1);

            targetProvisional = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.uri.target.provisional", null);
            // The page fallback is "0", which HandleClick later treats as page 1.
            targetPage = ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.uri.target.page", "0");
        }
    }

    private void loadProvisionalsFromSavedInstanceState() {
        List<Provisional> temporaryProvisionalList = new ArrayList<Provisional>();

        // Despite the name, this reads intent extras provisional0, provisional1 and so on, and
        // stops at the first missing index, so a gap ends the list.
        for (int i = 0; null != getIntent() && null != getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i); i++) {
            temporaryProvisionalList.add((Provisional) getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i));
        }

        weedOutProvisionals(temporaryProvisionalList);

        // Appends rather than replaces; onResume only calls this while the list is empty, so
        // repeats do not duplicate entries.
        provisionals.addAll(temporaryProvisionalList);
    }

    public static Intent getKioskActivityIntent(Activity activity, Intent intent, boolean starting) {
        Intent kioskActivityIntent;

        // A supplied intent is changed in place and reused, so its extras are kept; the "starting"
        // flag decides whether the cover download may run.
        if (null != intent) {
            intent.setClass(activity, KioskActivity.class);
            kioskActivityIntent = intent;
        } else {
            kioskActivityIntent = new Intent(activity, KioskActivity.class);
        }

        kioskActivityIntent.putExtra("com.velrotor.reader.starting", starting);

        return kioskActivityIntent;
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean starting) {
        final Intent kioskActivityIntent = getKioskActivityIntent(activity, intent, starting);
        // setFlags replaces any flags already on the intent with CLEAR_TOP and SINGLE_TOP.
        kioskActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(kioskActivityIntent);
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean starting, int flags) {
        // The folder id given is the R.string.empty resource.
        startKioskActivity(activity, intent, starting, flags, activity.getString(R.string.empty));
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean starting, int flags, String folderID) {
        final Intent kioskIntent = getKioskActivityIntent(activity, intent, starting);
        kioskIntent.putExtra("com.velrotor.reader.folder_id", folderID);
        // addFlags keeps flags already on the intent and adds the given ones.
        kioskIntent.addFlags(flags);
        activity.startActivity(kioskIntent);
    }

    public static void start(Activity activity, Intent intent) {
        // Always marks the launch as starting, which allows the cover download.
        startKioskActivity(activity, intent, true);
    }

    /**
     * Static and holding only a SoftReference, so the RSS fragment does not keep the activity
     * alive; once the reference is cleared, item taps are ignored.
     */
    private static class RSSListFragmentDelegate implements com.velrotor.reader.fragments.RSSListFragmentDelegate {

        SoftReference<AbstractServerActivity> softReference;

        public RSSListFragmentDelegate(AbstractServerActivity activity) {
            softReference = new SoftReference<AbstractServerActivity>(activity);
        }

        @Override
        public void showDetails(RSSListItem rssListItem) {
            AbstractServerActivity activity = softReference.get();

            if (null != activity) {
                // With full RSS enabled the item opens in FullRSSListActivity; otherwise its URL
                // opens in a web page, and a null URL is only logged.
                if (activity.getResources().getBoolean(R.bool.full_rss_enabled)) {
                    FullRSSListActivity.startFullRSSActivity(activity, null, rssListItem);
                } else {
                    final String url = rssListItem.getUrl();

                    if (null != url) {
                        WebPageActivity.startWebPageActivity(activity, url);
                    } else {
                        Log.e(TAG, activity.getString(R.string.log_error_opening_rss_list_item));
                    }
                }
            }
        }
    }

    /**
     * Downloads every issue cover to storage, records each in the cache manager, deletes cached
     * files that the cache manager reports as older than this run's start, and saves the cache.
     * The result is the total number of bytes written.
     */
    private class DownloadKioskImagesTask extends AsyncTask<Object, Integer, Long> {
        // Used for updating the CacheManager.
        private final CacheManager cacheManager;

        // Used as a point of reference when removing old files.
        private final long startTime;

        // Used for storing Kiosk view images.
        private final Storage storage;

        // Set once any data has been downloaded.
        private volatile Boolean downloadedData = false;

        // Used for updating the log with a reasonable frequency.
        private final static int BETWEEN_UPDATES = 3;
        private int updates = 0;

        /**
         * Built on the UI thread, so it can show a Toast from its constructor.
         */
        public DownloadKioskImagesTask(Context context) {
            cacheManager = new CacheManager(context, getString(R.string.kiosk_cache_filename));
            startTime = System.currentTimeMillis();
            storage = Storage.getStorage(context);

            final SharedPreferences sharedPreferences = getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);

            final String storageString = sharedPreferences.getString("storage_location", "EXTERNAL");

            // Warns when the stored location is not ONLINE but Storage resolved to online storage.
            // A stored value not found in the values array falls back to index 0 for the label.
            if (!storageString.equals("ONLINE") && storage instanceof OnlineStorage) {

                final String[] values = context.getResources().getStringArray(R.array.storage_locations_values);

                int storageIndex = 0;

                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(storageString)) {
                        storageIndex = i;
                        break;
                    }
                }

                final String[] texts = context.getResources().getStringArray(R.array.storage_locations);

                final Toast toast = Toast.makeText(getApplicationContext(), context.getString(R.string.using_online_storage, texts[storageIndex]), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        /**
         * The parameter shadows the activity field and holds the array snapshot passed at start.
         */
        @Override
        protected Long doInBackground(Object... provisionals) {
            long totalDataSize = 0;

            final Bitmaps thumbnailKind = Screen.getThumbnailKind(getResources());

            final Context context = getApplicationContext();

            // Download the content.
            Log.d(TAG, getString(R.string.log_debug_available_size, provisionals.length));

            for (Object object : provisionals) {
                // Entries that are not Provisional are skipped without counting toward updates.
                if (object instanceof Provisional) {
                    final Provisional provisional = (Provisional) object;

                    final String localFrontpage = provisional.getLocalFrontpage(context, thumbnailKind);

                    try {
                        final InputStream inputStream = URLHelper.getInputStream(provisional.getOnlineFrontPage());

                        final long onlineStorageWriteFile = storage.writeFile(inputStream, localFrontpage);
                        // Only positive write sizes count toward the total; once any data is
                        // written, downloadedData stays true for the rest of the run.
                        if (onlineStorageWriteFile > 0) {
                            totalDataSize += onlineStorageWriteFile;
                            downloadedData = true;
                        }

                        // The cache entry is updated even when the write returned 0, but not when
                        // an IOException is thrown; in that case the error is logged and the loop
                        // moves on.
                        cacheManager.update(localFrontpage);
                    } catch (IOException ioException) {
                        Log.e(TAG, context.getString(R.string.log_error_writing_data), ioException);
                    }

                    // Logs every third cover, and after any data has been written it logs every
                    // cover; for example, updates 0, 3 and 6 are logged before the first write.
                    if (updates % BETWEEN_UPDATES == 0 || downloadedData) {
                        Log.d(TAG, getString(R.string.log_debug_status_for_download, updates));
                    }

                    updates++;

                    // Cancellation is checked after each cover, and a break still falls through to
                    // the cleanup and store below.
                    if (isCancelled()) {
                        break;
                    }
                }
            }

            // Delete old files.
            final List<String> filesForDeletion = cacheManager.getUrlsOlder(startTime);
            Log.d(TAG, getString(R.string.log_debug_files_for_deletion, filesForDeletion.size()));

            for (String file : filesForDeletion) {
                final boolean result = storage.deleteFile(file);

                // A file that fails to delete stays in the cache so a later run can try again.
                if (!result) {
                    Log.w(TAG, getString(R.string.log_warn_kiosk_file_not_deleted, file));
                } else {
                    cacheManager.remove(file);
                }
            }

            // Store the changes.
            cacheManager.store();

            return totalDataSize;
        }

        // Called after downloading of Kiosk view images has finished.
        @Override
        protected void onPostExecute(Long result) {
            final Context context = getApplicationContext();
            // Bytes are divided by the one_kilo integer resource using integer division, so a
            // total of 1500 with a divisor of 1000 is reported as 1.
            final String message = String.format(context.getString(R.string.done_downloading_kioskview), result / getResources().getInteger(R.integer.one_kilo));
            Log.d(TAG, message);
        }
    }

    /**
     * Runs off the UI thread and reaches the UI only through getHandler().post.
     */
    private class HandleClick implements Runnable {
        public final ImageContainer imageContainer;
        public final int requestedStartPage;

        public HandleClick(final ImageContainer imageContainer) {
            this.imageContainer = imageContainer;
            // A plain tap opens at page 1.
            this.requestedStartPage = 1;
        }

        public HandleClick(final ImageContainer imageContainer, final int requestedStartPage) {
            this.imageContainer = imageContainer;
            this.requestedStartPage = requestedStartPage;
        }

        @Override
        public void run() {
            Provisional provisional;

            int startPage;

            // A requested page of 0 or less becomes page 1.
            if (requestedStartPage > 0) {
                startPage = requestedStartPage;
            } else {
                startPage = 1;
            }

            if (imageContainer instanceof Provisional) {
                provisional = (Provisional) imageContainer;
            } else if (imageContainer instanceof Provisional.FrontPage) {
                provisional = ((Provisional.FrontPage) imageContainer).getProvisional();
                // A section front page opens at its own page, overriding the requested one.
                startPage = ((Provisional.FrontPage) imageContainer).getPage();
            } else {
                return; // Nothing to do. Ignore clicking stuff we don't care about.
            }

            final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
            final CatalogID catalogID = databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());

            // The issue opens only when its pages exist locally for this thumbnail kind and its
            // catalog is in the database; otherwise it goes to the download path.
            if (provisional.checkPageExists(getApplicationContext(), provisional.getPages(), Screen.getThumbnailKind(getResources())) && catalogID != null) {
                clickedProvisional = provisional;
                getHandler().post(new SpreadActivity.StartSpreadActivity(KioskActivity.this, provisional, null, startPage)); // Start SpreadActivity to view the downloaded content.
            } else {
                if (NetworksUtility.getConnectionType(getApplicationContext()) == ConnectivityManager.TYPE_MOBILE) {
                    // On mobile networks a stored yes downloads at once, a pending dialog asks the
                    // user, and otherwise the download is refused with a Toast; the spinner set in
                    // onItemClick is left as it is on this path.
                    if (downloadOnMobileNetwork) {
                        startCatalogDownload(provisional, startPage);
                        showToastFromBackgroundThread(R.string.download_on_mobile_network, Toast.LENGTH_SHORT);
                    } else if (showDialog) {
                        clickedProvisional = provisional;

                        final DialogFragment fragment = MobileNetworkFragmentDialog.newInstance();

                        // The dialog is shown through the handler because fragment transactions
                        // must run on the UI thread.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                fragment.show(getSupportFragmentManager(), "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
                            }
                        });

                    } else {
                        showToastFromBackgroundThread(R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT);
                    }
                } else {
                    // Not on a mobile network
                    if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
                        startCatalogDownload(provisional, startPage);
                    } else {
                        showToastFromBackgroundThread(R.string.no_network, Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }
}
