package com.velrotor.reader.model.spread;

import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the search result set the reader was opened with, and gives the hits that lie on the
 * pages shown, so the page view can highlight them after every flip.
 */
public class SearchHandler implements Model {

    private static final String SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";

    private SpreadModel spreadModel;
    private SearchResultSet searchResultSet;

    public SearchHandler(SpreadActivity spreadActivity, SpreadModel spreadModel) {
        this.spreadModel = spreadModel;
    }

    @Override
    public void onDestroy() {
        spreadModel = null;
        searchResultSet = null;
    }

    @Override
    public void onIntent(Intent intent, Bundle savedInstanceState) {
        searchResultSet = (SearchResultSet) ActivityUtility.get(intent, savedInstanceState, SEARCH_RESULT_SET);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SEARCH_RESULT_SET, searchResultSet);
    }

    /**
     * The hits are worked out from the pages shown whenever they are asked for, so a flip needs
     * nothing here.
     */
    @Override
    public boolean onPageFlip(Direction direction) {
        return false;
    }

    public SearchResultSet getSearchResultSet() {
        return searchResultSet;
    }

    /**
     * @return the articles of the result set that lie on the pages shown.
     */
    public List<Zone> getSearchHits() {
        List<Zone> hits = new ArrayList<Zone>();
        if (searchResultSet != null && spreadModel != null && searchResultSet.getSearchResults() != null) {
            int first = spreadModel.getCurrentPageNumber();
            int last = first + spreadModel.getNumberOfPagesToShow() - 1;
            for (SearchResult result : searchResultSet.getSearchResults()) {
                if (result instanceof Article) {
                    Article article = (Article) result;
                    if (article.getCatalogID() != null
                            && article.getCatalogID().getDatabaseID() == spreadModel.getCatalogID().getDatabaseID()
                            && first <= article.getPage() && article.getPage() <= last) {
                        hits.add(article);
                    }
                }
            }
        }
        return hits;
    }
}
