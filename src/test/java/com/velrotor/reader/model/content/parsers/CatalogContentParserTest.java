/*
 * Feeds XML to CatalogContentParser and checks what it yields: the CatalogID header, articles with
 * their images, hit zones, sections, categories and enrichments. The first test reads the
 * content.xml resource beside this class. The second builds small documents in memory with
 * stream() to show that space-padded numbers are trimmed and an entity in text is decoded; it also
 * runs ArchiveSearchParser through the same helper. The last test gives AuthenticateParser a JSON
 * reply that carries only an error.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class CatalogContentParserTest {

    @Test
    public void contentGivesCatalogArticlesAndZones() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getResourceAsStream resolves content.xml relative to this class's package, so the file
        // must sit in the matching resources folder.
        CatalogContentParser parser = new CatalogContentParser(getClass().getResourceAsStream("content.xml"), context);

        CatalogID catalogID = parser.getCatalogID();
        assertEquals("abc", catalogID.getCustomer());
        assertEquals(123, catalogID.getCatalog());
        assertEquals(4, catalogID.getPages());
        assertEquals(400, catalogID.getWidth());
        assertEquals("Issue 18", catalogID.getTitle());
        assertTrue(catalogID.isArchive());

        assertEquals(2, parser.getArticles().size());
        Article article = parser.getArticles().get(0);
        assertEquals(1, article.getPage());
        assertEquals("a1", article.getRefID());
        assertEquals("Storm reaches the coast", article.getTitle());
        // getPath returns the outline as one string of x,y pairs separated by spaces, four points
        // here, and does not parse them into numbers.
        assertEquals("10,10 390,10 390,200 10,200", article.getPath());
        assertEquals("<p>The storm brought heavy rain.</p>", article.getContent());
        assertEquals("<p>Fact box</p>", article.getExtra());
        Image image = article.getImages().get(0);
        assertEquals("Waves at the pier", image.getCaption());
        assertEquals(300, image.getWidth());
        // The boolean argument picks between two addresses for the same picture: true gives l1.jpg
        // and false gives m1.jpg.
        assertEquals("http://127.0.0.1:8765/i/l1.jpg", image.getImageURL(true));
        assertEquals("http://127.0.0.1:8765/i/m1.jpg", image.getImageURL(false));

        HitZone hitZone = parser.getHitZones().get(0);
        assertEquals("a1", hitZone.getRefID());
        assertEquals(1, hitZone.getPage());
        assertEquals(2, parser.getSections().size());
        // Sections keep document order, so index 1 is the second section, which starts at page 3.
        assertEquals(3, parser.getSections().get(1).getFirst());
        assertEquals("Front", parser.getCategories().get(0).getName());
        Enrichment enrichment = parser.getEnrichments().get(0);
        assertEquals(2, enrichment.getPage());
        assertEquals("http://127.0.0.1:8765/web/e1.html", enrichment.getUrl());
    }

    private static InputStream stream(String text) throws Exception {
        // Encodes explicitly as UTF-8 so the bytes don't depend on the platform's default charset.
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void paddedNumbersAndALabelWithAnEntityAreRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The pages element holds 4 with spaces around it, and the expected 4 shows the parser
        // trims before reading the number. The &amp; in the section name must come back as a plain
        // ampersand.
        CatalogContentParser parser = new CatalogContentParser(stream("<edition><customer>abc</customer><catalog>123</catalog><pages> 4 </pages>"
                + "<sections><section first=\"1\" last=\"2\">News &amp; Sport</section></sections></edition>"), context);
        assertEquals(4, parser.getCatalogID().getPages());
        assertEquals(1, parser.getSections().size());
        assertEquals("News & Sport", parser.getSections().get(0).getName());

        // Two elements are named results. The expected 2 shows that the padded one inside info is
        // read, not the empty results element that follows it.
        ArchiveSearchParser search = new ArchiveSearchParser(stream("<search><info><offset>0</offset><results> 2 </results><rows>0</rows></info>"
                + "<results></results></search>"), context);
        assertEquals(2, search.getResultSet().getResults());
    }

    @Test
    public void refusedAccessGivesNoArchiveAddress() throws Exception {
        // A reply holding only an error gives no archive address: getArchiveURL(1) returns null
        // instead of throwing.
        assertNull(new AuthenticateParser(stream("{\"error\":\"No access!\"}")).getArchiveURL(1));
    }
}
