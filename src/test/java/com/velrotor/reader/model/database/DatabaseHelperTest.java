/*
 * Round-trips one parsed catalog through DatabaseHelper. The content.xml resource is parsed, and
 * insertContainer stores the header; its returned id is written back into the CatalogID. The
 * articles, sections, categories, enrichments and hit zones are stored next. The test then reads
 * each kind back for that catalog and runs the text search, first across all catalogs and then
 * limited to this one.
 */
package com.velrotor.reader.model.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.CatalogContentParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import no.lanbefen.areader.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void parsedCatalogIsStoredReadAndSearched() throws Exception {
        // Runs before the helper is fetched, so the helper obtained below is made for this test's
        // application.
        AppHost.forgetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

        CatalogContentParser parser = new CatalogContentParser(
                CatalogContentParser.class.getResourceAsStream("content.xml"), context);
        CatalogID parsed = parser.getCatalogID();
        // The id returned by insertContainer is set on the CatalogID before the parsed parts are
        // inserted, and the later lookups pass that CatalogID.
        parsed.setCatalogID(databaseHelper.insertContainer(parsed));
        databaseHelper.insertParsedDataIntoDatabase(parser.getArticles(), parser.getSections(),
                parser.getCategories(), parser.getEnrichments(), parser.getHitZones());

        // With no filter and published DESC ordering, exactly one catalog is found: the one just
        // stored.
        List<CatalogID> catalogs = databaseHelper.getCatalogs(null, "published DESC", null);
        assertEquals(1, catalogs.size());
        CatalogID catalogID = catalogs.get(0);
        assertEquals(123, catalogID.getCatalog());
        assertEquals("Issue 18", catalogID.getTitle());

        List<Article> articles = databaseHelper.getArticles(catalogID, null);
        assertEquals(2, articles.size());
        assertEquals("Storm reaches the coast", articles.get(0).getTitle());
        assertEquals("Waves at the pier", articles.get(0).getImages(context).get(0).getCaption());
        // The page argument narrows each lookup: one hit zone on page 1 and one enrichment on page
        // 2, as in the parsed data.
        assertEquals(1, databaseHelper.getHitZones(catalogID, 1).size());
        assertEquals(1, databaseHelper.getEnrichments(catalogID, 2).size());
        assertEquals(2, databaseHelper.getSections(catalogID).size());

        // Prefix search over text and captions; the markup is not searched.
        List<Article> found = databaseHelper.search("wave", null);
        assertEquals(1, found.size());
        assertEquals("a1", found.get(0).getRefID());
        // Limited to this catalog, the search still finds the second article by a word of its
        // text.
        assertEquals("a2", databaseHelper.search("turnout", catalogID).get(0).getRefID());
        assertEquals(0, databaseHelper.search("span", catalogID).size());
    }
}
