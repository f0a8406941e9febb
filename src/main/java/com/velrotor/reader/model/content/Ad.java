package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;

import java.util.List;

/**
 * An ad, stored in the "ads" table with its images in "adsource". An empty folder or catalogs
 * value means the ad is shown in every folder or catalog. Of the ads that may be shown, the one
 * shown the fewest times comes next.
 */
public class Ad implements Container {

    public static final String AD_TABLE_NAME = "ads";

    private int id;
    private final AdTypes type;
    private final String name;
    private final String url;
    private int timesShown;
    private final String tracking;
    private final String folder;
    private final String catalogs;
    private final String pages;
    private final List<AdSource> adSources;

    public Ad(int id, AdTypes type, String name, String url, int timesShown, String tracking, String folder, String catalogs, String pages, List<AdSource> adSources) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.url = url;
        this.timesShown = timesShown;
        this.tracking = tracking;
        this.folder = folder;
        this.catalogs = catalogs;
        this.pages = pages;
        this.adSources = adSources;
    }

    public int getId() {
        return id;
    }

    /**
     * Gives the ad and its images the id of its row.
     */
    public void setId(int id) {
        this.id = id;
        for (AdSource adSource : adSources) {
            adSource.id = id;
        }
    }

    /**
     * @return the address opened when the ad is clicked
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the address impressions are reported to; it already has a query part
     */
    public String getTracking() {
        return tracking;
    }

    public int getTimesShown() {
        return timesShown;
    }

    public void increaseTimesShown() {
        timesShown++;
    }

    public void resetTimesShown() {
        timesShown = 0;
    }

    public List<AdSource> getAdSources() {
        return adSources;
    }

    /**
     * Picks the image for this screen: of the images whose orientation and resolution fit, the one
     * whose width is nearest the screen's. Without a fitting one the first image is taken, and
     * without images null.
     */
    public AdSource getTargetedAdSource(Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final String orientation = Screen.isInLandscape(metrics) ? AdSource.LANDSCAPE : AdSource.PORTRAIT;
        final String resolution = Screen.getScreenSize(resources).getName();

        AdSource targeted = adSources.isEmpty() ? null : adSources.get(0);
        int nearest = Integer.MAX_VALUE;
        for (AdSource adSource : adSources) {
            final int distance = Math.abs(adSource.getWidth() - metrics.widthPixels);
            if (adSource.fits(orientation, resolution) && distance < nearest) {
                targeted = adSource;
                nearest = distance;
            }
        }
        return targeted;
    }

    /**
     * The values a row is found by in updateAd and deleteAd, in the order of their placeholders:
     * name, url, type, folder.
     */
    public String[] getDatabaseSelect() {
        return new String[] {name, url, type.getTypeString(), folder};
    }

    @Override
    public String getTableName() {
        return AD_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        insertValues.put("type", type.getTypeString());
        insertValues.put("name", name);
        insertValues.put("url", url);
        insertValues.put("timesShown", timesShown);
        insertValues.put("tracking", tracking);
        insertValues.put("folder", folder);
        insertValues.put("catalogs", catalogs);
        insertValues.put("pages", pages);
        return insertValues;
    }

    public static Ad getNextSplashToShow(DatabaseHelper databaseHelper, Screen.ScreenTypes screenType, Context context) {
        return getFirst(databaseHelper.getAds(AdTypes.getSplash(context, screenType), null, null, null));
    }

    public static Ad getNextInterstitialToShow(DatabaseHelper databaseHelper, Context context, String folderId, int catalog) {
        return getFirst(databaseHelper.getAds(AdTypes.getInterstitial(context), null, folderId, catalog));
    }

    public static Ad getNextArticleSquareToShow(DatabaseHelper databaseHelper, String folderId, int catalog) {
        return getFirst(databaseHelper.getAds(AdTypes.getArticleSquare(), null, folderId, catalog));
    }

    /**
     * The ads come least shown first, so the first is the next to show; null when there is none.
     */
    private static Ad getFirst(List<Ad> ads) {
        return ads.isEmpty() ? null : ads.get(0);
    }
}
