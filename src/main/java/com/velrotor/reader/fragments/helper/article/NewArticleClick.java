package com.velrotor.reader.fragments.helper.article;

import android.view.View;

import com.velrotor.reader.fragments.helper.NavigateArticleGestureListener;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.view.helpers.ResetListener;

/**
 * Click on the previous or next article zone. Keeps the navigation buttons from fading out, then
 * changes the article as a swipe in the given direction would.
 */
public class NewArticleClick implements View.OnClickListener {

    private final NavigateArticleGestureListener.IArticleFragment iArticleFragment;
    private final ResetListener resetListener;
    private final GestureHelper.Swipe swipe;

    public NewArticleClick(NavigateArticleGestureListener.IArticleFragment iArticleFragment, ResetListener resetListener, GestureHelper.Swipe swipe) {
        this.iArticleFragment = iArticleFragment;
        this.resetListener = resetListener;
        this.swipe = swipe;
    }

    @Override
    public void onClick(View v) {
        if (resetListener != null) {
            resetListener.reset();
        }
        iArticleFragment.changeArticle(swipe);
    }
}
