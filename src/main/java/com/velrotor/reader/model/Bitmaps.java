package com.velrotor.reader.model;

import com.velrotor.reader.R;

/**
 * The kinds of page image a catalog has. Each kind is tied to the string resource that formats the
 * local file name of one page from its page number.
 */
public enum Bitmaps {

    THUMBNAIL_PAGE(R.string.local_thumbnail_page_small),
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    /**
     * The page without its text, which the vector layer is drawn on.
     */
    BACKGROUND(R.string.local_no_text_page),
    VECTOR_FORMAT(R.string.local_vector_format),
    ARCHIVE_LARGE(R.string.local_archive_large);

    private final int value;

    Bitmaps(final int value) {
        this.value = value;
    }

    /**
     * @return the id of the string resource formatting the local file name of a page
     */
    public int getValue() {
        return value;
    }

    /**
     * The kind whose file name resource is resId, or null when none is.
     */
    public static Bitmaps getBitmap(final int resId) {
        for (final Bitmaps bitmaps : values()) {
            if (bitmaps.value == resId) {
                return bitmaps;
            }
        }
        return null;
    }
}
