/*
 * Holds one item of an image RSS feed, together with static helpers that keep a local copy of the
 * feed XML. getRSSItems downloads the feed when its stored timestamp is older than the configured
 * period, then parses the local file with RSSImageParser. As an ImageContainer, an item's online
 * location is its image URL, and its local location is a file name pattern filled with the last
 * path segment of that URL.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.RSSImageParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public class RSSImageItem implements Serializable, ImageContainer {
	private static final String TAG = RSSImageItem.class.toString();

	public static final String GUID = "guid";
	public static final String PUBLICATION = "publication";
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String IMAGE_URL = "image";
    public static final String DESCRIPTION = "description";
    public static final String CATEGORY = "category";

    private final String title;
    private final String url;
    private final String imageUrl;
    private final String description;
    private final String category;
    private final String guid;
    private final String publication;

    public RSSImageItem(String title, String url, String imageUrl, String description, String category, String guid, String publication) {
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.description = description;
        this.category = category;
        this.guid = guid;
        this.publication = publication;

    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getGuid() {
        return guid;
    }

    public String getPublication() {
		return publication;
	}

	public static List<RSSImageItem> getRSSItems(Context context) throws IOException {
    	long lastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, "com.velrotor.reader.rss_image_xml_last_downloaded_key");
    	int rssXMLReDownloadPeriod = context.getResources().getInteger(R.integer.rss_xml_re_download_period);

    	// When the feature is disabled, downloadRSSItems does nothing and leaves the timestamp
    	// unchanged, so every call checks again, and the load below still reads whatever local
    	// file exists.
    	if (lastDownloadTime < (System.currentTimeMillis() - rssXMLReDownloadPeriod)) {
    		downloadRSSItems(context);
    	}

    	// If no download has ever succeeded, openFileInput throws FileNotFoundException, an
    	// IOException.
    	return loadRSSItems(context);
    }

    public static void downloadRSSItems(Context context) throws IOException {
    	if (context.getResources().getBoolean(R.bool.rss_image_enabled)) {
	    	String rssURL = context.getString(R.string.url_rss_image);
	    	// A missing or empty feed URL in resources fails before any network access.
	    	if (rssURL == null || rssURL.length() == 0) {
	    		throw new InvalidConfigurationException("URL for RSS image feed was not correctly configured (url_rss_image)");
	    	}

	    	InputStream rssInputStream = URLHelper.getInputStream(rssURL);
	    	String localRSSFileName = context.getString(R.string.local_url_rss_image_xml);
	    	// MODE_PRIVATE replaces the previous local copy with the new download.
	    	FileOutputStream fos = context.openFileOutput(localRSSFileName, Context.MODE_PRIVATE);
	    	StreamHandling.writeData(context, fos, rssInputStream);

	    	// The timestamp is stored only after the write returns, so a failed download is
	    	// retried on the next call.
	    	ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.rss_image_xml_last_downloaded_key", System.currentTimeMillis());
    	}
    }

    private static List<RSSImageItem> loadRSSItems(Context context) throws IOException {
    	String localRSSFileName = context.getString(R.string.local_url_rss_image_xml);
    	InputStream rssInputStream = context.openFileInput(localRSSFileName);
    	RSSImageParser rssParser = new RSSImageParser(rssInputStream, context);

        return rssParser.getRSSItems();
    }

	@Override
	public String getOnlineLocation(Context context, Bitmaps bitmaps) {
		return getImageUrl();
	}

	@Override
	public String getLocalLocation(Context context, Bitmaps bitmaps) {
        // Uses the text after the last '/', so "img/a.jpg" gives "a.jpg", and a URL without '/' is
        // used whole because lastIndexOf returns -1.
        return String.format(context.getString(R.string.local_url_rss_image), imageUrl.substring(imageUrl.lastIndexOf("/")+1));
	}

	@Override
	public String getTitle(Context context) {
		return getTitle();
	}
}
