package com.velrotor.reader;

import no.lanbefen.areader.KioskActivity;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.SearchShowSnippet;
import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.fragments.UpdateObserver;
import com.velrotor.reader.fragments.helper.AbstractSearchResultsFragment;
import com.velrotor.reader.fragments.helper.RequestArchiveSearchResults;
import com.velrotor.reader.fragments.search.ArchiveSearchResultFragment;
import com.velrotor.reader.fragments.search.ArchiveSnippetFragment;
import com.velrotor.reader.fragments.search.XMLSearchResultFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.providers.ArticleHistorySuggestionsProvider;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.Screen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs either a local search over articles (a catalog with articles, or a text query) or an
 * archive search. Results arrive through update() and are passed to the registered result
 * fragments.
 */
public class SearchActivity extends AbstractArchiveSnippetActivity implements UpdateObserver, RequestArchiveSearchResults, SearchShowSnippet {
  /** The flags used for the intent. */
  public final static int FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP;
  private static final String TAG = SearchActivity.class.toString();

  /** Observers observe any results and updates UI accoring to the found result. */
  private List<UpdateObserver> observers = new ArrayList<UpdateObserver>();

  /** Spinner. */
  private ProgressBar progressBar;

  /** True if there is space for two panes. */
  private boolean dualPane = false;

  /** The catalog to search in. Null, if a search in the library. */
  private CatalogID catalogID = null;

  /**
   * Only kept true while catalogID is non-null; handleIntent clears it otherwise.
   */
  private boolean hasArticles = false;

  /**
   * Null unless a query came from saved state, the intent, or an ACTION_SEARCH. Together with
   * hasArticles it decides searchLocal().
   */
  private String query = null;
  
  /**
   * Initialize the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_layout);

    // Must run before the headline is chosen, because the headline depends on catalogID and query.
    handleIntent(savedInstanceState);

    // A catalog takes precedence over a query; with neither, the generic headline stays.
    String headline = getString(R.string.search_headline);
    if (catalogID != null) {
      headline = getString(R.string.search_in_catalog);
    } else if (query != null) {
      headline = getString(R.string.search_in_library);
    }

    Compatibility.get().setupActionBar(this, headline);
    ActivityUtility.addIndeterminateProgress(this);

    // Dual pane is decided by whether the loaded layout contains the snippet pane, not by
    // measuring the screen.
    dualPane = findViewById(R.id.snippet_presentation) != null;

    this.progressBar = (ProgressBar) findViewById(R.id.progress);

    // After recreation the results fragment is found by the tag set in showResultFragment. It is
    // registered as an observer so that update() forwards to it instead of creating a second one.
    AbstractSearchResultsFragment fragment = (AbstractSearchResultsFragment) getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.ARCHIVE_SEARCH_RESULTS");
    if (fragment != null) {
      showResultFragment(fragment);
      observers.add(fragment);
    }
  }

  /**
   * Start tracking this activity.
   */
  @Override
  public void onStart() {
    super.onStart();

    GoogleAnalyticsUtilities.setupTracker(getApplicationContext());
    GoogleAnalyticsUtilities.getTracker().trackActivityStart(SearchActivity.this);
  }

  /**
   * The right-pane fragment is removed on every pause. The next selection therefore finds the pane
   * empty and creates a fresh fragment.
   */
  @Override
  public void onPause() {
    super.onPause();
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.snippet_presentation);
    if (fragment != null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.remove(fragment);
      transaction.commit();
    }
  }

  /**
   * Set the keys for the search query and results.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys match the ones read back in handleIntent.
    outState.putBoolean("com.velrotor.reader.has_article", hasArticles);
    outState.putSerializable("com.velrotor.reader.catalog", catalogID);
    outState.putSerializable("com.velrotor.reader.query", query);
  }
  
  /**
   * Stop tracking this activity.
   */
  @Override
  public void onStop() {
    super.onStop();
    GoogleAnalyticsUtilities.getTracker().trackActivityStop(SearchActivity.this);
  }

  /**
   * User may clear the search history.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search_menu, menu);
    return true;
  }

  /**
   * User may choose to go to the library, kiosk, or to clear the search history.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Unknown items return false so they stay unhandled here. Only the kiosk choice finishes this
    // activity.
    boolean ret = true;

    switch (item.getItemId()) {
    case android.R.id.home:
      ActivityUtility.startMainActivity(this, null);
      break;
    case R.id.menu_kiosk:
      KioskActivity.startKioskActivity(this, null, false, FLAGS);
      finish();
      break;
    case R.id.menu_clear_search_history:
      clearHistory();
      break;
    default:
      ret = false;
      break;
    }
    return ret;
  }

  /**
   * Toggle the spinner in the corner.
   */
  @Override
  public void setSpinnerState(boolean on) {
    super.setSpinnerState(on);
    if (on) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      // GONE also releases the bar's layout space.
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Update with result from either XML search or archive search.
   */
  @Override
  public void update(Object object) {
    // The first result creates the results fragment from that result. Every later result is
    // broadcast to all observers.
    if (observers.size() == 0) { //No result fragment yet, so create one for this result.
      AbstractSearchResultsFragment fragment = createResultFragment(object);
      observers.add(fragment);
      showResultFragment(fragment);
    } else {
      for (UpdateObserver u : observers) {
        u.update(object);
      }
    }
  }

  /**
   * Request more results for archive search from the server.
   */
  @Override
  public void requestArchiveSearchResults(int page) {
    // Paging is delegated to the fragment in the search interface slot. If that slot is empty or
    // holds another kind of fragment, the request is dropped.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.archive_search_interface);
    if (fragment instanceof RequestArchiveSearchResults) {
      RequestArchiveSearchResults requestArchiveSearchResults = (RequestArchiveSearchResults) fragment;
      requestArchiveSearchResults.requestArchiveSearchResults(page);
    }
  }

  /**
   * Show snippet for a result from an archive search or an XML search
   */
  @Override
  public void showSnippet(SearchResultSet searchResultSet, SearchResult searchResult) {
    // Local results must be Articles and archive results must be archive types; the casts below
    // rely on searchLocal() matching the kind of result.
    if (searchLocal()) {
      showArticle(searchResultSet, searchResult);
    } else {
      showSnippet((ArchiveSearchResultSet) searchResultSet, (ArchiveSearchResult) searchResult);
    }
    //Search is finished, show results.
    setSpinnerState(false);
  }

  /**
   * @return If there is room for two panes.
   */
  public boolean isDualPane() {
    return dualPane;
  }

  /**
   * @return If this activity is searching locally or in the archive.
   */
  public boolean searchLocal() {
    // An archive search happens only when the catalog has no articles and there is no text query.
    return hasArticles || query != null;
  }

  /**
   * @return The current query.
   */
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }
  /**
   * Get the variables this activity needs when it is initialized.
   * @param savedInstanceState - The saved state, if any.
   */
  private void handleIntent(Bundle savedInstanceState) {
    // "app_data" is the bundle key the platform search uses for app data. It is only consulted
    // when the intent and saved state lack a value.
    Bundle bundle = getIntent().getBundleExtra("app_data");
    Intent intent = getIntent();
    catalogID = (CatalogID) ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.catalog");
    if (catalogID == null && bundle != null) {
      catalogID = (CatalogID) bundle.getSerializable("com.velrotor.reader.catalog");
    }

    // Intent or saved state first, then the app data bundle, so a true value from either source
    // wins.
    hasArticles = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.has_article", hasArticles);
    if (!hasArticles && bundle != null) {
     hasArticles = bundle.getBoolean("com.velrotor.reader.has_article");
    }

    // Articles can only be searched within a catalog; without one this is forced to false.
    hasArticles &= catalogID != null;
    // A saved or passed query wins over the ACTION_SEARCH query extra.
    query = ActivityUtility.get(intent, savedInstanceState, "com.velrotor.reader.query", null);

    if (query == null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
      query = intent.getStringExtra(SearchManager.QUERY);
    }
  }

  /**
   * Clear the search history.
   */
  private void clearHistory() {
    // Clears the recent queries kept under the suggestions provider's authority.
    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, ArticleHistorySuggestionsProvider.AUTHORITY,
        1);
    suggestions.clearHistory();
  }

  /**
   * Show the article for a search result.
   * @param searchResultSet - The result set.
   * @param searchResult - The result to be shown.
   */
  private void showArticle(SearchResultSet searchResultSet, SearchResult searchResult) {
    // In dual pane the article replaces the right pane. Otherwise ArticleActivity opens and this
    // activity keeps running underneath.
    if (dualPane) {
      Fragment fragment = ArticleDialogFragment.newInstance((Article) searchResult, searchResultSet);
      replaceFragment(fragment);
    } else {
      ArticleActivity.startArticleActivity(this, (Article) searchResult, searchResultSet,
          ActivityUtility.ActivityAction.KEEP_RUNNING);
    }
  }

  /**
   * Show the snippet for an archive search result.
   * @param searchResultSet - The result set.
   * @param searchResult - The result to be shown.
   */
  private void showSnippet(ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
    // Reads only the launching intent's extra. A catalog that arrived solely through the app data
    // bundle or saved state does not count here.
    Serializable catalogID = getIntent().getSerializableExtra("com.velrotor.reader.catalog");

    // Small screens with a catalog open the catalog itself at the result. Big screens fall through
    // to the pane or the snippet activity.
    if (!Screen.isBigScreen(getResources()) && catalogID != null) {
      openCatalogWithSearchResults(searchResultSet, searchResult);
    } else if (dualPane) {
      showSnippetPreviewFragment(searchResultSet, searchResult);
    } else {
      ArchiveSnippetActivity.startArchiveSnippetActivity(this, searchResultSet, searchResult);
    }
  }

  /**
   * Show the snippet for an archive search result in the right pane.
   * @param searchResultSet - The result set.
   * @param searchResult - The result to be shown.
   */
  private void showSnippetPreviewFragment(ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // An existing snippet fragment is updated in place; otherwise a new one is created.
    ArchiveSnippetFragment fragment = (ArchiveSnippetFragment) fragmentManager.findFragmentById(R.id.snippet_presentation);

    if (fragment == null) {
      fragment = ArchiveSnippetFragment.newInstance(searchResultSet, searchResult);
      replaceFragment(fragment);
    } else {
      fragment.updateView(searchResultSet, searchResult);
    }
  }

  /**
   * Replace the search snippet with an article or a new search result.
   * @param fragment - The search snippet.
   */
  private void replaceFragment(Fragment fragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // Articles and archive snippets share this pane and tag.
    fragmentTransaction.replace(R.id.snippet_presentation, fragment, "com.velrotor.reader.ARCHIVE_SNIPPET_PREVIEW");
    fragmentTransaction.commit();
  }

  /**
   * @param object - A result set, or a query string for a local search.
   * @return An XML search result fragment or an archive search fragment.
   */
  private AbstractSearchResultsFragment createResultFragment(Object object) {
    // In local mode the object is either a result set or a raw query string; any other type fails
    // the String cast. Archive mode expects an ArchiveSearchResultSet.
    AbstractSearchResultsFragment fragment;
    if (searchLocal()) {
      if (object instanceof SearchResultSet) {
        SearchResultSet searchResultSet = (SearchResultSet) object; //Gets new result set for what the user wrote.
        fragment = XMLSearchResultFragment.newInstance(catalogID, searchResultSet.getQuery());
      } else {
        String query = (String) object;
        fragment = XMLSearchResultFragment.newInstance(catalogID, query);
      }
    } else {
      ArchiveSearchResultSet archiveSearchResultSet = (ArchiveSearchResultSet) object;
      fragment = ArchiveSearchResultFragment.newInstance(archiveSearchResultSet);
    }
    return fragment;
  }

  /**
   * Show the archive or XML result fragment.
   * @param fragment - The result fragment.
   */
  private void showResultFragment(Fragment fragment) {
    // The results container is made visible before the fragment is added to it.
    findViewById(R.id.archive_search_results).setVisibility(View.VISIBLE);

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // This tag is the one onCreate looks up after recreation.
    if (!fragment.isAdded()) {
      fragmentTransaction.add(R.id.archive_search_results, fragment, "com.velrotor.reader.ARCHIVE_SEARCH_RESULTS");
    }
    fragmentTransaction.commit();
  }

  /**
   * Opens the SearchActivity.
   * @param activity - The activity to switch from.
   */
  public static void startArchiveSearchActivity(Activity activity) {
    // With no catalog and no articles, this starts an archive search unless a query arrives.
    startArchiveSearchActivity(activity, null, null, false);
  }

  /**
   * Opens the SearchActivity.
   * @param activity - Current activity.
   * @param searchResultSet - For archive search.
   * @param catalogID - For search in section.
   * @param hasArticles - If the catalog has articles to search in.
   */
  public static void startArchiveSearchActivity(Activity activity, SearchResultSet searchResultSet, CatalogID catalogID, boolean hasArticles) {
    // The catalog and has_article keys are the ones handleIntent reads.
    Intent intent = new Intent(activity, SearchActivity.class);
    intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
    intent.putExtra("com.velrotor.reader.catalog", catalogID);
    intent.putExtra("com.velrotor.reader.has_article", hasArticles);

    activity.startActivity(intent);
  }
}
