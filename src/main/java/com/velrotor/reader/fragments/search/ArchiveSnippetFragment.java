/*
 * Renders one archive search result into a WebView by filling an HTML template from raw resources
 * with the result's fields, and lets the activity open the issue. The result and its set come from
 * the arguments or from saved state. updateView can swap them, and it renders again only when the
 * view already exists.
 */
package com.velrotor.reader.fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrotor.reader.AbstractArchiveSnippetActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;

/**
 * Shows the snippet of an archive search result: the issue, its date, the page and the text
 * around the hit, with the snippet image. The open button opens the issue at that page.
 */
public class ArchiveSnippetFragment extends Fragment {

    private static final String TAG = ArchiveSnippetFragment.class.toString();

    /**
     * Kept in the same order as the replacements built in showSnippet, because the two arrays are
     * passed together to replaceConstants.
     */
    private static final String[] PLACEHOLDERS = { "[TITLE]", "[PUBLISHED]", "[PAGE]", "[SNIPPET]", "[SNIPPET_URL]" };

    private ArchiveSearchResultSet searchResultSet;
    private ArchiveSearchResult searchResult;

    /**
     * These keys are the ones onCreate reads and onSaveInstanceState writes.
     */
    public static ArchiveSnippetFragment newInstance(ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
        ArchiveSnippetFragment fragment = new ArchiveSnippetFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        args.putSerializable("com.velrotor.reader.search_archive_result", searchResult);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority, so a result chosen through updateView survives recreation;
        // onSaveInstanceState stores the current fields.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        searchResultSet = ActivityUtility.get(null, bundle, "com.velrotor.reader.search_result_set");
        searchResult = ActivityUtility.get(null, bundle, "com.velrotor.reader.search_archive_result");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.archive_snippet_layout, container, false);
        // The listener reads the fields only when clicked, so after updateView it opens the newer
        // result. The host activity must be an AbstractArchiveSnippetActivity.
        view.findViewById(R.id.snippet_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbstractArchiveSnippetActivity) getActivity()).openCatalogWithSearchResults(searchResultSet, searchResult);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rendering waits until the view exists, because showSnippet needs the WebView in it.
        showSnippet(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        outState.putSerializable("com.velrotor.reader.search_archive_result", searchResult);
    }

    /**
     * Shows another result in this fragment.
     */
    public void updateView(ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
        this.searchResultSet = searchResultSet;
        this.searchResult = searchResult;
        // Without a view the new result is only stored, and onViewCreated renders it later.
        if (getView() != null) {
            showSnippet(getView());
        }
    }

    private void showSnippet(View view) {
        String template = "";
        // A failure to read the template is only logged, and rendering goes on with the initial
        // template value.
        try {
            template = StreamHandling.getContent(getResources().openRawResource(R.raw.archive_search_preview));
        } catch (IOException e) {
            Log.d(TAG, getString(R.string.log_error_reading_data));
        }
        String published = DateHelper.convertYYYYMMDD2Format(searchResult.getPublished(), getString(R.string.archive_search_date), getString(R.string.custom_locale));
        // The page text is formatted through the page string resource. The snippet is inserted as
        // it is, since the template is loaded as HTML.
        String[] replacements = { searchResult.getTitle(), published, getString(R.string.page, searchResult.getPage()),
                searchResult.getSnippet().getSnippet(), searchResult.getSnippet().getSnippetURL() };
        WebView snippet = (WebView) view.findViewById(R.id.archive_snippet);
        // Loaded as UTF-8 HTML with no base URL.
        snippet.loadDataWithBaseURL(null, StringHelper.replaceConstants(template, replacements, PLACEHOLDERS), "text/html", "utf-8", null);
    }
}
