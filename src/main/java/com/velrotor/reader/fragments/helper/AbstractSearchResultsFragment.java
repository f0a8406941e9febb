package com.velrotor.reader.fragments.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.SearchShowSnippet;
import com.velrotor.reader.fragments.UpdateObserver;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.network.SearchResultReporting;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of a search's results. New results reach it through update(); a chosen result goes to
 * the activity's showSnippet. With no results the no-results message is shown instead.
 */
public abstract class AbstractSearchResultsFragment extends Fragment implements UpdateObserver {

    /** The shown results, in list order. */
    protected final List<SearchResult> results = new ArrayList<SearchResult>();
    /** The set the shown results belong to. */
    protected SearchResultSet searchResultSet;
    protected ListView listView;
    private TextView noResults;
    private ArrayAdapter<SearchResult> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_layout, container, false);
        noResults = (TextView) view.findViewById(R.id.no_results);
        listView = (ListView) view.findViewById(R.id.search_results_list_view);
        final LayoutInflater rowInflater = inflater;
        adapter = new ArrayAdapter<SearchResult>(inflater.getContext(), R.layout.search_article_item, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : rowInflater.inflate(R.layout.search_article_item, parent, false);
                fillRow(row, getItem(position));
                return row;
            }
        };
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addFooter(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof SearchResult) {
                    ((SearchShowSnippet) getActivity()).showSnippet(searchResultSet, (SearchResult) item);
                }
            }
        });
        if (searchResultSet != null) {
            showResults(searchResultSet, false);
        }
    }

    /**
     * Shows the set's results, after the shown ones if append is set. The count is reported to
     * the statistics.
     */
    protected void showResults(SearchResultSet set, boolean append) {
        searchResultSet = set;
        if (!append) {
            results.clear();
        }
        results.addAll(set.getSearchResults());
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        noResults.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);

        SearchResultReporting reporting = new SearchResultReporting(getActivity().getApplicationContext(), getClass().getSimpleName());
        reporting.setQuery(set.getQuery());
        reporting.setCount(results.size());
        reporting.report();
    }

    /**
     * Lets a subclass add a footer to the list before its adapter is set.
     */
    protected void addFooter(ListView listView) {
    }

    /**
     * Fills a search_article_item row with the result.
     */
    protected abstract void fillRow(View row, SearchResult result);
}
