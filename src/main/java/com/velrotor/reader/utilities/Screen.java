package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.model.Bitmaps;

/**
 * Classification of screen size and types. A screen is big when its
 * configuration screen layout size is large or extra-large.
 */
public final class Screen {
    private static final String TAG = Screen.class.toString();

    private Screen() {

    }

    public static boolean isBigScreen(Resources resources) {
        Configuration config = resources.getConfiguration();
        // The mask keeps only the size bits of screenLayout; the other layout flags are ignored.
        int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Get the page thumbnail bitmap type fitting the screen size
     * 
     * @param resources
     * @return large thumbnail on big screens, otherwise normal thumbnail
     */
    public static Bitmaps getThumbnailKind(Resources resources) {
        if (isBigScreen(resources)) {
            return (Bitmaps.LARGE_THUMBNAIL_PAGE);
        }
        return (Bitmaps.THUMBNAIL_PAGE);
    }

    /**
     * Display metrics provides the size of xdpi, ydpi and the display's height
     * and width in pixels.
     * <p>
     * The display density is the number of pixels inside an inch on the
     * screen.
     * The screen size (in pixels) is recalculated into inches of the x-density
     * and y-density.
     * <p>
     * Example: Screen size 1480px and density 148 is recalculated into 10 inches
     * or 25 cm
     * <p>
     * The latter have a Pythagorean (h^2 = x^2 + y^2) into a single number, the size
     * of the screen in inches. The rounding error should be insignificant with in the
     * screen sizes category, but may come as a small rounding error, due to the precision
     * provide by the API. The measure is still a good to compare with actual physical screen
     * sizes measured in inches.
     * 
     * @param metrics
     *            DisplayMetrics determined for a screen
     * @return screen size in inches
     */
    public static double getScreenSizeInInches(DisplayMetrics metrics) {
        double width_inch;
        double height_inch;

        // Take orientation into account
        if (isInLandscape(metrics)) {
            // Width is longer side of the screen
            width_inch = (double) metrics.widthPixels / metrics.xdpi;
            height_inch = (double) metrics.heightPixels / metrics.ydpi;
        } else {
            // Height is longer side of the screen
            width_inch = (double) metrics.heightPixels / metrics.ydpi;
            height_inch = (double) metrics.widthPixels / metrics.xdpi;
        }
        // Pythagoras length of the diagonal
        return Math.sqrt(Math.pow(width_inch, 2.0) + Math.pow(height_inch, 2.0));
    }

    /**
     * Classify the screen as large or small based on the screen layout size.
     * 
     * @param resources
     *            to analyze how to display content
     * @return large screen type for big screens, otherwise small screen type
     */
    public static ScreenTypes getScreenSize(Resources resources) {
        // Only LARGE_SCREEN or SMALL_SCREEN are returned here; MEDIUM_SCREEN is never chosen.
        if (isBigScreen(resources)) {
            return ScreenTypes.LARGE_SCREEN;
        } else {
            return ScreenTypes.SMALL_SCREEN;
        }
    }

    /**
     * Log the screen layout size: small, normal, large or extra-large
     * 
     * @param resources
     */
    public static void printScreenSize(Resources resources) {

        Configuration config = resources.getConfiguration();

        // Chop off the screen size
        int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d(TAG, "Screen size is: Large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.d(TAG, "Screen size is: Extra-Large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d(TAG, "Screen size is: Normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d(TAG, "Screen size is: Small");
                break;
            default:
                Log.d(TAG, "Screen size is: Undefined");
        }
    }

    /**
     * Check if the current screen's orientation is landscape
     * 
     * @param metrics
     *            determined by device
     * @return true if screen's orientation is landscape otherwise false
     */
    public static boolean isInLandscape(DisplayMetrics metrics) {
        // A square screen (equal width and height) counts as portrait.
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * Returns a value which is of the base of on densityDpi
     * 
     * @param context
     *            to read the display metrics from
     * @param base
     *            the values are based from
     * @return new size based on base
     */
    public static int calculateDensitySize(Context context, int base) {

        // For example, densityDpi 240 with base 10 gives 240 / 160 = 1.5, then 1.5 * 10 = 15.
        return (int) ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT * base);
    }

    public static enum ScreenTypes {
        /**
         * The numeric value and name are separate from the ordinal. Reordering the constants does
         * not change getValue().
         */
        LARGE_SCREEN(1, "high"),
        MEDIUM_SCREEN(2, "medium"),
        SMALL_SCREEN(3, "small");

        private final int type;
        private final String name;

        ScreenTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return type;
        }

        public String getName() {
            return name;
        }
    }
}
