/*
 * Inflates every layout resource in LAYOUTS through a cloned inflater whose Factory2 intercepts
 * fragment tags. For each fragment tag it loads the class named in android:name and asserts it
 * extends the support library Fragment. It then returns an empty FrameLayout, so no fragment is
 * created. Every other tag gets null from the factory, and the inflater builds those views as
 * usual, so custom view classes named in the layouts are really instantiated. An inflation error
 * throws and fails the test.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout the code inflates or sets inflates, with the views of the classes the code casts
 * them to. Fragments declared in a layout are checked to be support fragments and are replaced by
 * an empty view, so this test does not run their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Only layouts listed here are checked; each one is inflated on its own, so their order does
     * not matter.
     */
    private static final int[] LAYOUTS = {
            R.layout.archive_search_snippet_activity_layout, R.layout.archive_snippet_layout,
            R.layout.article_fragment, R.layout.article_gallery, R.layout.article_list_fragment,
            R.layout.article_tab, R.layout.articles_view_article, R.layout.articles_view_category,
            R.layout.auth_view, R.layout.authenticate_fragment, R.layout.edition_layout,
            R.layout.edition_layout_item, R.layout.edition_layout_item_subfolder,
            R.layout.edition_layout_subfolder, R.layout.full_rss_content,
            R.layout.full_rss_content_layout, R.layout.full_rss_list_category,
            R.layout.full_rss_list_category_nav, R.layout.full_rss_list_fragment,
            R.layout.full_rss_list_item, R.layout.full_rss_list_layout, R.layout.image_gallery,
            R.layout.kiosk_rss_list_item, R.layout.kiosk_view, R.layout.kiosk_view_item,
            R.layout.library_view, R.layout.library_view_item, R.layout.login_fragment,
            R.layout.login_layout, R.layout.notification_download_progress, R.layout.page_bar_bottom,
            R.layout.page_bar_top, R.layout.page_bar_view_item, R.layout.page_bar_view_item_dual,
            R.layout.page_view, R.layout.password_dialog_view, R.layout.rss,
            R.layout.rss_image_fragment, R.layout.rss_image_layout,
            R.layout.rss_image_view_item, R.layout.search_article_item, R.layout.search_interface,
            R.layout.search_layout, R.layout.search_results_layout, R.layout.section_fragment,
            R.layout.section_name_button, R.layout.section_view, R.layout.splash_screen,
            R.layout.tab_bar_item, R.layout.vertical_region_slider, R.layout.webpage_view,
    };

    @Test
    public void everyLayoutTheCodeNamesInflates() {
        // A bare Activity gives inflation a themed context without starting any of the app's
        // screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A factory can be set only once per inflater, and setting it again throws, so the factory
        // goes on a fresh clone rather than the activity's own inflater.
        LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The parent-aware variant ignores the parent and delegates, so both entry points
                // behave alike.
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if (!"fragment".equals(name)) {
                    // Null hands the tag back to the inflater's default view creation.
                    return null;
                }
                String fragment = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                try {
                    // The class name is the failure message, so a failing run names the fragment.
                    assertTrue(fragment, android.support.v4.app.Fragment.class.isAssignableFrom(Class.forName(fragment)));
                } catch (ClassNotFoundException e) {
                    // An unknown class name becomes an assertion failure that names it, rather
                    // than an unexpected exception.
                    throw new AssertionError(fragment, e);
                }
                // The empty frame takes the tag's place, so the fragment's own screen and
                // lifecycle never run here.
                return new FrameLayout(context);
            }
        });
        for (int layout : LAYOUTS) {
            // The throwaway parent lets the root's layout params resolve; attachToRoot false keeps
            // the view from being added to it.
            assertNotNull(inflater.inflate(layout, new FrameLayout(activity), false));
        }
    }
}
