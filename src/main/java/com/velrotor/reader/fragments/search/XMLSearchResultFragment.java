/*
 * Shows the articles that a full-text database search finds for a query, optionally narrowed to
 * one catalog (catalogID is passed as is to DatabaseHelper.search). newInstance puts the catalog
 * and query into the arguments, onCreate reads them back, and onViewCreated starts the first
 * search; update starts a new one. Each search stores the query in the recent suggestions, turns
 * the spinner on, queries the database on a new thread and posts the result set back through the
 * handler. A generation counter makes sure only the latest search reaches showResults. fillRow
 * then formats each article into its row.
 */
package com.velrotor.reader.fragments.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.AbstractSearchResultsFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.List;

/**
 * The articles of the downloaded catalogs (or of one catalog) that contain the query, found with
 * the database's full-text search. The query is kept in the recent search suggestions.
 */
public class XMLSearchResultFragment extends AbstractSearchResultsFragment {

    /**
     * Bound to the looper of the thread that creates the fragment; the background search posts its
     * result through it, so showResults runs on that thread.
     */
    private final Handler handler = new Handler();
    private CatalogID catalogID;
    private String query;
    /**
     * Counts the searches started. Each search keeps its own number, and its result is shown only
     * if no later search has begun; for example, search 2 finishing after search 3 started is
     * dropped.
     */
    private int searchGeneration;

    /**
     * @param catalogID the catalog to search in, or null for all downloaded catalogs
     */
    public static AbstractSearchResultsFragment newInstance(CatalogID catalogID, String query) {
        XMLSearchResultFragment fragment = new XMLSearchResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.catalog", catalogID);
        args.putString("com.velrotor.reader.query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a query changed through update survives the
        // fragment being recreated.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        catalogID = ActivityUtility.get(null, bundle, "com.velrotor.reader.catalog");
        query = ActivityUtility.get(null, bundle, "com.velrotor.reader.query");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search starts only once the view exists, so showResults has a view to fill; it runs
        // again each time the view is recreated.
        search(query);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as newInstance, so onCreate reads either bundle the same way.
        outState.putSerializable("com.velrotor.reader.catalog", catalogID);
        outState.putString("com.velrotor.reader.query", query);
    }

    /**
     * A new query, as a String or as a result set holding it.
     */
    @Override
    public void update(Object object) {
        // Any other object is cast to String, so an object of a third type throws
        // ClassCastException.
        if (object instanceof SearchResultSet) {
            search(((SearchResultSet) object).getQuery());
        } else {
            search((String) object);
        }
    }

    private void search(final String query) {
        this.query = query;
        final int generation = ++searchGeneration;
        // The fragment must be attached to an AbstractServerActivity when a search starts.
        final AbstractServerActivity activity = (AbstractServerActivity) getActivity();
        final Context context = activity.getApplicationContext();
        activity.setSpinnerState(true);
        // The query is saved before any result arrives, so it is recorded even when a newer search
        // later supersedes this one.
        new SearchRecentSuggestions(context, ArticleHistorySuggestionsProvider.AUTHORITY, ArticleHistorySuggestionsProvider.MODE).saveRecentQuery(query, null);

        // The full-text search reads the database, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Article> articles = DatabaseHelper.getDatabaseHelper(context).search(query, catalogID);
                final SearchResultSet set = new SearchResultSet(articles);
                // The query is stored on the set, so passing the set to update() can run the same
                // search again.
                set.setQuery(query);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results are dropped if the fragment is detached or a newer search has
                        // started; the spinner then stays on until the newest search turns it off.
                        if (getActivity() != null && generation == searchGeneration) {
                            showResults(set, false);
                            activity.setSpinnerState(false);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void fillRow(View row, SearchResult result) {
        Article article = (Article) result;
        // The catalog's publication date is formatted with the article_date pattern and the
        // custom_locale locale; its first letter is upper-cased below.
        String date = DateHelper.convertYYYYMMDD2Format(article.getCatalogID().getPublished(), getString(R.string.article_date), getString(R.string.custom_locale));
        ((TextView) row.findViewById(R.id.search_article_title)).setText(Html.fromHtml(article.getTitle()));
        ((TextView) row.findViewById(R.id.search_articles_date)).setText(StringHelper.upperCaseFirstLetter(date));
        ((TextView) row.findViewById(R.id.search_article_page)).setText(getString(R.string.page, article.getPage()));
        ((TextView) row.findViewById(R.id.search_article_snippet)).setText(Html.fromHtml(article.getBlurb()));
    }
}
