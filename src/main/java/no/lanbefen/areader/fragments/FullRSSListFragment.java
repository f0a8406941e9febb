/*
 * Loads a parsed article feed on a background thread and shows it as a grouped list that the user
 * can drill into and back out of. A category button can filter the list, and articles open either
 * in a side content pane or in a separate content activity. The load thread calls loadItems, which
 * replaces allItems and rebuilds items under a lock on items, posts updateAdapter to the handler,
 * and then saves each article's source into Storage. updateListItems rebuilds items from allItems:
 * sortLatestNews or sortMostPopular, chosen by the host activity's type, adds header rows, and the
 * selected category then filters the result. The host activity must implement
 * RSSListFragmentCallBack, which onActivityCreated enforces.
 */
package no.lanbefen.areader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.lanbefen.areader.CustomRSSListActivity;
import no.lanbefen.areader.FullRSSContentActivity;
import no.lanbefen.areader.FullRSSListActivity;
import no.lanbefen.areader.model.content.FullRSS;
import no.lanbefen.areader.model.content.RSSListItem;
import no.lanbefen.areader.model.content.parsers.FullRSSParser;

/**
 * allItems keeps every parsed article and items holds the list built from it; each rebuild starts
 * again from allItems, so navigation and filtering never lose parsed data.
 */
public class FullRSSListFragment extends RSSListFragment {

    private static final String TAG = FullRSSListFragment.class.toString();
    private Button backbutton;
    /**
     * Filter key taken from the tapped category button's content description; "" means no filter.
     * It is saved in onSaveInstanceState and restored in onActivityCreated.
     */
    private String selectedCategory = "";
    /**
     * True when the bool resource full_rss_ignore_error_downloading_content is false; only then
     * can a failed download finish the host activity.
     */
    private boolean doNotIgnoreErrorDownloadingContent;
    private RSSListFragmentCallBack callBack;
    /**
     * Set only by checkDualPane, which can set it to true but never back to false.
     */
    private boolean dualPane = false;
    /**
     * Row last shown in the content pane, and the fallback row when getRSSListItemPosition finds
     * no match.
     */
    private int selectedPosition = 0;
    /**
     * Navigation depth: 0 shows the top groups, 1 the inside of a top group, and 2 the inside of a
     * sub group. Header clicks raise it, the back button lowers it, and onActivityCreated resets
     * it to 0.
     */
    public int level = 0;
    /**
     * Key of the opened header, such as "ALL|Wind" at level 1 or "Wind|Offshore" at level 2; "" at
     * level 0.
     */
    private String category = "";

    /**
     * The selected category button, kept disabled so it can't be tapped again until another button
     * replaces it.
     */
    private View selectedCategoryView;

    /**
     * Static, so the load thread holds no implicit reference to the fragment. The soft reference
     * lets the fragment be reclaimed while a load is still waiting to run.
     */
    public static class LoadFullRSSListItems implements Runnable {

        private final SoftReference<FullRSSListFragment> fragmentSoftReference;

        public LoadFullRSSListItems(FullRSSListFragment fragment) {
            fragmentSoftReference = new SoftReference<FullRSSListFragment>(fragment);
        }

        @Override
        public void run() {
            FullRSSListFragment fragment = fragmentSoftReference.get();
            // Skips the load when the fragment was reclaimed or is no longer added, since
            // loadItems needs its activity and views.
            if (fragment != null && fragment.isAdded()) {
                fragment.loadItems();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.full_rss_list_fragment,container,false);
        // The button row appears only when the bool resource enables it and the layout contains
        // it; the "all" button then starts selected and disabled.
        if(getResources().getBoolean(R.bool.full_rss_category_button_enabled)){
            View categoryButtons = view.findViewById(R.id.list_category_buttons);
            if(categoryButtons != null) {
                selectedCategoryView = view.findViewById(R.id.list_category_all_button);
                selectedCategoryView.setEnabled(false);
                selectedCategoryView.setSelected(true);
                categoryButtons.setVisibility(View.VISIBLE);
            }
        }

        // Hidden at first because level starts at 0; checkBackbutton shows it whenever level rises
        // above 0.
        backbutton = (Button) view.findViewById(no.lanbefen.areader.R.id.rss_back_button);
        backbutton.setVisibility(View.GONE);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks items just as updatedItems does on the load thread, so the two rebuilds
                // can't run at once.
                synchronized (items) {
                    level = level - 1;

                    if(level == 0) {
                        category = "";
                    }
                    // Going back from level 2 reopens the parent top group: for "Wind|Offshore",
                    // index is 4, cat is "Wind" and category becomes "ALL|Wind".
                    if(level == 1) {
                        int index = category.indexOf("|");
                        String cat = category.substring(0,index);
                        category = "ALL|" + cat;
                    }
                    checkBackbutton(backbutton);
                    updateListItems();
                }
                // Runs outside the lock, because updateAdapter may call showDetails, which
                // replaces fragments and touches views.
                updateAdapter();
                getListView().setSelection(0);
            }
        });


        // Inverts the resource, so true here means errors are not ignored.
        doNotIgnoreErrorDownloadingContent = !getResources().
                getBoolean(R.bool.full_rss_ignore_error_downloading_content);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Navigation depth is not in the saved state, so a recreated list always opens on the top
        // groups.
        level = 0;

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("com.velrotor.reader.selected_position", 0);
            selectedCategory = ActivityUtility.get(null, savedInstanceState,
                    "com.velrotor.reader.selected_category", "");

        }

        // Stops at once, with a message from a string resource, when the host does not implement
        // the callback that getRSSListItemPosition and this method rely on.
        if (!(getActivity() instanceof RSSListFragmentCallBack)) {
            throw new ClassCastException(getActivity().getString
                    (R.string.log_error_rss_list_fragment_callback));

        }
        callBack = (RSSListFragmentCallBack) getActivity();
        checkDualPane();
        // In dual pane the list keeps one checked row; in single pane, a host that already has a
        // current item opens it straight away in the content activity, with the landscape override
        // off.
        if (dualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setDrawSelectorOnTop(true);
        } else if(callBack.getRSSListItem() != null){
            FullRSSContentActivity.startFullRSSContentActivity(getActivity(),
                    callBack.getRSSListItem(),url,false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated.
        outState.putInt("com.velrotor.reader.selected_position",selectedPosition);
        outState.putString("com.velrotor.reader.selected_category", selectedCategory);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        FullRSS selectedFullRss = (FullRSS) adapter.getItem(position);

        // Header rows built by sortLatestNews have the category "CATEGORY-NAV", and tapping one
        // goes one level deeper, keyed by the header's subtitle. Any other row, including a
        // "CATEGORY" header, goes to showDetails.
        if(selectedFullRss.getCategory().equals("CATEGORY-NAV")) {
            synchronized (items) {
                level = level + 1;
                checkBackbutton(backbutton);

                category = selectedFullRss.getSubTitle();

                updateListItems();
            }
            updateAdapter();
            getListView().setSelection(0);

        } else {
            showDetails(position);
        }

    }

    @Override
    protected void createLoadRssThread() {
        // Only creates the thread; starting it is left to the caller.
        loadRssThread = new Thread(new LoadFullRSSListItems(this));
    }

    /**
     * The tapped button's content description becomes the filter key. The previous button is
     * re-enabled, unselected and given the normal colour, while the new one is disabled and given
     * the selected colour, before items is rebuilt under the lock and the adapter is told.
     */
    public void onCategoryButtonClick(View view) {
        selectedCategory = view.getContentDescription().toString();

        if(selectedCategoryView != null) {
            selectedCategoryView.setSelected(false);
            selectedCategoryView.setEnabled(true);
            ((Button) selectedCategoryView).setTextColor(getResources().getColor(R.color.full_rss_category_font));
        }
        view.setSelected(true);
        view.setEnabled(false);
        synchronized (items){
            items.clear();
            updateListItems();
        }
        selectedCategoryView = view;
        ((Button) selectedCategoryView).setTextColor(getResources().getColor(R.color.full_rss_category_font_selected));
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the row at index and returns true when index is below the adapter count. It returns
     * false for an out-of-range index, and in dual pane when there is no fragment manager.
     * updateAdapter uses the result to decide whether to restore the list selection.
     */
    protected boolean showDetails(int index) {
        boolean overrideLandscape = false;
        if (adapter.getCount() > index) {
            FullRSS fullRSS = (FullRSS) adapter.getItem(index);
            checkDualPane();
            if (dualPane) {
                FragmentManager manager = this.getFragmentManager();
                if (manager == null) {
                    return overrideLandscape;
                }
                // A row with an empty source is stepped over once, to the following row: tapping
                // row 3 shows row 4. Only one step is taken, and never past the last row.
                if(fullRSS.getSource().length() == 0 && index + 1 < adapter.getCount()){
                    index++;
                    fullRSS = (FullRSS) adapter.getItem(index);
                }
                selectedPosition = index;
                FullRSSContentFragment fullRSSContentFragment = (FullRSSContentFragment) getFragmentManager().
                        findFragmentById(R.id.full_rss_content_pane);
                // The pane is replaced only when it is empty or shows a different item, so
                // selecting the same row again doesn't reload it.
                if (fullRSSContentFragment == null || !fullRSS.equals(fullRSSContentFragment.
                        getShownItem())) {
                    fullRSSContentFragment = FullRSSContentFragment
                            .newInstance(fullRSS,url);
                    FragmentTransaction ft = getActivity().
                            getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.full_rss_content_pane, fullRSSContentFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
                // Checks the row actually shown, which may be the stepped-over index.
                getListView().setItemChecked(index, true);
            } else {
                // The content activity is told to override landscape when the screen is currently
                // in landscape.
                overrideLandscape = getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
                FullRSSContentActivity.startFullRSSContentActivity(getActivity(),
                        adapter.getItem(index), url, overrideLandscape);
            }
            // From here on the return value means an item was shown, whatever the orientation
            // check gave.
            overrideLandscape = true;
        }
        return overrideLandscape;
    }

    private void checkBackbutton(Button view) {
        // Any level reached by a header click (1 or 2) shows the button; level 0 hides it.
        if (level <= 0) {
            backbutton.setVisibility(View.GONE);
        }
        else {
            backbutton.setVisibility(View.VISIBLE);
        }
    }

    private void checkDualPane() {
        // The pane exists only in layouts that include it, and a hidden pane still counts as
        // single pane.
        View content = getActivity().findViewById(R.id.full_rss_content_pane);
        if (content != null && content.getVisibility() == View.VISIBLE) {
            dualPane = true;
        }
    }

    private void loadItems() {
        // Stays true until parsing and the preference writes succeed. An IOException before that
        // point can finish the activity, while one raised later, while saving files, only shows
        // the toast.
        boolean errorDownloadingContent = true;
        FragmentActivity context = getActivity();
        if (context == null) {
            Log.e(TAG, "Context is null");
        } else {
            setSpinnerState(true);
            try {
                Storage storage = Storage.getStorage(context);
                FullRSSParser parser = FullRSS.getFullRSSItems(context,url);
                List<FullRSS> loadedFullRSS = parser.getFullRSSItems();
                // A null list leaves the previous items on screen.
                if(loadedFullRSS != null) {
                    updatedItems(loadedFullRSS);
                }

                // The preference records whether the last load was complete: false after a limited
                // load, true after a full one. deleteLimitedContentFromDisc must read the old
                // value before it is overwritten with true.
                if (parser.isLimited()) {
                    ReaderPreferenceUtilities.setPreferenceValue(context,
                            "com.velrotor.reader.rss.full_rss_last_downloaded_state", false);
                } else {
                    deleteLimitedContentFromDisc(context, storage);
                    ReaderPreferenceUtilities.setPreferenceValue(context,
                            "com.velrotor.reader.rss.full_rss_last_downloaded_state", true);
                }
                errorDownloadingContent = false;
                // Adapter updates and toasts must run on the handler's thread. The post comes
                // after items has been rebuilt, so the adapter sees the new list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter();
                        if (parser.isLimited()) {
                            Toast.makeText(context, R.string.limited_rss_content,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Files are fetched only while the fragment is still added. The list update is
                // already posted, so it can show before the downloads finish.
                if (isAdded()) {
                    saveRSSItemsToStorage(context, parser, storage);
                }
            } catch (IOException e) {
                // Only IOException is handled here. The spinner is turned off after either path.
                closeActivityIfErrorDownloading(errorDownloadingContent, context);
            }
            setSpinnerState(false);
        }
    }

    /**
     * Swaps in the new articles and rebuilds the visible list under the same lock that the UI
     * thread's rebuilds take.
     */
    private void updatedItems(List<FullRSS> loadedFullRSS){
        synchronized (items){
            allItems.clear();
            allItems.addAll(loadedFullRSS);
            items.clear();
            updateListItems();
        }
    }

    /**
     * Runs only on a full load, and acts only when the previous load was recorded as limited. It
     * then calls deleteDirectory on the "rss" folder with "html".
     */
    private void deleteLimitedContentFromDisc(FragmentActivity context, Storage storage) {
        if (!ReaderPreferenceUtilities.getPreferenceBoolean(context,
                "com.velrotor.reader.rss.full_rss_last_downloaded_state")) {
            File rssFolder = storage.getFilename("rss");
            storage.deleteDirectory(rssFolder, "html");
        }
    }

    /**
     * After the list changes, in dual pane the content pane follows the host's current item (or
     * selectedPosition), and the list scrolls to the row shown.
     */
    private void updateAdapter() {
        adapter.notifyDataSetChanged();
        setSpinnerState(false);
        // showDetails is evaluated only in dual pane; it may move selectedPosition forward past a
        // row without a source before the list scrolls there.
        if (dualPane && showDetails(getRSSListItemPosition())) {
            getListView().setSelection(selectedPosition);
        }
    }

    /**
     * Shows the host's current item, as a swipe in the content pane changed it.
     */
    @Override
    public void updateList() {
        // Goes through getRSSListItemPosition, so the pane and the checked row follow
        // callBack.getRSSListItem().
        updateAdapter();
    }

    /**
     * Posts to the handler because it is called from the load thread. The toast always shows, but
     * the activity is finished only when the error came before parsing completed and the resource
     * does not ignore errors.
     */
    private void closeActivityIfErrorDownloading(final boolean errorDownloadingContent,
                                                 final FragmentActivity context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.error_loading_full_rss,
                        Toast.LENGTH_LONG).show();
                if (doNotIgnoreErrorDownloadingContent && errorDownloadingContent) {
                    context.finish();
                }
            }
        });
    }

    /**
     * For each parsed item, copies its source into the local file named by getLocalName, unless
     * that file already exists or the source is empty. The first IOException ends the loop and
     * goes back to loadItems.
     */
    private void saveRSSItemsToStorage(FragmentActivity context, FullRSSParser parser, Storage storage)
            throws IOException {
        Log.d(TAG, getString(R.string.log_start_saving_rss_content));
        List<FullRSS> items = parser.getFullRSSItems();
        InputStream in;
        for (FullRSS item : items) {
            String localURL = item.getLocalName(context);
            if (!storage.doesFileExists(localURL) && (item.getSource().length() > 0)) {
                in = URLHelper.getInputStream(item.getSource());
                storage.writeFile(in, localURL);
            }
        }
    }

    /**
     * Callers hold the lock on items. A host that is neither list activity gets an empty
     * sortedItems list, so items stays empty whatever the filter is.
     */
    private void updateListItems()
    {
        items.clear();
        List<RSSListItem> sortedItems =  new ArrayList<RSSListItem>();

        if (getActivity() instanceof FullRSSListActivity) {
            sortedItems = sortLatestNews();
        } else if (getActivity() instanceof CustomRSSListActivity) {
            sortedItems = sortMostPopular();
        }

        // Header rows keep their own "CATEGORY-NAV" or "CATEGORY" category, so a filter that
        // matches any article drops them from the list.
        updateListItems(sortedItems, items, selectedCategory);
    }

    /**
     * Keeps the items of the selected category, one of the comma-separated categories of an item
     * (once, though the groups may list it more than once); all of them when none is selected or
     * none matches.
     */
    private void updateListItems(List<RSSListItem> allItems, List<RSSListItem> items, String selectedCategory) {
        // Matching is exact on each comma piece with no trimming: with the key "b", category "a,b"
        // matches, but "a, b" and "ab" do not.
        if (!"".equals(selectedCategory)) {
            boolean addAllItems = true;
            for (RSSListItem fullRSS : allItems) {
                // items.contains relies on equals, so an item placed in several groups is added
                // only once.
                if (Arrays.asList(fullRSS.getCategory().split(",")).contains(selectedCategory) && !items.contains(fullRSS)) {
                    items.add(fullRSS);
                    addAllItems = false;
                }
            }
            if (addAllItems) {
                items.addAll(allItems);
            }
        } else {
            items.addAll(allItems);
        }
    }

    /**
     * Builds the grouped list for the current level and category. Every comma-separated category
     * of an item is checked, so one article can appear in several groups.
     */
    private List<RSSListItem> sortLatestNews(){
        List<RSSListItem> sortedItems =  new ArrayList<RSSListItem>();

        List<RSSListItem> lnAllWindItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnAllSolarItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnAllEuropeAfricaItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnAllAmericasItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnAllAsiaItems =  new ArrayList<RSSListItem>();

        List<RSSListItem> lnWindLatestItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnWindOffshoreItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnWindEuropeAfricaItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnWindAmericasItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnWindAsiaItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnSolarLatestItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnSolarOffshoreItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnSolarEuropeAfricaItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnSolarAmericasItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnSolarAsiaItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> lnSortedItems =  new ArrayList<RSSListItem>();

        for (int i = 0; i < allItems.size(); i++){
            RSSListItem item = allItems.get(i);
            String[] categories = item.getCategory().split(",");
            for (int c = 0; c < categories.length; c++) {
                // Level 0 sorts items into the five top groups, each keyed "ALL|...".
                if(level == 0) {
                    if (categories[c].equals("ALL|Wind")) {
                        lnAllWindItems.add(item);
                    } else if (categories[c].equals("ALL|Solar")) {
                        lnAllSolarItems.add(item);
                    } else if(categories[c].equals("ALL|Europe/Africa")){
                        lnAllEuropeAfricaItems.add(item);
                    } else if(categories[c].equals("ALL|Americas")){
                        lnAllAmericasItems.add(item);
                    } else if(categories[c].equals("ALL|Asia")){
                        lnAllAsiaItems.add(item);
                    }
                } else if (level == 1) {
                    // Level 1 inside "ALL|Wind" or "ALL|Solar" sorts items into that group's five
                    // subgroups.
                    if (category.equals("ALL|Wind")) {
                        if (categories[c].equals("Wind|Latest")) {
                            lnWindLatestItems.add(item);
                        }
                        if (categories[c].equals("Wind|Offshore")) {
                            lnWindOffshoreItems.add(item);
                        }
                        if (categories[c].equals("Wind|Europe/Africa")) {
                            lnWindEuropeAfricaItems.add(item);
                        }
                        if (categories[c].equals("Wind|Americas")) {
                            lnWindAmericasItems.add(item);
                        }
                        if (categories[c].equals("Wind|Asia")) {
                            lnWindAsiaItems.add(item);
                        }
                    } else if (category.equals("ALL|Solar")) {
                        if (categories[c].equals("Solar|Latest")) {
                            lnSolarLatestItems.add(item);
                        }
                        if (categories[c].equals("Solar|Offshore")) {
                            lnSolarOffshoreItems.add(item);
                        }
                        if (categories[c].equals("Solar|Europe/Africa")) {
                            lnSolarEuropeAfricaItems.add(item);
                        }
                        if (categories[c].equals("Solar|Americas")) {
                            lnSolarAmericasItems.add(item);
                        }
                        if (categories[c].equals("Solar|Asia")) {
                            lnSolarAsiaItems.add(item);
                        }
                    } else {
                        // Any other level-1 key, such as "ALL|Europe/Africa", collects the items
                        // carrying that exact category into one flat list.
                        if (categories[c].equals(category)) {
                            lnSortedItems.add(item);
                        }
                    }
                } else if(level == 2) {
                    // Level 2 collects only items with the exact subgroup key, such as
                    // "Wind|Offshore".
                    if (categories[c].equals(category)) {
                        lnSortedItems.add(item);
                    }
                }
            }
        }

        // Groups are output in a fixed order: Wind, Solar, Europe/Africa, Americas, Asia. Each
        // non-empty group gets a CATEGORY-NAV header and then its five newest items. With 7 wind
        // items, the list shows the header and 5 rows, and all 7 appear only after tapping the
        // header.
        if(level == 0) {
            //Sort wind
            if(lnAllWindItems.size() > 0) {
                Collections.sort(lnAllWindItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Wind", "ALL|Wind", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                // The check on i < 5 caps each group at five rows, and the size check handles
                // groups with fewer.
                for (int i = 0; i < lnAllWindItems.size() && i < 5; i++) {
                    RSSListItem item = lnAllWindItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Solar
            if(lnAllSolarItems.size() > 0) {
                Collections.sort(lnAllSolarItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Solar", "ALL|Solar", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnAllSolarItems.size() && i < 5; i++) {
                    RSSListItem item = lnAllSolarItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Europe/Africa
            if(lnAllEuropeAfricaItems.size() > 0) {
                Collections.sort(lnAllEuropeAfricaItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Europe/Africa", "ALL|Europe/Africa", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnAllEuropeAfricaItems.size() && i < 5; i++) {
                    RSSListItem item = lnAllEuropeAfricaItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Americas
            if(lnAllAmericasItems.size() > 0) {
                Collections.sort(lnAllAmericasItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Americas", "ALL|Americas", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnAllAmericasItems.size() && i < 5; i++) {
                    RSSListItem item = lnAllAmericasItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Asia
            if(lnAllAsiaItems.size() > 0) {
                Collections.sort(lnAllAsiaItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Asia", "ALL|Asia", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnAllAsiaItems.size() && i < 5; i++) {
                    RSSListItem item = lnAllAsiaItems.get(i);
                    sortedItems.add(item);
                }
            }
        } else if (level == 1 || level == 2) {
            //Sort Wind latest
            if(lnWindLatestItems.size() > 0) {
                // At levels 1 and 2 only the lists filled for the current key are non-empty. At
                // level 2 that is just lnSortedItems, so a single group is shown.
                Collections.sort(lnWindLatestItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Latest", "Wind|Latest", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnWindLatestItems.size() && i < 5; i++) {
                    RSSListItem item = lnWindLatestItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Wind offshore
            if(lnWindOffshoreItems.size() > 0) {
                Collections.sort(lnWindOffshoreItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Offshore", "Wind|Offshore", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnWindOffshoreItems.size() && i < 5; i++) {
                    RSSListItem item = lnWindOffshoreItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Wind Europe/Africa
            if(lnWindEuropeAfricaItems.size() > 0) {
                Collections.sort(lnWindEuropeAfricaItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Europe/Africa", "Wind|Europe/Africa", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnWindEuropeAfricaItems.size() && i < 5; i++) {
                    RSSListItem item = lnWindEuropeAfricaItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Wind Americas
            if(lnWindAmericasItems.size() > 0) {
                Collections.sort(lnWindAmericasItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Americas", "Wind|Americas", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnWindAmericasItems.size() && i < 5; i++) {
                    RSSListItem item = lnWindAmericasItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Wind Asia
            if(lnWindAsiaItems.size() > 0) {
                Collections.sort(lnWindAsiaItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Asia", "Wind|Asia", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnWindAsiaItems.size() && i < 5; i++) {
                    RSSListItem item = lnWindAsiaItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Solar latest
            if(lnSolarLatestItems.size() > 0) {
                Collections.sort(lnSolarLatestItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Latest", "Solar|Latest", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnSolarLatestItems.size() && i < 5; i++) {
                    RSSListItem item = lnSolarLatestItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Solar offshore
            if(lnSolarOffshoreItems.size() > 0) {
                Collections.sort(lnSolarOffshoreItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Offshore", "Solar|Offshore", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnSolarOffshoreItems.size() && i < 5; i++) {
                    RSSListItem item = lnSolarOffshoreItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Solar Europe/Africa
            if(lnSolarEuropeAfricaItems.size() > 0) {
                Collections.sort(lnSolarEuropeAfricaItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Europe/Africa", "Solar|Europe/Africa", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnSolarEuropeAfricaItems.size() && i < 5; i++) {
                    RSSListItem item = lnSolarEuropeAfricaItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Solar Americas
            if(lnSolarAmericasItems.size() > 0) {
                Collections.sort(lnSolarAmericasItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Americas", "Solar|Americas", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnSolarAmericasItems.size() && i < 5; i++) {
                    RSSListItem item = lnSolarAmericasItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort Solar Asia
            if(lnSolarAsiaItems.size() > 0) {
                Collections.sort(lnSolarAsiaItems, new PublishedComparator());
                FullRSS catItem = new FullRSS("", "Asia", "Solar|Asia", "CATEGORY-NAV", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnSolarAsiaItems.size() && i < 5; i++) {
                    RSSListItem item = lnSolarAsiaItems.get(i);
                    sortedItems.add(item);
                }
            }

            //Sort the sub categories
            if(lnSortedItems.size() > 0) {
                // The flat group gets a "CATEGORY" header, which is not navigable, and is not
                // capped at five rows.
                Collections.sort(lnSortedItems, new PublishedComparator());
                // The label is the text after the first "|": "Wind|Offshore" gives index 4 and
                // "Offshore". Without a "|", index is -1 and the whole key is used.
                int index = category.indexOf("|");
                FullRSS catItem = new FullRSS("", category.substring(index+1,category.length()), category, "CATEGORY", "", "", "");
                sortedItems.add(catItem);
                for (int i = 0; i < lnSortedItems.size(); i++) {
                    RSSListItem item = lnSortedItems.get(i);
                    sortedItems.add(item);
                }
            }
        }
        return sortedItems;
    }

    /**
     * Compares the whole category string instead of its comma pieces, so only items whose category
     * is exactly "MOSTPOPULAR|Wind" or "MOSTPOPULAR|Solar" are kept. Wind comes before Solar, each
     * group has a "CATEGORY" header, no group is capped, and level and category play no part here.
     */
    private List<RSSListItem> sortMostPopular(){
        List<RSSListItem> sortedItems =  new ArrayList<RSSListItem>();

        List<RSSListItem> mpWindItems =  new ArrayList<RSSListItem>();
        List<RSSListItem> mpSolarItems =  new ArrayList<RSSListItem>();

        for (int i = 0; i < allItems.size(); i++){
            RSSListItem item = allItems.get(i);
            if (item.getCategory().equals("MOSTPOPULAR|Wind")) {
                mpWindItems.add(item);
            }
            if (item.getCategory().equals("MOSTPOPULAR|Solar")) {
                mpSolarItems.add(item);
            }
        }

        //Sort Wind
        if(mpWindItems.size() > 0) {
            Collections.sort(mpWindItems, new PublishedComparator());
            FullRSS catItem = new FullRSS("", "Wind", "MOSTPOPULAR-Wind", "CATEGORY", "", "", "");
            sortedItems.add(catItem);
            for (int i = 0; i < mpWindItems.size(); i++) {
                RSSListItem item = mpWindItems.get(i);
                sortedItems.add(item);
            }
        }


        //Sort Solar
        if(mpSolarItems.size() > 0) {
            Collections.sort(mpSolarItems, new PublishedComparator());
            FullRSS catItem = new FullRSS("", "Solar", "MOSTPOPULAR-Solar", "CATEGORY", "", "", "");
            sortedItems.add(catItem);
            for (int i = 0; i < mpSolarItems.size(); i++) {
                RSSListItem item = mpSolarItems.get(i);
                sortedItems.add(item);
            }
        }

        return sortedItems;
    }

    /**
     * Reverses the natural order of getPublished by comparing rss2 to rss1, so the greatest
     * published value comes first and the five-row caps keep the greatest values.
     */
    public class PublishedComparator implements Comparator<RSSListItem> {
        @Override
        public int compare(RSSListItem rss1, RSSListItem rss2) {
            return rss2.getPublished().compareTo(rss1.getPublished());
        }
    }

    /**
     * Searches items linearly with equals for the host's current item, and returns
     * selectedPosition when no row equals it.
     */
    protected int getRSSListItemPosition() {
        int pos = selectedPosition;

        RSSListItem rssListItem = callBack.getRSSListItem();
        for (int i = 0; i < items.size(); i++) {
            RSSListItem item = items.get(i);
            if (item.equals(rssListItem)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

}
