/*
 * Names the option_tag table, which links ids through two integer columns, and holds its create
 * and drop statements; DbHelper creates it together with the tag table.
 */
package com.sytalin.mypoi.data.db;

import android.provider.BaseColumns;

public class OptionTagEntry implements BaseColumns{
    /**
     * Eagerly created shared instance; it holds no state.
     */
    private static OptionTagEntry instance = new OptionTagEntry();

    public static OptionTagEntry getInstance() {
        return instance;
    }

    private OptionTagEntry(){

    }
    public static final String TABLE_NAME = "option_tag";
    /**
     * This constant's column is named collection_id.
     */
    public static final String TAG_ID_COLUMN = "collection_id";
    public static final String OPTION_ID_COLUMN = "option_id";

    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + OptionTagEntry.TABLE_NAME + " (" +
                    OptionTagEntry._ID + " INTEGER PRIMARY KEY, " +
                    TAG_ID_COLUMN + " INTEGER, " +
                    OPTION_ID_COLUMN + " INTEGER )";

    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + OptionTagEntry.TABLE_NAME;
}
