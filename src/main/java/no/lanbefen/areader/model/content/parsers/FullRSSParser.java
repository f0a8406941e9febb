/*
 * Parses a feed document with SAX into FullRSS items carrying guid, title, subtitle, category,
 * source, link and published text. The constructor installs a FullRSSHandler as the inherited
 * handler and parses at once, so results exist as soon as the object does. The handler gathers
 * element text through per-element flags and builders and emits one FullRSS at each closing item
 * tag. It also writes the outer limited flag from the text of type elements, and getFullRSSItems
 * hands back the items sorted newest first.
 */
package no.lanbefen.areader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.parsers.AbstractParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.lanbefen.areader.model.content.FullRSS;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FullRSSParser extends AbstractParser {

    private static final String TAG = FullRSSParser.class.toString();

    /**
     * True when the text of the last type element read was exactly "limited"; each type element
     * overwrites it, and it stays false if none occurs.
     */
    private boolean limited = false;

    public FullRSSParser(final InputStream is, final Context context) throws IOException {
        // Assigned before parse is called; the getters below cast this same field back to
        // FullRSSHandler, so it must stay that type.
        this.handler = new FullRSSHandler();
        this.parse(is, context);
    }

    public List<FullRSS> getFullRSSItems() {
        return ((FullRSSHandler) this.handler).getItems();
    }

    public boolean isLimited() {
        return limited;
    }

    /**
     * Not static, so endElement can write the enclosing parser's limited field.
     */
    private class FullRSSHandler extends DefaultHandler {
        private static final String ITEM = "item";

        private static final String TYPE = "type";

        private static final String LIMITED = "limited";

        private List<FullRSS> items = new ArrayList<FullRSS>();

        // Holds one item
        private StringBuilder guid = new StringBuilder();

        private StringBuilder title = new StringBuilder();

        private StringBuilder subtitle = new StringBuilder();

        private StringBuilder category = new StringBuilder();

        private StringBuilder source = new StringBuilder();

        private StringBuilder url = new StringBuilder();

        private StringBuilder published = new StringBuilder();

        private StringBuilder type = new StringBuilder();

        private boolean inGUID = false;

        private boolean inTitle = false;

        private boolean inSubTitle = false;

        private boolean inCategory = false;

        private boolean inSource = false;

        private boolean inURL = false;

        private boolean inPublished = false;

        private boolean inType = false;

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if ("guid".equals(localName)) {
                this.inGUID = true;
            }
            else if ("title".equals(localName)) {
                this.inTitle = true;
            }
            else if ("subtitle".equals(localName)) {
                this.inSubTitle = true;
            }
            else if ("category".equals(localName)) {
                this.inCategory = true;
            }
            else if ("source".equals(localName)) {
                this.inSource = true;
            }
            else if ("url".equals(localName)) {
                this.inURL = true;
            }
            else if ("published".equals(localName)) {
                this.inPublished = true;
            }
            else if ("type".equals(localName)) {
                this.inType = true;
            }
        }

        @Override
        public final void characters(char[] ch, int start, int length) {
            // Text is appended because SAX may deliver one element's text in several calls. Flags
            // are tested in this order, so when two are set at once, such as a title nested in a
            // guid, only the first receives the text.
            if (this.inGUID) {
                guid.append(ch, start, length);
            }
            else if (this.inTitle) {
                title.append(ch, start, length);
            }
            else if (this.inSubTitle) {
                subtitle.append(ch, start, length);
            }
            else if (this.inCategory) {
                category.append(ch, start, length);
            }
            else if (this.inSource) {
                source.append(ch, start, length);
            }
            else if (this.inURL) {
                url.append(ch, start, length);
            }
            else if (this.inPublished) {
                published.append(ch, start, length);
            }
            else if (this.inType) {
                type.append(ch, start, length);
            }

        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            // guid, category, source, url and published are kept untrimmed. Builders are cleared
            // only here, so matching elements outside any item, such as a channel-level title, add
            // their text to the next item built.
            if (ITEM.equals(localName)) {
                final FullRSS item = new FullRSS(guid.toString(), title.toString().trim(), subtitle.toString().trim(), category.toString(), source.toString(), url.toString(), published.toString());
                this.items.add(item);
                guid = new StringBuilder();
                title = new StringBuilder();
                subtitle = new StringBuilder();
                category = new StringBuilder();
                source = new StringBuilder();
                url = new StringBuilder();
                published = new StringBuilder();
            }
            else if ("guid".equals(localName)) {
                this.inGUID = false;
            }
            else if ("title".equals(localName)) {
                this.inTitle = false;
            }
            else if ("subtitle".equals(localName)) {
                this.inSubTitle = false;
            }
            else if ("category".equals(localName)) {
                this.inCategory = false;
            }
            else if ("source".equals(localName)) {
                this.inSource = false;
            }
            else if ("url".equals(localName)) {
                this.inURL = false;
            }
            else if ("published".equals(localName)) {
                this.inPublished = false;
            }
            else if ("type".equals(localName)) {
                // The type builder is cleared at once after each type element, unlike the item
                // builders, so type text never carries into a later decision.
                limited = LIMITED.equals(type.toString());
                type = new StringBuilder();
                this.inType = false;
            }


        }

        public List<FullRSS> getItems() {
            // Sorts the live list in place on every call and returns that same list. The order is
            // descending string order of published, which is newest first only when published
            // strings share a fixed-width, most-significant-first layout; published is never null
            // since it comes from StringBuilder.toString.
            Collections.sort(items, new PublishedComparator());
            return items;
        }

        public class PublishedComparator implements Comparator<FullRSS> {
            @Override
            public int compare(FullRSS fullRSS1, FullRSS fullRSS2) {
                return fullRSS2.getPublished().compareTo(fullRSS1.getPublished());
            }
        }

    }
}
