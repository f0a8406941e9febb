/*
 * Shows a list of full RSS items, optionally narrowed to one category by the category buttons, and
 * opens the chosen item either in a side content pane or in a separate content activity. Loading
 * runs on a thread made by createLoadRssThread. loadItems parses the items, refills allItems and
 * the filtered items under a lock on items, and records in a preference whether the set was
 * limited. It then posts the adapter refresh to handler and downloads each item's source to
 * storage if not yet present. selectedPosition and selectedCategory survive through the saved
 * instance state, and the hosting activity must implement RSSListFragmentCallBack, which supplies
 * the currently chosen item.
 */
package com.velrotor.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.FullRSSContentActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

public class FullRSSListFragment extends RSSListFragment {

    private static final String TAG = FullRSSListFragment.class.toString();

    /**
     * Set in onActivityCreated, so getRSSListItemPosition and the single-pane launch depend on
     * that having run.
     */
    private RSSListFragmentCallBack callBack;
    /**
     * An empty string means no filter, and updateListItems then copies every item.
     */
    private String selectedCategory = "";
    /**
     * The current category button, kept disabled so it cannot be clicked again until another
     * category is chosen.
     */
    private View selectedCategoryView;
    /**
     * True only when the content pane exists and is visible at activity creation; it decides
     * whether showDetails swaps a fragment or starts an activity.
     */
    private boolean dualPane = false;
    private int selectedPosition = 0;
    /**
     * When false, a download failure only shows a toast and never finishes the activity.
     */
    private boolean doNotIgnoreErrorDownloadingContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.full_rss_list_fragment, container, false);

        // The buttons appear only when the resource flag is set and the layout contains the button
        // row; the "all" button starts selected and disabled.
        if (getResources().getBoolean(R.bool.full_rss_category_button_enabled)) {
            View categoryButtons = view.findViewById(R.id.list_category_buttons);
            if (categoryButtons != null) {
                selectedCategoryView = view.findViewById(R.id.list_category_all_button);
                selectedCategoryView.setEnabled(false);
                selectedCategoryView.setSelected(true);
                categoryButtons.setVisibility(View.VISIBLE);
            }
        }

        doNotIgnoreErrorDownloadingContent = !getResources().getBoolean(R.bool.full_rss_ignore_error_downloading_content);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore the last loaded category and index
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("com.velrotor.reader.selected_position", 0);
            selectedCategory = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.selected_category", "");
        }

        // The activity must implement the callback; otherwise creation fails here with a
        // ClassCastException.
        if (!(getActivity() instanceof RSSListFragmentCallBack)) {
            throw new ClassCastException(getActivity().getString(R.string.log_error_rss_list_fragment_callback));
        }
        callBack = (RSSListFragmentCallBack) getActivity();


        View content = getActivity().findViewById(R.id.full_rss_content_pane);
        if (content != null && content.getVisibility() == View.VISIBLE) {
            dualPane = true;
        }


        // In single pane, an item already held by the callback is reopened at once in the content
        // activity, without the landscape override.
        if (dualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setDrawSelectorOnTop(true);
        } else {
            // A content item has already been chosen
            if (callBack.getRSSListItem() != null)
                FullRSSContentActivity.startFullRSSContentActivity(getActivity(), callBack.getRSSListItem(), url, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.velrotor.reader.selected_position", selectedPosition);
        outState.putString("com.velrotor.reader.selected_category", selectedCategory);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showDetails(position);
    }

    /**
     * The thread holds the fragment only softly; if it has been cleared, run does nothing.
     */
    public static class LoadFullRSSListItems implements Runnable {


        private final SoftReference<FullRSSListFragment> fragmentSoftReference;

        public LoadFullRSSListItems(FullRSSListFragment fragment) {
            fragmentSoftReference = new SoftReference<>(fragment);
        }


        @Override
        public void run() {
            FullRSSListFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                fragment.loadItems();
            }
        }

    }

    @Override
    protected void createLoadRssThread() {
        // Only creates the thread; starting it is left to the inherited code.
        loadRssThread = new Thread(new LoadFullRSSListItems(this));
    }


    public void onCategoryButtonClick(View view) {
        // The button's content description is the category name and must equal an item's
        // getCategory to match it.
        selectedCategory = view.getContentDescription().toString();
        if (selectedCategoryView != null) {
            selectedCategoryView.setSelected(false);
            selectedCategoryView.setEnabled(true);
            ((Button) selectedCategoryView).setTextColor(getResources().getColor(R.color.full_rss_category_font));
        }

        view.setSelected(true);
        view.setEnabled(false);

        // This lock is shared with updatedItems on the loader thread, so the clear and refill are
        // never seen half done.
        synchronized (items) {
            items.clear();
            updateListItems(allItems, items, selectedCategory);
        }
        selectedCategoryView = view;
        ((Button) selectedCategoryView).setTextColor(getResources().getColor(R.color.full_rss_category_font_selected));
        adapter.notifyDataSetChanged();
        showDetails(0);
    }

    /**
     * Returns false only in dual pane when there is no fragment manager; updateAdapter scrolls to
     * the selection only on true.
     */
    protected boolean showDetails(int index) {
        selectedPosition = index;

        FullRSS item = (FullRSS) adapter.getItem(index);
        if (dualPane) {
            if ((getFragmentManager()) == null) {
                return false;
            }

            FullRSSContentFragment fullRSSContentFragment = (FullRSSContentFragment) getFragmentManager().findFragmentById(R.id.full_rss_content_pane);
            // The content fragment is replaced only when it is missing or shows a different item,
            // so reselecting the same row does not reload it.
            if (fullRSSContentFragment == null || !item.equals(fullRSSContentFragment.getShownItem())) {
                fullRSSContentFragment = FullRSSContentFragment.newInstance(item, url);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.full_rss_content_pane, fullRSSContentFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }

            getListView().setItemChecked(index, true);
        }
        else {
            // The landscape flag is passed so the content activity can handle this orientation.
            boolean overrideLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false);
            FullRSSContentActivity.startFullRSSContentActivity(getActivity(), adapter.getItem(index), url, overrideLandscape);
        }
        return true;
    }

    private void loadItems() {
        final FragmentActivity context = getActivity();
        if (context == null) {
            Log.e(TAG, "Context is null, items not loaded");
            return;
        }
        // Stays true until parsing and the list update succeed. An IOException while saving files
        // therefore still shows the toast but does not finish the activity.
        boolean errorDownloadingContent = true;
        try {
            Storage storage = Storage.getStorage(context);
            final FullRSSParser parser = FullRSS.getFullRSSItems(context, url);

            // Get the items from the parser
            List<FullRSS> loadedFullRSS = parser.getFullRSSItems();

            // The lists are filled here on the worker thread; the adapter is told about it only
            // through the posted runnable below.
            updatedItems(loadedFullRSS);

            // Remember whether the downloaded set was limited; old limited content is removed once a full set arrives
            if (parser.isLimited()) {
                ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state", false);
            } else {
                // Must run before the preference is set to true, because it reads the previous
                // value to decide whether to delete.
                deleteLimitedContentFromDisc(context, storage);
                ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state", true);
            }

            errorDownloadingContent = false;

            // Adapter and toast work is posted to handler because loadItems runs off the main
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                    if (parser.isLimited()) {
                        Toast.makeText(context, R.string.limited_rss_content, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Saving happens after the list is shown, so a slow or failing download does not hold
            // back the list.
            saveRSSItemsToStorage(context, parser, storage);
        } catch (IOException e) {
            closeActivityIfErrorDownloading(errorDownloadingContent, context);
        }
    }

    private void updatedItems(List<FullRSS> loadedFullRSS) {
        synchronized (items) {
            allItems.clear();
            allItems.addAll(loadedFullRSS);

            items.clear();
            updateListItems(allItems, items, selectedCategory);
        }
    }

    private void deleteLimitedContentFromDisc(FragmentActivity context, Storage storage) {
        // False means the last download was limited, so the "html" entries under the "rss"
        // location are deleted before the full set is kept.
        boolean previousFullRssDownloadState = ReaderPreferenceUtilities.getPreferenceBoolean(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state");
        if (!previousFullRssDownloadState) {
            File path = storage.getFilename("rss");
            storage.deleteDirectory(path, "html");
        }
    }

    private void updateAdapter() {
        adapter.notifyDataSetChanged();
        setSpinnerState(false);
        if (dualPane) {

            // Reselects the callback's item if it is still listed, otherwise the saved position,
            // then scrolls to selectedPosition.
            if (showDetails(getRSSListItemPosition())) {
                getListView().setSelection(selectedPosition);
            }
        }
    }

    private void closeActivityIfErrorDownloading(final boolean errorDownloadingContent, final FragmentActivity context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
                // The activity finishes only when errors are not ignored and the failure came
                // before the list was updated.
                if (doNotIgnoreErrorDownloadingContent && errorDownloadingContent) {
                    context.finish();
                }
            }
        });
    }


    private void saveRSSItemsToStorage(FragmentActivity context, FullRSSParser parser, Storage storage) throws IOException {
        Log.d(TAG, context.getString(R.string.log_start_saving_rss_content));
        List<FullRSS> items = parser.getFullRSSItems();
        for (FullRSS fullRSS : items) {
            String localURL = fullRSS.getLocalName(context);
            // Existing files are skipped, so a reload only fetches new items; an IOException on
            // any item ends the loop and reaches the catch in loadItems.
            if (!storage.doesFileExists(localURL)) {
                InputStream in = URLHelper.getInputStream(fullRSS.getSource());
                storage.writeFile(in, localURL);
            }
        }
        Log.d(TAG, context.getString(R.string.log_done_saving_rss_content));
    }

    private void updateListItems(List<RSSListItem> allItems, List<RSSListItem> items, String selectedCategory) {
        // For example, with category "Sports" and two matching items, only those two are added;
        // with no match, the whole of allItems is added instead of an empty list.
        if (!"".equals(selectedCategory)) {
            boolean addAllItems = true;
            for (RSSListItem fullRSS : allItems) {
                if (selectedCategory.equals(fullRSS.getCategory())) {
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
     * Falls back to selectedPosition when the callback's item is null or not in the filtered list.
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
