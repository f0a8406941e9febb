/*
 * Holds one feed entry's title, subtitle, link and published text, and manages a locally stored
 * copy of the feed file. getRSSItems uses a stored timestamp and a period resource to decide
 * whether downloadRSSItems must refresh the file first. loadRSSItems then parses the file with
 * RSSParser. loadRSSItems records the current time in preferences whenever parsing finds items, so
 * an empty or unparsable feed keeps the old timestamp and triggers another download attempt on the
 * next call.
 */
package no.lanbefen.areader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import no.lanbefen.areader.model.content.parsers.RSSParser;

public class RSSItem implements RSSListItem {

    private static final String TAG = RSSItem.class.toString();

    public static final String TITLE = "title";

    public static final String URL = "url";

    public static final String SUBTITLE = "subtitle";

    public static final String PUBLISHED = "published";

    private final String title;

    private final String subtitle;

    private final String url;

    private final String published;

    public RSSItem(String title, String subtitle, String url, String published) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.published = published;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSubTitle() {
        return this.subtitle;
    }

    @Override
    public String getPublished() {
        return this.published;
    }

    @Override
    public String getPublishedTime() {
        // Returns the text after the first space and keeps that space, so a published value "X
        // 12:30" gives " 12:30". No space, or a space at index 0, gives an empty string.
        final int indexOfWhitespace = this.getPublished().indexOf(' ');
        if (indexOfWhitespace > 0) {
            return this.getPublished().substring(indexOfWhitespace);
        }
        else {
            return "";
        }
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(Object o) {
        // This item can equal any RSSListItem, not only an RSSItem. All four fields are compared
        // through the interface getters, and two nulls count as equal.
        boolean result = false;
        if (this == o) {
            result = true;
        }
        else if (o instanceof RSSListItem) {
            RSSListItem rssItem = (RSSListItem) o;
            if (this.published != null ? this.published.equals(rssItem.getPublished()) : rssItem.getPublished() == null) {
                if (this.title != null ? this.title.equals(rssItem.getTitle()) : rssItem.getTitle() == null) {
                    if (this.subtitle != null ? this.subtitle.equals(rssItem.getSubTitle()) : rssItem.getSubTitle() == null) {
                        if (this.url != null ? this.url.equals(rssItem.getUrl()) : rssItem.getUrl() == null) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same four fields that equals compares, so equal items give equal hash
        // codes; a null field contributes 0.
        result = this.title != null ? this.title.hashCode() : 0;
        result = 31 * result + (this.subtitle != null ? this.subtitle.hashCode() : 0);
        result = 31 * result + (this.url != null ? this.url.hashCode() : 0);
        result = 31 * result + (this.published != null ? this.published.hashCode() : 0);
        return result;
    }

    public static List<RSSItem> getRSSItems(final Context context) throws IOException {
        final long lastDownloaded = ReaderPreferenceUtilities.getPreferencesLong(context, "com.velrotor.reader.rss_xml_last_downloaded_key");
        final int rssXMLReDownloadPeriod = context.getResources().getInteger(R.integer.rss_xml_re_download_period);

        // Redownload if the file is outdated
        if (lastDownloaded < System.currentTimeMillis() - rssXMLReDownloadPeriod) {
            downloadRSSItems(context);
            return loadRSSItems(context);
        }
        // loadRSSItems stamps the current time whenever it finds items, so the next line puts back
        // the earlier value; otherwise every plain read would push the next download further away.
        final List<RSSItem> items = loadRSSItems(context);
        // No download took place, so the stored download time is kept as it was.
        ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss_xml_last_downloaded_key", lastDownloaded);
        return items;
    }

    public static void downloadRSSItems(Context context) throws IOException {
        final String url = context.getString(R.string.url_rss);
        // With a missing or empty feed URL nothing is downloaded, and loadRSSItems then reads
        // whatever file was stored earlier.
        if (url != null && url.length() != 0) {
            final InputStream is = URLHelper.getInputStream(url);
            final String localRSSFileName = context.getString(R.string.local_url_rss_xml);
            // MODE_PRIVATE creates the file or replaces an existing one of that name rather than
            // appending to it.
            final FileOutputStream fos = context.openFileOutput(localRSSFileName, Context.MODE_PRIVATE);
            StreamHandling.writeData(context, fos, is);
        }
    }

    private static List<RSSItem> loadRSSItems(final Context context) throws IOException {
        final String localRSSFileName = context.getString(R.string.local_url_rss_xml);

        final InputStream is = context.openFileInput(localRSSFileName);
        final RSSParser parser = new RSSParser(is, context);
        // Only a parse that yields at least one item moves the download timestamp forward.
        if (parser.hasRssItems()) {
            ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss_xml_last_downloaded_key", System.currentTimeMillis());
        }
        return parser.getRSSItems();
    }
}
