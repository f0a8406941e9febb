/*
 * Drives the library through the kiosk: tapping a kiosk gallery item downloads that issue through
 * DownloaderService and sends the reader's intent, and the library grid then lists what is stored.
 * The first test removes one page's files to check the cell's progress bar, then opens, stars and
 * deletes the issue. The second downloads two issues to check that a reused cell shows its own
 * star and that a context-menu delete removes only the picked issue. Each test calls AppHost.setUp
 * itself, and the method below ends it after each test.
 */
package no.lanbefen.areader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.LibraryHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static no.lanbefen.areader.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library: an issue got from the kiosk is listed with its cover and how much of it is
 * stored, opens in the reader, takes a star and is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, a failed one included, so what a test's own
        // AppHost.setUp started is always ended.
        AppHost.tearDown();
    }

    @Test
    public void downloadedIssueIsListedOpenedStarredAndDeleted() throws Exception {
        // The service is kept so the test can poll its running task count until the download is
        // done.
        DownloaderService service = AppHost.setUp();
        KioskActivity kiosk = AppHost.start(new Intent(app(), KioskActivity.class));
        Gallery gallery = AppHost.gallery(kiosk);
        AppHost.waitFor(() -> gallery.getCount() == 3);
        // Position 2 is issue 102, the free one; the tap starts its download and sends the
        // reader's intent, checked next.
        gallery.performItemClick(null, 2, 2);
        assertEquals(SpreadActivity.class.getName(), AppHost.next().getComponent().getClassName());
        // Waiting for no running task ensures all pages are on disk before the fourth page's files
        // are removed.
        AppHost.waitFor(() -> service.getRunningTask() == 0);
        // The download stopped short of the last of the 4 pages: 3 of 4 are stored
        CatalogID stored = DatabaseHelper.getDatabaseHelper(app()).getCatalog("lanbefen", 102);
        // Only names containing "_4." go, so 3 of 4 pages stay and the cell's progress works out
        // to 3 / 4 = 0.75, as asserted below.
        for (File file : Storage.getStorage(app()).getFilename(stored.getDirectorForCatalog(app())).listFiles((dir, name) -> name.contains("_4."))) {
            file.delete();
        }

        // The kiosk sends the library's intent; AppHost.next takes it and AppHost.start creates
        // the activity from it.
        LibraryActivity.startLibraryActivity(kiosk, false, -1);
        LibraryActivity library = AppHost.start(AppHost.next());
        GridView grid = (GridView) library.findViewById(R.id.library_grid);
        // The holder's imageDrawn flag is polled because the cover is drawn after the cell first
        // appears.
        AppHost.waitFor(() -> grid.getChildCount() > 0 && ((LibraryHolder) grid.getChildAt(0).getTag()).imageDrawn);
        assertEquals(102, ((CatalogID) grid.getItemAtPosition(0)).getCatalog());
        LibraryHolder cell = (LibraryHolder) grid.getChildAt(0).getTag();
        // Waiting until no layout is pending makes the height below a measured one rather than
        // zero.
        AppHost.waitFor(() -> cell.progress.getVisibility() == View.VISIBLE && !cell.progress.isLayoutRequested());
        assertTrue(cell.progress.getHeight() > 0);
        // Comparing progress to max, with a 0.01 margin, keeps the check free of the bar's scale:
        // for example, 75 of 100 gives 0.75.
        assertEquals(0.75, (double) cell.progressBar.getProgress() / cell.progressBar.getMax(), 0.01);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(SpreadActivity.class.getName(), AppHost.next().getComponent().getClassName());

        grid.getChildAt(0).findViewById(R.id.star).performClick();
        // The star is saved to the database in the background, so the test waits for the stored
        // record rather than the view.
        AppHost.waitFor(() -> DatabaseHelper.getDatabaseHelper(app()).getCatalog("lanbefen", 102).getStar());

        // The issue is tapped while in edit mode, and the second click on the same menu item
        // brings up the confirmation dialog accepted next.
        shadowOf(library).clickMenuItem(R.id.menu_edit);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(library).clickMenuItem(R.id.menu_edit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the database record and the grid's count must clear, so a delete that only updates
        // one of them fails here.
        AppHost.waitFor(() -> DatabaseHelper.getDatabaseHelper(app()).getCatalog("lanbefen", 102) == null && grid.getCount() == 0);
    }

    @Test
    public void aRecycledCellShowsItsOwnStarAndAContextDeleteOfAPickedIssueKeepsTheOther() throws Exception {
        DownloaderService service = AppHost.setUp();
        KioskActivity kiosk = AppHost.start(new Intent(app(), KioskActivity.class));
        Gallery gallery = AppHost.gallery(kiosk);
        AppHost.waitFor(() -> gallery.getCount() == 3);
        // AppHost.next consumes each reader intent, so the later next call returns the library's
        // intent; waiting between taps lets each download finish before the next starts.
        for (int position : new int[] {2, 0}) { // issues 102 (free) and 104 (demo)
            gallery.performItemClick(null, position, position);
            AppHost.next();
            AppHost.waitFor(() -> service.getRunningTask() == 0);
        }
        LibraryActivity.startLibraryActivity(kiosk, false, -1);
        LibraryActivity library = AppHost.start(AppHost.next());
        GridView grid = (GridView) library.findViewById(R.id.library_grid);
        AppHost.waitFor(() -> grid.getChildCount() > 1);
        // 104 sits at position 0, ahead of 102, which the star check below relies on.
        assertEquals(104, ((CatalogID) grid.getItemAtPosition(0)).getCatalog());

        // the cell of starred 104, reused for unstarred 102, shows 102's empty star
        grid.getChildAt(0).findViewById(R.id.star).performClick();
        // A fresh cell for 104, just starred, is passed back as the reused view for position 1
        // (102), so the adapter must reset the star rather than keep 104's.
        View cell = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        // getCreatedFromResId names the resource the star's drawable came from, here the
        // platform's empty star.
        assertEquals(android.R.drawable.star_off, shadowOf(((ImageView) cell.findViewById(R.id.star)).getDrawable()).getCreatedFromResId());

        // in edit mode, 104 tapped and then deleted from its context menu: 102 stays listed
        shadowOf(library).clickMenuItem(R.id.menu_edit);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The context menu appears as an AlertDialog, and its delete entry is found by its item id
        // so the entries' order does not matter.
        grid.showContextMenuForChild(grid.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == R.id.context_delete) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Deleting from the context menu still needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> DatabaseHelper.getDatabaseHelper(app()).getCatalog("lanbefen", 104) == null && grid.getItemAtPosition(1) == null);
        assertNotNull("the other issue is still listed", grid.getItemAtPosition(0));
        // The one remaining item must be 102, which shows that the delete hit the picked issue and
        // not the other.
        assertEquals(102, ((CatalogID) grid.getItemAtPosition(0)).getCatalog());
    }
}
