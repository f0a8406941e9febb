package com.velrotor.reader.fragments.helper.article;

import android.content.Context;
import android.os.Handler;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.util.List;

/**
 * Reads all articles of the given article's catalog from the database, off the UI thread, and
 * hands them to the callback on the handler's thread.
 */
public class GetArticlesFromDatabase implements Runnable {

    /**
     * Receives the catalog's articles, ordered as the database returns them (page, then z
     * position).
     */
    public interface Callback {
        public void done(List<Article> articles);
    }

    private final Callback callback;
    private final Context context;
    private final Handler handler;
    private final Article article;

    public GetArticlesFromDatabase(Callback callback, Context context, Handler handler, Article article) {
        this.callback = callback;
        this.context = context;
        this.handler = handler;
        this.article = article;
    }

    @Override
    public void run() {
        final List<Article> articles = DatabaseHelper.getDatabaseHelper(context).getArticles(article.getCatalogID(), null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.done(articles);
            }
        });
    }
}
