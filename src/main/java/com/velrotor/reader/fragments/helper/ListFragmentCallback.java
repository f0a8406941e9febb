package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;

/**
 * What ArticlesActivity asks of its article list fragment.
 */
public interface ListFragmentCallback {

    /**
     * Forgets the article the list was opened with, so it is not opened again.
     */
    public void clearSavedArticle();

    public CatalogID getCatalogID();

    public Article getArticle();

    /**
     * Selects the article in the list and shows it, coming from the given swipe direction.
     */
    public void updateShownArticle(Article article, GestureHelper.Swipe direction);
}
