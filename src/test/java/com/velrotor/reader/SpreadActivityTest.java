/*
 * Opens SpreadActivity on issue 102 as ArticlesTestData stores it. It covers page rendering from
 * the vector layer, zoom by double tap and flips by swipe, buttons and the page bar. It also
 * covers hit-zone taps, sections, the bookmark kept on leaving, interstitial ads between flips,
 * and side-by-side inner pages in landscape. Touches are built as MotionEvents dispatched to the
 * spread view. The main looper is advanced with idleFor so delayed gesture handling runs. open and
 * flip wait until no flip is in process and the view has a drawable before a test reads the model.
 * flip first sleeps past the minimum time between page shifts so that successive clicks are spaced
 * at least that far apart.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.fragments.PagesContainerAdapter;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.parsers.CachedGlyphs;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.view.PageView;
import com.velrotor.reader.view.images.AdsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import no.lanbefen.areader.AppHost;
import stubs.ContentServer;

/**
 * The reader on issue 102 of the stub server, stored as a download stores it; the reader fetches
 * the page files it needs through the issue's authenticated addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CatalogID catalog;
    private Intent openIssue;

    @Before
    public void storeIssue() throws Exception {
        // AppHost is set up before the issue is loaded, since loading goes through the stub
        // server.
        AppHost.setUp();
        // Page -1 in openIssue asks for the stored bookmark, which is page 1 for a fresh issue.
        catalog = ArticlesTestData.loadIssue(102);
        app = RuntimeEnvironment.getApplication();
        // As the library opens it: at the bookmark.
        openIssue = SpreadModel.putExtra(new Intent(app, SpreadActivity.class), catalog, -1, null);
    }

    @After
    public void tearDown() {
        ContentServer.useData(null);
    }

    @Test
    public void readsTheIssue() throws Exception {
        ActivityController<SpreadActivity> controller = open(openIssue);
        final SpreadActivity reader = controller.get();
        SpreadModel model = reader.getSpreadModel();
        assertEquals(1, model.getCurrentPageNumber());
        assertTrue(reader.getSpreadView() instanceof PageView);

        // The vector layer of page 1 is drawn over its backdrop, which replaces the thumbnail.
        final Drawable thumbnail = reader.getSpreadView().getDrawable();
        // Counts the polygons in page 1's vector file; the glyph cache must reach that size before
        // the layer counts as drawn.
        final int polygons = countPolygons(1);
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The drawable must also differ from the thumbnail taken before, which shows the
                // backdrop arrived.
                return CachedGlyphs.getGlyphs().size() == polygons && reader.getSpreadView().getDrawable() != thumbnail;
            }
        });
        // Page 1 has four hit zones.
        assertEquals(4, model.getZoneHandler().getHitZones().size());

        // A double tap zooms in, another zooms back out.
        doubleTap(reader);
        // The matrix string is the failure message, so a failure shows the scale actually reached.
        assertTrue(reader.getSpreadView().getImageMatrix().toShortString(), isZoomed(reader));
        doubleTap(reader);
        assertFalse(isZoomed(reader));

        // A swipe to the left flips to the next page.
        View view = reader.getSpreadView();
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // The swipe goes from 90% to 10% of the view width at mid height within 40 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
        waitForPage(reader);
        assertEquals(2, model.getCurrentPageNumber());
        // Only one page view is in the page container after the flip.
        assertEquals(1, ((android.view.ViewGroup) reader.findViewById(R.id.page)).getChildCount());

        // The page read last is the bookmark the issue opens at next time.
        controller.pause().stop().destroy();
        CatalogID stored = DatabaseHelper.getDatabaseHelper(app).getCatalog("lanbefen", 102);
        assertEquals(2, stored.getBookmark(CatalogID.Bookmark.Page));
        // The stored catalog opened at -1 must land on the bookmarked page 2.
        SpreadActivity again = open(SpreadModel.putExtra(new Intent(app, SpreadActivity.class), stored, -1, null)).get();
        assertEquals(2, again.getSpreadModel().getCurrentPageNumber());
    }

    @Test
    public void tapOnAHitZoneOpensItsArticle() throws Exception {
        SpreadActivity reader = open(openIssue).get();
        // Hit zone 102-1a covers 20,110 - 180,220 of page 1.
        float[] point = toScreen(reader.getSpreadView(), 100, 165);
        tap(reader.getSpreadView(), point[0], point[1]);
        // Advances the main looper 400 ms so delayed handling of the tap runs before the started
        // intent is read.
        idle(400);

        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
        // The hit zone's article is matched by its reference ID.
        assertEquals("102-1a", ((Article) article.getSerializableExtra("com.velrotor.reader.article")).getRefID());
    }

    @Test
    public void pageBarGoesToThePageTapped() throws Exception {
        SpreadActivity reader = open(openIssue).get();
        // The page bar is found by the tag the reader adds it under.
        PageBarFragment pageBar = (PageBarFragment) reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.page_bar");
        assertNotNull(pageBar);
        final Gallery pages = (Gallery) pageBar.getView().findViewById(R.id.pages);
        // Opened, the bar loads the thumbnails into the items it finds by their tags.
        pageBar.showHide();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The holder kept in each item's tag records whether its thumbnail is loaded.
                return pages.getChildCount() > 0 && ((PagesContainerAdapter.ImageContainerHolder) pages.getChildAt(0).getTag()).imageLoaded;
            }
        });
        // One bar item for each of the issue's four pages.
        assertEquals(4, pages.getAdapter().getCount());

        // Position 3 goes to page 3.
        pageBar.onItemClick(3);
        waitForPage(reader);
        assertEquals(3, reader.getSpreadModel().getCurrentPageNumber());
    }

    @Test
    public void sectionOpensTheReaderAtItsFirstPage() throws Exception {
        // The reader's menu opens the sections at the page shown.
        SpreadActivity shown = open(SpreadModel.putExtra(new Intent(app, SpreadActivity.class), catalog, 4, null)).get();
        shadowOf(shown).clickMenuItem(R.id.menu_sections);
        // paused and resumed, as under a dialog, it still shows its sections
        final SectionActivity sections = Robolectric.buildActivity(SectionActivity.class, shadowOf(shown).getNextStartedActivity()).setup().pause().resume().get();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Page 4 lies in the section that starts at page 3, so the sections screen reports
                // that section's first page.
                return sections.getCurrentPageNumber() == 3;
            }
        });

        // The gallery's selected item is the section of the page shown.
        Section business = (Section) ((Gallery) sections.findViewById(R.id.image_gallery)).getSelectedItem();
        sections.onItemClick((ImageContainer) business);
        Intent reader = shadowOf(sections).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
        // Picking a section opens the reader at the section's first page, 3.
        assertEquals(3, reader.getIntExtra("com.velrotor.reader.page", 0));
    }

    @Test
    public void interstitialComesBetweenPages() throws Exception {
        // Ads are fetched before the reader opens.
        AdUtility.fetchAds(app.getString(R.string.url_adssource, "small", "test"), app);
        SpreadActivity reader = open(openIssue).get();
        // A flip back at page 1 cannot move and does not count.
        flip(reader, R.id.page_prev_page);
        // The interval comes from resources, so the test follows its value.
        int flips = reader.getResources().getInteger(R.integer.number_of_page_flips_between_ad);
        // From page 1, the first flips - 1 flips reach page flips, and the last one brings the ad
        // while the model stays on that page; with 3 that is pages 2 and 3, then the ad at 3.
        for (int i = 1; i <= flips; i++) {
            flip(reader);
        }
        assertTrue(reader.getSpreadView() instanceof AdsView);
        assertEquals(flips, reader.getSpreadModel().getCurrentPageNumber());
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The stub server records an impression request once the ad has been shown.
                return !ContentServer.recorded("impression").isEmpty();
            }
        });

        // The flip after the ad moves on to the next page, flips + 1.
        flip(reader);
        assertTrue(reader.getSpreadView() instanceof PageView);
        assertEquals(flips + 1, reader.getSpreadModel().getCurrentPageNumber());

        // Nor do flips past the last page, and none of them is taken for the ad.
        for (int i = 1; i <= flips; i++) {
            flip(reader);
        }
        // flips + 1 is the last page here, so none of these flips moves, and none brings the ad.
        assertTrue(reader.getSpreadView() instanceof PageView);
        // An ad taken by a flip back from the last page gives way to that page on a flip past it.
        flip(reader, R.id.page_prev_page);
        flip(reader);
        // From the last page, a back flip and a forward flip return to it; the second back flip is
        // then taken by the ad.
        flip(reader, R.id.page_prev_page);
        assertTrue(reader.getSpreadView() instanceof AdsView);
        flip(reader);
        assertTrue(reader.getSpreadView() instanceof PageView);
        // The forward flip from that ad goes to the last page, not past it.
        assertEquals(flips + 1, reader.getSpreadModel().getCurrentPageNumber());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheInnerPagesOfASectionSideBySide() throws Exception {
        // Issue 102 as 106 with one section of its four pages.
        AppHost.serveWithIssue(folder.getRoot(), 106, xml -> xml.replace("last=\"2\"", "last=\"4\"").replaceFirst("<section first=\"3\"[^/]*/section>", ""));
        CatalogID oneSection = ArticlesTestData.loadIssue(106);
        SpreadActivity reader = open(SpreadModel.putExtra(new Intent(app, SpreadActivity.class), oneSection, 1, null)).get();
        // Page 1 stands alone at the start of the section.
        assertEquals(1, reader.getSpreadModel().getNumberOfPagesToShow());
        int pageWidth = reader.getSpreadView().getDrawable().getIntrinsicWidth();

        flip(reader);
        SpreadModel model = reader.getSpreadModel();
        assertEquals(2, model.getCurrentPageNumber());
        assertEquals(2, model.getNumberOfPagesToShow());
        // The shown drawable of the pair is two pages wide.
        assertEquals(2 * pageWidth, reader.getSpreadView().getDrawable().getIntrinsicWidth());
        // The zones in use are exactly those of pages 2 and 3 together.
        assertEquals(model.getZoneHandler().getHitZones(2).size() + model.getZoneHandler().getHitZones(3).size(), model.getZoneHandler().getHitZones().size());

        // The last page stands alone again.
        flip(reader);
        // From the pair 2-3, one flip reaches page 4.
        assertEquals(4, model.getCurrentPageNumber());
        assertEquals(1, model.getNumberOfPagesToShow());

        // The page bar's item of the pair, picked without a touch (keyboard, accessibility), opens the pair.
        PageBarFragment pageBar = (PageBarFragment) reader.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.page_bar");
        final Gallery pages = (Gallery) pageBar.getView().findViewById(R.id.pages);
        pageBar.showHide();
        // The wait holds until item 1 is laid out and can be clicked.
        AppHost.waitFor(() -> pages.getLastVisiblePosition() >= 1);
        // Child indexes count from the first visible item: with item 0 first visible, item 1 is
        // child 1.
        pages.performItemClick(pages.getChildAt(1 - pages.getFirstVisiblePosition()), 1, 1);
        waitForPage(reader);
        // The item of the pair opens it at its first page, 2.
        assertEquals(2, model.getCurrentPageNumber());
    }

    /**
     * Waits for the first page so every test starts with a drawn, settled view.
     */
    private ActivityController<SpreadActivity> open(Intent intent) throws Exception {
        ActivityController<SpreadActivity> controller = Robolectric.buildActivity(SpreadActivity.class, intent).setup();
        waitForPage(controller.get());
        return controller;
    }

    private void flip(SpreadActivity reader) throws Exception {
        flip(reader, R.id.page_next_page);
    }

    private void flip(SpreadActivity reader, int button) throws Exception {
        // The sleep waits out the minimum interval between page shifts plus 10 ms.
        Thread.sleep(reader.getResources().getInteger(R.integer.minimum_time_between_page_shift) + 10);
        reader.findViewById(button).performClick();
        waitForPage(reader);
    }

    private void waitForPage(final SpreadActivity reader) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            // Both must hold: no flip running and a drawable in the view.
            public Boolean call() {
                return !reader.isFlipInProcess() && reader.getSpreadView().getDrawable() != null;
            }
        });
    }

    private boolean isZoomed(SpreadActivity reader) {
        float[] values = new float[9];
        reader.getSpreadView().getImageMatrix().getValues(values);
        // Zoomed means a horizontal scale above 1.5 times the minimum zoom; with a minimum of 0.5
        // the scale must exceed 0.75.
        return values[Matrix.MSCALE_X] > reader.getMultiTouchListener().getMinZoomFactor() * 1.5f;
    }

    private void doubleTap(SpreadActivity reader) {
        View view = reader.getSpreadView();
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // Both taps hit the view centre 60 ms apart, close enough to count as a double tap.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The longer idle lets delayed gesture handling finish before the matrix is read.
        idle(400);
    }

    private void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 10 ms apart make a tap rather than a press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(60);
    }

    /** A point of the shown page (page pixels) on the screen. */
    private float[] toScreen(android.widget.ImageView view, float x, float y) {
        // Page coordinates are on a 400-pixel-wide page; an 800-pixel drawable scales them by 2,
        // so (100,165) becomes (200,330) before the image matrix maps it to the screen.
        float bitmapPerPagePixel = view.getDrawable().getIntrinsicWidth() / 400f;
        float[] point = {x * bitmapPerPagePixel, y * bitmapPerPagePixel};
        view.getImageMatrix().mapPoints(point);
        return point;
    }

    private static int countPolygons(int page) throws Exception {
        int polygons = 0;
        // The path is relative to the working directory the tests run in.
        for (String line : Files.readAllLines(new File("stubs/data/issues/lanbefen/102/pages/" + page + ".vec").toPath())) {
            // A polygon line starts with a six-digit hex color and a space.
            if (line.matches("#[0-9a-fA-F]{6} .*")) {
                polygons++;
            }
        }
        return polygons;
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
