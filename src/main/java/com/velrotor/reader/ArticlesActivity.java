/*
 * Hosts an article list fragment for a catalog and swaps the shown article in place when the user
 * swipes, instead of opening a new screen. Other screens launch it through the static starters.
 * These pack a catalog ID plus either an article with an optional search result set, or a page
 * number, into the intent, and refuse when both the catalog and the article are null. When a
 * result with request code 10021 carries activity result 31, the list fragment's saved article is
 * cleared. onNewIntent records each redelivery in a flag that callers read and reset through the
 * public getter and setter.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.velrotor.reader.fragments.helper.ListFragmentCallback;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;

public class ArticlesActivity extends AbstractArticleActivity {

	private static final String TAG = ArticlesActivity.class.toString();

	/**
	 * Becomes true when this existing instance receives a new intent, and is cleared only through
	 * setOnNewIntentReceived.
	 */
	private boolean onNewIntentReceived = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoogleAnalyticsUtilities.setupTracker(getApplicationContext());

		setContentView(R.layout.article_list_fragment);

		// Text sizes are taken from the saved state only on recreation, and only if no value is
		// already set; ArticleActivity uses the same key for its intent extra and its saved state.
		if (sizes == null && savedInstanceState != null && savedInstanceState.getFloatArray("com.velrotor.reader.text_size") != null) {
			sizes = savedInstanceState.getFloatArray("com.velrotor.reader.text_size");				
		}

		if (findViewById(R.id.actionbar_compat) != null) {
			Compatibility.get().setupActionBar(this, getString(R.string.empty));
		} else {
			Compatibility.get().removeActionBar(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 10021 is handled: an activity result extra of 31 clears the fragment's
		// saved article, and a missing extra reads as 0 and leaves it in place.
		switch (requestCode) {
		case 10021:
			if (data != null) {
				int activityResultCode = data.getIntExtra("com.velrotor.reader.activity.result", 0);
				if (activityResultCode == 31) {
					getArticleListFragment().clearSavedArticle();
				}
			}
			break;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onNewIntentReceived = true;
		// setIntent makes later getIntent calls return the new extras instead of the intent that
		// first created the activity.
		setIntent(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu_articles item is always disabled while this screen prepares its menu.
		MenuItem item = menu.findItem(R.id.menu_articles);
		Compatibility.get().disableMenuButton(item);
		return true;
	}

	@Override
	public int getCurrentPageNumber() {
		// Falls back to page 1 when no list fragment is attached or the fragment has no current
		// article.
		ListFragmentCallback fragment = getArticleListFragment();
		if (fragment != null && fragment.getArticle() != null) {
			return fragment.getArticle().getPage();
		} else {
			return 1;
		}
	}

	@Override
	public CatalogID getCatalogID() {
		ListFragmentCallback fragment = getArticleListFragment();
		if (fragment != null) {
			return fragment.getCatalogID();
		} else {
			return null;
		}
	}

	@Override
	ArchiveSearchResultSet getResultSet() {
		return null;
	}



	@Override
	public void showArticle(Article article, GestureHelper.Swipe swipeDirection) {
		// Swipes are handled in place by the list fragment rather than by starting a new activity,
		// so the fragment must be attached here.
		ListFragmentCallback articlesListFragment = getArticleListFragment();
		articlesListFragment.updateShownArticle(article, swipeDirection);
	}




	/*
	 * HELPER METHODS
	 */

	private ListFragmentCallback getArticleListFragment() {
		// Returns null both when the container is empty and when its fragment does not implement
		// ListFragmentCallback, which is why callers check for null.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.articles_list_fragment);
		return fragment instanceof ListFragmentCallback ? (ListFragmentCallback) fragment : null;
	}


	public boolean getOnNewIntentReceived() {
		return onNewIntentReceived;
	}

	public void setOnNewIntentReceived(boolean state){
		onNewIntentReceived = state;
	}



	/**
	 * Starts a new instance of ArticlesActivity. Also setup intent with search result set and 
	 * article.
	 * 
	 * Note that Searchresult should only be set if using result from search
	 * 
	 * @throws NullPointerException
	 * 
	 */
	public static void startArticlesActivity(Activity source, CatalogID catalogID, Article article, int flags) throws NullPointerException {
		startArticlesActivity(source, catalogID, article, null, flags);
	}

	/**
	 * Starts a new instance of ArticlesActivity. Also setup intent with search result set and 
	 * article.
	 * 
	 * Note that Searchresult should only be set if using result from search
	 * 
	 * @throws NullPointerException
	 * 
	 */
	public static void startArticlesActivity(Activity source, CatalogID catalogID, Article article, SearchResultSet archiveSet, int flags) throws NullPointerException {
		// createArticleIntent has already stored the catalog ID; a null archiveSet still writes
		// its key, with a null value.
		Intent intent = createArticleIntent(source, catalogID, article, flags);
		intent.putExtra("com.velrotor.reader.article", article);
		intent.putExtra("com.velrotor.reader.search_result_set", archiveSet);
		source.startActivity(intent);
	}

	/**
	 * Starts an instance of ArticlesActivity with given pagenumber
	 * @throws NullPointerException
	 */
	public static void startArticlesActivity(Activity source, CatalogID catalogID, int pageNumber, int flags)  throws NullPointerException{
		// No article is passed here, so a null catalogID makes createArticleIntent throw.
		Intent intent = createArticleIntent(source, catalogID, null, flags);
		intent.putExtra("com.velrotor.reader.page", pageNumber);
		source.startActivity(intent);
	}





	/**
	 * Creates a new intent with catalogid and flags
	 * @return Intent
	 * @throws NullPointerException if both catalogID and article are null
	 */
	private static Intent createArticleIntent(Activity source, CatalogID catalogID, Article article, int flags) throws NullPointerException{
		// Only the case where both are null is rejected, so a null catalogID next to an article is
		// still written into the intent. A flags value of 0 adds nothing; passing
		// FLAG_ACTIVITY_CLEAR_TOP, for example, adds just that bit.
		if(catalogID == null && article == null) {
			throw new NullPointerException(source.getString(R.string.log_error_cant_start_articles_activity));
		} else {
			Intent intent = new Intent(source, ArticlesActivity.class);
			intent.putExtra("com.velrotor.reader.catalog", catalogID);
			if(flags != 0) {
				intent.addFlags(flags);
			}
			return intent;
		}
	}

}
