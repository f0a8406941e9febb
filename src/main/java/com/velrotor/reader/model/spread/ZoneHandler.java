package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads every zone of the current catalog (articles, hit zones and enrichments) on a background
 * thread, then serves them filtered by page.
 */
public class ZoneHandler implements Model {
    private static final String TAG = ZoneHandler.class.toString();

    private Context context;
    private SpreadModel spreadModel;
    private final List<Zone> hitZones = new ArrayList<Zone>();

    public ZoneHandler(Context context, SpreadModel spreadModel) {
        this.context = context;
        this.spreadModel = spreadModel;
    }

    /**
     * Callback method used to indicate to the model that all references should be released.
     * This could be due to the Activity being destroyed or a similar event.
     */
    @Override
    public void onDestroy() {
        // getHitZones and getArticleZone dereference spreadModel, so neither may be called after
        // this.
        synchronized (hitZones) {
            context = null;
            spreadModel = null;
            hitZones.clear();
        }
    }

    /**
     * Callback method used to indicate that the Activity was started with a new intent.
     *
     * @param intent   The new intent the Activity was started with.
     * @param savedInstanceState The current Bundle used to save state. This may be null.
     */
    @Override
    public void onIntent(Intent intent, Bundle savedInstanceState) {
        // The load runs off the calling thread. A reader that waits on the hitZones lock while the
        // loader holds it gets the full result; a reader that takes the lock first gets an empty
        // list.
        new Thread(new GetZonesFromDatabase(this, spreadModel.getCatalogID())).start();
    }

    /**
     * Callback method used to indicate to the Model that it should save the state of this model.
     *
     * @param outState The Bundle object that is to contain this models information
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nothing here
    }

    /**
     * Callback method used to indicate a requested page flip by the user.
     *
     * @param swipe describes the swipe
     * @return true if this method call changed the internal state of the model
     *         otherwise false
     */
    @Override
    public boolean onPageFlip(Direction swipe) {
        // nothing here
        return false;
    }

    /**
     * Returns the zones of every page on screen. For example, with 2 pages shown and current page
     * 4, it returns the zones of pages 4 and 5.
     */
    public List<Zone> getHitZones() {
        final int ITEMS_PER_PAGE = spreadModel.getNumberOfPagesToShow();
        final int PAGE = spreadModel.getCurrentPageNumber();

        List<Zone> zones = new ArrayList<Zone>();
        for(int i = 0; i < ITEMS_PER_PAGE; i++) {
            zones.addAll(getHitZones(PAGE + i));
        }

        return zones;
    }

    /**
     * Copies the matches under the lock, so callers can iterate the result while the loader
     * appends. The result is empty when the page has no zones or nothing is loaded yet.
     */
    public List<Zone> getHitZones(int page) {
        final List<Zone> hitZones = new ArrayList<Zone>();
        synchronized (this.hitZones) {
            
            for(Zone zone : this.hitZones) {
                if (zone.getPage() == page) {
                    hitZones.add(zone);
                }
            }
        }

        return hitZones;
    }

    /**
     * Returns the first article whose refid equals the zone's reference id, or null when none
     * matches.
     */
    public Article getArticleZone(HitZone zone) {
        final CatalogID catalogID = spreadModel.getCatalogID();
        // Quotes are doubled so the reference id stays inside the SQL string literal
        final String SQL_WHERE = "refid = '" + String.valueOf(zone.getRefID()).replace("'", "''") + "'";

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        List<Article> articles = databaseHelper.getArticles(catalogID, SQL_WHERE);

        return (articles.isEmpty()) ? null : articles.get(0);
    }

    /**
     * The handler is held only softly, so the pending thread does not keep it reachable. If it has
     * been collected by the time run starts, nothing is loaded.
     */
    private static class GetZonesFromDatabase implements Runnable {

        private final SoftReference<ZoneHandler> zoneHandlerSoftReference;
        private final CatalogID catalogID;

        public GetZonesFromDatabase(ZoneHandler zoneHandler, CatalogID catalogID) {
            this.zoneHandlerSoftReference = new SoftReference<ZoneHandler>(zoneHandler);
            this.catalogID = catalogID;
        }

        @Override
        public void run() {
            final ZoneHandler zoneHandler = zoneHandlerSoftReference.get();
            if (zoneHandler != null) {
                // The lock is held for the whole pass, so a reader blocked on it never sees a
                // partly loaded catalog.
                synchronized(zoneHandler.hitZones) {
                    if (zoneHandler.context == null) {
                        return;
                    }
                    zoneHandler.hitZones.clear();
                    final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(zoneHandler.context);
                    // Pages are numbered from 1 up to getPages() inclusive.
                    for(int page = 1; page <= catalogID.getPages(); page++) {
                        final String SQL_WHERE = "page = " + page;
                        // Within each page the order is articles, then hit zones, then
                        // enrichments; getHitZones keeps this order.
                        zoneHandler.hitZones.addAll(databaseHelper.getArticles(catalogID, SQL_WHERE));
                        zoneHandler.hitZones.addAll(databaseHelper.getHitZones(catalogID, page));
                        zoneHandler.hitZones.addAll(databaseHelper.getEnrichments(catalogID, page));
                    }
                }
            }
        }
    }
}
