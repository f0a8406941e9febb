/*
 * Shows the publication's issues as a gallery of cover thumbnails and opens or downloads the issue
 * the user taps. Issue lists are fetched on background threads by AvailableDataDownloader,
 * filtered through weedOutProvisionals, and delivered to provisionalsReady, which fills the
 * gallery, picks the selected cover and starts the one-off cover download task. A tap runs
 * HandleClick on its own thread, which opens a locally stored issue or chooses a download path
 * from the connection type and the mobile-network preferences, answered through the dialog
 * callbacks. The provisionals list is shared by the gallery, the saved state and the cover task,
 * and the spinner and loadingContent flags mark work in progress.
 */
package no.lanbefen.areader;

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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SearchActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.ImageViewDialogFragment;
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
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.AvailableDataDownloader;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.URLHelper;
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

import no.lanbefen.areader.fragments.RSSListFragment;
import no.lanbefen.areader.model.content.RSSListItem;

public class KioskActivity extends RechargeAbstractServerActivity implements
        ImageContainerParent, AvailableDataDownloader.AvailableDataCallBack,
        MobileNetworkFragmentDialog.MobileNetworkDialogCallback,
        BillingSupportedCallback {

    /**
     * Class.toString prefixes the name with "class ", so log lines carry that full text as their
     * tag.
     */
    private static final String TAG = KioskActivity.class.toString();
    /**
     * Issue from the last tap that needs an answer; onPositiveClick downloads it after the
     * mobile-network dialog is confirmed.
     */
    private Provisional clickedProvisional = null;
    /**
     * Issues currently shown; this same list goes to ImageGalleryFragment.newInstance and is saved
     * entry by entry into the Bundle, which is why it holds Serializable. Saving and replacing its
     * contents both lock on the list itself.
     */
    private final List<Serializable> provisionals = new ArrayList<Serializable>();
    private ImageViewDialogFragment sectionFragment;
    private ImageGalleryFragment imageGalleryFragment;
    /**
     * Stays null unless the activity was started with the starting extra on writable storage; it
     * is started at most once, either in onCreate or by provisionalsReady while its status is
     * still PENDING.
     */
    private DownloadKioskImagesTask downloader;
    /**
     * Set by the mobile-network dialog before it answers; when true, the answer is written to
     * preferences by saveDialogChoice.
     */
    private boolean remember = false;
    /**
     * Refreshed from preferences on each onResume; the field values here act only as defaults for
     * the first read.
     */
    private boolean showDialog = true;
    private boolean downloadOnMobileNetwork = false;
    private boolean showingSpinner = false;
    private String folderID = null;
    /**
     * Customer of the last issue that matched the folder filter; the archive date chooser passes
     * it on to the next load.
     */
    private String currentCustomer = null;
    /**
     * Index to select in the gallery once a list arrives; -1 means no selection is applied.
     */
    private int selectedPosition = -1;
    /**
     * True from loadAvailableData until provisionalsReady, so reaching a gallery end does not
     * start overlapping archive loads.
     */
    private boolean loadingContent = false;
    /**
     * Issue to open straight away, matched against each issue's published value or catalog number;
     * cleared after the first match so later loads do not open it again.
     */
    private String targetProvisional;
    private String targetPage;
    private boolean createReflectedBitmaps;

    /**
     * False until the CheckBillingSupported thread reports back; passed to every download started
     * from here.
     */
    private boolean billingSupported;
    /**
     * Cover size in pixels computed in setupCatalogGalleryFragment and reused for the sections
     * dialog on long click.
     */
    private int width;
    private int height;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Order matters below: handleIntent sets folderID and selectedPosition before saved issues
        // are filtered, createReflectedBitmaps must be read before the gallery size is computed,
        // and the gallery fragment must exist before the section fragment registers an observer on
        // it.
        super.onCreate(savedInstanceState);

        GoogleAnalyticsUtilities.setupTracker(getApplicationContext());

        setContentView(R.layout.kiosk_view);

        // When no network is available this calls finish(), but the rest of onCreate still runs.
        handleIntent(savedInstanceState);
        setupActionBar();
        loadProvisionalsFromSavedInstanceState(savedInstanceState);

        Resources res = getResources();
        createReflectedBitmaps = res.getBoolean(R.bool.use_reflections_in_kiosk);

        setupCatalogGalleryFragment(res);
        setupSectionGalleryFragment(res, savedInstanceState);
        setupRssListFragment();

        Storage storage = Storage.getStorage(getApplicationContext());
        // The cover task runs only on the start marked by the starting extra; otherwise only the
        // exception handler is installed.
        if (storage.isStorageWritable() && getIntent() != null
                && getIntent().getBooleanExtra("com.velrotor.reader.starting", false)) {
            downloader = new DownloadKioskImagesTask(getApplicationContext());
            // toArray passes a copy made now, so issues added to the list later are not processed
            // by this task. With no issues restored, provisionalsReady starts it with the list.
            if (!provisionals.isEmpty()) {
                Compatibility.get().startTask(downloader, provisionals.toArray());
            }
        } else {
            ReaderExceptionHandler.setExceptionHandler(getApplicationContext());
        }

        // Read from the default shared preferences, a different store from the
        // "reader_preferences" file used for download options.
        String customerPrefix = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
                "com.velrotor.reader.customer_prefix", null);
        // The prompt cannot be cancelled, so the only way out is OK, which opens the region
        // selector.
        if (res.getBoolean(R.bool.use_region_slider)
                && customerPrefix == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.region_slider_title);
            builder.setMessage(R.string.region_slider_text);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRegionChooserDialog();
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here rather than in onCreate; the isAdded check keeps a stop and restart from
        // adding the same fragment twice.
        if (!imageGalleryFragment.isAdded()) {
            addGalleryFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, getString(R.string.log_debug_number_provisionals, provisionals.size()));

        // Billing support is checked again on every resume; the result arrives through
        // setBillingSupported.
        new Thread(new CheckBillingSupported(this, this)).start();

        SharedPreferences sharedPreferences = getSharedPreferences("reader_preferences",
                Context.MODE_PRIVATE);
        // Re-read on each resume so a choice stored by saveDialogChoice applies to the next tap.
        extractDownloadOptions(sharedPreferences);

        showSpinnerIfDownloading(sharedPreferences);

        // A full list is fetched only when no issues were restored or shown yet.
        if (provisionals.isEmpty()) {
            triggerProvisionalDownload();
        }
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public void triggerProvisionalDownload() {
        // Fetches with no customer, date or bias and, unlike loadAvailableData, leaves
        // loadingContent and the spinner alone.
        new Thread(new AvailableDataDownloader(this)).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            // Interrupts the cover task; doInBackground also checks isCancelled after each issue.
            downloader.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys run provisional0, provisional1 and so on, matching what
        // loadProvisionalsFromSavedInstanceState reads back; provisionalsReady replaces the
        // contents under the same lock.
        synchronized (provisionals) {
            for (int i = 0; i < provisionals.size(); i++) {
                outState.putSerializable("com.velrotor.reader.provisional" + i, provisionals.get(i));
            }
        }

        outState.putBoolean("com.velrotor.reader.showing_spinner", showingSpinner);
        // Reads the gallery's current position, so the gallery fragment must already exist when
        // state is saved.
        outState.putInt("com.velrotor.reader.selected_position", imageGalleryFragment.getGallery()
                .getSelectedItemPosition());

        if (sectionFragment != null) {
            // The key without an index is the section view's issue, read back by
            // setupSectionGalleryFragment.
            outState.putSerializable("com.velrotor.reader.provisional", sectionFragment.getSelection());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The kiosk entry is disabled because this screen is already the kiosk.
        disableKioskMenuItem(menu);
        setupArchiveMenuItem(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        // Items the base activity handles are left to it; anything not matched here is passed to
        // onContextItemSelected, whose result is returned.
        if (!super.onMenuItemSelected(featureId, item)) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_archive) {
                showArchiveDateChooserDialog();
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
        // Load more issues in the direction of the reached end, unless a load is already running
        if (getResources().getBoolean(R.bool.archive_enabled) && !loadingContent) {
            Bias bias = Bias.EMPTY;
            if (end == End.START) {
                bias = Bias.FUTURE;
            } else if (end == End.END) {
                bias = Bias.PAST;
            }
            loadAvailableData(null, ((Provisional) imageContainer)
                    .getPublished(), bias);
        }
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        Drawable drawable;
        // With reflections the source bitmap is recycled after the reflected copy is built, even
        // if building throws, so callers must not use it afterwards; without them the drawable
        // still draws that bitmap, so it is not recycled.
        if (createReflectedBitmaps) {
            // getFraction with base 1 returns the fraction as a plain factor.
            float reflectionFraction = getResources().getFraction(R.dimen.kiosk_size_of_reflection,
                    1, 1);
            try {
                drawable = BitmapHelper.createReflectedBitmap(getResources(), bitmap, reflectionFraction);
            } finally {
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
        // Nothing we need to do here
    }

    @Override
    public void setLayoutParams(View view) {
        // Nothing we need to do here
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
        Log.d(TAG, getString(R.string.log_debug_setting_progress_bar_visible));
        // The spinner is shown on the UI thread at once; HandleClick does the database and file
        // checks on its own thread and hides the spinner on the paths that end without a download
        // or dialog.
        setSpinnerState(true);
        new Thread(new HandleClick(imageContainer)).start();
    }

    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
        boolean handled = false;
        if (getResources().getBoolean(R.bool.support_show_sections_in_kiosk_view)) {
            // Only Provisional is supported for sections.
            if (((Provisional) imageContainer).getFrontPages().length > 1) {
                ImageGalleryDialogFragment.showDialog(this, (Provisional) imageContainer, width,
                        height);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void setSpinnerState(boolean spinnerState) {
        showingSpinner = spinnerState;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.kiosk_progress);
        if (spinnerState) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Keeps the action bar progress indicator in step with the in-layout progress bar.
        ActivityUtility.setProgressBarVisibility(this, showingSpinner);
    }

    @Override
    public void provisionalsReady(List<Provisional> provisionals, final String date) {
        // Picks the issue whose published text equals date; if there is none, the last issue in
        // list order whose text sorts after date. Published "30", "20", "10" with date "20"
        // selects index 0, then index 1 on the exact match and stops. With date "05" all three
        // sort after it and index 2 is kept. With an empty date only an exact match counts, and
        // selectedPosition keeps its earlier value when nothing matches, because it is not reset
        // here.
        boolean haveIssueOnDate = false;
        for (int i = 0; i < provisionals.size(); i++) {
            Provisional provisional = provisionals.get(i);
            int compare = provisional.getPublished().compareTo(date);
            if (compare == 0) {
                selectedPosition = i;
                haveIssueOnDate = true;
                break;
            }
            if (!"".equals(date) && compare > 0) {
                selectedPosition = i;
            }
        }
        // The gallery receives a new list of the same issues.
        imageGalleryFragment.addImageContainers(new ArrayList<ImageContainer>(provisionals));
        // Kept as the shown list, which onSaveInstanceState saves.
        synchronized (this.provisionals) {
            this.provisionals.clear();
            this.provisionals.addAll(provisionals);
        }

        // Copied into a final local so the posted Runnable can read it.
        final boolean missingIssue = !haveIssueOnDate;

        // View, task and Toast work goes through the activity handler rather than running on the
        // calling thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (selectedPosition != -1) {
                    imageGalleryFragment.getGallery().setSelection(selectedPosition);
                }

                setSpinnerState(false);
                // An AsyncTask can execute only once, so the PENDING check starts the cover task
                // with the first list delivered and never again.
                if (downloader != null && downloader.getStatus() == AsyncTask.Status.PENDING) {
                    Compatibility.get().startTask(downloader, KioskActivity.this.provisionals.toArray());
                }
                // Warns only when a specific date was asked for and no issue matched it.
                if (missingIssue && !"".equals(date)
                        && getResources().getBoolean(R.bool.archive_search_no_issue_on_date_warning)) {
                    Toast.makeText(KioskActivity.this, R.string.no_issue_on_date,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Cleared before the posted work runs, so a new edge load can start right away.
        loadingContent = false;

        if (targetProvisional != null) {
            for (Provisional provisional : provisionals) {
                if (provisional.getPublished().equals(targetProvisional)
                        || ("" + provisional.getCatalog()).equals(targetProvisional)) {
                    // A targetPage of "0", one that is not a number, or a null one leaves
                    // startingPage at 0, which HandleClick turns into page 1; "5" opens page 5.
                    int startingPage = 0;
                    try {
                        startingPage = Integer.parseInt(targetPage);
                    } catch (NumberFormatException e) {
                        Log.w(
                                TAG,
                                getString(R.string.log_warn_page_number_not_a_number,
                                        targetPage));
                    }
                    targetProvisional = null;
                    targetPage = null;

                    // May run off the UI thread, so the Toast is posted through the handler.
                    showToastFromBackgroundThread(R.string.attempting_to_download,
                            Toast.LENGTH_SHORT);
                    new Thread(new HandleClick(provisional, startingPage)).start();
                    break;
                }
            }
        }
    }

    @Override
    public void weedOutProvisionals(List<Provisional> provisionalList) {
        // Filters the list in place: with a non-empty folderID only issues of that folder are
        // kept, and an empty or null folderID keeps all of them. When nothing matches, the list
        // ends up empty and currentCustomer keeps its old value.
        List<Provisional> temporaryProvisionalList = new ArrayList<Provisional>(provisionalList);

        if (folderID != null && !(folderID.isEmpty())) {
            temporaryProvisionalList.clear(); // Throwing all elements away
                                              // -> checking the correct
                                              // ones
            for (Provisional provisional : provisionalList) {
                if (folderID.equals(provisional.getFolderId())) {
                    temporaryProvisionalList.add(provisional);
                    currentCustomer = provisional.getCustomer();
                }
            }
        }
        // The kept issues are reversed when the reverse_kiosk_gallery resource is set.
        if (getResources().getBoolean(R.bool.reverse_kiosk_gallery)) {
            Collections.reverse(temporaryProvisionalList);
        }
        provisionalList.clear();
        provisionalList.addAll(temporaryProvisionalList);
    }

    @Override
    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    @Override
    public void onPositiveClick() {
        // Saves the answer only when the dialog's remember option was set.
        if (remember) {
            saveDialogChoice(true);
        }
        // Starts the download without a page argument, unlike the direct download paths in
        // HandleClick.
        startCatalogDownload(clickedProvisional);
        // Found by the tag HandleClick uses when showing the dialog.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        dialog.dismiss();
    }

    @Override
    public void onNegativeClick() {
        if (remember) {
            saveDialogChoice(false);
        }
        // Declining only hides the spinner that the tap turned on.
        setSpinnerState(false);
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
        dialog.dismiss();
    }

    @Override
    public void setBillingSupported(boolean billingSupported) {
        this.billingSupported = billingSupported;
    }

    private void disableKioskMenuItem(Menu menu) {
        MenuItem kioskItem = menu.findItem(R.id.menu_kiosk);
        if (kioskItem != null) {
            kioskItem.setEnabled(false);
        }
    }

    private void showSpinnerIfDownloading(SharedPreferences sharedPreferences) {
        // Shows the spinner while nothing is listed yet or when Provisional.exceedLastDownloadTime
        // reports true; the preferences argument is not read here.
        if (provisionals.isEmpty()
                    || Provisional.exceedLastDownloadTime(this))
            setSpinnerState(true);
    }

    private void setupArchiveMenuItem(Menu menu) {
        // Archive entries are hidden unless their resource flags enable them; the null checks
        // cover menus that lack the items.
        if (getResources().getBoolean(R.bool.archive_enabled)) {
            MenuItem archiveItem = menu.findItem(R.id.menu_archive);
            if (archiveItem != null) {
                archiveItem.setVisible(true);
                archiveItem.setEnabled(true);
            }
        }
        if (getResources().getBoolean(R.bool.archive_search_enabled) ||
                getResources().getBoolean(R.bool.extended_search_enabled)) {
            MenuItem archiveSearchItem = menu.findItem(R.id.menu_archive_search);
            if (archiveSearchItem != null) {
                archiveSearchItem.setVisible(true);
                archiveSearchItem.setEnabled(true);
            }
        }
    }

    private void extractDownloadOptions(SharedPreferences sharedPreferences) {
        // The current field values serve as defaults when a key was never stored.
        showDialog = sharedPreferences.getBoolean("see_mobile_network_dialog", showDialog);
        downloadOnMobileNetwork = sharedPreferences.getBoolean("download_on_mobile_network",
                        downloadOnMobileNetwork);
    }

    private void showToastFromBackgroundThread(final int messageID, final int length) {
        // Posting through the handler lets HandleClick's background thread show Toasts.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(KioskActivity.this, messageID, length).show();

            }
        });
    }

    /**
     * Hides the spinner of a tap that ends without a download; a download hides it when done.
     */
    private void hideSpinnerFromBackgroundThread() {
        // Posted so the progress bar view is changed on the handler's thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setSpinnerState(false);
            }
        });
    }

    private void setupCatalogGalleryFragment(Resources res) {
        float scaleFactor = calculateFrontPagesScaleFactor(res);
        // Height is a fraction of the display height and width follows the thumbnail ratio,
        // truncated by the int casts: a height of 1000 px with factor 0.4 gives 400, and ratio
        // 0.75 then gives a width of 300.
        height = (int) (getDisplayMetrics().heightPixels * scaleFactor);
        float ratio = UIHelper.calculateThumbWWRatio(res);
        width = (int) (height * ratio);
        // The gallery treats the kiosk as showing several catalogs unless the single_catalog
        // resource is set.
        boolean multipleCatalogs = !getResources().getBoolean(R.bool.single_catalog);
        boolean reverseGallery = getResources().getBoolean(R.bool.reverse_kiosk_gallery);
        imageGalleryFragment = ImageGalleryFragment.newInstance(provisionals, width, height,
                    multipleCatalogs, reverseGallery);
    }

    private void addGalleryFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tag is what removeGalleryFragment looks up.
        fragmentTransaction.add(R.id.gallery_fragment, imageGalleryFragment,
                "com.reader.velrotor.gallery_fragment");
        fragmentTransaction.commit();
    }

    @SuppressWarnings("unused")
    private void removeGalleryFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "com.reader.velrotor.gallery_fragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    private float calculateFrontPagesScaleFactor(Resources res) {
        // With reflections one fraction is used in both orientations; without them the landscape
        // and portrait fractions differ.
        float scaleFactor;
        if (createReflectedBitmaps) {
            scaleFactor = res.getFraction(R.dimen.kiosk_image_fraction, 1, 1);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleFactor = res.getFraction(R.dimen.image_size_when_no_reflection_landscape, 1,
                        1);
            } else {
                scaleFactor = res.getFraction(R.dimen.image_size_when_no_reflection_portrait, 1, 1);
            }
        }
        return scaleFactor;
    }

    private void setupSectionGalleryFragment(Resources resources, Bundle savedInstanceState) {
        View sectionsContainer = findViewById(R.id.gallery_fragment_sections);
        // Only layouts with a sections container get a section view; its issue is read from the
        // saved state under the key without an index.
        if (sectionsContainer != null) {
            Provisional provisional = (Provisional) ActivityUtility.get(null, savedInstanceState,
                    "com.velrotor.reader.provisional");

            int width = (int) resources.getDimension(R.dimen.section_view_image_width);
            int height = (int) resources.getDimension(R.dimen.section_view_image_height);

            // Sized from dimension resources, independent of the gallery cover size.
            sectionFragment = ImageViewDialogFragment.newInstance(provisional, width, height);
            setupUpdateObservers();
            FragmentTransaction sectionFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace rather than add, so a recreated activity does not stack a second section
            // fragment.
            sectionFragmentTransaction.replace(R.id.gallery_fragment_sections, sectionFragment,
                    "com.reader.velrotor.gallery_fragment_sections");
            sectionFragmentTransaction.commit();
        }
    }

    private void saveDialogChoice(boolean answer) {
        SharedPreferences preferences = getSharedPreferences("reader_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Storing the answer and turning the dialog off means later taps on mobile data follow the
        // answer without asking, once onResume re-reads these keys.
        editor.putBoolean("download_on_mobile_network", answer);
        editor.putBoolean("see_mobile_network_dialog", false);
        // commit writes synchronously, so the values are stored before this returns.
        editor.commit();
    }

    private void startCatalogDownload(Provisional provisional) {
        // Runs the service start on a new thread with the current billing flag and no start page.
        new Thread(new DownloaderService.StartDownloadService(this, provisional,
                billingSupported)).start();
    }

    private void startCatalogDownload(Provisional provisional, int page) {
        // Same as above, but opens the issue at the given page.
        new Thread(new DownloaderService.StartDownloadService(this, provisional,
                billingSupported, page)).start();
    }

    private void setupActionBar() {
        Compatibility.get().setupActionBar(this, getString(R.string.action_bar_kiosk));
        // Adds the indeterminate progress indicator that setSpinnerState turns on and off.
        ActivityUtility.addIndeterminateProgress(this);

        boolean showIcon = getResources().getBoolean(R.bool.actionbar_use_icons);
        setupContactButton(showIcon);
        setupInfoButton(showIcon);
        setupHelpButton();
    }

    private void setupContactButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_contact)) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startContactPage();
                }
            };

            // The contact button passes no icon resource.
            int icon = 0;
            ActivityUtility.addViewToActionBar(this, icon,
                    getString(R.string.contact), R.id.actionbar_contact, listener, false,
                    true, 0, showIcon);
        }
    }

    private void setupInfoButton(boolean showIcon) {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_info)) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageActivity.startWebPageAsInfo(KioskActivity.this);
                }
            };

            int icon = R.drawable.sub_honeycomb_actionbar_info_icon;
            ActivityUtility.addViewToActionBar(this, icon, getString(R.string.info),
                    R.id.action_bar_info, listener, false, true, 0, showIcon);
        }
    }

    private void setupHelpButton() {
        if (getResources().getBoolean(R.bool.kiosk_actionbar_button_help)) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHelpPage();
                }
            };

            int icon = 0;
            // The help button always passes false for showing an icon, whatever the
            // actionbar_use_icons resource says.
            ActivityUtility.addViewToActionBar(this, icon, getString(R.string.help),
                    R.id.actionbar_help, listener, false, true, 0, false);
        }
    }

    private void setupRssListFragment() {
        // Only layouts that contain the RSS list fragment get a delegate and item layout.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rss_list_fragment);
        if (fragment != null) {
            RSSListFragment rssListFragment = (RSSListFragment) fragment;
            rssListFragment.setRSSListFragmentDelegate(new RSSListFragmentDelegate(this));
            rssListFragment.setItemLayout(R.layout.kiosk_rss_list_item);
        }
    }

    private void setupUpdateObservers() {
        // Forwards each Provisional the gallery reports to the section view on the handler's
        // thread; other objects are ignored.
        imageGalleryFragment.addUpdateObserver(new UpdateObserver() {
            @Override
            public void update(final Object object) {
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
        Calendar first = DateHelper.createFirstArchiveCalendar(resources);
        Calendar toDayCalendar = Calendar.getInstance();
        // The customer is captured when the dialog opens, so a later folder change does not affect
        // this choice.
        final String customer = currentCustomer;

        boolean forceDateSlider = resources.getBoolean(R.bool.use_date_slider);
        // The chooser offers dates from the first archive day up to today, with today preselected.
        DialogFragment dialogFragment = DateChooserFactory.getDateChooser(forceDateSlider, first,
                    toDayCalendar, toDayCalendar,
                    new OnDateChosenListener() {
                        @Override
                        public void onDateChosen(int year, int month,
                                int day) {
                            loadAvailableData(customer, year, month, day);
                        }
                    });
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(),
                "ARCHIVE_DATE_CHOOSER");
    }

    private void loadAvailableData(String customer, String date, Bias bias) {
        // Sets the spinner and the loading flag before the thread starts, so reached() ignores
        // further edge events until provisionalsReady.
        setSpinnerState(true);
        loadingContent = true;
        new Thread(new AvailableDataDownloader(this, customer, date, bias)).start();
    }

    private void loadAvailableData(String customer, int year, int monthOfYear, int dayOfMonth) {
        // Month and day are padded by StringHelper.addLeadingZero and combined by the mysql_date
        // string resource into the date text provisionalsReady compares against.
        String month = StringHelper.addLeadingZero(monthOfYear);
        String day = StringHelper.addLeadingZero(dayOfMonth);
        String date = getString(R.string.mysql_date, year, month, day);
        loadAvailableData(customer, date, Bias.EMPTY);
    }

    private void handleIntent(Bundle inState) {
        // Without a network the activity finishes, but the fields below are then left at their
        // defaults.
        if (NetworksUtility.noNetworkAvailable(this)) {
            Log.d(TAG, getString(R.string.no_network));
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            folderID = ActivityUtility.get(getIntent(), inState,
                    "com.velrotor.reader.folder_id", null);
            if (folderID == null) {
                // Falls back to the stored default folder when neither the intent nor the saved
                // state gives one.
                folderID =
                        ReaderPreferenceUtilities.getPreferencesString(getApplicationContext(),
                                "com.velrotor.reader.default_folder_id");
            }

            showingSpinner =
                    ActivityUtility.get(getIntent(), inState, "com.velrotor.reader.showing_spinner",
                            false);
            // Applied at once so the progress bar matches the restored state before any list
            // arrives.
            setSpinnerState(showingSpinner);

            selectedPosition = ActivityUtility.get(getIntent(), inState,
                    "com.velrotor.reader.selected_position", -1);

            targetProvisional = ActivityUtility.get(getIntent(), inState,
                    "com.velrotor.reader.uri.target.provisional", null);
            targetPage = ActivityUtility.get(getIntent(), inState,
                    "com.velrotor.reader.uri.target.page", "0");

        }
    }

    private void loadProvisionalsFromSavedInstanceState(Bundle inState) {
        List<Provisional> temporaryProvisionalList = new ArrayList<Provisional>();
        // Read as provisional0, provisional1 and so on, stopping at the first missing index. The
        // keys must therefore run without gaps from 0, as onSaveInstanceState writes them.
        for (int i = 0; inState != null
                    && inState.getSerializable("com.velrotor.reader.provisional" + i) != null; i++) {
            temporaryProvisionalList.add((Provisional) inState.getSerializable(
                    "com.velrotor.reader.provisional" + i));
        }
        // Restored issues go through the same folder filter and optional reversal as downloaded
        // ones before being shown.
        weedOutProvisionals(temporaryProvisionalList);
        provisionals.addAll(temporaryProvisionalList);
    }

    private static class RSSListFragmentDelegate implements
                no.lanbefen.areader.fragments.RSSListFragmentDelegate {
        /**
         * A soft reference, so the RSS fragment's delegate does not keep the activity strongly
         * reachable; once it is cleared, showDetails does nothing.
         */
        SoftReference<RechargeAbstractServerActivity> softReference;

        public RSSListFragmentDelegate(RechargeAbstractServerActivity activity) {
            softReference = new SoftReference<RechargeAbstractServerActivity>(activity);
        }

        @Override
        public void showDetails(RSSListItem rssListItem) {
            RechargeAbstractServerActivity activity = softReference.get();
            if (activity != null) {
                // The full_rss_enabled resource decides between the in-app RSS view and opening
                // the item's URL as a web page; items without a URL are only logged.
                if (activity.getResources().getBoolean(R.bool.full_rss_enabled)) {
                    FullRSSListActivity.startFullRSSActivity(activity, null, rssListItem);
                } else {
                    String url = rssListItem.getUrl();
                    if (url != null) {
                        WebPageActivity.startWebPageActivity(activity, url);
                    } else {
                        Log.e(TAG,
                                activity.getString(R.string.log_error_opening_rss_list_item));
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread per tap or deep-link target. It opens a locally stored issue,
     * otherwise downloads or asks according to the connection type and stored choices, and reaches
     * the UI only through the activity handler.
     */
    private class HandleClick implements Runnable {

        public final ImageContainer imageContainer;
        public final int requestedStartPage;

        public HandleClick(ImageContainer imageContainer) {
            this.imageContainer = imageContainer;
            // A plain tap opens at page 1.
            this.requestedStartPage = 1;
        }

        public HandleClick(ImageContainer imageContainer, int requestedStartPage) {
            this.imageContainer = imageContainer;
            this.requestedStartPage = requestedStartPage;
        }

        @Override
        public void run() {
            // Requested pages of 0 or less become page 1; a tapped FrontPage replaces this with
            // its own page.
            int startPage = requestedStartPage > 0 ? requestedStartPage : 1;
            Provisional provisional;
            if (imageContainer instanceof Provisional) {
                provisional = (Provisional) imageContainer;
            } else if (imageContainer instanceof Provisional.FrontPage) {
                provisional = ((Provisional.FrontPage) imageContainer).getProvisional();
                startPage = ((Provisional.FrontPage) imageContainer).getPage();
            } else {
                // Containers that are neither an issue nor a front page are ignored.
                return;
            }

            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
            CatalogID catalogID = databaseHelper.getCatalog(provisional.getCustomer(),
                    provisional.getCatalog());

            // Opening locally needs both the page files for the current thumbnail kind and a
            // catalog record in the database; otherwise a download path is chosen.
            if (provisional.checkPageExists(getApplicationContext(),
                    provisional.getPages(),
                    Screen.getThumbnailKind(getResources())) && catalogID != null) {
                clickedProvisional = provisional;
                getHandler().post(new SpreadActivity.StartSpreadActivity(KioskActivity.this, provisional, null,
                            startPage));
                hideSpinnerFromBackgroundThread();
            } else if (NetworksUtility.getConnectionType(KioskActivity.this
                    .getApplicationContext()) == ConnectivityManager.TYPE_MOBILE) {
                // A stored yes to mobile downloads wins over showing the dialog.
                if (downloadOnMobileNetwork) {
                    startCatalogDownload(provisional, startPage);
                    showToastFromBackgroundThread(R.string.download_on_mobile_network,
                            Toast.LENGTH_SHORT);
                } else if (showDialog) {
                    // Remembered for onPositiveClick; the spinner stays on until the dialog is
                    // answered.
                    clickedProvisional = provisional;
                    final DialogFragment fragment = MobileNetworkFragmentDialog.newInstance();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.show(getSupportFragmentManager(),
                                    "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG");
                        }
                    });
                } else {
                    showToastFromBackgroundThread(R.string.download_not_start_on_mobile_network,
                            Toast.LENGTH_SHORT);
                    hideSpinnerFromBackgroundThread();
                }
            } else if (NetworksUtility.isNetworkAvailable(getApplicationContext())) {
                startCatalogDownload(provisional, startPage);
            } else {
                showToastFromBackgroundThread(R.string.no_network, Toast.LENGTH_SHORT);
                hideSpinnerFromBackgroundThread();
            }
        }
    }

    /**
     * Downloads the cover of each given issue to storage, records every processed file in the
     * kiosk cache, then deletes cached covers not refreshed since this task was created. The
     * result is the number of bytes written.
     */
    private class DownloadKioskImagesTask extends AsyncTask<Object, Integer, Long> {
        /**
         * Progress is logged for every third issue (updates 0, 3, 6 and so on), or whenever data
         * was written.
         */
        private static final int BETWEEN_UPDATES = 3;

        /**
         * Cache entries older than this are treated as stale and deleted at the end of
         * doInBackground.
         */
        private final long startTime;
        private final Storage storage;
        // Response may say we didn't grab file right now, but still leave out
        // the possibility that we downloaded some data.
        private volatile Boolean downloadedData = false;
        private final CacheManager cacheManager;

        // Lets not put so many update statements out :)
        private int updates = 0;

        public DownloadKioskImagesTask(Context context) {
            // The cache index is kept in the file named by the kiosk_cache_filename resource.
            cacheManager = new CacheManager(context,
                    getString(R.string.kiosk_cache_filename));
            startTime = System.currentTimeMillis();
            storage = Storage.getStorage(context);
            String storageString =
                    getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                            .getString("storage_location",
                                    "EXTERNAL");

            // When the stored choice is not ONLINE but the storage in use is online storage, the
            // user is told, naming the stored location. The index comes from the values array and
            // falls back to 0 when no value matches, so both arrays must list locations in the
            // same order.
            if (!storageString.equals("ONLINE")
                    && storage instanceof OnlineStorage) {
                String[] values =
                        context.getResources().getStringArray(R.array.storage_locations_values);
                int storageIndex = 0; // EXTERNAL
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(storageString)) {
                        storageIndex = i;
                        break;
                    }
                }
                String[] storageLocations =
                        context.getResources().getStringArray(R.array.storage_locations);
                Toast toast =
                        Toast.makeText(getApplicationContext(), context.getString(
                                R.string.using_online_storage, storageLocations[storageIndex]),
                                Toast.LENGTH_LONG);
                // Shown from the constructor, which runs where the task is created in onCreate.
                toast.show();
            }
        }

        @Override
        protected Long doInBackground(Object... provisionals) {
            long writtenDataSize = 0L;

            Bitmaps bitmaps = Screen.getThumbnailKind(getResources());
            Context context = getApplicationContext();
            Provisional provisional;

            Log.d(TAG, getString(R.string.log_debug_available_size, provisionals.length));

            for (Object object : provisionals) {
                // Entries that are not issues are skipped and do not count towards updates.
                if (object instanceof Provisional) {
                    provisional = (Provisional) object;
                    String file = provisional.getLocalFrontpage(context, bitmaps);
                    try {
                        InputStream inputStream = URLHelper.getInputStream(provisional
                                .getOnlineFrontPage());
                        long bytesWritten = storage.writeFile(inputStream, file);
                        if (bytesWritten > 0L) {
                            writtenDataSize += bytesWritten;
                            downloadedData = true;
                        }
                        // Marks the file as current even when nothing new was written; when the
                        // fetch or write throws, this is skipped, so an older cached cover may be
                        // deleted below.
                        cacheManager.update(file);
                    } catch (IOException e) {
                        Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                    }

                    if ((updates % BETWEEN_UPDATES) == 0 || downloadedData) {
                        Log.d(TAG,
                                getString(R.string.log_debug_status_for_download, updates));
                    }

                    updates++;

                    // A cancelled task stops fetching but still runs the cleanup, so cached covers
                    // of the issues it never reached count as stale.
                    if (isCancelled()) {
                        break;
                    }
                }
            }

            List<String> filesForDeletion = cacheManager
                    .getUrlsOlder(startTime);
            Log.d(TAG,
                    getString(R.string.log_debug_files_for_deletion, filesForDeletion.size()));

            for (String file : filesForDeletion) {
                boolean result = storage.deleteFile(file);
                if (!result) {
                    Log.w(TAG,
                            getString(R.string.log_warn_kiosk_file_not_deleted, file));
                } else {
                    // Files that fail to delete stay in the cache index and come up again on the
                    // next run.
                    cacheManager.remove(file);
                }
            }

            // Saves the updated cache index after the deletions.
            cacheManager.store();

            return writtenDataSize;
        }

        @Override
        protected void onPostExecute(Long result) {
            Context context = getApplicationContext();
            // Integer division by the one_kilo resource drops any remainder, so the logged size is
            // rounded down.
            String message = String.format(context.getString(R.string.done_downloading_kioskview),
                    result / getResources().getInteger(R.integer.one_kilo));

            Log.d(TAG, message);
        }

    }

    /**
     * Returns an Intent that fits the kiosk activity. This can be used in other
     * activities to make it easier to return to kiosk.
     * 
     * @param activity
     *            the activity that is currently active
     * @param intent
     *            the current intent, or null to create a new one
     * @param first
     *            whether the application is starting
     * @return the intent targeting the kiosk activity
     */
    public static Intent getKioskActivityIntent(Activity activity, Intent intent, boolean first) {
        if (intent == null) {
            intent = new Intent(activity, KioskActivity.class);
        } else {
            intent.setClass(activity, KioskActivity.class);
        }
        // onCreate reads this extra to decide whether the cover download task runs.
        intent.putExtra("com.velrotor.reader.starting", first);
        return intent;
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean first) {
        intent = getKioskActivityIntent(activity, intent, first);
        // setFlags replaces any flags already on the intent with clear-top and single-top, so an
        // existing kiosk instance is reused instead of another one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean first,
            int flags) {
        // Passes the string resource R.string.empty as the folder id.
        startKioskActivity(activity, intent, first, flags,
                activity.getString(R.string.empty));
    }

    public static void startKioskActivity(Activity activity, Intent intent, boolean first,
            int flags, String folderID) {
        intent = getKioskActivityIntent(activity, intent, first);
        // Pass the folder to show in the kiosk
        intent.putExtra("com.velrotor.reader.folder_id", folderID);

        // addFlags keeps flags already on the intent, unlike the three-argument form.
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, Intent intent) {
        // Marks this as the starting launch, so the cover download task runs when storage is
        // writable.
        startKioskActivity(activity, intent, true);
    }

}
