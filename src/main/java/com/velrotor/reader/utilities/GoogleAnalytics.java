/*
 * Constant strings for analytics categories, actions and type labels; interface fields are
 * implicitly public static final, so code can read them without an instance.
 */
package com.velrotor.reader.utilities;

/** Google analytic constants */
public interface GoogleAnalytics {
    /**
     * Holds a %s placeholder to fill before use: String.format(CATEGORY_FEED, "News") gives "News
     * - Feed".
     */
    String CATEGORY_FEED = "%s - Feed";
    String CATEGORY_ARTICLE = "Article";
    String CATEGORY_SEARCH = "Search";
    String CATEGORY_INTERSTITIAL = "Interstitial";

    String ACTION_ARTICLE = "%s";

    String IMPRESSION = "Impression";
    String CLICK = "Click";

    String CURRENT = "Current";
    String LOCAL = "Local";
    String ARCHIVE = "Archive";

    String NORMAL_TYPE = "normal";
    String INTERNAL_TYPE = "internal";
    String EXTERNAL_TYPE = "external";
    String LIMITED_TYPE = "limited";
}
