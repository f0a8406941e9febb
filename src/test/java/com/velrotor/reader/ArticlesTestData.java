package com.velrotor.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.CatalogContentParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
        // The helper is a process-wide singleton; start from this test's application.
        Field singleton = DatabaseHelper.class.getDeclaredField("databaseHelper");
        singleton.setAccessible(true);
        singleton.set(null, null);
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

    /** Runs the main looper until the condition holds (work of other threads posts to it). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
