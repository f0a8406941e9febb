/*
 * Fetches ads twice from the address built from url_adssource and checks what DatabaseHelper then
 * holds. After the first fetch a splash ad is chosen, its shown count is raised, and it is saved.
 * After the second fetch of the same address, the splash ad must still have a count of 1 and there
 * must be three ads in all.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.lanbefen.areader.AppHost;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AdUtilityTest {

    @Test
    public void fetchedAdsAreStoredAndKeepTheirCountOnTheNextFetch() throws Exception {
        ContentServer.ensureStarted();
        AppHost.forgetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        // The screen size name fills the first placeholder and the literal text null fills the
        // second.
        String url = context.getString(R.string.url_adssource, Screen.getScreenSize(context.getResources()).getName(), "null");

        AdUtility.fetchAds(url, context);
        Ad splash = Ad.getNextSplashToShow(databaseHelper, Screen.getScreenSize(context.getResources()), context);
        // The default screen is portrait, so the portrait picture is chosen.
        assertTrue(splash.getTargetedAdSource(context).getSource().endsWith("splash_portrait.png"));
        // The tracking address of the chosen splash must carry a query part.
        assertTrue(splash.getTracking().contains("?"));
        splash.increaseTimesShown();
        databaseHelper.updateAd(splash);

        AdUtility.fetchAds(url, context);
        // The count of 1 saved before the refetch must survive it, so the second fetch does not
        // reset the stored splash ad.
        assertEquals(1, databaseHelper.getAds(AdTypes.getSplash(context, Screen.getScreenSize(context.getResources())), null, null, null).get(0).getTimesShown());
        assertEquals(3, databaseHelper.getAds(null, null, null, null).size());
    }
}
