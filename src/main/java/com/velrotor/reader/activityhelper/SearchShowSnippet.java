package com.velrotor.reader.activityhelper;

import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;

/**
 * Implemented by the search screen: shows the chosen result of a result set, an article for a
 * local search or the snippet of an archive search result.
 */
public interface SearchShowSnippet {

    public void showSnippet(SearchResultSet searchResultSet, SearchResult searchResult);
}
