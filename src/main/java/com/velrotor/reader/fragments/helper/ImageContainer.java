package com.velrotor.reader.fragments.helper;

import android.content.Context;

import com.velrotor.reader.model.Bitmaps;

/**
 * Something shown as an image: where its image of a kind is found online and where it is stored
 * locally, and the title shown with it.
 */
public interface ImageContainer {

    String getOnlineLocation(Context context, Bitmaps bitmaps);

    String getLocalLocation(Context context, Bitmaps bitmaps);

    String getTitle(Context context);
}
