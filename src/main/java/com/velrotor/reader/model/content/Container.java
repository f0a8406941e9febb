package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Anything stored as one row of a database table.
 */
public interface Container {

    /**
     * @return the table the row goes into
     */
    String getTableName();

    /**
     * @return the row, keyed by the table's column names
     */
    ContentValues getInsertValues();
}
