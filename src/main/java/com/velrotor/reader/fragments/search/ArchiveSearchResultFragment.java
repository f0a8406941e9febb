/*
 * Shows the archive search results that the server delivers in pages. When the list is scrolled
 * down to its footer, it asks the activity for the next page. onScroll sets requestedMore and
 * update reads it, so a page that arrives while the flag is set is appended and any other set
 * replaces the list. Saved state keeps the set and every shown result, so recreation restores all
 * pages.
 */
package com.velrotor.reader.fragments.search;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.AbstractSearchResultsFragment;
import com.velrotor.reader.fragments.helper.RequestArchiveSearchResults;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;

import java.util.ArrayList;

/**
 * The archive search's results from the server. The server sends them a page at a time; when the
 * list is scrolled to its end and more results exist, the next page is asked for and added.
 */
public class ArchiveSearchResultFragment extends AbstractSearchResultsFragment implements AbsListView.OnScrollListener {

    private TextView loadingMore;
    /** True while a further page is asked for; that page is added to the shown results. */
    private boolean requestedMore = false;

    /**
     * The key used here is also read by onCreate and written by onSaveInstanceState.
     */
    public static AbstractSearchResultsFragment newInstance(ArchiveSearchResultSet searchResultSet) {
        ArchiveSearchResultFragment fragment = new ArchiveSearchResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes before the arguments, so after recreation the pages already fetched
        // are restored instead of only the first set.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        ArchiveSearchResultSet set = ActivityUtility.get(null, bundle, "com.velrotor.reader.search_result_set");
        ArrayList<ArchiveSearchResult> shown = ActivityUtility.get(null, bundle, "com.velrotor.reader.archive_result_list");
        // After recreation every page shown so far comes back, not only the last one.
        searchResultSet = shown == null ? set : new ArchiveSearchResultSet(set.getOffset(), set.getResults(), set.getRows(), shown);
        // Whichever set ends up in use is given the stored set's query.
        searchResultSet.setQuery(set.getQuery());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes a snapshot of every page shown so far, as an ArrayList so that it can be put in
        // the bundle.
        ArrayList<SearchResult> shown = new ArrayList<SearchResult>(results);
        outState.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        outState.putSerializable("com.velrotor.reader.archive_result_list", shown);
    }

    @Override
    protected void addFooter(ListView listView) {
        loadingMore = new TextView(getActivity());
        loadingMore.setText(R.string.loading_more_search_results);
        // The footer is added as not selectable. The scroll listener is attached here, which the
        // base class does before setting the adapter.
        listView.addFooterView(loadingMore, null, false);
        listView.setOnScrollListener(this);
    }

    @Override
    protected void showResults(SearchResultSet set, boolean append) {
        super.showResults(set, append);
        if (loadingMore != null) {
            // The footer shows only while more results remain: with 20 of 55 shown it is visible,
            // and with 55 of 55 it is gone. Before addFooter has run there is no footer, so the
            // check for null is needed.
            loadingMore.setVisibility(hasMore() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A new search's first page replaces the shown results; a further page is added to them.
     */
    @Override
    public void update(Object object) {
        // The flag is cleared only after the page is shown, so the next scroll to the end may ask
        // again.
        showResults((ArchiveSearchResultSet) object, requestedMore);
        requestedMore = false;
    }

    private boolean hasMore() {
        // Compares the number of shown results with the set's getResults value.
        return results.size() < ((ArchiveSearchResultSet) searchResultSet).getResults();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer counts in totalItemCount. With 20 results and the footer there are 21 items,
        // so firstVisibleItem 12 with 9 visible gives 21 ≥ 21, and the request uses offset 20. The
        // flag blocks repeated requests while scrolling continues, and visibleItemCount > 0 skips
        // the calls made before any rows are laid out.
        if (!requestedMore && visibleItemCount > 0 && hasMore() && firstVisibleItem + visibleItemCount >= totalItemCount) {
            requestedMore = true;
            ((RequestArchiveSearchResults) getActivity()).requestArchiveSearchResults(results.size());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void fillRow(View row, SearchResult result) {
        ArchiveSearchResult archiveResult = (ArchiveSearchResult) result;
        // The published date is reformatted with the app's archive date pattern and locale
        // strings.
        String date = DateHelper.convertYYYYMMDD2Format(archiveResult.getPublished(), getString(R.string.archive_search_date), getString(R.string.custom_locale));
        ((TextView) row.findViewById(R.id.search_article_title)).setText(archiveResult.getTitle());
        ((TextView) row.findViewById(R.id.search_articles_date)).setText(date);
        ((TextView) row.findViewById(R.id.search_article_page)).setText(getString(R.string.page, archiveResult.getPage()));
        ((TextView) row.findViewById(R.id.search_article_snippet)).setText(Html.fromHtml(archiveResult.getSnippet().getSnippet()));
    }
}
