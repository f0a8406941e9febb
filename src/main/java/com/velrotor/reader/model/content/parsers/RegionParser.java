/*
 * Reads a regions XML with SAX while the parser is being built, and gives a name and prefix pair
 * for each region element. Two flags mark whether a name or prefix element is open, and their text
 * goes into two buffers. The closing region tag trims both buffers into a new item and then resets
 * them.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the regions XML, <regions><region><name/><prefix/></region>...</regions>, in the
 * constructor. The regions come in document order.
 */
public class RegionParser extends AbstractParser {

    public RegionParser(final InputStream inputStream, final Context context) throws IOException {
        this.handler = new RegionHandler();
        parse(inputStream, context);
    }

    public List<RegionItem> getRegionItems() {
        return ((RegionHandler) this.handler).regionItems;
    }

    private static class RegionHandler extends DefaultHandler {

        private static final String REGION = "region";

        private final List<RegionItem> regionItems = new ArrayList<RegionItem>();

        /**
         * If both flags are set, for example with a prefix nested inside a name, characters sends
         * the text only to the name.
         */
        private boolean inName = false;
        private boolean inPrefix = false;

        private StringBuilder name = new StringBuilder();
        private StringBuilder prefix = new StringBuilder();

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if (RegionItem.NAME.equals(localName)) {
                inName = true;
            } else if (RegionItem.PREFIX.equals(localName)) {
                inPrefix = true;
            }
        }

        @Override
        public final void characters(final char[] ch, final int start, final int length) {
            if (inName) {
                name.append(ch, start, length);
            } else if (inPrefix) {
                prefix.append(ch, start, length);
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            if (REGION.equals(localName)) {
                // A region that lacks a name or prefix gets the empty string for it. Text from
                // several name elements in one region is joined together.
                regionItems.add(new RegionItem(name.toString().trim(), prefix.toString().trim()));
                name = new StringBuilder();
                prefix = new StringBuilder();
            } else if (RegionItem.NAME.equals(localName)) {
                // Clearing the flag on the closing tag keeps the whitespace between elements out
                // of the buffers.
                inName = false;
            } else if (RegionItem.PREFIX.equals(localName)) {
                inPrefix = false;
            }
        }
    }
}
