/*
 * Shows one article on its own screen by hosting an ArticleDialogFragment, which receives this
 * activity's intent extras as its arguments, and reports the shown article back to the caller on
 * exit. The two static starters accept only an ArticlesActivity (started for a result) or a
 * SearchActivity as the source, and throw a SecurityException for any other source. Swiping to
 * another article finishes this instance and launches a fresh one carrying the new article and the
 * current search result set. Back, from either the key or the callback, sets result code 10021
 * with the article and an activity result extra of 31.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.velrotor.reader.fragments.ArticleDialogFragment;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;

public class ArticleActivity extends AbstractArticleActivity {

	private static final String TAG = ArticleActivity.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoogleAnalyticsUtilities.setupTracker(getApplicationContext());
		GoogleAnalyticsUtilities.getTracker().setContext(getApplicationContext());	

		// A recreated instance closes itself at once instead of rebuilding the fragment, so this
		// method never reads back the text sizes written in onSaveInstanceState.
		if(savedInstanceState != null){
			finish();
		} else {

			// Retrieve the saved text sizes from the Intent
			if(sizes == null && getIntent().getFloatArrayExtra("com.velrotor.reader.text_size") != null) {
				sizes = getIntent().getFloatArrayExtra("com.velrotor.reader.text_size");				
			}

			setContentView(R.layout.article_fragment);
			// Layouts that include the compat action bar view get one with an empty title; in all
			// others the action bar is removed.
			if (findViewById(R.id.actionbar_compat) != null) {
				Compatibility.get().setupActionBar(this, getString(R.string.empty));
			} else {
				Compatibility.get().removeActionBar(this);
			}

			// The fragment gets the whole extras bundle, with the article and any search result
			// set, and replace under a fixed tag keeps a single article fragment in the container.
			ArticleDialogFragment fragment = new ArticleDialogFragment();
			fragment.setArguments(getIntent().getExtras());

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.article_fragment, fragment, "com.velrotor.reader.article_fragment");
			transaction.commit();
		}
	}

	/**
	 * The activity result extra 31 is the value ArticlesActivity.onActivityResult checks before
	 * clearing its saved article; the article put here is null when no fragment is attached.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("com.velrotor.reader.article", getCurrentArticle());
		data.putExtra("com.velrotor.reader.activity.result", 31);

		setResult(10021, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnValue;

		// Returning true after finishing marks the key as handled, so the superclass never sees a
		// back release.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "Back key pressed");
			finishWithResult();
			returnValue = true;
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ArticleDialogFragment articleFragment = getArticleFragment();
		// Text sizes are saved only while an article fragment is attached.
		if(articleFragment != null) {
			outState.putFloatArray("com.velrotor.reader.text_size", sizes);
		}
	}
	
	@Override
	public void showArticle(Article article, GestureHelper.Swipe swipeDirection) {
		// Finishing first takes this instance off the stack, so the new ArticleActivity replaces
		// it instead of stacking on top of it.
		finish(); // remove this Activity from the stack

		// launch a new ArticleActivity
		Intent intent = new Intent(this, ArticleActivity.class);
		intent.putExtra("com.velrotor.reader.article", article);
		// The next article of a search is shown among the search's results too.
		intent.putExtra("com.velrotor.reader.search_result_set", getArticleFragment().getResultSet());
		startActivity(intent);
		// The slide animation follows the swipe: RIGHT slides left to right, LEFT slides right to
		// left, and any other direction keeps the default transition.
		switch (swipeDirection) {
		case RIGHT:
			overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
			break;
		case LEFT:
			overridePendingTransition(R.anim.slide_rigth_to_left_in, R.anim.slide_rigth_to_left_out);
			break;
		default: 
			break;
		}
		finish();
	}

	@Override
	ArchiveSearchResultSet getResultSet() {
		return null;
	}

	@Override
	public CatalogID getCatalogID() {
		// Requires an attached fragment that holds an article, unlike getCurrentArticle, which
		// tolerates a missing fragment.
		return getArticleFragment().getArticle().getCatalogID();
	}

	@Override
	public int getCurrentPageNumber() {
		return getArticleFragment().getArticle().getPage();
	}
	
	private Article getCurrentArticle() {
		Article article = null;
		ArticleDialogFragment fragment = getArticleFragment();
		if(fragment != null) {
			article = fragment.getArticle();
		} 

		return article;
	}
	
	/**
	 * CLEAR_TOP together with SINGLE_TOP reuses an ArticleActivity already on top instead of
	 * stacking another one, and afterStartAction is applied to the source once the start has been
	 * requested.
	 */
	public static void startArticleActivity(Activity source, Article article,
			int requestCode, ActivityUtility.ActivityAction afterStartAction) throws SecurityException{
		if(source instanceof ArticlesActivity) {
			Intent intent = new Intent(source, ArticleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("com.velrotor.reader.article", article);
			source.startActivityForResult(intent, requestCode);
			ActivityUtility.ActivityAction.fulfill(source, afterStartAction);
		} else {
			throw new SecurityException(source.getString(R.string.cant_start_article_activity));
		}
	}
	
	/**
	 * The search variant passes the result set along with the article and starts without
	 * requesting a result, so the finishWithResult result has no requester here.
	 */
	public static void startArticleActivity(Activity source, Article article,
			SearchResultSet set, ActivityUtility.ActivityAction afterStartAction) throws SecurityException{
		if(source instanceof SearchActivity) {
			Intent intent = new Intent(source, ArticleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("com.velrotor.reader.article", article);
			intent.putExtra("com.velrotor.reader.search_result_set", set);
			source.startActivity(intent);
			ActivityUtility.ActivityAction.fulfill(source, afterStartAction);
		} else {
			throw new SecurityException(source.getString(R.string.cant_start_article_activity));
		}
	}
}
