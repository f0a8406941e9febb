/*
 * Exercises the kiosk under Robolectric against the stub content server: the issue gallery and its
 * loading of older and newer issues, downloading an issue, front pages, the archive by date and
 * the region choice. Each test starts from AppHost.setUp; some first redirect the server to a copy
 * of its data in a temporary folder through AppHost.serveWithIssue, and tearDown destroys the
 * started activities and clears that folder from the server. openKiosk starts the kiosk and waits
 * until its gallery lists three issues, after which catalog, started and loaded read the gallery,
 * the next started activity and the progress indicator.
 */
package no.lanbefen.areader;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.velrotor.reader.EditionActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.ImageContainerAdapter;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.RegionItem;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.CacheManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ContentServer;

import static no.lanbefen.areader.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk, getting an issue, its front pages, the archive by date and the
 * region choice, against the stub content server.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KioskActivity kiosk;
    private Gallery gallery;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
        // Clears the folder serveWithIssue gave the server, as that folder is deleted with the
        // test.
        ContentServer.useData(null);
    }

    private void openKiosk() throws Exception {
        kiosk = AppHost.start(new Intent(app(), KioskActivity.class));
        gallery = AppHost.gallery(kiosk);
        // The default listing fills the gallery with three issues; tests act only once it is
        // there.
        AppHost.waitFor(() -> gallery.getCount() == 3);
    }

    private int catalog(int position) {
        return ((Provisional) gallery.getItemAtPosition(position)).getCatalog();
    }

    private String started() throws Exception {
        return AppHost.next().getComponent().getClassName();
    }

    private boolean loaded() {
        // The progress indicator is gone once the kiosk has finished a load.
        return kiosk.findViewById(R.id.kiosk_progress).getVisibility() == View.GONE;
    }

    @Test
    public void coversShowAndTheEndsOfTheGalleryLoadOlderAndNewerIssues() throws Exception {
        // issue 100, older than 101, gives the list of issues older than 102 a middle
        AppHost.serveWithIssue(folder.getRoot(), 100, xml -> xml.replaceFirst("<published>[^<]*", "<published>2023-12-01"));
        openKiosk();
        // The first cover must be loaded before scrolling, so the gallery's own first load does
        // not overlap the scrolling.
        AppHost.waitFor(() -> ((ImageContainerAdapter.ImageContainerHolder) gallery.getChildAt(0).getTag()).imageLoaded);

        gallery.setSelection(1);
        gallery.setSelection(2);

        // the issue scrolled to stays selected, the older ones after it, and no "no issue on this date"
        AppHost.waitFor(() -> gallery.getCount() == 3 && catalog(0) == 102 && catalog(2) == 100 && loaded());
        assertEquals(0, gallery.getSelectedItemPosition());
        // No toast at all means the "no issue on this date" message was not shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        gallery.setSelection(1);
        // Selection reaches the listener only on the next layout, so position 1 must be taken
        // before moving to 0.
        AppHost.waitFor(() -> gallery.getSelectedItemPosition() == 1);
        gallery.setSelection(0);

        // Scrolling to the newest end loads newer issues: 104 comes first, and 102 moves to
        // position 2 while staying selected.
        AppHost.waitFor(() -> gallery.getCount() == 3 && catalog(0) == 104 && loaded());
        assertEquals(102, catalog(2));
        assertEquals(2, gallery.getSelectedItemPosition());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsTabsAndMenuLeadToTheOtherScreens() throws Exception {
        openKiosk();

        // Each click fires one intent, and started consumes it, so the next check sees the next
        // one.
        kiosk.findViewById(R.id.actionbar_contact).performClick();
        assertEquals(WebPageActivity.class.getName(), started());
        kiosk.getSupportFragmentManager().findFragmentByTag("tabbar_library").getView().findViewById(R.id.tab_bar_button).performClick();
        assertEquals(LibraryActivity.class.getName(), started());
        shadowOf(kiosk).clickMenuItem(R.id.menu_edition);
        assertEquals(EditionActivity.class.getName(), started());
    }

    @Test
    public void tapOnMobileDataAsksFirstThenDownloadsAndOpensTheIssue() throws Exception {
        // On mobile data the download asks for consent first.
        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        openKiosk();

        gallery.performItemClick(null, 2, 2);
        FragmentManager fragments = kiosk.getSupportFragmentManager();
        // The question is shown as a dialog fragment, which appears only after the kiosk's work on
        // its threads.
        AppHost.waitFor(() -> fragments.findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG") != null);
        AlertDialog ask = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG")).getDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Once confirmed, the issue downloads and opens; the issue tapped at position 2 is
        // expected to be catalog 102.
        assertEquals(SpreadActivity.class.getName(), started());
        assertNotNull(DatabaseHelper.getDatabaseHelper(app()).getCatalog("lanbefen", 102));
    }

    @Test
    public void longPressShowsTheFrontPages() throws Exception {
        openKiosk();

        // Calls the listener directly, with no view, for the issue at position 0.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
        AppHost.waitFor(() -> kiosk.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        DialogFragment frontPages = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("dialog");
        Gallery pages = (Gallery) frontPages.getView().findViewById(R.id.section_dialog_gallery);
        // The dialog's gallery has one page for each front page of that issue.
        assertEquals(((Provisional) gallery.getItemAtPosition(0)).getFrontPages().length, pages.getCount());
        // each page shown gets its picture (and no download is left to report to a closed dialog)
        AppHost.waitFor(() -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                if (!((ImageContainerAdapter.ImageContainerHolder) pages.getChildAt(i).getTag()).imageLoaded) {
                    return false;
                }
            }
            // An empty page list counts as not done yet, so the wait cannot end before any page is
            // laid out.
            return pages.getChildCount() > 0;
        });
    }

    @Test
    public void archiveDateChooserOpensTheIssueOfThatDateOrSaysThereIsNone() throws Exception {
        openKiosk();

        // DatePicker months count from 0, so this is January 5, 2024.
        chooseArchiveDate(2024, 0, 5);
        // The dated issue, 101, is added as a fourth item and selected.
        AppHost.waitFor(() -> gallery.getCount() == 4 && gallery.getSelectedItemPosition() == 3);
        assertEquals(101, catalog(3));

        chooseArchiveDate(2024, 0, 10);
        // January 10 has no issue, which the kiosk reports by a toast.
        AppHost.waitFor(() -> kiosk.getString(R.string.no_issue_on_date).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void chooseArchiveDate(int year, int month, int day) throws Exception {
        shadowOf(kiosk).clickMenuItem(R.id.menu_archive);
        AppHost.waitFor(() -> kiosk.getSupportFragmentManager().findFragmentByTag("ARCHIVE_DATE_CHOOSER") != null);
        DatePickerDialog chooser = (DatePickerDialog) ((DialogFragment) kiosk.getSupportFragmentManager()
                .findFragmentByTag("ARCHIVE_DATE_CHOOSER")).getDialog();
        // Sets the date on the dialog as a user would, before confirming with the positive button.
        chooser.updateDate(year, month, day);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startingLaunchFetchesTheFrontPagesOfTheListedIssues() throws Exception {
        kiosk = AppHost.start(new Intent(app(), KioskActivity.class).putExtra("com.velrotor.reader.starting", true));
        // getUrlsOlder(Long.MAX_VALUE) counts every cached URL; three means one front page for
        // each listed issue.
        AppHost.waitFor(() -> new CacheManager(app(), app().getString(R.string.kiosk_cache_filename)).getUrlsOlder(Long.MAX_VALUE).size() == 3);
    }

    /** A second customer, whose one issue is a copy of issue 102 as 201. */
    private void serveNordvind() throws Exception {
        // The copy of issue 102 as 201 has its customer changed to the second customer.
        AppHost.serveWithIssue(folder.getRoot(), 201, xml -> xml.replace("<customer>lanbefen<", "<customer>nordvind<"));
        Path nordvind = Files.createDirectories(folder.getRoot().toPath().resolve("issues/nordvind"));
        // Moved out of the first customer's folder, so that issue 201 is listed only under the
        // second customer.
        Files.move(folder.getRoot().toPath().resolve("issues/lanbefen/201"), nordvind.resolve("201"));
        Files.write(nordvind.resolve("customer.properties"), "name=Nordvind".getBytes());
    }

    @Test
    public void regionChoiceIsKeptAndRefillsTheKiosk() throws Exception {
        serveNordvind();
        // the stored region list, still fresh, comes through a pipe that gives it only once the
        // chooser shows (or after 10 s, for a chooser that waits for it)
        File stored = new File(app().getFilesDir(), app().getString(R.string.local_url_region_xml));
        // mkfifo makes the stored file a named pipe, so the app's read of it blocks until the
        // thread below writes; exit code 0 means the pipe exists.
        assertEquals(0, new ProcessBuilder("mkfifo", stored.getPath()).start().waitFor());
        // A download time of now keeps the stored list fresh, so the app reads the pipe instead of
        // fetching.
        ReaderPreferenceUtilities.setPreferenceValue(app(), "com.velrotor.reader.region_last_downloaded_key", System.currentTimeMillis());
        // Fetched now from the server, which already lists the second customer.
        byte[] regionList = URLHelper.getInputStream(app().getString(R.string.url_region)).readAllBytes();
        CountDownLatch chooserShown = new CountDownLatch(1);
        Thread pipe = new Thread(() -> {
            try {
                chooserShown.await(10, TimeUnit.SECONDS);
                // Writing to the pipe blocks until the app opens it for reading, then hands over
                // the whole list.
                Files.write(stored.toPath(), regionList);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon, so a thread still blocked on the pipe does not keep the JVM running after the
        // test.
        pipe.setDaemon(true);
        pipe.start();
        // the first start: no region chosen yet
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("com.velrotor.reader.customer_prefix").commit();
        kiosk = AppHost.start(new Intent(app(), KioskActivity.class));
        gallery = AppHost.gallery(kiosk);

        // The latest alert dialog is the first-start question; its positive button opens the
        // region chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> kiosk.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.region_slider_fragment") != null);
        ViewGroup regions = (ViewGroup) kiosk.getSupportFragmentManager()
                .findFragmentByTag("com.velrotor.reader.region_slider_fragment").getView().findViewById(R.id.region_group);
        // The chooser shows before the list has been read, so it has no region buttons yet.
        assertEquals(0, regions.getChildCount());
        // Lets the thread write the list into the pipe.
        chooserShown.countDown();
        // the regions sort by prefix: lanbefen, nordvind
        AppHost.waitFor(() -> regions.getChildCount() == 2);
        // Child 1 is the second customer, by the sort order noted above.
        regions.getChildAt(1).performClick();

        AppHost.waitFor(() -> kiosk.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.region_slider_fragment") == null);
        assertEquals("nordvind", PreferenceManager.getDefaultSharedPreferences(app()).getString("com.velrotor.reader.customer_prefix", null));
        // The kiosk reloads for the chosen customer, whose only issue is 201.
        AppHost.waitFor(() -> gallery.getCount() == 1 && catalog(0) == 201);
    }

    @Test
    public void regionListIsFetchedAgainOnceItsPeriodEnds() throws Exception {
        // Before serveNordvind the region list has one entry.
        assertEquals(1, RegionItem.getRegionItems(app()).size());
        serveNordvind();
        // the stored list, fresh for 3 s more, is read as it is
        long period = app().getResources().getInteger(R.integer.region_xml_re_download_period);
        // Dated one period minus 3000 ms ago: with a period of 60000, that is 57000 ms ago, so the
        // list stays fresh for 3 s more.
        ReaderPreferenceUtilities.setPreferenceValue(app(), "com.velrotor.reader.region_last_downloaded_key", System.currentTimeMillis() - period + 3000);
        // Still fresh, so the stored single-entry list is read even though the server now lists
        // two customers.
        assertEquals(1, RegionItem.getRegionItems(app()).size());

        // 3500 ms passes the end of the period by 500 ms.
        Thread.sleep(3500);
        // Past the period, the list is fetched again and now has both customers.
        assertEquals(2, RegionItem.getRegionItems(app()).size());
    }
}
