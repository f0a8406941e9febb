/*
 * Shared SAX parsing for subclasses: a subclass assigns handler and then calls parse. parse feeds
 * the stream to that handler, decoded as UTF-8 through a buffer sized by a resource. Parser setup
 * errors and SAX errors both come out as IOException.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Compatibility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractParser {

    private static final String TAG = AbstractParser.class.toString();

    /**
     * Must be set before parse is called, since it is what the reader reports events to;
     * ArchiveSearchParser assigns it first in its constructor.
     */
    protected DefaultHandler handler;

    protected void parse(final InputStream inputStream, final Context context) throws IOException {
        try {

            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Elements are matched by localName, which only a namespace-aware parser reports
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(handler);
            // External entities resolve to empty content instead of being loaded
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Handing the parser a character stream means the bytes are always decoded as UTF-8,
            // whatever encoding the XML declaration names.
            final InputSource is = new InputSource(new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k)));
            xr.parse(is);
        } catch (ParserConfigurationException e) {
            // Both failure kinds reach callers as one IOException type, built by the Compatibility
            // helper from a fixed message and the caught exception.
            throw Compatibility.get().createIOException("Exception caught while parsing XML", e);
        } catch (SAXException e) {
            throw Compatibility.get().createIOException("Exception caught while parsing XML", e); 
        }

    }

    
}
