/*
 * Holds string constants used as keys for intent extras and saved-state bundles, so the writer and
 * the reader of a value share one name. WebPageActivity, for example, writes LINK, WIDTH and
 * SHOW_ACTION_BAR in createIntent and TITLE_ID in the info and help starters, then reads them back
 * in onCreate. Each value must stay distinct, because two keys with the same string would
 * overwrite each other in one bundle.
 */
package com.velrotor.reader.activityhelper;

public interface Keys {

    String CANCELABLE = "com.velrotor.reader.cancelable";
    String ICON_ID = "com.velrotor.reader.icon_id";
    String MESSAGE = "com.velrotor.reader.message";
    String NEGATIVE_ID = "com.velrotor.reader.negative_id";
    String POSITIVE_ID = "com.velrotor.reader.positive_id";
    String QUERY = "com.velrotor.reader.query";
    String SHOWING_SPINNER = "com.velrotor.reader.showing_spinner";
    /**
     * Carries a string resource id, not text; WebPageActivity passes it to getString and falls
     * back to R.string.empty.
     */
    String TITLE_ID = "com.velrotor.reader.title_id";

    String CUSTOMER_PREFIX = "com.velrotor.reader.customer_prefix";

    String BILLING_SUPPORTED = "com.velrotor.reader.billing_supported";
    /**
     * Prefixed with com.velrotor rather than com.velrotor.reader, unlike its neighbours.
     */
    String STRUCTURE_FIRST_START = "com.velrotor.structure_first_start";

    String DAY = "com.velrotor.reader.day";
    String MONTH = "com.velrotor.reader.month";
    String YEAR = "com.velrotor.reader.year";

    String EDITION = "com.velrotor.reader.model.content.edition";
    String FOLDER_ID = "com.velrotor.reader.folder_id";
    String MESSAGE_ID = "com.velrotor.reader.message_id";
    String PROVISIONAL = "com.velrotor.reader.provisional";
    String PASSWORD = "com.velrotor.reader.password";

    String AD_SHOWN = "com.velrotor.reader.ad_shown";
    String CATALOG = "com.velrotor.reader.catalog";
    String HEIGHT = "com.velrotor.reader.height";
    String IS_STARTED_FROM_NOTIFICATION = "com.velrotor.reader.is_started_from_notification";
    String LAYOUT_VALUE = "com.velrotor.reader.layout_value";
    String PAGE = "com.velrotor.reader.page";
    String REVERSE_GALLERY = "com.velrotor.reader.reverse_gallery";
    String SECTION = "com.velrotor.reader.section";
    String STARTING = "com.velrotor.reader.starting";
    String STYLE = "com.velrotor.reader.style";
    String TEXT_SIZE = "com.velrotor.reader.text_size";
    String THEME = "com.velrotor.reader.theme";
    String TITLE_VIEW_ID = "com.velrotor.reader.title_view_id";
    String TIME = "com.velrotor.reader.time";
    /**
     * WebPageActivity reads its address from LINK, not from this key.
     */
    String URL = "com.velrotor.reader.url";
    /**
     * WebPageActivity treats a width of 0 or less as no initial scale.
     */
    String WIDTH = "com.velrotor.reader.width";
    String SECTION_OBJECT = "com.velrotor.reader.section_object";

    String HIT_ZONE_INDICATOR = "com.velrotor.reader.show_hit_zone_indicator";

    String SCROLL = "com.velrotor.reader.scroll";

    String IMAGE_CONTAINER = "com.velrotor.reader.image_container";
    String IS_DIALOG = "com.velrotor.reader.is_dialog";
    /**
     * The suffix is upper-case, unlike the other keys, so callers must use the constant rather
     * than retyping the string.
     */
    String WAIT_TIME = "com.velrotor.reader.WAIT_TIME";

    String IS_PAGE_BAR_SHOWING = "com.velrotor.reader.is_page_bar_showing";

    String SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";

    /**
     * WebPageActivity defaults this to true when the extra is missing.
     */
    String SHOW_ACTION_BAR = "com.velrotor.reader.show_action_bar";
    String SHOW_TITLE = "com.velrotor.reader.show_title";
    String SUBSCRIPTION_MESSAGE = "com.velrotor.reader.subscription_message";

    String SELECTED_POSITION = "com.velrotor.reader.selected_position";
    String SELECTED_CATEGORY = "com.velrotor.reader.selected_category";
    String TAB_BAR_BUTTON_ID = "com.velrotor.reader.tab_bar_button_id";

    /**
     * RESULT_FOUND, SHOW_SEARCH_RESULT, ROW_FOUND and RESULT_COUNT have no package prefix, so they
     * must not collide with other plain names in the same bundle.
     */
    String RESULT_FOUND = "result_found";
    String SHOW_SEARCH_RESULT = "show_search_result";

    String ROW_FOUND = "row_found";
    String RESULT_COUNT = "result_count";
    String ARCHIVE_RESULT_LIST = "com.velrotor.reader.archive_result_list";
    String SEARCH_RESULT = "com.velrotor.reader.search_archive_result";

    String DIALOG_TAG = "com.velrotor.reader.dialog_tag";

    String PAGE_BAR_BOTTOM = "com.velrotor.reader.page_bar_bottom";

    /**
     * Read by WebPageActivity.onCreate, then rewritten there by its regex arrays.
     */
    String LINK = "com.velrotor.reader.link";

    String ACTIVITY_RESULT = "com.velrotor.reader.activity.result";
    String PUSH_NOTIFICATION_MESSAGE = "com.velrotor.reader.push_notification_message";
    String HAS_ARTICLES = "com.velrotor.reader.has_article";

    /*
     * Rotation
     */
    String OVERRIDE_LANDSCAPE = "com.velrotor.reader.fragments.override_landscape_false";
    String PAGE_WATCHED_IN_PORTRAIT = "com.velrotor.reader.page_watched_in_portrait";

    String URI_TARGET_PROVISIONAL = "com.velrotor.reader.uri.target.provisional";

    String URI_TARGET_PAGE = "com.velrotor.reader.uri.target.page";

    String ARTICLE = "com.velrotor.reader.article";

    /* RSS*/
    String RSS_LIST_ITEM = "com.velrotor.reader.fragments.rss_list_item";
    String SHOWN_FULL_RSS_ITEM = "com.velrotor.reader.fragments.shown_full_rss_item";
    String RSS_IMAGE_ITEM = "com.velrotor.reader.rss_image_item";
}
