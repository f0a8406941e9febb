/*
 * Pairs a list of search hits with the query that produced them. The list is fixed at
 * construction, while the query is set afterwards and stays null until then.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;
import java.util.List;

/**
 * The hits of one search, with the query that found them.
 */
public class SearchResultSet implements Serializable {

    private static final long serialVersionUID = -1207367795287446153L;

    /**
     * The wildcard lets subclasses pass lists of their own result type.
     */
    private final List<? extends SearchResult> searchResults;
    private String query;

    public SearchResultSet(List<? extends SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    public List<? extends SearchResult> getSearchResults() {
        return searchResults;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
