/*
 * Checks the article list screen on issue 102, which is stored in the database from the stub
 * content server. Each test builds ArticlesActivity with the catalog in the
 * "com.velrotor.reader.catalog" extra. The first test waits for the list adapter, reads its rows
 * and clicks one. It then rebuilds under extra-large landscape qualifiers, where the click fills
 * an article fragment inside the same activity. The second test also passes an article extra and
 * expects ArticleActivity to start during setup.
 */
package com.velrotor.reader;

import static no.lanbefen.areader.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The article list of a downloaded issue: its articles by category, a row opens the article
 * (beside the list on a big screen in landscape).
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {

    @Test
    public void listsTheIssuesArticlesByCategoryAndOpensOne() throws Exception {
        // Returns the catalog as read back from the database after storing the issue, so it
        // carries the stored ID the activity looks articles up by.
        CatalogID catalog = ArticlesTestData.loadIssue(102);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class);
        intent.putExtra("com.velrotor.reader.catalog", catalog);
        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The assertions wait for the adapter rather than reading the list right after setup.
        waitFor(() -> list.getAdapter() != null);

        // Two categories of two pages each, two articles a page.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Wind and Solar", ((Category) list.getAdapter().getItem(0)).getName());
        assertFalse(list.getAdapter().isEnabled(0));
        // Headers take rows of their own: the first header, its four articles, then this header at
        // position 5, for 2 headers plus 8 articles = 10.
        assertEquals("Grid and Market", ((Category) list.getAdapter().getItem(5)).getName());
        // Position 2 is the second article under the first header.
        Article article = (Article) list.getAdapter().getItem(2);
        assertTrue(article.getTitle().contains("turbines"));

        // View, position and id are all 2; in this list the id passed equals the position.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        // Articles are matched by ID, not by object identity.
        assertEquals(article.getArticleID(), ((Article) opened.getSerializableExtra("com.velrotor.reader.article")).getArticleID());

        // On a big screen in landscape the row's article shows beside the list instead
        RuntimeEnvironment.setQualifiers("xlarge-land");
        // The new qualifiers apply to activities built after them, so the same intent now gets the
        // wide layout.
        ArticlesActivity wide = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
        final ListView wideList = (ListView) wide.findViewById(android.R.id.list);
        waitFor(() -> wideList.getAdapter() != null);
        wideList.performItemClick(wideList.getChildAt(2), 2, 2);
        waitFor(() -> wide.getSupportFragmentManager().findFragmentById(R.id.article_fragment) != null);
        assertEquals(article.getArticleID(), ((ArticleDialogFragment) wide.getSupportFragmentManager().findFragmentById(R.id.article_fragment)).getShownArticle().getArticleID());
        // Null means the wide layout's click started no activity at all.
        assertNull(shadowOf(wide).getNextStartedActivity());
    }

    @Test
    public void articleTappedInTheReaderOpensAtOnce() throws Exception {
        CatalogID catalog = ArticlesTestData.loadIssue(102);
        // The fourth article in the order getArticles returns for the catalog.
        Article article = DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getArticles(catalog, null).get(3);
        // As the reader starts it for a tapped article zone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class);
        // With both extras set, no row has to be clicked.
        intent.putExtra("com.velrotor.reader.catalog", catalog).putExtra("com.velrotor.reader.article", article);
        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(article.getArticleID(), ((Article) opened.getSerializableExtra("com.velrotor.reader.article")).getArticleID());
    }
}
