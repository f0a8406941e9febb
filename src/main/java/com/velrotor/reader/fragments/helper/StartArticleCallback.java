package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;

/**
 * Implemented by activities that show a new article themselves when the article fragment is
 * swiped or its previous/next buttons are pressed.
 */
public interface StartArticleCallback {

    public void showArticle(Article article, GestureHelper.Swipe swipeDirection);
}
