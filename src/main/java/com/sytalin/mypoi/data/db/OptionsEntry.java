/*
 * Defines the options table, whose rows carry a title, description, coordinates, a style id and a
 * collection id, plus statements to create and drop it.
 */
package com.sytalin.mypoi.data.db;

import android.provider.BaseColumns;

public class OptionsEntry implements BaseColumns{
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static OptionsEntry instance = new OptionsEntry();

    public static OptionsEntry getInstance() {
        return instance;
    }

    private OptionsEntry(){

    }
    public static final String TABLE_NAME = "options";
    public static final String COLLECTION_ID_COLUMN = "collection_id";
    public static final String STYLE_ID_COLUMN = "style_id";
    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";

    /**
     * DbHelper runs this in onCreate and in the step from version 2 to 3; databases already past
     * that step never see later edits to it.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + OptionsEntry.TABLE_NAME + " (" +
                    OptionsEntry._ID + " INTEGER PRIMARY KEY, " +
                    TITLE_COLUMN + " TEXT," +
                    DESCRIPTION_COLUMN + " TEXT, " +
                    LATITUDE_COLUMN + " DOUBLE, " +
                    LONGITUDE_COLUMN + " DOUBLE, " +
                    STYLE_ID_COLUMN + " LONG, " +
                    COLLECTION_ID_COLUMN + " LONG )";

    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + OptionsEntry.TABLE_NAME;
}
