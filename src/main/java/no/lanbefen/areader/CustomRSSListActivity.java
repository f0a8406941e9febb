/*
 * Activity that shows a custom RSS list in FullRSSListFragment, plus static entry points that open
 * it. When an access check is requested, a background thread builds an authentication URL from
 * stored preferences, fetches and parses the reply, shows a toast for a "No access!" answer, and
 * opens the list only if the parser reports no error or the URL is empty. The view that triggered
 * the open is re-enabled afterwards through the activity's handler. The shown item lives in one
 * field that the launching intent, activity results and fragment callbacks all replace.
 */
package no.lanbefen.areader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;

import java.io.IOException;
import java.io.InputStream;

import no.lanbefen.areader.fragments.FullRSSListFragment;
import no.lanbefen.areader.fragments.RSSListFragmentCallBack;
import no.lanbefen.areader.model.content.FullRSS;
import no.lanbefen.areader.model.content.RSSListItem;

public class CustomRSSListActivity extends RechargeAbstractServerActivity implements RSSListFragmentCallBack 
{
	
	private static final String TAG = CustomRSSListActivity.class.toString();
	/**
	 * Item currently shown; the list fragment reads and replaces it through the
	 * RSSListFragmentCallBack methods.
	 */
	private RSSListItem rssListItem;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Null when the launching intent carries no item.
		this.rssListItem = (RSSListItem) getIntent().getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
		
		setContentView(com.velrotor.reader.R.layout.full_rss_list_layout);
		
		GoogleAnalyticsUtilities.setupTracker(getApplicationContext());

		Compatibility.get().setupActionBar(this, getString(R.string.custom_rss));
		ActivityUtility.addIndeterminateProgress(this);
		// The spinner starts visible and is turned off through setSpinnerState once the fragment
		// reports back.
		ActivityUtility.setProgressBarVisibility(this, true);
	}		

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// This activity already shows the custom list, so its own menu entry is disabled; the null
		// check allows menus that lack the entry.
		MenuItem customRSSMenuItem = menu.findItem(R.id.menu_custom_rss);
		
		if (customRSSMenuItem != null)
		{
			customRSSMenuItem.setEnabled(false);
		}

		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Home is handled only when the superclass did not consume the selection, and the method
		// reports the event as handled either way.
		if (!super.onMenuItemSelected(featureId, item)) {

			switch (item.getItemId()) {
			case android.R.id.home:
				ActivityUtility.startMainActivity(this, null);
				
			}
		}	
		return true;
	}

	@Override	
	public void onActivityResult(int requestCode, 
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) 
		{ 
		// 10011 is the request code FullRSSContentActivity is started with, so this receives the
		// item it hands back when shown in landscape; a cancelled result leaves the current item
		// unchanged.
		case 10011: 
		{ 
			if (Activity.RESULT_OK == resultCode)
			{
				this.rssListItem = (FullRSS) data.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
			}
			break; 
		}
		default:
			break;
		}
	}

	@Override
	public void setSpinnerState(boolean on) {	
		ActivityUtility.setProgressBarVisibility(this, on);				
	}
	
	public void onCategoryButtonClick(View view) {
		// Forwards the click to the list fragment declared in the layout.
		FullRSSListFragment fullRSSListFragment = (FullRSSListFragment) getSupportFragmentManager().findFragmentById( com.velrotor.reader.R.id.full_rss_list_fragment);
		fullRSSListFragment.onCategoryButtonClick(view);				
	}	
	
	@Override
	public void setRSSListItem(RSSListItem rssListItem) {
		this.rssListItem = rssListItem;	
	}
	
	@Override
	public RSSListItem getRSSListItem() {		
		return rssListItem;
	}			
	
	@Override
	public void updateShownItem(RSSListItem rssListItem) {
		// The item is stored before the fragment is told to refresh its list.
		this.rssListItem = rssListItem;
		FullRSSListFragment fullRSSListFragment = (FullRSSListFragment) getSupportFragmentManager().findFragmentById( com.velrotor.reader.R.id.full_rss_list_fragment);
		fullRSSListFragment.updateList();		
	}		

	@Override
	public void networkError() {
		Toast.makeText(this, com.velrotor.reader.R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
	}		
	
	public static void startFullRSSActivity(Activity currentActivity) {		
		// Opens directly, with no page URL, no view to re-enable and no access check.
		startFullRSSActivity(currentActivity, null, null, false);
	}
	
	public static void startFullRSSActivity(Activity currentActivity, View viewToEnableWhenDone, String pageUrl,
			boolean checkFullRSSAccess) 
	{
		if (checkFullRSSAccess) 
		{
			checkFullRSSAccessAndOpen(currentActivity, pageUrl, null, viewToEnableWhenDone);
		} else 
		{
			// The view can only be re-enabled for a RechargeAbstractServerActivity, since
			// enableView needs its handler.
			startActivity(currentActivity, pageUrl);
			if (currentActivity instanceof RechargeAbstractServerActivity) 
			{
				enableView((RechargeAbstractServerActivity)currentActivity, viewToEnableWhenDone);
			}
		}
	}
	
	public static void startFullRSSActivity(RechargeAbstractServerActivity currentActivity, View activator, RSSListItem rssListItem) 
	{		
		// Whether access is checked comes from a boolean resource, not from the caller.
		if (currentActivity.getApplicationContext().getResources().getBoolean(com.velrotor.reader.R.bool.should_check_fullrss_access)) 
		{			
			checkFullRSSAccessAndOpen(currentActivity, null, rssListItem, activator);
		} else 
		{
			startActivityWithRSSItem(currentActivity, null, rssListItem);
			enableView(currentActivity, activator);
		}
	}
	
	private static void enableView(final RechargeAbstractServerActivity currentActivity,
			final View viewToEnableWhenDone) 
	{
		if (viewToEnableWhenDone != null) 
		{
			// Posting to the handler lets this be called from the background check thread while
			// setEnabled still runs on the handler's thread.
			currentActivity.getHandler().post(new Runnable() 
			{
				@Override
				public void run() {	
					viewToEnableWhenDone.setEnabled(true);				
				}
			});
		}
	}
	
	private static void checkFullRSSAccessAndOpen(final Activity currentActivity,
			final String pageUrl, final RSSListItem rssListItem, final View viewToEnableWhenDone) 
	{		
		// The network request and parsing run on a new thread so the caller's thread is not
		// blocked.
		new Thread(new Runnable() {

			public void run() 
			{			
				RechargeAbstractServerActivity currentServerActivity = null;			
				if (currentActivity instanceof RechargeAbstractServerActivity) 
				{
					currentServerActivity = (RechargeAbstractServerActivity) currentActivity;
				} 
				boolean authenticated = false;
				try 
				{
					final Context context = currentActivity.getApplicationContext();
					String authenticateURL = createAuthenticateURL(currentActivity, context);				
					// An empty URL means no check is made and the list opens.
					if (StringHelper.isStringNonEmpty(authenticateURL)) 
					{					
						InputStream inputStream = loadInputStream(context, authenticateURL);	
						AuthenticateParser parser = loadAuthenticateParser(context, authenticateURL, inputStream);
						if (currentServerActivity != null) 
						{
							// The message toast needs a RechargeAbstractServerActivity; other
							// activities get no message but still follow the access result.
							showFullRSSMessage(currentServerActivity, parser);
						}						
						// Any non-null error string blocks opening, not only the one that produces
						// a toast.
						if (parser.getError() == null) 
						{						
							authenticated = true;
						} else 
						{
							authenticated = false;
						}											
					} else 
					{
						authenticated = true;
					}				
				} catch (IOException ioe) 
				{
					// A failed fetch or parse shows the error toast on the UI thread and leaves
					// authenticated false, so nothing opens.
					currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(currentActivity, com.velrotor.reader.R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
						}
					});
				}	
				if (authenticated) 
				{
					startFullRSSActivity(currentActivity, pageUrl, rssListItem);
				}
				// Runs whether or not access was granted, so the triggering view is re-enabled
				// after every check.
				if (currentServerActivity != null) 
				{
					enableView(currentServerActivity, viewToEnableWhenDone);
				}
			}

		}).start();
	}
	
	private static void showFullRSSMessage(RechargeAbstractServerActivity currentServerActivity, AuthenticateParser parser) 
	{
		String message;
		// An empty server message falls back to the limited-content resource string.
		if (!"".equals(parser.getMessage())) 
		{
			message = parser.getMessage();
		} else 
		{
			message = currentServerActivity.getApplicationContext().getResources().getString(com.velrotor.reader.R.string.limited_rss_content);
		}		
		// Only the exact error text "No access!" shows a toast.
		if ("No access!".equals(parser.getError())) 
		{
			currentServerActivity.runOnUiThread(new UIHelper.DisplayToast(currentServerActivity, message, Toast.LENGTH_SHORT));
		}
	}
	
	private static AuthenticateParser loadAuthenticateParser(final Context context, String authenticateURL, InputStream inputStream) throws IOException {
		AuthenticateParser parser;
		try 
		{
			parser = new AuthenticateParser(inputStream);
		} catch (IOException ioe) 
		{
			if (context.getResources().getBoolean(com.velrotor.reader.R.bool.debug)) 
			{
				Log.d(TAG, context.getString(com.velrotor.reader.R.string.log_debug_url, authenticateURL));
			}
			// The URL is logged only when the debug resource is set, then the exception is
			// rethrown so the thread's catch shows the error toast.
			throw ioe;
		}
		return parser;
	}

	private static InputStream loadInputStream(final Context context,
			String authenticateURL) throws IOException {
		InputStream inputStream;
		try 
		{
			inputStream = URLHelper.getInputStream(authenticateURL);
		} catch (IOException ioe) 
		{
			if (context.getResources().getBoolean(com.velrotor.reader.R.bool.debug)) 
			{
				Log.d(TAG, context.getString(com.velrotor.reader.R.string.log_debug_url, authenticateURL));
			}
			// Same debug logging and rethrow as loadAuthenticateParser, for failures while opening
			// the connection.
			throw ioe;
		}
		return inputStream;
	}

	private static String createAuthenticateURL(final Activity currentActivity, final Context context) 
	{
		SharedPreferences userSettings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
		String email = userSettings.getString("user_email", "");  
		String password = userSettings.getString("user_password", "");	
		SharedPreferences preferences = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);		
		String udid = preferences.getString("preference_unique_id", null);		
		String osVersion = Build.VERSION.RELEASE;
		String tabletName = Screen.getScreenSize(context.getResources()).getName();
		String platform = "Android";
		String baseUrl = context.getString(com.velrotor.reader.R.string.url_rss_authenticate);
		// The format placeholders are filled in order with the encoded email, encoded password,
		// unique id, OS release, screen size name and platform; a missing unique id is formatted
		// as the text "null".
		return String.format(baseUrl, Uri.encode(email), Uri.encode(password), udid, osVersion, tabletName, platform);
	}		
	
	private static void startFullRSSActivity(final Activity currentActivity,
			final String pageUrl, final RSSListItem rssListItem) 
	{
		// With an item the item extra is added; otherwise only the page URL is passed.
		if (rssListItem != null) 
		{
			startActivityWithRSSItem(currentActivity, pageUrl, rssListItem);
		} else 
		{
			startActivity(currentActivity, pageUrl);
		}		
	}

	private static void startActivity(Activity currentActivity, String pageUrl) {
		startActivityWithRSSItem(currentActivity, pageUrl, null);
	}
	
	private static void startActivityWithRSSItem(Activity currentActivity, String pageUrl, RSSListItem rssListItem) {		
		Intent intent = new Intent(currentActivity, CustomRSSListActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an instance already in the task, clearing the
		// activities above it, instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				
		if (rssListItem != null) {
			intent.putExtra("com.velrotor.reader.fragments.rss_list_item", rssListItem);
		}
		if (pageUrl != null) {
			intent.putExtra("com.velrotor.reader.url", pageUrl);			
		}
		currentActivity.startActivity(intent);
	}
	
	public static void start(Activity currentActivity, Intent fullRSSListIntent) {		
		// Opens the list without an access check.
		startFullRSSActivity(currentActivity);
	}
}
