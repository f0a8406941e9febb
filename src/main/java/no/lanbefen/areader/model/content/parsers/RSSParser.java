/*
 * Parses a feed document with SAX into RSSItem objects built from title, subtitle, url and
 * published elements. The constructor installs an RSSHandler and parses immediately. getRSSItems
 * returns the items in document order, and hasRssItems lets RSSItem.loadRSSItems decide whether to
 * stamp the download time.
 */
package no.lanbefen.areader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.parsers.AbstractParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.lanbefen.areader.model.content.RSSItem;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser extends AbstractParser {

    private static final String TAG = RSSParser.class.toString();

    public RSSParser(final InputStream is, final Context context) throws IOException {
        // Assigned before parse is called; both getters cast this field back to RSSHandler.
        this.handler = new RSSHandler();
        parse(is, context);
    }

    public List<RSSItem> getRSSItems() {
        return ((RSSHandler) this.handler).getRSSItems();
    }

    public boolean hasRssItems() {
        return ((RSSHandler) this.handler).hasRSSItems();
    }

    /**
     * Static, as it touches no parser state; all results stay in its own list.
     */
    private static class RSSHandler extends DefaultHandler {

        private static final String ITEM = "item";

        private final List<RSSItem> items = new ArrayList<RSSItem>();

        // Holds one item
        private boolean inTitle = false;

        private boolean inSubTitle = false;

        private boolean inURL = false;

        private boolean inPublished = false;

        private StringBuilder title = new StringBuilder();

        private StringBuilder subtitle = new StringBuilder();

        private StringBuilder url = new StringBuilder();

        private StringBuilder published = new StringBuilder();

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if ("title".equals(localName)) {
                inTitle = true;
            }
            else if ("subtitle".equals(localName)) {
                inSubTitle = true;
            }
            else if ("url".equals(localName)) {
                inURL = true;
            }
            else if ("published".equals(localName)) {
                inPublished = true;
            }
        }

        @Override
        public final void characters(char[] ch, int start, int length) {
            // Text is appended because SAX can split one element's text across calls; only the
            // first set flag in this order receives it.
            if (inTitle) {
                title.append(ch, start, length);
            }
            else if (inSubTitle) {
                subtitle.append(ch, start, length);
            }
            else if (inURL) {
                url.append(ch, start, length);
            }
            else if (inPublished) {
                published.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            if (ITEM.equals(localName)) {
                // Title and subtitle are trimmed, while url and published are kept as read.
                // Builders are reset only here, so title text found outside an item, such as a
                // channel title, ends up at the front of the next item's title.
                final RSSItem item = new RSSItem(title.toString().trim(), subtitle.toString().trim(), url.toString(), published.toString());
                items.add(item);
                title = new StringBuilder();
                subtitle = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
            }
            else if ("title".equals(localName)) {
                inTitle = false;
            }
            else if ("subtitle".equals(localName)) {
                inSubTitle = false;
            }
            else if ("url".equals(localName)) {
                inURL = false;
            }
            else if ("published".equals(localName)) {
                inPublished = false;
            }
        }

        private List<RSSItem> getRSSItems() {
            // Returns the live list in document order; callers share it with the handler.
            return items;
        }

        private boolean hasRSSItems() {
            return items.size() > 0;
        }
    }
}
