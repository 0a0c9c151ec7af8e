/*
 * Names the tag table's columns and holds its create statement, which DbHelper runs in the step
 * from version 4 to 5.
 */
package com.sytalin.mypoi.data.db;

import android.provider.BaseColumns;

public class TagEntry implements BaseColumns{
    
    public static final String TABLE_NAME = "tag";
    public static final String NAME_COLUMN = "name";
    public static final String ALT_ID_COLUMN = "alt_id";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String SELECTED_COLUMN = "selected";
    public static final String STYLE_ID_COLUMN = "style_id";

    /**
     * Omits alt_id; DbHelper adds that column with ALTER TABLE in the next step, for new and old
     * databases alike.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TagEntry.TABLE_NAME + " (" +
                    TagEntry._ID + " INTEGER PRIMARY KEY, " +
                    NAME_COLUMN + " TEXT, " +
                    DESCRIPTION_COLUMN + " TEXT, " +
                    SELECTED_COLUMN + " INTEGER, " +
                    STYLE_ID_COLUMN + " INTEGER )";
}
