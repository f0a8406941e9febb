package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading typed arrays of resources (ids, colors, drawables) declared in res/values.
 */
public final class ResourcesUtilities {
    private ResourcesUtilities() {
        // It is a helper class
    }

    /**
     * @return the resource ids of every item of the array, in order (0 for an item that is no
     *         reference)
     */
    public static List<Integer> getArrayResourceIDs(Context context, int arrayResource) {
        TypedArray array = context.getResources().obtainTypedArray(arrayResource);
        List<Integer> ids = new ArrayList<Integer>(array.length());
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getResourceId(i, 0));
        }
        array.recycle();
        return ids;
    }

    /**
     * @return the resource id of item n of the array, or 0
     */
    public static int getArrayResourceId(Context context, int arrayResource, int n) {
        TypedArray array = context.getResources().obtainTypedArray(arrayResource);
        int id = array.getResourceId(n, 0);
        array.recycle();
        return id;
    }

    /**
     * @return the color value of item n of the array (a color or a color reference), or 0
     */
    public static int getArrayColorResourceId(Context context, int arrayResource, int n) {
        TypedArray array = context.getResources().obtainTypedArray(arrayResource);
        int color = array.getColor(n, 0);
        array.recycle();
        return color;
    }

    /**
     * @return the color as an HTML color, e.g. 0xFF3366CC gives "#3366CC" (alpha is dropped)
     */
    public static String convertColor2Html(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
