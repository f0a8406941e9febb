/*
 * Shows a grid of editions for one folder of a content structure and lets the user drill into
 * subfolders or open a kiosk for a chosen edition. On create, the provisionals and current folder
 * are restored from saved state or the intent. If neither is present, they are downloaded on a
 * background thread. Background work runs through Load, which calls a named no-argument method by
 * reflection. Results are linked into the folder tree, and the grid update is then posted through
 * getHandler(). The shared provisionals list is one final instance that is only ever cleared and
 * refilled under its own lock.
 */
package com.velrotor.reader;

import no.lanbefen.areader.KioskActivity;
import no.lanbefen.areader.LibraryActivity;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.ImageContainerAdapter;
import com.velrotor.reader.fragments.dialogs.SaveFolderIDDialogFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.ImageContainerGridView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StructureEditionActivity extends AbstractServerActivity implements
        ImageContainerParent, PostUpdater, HandleDialogInteractions {
    private static final String LOGGING_TAG = StructureEditionActivity.class
            .toString();

    /**
     * Created in setupEditionView; background work reaches it only through runnables posted by
     * dataStructureChanged and postUpdate.
     */
    private ImageContainerAdapter adapter;
    private ImageContainerGridView editionSelectorView;

    /**
     * Folder whose editions fill the grid. It stays null until it comes from the intent, saved
     * state or StructureParser, and a null folder yields an empty grid.
     */
    private Edition folder = null;

    private static int NONE_DISABLED = -1;

    /**
     * True unless the starting intent carries the structure_first_start extra as false, which
     * start(Activity, Edition) sets only when set_subfolder_layout is enabled. It picks the
     * layout, page size and item views.
     */
    private boolean inRootFolder;

    /**
     * Provisional of the last tapped edition that has no subfolders; it is kept in saved state so
     * the save-folder dialog buttons can still use it after recreation.
     */
    private Provisional clickedProvisional = null;

    /**
     * Hold the provisionals.
     *
     * WARNING: Do never change this instance, instead always change the content of the list!
     *
     */
    private final List<Provisional> provisionals = new ArrayList<Provisional>();

    /**
     * Order matters: handleIntent fills provisionals and folder before setupEditionView builds the
     * adapter from folder, and only then does doDownloadProvisionals decide whether a download is
     * needed.
     */
    public void onCreate(Bundle savedInstanceState) {
        first = false;
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.edition_layout);
        // Defaults to true, so a plain intent shows the root layout.
        inRootFolder = getIntent().getBooleanExtra("com.velrotor.structure_first_start", true);
        first = getIntent().getBooleanExtra("com.velrotor.reader.starting", false);

        if (!inRootFolder) { // We have a subfolder
            // Replaces the root layout set just above, so the subfolder layout's edition_grid is
            // the one found later.
            this.setContentView(R.layout.edition_layout_subfolder);
        }

        Compatibility.get().setupActionBar(this, getString(R.string.edition), !first);
        ActivityUtility.addIndeterminateProgress(this);
        int position = handleIntent(savedInstanceState);

        // A default folder is set, so go straight to the kiosk on first start
        if (hasDefaultFolderID() && first && savedInstanceState == null) {
            KioskActivity.startKioskActivity(this, null, true);
        }

        setupEditionView();

        // Selection is restored only when the adapter already has items, that is when folder was
        // available at creation time.
        if (adapter.getCount() > 0) {
            editionSelectorView.setSelection(position);
        }

        // If we got no provisionals, download them
        if (doDownloadProvisionals()) {
            setSpinnerState(true);
            new Thread(new Load(this, "loadProvisionals")).start();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Provisionals are written under keys numbered 0, 1, 2 and so on with no gaps, because
        // handleIntent reads them back until the first missing index.
        synchronized (this.provisionals) {
            for (int i = 0; i < provisionals.size(); i++) {
                outState.putSerializable("com.velrotor.reader.provisional" + i,
                        provisionals.get(i));
            }
        }
        outState.putSerializable("com.velrotor.reader.model.content.edition", folder);
        outState.putSerializable("com.velrotor.reader.clicked_provisional", clickedProvisional);
        outState.putInt("com.velrotor.reader.selected_position",
                editionSelectorView.getSelectedItemPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean visible = super.onCreateOptionsMenu(menu);
        MenuItem item;

        // Disables the entry that would open this edition screen again, if the inherited menu
        // contains it.
        item = menu.findItem(R.id.menu_edition);

        if ( item != null)
            item.setEnabled(false);

        return visible;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only items the superclass did not handle reach this point. Home and kiosk are handled
        // here, anything else returns onContextItemSelected's result, and handled items return
        // true.
        if (!super.onMenuItemSelected(featureId, item)) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                ActivityUtility.startMainActivity(this, null);
            } else if (itemId == R.id.menu_kiosk) {
                KioskActivity.startKioskActivity(this, null, false);
            } else {
                return onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void setSpinnerState(boolean active) {
        ActivityUtility.setProgressBarVisibility(this, active);
    }

    @Override
    public void reached(End end, ImageContainer imageContainer) {

    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    @SuppressWarnings("unused")
    public void setLayoutParams(View text) {
    }

    @SuppressWarnings("unused")
    public void setLayoutParams(View anImageView, ImageContainer edition) {
    }

    @Override
    public void onItemClick(ImageContainer container) {
        // The cast holds because the adapter is filled only from Edition lists in
        // getEditionImageContainers.
        Edition edition = (Edition) container;
        if (edition.hasSubFolders()) {
            // A folder with subfolders opens a new instance of this activity for that edition
            // instead of a kiosk.
            StructureEditionActivity.start(StructureEditionActivity.this, edition);
        } else {
            // The link was set by linkStructureToProvisionals; null means no provisional matched
            // this edition's id and customer.
            clickedProvisional = edition.getProvisional();
            if (clickedProvisional != null) {
                // The resource flag chooses between asking whether to remember the folder and
                // opening the kiosk directly.
                if (getResources().getBoolean(R.bool.edition_enable_selection_save)) {
                    DialogFragment sdDialog = SaveFolderIDDialogFragment.newInstance(clickedProvisional);
                    sdDialog.show(getSupportFragmentManager(), "SAVE_FOLDER_ID_DIALOG");
                } else {
                    startKioskActivity(clickedProvisional);
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(
                        R.string.no_catalog_in_subfolder), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(ImageContainer container) {
        return false;
    }

    /**
     * This method will be called if the activity needs to update the contents
     * once again.
     */
    public void postUpdate() {
        // Runs updatePages on the handler without forcing a reload, so only tiles whose image is
        // not yet loaded are fetched.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updatePages(false);
            }
        });
    }

    @Override
    public boolean positiveButtonClick(String tag) {
        // Persisting the folder id makes hasDefaultFolderID true, so a later first start goes
        // straight to the kiosk from onCreate.
        saveFolderIDAsDefault(clickedProvisional.getFolderId());
        startKioskActivity(clickedProvisional);
        // The dialog is found by the same tag used when it was shown in onItemClick.
        DialogFragment sdDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        sdDialog.dismiss();
        return false;
    }

    @Override
    public boolean negativeButtonClick(String tag) {
        startKioskActivity(clickedProvisional);
        DialogFragment sdDialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
        sdDialog.dismiss();
        return true;
    }

    private boolean first = false;

    public boolean isFirst() {
        return first;
    }

    /**
     * This method will update the state of the view. It will for each tile that
     * needs to be updated. This may be all the tiles, None or just a few.
     *
     * @param reload
     *            if it will reload all images.
     */
    @SuppressWarnings("unused")
    public void updatePages(boolean reload) {
        // The loop index runs over child views, and getChildAt returns null past the children that
        // exist, so those positions are skipped. The loop also stops early once canUpdateUI turns
        // false. With 12 adapter items and 6 children, for example, indices 6 to 11 give null
        // views.
        for (int i = 0; i < editionSelectorView.getCount() && i < adapter.getCount()
                && editionSelectorView.canUpdateUI(); i++) {
            View iv = editionSelectorView.getChildAt(i);
            if (iv != null) {
                // Each item view carries its holder as its tag; imageLoaded decides whether the
                // image must be requested again.
                ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) iv.getTag();
                if (!holder.imageLoaded || reload) {
                    // The flag is cleared before loadImage so that a forced reload is treated like
                    // a first load.
                    holder.imageLoaded = false;
                    adapter.loadImage(holder);
                }
            }
        }
    }

    /**
     * A download is needed only when nothing came from saved state or the intent: no provisionals
     * and no folder.
     */
    private boolean doDownloadProvisionals() {
        return this.provisionals.isEmpty() && this.folder == null;
    }

    /**
     * Load the provisionals.
     */
    @SuppressWarnings("unused")
    public void loadProvisionals() {

        try {
            // Called on a Load thread. On IOException, nothing below runs and provisionals keeps
            // its previous content.
            final List<Provisional> tmp = Provisional.getProvisionals(getApplicationContext());

            /**
             * WARNING: We do not assign the tmp directly to provisional since
             * that will lead to problems! Instead add the items to the
             * provisionals list.
             */
            synchronized (this.provisionals) {
                // Clear and addAll happen together under the lock, so onSaveInstanceState never
                // copies a half-filled list.
                this.provisionals.clear();
                this.provisionals.addAll(tmp);
            }
            // The steps must stay in this order: the folder tree must exist before it can be
            // linked, and the grid must be refreshed after linking so taps see the provisionals.
            loadFolderStructure(false);
            linkStructureToProvisionals();
            dataStructureChanged();

        } catch (IOException e) {
            Log.w(LOGGING_TAG, getString(R.string.log_error_opening_url, getString(
                    R.string.url_kiosksource, "", "", "")), e);
            // The UI work is posted because this runs on the background thread. It opens the
            // library with CLEAR_TOP, hides the spinner and closes this screen.
            getHandler().post(new  Runnable() {
                @Override
                public void run() {
                    LibraryActivity.startLibraryActivity(StructureEditionActivity.this,
                            true, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setSpinnerState(false);
                    finish();
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private void dataStructureChanged() {
        // Posted so the adapter and views are touched through getHandler() rather than from the
        // Load thread. The reload=true pass refreshes every visible tile.
        this.getHandler().post(new Runnable() {

            @Override
            public void run() {
                adapter.updateImageContainers(getEditionImageContainers(folder), true);
                updatePages(true);
                setSpinnerState(false);
            }
        });
    }

    private List<ImageContainer> getEditionImageContainers(Edition folder) {
        List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
        boolean removeEmptyFolders = this.getResources().getBoolean(R.bool.remove_empty_folders_structure_edition);

        // A null folder gives an empty list. Otherwise the resource flag picks the filtered list
        // from getNonEmptyEditions or the full list from getEditions.
        if (folder != null && removeEmptyFolders) {
            imageContainers.addAll(folder.getNonEmptyEditions());
        } else if (folder != null && !removeEmptyFolders) {
            imageContainers.addAll(folder.getEditions());
        }

        return imageContainers;
    }

    /**
     * This method will setup the adapter for the gridview.
     */
    @SuppressWarnings("deprecation")
    private void setupEditionView() {
        final int pageSize;
        if (inRootFolder) {  // is not a subfolder
            pageSize = getResources().getInteger(R.integer.page_size);
        } else {              // is at subfolder
            pageSize = getResources().getInteger(R.integer.page_size_subfolder);
        }
        float aspectRatio = UIHelper.calculateThumbHWRatio(getResources()); // Calculate thumb ratio
        // Tile height follows the thumbnail ratio. For example, a page size of 200 and a ratio of
        // 1.4 give (int) 280.0 = 280.
        int pageheight = (int) (pageSize * aspectRatio);
        editionSelectorView = (ImageContainerGridView) findViewById(R.id.edition_grid);
        adapter = new ImageContainerAdapter(editionSelectorView, this,
                getEditionImageContainers(this.folder), getDisplayMetrics(), pageSize, pageheight);

        if (inRootFolder) {  // is not a subfolder
            adapter.setItemLayoutID(R.layout.edition_layout_item);
            adapter.setTextTitleViewID(R.id.edition_title_view);
        } else {              // is at subfolder
            adapter.setItemLayoutID(R.layout.edition_layout_item_subfolder);
            adapter.setTextTitleViewID(R.id.edition_title_view_subfolder);
        }

        adapter.setImageViewResourceID(R.id.edition_view_item_image);

        editionSelectorView.setAdapter(adapter);
        // The column width equals the tile width passed to the adapter, so tiles fill their
        // columns exactly.
        editionSelectorView.setColumnWidth(pageSize);
        editionSelectorView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Grid taps are routed to the ImageContainerParent onItemClick, using the
                        // adapter item at the tapped position.
                        StructureEditionActivity.this.onItemClick((ImageContainer)
                                adapter.getItem(position));
                    }
                });
    }

    /**
     * Get the provisionals passed over from the previous activity.
     *
     * @return a list of provisionals, possibly empty
     */
    private List<Provisional> getFullProvisionalList() {
        List<Provisional> kioskData = new ArrayList<Provisional>();
        int i = 0;
        // Extras are read in the same gap-free numbered scheme as the saved state; the first
        // missing index ends the list.
        while (getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i) != null) {
            kioskData.add((Provisional) getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i));
            i++;
        }
        return kioskData;
    }

    private void loadFolderStructure(boolean force) {
        // An existing folder is kept unless force is true. On IOException the folder stays as it
        // was, which may be null; linking is then skipped and the grid ends up empty.
        if ((force || this.folder == null)) {
            try {
                this.folder = StructureParser.getStructure(this.getApplication());
            } catch (IOException e) {
                Log.w(LOGGING_TAG, "Could not retrieve structure for activity", e);
            }
        }
    }

    /**
     * Starts the KioskActivity with the selected provisional.
     *
     * @param provisional The provisional that includes the edition that you want to open.
     */
    private void startKioskActivity(Provisional provisional)
    {
        // CLEAR_TOP with SINGLE_TOP reuses an existing kiosk on the back stack instead of stacking
        // a new one. The provisional must be non-null, since its folder id is read directly.
        int launchMode = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

        KioskActivity.startKioskActivity(this, null, true, launchMode, provisional.getFolderId());
    }

    /**
     * Saves the folder ID string as the default folder ID.
     *
     * @param folderIDString                The folder ID string that will be set as default
     */
    private void saveFolderIDAsDefault(String folderIDString) {
        ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(),
                "com.velrotor.reader.default_folder_id", folderIDString);
    }

    /**
     * Check to see if the user has a default folder ID.
     *
     * @return      true if there is a default folder ID
     */
    private boolean hasDefaultFolderID() {
        String defaultFolderID = ReaderPreferenceUtilities.getPreferencesString(getApplicationContext(), "com.velrotor.reader.default_folder_id");
        // Any stored non-null value counts as a default.
        if (defaultFolderID != null) {
            return true;
        } else {
            return false;
        }
    }

    public void linkStructureToProvisionals() {
        if (this.folder != null) {
            linkStructureToProvisionals(folder);
        }
    }

    private void linkStructureToProvisionals(Edition folder) {
        // The walk is depth-first over the whole tree. It resets every edition's link, even to
        // null when nothing matches, so relinking after a reload replaces stale provisionals.
        for (Edition edition : folder.getEditions()) {
            final Provisional provisional = findFirstProvisionalAvailable(edition.getId(),
                    edition.getCustomer());

            edition.setProvisional(provisional);

            if (edition.hasSubFolders()) {
                linkStructureToProvisionals(edition);
            }
        }
    }

    private Provisional findFirstProvisionalAvailable(Integer id, String customer) {
        // Returns the first match in list order. For example, with id -1 and customer A, and a
        // list holding folder 5 for customer B then folder 7 for customer A, it returns the folder
        // 7 entry.
        for (Provisional provisional : provisionals) {
            // Folder ids must be decimal integers. A NumberFormatException escapes this method,
            // and when called through Load it is logged as an InvocationTargetException.
            final Integer providedId = Integer.parseInt(provisional.getFolderId());
            final String providedCustomer = provisional.getCustomer();
            if (providedCustomer.equals(customer)) {
                // A negative id matches any provisional of the customer
                if (id.equals(providedId) || id < 0) {
                    return provisional;
                }
            }
        }
        return null;
    }

    private int handleIntent(Bundle savedInstanceState) {
        int position = 0;

        // On recreation, the provisionals, the grid position and the remembered tap come from the
        // bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            /**
             * Retrieve the provisionals from the Bundle
             */
            int i = 0;
            while (savedInstanceState.getSerializable("com.velrotor.reader.provisional"
                    + i) != null) {
                provisionals.add((Provisional) savedInstanceState
                        .getSerializable("com.velrotor.reader.provisional" + i));
                i++;
            }

            position = savedInstanceState.getInt("com.velrotor.reader.selected_position", 0);
            clickedProvisional = (Provisional) savedInstanceState
                    .getSerializable("com.velrotor.reader.clicked_provisional");
        }

        // The folder is looked up under the same key that start(Activity, Edition) and
        // onSaveInstanceState use.
        this.folder = (Edition) ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.model.content.edition");

        // Otherwise retrieve them from the Intent
        if (provisionals.isEmpty()) {
            provisionals.addAll(getFullProvisionalList());
        }

        if (!provisionals.isEmpty()) {
            // With provisionals already known, only the folder structure is loaded and linked in
            // the background, and the download in onCreate is skipped.
            new Thread(new Load(this, "loadFolders")).start();
        }

        return position;
    }

    @SuppressWarnings("unused")
    private void loadFolders() {
        // Runs on a Load thread. It performs the loadProvisionals steps that follow the download,
        // without downloading.
        loadFolderStructure(false);
        linkStructureToProvisionals();
        dataStructureChanged();
    }

    /**
     * Start method for first app start.
     * (Gives empty intent)
     *
     * @param activity the causing activity
     */
    public static void start(Activity activity, Intent intent, boolean first) {
        // With no intent given, an explicit one for this activity is created; the starting extra
        // is set either way.
        if ( intent == null ) {
            intent = new Intent(activity, StructureEditionActivity.class);
            intent.addFlags(0);
        }
        intent.putExtra("com.velrotor.reader.starting", first);

        activity.startActivity(intent);

    }

    public static void start(Activity activity, Edition folder) {
        Intent intent = new Intent(activity, StructureEditionActivity.class);
        // The edition becomes this screen's folder through handleIntent; first is false, so no
        // auto-jump to the kiosk happens.
        intent.putExtra("com.velrotor.reader.model.content.edition", folder);

        if (activity.getResources().getBoolean(R.bool.set_subfolder_layout))
            intent.putExtra("com.velrotor.structure_first_start", false);

        start(activity, intent, false);
    }

    public static void start(Activity activity, Intent intent)
    {
       // A given intent is retargeted at this activity with its extras kept. A null intent gets a
       // fresh one from the three-argument start, and both are flagged as a first start.
       if (intent != null) {
           intent.setClass(activity, StructureEditionActivity.class);
       }
       start( activity,intent,true);
    }


    /**
     * Runs a named method of the activity on a worker thread. The soft reference means the thread
     * does not keep the activity alive, and if the activity has been collected the call is
     * skipped.
     */
    private static class Load implements Runnable {
        private final SoftReference<StructureEditionActivity> structureEditionActivitySoftReference;
        private final String methodName;

        public Load(StructureEditionActivity activity, String methodName) {
            this.structureEditionActivitySoftReference = new SoftReference<StructureEditionActivity>(
                    activity);
            this.methodName = methodName;
        }

        @Override
        public void run() {
            StructureEditionActivity activity = structureEditionActivitySoftReference.get();

            if (activity != null) {
                try {
                    // getDeclaredMethod finds methods declared in this class of any visibility, and
                    // the null parameter list means it looks for one taking no arguments, so
                    // methodName must name a no-argument method declared in this class.
                    Method method = StructureEditionActivity.class.getDeclaredMethod(methodName, (Class[]) null);
                    method.setAccessible(true);
                    // Exceptions thrown by the called method arrive wrapped in
                    // InvocationTargetException and are only logged; the thread then ends without
                    // posting anything.
                    method.invoke(activity);
                } catch (NoSuchMethodException e) {
                    Log.e(LOGGING_TAG, activity.getString(R.string.log_warn_no_such_method,
                            EditionActivity.class, methodName));
                } catch (IllegalArgumentException e) {
                    Log.e(LOGGING_TAG, activity.getString(R.string.log_debug_illegal_argument_exception,
                            e.getLocalizedMessage()));
                } catch (IllegalAccessException e) {
                    Log.e(LOGGING_TAG, activity.getString(R.string.log_debug_illegal_access_exception,
                            e.getLocalizedMessage()));
                } catch (InvocationTargetException e) {
                    Log.e(LOGGING_TAG, activity.getString(R.string.log_debug_invocation_target_exception,
                            e.getLocalizedMessage()));
                } catch (Exception e) {
                    Log.w(LOGGING_TAG, "Unexpected exception caught", e);
                }
            }
        }
    }
}
