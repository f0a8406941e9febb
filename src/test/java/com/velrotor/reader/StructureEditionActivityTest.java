/*
 * Drives the edition screens end to end through AppHost. Each test opens a screen and clicks an
 * entry, then takes the intent that the click started with AppHost.next() and starts it itself.
 * Both tests finish in openedKioskShowsOnly, which checks the folder id carried by the kiosk
 * intent and the first catalog in that kiosk's gallery. setUp and tearDown run AppHost's setup and
 * teardown around every test.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.lanbefen.areader.AppHost;
import no.lanbefen.areader.KioskActivity;

import static no.lanbefen.areader.AppHost.app;
import static org.junit.Assert.assertEquals;

/**
 * Editions: the folders of the server's structure, and the editions of the resources (the
 * menu's edition screen), each opening the kiosk for its folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StructureEditionActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void folderOfTheStructureOpensTheKioskForIt() throws Exception {
        StructureEditionActivity root = AppHost.start(new Intent(app(), StructureEditionActivity.class));
        GridView customers = (GridView) root.findViewById(R.id.edition_grid);
        // The grid fills asynchronously, and position 0 exists only once the count has reached
        // one, so the click has to wait for it.
        AppHost.waitFor(() -> customers.getCount() == 1);
        customers.performItemClick(null, 0, 0);

        // The click starts a nested StructureEditionActivity for that folder. Position 1 in its
        // grid must be the Regional edition, which opens folder 2, whose newest catalog is 103.
        StructureEditionActivity folder = AppHost.start(AppHost.next());
        GridView editions = (GridView) folder.findViewById(R.id.edition_grid);
        assertEquals("Regional", ((Edition) editions.getItemAtPosition(1)).getName());
        editions.performItemClick(null, 1, 1);

        openedKioskShowsOnly("2", 103);
    }

    @Test
    public void editionOfTheMenuOpensTheKioskForIt() throws Exception {
        // EditionActivity is launched from a started KioskActivity. AppHost.next() then yields the
        // intent it started, which is started explicitly on the next line.
        EditionActivity.start(AppHost.start(new Intent(app(), KioskActivity.class)), null, false);
        EditionActivity editions = AppHost.start(AppHost.next());
        // The list is reached as the first child of the activity's content view, not by an id.
        ListView list = (ListView) ((ViewGroup) editions.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);

        openedKioskShowsOnly("1", 104);
    }

    /**
     * Takes the next started intent and checks that its folder_id extra equals folderID. It then
     * starts that kiosk and waits for the gallery to fill before reading position 0, which must be
     * a Provisional for newestCatalog.
     */
    private void openedKioskShowsOnly(String folderID, int newestCatalog) throws Exception {
        Intent opened = AppHost.next();
        assertEquals(folderID, opened.getStringExtra("com.velrotor.reader.folder_id"));
        KioskActivity kiosk = AppHost.start(opened);
        Gallery gallery = AppHost.gallery(kiosk);
        AppHost.waitFor(() -> gallery.getCount() > 0);
        assertEquals(newestCatalog, ((Provisional) gallery.getItemAtPosition(0)).getCatalog());
    }
}
