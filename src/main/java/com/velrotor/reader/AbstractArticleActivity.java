package com.velrotor.reader;

import android.support.v4.app.Fragment;

import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.fragments.helper.StartArticleCallback;

/**
 * Base of the screens that show articles of a catalog, one at a time (ArticleActivity) or with
 * the article list (ArticlesActivity). The article fragment in the article pane tells the screen
 * through StartArticleCallback when it shall show another article.
 */
public abstract class AbstractArticleActivity extends AbstractReaderActivity implements StartArticleCallback {

    /**
     * Text sizes of the article view, kept under "com.velrotor.reader.text_size". Null until set.
     */
    protected float[] sizes = null;

    /**
     * @return the article fragment in the article pane, or null if none is attached.
     */
    public ArticleDialogFragment getArticleFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.article_fragment);
        return fragment instanceof ArticleDialogFragment ? (ArticleDialogFragment) fragment : null;
    }
}
