package com.velrotor.reader.model.content.parsers;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This file implements methods for downloading and parsing structure XML files
 * <p>
 * The structure XML files are used to generate the edition list in the menu
 * 
 *
 */
public class StructureParser {

    /**
     * Logger tag for LogCat information
     */
    private static final String TAG = StructureParser.class.toString();
    /**
     * The content handler for the parser
     */
    private final StructureHandler structureHandler = new StructureHandler();

    /**
     * Constructor
     * @param feed The XML input stream to be parsed
     * @param context The application context
     * @throws java.io.IOException Thrown if unable to parse the input stream
     */
    public StructureParser(InputStream feed, Context context) throws IOException {
        // SAX and configuration failures are rethrown as IOException carrying only the message,
        // and the feed is closed on every path.
        try {
            // Construct new SAXParser
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Elements are matched by localName, which only a namespace-aware parser reports
            saxParserFactory.setNamespaceAware(true);
            SAXParser parser = saxParserFactory.newSAXParser();

            // Attach XMLReader to it
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(structureHandler);

            // Keep external entities out of the parsed document
            try {
                // If the reader rejects either feature, only a warning is logged and parsing
                // continues.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.w(TAG, "External entities could not be disabled", e);
            }

            // Start Parsing process
            reader.parse(new InputSource(new BufferedReader(new InputStreamReader(feed, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k))));

        } catch (SAXException e) {
            Log.e(TAG, context.getString(R.string.log_debug_sax_parser_exception), e);
            throw new IOException(e.getMessage());
        } catch (ParserConfigurationException e) {
            Log.e(TAG, context.getString(R.string.log_debug_parser_configuration_caught), e);
            throw new IOException(e.getMessage());
        } finally {
            if (feed != null) {
                // The caller's stream is consumed and closed here; it cannot be reused.
                feed.close();
            }
        }
    }

    /**
     * Retrieves the structure from the parser
     * @return A single {@link Edition} representing the root folder of the structure XML file
     */
    public Edition getStructure() {
        // The result is the synthetic root with id -1. The folders from the XML are its children.
        return structureHandler.getRoot();
    }

    /**
     * Downloads the structure xml file if the local copy is outdated, then parses it
     * @param context The application context
     * @return A {@link Edition} object according to the contents of the structure xml file
     * @throws IOException Thrown if unable to read from the structure file
     */
    public static Edition getStructure(Context context) throws IOException {
        // Retrieve the last download time of the structure file
        long lastXMLDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, "structure_xml_last_downloaded_key");
        // Retrieve the re-download period from the resources
        int structureReDownloadPeriod =  context.getResources().getInteger(R.integer.structure_xml_redownload_period);
        // See if enough time has elapsed and download the file if it has not recently been accessed
        if (lastXMLDownloadTime < System.currentTimeMillis() - structureReDownloadPeriod) {
            // The period is compared against milliseconds. With 3600000, a file downloaded more
            // than an hour ago is fetched again. The timestamp is written only after
            // downloadStructure has saved the file, so a failed download is retried on the next
            // call.
            Log.d(TAG, context.getString(R.string.log_debug_download_kiosk_xml));
            // If enough time has elapsed, download the structure file from the server
            downloadStructure(context);
        }
        // Parse the structure file
        return loadStructure(context);
    }

    /**
     * Retrieves the structure xml file and parses it
     * @param context The application context
     * @return A {@link Edition} object according to the contents of the structure xml file
     * @throws IOException Thrown if unable to read from the structure file
     */
    private static Edition loadStructure(Context context) throws IOException {
        // Save the local file name
        String xmlFileName = context.getString(R.string.local_url_structure_xml);
        // Retrieve the structure file
        InputStream feed = context.openFileInput(xmlFileName);
        // Parse it and return it
        return parseStructure(context, feed);
    }

    /**
     * Parses the structure file
     * @param context The application context
     * @param feed The input stream from the structure file to parse
     * @return A {@link Edition} object according to the contents of the structure xml file
     * @throws IOException Thrown if unable to parse the structure file
     */
    private static Edition parseStructure(Context context, InputStream feed) throws IOException {
        // Start Parsing process
        StructureParser structureParser = new StructureParser(feed, context);
        // Return the result
        return structureParser.getStructure();
    }

    /**
     * Obtains the structure file from the server
     * @param context The application context
     * @throws IOException Thrown if unable to save the file from the server
     */
    public static void downloadStructure(Context context) throws IOException {
        // Load the inputStream to the structure xml
        InputStream in = getStructureInputStream(context);
        // Save the structure file name
        final String xmlFilename = context.getString(R.string.local_url_structure_xml);
        // Open the local file to be written
        FileOutputStream toFileStream = context.openFileOutput(xmlFilename, Context.MODE_PRIVATE);
        // Write the structure to the file
        StreamHandling.writeData(context, toFileStream, in);
        // Update the preferences
        ReaderPreferenceUtilities.setPreferenceValue(context, "structure_xml_last_downloaded_key", System.currentTimeMillis());
    }

    /**
     * Obtains the structure file from the server
     * @param context The application context
     * @return An {@link InputStream} that can be used to read the XML structure file
     * @throws IOException Thrown if unable to download or read the file from the server
     */
    private static InputStream getStructureInputStream(Context context) throws IOException {
        // Retrieve the URL of the source from the resources
        String url = context.getString(R.string.url_structure_source);
        return URLHelper.getInputStream(url);
    }

    /**
     * The content handler for parsing the structure XML file
     */
    class StructureHandler extends DefaultHandler {
        /**
         * The root folder containing all other folders
         */
        private final Edition root = new Edition(-1);
        /**
         * The current folder being parsed 
         */
        private Edition currentFolder = root;
        /**
         * A stack of the parent folders of the current folder 
         */
        private final Stack<Edition> stack = new Stack<Edition>();
        /**
         * The customer of the current folder
         */
        private StringBuilder customer = new StringBuilder();
        /**
         * The name of the current node being tagged
         */
        private StringBuilder name = new StringBuilder();
        /**
         * The name of the image associated with the current node
         */
        private StringBuilder image = new StringBuilder();
        /**
         * Tracks whether the parser is currently in the Customer section
         */
        private boolean inCustomer = false;
        /**
         * Tracks whether the parser is currently in the Name section
         */
        private boolean inName = false;
        /**
         * Tracks whether the parser is currently in the Image section
         */
        private boolean inImage = false;

        /**
         * Returns the root folder of the structure
         * @return A {@link Edition} object which contains all others
         */
        public Edition getRoot() {
            // The root never appears in the XML; it only collects top-level folders and anything
            // outside every folder.
            return root;
        }

        @Override
        public final void characters(char[] ch, int start, int length) {
            // Text goes to at most one buffer and is assigned at the matching end tag, so it
            // always lands on the innermost open folder.
            if (inCustomer) {
                customer.append(ch, start, length);
            } else if (inName) {
                name.append(ch, start, length);
            } else if (inImage) {
                image.append(ch, start, length);
            }
        }

        @Override
        public final void startElement(String uri, String tagName, String qName, Attributes attributes) {
            if (FOLDER.equals(tagName)) {
                // A folder without an id attribute gets -1, the same id as the root. A non-numeric
                // id throws NumberFormatException, which is not converted to IOException.
                Integer id = -1;
                String idString = attributes.getValue("id");
                if (idString != null) {
                    id = Integer.parseInt(idString);
                }
                final Edition folder = new Edition(id);
                // Each folder start pushes the current folder, so the stack depth always equals
                // the number of open folder elements.
                changeToSubFolder(folder);
            } else if (CUSTOMER.equals(tagName)) {
                inCustomer = true;
            } else if (NAME.equals(tagName)) {
                inName = true;
            } else if (IMAGE.equals(tagName)) {
                inImage = true;
            }
        }

        @Override
        public final void endElement(String uri, String tagName, String qName) {
            if (FOLDER.equals(tagName)) {
                // In well-formed XML every folder end matches a start, so this pop never runs on
                // an empty stack.
                returnToParentFolder();
            } else if (CUSTOMER.equals(tagName)) {
                // A customer, name or image tag outside any folder sets the value on the root. A
                // repeated tag inside one folder overwrites the earlier value.
                currentFolder.setCustomer(customer.toString());
                customer = new StringBuilder();
                inCustomer = false;
            } else if (NAME.equals(tagName)) {
                currentFolder.setName(name.toString());
                name = new StringBuilder();
                inName = false;
            } else if (IMAGE.equals(tagName)) {
                currentFolder.setImage(image.toString());
                image = new StringBuilder();
                inImage = false;
            }
        }

        /**
         * Changes to a sub-folder in the list
         * @param folder A {@link Edition}, a child of the currentFolder
         */
        private void changeToSubFolder(Edition folder) {
            // The parent must be pushed before currentFolder is reassigned, or
            // returnToParentFolder could not restore it.
            stack.add(currentFolder);
            currentFolder.addEdition(folder);
            folder.setParent(currentFolder);
            currentFolder = folder;
        }

        /**
         * Returns to parent folder in the structure
         */
        private void returnToParentFolder() {
            // Restores the folder that was current when the matching folder start tag was read.
            currentFolder = stack.pop();
        }

        /**
         * The XML Node defining a CUSTOMER tag
         */
        private static final String CUSTOMER = "customer";

        /**
         * The XML Node defining a FOLDER
         */
        private static final String FOLDER = "folder";

        /**
         * The XML Node defining a NAME
         */
        private static final String NAME = "name";

        /**
         * The XML Node defining a IMAGE
         */
        private static final String IMAGE = "image";
    }
}
