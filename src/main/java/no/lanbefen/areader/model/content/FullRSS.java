package no.lanbefen.areader.model.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.CacheManager;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import no.lanbefen.areader.model.content.parsers.FullRSSParser;

public class FullRSS implements Serializable, RSSListItem {

	/** Used for logging. */
	@SuppressWarnings("unused")
	private static final String TAG = FullRSS.class.toString();

	/** Do not change this value.
	 * When the serialized version changes, old objects are
	 * discarded. Make sure you know what you are doing.
	 */
	private static final long serialVersionUID = 3828475597435178623L;

	public static final String GUID_TAG = "guid";
	public static final String TITLE_TAG = "title";
	public static final String SUB_TITLE_TAG = "subtitle";
	public static final String CATEGORY_TAG = "category";
	public static final String SOURCE_TAG = "source";
	public static final String URL_TAG = "url";
	public static final String PUBLISHED_TAG = "published";

	private final String guid;
	private final String title;
	private final String subtitle;
	private final String category;
	private final String source;
	private final String url;
	private final String published;

	private final static int prime = 31;

	public FullRSS(String guid, String title, String subtitle, String category, String source, String url, String published) {
		this.guid = guid;
		this.title = title;
		this.subtitle = subtitle;
		this.category = category;
		this.source = source;
		this.url = url;
		this.published = published;
	}

	public String getGUID() {
		return guid;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getSubTitle() {
		return subtitle;
	}

	@Override
	public String getCategory() {
		return category;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getPublished() {
		return published;
	}

	@Override
	public String getPublishedTime() {
		final int tIndex = getPublished().indexOf(' ');
		return tIndex < 0 ? getPublished() : getPublished().substring(tIndex);
	}

	/**
	 * Returns the local name of this item's content, using the
	 * configured local content URL pattern.
	 */
	public String getLocalName(Context context) {
		return getLocalName(context.getString(R.string.local_url_full_rss_items_content));
	}

	public String getLocalName(String url) {
		final String id = getGUID();
		if (id != null && hasParentSegment(id)) {
			throw new IllegalArgumentException("Invalid GUID: " + id);
		}
		return String.format(url, id);
	}

	private static boolean hasParentSegment(String value) {
		for (String segment : value.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if(!(o instanceof RSSListItem))
			return false;
		else {
			RSSListItem other = (RSSListItem) o;

			if((published != null ? !published.equals(other.getPublished()) : other.getPublished() != null))
				return false;
			else if((title != null ? !title.equals(other.getTitle()) : other.getTitle() != null))
				return false;
			else if((url != null ? !url.equals(other.getUrl()) : other.getUrl() != null))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = title != null ? title.hashCode() : 0;
		result = prime * result + (url != null ? url.hashCode() : 0);
		result = prime * result + (published != null ? published.hashCode() : 0);

		return result;
	}

	/**
	 * Will throw a InvalidConfigurationException if the RSS Feed is not
	 * turned on.
	 */
	public static FullRSSParser getFullRSSItems(Context context, String url) throws IOException {
		if (!context.getResources().getBoolean(R.bool.full_rss_enabled)) {
			throw new InvalidConfigurationException(context.getString(R.string.full_rss_not_correctly_set_up));
		}

		FullRSS.initDownloadFullRssItems(context, url);
		return FullRSS.loadFullRSSItems(context, url);
	}

	/**
	 * Downloads the RSS items if the feed is turned on, the network is
	 * available and the local copy is outdated or the last download failed.
	 */
	public static void initDownloadFullRssItems(Context context, String url) throws IOException {

		if (!context.getResources().getBoolean(R.bool.full_rss_enabled)) {
			return;
		}

		if(!"".equals(url)) {

			String xmlFileNameSuffix = xmlFileNameSuffix(context);

			// Check the time of the last download.
			long lastUpdate = ReaderPreferenceUtilities.getPreferencesLong(context, "com.velrotor.reader.full_rss_xml_last_downloaded_key" + xmlFileNameSuffix);
			final long reDownloadPeriod = context.getResources().getInteger(R.integer.full_rss_xml_re_download_period);
			if (NetworksUtility.isNetworkAvailable(context)
					&& (lastUpdate < System.currentTimeMillis() - reDownloadPeriod || !ReaderPreferenceUtilities.getPreferenceBoolean(context,
							"com.velrotor.reader.rss.full_rss_last_downloaded_state"))) {
				FullRSS.downloadFullRSSItems(context, url);
			}
		}
	}

	/**
	 * Will download the RSS items
	 * @param context the context
	 * @param url the URL
	 * @throws IOException
	 */
	private static void downloadFullRSSItems(Context context, String url) throws IOException {
		final InputStream is = URLHelper.getInputStream(getFullRSSUrl(context, url));
		final String suffix = xmlFileNameSuffix(context);
		final String name = context.getString(R.string.local_url_full_rss_xml, suffix );

		final Storage storage = Storage.getStorage(context);

		// Delete prior to store
		storage.deleteFile(name);

		// Store the file locally
		storage.writeFile(is, name);

		// Write that we last updated this file at this point.
		ReaderPreferenceUtilities.setPreferenceValue(context,
				"com.velrotor.reader.full_rss_xml_last_downloaded_key" + suffix, System.currentTimeMillis());
	}

	/**
	 * Loads the RSS items from the local file, downloading and storing
	 * it first if it does not exist.
	 */
	public static FullRSSParser loadFullRSSItems(Context context, String url) throws IOException {
		final String localUrl = context.getString(R.string.local_url_full_rss_xml, xmlFileNameSuffix(context));
		final Storage storage = Storage.getStorage(context);

		InputStream is = null;
		final boolean debug = context.getResources().getBoolean(R.bool.debug);

		if (storage.doesFileExists(localUrl)) {
			is = storage.loadFile(localUrl, debug);

		}
		else {
			is = storage.writeFileAndLoad(getFullRSSUrl(context, url), localUrl, debug);
		}

		return new FullRSSParser(is, context);
	}

	/**
	 * Return the URL for the FullRSS feed
	 * @param context the context
	 * @param url the URL pattern
	 * @return the URL
	 */
	private static String getFullRSSUrl(Context context, String url) {

		final String deviceId = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");
		final Screen.ScreenTypes screenType = Screen.getScreenSize(context.getResources());
		final SharedPreferences preferences = context.getSharedPreferences("user_preferences", 0);
		final String username = preferences.getString("user_email", "");
		final String password = preferences.getString("user_password", "");

		return String.format(url, deviceId, screenType.getName(), Uri.encode(username), Uri.encode(password));
	}

	/**
	 * Returns a suffix for the XML file name.
	 * @param context the context
	 * @return a suffix
	 */
	private static String xmlFileNameSuffix(Context context ) {
		final SharedPreferences preferences = context.getSharedPreferences("user_preferences", 0);
		final String username = preferences.getString("user_email", "");
		final String password = preferences.getString("user_password", "");
		final String suffix;
		if( username!=null && password!=null && username.length()>0 && password.length() > 0){
			suffix = StringHelper.md5(username);
		}
		else {
			suffix = "";
		}
		return suffix;
	}


	public static void downloadAndCleanupFullRSSContent(Context context, List<FullRSS> items) throws IOException {
		final CacheManager cacheManager = new CacheManager(context, "fullRSSCache.data");
		final long now = System.currentTimeMillis() - 1;

		// Storage manager
		final Storage storage = Storage.getStorage(context);

		final String localURL = context.getString(R.string.local_url_full_rss_items_content);

		// Write the resources, to this new place
		for (FullRSS fullRSS : items) {
			final String name = fullRSS.getLocalName(localURL);

			final InputStream is = URLHelper.getInputStream(fullRSS.source);
			storage.writeFile(is, name);
			cacheManager.update(name, now);
		}

		// Remove all resources older than then
		List<String> urlsToRemove = cacheManager.getUrlsOlder(now);
		for (String urlToRemove : urlsToRemove) {
			storage.deleteFile(urlToRemove);
			cacheManager.remove(urlToRemove);
		}

		cacheManager.store();

	}

	public static void downloadFullRSSContent(Context context, FullRSS fullRSS) throws IOException {
		// Storage manager
		final Storage storage = Storage.getStorage(context);

		final String localURL = context.getString(R.string.local_url_full_rss_items_content);

		final String name = fullRSS.getLocalName(localURL);

		final InputStream is = URLHelper.getInputStream(fullRSS.source);
		storage.writeFile(is, name);

	}

	public static void cleanupFullRSSContent(Context context, List<FullRSS> keep) throws IOException {
		final CacheManager cacheManager = new CacheManager(context, "fullRSSCache.data");
		final long now = System.currentTimeMillis() - 1;

		// Storage manager
		final Storage storage = Storage.getStorage(context);

		final String localURL = context.getString(R.string.local_url_full_rss_items_content);

		for (FullRSS fullRSS : keep) {
			final String name = fullRSS.getLocalName(localURL);
			cacheManager.update(name, now);
		}

		// Remove all resources older than then
		List<String> urlsToRemove = cacheManager.getUrlsOlder(now);
		for (String urlToRemove : urlsToRemove) {
			storage.deleteFile(urlToRemove);
			cacheManager.remove(urlToRemove);
		}

		cacheManager.store();
	}
}
