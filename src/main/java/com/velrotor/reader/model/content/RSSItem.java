/*
 * Represents one RSS entry as immutable title, url and published text, and provides the static
 * entry point that returns the feed from a private local file. When the stored download time is
 * older than a configured period, the file is first overwritten from the feed URL by
 * downloadRSSItems. getRSSItems always finishes with loadRSSItems, which parses the file with
 * RSSParser and stamps the current time only when items were found. Equality and hashing use all
 * three fields.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.parsers.RSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RSSItem implements RSSListItem {

    public static final String TITLE = "title";
    private final String title;
    public static final String URL = "url";
    private final String url;
    public static final String PUBLISHED = "published";
    private final String published;

    private static final String TAG = RSSItem.class.toString();

    public RSSItem(final String title, final String url, final String published) {
        this.title = title;
        this.url = url;
        this.published = published;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPublished() {
        return published;
    }

    @Override
    public String getPublishedTime() {
        // Everything from the first space onward is returned, space included, so "day 10:30" gives
        // " 10:30"; with no space, or a space at index 0, the result is empty.
        int space = getPublished().indexOf(' ');

        return space > 0 ? getPublished().substring(space) : "";
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(final Object o) {
        // Any RSSListItem is accepted, not only RSSItem; published, title and url are compared in
        // that order, and a null field matches only a null value.
        boolean result = this == o;

        if (!result) {
            if(o instanceof RSSListItem) {
                final RSSListItem item = (RSSListItem) o;

                result = published != null ? published.equals(item.getPublished()) : item.getPublished() == null;
                if (result) {
                    result = title != null ? title.equals(item.getTitle()) : item.getTitle() == null;
                    if (result) {
                        result = url != null ? url.equals(item.getUrl()) : item.getUrl() == null;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiply-by-31 scheme, counting
        // null as 0.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (published != null ? published.hashCode() : 0);
        return result;
    }

    public static List<RSSItem> getRSSItems(final Context context) throws IOException {

        long lastDownloaded = ReaderPreferenceUtilities.getPreferencesLong(context, "com.velrotor.reader.rss_xml_last_downloaded_key");
        int interval = context.getResources().getInteger(R.integer.rss_xml_re_download_period);

        // Both sides are milliseconds: with now at 10,000,000, an interval of 3,600,000 and a
        // stored time of 5,000,000, 5,000,000 < 6,400,000 so the feed is downloaded again.
        if (lastDownloaded < (System.currentTimeMillis() - interval) ) {
            downloadRSSItems(context);
            // When the new file holds no items the timestamp is not renewed, so the next call
            // downloads again.
            return loadRSSItems(context);
        }
        // loadRSSItems stamps the current time whenever the file has items, so the write below
        // must come after it to put the earlier value back.
        List<RSSItem> items = loadRSSItems(context);
        // No download took place, so the stored download time is kept as it was.
        ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss_xml_last_downloaded_key", lastDownloaded);
        return items;
    }

    /**
     * Download RSS xml and store it as a file on the device
     * @param context
     * @throws IOException
     */
    public static void downloadRSSItems(Context context) throws IOException {
        String url = context.getString(R.string.url_rss);
        // With a null or empty feed URL nothing is written and the caller reads whatever file is
        // already stored.
        if (url != null && url.length() !=0) {
            InputStream is = URLHelper.getInputStream(url);
            String localFilename = context.getString(R.string.local_url_rss_xml);
            // MODE_PRIVATE replaces any earlier file contents with the new download.
            FileOutputStream fileOutputStream = context.openFileOutput(localFilename, Context.MODE_PRIVATE);
            StreamHandling.writeData(context, fileOutputStream, is);
        }
    }

    /**
     * Get the local RSS xml file and parse the content
     * @param context
     * @return list of RSS items
     * @throws IOException
     */
    private static List<RSSItem> loadRSSItems(Context context) throws IOException {
        String localFilename = context.getString(R.string.local_url_rss_xml);
        // If the file was never written, openFileInput throws FileNotFoundException, which reaches
        // the caller as an IOException.
        InputStream is = context.openFileInput(localFilename);
        RSSParser rssParser = new RSSParser(is, context);
        //If any RSS items in the stream - save the current date as the new latest download
        if(rssParser.hasRssItems()) {
            ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss_xml_last_downloaded_key", System.currentTimeMillis());
        }
        return rssParser.getRSSItems();
    }
}
