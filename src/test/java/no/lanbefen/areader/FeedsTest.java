/*
 * Drives the feed screens under Robolectric, each test starting from AppHost.setUp's fresh state
 * and ending with AppHost.tearDown destroying the activities it started. A screen is reached by
 * taking the intent the previous screen fired (AppHost.next) and handing it to AppHost.start, so
 * each step also checks what the app chose to open. Work on the app's own threads is awaited with
 * AppHost.waitFor, which idles the main looper in 20 ms steps until a condition holds. The helpers
 * at the end read list rows by title, click them, and send synthetic fling gestures to the content
 * page until another item shows.
 */
package no.lanbefen.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.RSSImageActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.lanbefen.areader.fragments.FullRSSContentFragment;
import no.lanbefen.areader.model.content.FullRSS;
import no.lanbefen.areader.model.content.RSSItem;
import no.lanbefen.areader.model.content.RSSListItem;

/**
 * The feed screens through the app's own entry points, against the content server
 * replacement's free "news" feed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test needs the server, Wi-Fi and the bound download service, since the screens
        // load their feeds through them.
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        // Destroys the started activities newest first, so their threads stop before the next test
        // resets the singletons.
        AppHost.tearDown();
    }

    @Test
    public void fullRssChecksAccessListsByCategoryAndOpensSharesZoomsAndSwipes() throws Exception {
        CustomRSSListActivity custom = AppHost.start(new Intent(app, CustomRSSListActivity.class));
        // The tab bar's button is expected to start the full list at once; its intent is only
        // checked, not started.
        custom.getSupportFragmentManager().findFragmentByTag("tabbar_full_rss").getView().findViewById(R.id.tab_bar_button).performClick();
        assertEquals(FullRSSListActivity.class.getName(), AppHost.next().getComponent().getClassName());
        // The menu item fires a second intent for the full list, which is the one started below.
        assertTrue(custom.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_full_rss)));
        FullRSSListActivity list = AppHost.start(AppHost.next()); // opened once the server granted access

        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The rows load on the app's threads, so the list is empty until then.
        AppHost.waitFor(() -> rows.getCount() > 0);
        // Category headings are rows too: row 0 is the "Wind" heading, row 1 its first item.
        assertEquals(Arrays.asList("Wind", "Offshore wind zone gets six bids"), titles(rows).subList(0, 2));
        assertTrue(titles(rows).containsAll(Arrays.asList("Solar", "Europe/Africa", "Americas", "Asia")));
        ViewGroup buttons = (ViewGroup) list.findViewById(R.id.list_category_buttons);
        buttons.getChildAt(2).performClick(); // "Solar"
        assertEquals(Arrays.asList("Solar peak breaks April record", "Desert solar park doubles in size", "Solar panels for schools in Africa"), titles(rows));
        // "All" is restored before drilling down, because click looks titles up in whatever the
        // rows show now.
        buttons.getChildAt(0).performClick(); // "All"
        // Clicking a heading drills into that category, whose list starts with its "Latest"
        // subcategory.
        click(rows, "Wind");
        assertEquals(Arrays.asList("Latest", "Offshore wind zone gets six bids"), titles(rows).subList(0, 2));
        click(rows, "Offshore");
        assertEquals(Arrays.asList("Offshore", "Offshore wind zone gets six bids", "Floating wind farm starts in the Americas"), titles(rows));
        // Back goes up one level, from "Offshore" to Wind's list, which starts with "Latest"
        // again.
        list.findViewById(no.lanbefen.areader.R.id.rss_back_button).performClick();
        assertEquals("Latest", titles(rows).get(0));

        click(rows, "Offshore wind zone gets six bids");
        // Built with its own controller, kept as shown, so the activity can be recreated further
        // down.
        ActivityController<FullRSSContentActivity> shown = Robolectric.buildActivity(FullRSSContentActivity.class, AppHost.next()).setup();
        FullRSSContentActivity content = shown.get();
        WebView page = (WebView) content.findViewById(R.id.full_content_webview);
        // String.valueOf turns a not-yet-loaded null URL into "null", so the check simply fails
        // until the item's page is loaded.
        AppHost.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("rss/news-1.html"));
        // the stored page runs its script with no reach into other local files
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs() || page.getSettings().getAllowUniversalAccessFromFileURLs());
        // The title records each level passed through as parent|child pairs in upper case, joined
        // by commas.
        assertEquals("ALL|WIND,WIND|LATEST,WIND|OFFSHORE", ((TextView) content.findViewById(R.id.full_rss_category_title)).getText().toString());

        content.findViewById(R.id.share).performClick();
        // Share starts a chooser; the app's own share intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The greedy leading .* backtracks to the last "http", so only the last URL in the share
        // text is kept, whatever words surround it.
        assertEquals("http://127.0.0.1:8765/feeds/news/items/news-1.html", share.getStringExtra(Intent.EXTRA_TEXT).replaceAll(".*(http\\S*).*", "$1"));
        ((ViewGroup) content.findViewById(R.id.article_zoom)).getChildAt(1).performClick();
        // The zoom group's second child, clicked just above, must raise the text zoom to 110.
        assertEquals(110, page.getSettings().getTextZoom());

        // a swipe to the left shows the next item, one to the right the previous
        assertEquals("Coastal park repowered with taller turbines", swipe(content, -1));
        // The intent still names news-1, so the item shown after recreation has to come from the
        // saved state.
        content = shown.recreate().get(); // turned: the same item
        assertEquals("Coastal park repowered with taller turbines", ((FullRSSContentFragment) content.getSupportFragmentManager().findFragmentById(R.id.full_rss_content_fragment)).getShownItem().getTitle());
        // A swipe to the right goes back from the coastal item to the one first opened.
        assertEquals("Offshore wind zone gets six bids", swipe(content, 1));

        // an item no longer in the feed: a swipe to the right leaves it shown, as one to the left does
        FullRSS gone = new FullRSS("news-0", "Wind tender opens", "Bids due in April", "ALL|Wind",
                "http://127.0.0.1:8765/feeds/news/items/news-0.html", "http://127.0.0.1:8765/feeds/news/items/news-0.html", "2024-03-30 08:00");
        // A copy of the content intent whose item is swapped for one the feed does not contain.
        FullRSSContentActivity stale = Robolectric.buildActivity(FullRSSContentActivity.class,
                new Intent(content.getIntent()).putExtra("com.velrotor.reader.fragments.rss_list_item", gone)).setup().get();
        // Flings without waitFor, since success here is that nothing changes.
        for (int i = 0; i < 50; i++) { // 2 s, time enough to load the feed
            fling(stale, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The item that is no longer in the feed is still the one shown.
        assertEquals("Wind tender opens", ((FullRSSContentFragment) stale.getSupportFragmentManager().findFragmentById(R.id.full_rss_content_fragment)).getShownItem().getTitle());
    }

    @Test
    public void customRssListsTheMostPopularItems() throws Exception {
        FullRSSListActivity full = AppHost.start(new Intent(app, FullRSSListActivity.class));
        // The full list's menu leads to the custom list.
        assertTrue(full.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_custom_rss)));
        CustomRSSListActivity custom = AppHost.start(AppHost.next());
        ListView rows = (ListView) custom.findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows.getCount() > 0);
        // Each category heading is followed by its most-read items only.
        assertEquals(Arrays.asList("Wind", "Most read: how a wind turbine works", "Most read: offshore wind in numbers",
                "Solar", "Most read: is rooftop solar worth it?", "Most read: solar panels in winter"), titles(rows));
        click(rows, "Most read: offshore wind in numbers");
        // The clicked row opens content with the item whose GUID is news-10.
        assertEquals("news-10", ((no.lanbefen.areader.model.content.FullRSS) AppHost.next()
                .getSerializableExtra("com.velrotor.reader.fragments.rss_list_item")).getGUID());
    }

    @Test
    public void tickerFeedLoadedFromStoreKeepsItsDownloadTime() throws Exception {
        // Downloads the ticker feed and stores it, so that getRSSItems below reads it from the
        // store.
        RSSItem.downloadRSSItems(app);
        // A minute in the past, so it differs from any time a fresh download would record now.
        long downloaded = System.currentTimeMillis() - 60000;
        ReaderPreferenceUtilities.setPreferenceValue(app, "com.velrotor.reader.rss_xml_last_downloaded_key", downloaded);
        assertFalse(RSSItem.getRSSItems(app).isEmpty());
        // Reading from the store must leave the recorded download time as it was set.
        assertEquals(downloaded, ReaderPreferenceUtilities.getPreferencesLong(app, "com.velrotor.reader.rss_xml_last_downloaded_key"));
    }

    @Test
    public void kioskRssListTickerAndImagePager() throws Exception {
        KioskActivity kiosk = AppHost.start(new Intent(app, KioskActivity.class));

        // the RSS list: a row opens the full RSS list at that item, which opens its content
        ListView rows = (ListView) kiosk.findViewById(R.id.rss_list_fragment).findViewById(android.R.id.list);
        AppHost.waitFor(() -> rows.getCount() > 0);
        // A fresh row view from the adapter, so the row's texts can be read without laying out the
        // list.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Offshore wind zone gets six bids", ((TextView) row.findViewById(R.id.headline)).getText().toString());
        // The time column shows the month and day of the item.
        assertEquals("Apr 12", ((TextView) row.findViewById(R.id.time)).getText().toString());
        rows.performItemClick(row, 0, 0);
        // The row opens the full list, which in turn opens the item's content, fetched as the next
        // intent.
        FullRSSListActivity list = AppHost.start(AppHost.next());
        Intent opened = AppHost.next();
        assertEquals(FullRSSContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Offshore wind zone gets six bids", ((RSSListItem) opened.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item")).getTitle());
        list.finish();

        // the ticker shows the headlines one after another; a tap opens the one shown
        TextView first = (TextView) kiosk.findViewById(R.id.rss_first);
        TextView second = (TextView) kiosk.findViewById(R.id.rss_second);
        List<String> shown = new ArrayList<String>();
        // The ticker alternates between two text views; each distinct visible headline is
        // collected in order of appearance until there are two.
        AppHost.waitFor(() -> {
            for (TextView headline : new TextView[] {first, second}) {
                String text = headline.getText().toString();
                if (headline.getVisibility() == View.VISIBLE && text.length() > 0 && !shown.contains(text)) {
                    shown.add(text);
                }
            }
            return shown.size() >= 2;
        });
        assertEquals(Arrays.asList("Offshore wind zone gets six bids", "Coastal park repowered with taller turbines"), shown);
        // Which headline is showing at the moment of the tap varies, so only the link's common
        // prefix is checked.
        kiosk.findViewById(R.id.rss_layout).performClick();
        Intent web = AppHost.next();
        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("com.velrotor.reader.link").startsWith("http://127.0.0.1:8765/feeds/news/items/news-"));

        // the image pager from the menu's gallery item
        assertTrue(kiosk.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_gallery)));
        RSSImageActivity images = AppHost.start(AppHost.next());
        ViewPager pager = (ViewPager) images.findViewById(R.id.rss_view_pager);
        // Both the adapter's items and a laid-out page must exist before a page view can be read.
        AppHost.waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        View picture = pager.getChildAt(0);
        // The picture loads on another thread; the drawable stays null until then.
        AppHost.waitFor(() -> ((android.widget.ImageView) picture.findViewById(R.id.rss_image_view_item_image)).getDrawable() != null);
        picture.performClick();
        // Tapping a picture opens a screen with that image item as an extra.
        assertNotNull(AppHost.next().getSerializableExtra("com.velrotor.reader.rss_image_item"));
    }

    @Test
    public void publishedWithoutATimeIsShownWhole() {
        // A published value with no time part is returned unchanged.
        assertEquals("2024-04-12", new no.lanbefen.areader.model.content.FullRSS("news-1", "Title", "", "ALL|Wind", "", "", "2024-04-12").getPublishedTime());
    }

    /** Flings across the shown item's page (-1 to the left, 1 to the right) until another item shows; its title. */
    private String swipe(FragmentActivity content, int direction) throws Exception {
        // The fragment is replaced when another item is shown, so its identity marks the change.
        FullRSSContentFragment before = (FullRSSContentFragment) content.getSupportFragmentManager().findFragmentById(R.id.full_rss_content_fragment);
        return AppHost.waitFor(() -> {
            FullRSSContentFragment now = (FullRSSContentFragment) content.getSupportFragmentManager().findFragmentById(R.id.full_rss_content_fragment);
            // Compared by reference: only a new fragment instance counts as a change.
            if (now != before) {
                return now.getShownItem().getTitle();
            }
            // Flings again on each round, since a gesture sent while the feed is loading may have
            // no effect.
            fling(content, direction);
            return null;
        });
    }

    /** One fling across the shown item's page (-1 to the left, 1 to the right). */
    private static void fling(FragmentActivity content, int direction) {
        View page = content.getSupportFragmentManager().findFragmentById(R.id.full_rss_content_fragment).getView().findViewById(R.id.full_content_webview);
        // Uptime is the clock the touch events are timed by; it is used as the gesture's down
        // time.
        long time = SystemClock.uptimeMillis();
        // Left (-1) runs from x 300 to 20, right (1) from 20 to 300: 280 pixels in 40 ms, with the
        // move at the midpoint, 160.
        float from = direction < 0 ? 300 : 20, to = direction < 0 ? 20 : 300;
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to, 100, 0));
    }

    private static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row, heading or item, holds an RSSListItem, so headings are listed by their
            // titles too.
            titles.add(((RSSListItem) rows.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static void click(ListView rows, String title) {
        // The position of the first row with that title; an absent title gives -1.
        int position = titles(rows).indexOf(title);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Lets the work posted by the click run, so the caller sees the rows it leads to.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
