/*
 * Shows a splash screen while background threads upgrade the database, show a stored ad image,
 * download catalog data and report errors, then forwards to either the library or the main
 * activity. The threads coordinate only through the volatile fields: the upgrade thread clears
 * upgradingDatabase, which the image and download threads poll before touching the database. The
 * download thread clears doingWork or haveNetwork. The splash thread counts waited up to
 * splash_time, then reads those flags to pick the next screen. Deep-link targets and a push
 * message read from the launching intent are passed on to the main activity.
 */
package no.lanbefen.areader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import no.lanbefen.areader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import no.lanbefen.areader.model.content.RSSItem;
import com.velrotor.reader.model.content.parsers.RegionItem;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.database.DBOpenHelper;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.UDID;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Show a splash screen while the user waits for checks to be performed
 * 
 */
public class SplashScreenActivity extends Activity {
	/**
	 * Class.toString() prefixes the full class name with "class ", and that whole string is the
	 * log tag.
	 */
	private final static String TAG = SplashScreenActivity.class.toString();
	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Timer thread that ends the splash; onStart starts it and onDestroy interrupts it.
	 */
	private Thread splashThread;
	/**
	 * Stays true until DownloadAvailableData finishes its first download block, or until no
	 * network is found at start; if still true when the splash time runs out, the splash thread
	 * treats the network as unavailable.
	 */
	private volatile boolean doingWork = true;
	/**
	 * Cleared on no connectivity, on a download IOException, or on timeout; it decides between the
	 * library and the main activity.
	 */
	private volatile boolean haveNetwork = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here may
	 * touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Milliseconds the splash thread has counted; saved in instance state so a recreated activity
	 * continues the count instead of restarting it.
	 */
	private volatile int waited = 0;
	/**
	 * True until the upgrade thread returns from getDatabaseHelper; other threads spin on it
	 * before reading the database.
	 */
	private volatile boolean upgradingDatabase = true;

	/**
	 * Deep-link path segments and push message, forwarded as extras in startNextActivity.
	 */
	private String uriTargetProvisional = null;
	private String uriTargetPage = null;
	private String pushNotificationMessage = null;

	/**
	 * We are using threads for all of the checks while trying to spend little
	 * time on GUI as possible.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Started first because the image thread and the download thread both block in
		// waitForDatabaseUpgrade until this clears upgradingDatabase.
		upgradeDatabase();
		Thread splashImageThread = new Thread(new ChangeSplashScreenImage(this));
		splashImageThread.start();

		String senderId = getString(R.string.google_cloud_messaging_app_sender_id);

		// With no connection both flags are cleared, so once splash_time elapses the library is
		// opened unless the app is single catalog.
		if (!NetworksUtility.isNetworkAvailable(this.getApplicationContext())) {
			Log.d(TAG, getString(R.string.no_network));
			haveNetwork = false;
			doingWork = false;
		}

		GoogleAnalyticsUtilities.setupTracker(getApplicationContext());
		GoogleAnalyticsUtilities.getTracker().startSession();
		
		// Registration is skipped when the sender id resource is empty; an empty registration id
		// means none is stored yet, so one is requested.
		if (!"".equals(senderId)) {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				GCMRegistrar.register(this, senderId);
			} else {
				Log.v(TAG, getString(R.string.log_verbose_already_registered));
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Integer number_of_downloads = prefs.getInt("number_of_downloads", 0);
		// A stored value of zero is read as a first start, and the warning threshold is seeded
		// from the integer resource.
		if (number_of_downloads == 0) {
			// first start: set the number of downloads before a warning is shown
			SharedPreferences.Editor edit = prefs.edit();
			Integer res_number_of_downloads = getApplicationContext().getResources().getInteger(R.integer.number_of_downloads_before_warning);
			edit.putInt("number_of_downloads", res_number_of_downloads);
			edit.commit();
		}

		// Runs before onStart starts the splash thread, so a restored waited value is in place
		// before counting begins.
		handleIntent(getIntent(), savedInstanceState);
		// Must follow the network check, since checkPreferences reads haveNetwork.
		checkPreferences();

		new AutoDownloadReceiver(this);

		Thread haveDataThread = new Thread(new DownloadAvailableData());
		haveDataThread.start();
	}

	private void upgradeDatabase() {
		Thread upgradeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper.getDatabaseHelper(getApplicationContext());
				upgradingDatabase = false;
			}
		});
		upgradeThread.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart can run again after onStop; reusing a live thread keeps two timers from
		// advancing waited together.
		if (splashThread == null || !splashThread.isAlive()) {
			splashThread = new Thread(new SplashTread());
			splashThread.start();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.velrotor.reader.WAIT_TIME", waited);
	}

	/**
	 * Make sure we don't get hung up on the splash screen
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Interrupting wakes Thread.sleep in SplashTread with InterruptedException, so the thread
		// returns without starting another activity.
		splashThread.interrupt();
	}

	/**
	 * Prevent temptation - drop all the touch events
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		// Returning true marks every touch as consumed.
		return true;
	}

	/**
	 * Process intents and save instance state before kicking off the threads
	 * that do all the hard work in the background.
	 * 
	 * @param intent
	 * @param state
	 */
	private void handleIntent(Intent intent, Bundle state) {
		waited = ActivityUtility.get(intent, state, "com.velrotor.reader.WAIT_TIME", waited);

		if (intent != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();

				String uriHost = getResources().getString(R.string.uri_host);
				// Only URIs whose host matches uri_host are parsed; for example a path "/abc/5"
				// gives provisional "abc" and page "5", and a path with one segment leaves the
				// page null.
				if (uriHost.equals(uri.getHost())) {
					List<String> pathComponents = uri.getPathSegments();
					if (pathComponents.size() > 0) {
						uriTargetProvisional = pathComponents.get(0);
					}
					if (pathComponents.size() > 1) {
						uriTargetPage = pathComponents.get(1);
					}
				}
			}
			// Extras are read for any action, so a push message arrives whether or not the intent
			// is a view.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				pushNotificationMessage = extras.getString("com.velrotor.reader.push_notification_message");
			}
		}
	}

	/**
	 * Holds the activity through a SoftReference; if it has been collected before run, no image is
	 * loaded.
	 */
	private static class ChangeSplashScreenImage implements Runnable {
		private final SoftReference<SplashScreenActivity> splashScreenActivitySoftReference;

		public ChangeSplashScreenImage(SplashScreenActivity activity) {
			this.splashScreenActivitySoftReference = new SoftReference<SplashScreenActivity>(activity);
		}

		@Override
		public void run() {
			SplashScreenActivity activity = this.splashScreenActivitySoftReference.get();
			if (activity != null) {
				activity.setSplashScreenImage();
			}
		}
	}

	/**
	 * Runs on a background thread; the impression is counted and reported only when a bitmap was
	 * actually loaded and posted.
	 */
	private void setSplashScreenImage() {
		Ad ad = getAdFromDatabase();

		if (ad != null) {
			AdSource adSource = ad.getTargetedAdSource(this.getApplicationContext());
			if (adSource != null) {
				Bitmap bitmap = getBitmapFromStorage(adSource);
				if (bitmap != null) {
					postSplashImage(bitmap);
					// The count is saved before reporting; reportAdsToServer resets it only on
					// success, so after two failed reports the third showing sends impressions=3.
					ad.increaseTimesShown();
					DatabaseHelper.getDatabaseHelper(this.getApplicationContext()).updateAd(ad);
					reportAdsToServer(this.getApplicationContext(), ad);
				}
			}
		}
	}

	private Ad getAdFromDatabase() {
		// Blocks until the upgrade thread finishes, so the ad query never runs against a database
		// mid-upgrade.
		waitForDatabaseUpgrade();
		DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this.getApplicationContext());
		Screen.ScreenTypes screenSize = Screen.getScreenSize(getResources());
		return Ad.getNextSplashToShow(databaseHelper, screenSize, this.getApplicationContext());
	}

	private void waitForDatabaseUpgrade() {
		int sleepTime = getResources().getInteger(R.integer.thread_sleep_normal);
		boolean debug = getResources().getBoolean(R.bool.debug);
		// Polls the volatile flag every thread_sleep_normal milliseconds rather than waiting on a
		// lock.
		while (upgradingDatabase) {
			ThreadUtilities.sleep(this.getApplicationContext(), TAG, debug, sleepTime);
		}
	}

	private void checkPreferences() {
		String udid = ReaderPreferenceUtilities.getPreferencesString(this, "preference_unique_id");
		// The unique id and swipe settings are created once, and only when a network was found at
		// start.
		if (haveNetwork && (udid == null || udid.length() == 0)) {
			createPreferenceSettings();
		}
	}

	private Bitmap getBitmapFromStorage(AdSource adSource) {
		Storage storage = Storage.getStorage(this.getApplicationContext());
		String filehandle = adSource.getLocalFilename(this.getApplicationContext());
		InputStream in = storage.writeFileAndLoad(adSource.getSource(), filehandle, getResources().getBoolean(R.bool.debug));
		SoftReference<Bitmap> bitmapSoftReference = BitmapHelper.loadBitmap(in);
		// The soft reference may already be cleared, giving null, which setSplashScreenImage
		// treats as no image.
		return bitmapSoftReference.get();
	}

	private void postSplashImage(final Bitmap bitmap) {
		final ImageView splashView = (ImageView) findViewById(R.id.splash);
		// The view is looked up on the calling thread, but setImageBitmap is posted so the view is
		// changed only on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				splashView.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * Generate and store the unique id and save the swipe settings and screen
	 * width scaled by the screen density
	 * 
	 * @return boolean Success or not
	 */
	private boolean createPreferenceSettings() {
		SharedPreferences sp = getSharedPreferences("reader_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		String preference_unique_id = UDID.getBestUDID(this.getApplicationContext());
		editor.putString("preference_unique_id", preference_unique_id);

		// Scales resource values designed for the screen_density baseline; for example densityDpi
		// 320 against a baseline of 160 gives 2.0, so a swipe_min_distance of 120 is stored as
		// 240.
		float density_scale = ((float) dm.densityDpi) / resources.getInteger(R.integer.screen_density);
		int swipe_min_distance_key = (int) (resources.getInteger(R.integer.swipe_min_distance) * density_scale);
		editor.putInt("swipe_min_distance_key", swipe_min_distance_key);
		int swipe_max_off_path_key = (int) (resources.getInteger(R.integer.swipe_max_off_path) * density_scale);
		editor.putInt("swipe_max_path_key", swipe_max_off_path_key);
		int swipe_threshold_velocity_key = (int) (resources.getInteger(R.integer.swipe_threshold_velocity) * density_scale);
		editor.putInt("swipe_threshold_velocity_key", swipe_threshold_velocity_key);

		// The smaller side is stored, so an 800x480 display gives 480 in either orientation.
		int screen_width_key = Math.min(dm.widthPixels, dm.heightPixels);
		editor.putInt("com.velrotor.reader.screen_width_key", screen_width_key);

		// The result is ignored by checkPreferences.
		return editor.commit();
	}

	private class SplashTread implements Runnable {
		@Override
		public void run() {
			int sleepTime = getResources().getInteger(R.integer.thread_sleep_normal);

			try {
				boolean hasShownToast = false;
				int splashTime = getResources().getInteger(R.integer.splash_time);
				// Runs until at least splash_time milliseconds have passed and the upgrade is
				// done; with splash_time 3000 and sleep 100 that is 30 passes if the upgrade
				// finished earlier.
				while (waited < splashTime || upgradingDatabase) {
					// The upgrade toast is shown at most once per thread.
					if (!hasShownToast && DBOpenHelper.isUpgrading()) {
						showUpgradingToast();
						hasShownToast = true;
					}
					// True only on the first pass from a zero count; a restored waited value skips
					// the spinner update.
					if (waited < sleepTime) {
						// first pass: show or hide the upgrade spinner
						setUpgradeProgress();
					}
					Thread.sleep(sleepTime);
					waited += sleepTime;
				}
				if (doingWork) {
					// Downloads still running when time is up count as no network, so
					// startNextActivity opens the library; the download thread keeps running
					// regardless.
					haveNetwork = false;
				}
			} catch (InterruptedException e) {
				// Ends without calling startNextActivity or finish.
				return; // Terminate this thread
			}
			startNextActivity();
		}

		private void startNextActivity() {
			// A single-catalog app always goes to the main activity, even without a network.
			if (!haveNetwork && !getResources().getBoolean(R.bool.single_catalog)) {
				LibraryActivity.startLibraryActivity(SplashScreenActivity.this, true);
			} else {
				// Stays null when there is neither a deep link nor a push message, and null is
				// passed on as is.
				Intent intent = null;
				if (uriTargetProvisional != null) {
					intent = new Intent();
					intent.putExtra("com.velrotor.reader.uri.target.provisional", uriTargetProvisional);
					if (uriTargetPage != null) {
						intent.putExtra("com.velrotor.reader.uri.target.page", uriTargetPage);
					}
				}
				if (pushNotificationMessage != null) {
					if (intent == null) {
						intent = new Intent();
					}
					intent.putExtra("com.velrotor.reader.push_notification_message", pushNotificationMessage);
				}
				ActivityUtility.startMainActivity(SplashScreenActivity.this, intent);
			}
			// Removes the splash from the back stack so Back does not return to it.
			finish();
		}

		private void setUpgradeProgress() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					View progress = findViewById(R.id.progress);
					// Reflects the upgrade state at the moment the runnable runs on the main
					// thread.
					if (DBOpenHelper.isUpgrading()) {
						progress.setVisibility(View.VISIBLE);
					} else {
						progress.setVisibility(View.GONE);
					}
				}
			});
		}

		private void showUpgradingToast() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.upgrading, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private class DownloadAvailableData implements Runnable {
		@Override
		public void run() {
			waitForDatabaseUpgrade();
			SharedPreferences sp = getSharedPreferences("reader_preferences", MODE_PRIVATE);

			// Failure here clears haveNetwork and returns before the RSS, ads and error reports
			// are attempted.
			try {
				// Download the regions when the region slider is used
				if (getApplication().getResources().getBoolean(R.bool.use_region_slider)) {
					RegionItem.downloadRegionItems(getApplication());
				}

				Provisional.downloadNewProvisionalsList(getApplication());
				
				if (getApplicationContext().getResources().getBoolean(R.bool.structure_edition_view_enabled)) {
					StructureParser.downloadStructure(getApplication());
				}

				// Cleared before the RSS and ad downloads, so the splash thread can move on while
				// the second block is still running.
				doingWork = false;
			} catch (IOException e) {
				haveNetwork = false;
				String source = StringHelper.getKioskSourceLog(SplashScreenActivity.this.getApplicationContext());
				Log.w(TAG, getString(R.string.log_error_opening_url, source));
				return;
			}

			try {
				RSSItem.downloadRSSItems(getApplicationContext());

				String url = getString(R.string.url_adssource);

				if (url != null && url.length() > 0) {
					String eas_uid = sp.getString("preference_eas_uid", null);
					String screen_size = Screen.getScreenSize(getResources()).getName();
					// url_adssource is used as a format string taking the screen size name and
					// then eas_uid; a missing eas_uid is formatted as "null".
					url = String.format(url, screen_size, eas_uid);
					AdUtility.fetchAds(url, getApplicationContext());
				}
				FullRSS.initDownloadFullRssItems(getApplicationContext(), getString(R.string.url_full_rss));
				reportToServer(SplashScreenActivity.this.getApplicationContext());
			} catch (IOException e) {
				haveNetwork = false;
				// For a single-catalog app a failure here still counts as network present and work
				// done.
				if (getResources().getBoolean(R.bool.single_catalog)) {
					haveNetwork = true;
					doingWork = false;
				} else {
					Log.w(TAG, getString(R.string.log_error_opening_url, getString(R.string.url_adssource), e));
				}
			}
		}
	}

	/**
	 * Report any exceptions to our report server
	 * 
	 * @param context
	 */
	private void reportToServer(Context context) {
		// Error reports are sent only over Wi-Fi.
		if (ConnectivityManager.TYPE_WIFI == NetworksUtility.getConnectionType(context)) {
			File path = context.getCacheDir();
			// The local_error string is appended directly to the cache directory path, so it must
			// begin with a separator to name a file inside it.
			String localpath = path.getAbsolutePath().concat(context.getString(R.string.local_error));
			String reportpath = context.getString(R.string.url_reporting);

			SharedPreferences preferences = context.getSharedPreferences("reader_preferences",
					Context.MODE_PRIVATE);
			String udid = preferences.getString("preference_unique_id", null);

			String app_version = context.getString(R.string.version);
			String generic_version = context.getString(R.string.generic_version);

			String report_format = context.getString(R.string.device_information, getPackageName(), app_version,
					generic_version, udid, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER,
					Build.MODEL, Build.TAGS);

			// For example package "a.b" and version "2" give "a.b.2".
			String filehandle = getPackageName() + "." + app_version;

			ReaderExceptionHandler.sendPendingMessages(localpath, reportpath, report_format, filehandle);
		}
	}

	/**
	 * Send ad data off to server.
	 * 
	 * @param context
	 * @param ad
	 */
	private void reportAdsToServer(Context context, Ad ad) {

		String tracking_url = ad.getTracking();

		int impressions = ad.getTimesShown();

		// The tracking URL is expected to already carry a query string; with a tracking value
		// ending in "?id=7" and three showings it becomes "?id=7&impressions=3".
		String url = tracking_url + "&impressions=" + impressions;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet(url);

		try {
			// A blocking request made on the image thread.
			httpClient.execute(httpRequest);
			ad.resetTimesShown();
			DatabaseHelper dbhelper = DatabaseHelper.getDatabaseHelper(context);
			dbhelper.updateAd(ad);
		} catch (IOException e) {
			if (getResources().getBoolean(R.bool.debug)) {
				Log.d(TAG, getString(R.string.log_debug_url, url), e);
			}
		} finally {
			// Runs whether the request succeeded or failed, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}

	}
}
