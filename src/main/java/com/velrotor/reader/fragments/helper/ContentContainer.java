package com.velrotor.reader.fragments.helper;

import android.content.Context;

/**
 * An image container that also has text shown under its title: a subtitle and a content, both
 * HTML.
 */
public interface ContentContainer {

    String getSubTitle(Context context);

    String getContent(Context context);
}
