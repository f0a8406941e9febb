package com.velrotor.reader;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * Base of the screens that show one catalog: the spread, its sections and its articles. On top of
 * the shared menu it offers the reader menu, which moves between these screens and the search,
 * always at the catalog and page the current screen shows.
 */
public abstract class AbstractReaderActivity extends AbstractServerActivity {

    private static final int FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    /**
     * @return the archive search result set the screen was opened with, or null.
     */
    abstract ArchiveSearchResultSet getResultSet();

    /**
     * @return the shown catalog.
     */
    public abstract CatalogID getCatalogID();

    /**
     * @return the shown page.
     */
    public abstract int getCurrentPageNumber();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.reader_activities_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Articles and sections are offered only when the catalog has them.
        CatalogID catalogID = getCatalogID();
        DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
        MenuItem articles = menu.findItem(R.id.menu_articles);
        if (catalogID != null && articles != null) {
            articles.setEnabled(helper.hasArticles(catalogID, null));
        }
        MenuItem sections = menu.findItem(R.id.menu_sections);
        if (catalogID != null && sections != null) {
            sections.setEnabled(helper.hasSections(catalogID));
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        int itemId = item.getItemId();
        CatalogID catalogID = getCatalogID();
        if (itemId == R.id.menu_spread) {
            SpreadActivity.startSpreadViewActivity(this, catalogID, getCurrentPageNumber(),
                    ActivityUtility.ActivityAction.FINISH, FLAGS);
        } else if (itemId == R.id.menu_sections) {
            SectionActivity.startSectionActivity(this, catalogID, getCurrentPageNumber(), FLAGS,
                    ActivityUtility.ActivityAction.KEEP_RUNNING);
        } else if (itemId == R.id.menu_articles) {
            ArticlesActivity.startArticlesActivity(this, catalogID, getCurrentPageNumber(), FLAGS);
        } else if (itemId == R.id.menu_search_articles) {
            SearchActivity.startArchiveSearchActivity(this, getResultSet(), catalogID,
                    DatabaseHelper.getDatabaseHelper(getApplicationContext()).hasArticles(catalogID, null));
        } else {
            return super.onMenuItemSelected(featureID, item);
        }
        return true;
    }

    @Override
    public void setSpinnerState(boolean state) {
        ActivityUtility.setProgressBarVisibility(this, state);
    }
}
