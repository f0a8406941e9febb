/*
 * A page zone that links to a web address. getInsertValues turns it into a row of the enrichments
 * table: the catalog's database id, the inherited zone fields (refID, path, page, z position) and
 * the URL.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * An area of a page that leads to a web address, stored in the "enrichments" table.
 */
public class Enrichment extends Zone implements Container {

    /**
     * Fixed so that serialized enrichments stay readable while the class is compatible.
     */
    private static final long serialVersionUID = 6015526377120389644L;

    public static final String ENRICHMENT_TABLE_NAME = "enrichments";

    private final CatalogID catalogID;
    private final String url;

    public Enrichment(CatalogID catalogID, String refID, String path, int page, String url, int zPosition) {
        super(refID, path, page, zPosition);
        this.catalogID = catalogID;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getTableName() {
        return ENRICHMENT_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        // The catalog is stored by its database id, not as the CatalogID object.
        insertValues.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
        insertValues.put("refid", refID);
        insertValues.put("path", path);
        insertValues.put("page", page);
        insertValues.put("url", url);
        insertValues.put("z_position", zPosition);
        return insertValues;
    }
}
