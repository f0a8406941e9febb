/*
 * Collects string constants used as tags for fragments and for dialogs that have no fragment of
 * their own; the interface declares no methods, so callers use it only for these values.
 */
package com.velrotor.reader.fragments;

/**
 * Tags for fragments. Also for dialogs where no fragment is needed.
 */
public interface Tags {
    /**
     * Fields of an interface are implicitly public, static and final, so the modifiers here only
     * restate that; each value is a compile-time constant and is copied into the code that uses
     * it.
     */
    public static final String ARCHIVE_SEARCH_RESULTS = "com.velrotor.reader.ARCHIVE_SEARCH_RESULTS";
    public static final String ARCHIVE_SNIPPET_PREVIEW = "com.velrotor.reader.ARCHIVE_SNIPPET_PREVIEW";
    public static final String ARTICLE_FRAGMENT = "com.velrotor.reader.article_fragment";
    public static final String ARTICLE_GALLERY_DIALOG_FRAGMENT = "ARTICLE_GALLERY_DIALOG_FRAGMENT";
    public static final String GALLERY_FRAGMENT = "com.reader.velrotor.gallery_fragment";
    public static final String PAGE_BAR_FRAGMENT = "com.velrotor.reader.page_bar_fragment";
    /**
     * The value does not follow the constant's name, so code matching on this tag must use the
     * value as it stands.
     */
    public static final String PAGE_VIEW = "SpreadView";
    public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    public static final String REGION_SLIDER_FRAGMENT = "com.velrotor.reader.region_slider_fragment";
    public static final String SEARCH_BAR_FRAGMENT = "com.velrotor.reader.SEARCH_BAR_FRAGMENT";
    public static final String SEARCH_RESULT_FRAGMENT = "com.velrotor.reader.SEARCH_RESULT_FRAGMENT";

    /**
     * Most dialog values add a _DIALOG suffix to the constant's name, but ARCHIVE_DATE_CHOOSER and
     * INSTALL_T2S do not, and MOBILE_NETWORK uses a longer value, so refer to the constant rather
     * than rebuilding the string from its name.
     */
    public static final String ERROR_PARSING_DATA            = "ERROR_PARSING_DATA_DIALOG";
    public static final String MARKET_NOT_AVAILABLE                = "MARKET_NOT_AVAILABLE_DIALOG";
    public static final String ERROR_SAVING_PREFERENCE       = "ERROR_SAVING_PREFERENCE_DIALOG";
    public static final String CHOOSE_LANGUAGE               = "CHOOSE_LANGUAGE_DIALOG";
    public static final String ARCHIVE_DATE_CHOOSER = "ARCHIVE_DATE_CHOOSER";

    public static final String SAVE_FOLDER_ID = "SAVE_FOLDER_ID_DIALOG";
    public static final String ERROR_LOGIN = "ERROR_LOGIN_DIALOG";
    public static final String INSTALL_T2S = "INSTALL_T2S";
    public static final String MARKET_NOT_SUPPORTED = "MARKET_NOT_SUPPORTED_DIALOG";
    public static final String MOBILE_NETWORK = "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG";
    public static final String NO_NETWORK = "NO_NETWORK_DIALOG";
    public static final String SUBSCRIPTION_PASSWORD = "SUBSCRIPTION_PASSWORD_DIALOG";
}
