package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;

/**
 * This is a list of all basic ad types.
 *
 */
public enum AdTypes {

    /**
     * getAdType matches these strings exactly and case-sensitively, so their spelling must stay as
     * it is.
     */
    INTERSTITIAL_IPHONE("intersticial_iphone"),
    INTERSTITIAL_IPAD("intersticial_ipad"),
    INTERSTITIAL("interstitial"),
    ARTICLE_SQUARE("article_square"),
    HOME_HORIZONTAL("home_horizontal"),
    HOME_VERTICAL("home_vertical"),
    KIOSK_SQUARE("kiosk_square"),
    HOME_SQUARE("home_square"),
    SPLASH_PHONE("splash_phone"),
    SPLASH_TABLET("splash_tablet"),
    SPLASH("splash");
    
    private String typeString;
    
    AdTypes(final String typeString) {
        this.typeString = typeString;
    }
    
    public String getTypeString() {
        return typeString;
    }

    /**
     * Returns the ad type
     * @return the type from the specific string (exact string match)
     */
    public static AdTypes getAdType(final String type) {
        // Returns null for an unknown or null type; equals on the constant tolerates null.
        return INTERSTITIAL_IPAD.typeString.equals(type) ? INTERSTITIAL_IPAD : INTERSTITIAL_IPHONE.typeString.equals(type) ? INTERSTITIAL_IPHONE : 
            INTERSTITIAL.typeString.equals(type) ? INTERSTITIAL : 
            ARTICLE_SQUARE.typeString.equals(type) ? ARTICLE_SQUARE : HOME_HORIZONTAL.typeString.equals(type) ? HOME_HORIZONTAL : 
            HOME_VERTICAL.typeString.equals(type) ? HOME_VERTICAL : KIOSK_SQUARE.typeString.equals(type) ? 
                    KIOSK_SQUARE : SPLASH_TABLET.typeString.equals(type) ? SPLASH_TABLET : 
                    SPLASH_PHONE.typeString.equals(type) ? SPLASH_PHONE : 
                        SPLASH.typeString.equals(type) ? SPLASH : HOME_SQUARE.typeString.equals(type) ? HOME_SQUARE : null;
    }
    
    /**
     * Returns the ad type of interstitial based on screen size.
     * @return the ad type of interstitial based on screen size if we use old ads system, else we return the interstitial type 
     */
    public static AdTypes getInterstitial(final Context context) {
        // Only the old ads system picks a size-specific interstitial; otherwise the generic one is
        // always used.
        return context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system) ? Screen.isBigScreen(context.getApplicationContext().getResources()) ? INTERSTITIAL_IPAD : INTERSTITIAL_IPHONE : AdTypes.INTERSTITIAL  ;
    }
    
    /**
     * Returns the ad type of splash based on screen size.
     */
    public static AdTypes getSplash(final Context context, final Screen.ScreenTypes screenType) {
        if (context.getApplicationContext().getResources().getBoolean(R.bool.use_old_ads_system)) {
            // Every screen type other than LARGE_SCREEN gets the phone splash.
            switch (screenType) {
            case LARGE_SCREEN:
                return SPLASH_TABLET;
            default:
                return SPLASH_PHONE;
            }
        } else {
            return AdTypes.SPLASH;
        }
    }
    
    /**
     * Returns the ad type of article square.
     * @return the ad type of article square
     */
    public static AdTypes getArticleSquare() {
        return ARTICLE_SQUARE ;
    }
}
