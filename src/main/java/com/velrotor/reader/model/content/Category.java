/*
 * Describes a named range of pages, first to last, within one catalog together with a colors
 * string, and turns it into a row of the categories table.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public class Category implements Container, PaperPart {
    @SuppressWarnings("unused")
    private static final String TAG = Category.class.toString();

    public static final String CATEGORY_TABLE_NAME = "categories";
    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String NAME = "name";
    public static final String COLORS = "colors";

    /**
     * The table has no primary key, so a catalog can hold many categories; its rows are removed
     * with their catalog through ON DELETE CASCADE.
     */
    public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
            + CATEGORY_TABLE_NAME
            + "("
            + CatalogID.CATALOG_ID
            + " "
            + "int"
            + ", "
            + FIRST
            + " "
            + "int"
            + ", "
            + LAST
            + " "
            + "int"
            + ", "
            + NAME
            + " "
            + "text"
            + ", "
            + COLORS
            + " "
            + "text"
            + ", "
            + "FOREIGN KEY("
            + CatalogID.CATALOG_ID
            + ") REFERENCES "
            + "catalogs" + "( " + CatalogID.CATALOG_ID + ") ON DELETE CASCADE" + ")";

    private final CatalogID catalogID;
    private final int first, last;
    private final String name, colors;

    public Category(CatalogID catalogID, int first, int last, String name, String colors) {
        this.catalogID = catalogID;
        this.first = first;
        this.last = last;
        this.name = name;
        this.colors = colors;
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public String getName() {
        return name;
    }

    public String getColors() {
        return colors;
    }

    @Override
    public String getTableName() {
        return CATEGORY_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // catalogID must be non-null, since its database key fills the foreign-key column.
        ContentValues insertValues = new ContentValues();
        insertValues.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
        insertValues.put(FIRST, first);
        insertValues.put(LAST, last);
        insertValues.put(NAME, name);
        insertValues.put(COLORS, colors);
        return insertValues;
    }

    @Override
    public String toString() {
        // A category named News with first 2 and last 5 prints as News from 2 to 5.
        return name + " from " + first + " to " + last;
    }
}
