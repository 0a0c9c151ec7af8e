/*
 * Defines the polyline_options table, which stores a shape's points as one text value beside a
 * style id and a collection id.
 */
package com.sytalin.mypoi.data.db;

import android.provider.BaseColumns;

public class PolylineOptionsEntry implements BaseColumns{
    private static PolylineOptionsEntry instance = new PolylineOptionsEntry();

    public static PolylineOptionsEntry getInstance() {
        return instance;
    }

    private PolylineOptionsEntry(){

    }
    public static final String TABLE_NAME = "polyline_options";
    public static final String COLLECTION_ID_COLUMN = "collection_id";
    public static final String STYLE_ID_COLUMN = "style_id";
    public static final String POINTS_COLUMN = "points";

    /**
     * Created only by the step from version 3 to 4, which runs it through executeSql, so a failure
     * there is logged rather than thrown.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PolylineOptionsEntry.TABLE_NAME + " (" +
                    PolylineOptionsEntry._ID + " INTEGER PRIMARY KEY, " +
                    POINTS_COLUMN + " TEXT, " +
                    STYLE_ID_COLUMN + " LONG, " +
                    COLLECTION_ID_COLUMN + " LONG )";

    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + PolylineOptionsEntry.TABLE_NAME;
}
