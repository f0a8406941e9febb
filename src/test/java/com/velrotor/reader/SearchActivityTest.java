/*
 * Drives SearchActivity in two modes. A search intent carrying a query lists matching articles of
 * the downloaded issue 102. A query typed into the form and submitted with the keyboard's search
 * action runs an archive search against the stub content server. Helpers find the results list
 * inside the archive results view, submit a query and wait for it, and compare archive hits field
 * by field. Tests follow results into ArticleActivity, ArchiveSnippetActivity and SpreadActivity
 * by reading the intents each screen starts. They also check paging, a pause during a running
 * request, the empty-query message and the date kept in preferences.
 */
package com.velrotor.reader;

import static no.lanbefen.areader.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.network.DownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import no.lanbefen.areader.AppHost;
import stubs.ContentServer;

/**
 * The local article search and the archive search against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Gives serveWithIssue a folder for the altered issue; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Only the server and singletons are set up here; a test that needs local articles loads
        // issue 102 itself.
        ArticlesTestData.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that serves an altered issue through
        // serveWithIssue.
        ContentServer.useData(null);
    }

    /**
     * Null until the archive results view exists, so callers can wait on it.
     */
    private static ListView results(SearchActivity activity) {
        View view = activity.findViewById(R.id.archive_search_results);
        return view == null ? null : (ListView) view.findViewById(R.id.search_results_list_view);
    }

    private static boolean sameResult(ArchiveSearchResult a, ArchiveSearchResult b) {
        // A hit is identified by catalog, page and title, so a result taken from one load of the
        // list can be found again after the next page replaces it.
        return a.getCatalog() == b.getCatalog() && a.getPage() == b.getPage() && a.getTitle().equals(b.getTitle());
    }

    /**
     * Submits the query as the keyboard would, through the editor action rather than the search
     * button.
     */
    private static SearchActivity archiveSearch(ActivityController<SearchActivity> controller, String query) throws Exception {
        SearchActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.search_query)).setText(query);
        ((EditText) activity.findViewById(R.id.search_query)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The tests take the search button enabled again, together with a results list present, as
        // the end of the request.
        waitFor(() -> activity.findViewById(R.id.search).isEnabled() && results(activity) != null);
        return activity;
    }

    @Test
    public void wordOfADownloadedIssueListsItsArticlesAndOpensOne() throws Exception {
        // The local search reads the database, so the issue must be stored before the activity
        // starts.
        ArticlesTestData.loadIssue(102);
        // What the Library's search sends.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(application, SearchActivity.class).putExtra(SearchManager.QUERY, "wind");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The wait also needs rows, since the list can exist before any article is added.
        waitFor(() -> results(activity) != null && results(activity).getCount() > 0);

        ListView list = results(activity);
        // Three articles of issue 102 contain "wind".
        assertEquals(3, list.getCount());
        Article article = (Article) list.getItemAtPosition(0);
        assertTrue(article.getContent().contains("wind"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(article.getArticleID(), ((Article) opened.getSerializableExtra("com.velrotor.reader.article")).getArticleID());

        // The article's next article is the search's next result, still shown with the results.
        ArticleActivity articleActivity = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
        // The next control only becomes visible once the article screen has a next article, so
        // clicking earlier would do nothing.
        waitFor(() -> articleActivity.findViewById(R.id.article_next).getVisibility() == View.VISIBLE);
        // The click goes to the larger next zone, not to the arrow view waited on.
        articleActivity.findViewById(R.id.article_next_zone).performClick();
        Intent next = shadowOf(articleActivity).getNextStartedActivity();
        // The next article is the second search result.
        assertEquals(((Article) list.getItemAtPosition(1)).getArticleID(), ((Article) next.getSerializableExtra("com.velrotor.reader.article")).getArticleID());
        // The result set travels along so that further next steps keep following the search.
        assertNotNull(next.getSerializableExtra("com.velrotor.reader.search_result_set"));
    }

    @Test
    public void archiveSearchListsPagesOfResultsAndOpensTheIssuePage() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent(application, SearchActivity.class)).setup();
        SearchActivity activity = archiveSearch(controller, "wind");
        ListView list = results(activity);
        // If the list holds 6 rows, found is 5 and the header must read "Showing 5 of 5 results".
        int found = list.getCount() - 1; // the footer for further pages
        assertTrue(found > 1);
        assertEquals("Showing " + found + " of " + found + " results", ((TextView) activity.findViewById(R.id.rows_and_results)).getText().toString());
        // Dates show as day, month name and year, for example "4 March 2024".
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.search_articles_date)).getText().toString().matches("\\d+ \\w+ 2024"));

        // The next page starts at the given row; as that page is the list's end, the rest follows it.
        ArchiveSearchResult last = (ArchiveSearchResult) list.getItemAtPosition(found - 1);
        // The wait ends only when the list has been replaced, recognised by the new first row
        // being the former last hit, with found hits plus the footer.
        activity.requestArchiveSearchResults(found - 1);
        waitFor(() -> activity.findViewById(R.id.search).isEnabled() && results(activity).getCount() == found + 1
                && sameResult(last, (ArchiveSearchResult) results(activity).getItemAtPosition(0)));

        // A state save keeps the search in the archive.
        controller.saveInstanceState(new Bundle());
        archiveSearch(controller, "wind");
        // A result of the free issue 102 opens its snippet, and from there the issue at its page.
        int position = 0;
        // Hits of several issues are mixed in the list; the first hit of catalog 102 is used.
        while (((ArchiveSearchResult) results(activity).getItemAtPosition(position)).getCatalog() != 102) {
            position++;
        }
        ArchiveSearchResult result = (ArchiveSearchResult) results(activity).getItemAtPosition(position);
        // performItemClick accepts a null view; only the position and id matter to the listener.
        results(activity).performItemClick(null, position, position);
        Intent snippetIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArchiveSnippetActivity.class.getName(), snippetIntent.getComponent().getClassName());
        ArchiveSnippetActivity snippet = Robolectric.buildActivity(ArchiveSnippetActivity.class, snippetIntent).setup().get();
        WebView snippetView = (WebView) snippet.findViewById(R.id.archive_snippet);
        // The snippet is shown with loadDataWithBaseURL, which the shadow records, so its HTML can
        // be searched for the hit's title.
        assertTrue(shadowOf(snippetView).getLastLoadDataWithBaseURL().data.contains(result.getTitle()));
        DownloaderService service = Robolectric.setupService(DownloaderService.class);
        // Robolectric binds no service unless told which binder to hand out, so the snippet's open
        // button is given the real DownloaderService.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, DownloaderService.class), service.onBind(null));
        snippet.findViewById(R.id.snippet_open).performClick();
        // The peek waits without consuming the intent; the next line then takes it.
        waitFor(() -> shadowOf(snippet).peekNextStartedActivity() != null);
        Intent reader = shadowOf(snippet).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
        // The page extra defaults to 0 when absent, which would not match the hit's page.
        assertEquals(result.getPage(), reader.getIntExtra("com.velrotor.reader.page", 0));
        assertNotNull(reader.getSerializableExtra("com.velrotor.reader.search_result_set"));

        // After those pages a new search from the keyboard counts its rows from the start, 40 on its
        // first page: a copy of issue 102 as 105, its articles thrice, has more than 40 with "issue".
        AppHost.serveWithIssue(folder.getRoot(), 105, xml -> xml.replaceFirst("(?s)<articles>(.*)</articles>", "<articles>$1$1$1</articles>"));
        // Issue 105 repeats issue 102's articles three times, so "issue" has more than 40 hits and
        // the first page is cut at 40.
        archiveSearch(controller, "issue");
        String line = ((TextView) activity.findViewById(R.id.rows_and_results)).getText().toString();
        // The shown line is the failure message.
        assertTrue(line, line.startsWith("Showing 40 of "));
    }

    @Test
    public void archiveSearchPausedRightAwayShowsItsResultsOnResume() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent(application, SearchActivity.class)).setup();
        SearchActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.search_query)).setText("wind");
        ((EditText) activity.findViewById(R.id.search_query)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Left and back while the request still runs.
        controller.pause().resume();
        waitFor(() -> activity.findViewById(R.id.search).isEnabled() && results(activity) != null);
        // More than one row means at least one hit besides the footer.
        assertTrue(results(activity).getCount() > 1);
    }

    @Test
    public void emptyArchiveQueryShowsTheNoResultsMessage() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent(application, SearchActivity.class)).setup();
        // An empty query still goes to the server and ends with the no-results view shown.
        SearchActivity activity = archiveSearch(controller, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_results).getVisibility());
        assertEquals("No results found", ((TextView) activity.findViewById(R.id.no_results)).getText().toString());
        // Leaving keeps the form's dates, read from their text views, for the next search.
        ((TextView) activity.findViewById(R.id.date_to)).setText("2024-03-01");
        // Pausing is what writes the form's dates to preferences; mode 0 is private mode.
        controller.pause();
        assertEquals("2024-03-01", activity.getSharedPreferences("reader_preferences", 0).getString("com.velrotor.reader.archive_date_to", null));
    }
}
