/*
 * Parses an archive search response in its constructor and keeps the query text, the time text and
 * a result set. The SAX handler tracks the open element with one boolean flag per element name.
 * Character data goes to the builder for the open element, while integer elements share one buffer
 * that is parsed when the element closes. Each closing result element turns the collected fields
 * into an ArchiveSearchResult and resets them. A closing results element outside info builds the
 * result set from the offset, results and rows counts and the list of results.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

public class ArchiveSearchParser extends AbstractParser{

    /**
     * Text of every query element is appended here, so several query elements would be joined into
     * one.
     */
    private final StringBuilder query = new StringBuilder();
    private final StringBuilder time = new StringBuilder();
    /**
     * Stays null until a results element closes outside info.
     */
    private ArchiveSearchResultSet resultSet;

    private static final String TAG = ArchiveSearchParser.class.toString();

    public ArchiveSearchParser(final InputStream inputStream, final Context context) throws IOException {
        handler = new SearchHandler();
        parse(inputStream, context);
    }

    public StringBuilder getQuery() {
        return query;
    }

    public ArchiveSearchResultSet getResultSet() {
        return resultSet;
    }

    public StringBuilder getTime() {
        return time;
    }

    private class SearchHandler extends DefaultHandler2 {

        private static final String QUERY = "query";
        private static final String RESULT = "result";
        private static final String TIME = "time";
        private static final String DEBUG = "debug";

        /**
         * Flags for the response-level elements; results counts as a total only while info is also
         * open.
         */
        private boolean inQuery = false;
        private boolean inTime = false;
        private boolean inInfo = false;
        private boolean inOffset = false;
        private boolean inResults = false;
        private boolean inRows = false;

        /**
         * Flags for the children of a result element; startElement only sets them while inResult
         * is true.
         */
        private boolean inResult = false;
        private boolean inSnippet = false;
        private boolean inPage = false;
        private boolean inPublished = false;
        private boolean inTitle = false;
        private boolean inCustomer = false;
        private boolean inCatalog = false;
        private boolean inSnippetURL = false;
        private boolean inURL = false;
        private boolean inThumb = false;

        /**
         * Remain 0 when their element is missing or empty, because takeNumber keeps the current
         * value for empty text.
         */
        private int offset = 0;
        private int results = 0;
        private int rows = 0;

        /**
         * Collects the text of whichever integer element is open (offset, rows, results inside
         * info, page or catalog) and is emptied by takeNumber when that element closes.
         */
        private final StringBuilder number = new StringBuilder();

        private StringBuilder snippet = new StringBuilder();
        private int page = 0;
        private StringBuilder published = new StringBuilder();
        private StringBuilder title = new StringBuilder();
        private StringBuilder customer = new StringBuilder();
        private int catalog = 0;
        private StringBuilder snippetURL = new StringBuilder();
        private StringBuilder url = new StringBuilder();
        private StringBuilder thumb = new StringBuilder();

        /**
         * Gathers every finished result in document order and is handed to the result set when it
         * is built.
         */
        final private List<ArchiveSearchResult> searchResults = new ArrayList<ArchiveSearchResult>();

        @Override
        public final void characters(final char[] ch, final int start, final int length) {

            // SAX may deliver one element's text in several chunks, so each branch appends; the
            // first true flag in this order decides where the chunk goes.
            if (inQuery) {

                query.append(ch, start, length);

            } else if (inTime) {

                time.append(ch, start, length);

            } else if (inOffset) {

                // Numeric elements collect their chunks and are parsed, trimmed, when they close.
                // Text that is not an integer throws NumberFormatException out of the
                // constructor.
                number.append(ch, start, length);

            } else if (inRows) {

                number.append(ch, start, length);

            } else if (inInfo && inResults) {
                number.append(ch, start, length);
            } else if (inSnippet) {
                snippet.append(ch, start, length);
            } else if (inPage) {
                number.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inCatalog) {
                number.append(ch, start, length);
            } else if (inURL) {
                url.append(ch, start, length);
            } else if (inSnippetURL) {
                snippetURL.append(ch, start, length);
            } else if (inThumb) {
                thumb.append(ch, start, length);
            }

        }

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attrs) {

            // Names are compared by localName, which the namespace-aware parser supplies; child
            // names such as title or url count only inside a result, so the same names elsewhere
            // are ignored.
            if ( QUERY.equals(localName)) {
                inQuery = true;
            } else if (TIME.equals(localName)) {
                inTime = true;
            } else if ("info".equals(localName)) {
                inInfo = true;
            } else if ("results".equals(localName)) {
                inResults = true;
            } else if ("offset".equals(localName)) {
                inOffset = true;
            } else if ("rows".equals(localName)) {
                inRows = true;
            } else if ( RESULT.equals(localName)) {
                inResult = true;
            } else if (inResult && "snippet".equals(localName)) {
                inSnippet = true;
            } else if (inResult && "page".equals(localName)) {
                inPage = true;
            } else if (inResult && "published".equals(localName)) {
                inPublished = true;
            } else if (inResult && "title".equals(localName)) {
                inTitle = true;
            } else if (inResult && "customer".equals(localName)) {
                inCustomer = true;
            } else if (inResult && "catalog".equals(localName)) {
                inCatalog = true;
            } else if (inResult && "thumb".equals(localName)) {
                inThumb = true;
            } else if (inResult && "snippet_url".equals(localName)) {
                inSnippetURL = true;
            } else if (inResult && "url".equals(localName)) {
                inURL = true;
            }

        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {

            if (QUERY.equals(localName)) {
                inQuery = false;
            } else if (inTime && TIME.equals(localName)) {
                inTime = false;
            } else if (inInfo && "info".equals(localName)) {
                inInfo = false;
            } else if (inOffset && "offset".equals(localName)) {
                inOffset = false;
                // Keeps the number of the offset element; for example " 20 " becomes 20.
                offset = takeNumber(offset);
            } else if ("results".equals(localName)) {
                // For <info><results>42</results></info> followed by
                // <results><result>…</result></results>, the first close stores 42 and builds
                // nothing because info is still open, and the second builds the set with 42 and
                // the collected results.
                if (inInfo) {
                    results = takeNumber(results);
                }
                inResults = false;
                // inResults was cleared just above, so this only checks that info is not open.
                if (!(inResults || inInfo)) {
                    resultSet = new ArchiveSearchResultSet(offset, results, rows, searchResults);
                    // After the set is built the counts go back to 0 and the per-result builders
                    // are dropped.
                    cleanup();
                }
            } else if (inRows && "rows".equals(localName)) {
                inRows = false;
                rows = takeNumber(rows);
            } else if (RESULT.equals(localName)) {
                inResult = false;
                // Saving must come before clearing, which replaces the builders; fields absent
                // from the result end up as empty strings or 0.
                saveSearchResult();
                clearArchiveSearchResultValues();
            } else if (inResult && "snippet".equals(localName)) {
                inSnippet = false;
            } else if (inResult && "page".equals(localName)) {
                inPage = false;
                page = takeNumber(page);
            } else if (inResult && "published".equals(localName)) {
                inPublished = false;
            } else if (inResult && "title".equals(localName)) {
                inTitle = false;
            } else if (inResult && "customer".equals(localName)) {
                inCustomer = false;
            } else if (inResult && "catalog".equals(localName)) {
                inCatalog = false;
                catalog = takeNumber(catalog);
            } else if (inResult && "thumb".equals(localName)) {
                inThumb = false;
            } else if (inResult && "snippet_url".equals(localName)) {
                inSnippetURL = false;
            } else if (inResult && "url".equals(localName)) {
                inURL = false;
            }

        }

        private void cleanup() {
            offset = 0;
            results = 0;
            rows = 0;
            snippet = null;
            page = 0;
            published = null;
            title = null;
            customer = null;
            catalog = 0;
            thumb = null;
            snippetURL = null;
            url = null;
        }

        /**
         * Reads and empties the shared buffer: " 12 " gives 12, while empty or blank text returns
         * current unchanged.
         */
        private int takeNumber(final int current) {
            final String text = number.toString().trim();
            number.setLength(0);
            return text.length() == 0 ? current : Integer.parseInt(text);
        }

        private void saveSearchResult() {
            // The snippet and its URL are grouped into their own object, which the result carries.
            final ArchiveSearchResultSnippet archiveSearchResultSnippet = new ArchiveSearchResultSnippet(snippet.toString(), snippetURL.toString());
            final ArchiveSearchResult archiveSearchResult = new ArchiveSearchResult(page, published.toString(), title.toString(), customer.toString(), catalog, thumb.toString(), url.toString(), archiveSearchResultSnippet);
            searchResults.add(archiveSearchResult);
        }

        private void clearArchiveSearchResultValues() {
            // Fresh empty builders and zeroed numbers so the next result starts with no text from
            // this one.
            snippet = new StringBuilder();
            page = 0;
            published = new StringBuilder();
            title = new StringBuilder();
            customer = new StringBuilder();
            catalog = 0;
            thumb = new StringBuilder();
            snippetURL = new StringBuilder();
            url = new StringBuilder();
        }

    }

}
