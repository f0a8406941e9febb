package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * Counts the page flips that move to another page and, every number_of_page_flips_between_ad such
 * flips, takes one to show an interstitial ad (the one shown least so far) instead of the next page.
 * The flip after the ad goes on to the next page; a flip back, or one that cannot move, returns to
 * the page the ad interrupted.
 */
public class AdvertisementHandler implements Model {

    private static final String FLIP_COUNTER = "com.velrotor.reader.flip_counter";

    private Context context;
    private SpreadModel spreadModel;
    private int flipCounter;
    private Ad ad;
    /**
     * The page the shown ad interrupted; going to another page drops the ad.
     */
    private int adPage;

    public AdvertisementHandler(Context context, SpreadModel spreadModel) {
        this.context = context;
        this.spreadModel = spreadModel;
        flipCounter = context.getResources().getInteger(R.integer.initialFlipCounter);
    }

    @Override
    public void onDestroy() {
        context = null;
        spreadModel = null;
        ad = null;
    }

    @Override
    public void onIntent(Intent intent, Bundle savedInstanceState) {
        flipCounter = ActivityUtility.get(intent, savedInstanceState, FLIP_COUNTER, flipCounter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(FLIP_COUNTER, flipCounter);
    }

    /**
     * @return true if this flip shows an ad, or returns from one to the page it interrupted.
     */
    @Override
    public boolean onPageFlip(Direction direction) {
        if (isItTimeToShowAd()) {
            ad = null;
            return Direction.PREVIOUS == direction || !spreadModel.flipMoves(direction);
        }
        int flipsBetweenAds = context.getResources().getInteger(R.integer.number_of_page_flips_between_ad);
        if (spreadModel.flipMoves(direction) && flipsBetweenAds > 0 && ++flipCounter >= flipsBetweenAds) {
            CatalogID catalogID = spreadModel.getCatalogID();
            ad = Ad.getNextInterstitialToShow(DatabaseHelper.getDatabaseHelper(context), context,
                    catalogID.getFolderId(), catalogID.getCatalog());
            if (ad != null) {
                flipCounter = 0;
                adPage = spreadModel.getCurrentPageNumber();
            }
        }
        return ad != null;
    }

    /**
     * @return true while the spread shows an ad page.
     */
    public boolean isItTimeToShowAd() {
        if (ad != null && adPage != spreadModel.getCurrentPageNumber()) {
            ad = null;
        }
        return ad != null;
    }

    /**
     * @return the ad to show, or null.
     */
    public Ad getAd() {
        return ad;
    }
}
