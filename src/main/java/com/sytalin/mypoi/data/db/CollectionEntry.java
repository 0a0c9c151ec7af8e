/*
 * Holds the table and column names for the datafile table and the statement that creates it, which
 * DbHelper runs in onCreate.
 */
package com.sytalin.mypoi.data.db;

import android.provider.BaseColumns;

public class CollectionEntry implements BaseColumns {
    public static final String TABLE_NAME = "datafile";
    public static final String NAME_COLUMN = "name";
    public static final String FILENAME_COLUMN = "filename";
    public static final String DOWNLOADED_COLUMN = "downloaded";
    public static final String SELECTED_COLUMN = "selected";
    public static final String LOCAL_COLUMN = "local";
    public static final String TEST_COLUMN = "test";
    public static final String STYLE_ID_COLUMN = "style_id";

    /**
     * Already includes the local and style_id columns, which older databases gain through
     * DbHelper's ALTER TABLE steps instead; _id comes from BaseColumns and serves as the row key.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CollectionEntry.TABLE_NAME + " (" +
                    CollectionEntry._ID + " INTEGER PRIMARY KEY, " +
                    NAME_COLUMN + " TEXT, " +
                    FILENAME_COLUMN + " TEXT, " +
                    DOWNLOADED_COLUMN + " INTEGER, " +
                    LOCAL_COLUMN + " INTEGER, " +
                    SELECTED_COLUMN + " INTEGER, " +
                    STYLE_ID_COLUMN + " LONG )";


}
