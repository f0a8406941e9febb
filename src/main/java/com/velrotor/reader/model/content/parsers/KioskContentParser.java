/*
 * Parses a kiosk XML feed inside the constructor into a list of Provisional editions, which
 * getProvisionals then hands out. A namespace-aware SAX reader pushes events into the private
 * KioskContentHandler. startElement raises a per-tag flag, characters appends text to the buffer
 * of the first raised flag, and endElement lowers the flag. For frontpage, product and item,
 * endElement instead turns the buffered text into a FrontPage, a Product or a Provisional. Front
 * pages and products collect in lists until the enclosing item closes, so they must come before
 * that item's closing tag.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The VL Reader keeps track of content using a .XML file containing
 * information about Editions, FrontPages, and information about whether
 * special content is available for the Edition.
 * <p>
 * A {@link List} of {@link Provisional} is built, and access granted to editions, etc
 *
 */
public class KioskContentParser {

    /**
     * Logging tag for use by LogCat
     */
    private static final String TAG = KioskContentParser.class.toString();
    /**
     * The content handler that builds the list of provisional contents.
     */
    private final KioskContentHandler kioskContentHandler = new KioskContentHandler();


    /**
     * Constructor
     * @param feed The XML input file to pass to the parser
     * @param context The application context
     * @throws IOException Thrown if unable to read the file or parse it properly
     */
    public KioskContentParser(InputStream feed, Context context) throws IOException {
        // Any SAX or parser-configuration failure is logged and rethrown as an IOException
        // carrying only the message, so callers handle one checked exception type.
        try {
            // Retrieve the SAX parser
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Elements are matched by localName, which only a namespace-aware parser reports
            saxParserFactory.setNamespaceAware(true);
            SAXParser parser = saxParserFactory.newSAXParser();

            // Attach the reader to the content handler
            XMLReader reader = parser.getXMLReader();
            // The handler must be attached before parse is called; it receives every event for
            // this document and keeps the result after parsing ends.
            reader.setContentHandler(kioskContentHandler);

            // Keep external entities out of the parsed document
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // A reader that rejects these features only logs a warning, and parsing continues
                // with its default entity handling.
                Log.w(TAG, "External entities could not be disabled", e);
            }

            // Actuate Parsing
            reader.parse(new InputSource(new BufferedReader(new InputStreamReader(feed, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k))));

        } catch (SAXException e) {
            Log.e(TAG, context.getString(R.string.log_debug_sax_parser_exception), e);
            // The original cause is not chained; only its message text survives in the
            // IOException.
            throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
            Log.e(TAG, context.getString(R.string.log_debug_parser_configuration_caught), e);
            throw new IOException(e.getMessage());
        } finally {
            // The stream is closed whether parsing succeeded or threw, so the caller must not
            // reuse it after constructing the parser.
            if (feed != null) {
                feed.close();
            }
        }

    }

    /**
     * Returns the list of published provisional editions
     * @return A {@code List<Provisional>} containing all editions in the XML file
     */
    public List<Provisional> getProvisionals() {
        // Returns the handler's own list, not a copy, so changes made by a caller are seen by
        // later calls.
        return kioskContentHandler.getProvisionals();
    }

    /**
     * Class responsible for parsing the XML file and converting it to programming objects
     *
     */
    private static class KioskContentHandler extends DefaultHandler {
        /**
         * The provisional editions built from the XML file
         */
        private final List<Provisional> provisionals = new ArrayList<Provisional>();
        /**
         * Text collected for the current item, and flags telling whether the handler is currently in a specific tag or not
         */
        private StringBuilder catalog = new StringBuilder();
        private StringBuilder customer = new StringBuilder();
        private StringBuilder title = new StringBuilder();
        private StringBuilder published = new StringBuilder();
        private StringBuilder version = new StringBuilder();
        private StringBuilder pages = new StringBuilder();
        private StringBuilder bytes = new StringBuilder();
        private StringBuilder folder = new StringBuilder();
        /**
         * Front pages of the current item; the list is handed to the Provisional and then replaced
         * rather than cleared, so a list already given to an edition is not changed afterward.
         */
        private List<Provisional.FrontPage> frontPages = new ArrayList<Provisional.FrontPage>();
        private StringBuilder frontPageUrl = new StringBuilder();
        /**
         * Holds the page attribute of the open frontpage; it is overwritten at each frontpage
         * start and set back to 1 after each one closes.
         */
        private int frontPageNumber = 1;
        private StringBuilder edition = new StringBuilder();
        private StringBuilder archive = new StringBuilder();
        private List<Product> products = new ArrayList<Product>();
        private StringBuilder productId = new StringBuilder();
        private StringBuilder price = new StringBuilder();
        private StringBuilder description = new StringBuilder();
        private boolean inCatalog = false;
        private boolean inTitle = false;
        private boolean inCustomer = false;
        private boolean inPublished = false;
        private boolean inVersion = false;
        private boolean inPages = false;
        private boolean inBytes = false;
        private boolean inEdition = false;
        private boolean inImages = false;
        private boolean inFolder = false;
        private boolean inFrontPage = false;
        private boolean inArchive = false;
        private boolean inProduct =false;
        private boolean inProductId = false;
        private boolean inPrice = false;
        private boolean inDescription = false;

        /**
         * Returns the list of published provisional editions
         * @return A {@code List<Provisional>} containing all editions in the XML file
         */
        public List<Provisional> getProvisionals() {
            // Return the new produced list
            return provisionals;
        }

        /*
         * Since the characters are reported in pieces by the SAXParser, this method takes
         * the individual characters from the XML file and assembles them into a String
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public final void characters(char[] ch, int start, int length) {
            // The chain is ordered, so when two flags are up at once the earlier one wins; e.g.
            // text in a title nested inside customer goes to customer. Text while no flag is up,
            // such as whitespace between tags, is dropped.
            if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inTitle) {
                title.append(ch, start, length);
            } else if (inCatalog) {
                catalog.append(ch, start, length);
            } else if (inPublished) {
                published.append(ch, start, length);
            } else if (inPages) {
                pages.append(ch, start, length);
            } else if (inVersion) {
                version.append(ch, start, length);
            } else if (inBytes) {
                bytes.append(ch, start, length);
            } else if (inFrontPage) {
                frontPageUrl.append(ch, start, length);
            } else if (inFolder) {
                folder.append(ch, start, length);
            } else if (inEdition) {
                edition.append(ch, start, length);
            } else if (inArchive) {
                archive.append(ch, start, length);
            } else if (inProduct) {
                // Product fields are collected only while a product element is open, so a
                // product_id, price or description outside a product is ignored.
                if (inProductId) {
                    productId.append(ch, start, length);
                } else if (inPrice) {
                    price.append(ch, start, length);
                } else if (inDescription) {
                    description.append(ch, start, length);
                }
            }
        }

        @Override
        public final void startElement(String uri, String tagName, String qName, Attributes attributes) {
            // tagName is the local name, which is why the factory is made namespace-aware;
            // matching is case-sensitive and unknown tags are ignored.
            if (("customer").equals(tagName)) {
                inCustomer = true;
            } else if (("title").equals(tagName)) {
                inTitle = true;
            } else if (("catalog").equals(tagName)) {
                inCatalog = true;
            } else if (("published").equals(tagName)) {
                inPublished = true;
            }  else if (("pages").equals(tagName)) {
                inPages = true;
            } else if (("version").equals(tagName)) {
                inVersion = true;
            } else if (("bytes").equals(tagName)) {
                inBytes = true;
            } else if (FRONTPAGE.equals(tagName)) {
                // The page attribute is required: if it is missing, getValue returns null and
                // Integer.parseInt throws NumberFormatException; e.g. page="3" gives
                // frontPageNumber 3.
                frontPageNumber = Integer.parseInt(attributes.getValue(PAGE));
                inFrontPage = true;
            } else if (FOLDER.equals(tagName)) {
                inFolder = true;
            } else if (("edition").equals(tagName)) {
                inEdition = true;
            } else if (("archive").equals(tagName)) {
                inArchive = true;
            } else if (("products").equals(tagName)) {
            } else if (("product").equals(tagName)) {
                inProduct = true;
            } else if (("product_id").equals(tagName)) {
                inProductId = true;
            } else if (("price").equals(tagName)) {
                inPrice = true;
            } else if (("description").equals(tagName)) {
                inDescription = true;
            }
        }

        @Override
        public final void endElement(String uri, String tagName, String qName) {
            if (ITEM.equals(tagName)) {
                // Only the exact text "true" marks an archive; " true" with surrounding whitespace
                // or "TRUE" counts as false.
                final boolean isArchive = ("true").equals(archive.toString());
                // catalog, pages, version and bytes are trimmed and parsed as int, so each must be
                // present and numeric; e.g. "<pages> 24 </pages>" gives 24, while an empty element
                // makes Integer.parseInt throw NumberFormatException. The text fields are passed
                // untrimmed.
                final Provisional provisional = new Provisional(customer.toString(), title.toString(), published.toString(), Integer.parseInt(catalog.toString().trim()), Integer.parseInt(pages.toString().trim()), Integer.parseInt(version.toString().trim()), Integer.parseInt(bytes.toString().trim()), folder.toString(), isArchive, frontPages);
                provisionals.add(provisional);
                // Products and edition are attached only when present, and their holders are
                // replaced after being handed over so the next item starts empty.
                if (products.size() > 0) {
                    provisional.setProducts(products);
                    products = new ArrayList<Product>();
                }
                if (edition.length() > 0) {
                    provisional.setEdition(edition.toString());
                    edition = new StringBuilder();
                }
                // Every other per-item buffer is replaced here so the next item starts empty;
                // productId, price and description are reset at each product end instead.
                catalog = new StringBuilder();
                pages = new StringBuilder();
                version = new StringBuilder();
                bytes = new StringBuilder();
                archive = new StringBuilder();
                customer = new StringBuilder();
                title = new StringBuilder();
                folder = new StringBuilder();
                published = new StringBuilder();
                frontPages = new ArrayList<Provisional.FrontPage>();
            } else if (("customer").equals(tagName)) {
                inCustomer = false;
            } else if (("title").equals(tagName)) {
                inTitle = false;
            } else if (("catalog").equals(tagName)) {
                inCatalog = false;
            } else if (("published").equals(tagName)) {
                inPublished = false;
            } else if (("pages").equals(tagName)) {
                inPages = false;
            } else if (("version").equals(tagName)) {
                inVersion = false;
            } else if (("bytes").equals(tagName)) {
                inBytes = false;
            } else if (FRONTPAGE.equals(tagName)) {
                // Each closing frontpage adds one FrontPage with the page number from its opening
                // tag and the text collected in between; e.g. page="2" with text "p2.jpg" gives
                // FrontPage(2, "p2.jpg").
                frontPages.add(new Provisional.FrontPage(frontPageNumber, frontPageUrl.toString()));
                frontPageUrl = new StringBuilder();
                frontPageNumber = 1;
                inFrontPage = false;
            } else if (IMAGES.equals(tagName)) {
                inImages = false;
            } else if (FOLDER.equals(tagName)) {
                inFolder = false;
            } else if (("edition").equals(tagName)) {
                inEdition = false;
            } else if (("archive").equals(tagName)) {
                inArchive = false;
            } else if (("products").equals(tagName)) {
            } else if (("product").equals(tagName)) {
                // A missing child element yields an empty string rather than an error, since each
                // buffer starts empty after the previous product.
                final Product product = new Product(productId.toString(), price.toString(), description.toString());
                products.add(product);
                productId = new StringBuilder();
                price = new StringBuilder();
                description = new StringBuilder();
                inProduct = false;
            } else if (("product_id").equals(tagName)) {
                inProductId = false;
            } else if (("price").equals(tagName)) {
                inPrice = false;
            } else if (("description").equals(tagName)) {
                inDescription = false;
            }
        }

        /**
         * Tag names shared by startElement and endElement; comparison uses equals, so they must
         * match the feed's local names exactly.
         */
        private static final String FOLDER = "folder";

        private static final String FRONTPAGE = "frontpage";

        private static final String ITEM = "item";

        private static final String IMAGES = "images";

        /**
         * Name of the frontpage attribute that carries its page number.
         */
        private static final String PAGE = "page";

    }

}
