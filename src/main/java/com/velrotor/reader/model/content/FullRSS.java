/*
 * Holds one full-RSS item (guid, title, category, source, url, published) and the static helpers
 * that fetch, cache and clean up the feed XML and the per-item content. getFullRSSItems checks the
 * enabled flag, lets initDownloadFullRssItems refresh the local feed XML when its stored timestamp
 * has expired, and then has loadFullRSSItems parse the local copy. The local XML file name and the
 * timestamp preference key both carry a suffix from xmlFileNameSuffix, so when both an email and a
 * password are stored the user gets a separate copy. Per-item content is written under
 * getLocalName, and a CacheManager file records when each copy was last listed so that items
 * missing from a later list get deleted.
 */
package com.velrotor.reader.model.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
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

public class FullRSS implements Serializable, RSSListItem {
    private static final long serialVersionUID = 3828475597435178623L;
    private static final String TAG = FullRSS.class.toString();

    public static final String GUID_TAG = "guid";
    public static final String TITLE_TAG = "title";
    public static final String URL_TAG = "url";
    public static final String SOURCE_TAG = "source";
    public static final String PUBLISHED_TAG = "published";
    public static final String CATEGORY_TAG = "category";

    /**
     * Multiplier used by hashCode to combine the title, url and published hashes.
     */
    private static final int PRIME = 31;

    private final String guid;
    private final String title;
    private final String category;
    private final String source;
    private final String url;
    private final String published;

    public FullRSS(String guid, String title, String category, String source, String url, String published) {
        this.guid = guid;
        this.title = title;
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
        // Returns the published text from its first space onward, and the leading space is kept;
        // for example "X 12:30" gives " 12:30", and text without a space is returned whole.
        int spaceIndex = getPublished().indexOf(' ');
        return spaceIndex < 0 ? getPublished() : getPublished().substring(spaceIndex);
    }

    public String getLocalName(Context context) {
        // Resolves the content file name pattern from resources and delegates to the String
        // overload.
        return getLocalName(context.getString(R.string.local_url_full_rss_items_content));
    }

    public String getLocalName(String localURL) {
        // The result is used as a storage file name, so a guid with a ".." segment is refused;
        // "a/../b" throws, while "a..b" passes because the segment must be exactly "..".
        String localGuid = getGUID();
        if (localGuid != null && hasParentSegment(localGuid)) {
            throw new IllegalArgumentException("Invalid guid for local name: " + localGuid);
        }
        // localURL is a format pattern, and the guid fills its placeholder.
        return String.format(localURL, localGuid);
    }

    private static boolean hasParentSegment(String name) {
        // Splits on both forward slash and backslash, so either separator marks a segment.
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    // accept all fullRSSItems with the same title,url and published as equal
    @Override
    public boolean equals(Object other) {
        // Any RSSListItem can compare equal, not only a FullRSS, because the other side is read
        // through its getters; published, title and url are checked in that order, each null-safe,
        // and the first mismatch stops the check.
        boolean e = this == other || other instanceof RSSListItem && (this.published != null ? this.published.equals(((RSSListItem) other).getPublished()) : ((RSSListItem) other).getPublished() == null);
        if (e) {
            e = this.title != null ? this.title.equals(((RSSListItem) other).getTitle()) : ((RSSListItem) other).getTitle() == null;
            if (e) {
                e = this.url != null ? this.url.equals(((RSSListItem) other).getUrl()) : ((RSSListItem) other).getUrl() == null;
            }
        }

        return e;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with null counting as 0; for example a null title,
        // url "a" (hash 97) and a null published give 0*31+97=97, then 97*31+0=3007.
        int hashcode = this.title != null ? this.title.hashCode() : 0;
        hashcode = PRIME * hashcode + (this.url != null ? this.url.hashCode() : 0);
        hashcode = PRIME * hashcode + (this.published != null ? this.published.hashCode() : 0);

        return hashcode;
    }

    public static FullRSSParser getFullRSSItems(Context context, String url) throws IOException {
        Resources resources = context.getResources();
        // Fails before any network or storage access when the feature is switched off in
        // resources.
        if (!resources.getBoolean(R.bool.full_rss_enabled)) {
            throw new InvalidConfigurationException(context.getString(R.string.full_rss_not_correctly_set_up));
        }

        // The download step may be skipped, but the load below always runs and reads or creates
        // the local file.
        initDownloadFullRssItems(context, url);

        return loadFullRSSItems(context, url);
    }

    public static void initDownloadFullRssItems(Context context, String url) throws IOException {
        Resources resources = context.getResources();
        if (resources.getBoolean(R.bool.full_rss_enabled) && !"".equals(url)) {
            String fileNameSuffix = xmlFileNameSuffix(context);

            // The key carries the per-user suffix, so each user's copy has its own last-download
            // time.
            String lastDownloadedPreferenceKey = "com.velrotor.reader.full_rss_xml_last_downloaded_key" + fileNameSuffix;
            long lastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, lastDownloadedPreferenceKey);

            // The period is in milliseconds, to match System.currentTimeMillis.
            long redownloadPeriod = context.getResources().getInteger(R.integer.full_rss_xml_re_download_period);

            // A download needs a network and either an expired timestamp or a false value for the
            // stored download-state flag.
            if (NetworksUtility.isNetworkAvailable(context) && (lastDownloadTime < (System.currentTimeMillis() - redownloadPeriod) || !ReaderPreferenceUtilities.getPreferenceBoolean(context, "com.velrotor.reader.rss.full_rss_last_downloaded_state"))) {
                downloadFullRSSItems(context, url);
            }
        }
    }

    private static void downloadFullRSSItems(Context context, String url) throws IOException {
        String rssUrl = getFullRSSUrl(context, url);

        // The remote URL is built from the url pattern and the stored user data by getFullRSSUrl.
        InputStream rssInputStream = URLHelper.getInputStream(rssUrl);

        String fileNameSuffix = xmlFileNameSuffix(context);
        String localRSSFileName = context.getString(R.string.local_url_full_rss_xml, fileNameSuffix);

        Storage storage = Storage.getStorage(context);
        // Removes the previous copy and then writes the new stream under the same name.
        storage.deleteFile(localRSSFileName);
        storage.writeFile(rssInputStream, localRSSFileName);

        String lastDownloadedPreferenceKey = "com.velrotor.reader.full_rss_xml_last_downloaded_key" + fileNameSuffix;
        // The timestamp is stored only after the write returns, so a download that throws leaves
        // it unchanged and the next call tries again.
        ReaderPreferenceUtilities.setPreferenceValue(context, lastDownloadedPreferenceKey, System.currentTimeMillis());
    }

    public static FullRSSParser loadFullRSSItems(Context context, String url) throws IOException {
        String localRSSFileName = context.getString(R.string.local_url_full_rss_xml, xmlFileNameSuffix(context));
        InputStream fullRSSInputStream;
        Storage storage = Storage.getStorage(context);
        boolean debug = context.getResources().getBoolean(R.bool.debug);
        // When no local copy exists, writeFileAndLoad fetches it and reads it in one step, without
        // updating the last-download timestamp.
        boolean load = storage.doesFileExists(localRSSFileName);
        if (load) {
            fullRSSInputStream = storage.<InputStream> loadFile(localRSSFileName, debug);
        } else {
            String szRssURL = getFullRSSUrl(context, url);
            fullRSSInputStream = storage.<InputStream> writeFileAndLoad(szRssURL, localRSSFileName, debug);
        }

        return new FullRSSParser(fullRSSInputStream, context);
    }

    private static String getFullRSSUrl(Context context, String url) {
        // RSS url
        String unique_id = ReaderPreferenceUtilities.getPreferencesString(context, "preference_unique_id");

        Screen.ScreenTypes screenSize = Screen.getScreenSize(context.getResources());

        // user_preferences data
        SharedPreferences prefs = context.getSharedPreferences("user_preferences", 0);
        String prefEmail = prefs.getString("user_email", "");
        String prefPwd = prefs.getString("user_password", "");

        return String.format(url, unique_id, screenSize.getName(), Uri.encode(prefEmail), Uri.encode(prefPwd));
    }

    private static String xmlFileNameSuffix(Context context) {

        // user_preferences data
        SharedPreferences prefs = context.getSharedPreferences("user_preferences", 0);
        String prefEmail = prefs.getString("user_email", "");
        String prefPwd = prefs.getString("user_password", "");

        String u = "";
        // The suffix stays empty unless both email and password are non-empty, and only the
        // email's md5 is used; an email with an empty password therefore shares the unsuffixed
        // file.
        if (prefEmail != null && prefPwd != null) {
            if (prefEmail.length() > 0 && prefPwd.length() > 0) {
                u = StringHelper.md5(prefEmail);
            }
        }

        return u;
    }

    public static void downloadAndCleanupFullRSSContent(Context context, List<FullRSS> fullRSSItems) throws IOException {
        // The cache state is kept in "fullRSSCache.data" and maps each local content name to the
        // time it was last stamped.
        CacheManager cacheManager = new CacheManager(context, "fullRSSCache.data");
        // Every item in the list is stamped with this one value, and the entries that getUrlsOlder
        // reports as older than it are deleted from storage and dropped from the cache.
        long downloadTime = System.currentTimeMillis() - 1;

        Storage storage = Storage.getStorage(context);
        String szLocalURLFullRSSItem = context.getString(R.string.local_url_full_rss_items_content);
        for (FullRSS fullRSSItem : fullRSSItems) {
            String szLocalURLContent = fullRSSItem.getLocalName(szLocalURLFullRSSItem);
            // Content is fetched from the item's source field, not from its url.
            InputStream inputStream = URLHelper.getInputStream(fullRSSItem.source);
            // If a fetch or write throws, the loop stops and store is never reached, so the cache
            // file keeps its previous state.
            storage.writeFile(inputStream, szLocalURLContent);
            cacheManager.update(szLocalURLContent, downloadTime);
        }

        List<String> oldIds = cacheManager.getUrlsOlder(downloadTime);
        for (String szOldId : oldIds) {
            storage.deleteFile(szOldId);
            cacheManager.remove(szOldId);
        }

        // Persists the updated stamps and removals to the cache file.
        cacheManager.store();
    }

    /**
     * Downloads a single item's content without touching the cache, so its file is only protected
     * from deletion once cleanupFullRSSContent or downloadAndCleanupFullRSSContent stamps it.
     */
    public static void downloadFullRSSContent(Context context, FullRSS fullRssItem) throws IOException {
        Storage storage = Storage.getStorage(context);
        String szLocalURLFullRSSItem = context.getString(R.string.local_url_full_rss_items_content);
        String szLocalURLContent = fullRssItem.getLocalName(szLocalURLFullRSSItem);
        InputStream inputStream = URLHelper.getInputStream(fullRssItem.source);
        storage.writeFile(inputStream, szLocalURLContent);
    }

    /**
     * Does the cache bookkeeping of downloadAndCleanupFullRSSContent without downloading: it
     * restamps the listed items and deletes the entries reported as older.
     */
    public static void cleanupFullRSSContent(Context context, List<FullRSS> fullRSSItems) throws IOException {
        CacheManager cacheManager = new CacheManager(context, "fullRSSCache.data");
        long downloadTime = System.currentTimeMillis() - 1;

        Storage storage = Storage.getStorage(context);
        String szLocalURLFullRSSItem = context.getString(R.string.local_url_full_rss_items_content);
        for (FullRSS fullRSSItem : fullRSSItems) {
            cacheManager.update(fullRSSItem.getLocalName(szLocalURLFullRSSItem), downloadTime);
        }

        List<String> oldIds = cacheManager.getUrlsOlder(downloadTime);
        for (String szOldId : oldIds) {
            storage.deleteFile(szOldId);
            cacheManager.remove(szOldId);
        }

        cacheManager.store();
    }
}
