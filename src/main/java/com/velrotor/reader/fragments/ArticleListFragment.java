/*
 * Lists the articles of one catalog and opens the chosen one, either in a side pane or in a
 * separate activity. onCreate reads the catalog, current article and page from the activity intent
 * or the saved bundle. onViewCreated then builds the adapter on a worker thread and posts back
 * through the handler to attach it, pick the starting row and, in dual-pane mode, highlight and
 * show that row. Row clicks and swipes from the article view go through determineRightArticle,
 * updateSelectedItem and showArticle, which share the article, selectedItemPosition, direction and
 * shownArticle fields.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.ArticleActivity;
import com.velrotor.reader.ArticlesActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ListFragmentCallback;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.adapters.ArticlesViewAdapter;

import java.lang.ref.SoftReference;

public class ArticleListFragment extends ListFragment implements ArticlesViewAdapter.SelectedArticle,
        ListFragmentCallback {

    private static final String TAG = ArticleListFragment.class.toString();
    /**
     * Created with the fragment, so it is bound to the thread that constructed it;
     * loadArticleDataHelper uses it to hand work back from the loader thread.
     */
    private final Handler handler = new Handler();
    private boolean mDualPane;
    /**
     * Adapter row of the highlighted article. determineRightArticle compares new positions against
     * it to derive the swipe direction, and single-pane loading resets it to -1.
     */
    private int selectedItemPosition = 1;
    private ArticlesViewAdapter articlesViewAdapter = null;
    private Article article;
    private CatalogID catalogID;
    private int page;
    /**
     * Set once ArticleActivity has been launched for the current article, so onActivityCreated
     * does not launch it a second time.
     */
    private boolean shownArticle = false;
    private TextView articleBarTitle = null;
    /**
     * Last movement direction, recomputed by determineRightArticle from whether the new row lies
     * before or after selectedItemPosition.
     */
    private GestureHelper.Swipe direction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With neither a catalog nor an article there is nothing to list, so the host activity is
        // closed.
        if (catalogID == null && article == null) {
            getActivity().finish();
        } else {
            View articleFrame = getActivity().findViewById(R.id.article_fragment);
            // Dual-pane mode holds only when the layout contains a visible article_fragment frame.
            mDualPane = articleFrame != null && articleFrame.getVisibility() == View.VISIBLE;
            articleBarTitle = (TextView) getActivity().findViewById(R.id.articlebar_title);
            // In single-pane mode a pending article that has not been opened yet is launched at
            // once instead of enabling row selection.
            if (article != null && !mDualPane && !shownArticle) {
                showArticle();
            } else {
                shownArticle = false;
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setBackgroundColor(getResources().getColor(R.color.article_list_divider));
        ArticlesActivity articlesActivity = (ArticlesActivity) getActivity();
        // ArticlesActivity raises this flag on a new intent. It is cleared first so the article
        // opens once, then handleIntent reloads the values with the fragment arguments as
        // fallback.
        if (articlesActivity != null && articlesActivity.getOnNewIntentReceived()) {
            articlesActivity.setOnNewIntentReceived(false);
            handleIntent(getArguments());
            showArticle();
        }
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.article_list_divider)));
        getListView().setDividerHeight(1);
    }

    /**
     * The extra is also removed from the activity intent, because handleIntent would otherwise
     * pick the same article up again on recreation.
     */
    @Override
    public void clearSavedArticle() {
        // Make sure we do not have a saved article
        article = null;
        shownArticle = false;
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            activity.getIntent().removeExtra("com.velrotor.reader.article");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adapter construction runs off the calling thread. LoadArticleData holds the fragment
        // only softly, so a collected fragment makes the task do nothing.
        new Thread(new LoadArticleData(this)).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (articlesViewAdapter != null) {
            articlesViewAdapter.stop();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones handleIntent reads, so a recreated fragment restores catalog,
        // article and page. The int page is boxed to a serializable Integer.
        outState.putSerializable("com.velrotor.reader.catalog", catalogID);
        outState.putSerializable("com.velrotor.reader.article", article);
        outState.putSerializable("com.velrotor.reader.page", page);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The clicked position is discarded and recomputed from the article's ID, which also
        // updates direction before the highlight moves.
        article = (Article)articlesViewAdapter.getItem(position);
        position = determineRightArticle();
        if (mDualPane) {
            updateSelectedItem(position);
        }
        showArticle();
    }

    @Override
    public int getSelectedPosition() {
        return selectedItemPosition;
    }

    @Override
    public CatalogID getCatalogID() {
        return catalogID;
    }

    @Override
    public Article getArticle() {
        return article;
    }

    @Override
    public void updateShownArticle(Article article, GestureHelper.Swipe direction) {
        this.article = article;
        this.direction = direction;
        int position = determineRightArticle();
        if (mDualPane) {
            updateSelectedItem(position);
            scrollToIndex(direction);
        }
        showArticle();
    }

    /**
     * With no article on page 1, this scans from row 1 for the first TYPE_ARTICLE row. Example:
     * row 1 a category, row 2 an article returns 2, and with selectedItemPosition 1 the direction
     * is RIGHT. With no article rows at all, 1 is returned.
     */
    private int determineRightArticle() {
        int position = 1;
        if (article != null || page > 1) {
            position = findArticle();
        } else {
            for (int i = position; i < articlesViewAdapter.getCount(); i++) {
                if (articlesViewAdapter.getItemViewType(i) == ArticlesViewAdapter.TYPE_ARTICLE) {
                    position = i;
                    // In single pane before anything is shown the article stays null, so
                    // showArticle launches nothing.
                    if (shownArticle || mDualPane) {
                        article = (Article)articlesViewAdapter.getItem(position);
                    }
                    break;
                }
            }
        }
        if (position < selectedItemPosition) {
            direction = GestureHelper.Swipe.LEFT;
        } else {
            direction = GestureHelper.Swipe.RIGHT;
        }
        return position;
    }

    private void handleIntent(Bundle savedInstanceState) {
        Activity activity = getActivity();
        article = (Article) ActivityUtility.get(activity.getIntent(), savedInstanceState,
                "com.velrotor.reader.article");
        catalogID = (CatalogID) ActivityUtility.get(activity.getIntent(), savedInstanceState,
                "com.velrotor.reader.catalog");
        if (catalogID == null && article != null) {
            catalogID = article.getCatalogID();
        }
        page = ActivityUtility.get(getActivity().getIntent(), savedInstanceState,
                "com.velrotor.reader.page", 1);
    }

    /**
     * Matches the current article by ID. Without one but with page > 1, it adopts the first
     * article whose page is at least the requested one: for page 3 with articles on pages 1, 2 and
     * 4 it picks the page-4 one.
     */
    private int findArticle() {
        int newIndex = -1;
        Article lastArticle = null;
        int lastArticleIndex = 1;
        for (int i = 0; i < articlesViewAdapter.getCount(); i++) {
            if (articlesViewAdapter.getItemViewType(i) == ArticlesViewAdapter.TYPE_ARTICLE) {
                Article adapterArticle = (Article)articlesViewAdapter.getItem(i);
                if (article != null && article.getArticleID() == adapterArticle.getArticleID()) {
                    newIndex = i;
                    break;
                }
                if (article == null && page > 1 && adapterArticle.getPage() >= page) {
                    newIndex = i;
                    article = adapterArticle;
                    break;
                }
                lastArticleIndex = i;
                lastArticle = adapterArticle;
            }
        }
        // If the article is not found we just select the last one
        if (newIndex == -1) {
            newIndex = lastArticleIndex;
            if (article == null) {
                article = lastArticle;
            }
        }
        return newIndex;
    }

    /**
     * Does nothing when no article is current.
     */
    private void showArticle() {
        if (article != null) {
            if (mDualPane) {
                ArticleDialogFragment articleFragment = (ArticleDialogFragment) getFragmentManager()
                        .findFragmentById(R.id.article_fragment);
                // The side fragment is replaced only when it is absent, shows nothing, or shows an
                // article with another ID, so re-selecting the same article does not reload it.
                if (articleFragment == null
                        || (articleFragment.getShownArticle() == null || (articleFragment.getShownArticle() != null && article
                                .getArticleID() != articleFragment.getShownArticle().getArticleID()))) {
                    Fragment newArticleFragment = ArticleDialogFragment
                            .newInstance(article);
                    FragmentTransaction fragmentTransaction = getFragmentManager()
                            .beginTransaction();

                    fragmentTransaction.replace(R.id.article_fragment, newArticleFragment,
                            "com.velrotor.reader.article_fragment");
                    fragmentTransaction.commit();
                }
            } else {
                shownArticle = true;
                ArticleActivity.startArticleActivity(getActivity(), article,
                        10021, ActivityUtility.ActivityAction.KEEP_RUNNING);
            }
            if (articleBarTitle != null) {
                // The bar title is the catalog's publish date, formatted with the article_date
                // pattern and custom_locale strings and then capitalised.
                String date = DateHelper.convertYYYYMMDD2Format(article.getCatalogID()
                        .getPublished(), getString(R.string.article_date),
                        getString(R.string.custom_locale));
                date = StringHelper.upperCaseFirstLetter(date);
                articleBarTitle.setText(date);
            }
        }
    }

    /**
     * The old row is recoloured before selectedItemPosition is overwritten; reversing these steps
     * would leave the previous row painted as selected.
     */
    private void updateSelectedItem(int position) {
        Activity activity = getActivity();
        if (activity != null) {
            setColorOnItem(selectedItemPosition, R.color.un_selected_article);
            getListView().setItemChecked(position, true);
            selectedItemPosition = position;
            setColorOnItem(selectedItemPosition, R.color.selected_article);
        }
    }

    private void scrollToIndex() {
        scrollToIndex(selectedItemPosition);
    }

    /**
     * If the target row is a category it steps up one, then one more while above 0. Example:
     * target 5 with an article row selects 4, so one row stays visible above it.
     */
    private void scrollToIndex(int position) {
        if (isPreviousItemACategory(position)) {
            position--;
        }
        if (position > 0) {
            position--;
        }
        setSelection(position);
    }

    /**
     * LEFT moves the first visible row down by one and RIGHT moves it up. If the selected row then
     * sits at or past either visible edge, the list jumps so the row above it (or above its
     * category) is on top.
     */
    private void scrollToIndex(GestureHelper.Swipe direction) {
        switch (direction) {
        case LEFT:
            scrollForwards();
            break;
        case RIGHT:
            scrollBackwards();
            break;
        default:
            break;
        }
        if (getListView().getFirstVisiblePosition() >= selectedItemPosition || getListView().getLastVisiblePosition() <= selectedItemPosition) {
            int scrollToItem = selectedItemPosition;
            if (scrollToItem > 0) {
                scrollToItem--;
            }
            if (isPreviousItemACategory(scrollToItem)) {
                scrollToItem--;
            }
            setSelection(scrollToItem);
        }
    }

    private void scrollForwards() {
        int position = getListView().getFirstVisiblePosition() + 1;
        setSelection(position);
    }

    private void scrollBackwards() {
        int position = getListView().getFirstVisiblePosition() - 1;
        // Stepping back also skips a category row so the list does not stop on a header.
        if (isPreviousItemACategory(position)) {
            position--;
        }
        setSelection(position);
    }

    /**
     * Position 0 and negative positions always return false, so callers never step below row 0
     * through this check.
     */
    private boolean isPreviousItemACategory(int position) {
        return position > 0
                && articlesViewAdapter.getItemViewType(position) == ArticlesViewAdapter.TYPE_CATEGORY;
    }

    /**
     * ListView children exist only for visible rows, so the adapter position is made relative to
     * the first visible one. Example: first visible 4, position 6 gives child 2. Off-screen rows
     * are left unchanged.
     */
    private void setColorOnItem(int position, int color) {
        int firstPosition = getListView().getFirstVisiblePosition();
        position = position - firstPosition;
        if (getListView().getChildAt(position) != null) {
            Resources resources = getActivity().getResources();
            int c = resources.getColor(color);
            getListView().getChildAt(position).setBackgroundColor(c);
        }
    }

    private void setAnimation(FragmentTransaction fragmentTransaction) {
        // LEFT fades the new fragment in and slides the old one out; RIGHT slides the new one in
        // and fades the old one out.
        switch (direction) {
        case LEFT:
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_left_to_right_out);
            break;
        case RIGHT:
            fragmentTransaction.setCustomAnimations(R.anim.slide_rigth_to_left_in, R.anim.fade_out);
            break;
        default:
            break;
        }
    }

    private void loadArticleDataHelper() {
        Activity activity = getActivity();
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();

            display.getMetrics(metrics);
            // Built on the loader thread. Only the adapter attachment and the selection below run
            // through the handler.
            articlesViewAdapter = new ArticlesViewAdapter(getListView(), ArticleListFragment.this,
                    activity.getApplicationContext(), catalogID);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setListAdapter(articlesViewAdapter);
                    int position = determineRightArticle();
                    if (!mDualPane) {
                        // In single pane no row counts as highlighted, so the list only scrolls to
                        // the computed article row.
                        selectedItemPosition = -1;
                        scrollToIndex(position);
                    } else {
                        // In dual pane the computed row is highlighted, brought into view and its
                        // article is shown in the side frame.
                        updateSelectedItem(position);
                        scrollToIndex();
                        showArticle();
                    }
                }
            });
        }
    }

    private static class LoadArticleData implements Runnable{

        /**
         * A soft reference lets the fragment be reclaimed while loading is pending.
         */
        private final SoftReference<ArticleListFragment> articleListFragmentSoftReference;

        public LoadArticleData(ArticleListFragment articleListFragment) {
            this.articleListFragmentSoftReference = new SoftReference<ArticleListFragment>(articleListFragment);
        }

        @Override
        public void run() {
            ArticleListFragment articleListFragment = articleListFragmentSoftReference.get();
            if (articleListFragment!= null) {
                articleListFragment.loadArticleDataHelper();
            }
        }
    }
}
