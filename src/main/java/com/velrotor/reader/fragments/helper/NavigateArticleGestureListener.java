package com.velrotor.reader.fragments.helper;

import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.AbstractServerActivity;

/**
 * Gestures on an article: a horizontal fling changes to the previous or next article. A tap that
 * hit the image gallery link opens the article's image gallery, and a tap that hit a link opens it
 * in a web page.
 */
public class NavigateArticleGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * The article view the gestures act on.
     */
    public interface IArticleFragment {

        public ArticleWebChromeClient getWebChromeClient();

        public ArticleWebViewClient getArticleWebViewClient();

        public AbstractServerActivity getAttachedActivity();

        public boolean isADialog();

        public Fragment getFragment();

        public void changeArticle(GestureHelper.Swipe swipe);

        public Article getShownArticle();

        public SearchResultSet getResultSet();
    }

    private final IArticleFragment iArticleFragment;

    public NavigateArticleGestureListener(IArticleFragment iArticleFragment) {
        this.iArticleFragment = iArticleFragment;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AbstractServerActivity activity = iArticleFragment.getAttachedActivity();
        if (activity == null) {
            return false;
        }
        View view = iArticleFragment.getFragment().getView();
        int width = view != null ? view.getWidth() : activity.getDisplayMetrics().widthPixels;
        GestureHelper.Swipe swipe = GestureHelper.calculateSwipe(activity, e1, e2, velocityX, width);
        if (swipe == GestureHelper.Swipe.NO_SWIPE) {
            return false;
        }
        iArticleFragment.changeArticle(swipe);
        return true;
    }

    /**
     * Runs after the web view has handled the tap, so the clients know by now whether it hit a
     * link.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        AbstractServerActivity activity = iArticleFragment.getAttachedActivity();
        ArticleWebChromeClient webChromeClient = iArticleFragment.getWebChromeClient();
        ArticleWebViewClient webViewClient = iArticleFragment.getArticleWebViewClient();
        boolean handled = false;
        if (activity == null) {
            // Not attached: nothing to open.
        } else if (webChromeClient != null && webChromeClient.isShowGallery()) {
            webChromeClient.setShowGallery(false);
            DisplayMetrics displayMetrics = activity.getDisplayMetrics();
            ImageGalleryDialogFragment.showDialog(activity, iArticleFragment.getShownArticle(), R.layout.article_gallery,
                    R.id.article_gallery_title_view, displayMetrics.widthPixels, displayMetrics.heightPixels);
            handled = true;
        } else if (webViewClient != null && webViewClient.isShowWebView()) {
            webViewClient.setShowWebView(false);
            WebPageActivity.startWebPageActivity(activity, webViewClient.getUrl());
            handled = true;
        }
        return handled;
    }
}
