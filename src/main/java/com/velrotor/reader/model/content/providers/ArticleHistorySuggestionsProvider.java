package com.velrotor.reader.model.content.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent article searches and offers them as suggestions while typing a search.
 */
public class ArticleHistorySuggestionsProvider extends SearchRecentSuggestionsProvider {

    /** As the provider is declared in the manifest. */
    public final static String AUTHORITY = "com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider";

    /** Only the queries are kept, no second line. */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public ArticleHistorySuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
