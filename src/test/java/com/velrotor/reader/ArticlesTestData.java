package com.velrotor.reader;

import android.content.Context;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.CatalogContentParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;

import org.robolectric.RuntimeEnvironment;

import no.lanbefen.areader.AppHost;
import stubs.ContentServer;

/**
 * Test data of the article and search tests: an issue's content downloaded from the stub server
 * and stored through the app's own parser and database helper.
 */
final class ArticlesTestData {

    private ArticlesTestData() {
    }

    /** Starts the stub server and a database of this test's application. */
    static void start() throws Exception {
        ContentServer.ensureStarted();
        AppHost.forgetSingletons();
    }

    static CatalogID loadIssue(int catalog) throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        String url = context.getString(R.string.url_content, "lanbefen", catalog, "test");
        CatalogContentParser parser = new CatalogContentParser(URLHelper.getInputStream(url), context);
        CatalogID catalogID = parser.getCatalogID();
        catalogID.setCatalogID(databaseHelper.insertContainer(catalogID));
        databaseHelper.insertParsedDataIntoDatabase(parser.getArticles(), parser.getSections(),
                parser.getCategories(), parser.getEnrichments(), parser.getHitZones());
        return databaseHelper.getCatalog("lanbefen", catalog);
    }
}
