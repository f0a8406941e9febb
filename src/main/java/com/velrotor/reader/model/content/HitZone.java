/*
 * Describes a clickable page area tied to a catalog and turns it into a row for the hitzones
 * table. The zone fields come from Zone, and the catalog's database id is added as the catalog key
 * column.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * A clickable area of a page that leads to the article with the same refid, stored in the
 * "hitzones" table.
 */
public class HitZone extends Zone implements Container {

    private static final long serialVersionUID = -2412466170870453811L;

    public static final String HITZONE_TABLE_NAME = "hitzones";

    private final CatalogID catalogID;

    public HitZone(CatalogID catalogID, String refID, String path, int page, int zPosition) {
        super(refID, path, page, zPosition);
        this.catalogID = catalogID;
    }

    @Override
    public String getTableName() {
        return HITZONE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        // The catalog column links the row to its catalog by database id, so catalogID must not be
        // null here.
        insertValues.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
        insertValues.put("refid", refID);
        insertValues.put("path", path);
        insertValues.put("page", page);
        insertValues.put("z_position", zPosition);
        return insertValues;
    }
}
