/*
 * Downloads the ads list as XML, parses it with a SAX handler into Ad objects with their AdSource
 * lists, and puts them in place of the stored ads through DatabaseHelper. fetchAds first reads the
 * stored ads into a map from each ad's database select values to its shown count. AdHandler looks
 * that map up by name, url, type string and folder, so an ad that is served again keeps its count.
 * Parsing finishes before any stored ad is deleted.
 */
package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.parsers.AbstractParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetching and storing the ads. The ads list is XML:
 * <pre>
 * &lt;ads&gt;
 *  &lt;ad type="interstitial" name="n" url="http://..." tracking="http://...?ad=1" folder="" catalogs="" pages=""&gt;
 *   &lt;source type="image" resolution="high" orientation="portrait" width="768" height="1024"&gt;http://.../a.jpg&lt;/source&gt;
 *  &lt;/ad&gt;
 * &lt;/ads&gt;
 * </pre>
 * type is an AdTypes string; an ad of another type is left out. A missing attribute is empty (0
 * for width and height).
 */
public final class AdUtility {

    private AdUtility() {
        // It is a helper class
    }

    /**
     * Fetches the ads list from url and stores it in the ads and adsource tables in place of the
     * stored ads. An ad that is still served keeps the number of times it was shown.
     */
    public static void fetchAds(String url, Context context) throws IOException {
        // A failed fetch throws here, before the database is touched.
        final InputStream inputStream = URLHelper.getInputStream(url);
        final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

        final List<Ad> storedAds = databaseHelper.getAds(null, null, null, null);
        // Lists from Arrays.asList compare by content, so a key the handler builds from the same
        // strings finds the entry; it only matches if getDatabaseSelect gives name, url, type
        // string and folder in that order.
        final Map<List<String>, Integer> timesShown = new HashMap<List<String>, Integer>();
        for (Ad ad : storedAds) {
            timesShown.put(Arrays.asList(ad.getDatabaseSelect()), ad.getTimesShown());
        }

        // The whole list is parsed before anything is deleted, so if parsing throws, the stored
        // ads stay as they were.
        final List<Ad> ads = new AdParser(inputStream, context, timesShown).getAds();

        for (Ad ad : storedAds) {
            databaseHelper.deleteAd(ad);
        }
        for (Ad ad : ads) {
            // Each ad is inserted and given its row id before its sources are inserted.
            ad.setId((int) databaseHelper.insertContainer(ad));
            databaseHelper.insertContainers(ad.getAdSources());
        }
    }

    /**
     * Deletes every stored ad image.
     */
    public static void deleteLocalAdFiles(Context context) {
        // Removes the whole directory named by local_url_paper_ads; fetchAds itself deletes no
        // files.
        Storage.getStorage(context).deleteDirectory(context.getString(R.string.local_url_paper_ads));
    }

    private static class AdParser extends AbstractParser {

        /**
         * The handler has to be set before parse, which drives it.
         */
        AdParser(final InputStream inputStream, final Context context, final Map<List<String>, Integer> timesShown) throws IOException {
            this.handler = new AdHandler(timesShown);
            parse(inputStream, context);
        }

        List<Ad> getAds() {
            return ((AdHandler) handler).ads;
        }
    }

    private static class AdHandler extends DefaultHandler {

        private final List<Ad> ads = new ArrayList<Ad>();
        private final Map<List<String>, Integer> timesShown;

        private Attributes ad;
        private List<AdSource> adSources;
        private Attributes source;
        private StringBuilder sourceURL;

        AdHandler(final Map<List<String>, Integer> timesShown) {
            this.timesShown = timesShown;
        }

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if ("ad".equals(localName)) {
                // Copied because a SAX parser may reuse the Attributes object once startElement
                // returns, and the ad's attributes are read at its end tag.
                ad = new AttributesImpl(attributes);
                // A new list for each ad, so no two ads share sources.
                adSources = new ArrayList<AdSource>();
            } else if ("source".equals(localName)) {
                source = new AttributesImpl(attributes);
                sourceURL = new StringBuilder();
            }
        }

        @Override
        public final void characters(final char[] ch, final int start, final int length) {
            // Text is only gathered inside a source element; the parser may deliver it in several
            // chunks, so they are appended.
            if (source != null) {
                sourceURL.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            if ("source".equals(localName)) {
                // The trimmed text is the image url; -1 marks a source not yet stored.
                adSources.add(new AdSource(-1, sourceURL.toString().trim(), value(source, "type"), value(source, "resolution"),
                        value(source, "orientation"), number(source, "width"), number(source, "height")));
                // Clearing source stops the whitespace between elements from being gathered.
                source = null;
            } else if ("ad".equals(localName)) {
                final AdTypes type = AdTypes.getAdType(value(ad, "type"));
                // An ad of an unknown type is dropped along with its sources.
                if (type != null) {
                    final String name = value(ad, "name");
                    final String url = value(ad, "url");
                    final String folder = value(ad, "folder");
                    // When no stored ad matches, the count starts at 0.
                    final Integer shown = timesShown.get(Arrays.asList(name, url, type.getTypeString(), folder));
                    ads.add(new Ad(-1, type, name, url, shown == null ? 0 : shown, value(ad, "tracking"), folder, value(ad, "catalogs"),
                            value(ad, "pages"), adSources));
                }
            }
        }

        private static String value(final Attributes attributes, final String name) {
            final String value = attributes.getValue(name);
            return value == null ? "" : value;
        }

        private static int number(final Attributes attributes, final String name) {
            final String value = value(attributes, name);
            // For example, width="" gives 0 and width="768" gives 768; a value that is not a
            // number throws NumberFormatException out of the parse.
            return value.length() == 0 ? 0 : Integer.parseInt(value);
        }
    }
}
