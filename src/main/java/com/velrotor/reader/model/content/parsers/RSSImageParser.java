/*
 * Reads an RSS image feed with SAX while the parser object is being built, and keeps one item for
 * each item element. The handler tracks which field element is open and appends that element's
 * text to the field's buffer. When an item closes, the handler builds the item from the trimmed
 * buffers and starts fresh ones.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.RSSImageItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the RSS image feed, <items><item><guid/><publication/><title/><url/><image/>
 * <description/><category/></item>...</items>, in the constructor. The items come in document
 * order.
 */
public class RSSImageParser extends AbstractParser {

    public RSSImageParser(final InputStream inputStream, final Context context) throws IOException {
        this.handler = new RSSImageHandler();
        parse(inputStream, context);
    }

    public List<RSSImageItem> getRSSItems() {
        return ((RSSImageHandler) this.handler).items;
    }

    /**
     * Collects the text of each field element of an item under its element name.
     */
    private static class RSSImageHandler extends DefaultHandler {

        private static final String ITEM = "item";
        private static final String[] FIELDS = {RSSImageItem.GUID, RSSImageItem.PUBLICATION, RSSImageItem.TITLE, RSSImageItem.URL,
            RSSImageItem.IMAGE_URL, RSSImageItem.DESCRIPTION, RSSImageItem.CATEGORY};

        private final List<RSSImageItem> items = new ArrayList<RSSImageItem>();

        /**
         * Holds one buffer for each entry of FIELDS, at the same index. The array is replaced
         * after each item, so no two items share text.
         */
        private StringBuilder[] values = newValues();
        /**
         * The index in FIELDS of the open field element, or -1.
         */
        private int field = -1;

        private static StringBuilder[] newValues() {
            StringBuilder[] values = new StringBuilder[FIELDS.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = new StringBuilder();
            }
            return values;
        }

        private static int indexOf(final String localName) {
            for (int i = 0; i < FIELDS.length; i++) {
                if (FIELDS[i].equals(localName)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            // Any element not in FIELDS, including item itself, sets field to -1, so text outside
            // the seven fields is dropped.
            field = indexOf(localName);
        }

        @Override
        public final void characters(final char[] ch, final int start, final int length) {
            // Text for one element may arrive in several calls, which is why it is appended rather
            // than set.
            if (field != -1) {
                values[field].append(ch, start, length);
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            if (ITEM.equals(localName)) {
                // A field that never appeared in the item gives the empty string, not null.
                items.add(new RSSImageItem(value(RSSImageItem.TITLE), value(RSSImageItem.URL), value(RSSImageItem.IMAGE_URL),
                        value(RSSImageItem.DESCRIPTION), value(RSSImageItem.CATEGORY), value(RSSImageItem.GUID),
                        value(RSSImageItem.PUBLICATION)));
                values = newValues();
            }
            // Closing any element, whether a field or not, stops collection, so whitespace after
            // it is not appended to the field just closed.
            field = -1;
        }

        private String value(final String name) {
            // Every name passed in here is an entry of FIELDS, so indexOf does not return -1 here.
            return values[indexOf(name)].toString().trim();
        }
    }
}
