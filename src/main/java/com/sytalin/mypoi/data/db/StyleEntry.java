/*
 * Reads and writes icon styles in the style table. Lookups by id or by icon URL share one query
 * that turns the first matching row into a WaypointStyle, and saving copies a style's fields into
 * ContentValues and lets the style insert or update itself. The DbHelper overload opens a writable
 * database and reports save failures instead of throwing, while the SQLiteDatabase overload is the
 * one used inside schema upgrades.
 */
package com.sytalin.mypoi.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;

import org.acra.ACRA;

public class StyleEntry implements BaseColumns {
    private static StyleEntry instance = new StyleEntry();

    public static StyleEntry getInstance() {
        return instance;
    }

    private StyleEntry(){
    }

    public WaypointStyle getSavedStyle(DbHelper dbHelper, Long styleId){
        return getKmlStyle(dbHelper, new String[]{Long.toString(styleId)}, "_id = ?" );
    }

    public WaypointStyle getSavedStyle(DbHelper dbHelper, String iconUrl){
        // A null URL returns null without querying.
        return iconUrl != null ? getKmlStyle(dbHelper, new String[]{iconUrl}, "url = ?" ) : null;
    }

    /**
     * Matches on icon URL alone; the style's id is not used.
     */
    public WaypointStyle getSavedStyle(DbHelper dbHelper, WaypointStyle style) {
        return getSavedStyle(dbHelper, style.getIconUrl());
    }

    private WaypointStyle getKmlStyle(DbHelper dbHelper, String[] selectionArg, String selection ) {
        String[] projection = {
                StyleEntry._ID,
                StyleEntry.ICON_COLUMN,
                StyleEntry.SCALE_COLUMN,
                StyleEntry.URL_COLUMN
        };
        WaypointStyle style = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the first matching row is used; try-with-resources closes the cursor either way.
        try (Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArg, null, null, null)) {
            if (cursor.moveToFirst()) {
                Long styleId = cursor.getLong(cursor.getColumnIndexOrThrow(StyleEntry._ID));
                // A NULL scale takes the 1.0 default.
                int scaleIndex = cursor.getColumnIndexOrThrow(StyleEntry.SCALE_COLUMN);
                Double iconScale = cursor.isNull(scaleIndex) ? null : cursor.getDouble(scaleIndex);
                if(iconScale == null)
                    iconScale = 1.0;
                byte[] iconData = cursor.getBlob(cursor.getColumnIndexOrThrow(StyleEntry.ICON_COLUMN));
                String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(StyleEntry.URL_COLUMN));
                style = new WaypointStyle(styleId, iconUrl, iconData, iconScale);
            }
        } catch (IllegalArgumentException e) {
            // A column missing from the result makes getColumnIndexOrThrow throw
            // IllegalArgumentException, which ends in a logged null rather than an error.
            Log.e("MyPoi", "Cannot load saved style", e);
            return null;
        }
        return style;
    }

    public void saveStyle2Db(DbHelper dbHelper, WaypointStyle style){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            saveStyle2Db(db, style);
        }catch (Exception e) {
            // Any exception from the save is wrapped in a BaseException and sent to ACRA's
            // reporter, so the caller is not told the save failed.
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ",e));
        }
    }


    public void saveStyle2Db(SQLiteDatabase db, WaypointStyle style){
        ContentValues contentValues = new ContentValues();
        contentValues.put(ICON_COLUMN, style.getIcon());
        contentValues.put(URL_COLUMN, style.getIconUrl());
        contentValues.put(SCALE_COLUMN, style.getIconScale());
        contentValues.put(TYPE_COLUMN, style.getTypeIndex());
        // Leaves the choice between insert and update to the style's saveEntity.
        style.saveEntity(db, contentValues);
    }

    /**
     * DbHelper writes URL's ordinal into the type column, so reordering these would change what
     * existing rows mean.
     */
    public enum Types{
        URL,
        ASSET,
        LOCAL
    }

    public static final String TABLE_NAME = "style";

    public static final String TYPE_COLUMN = "type";
    public static final String ICON_COLUMN = "icon";
    public static final String SCALE_COLUMN = "scale";
    public static final String URL_COLUMN = "url";


    /**
     * Has no type column; DbHelper adds it in the step from version 5 to 6, which also runs for
     * new databases after onCreate.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + StyleEntry.TABLE_NAME + " (" +
                    StyleEntry._ID + " INTEGER PRIMARY KEY, " +
                    StyleEntry.URL_COLUMN + " TEXT," +
                    StyleEntry.SCALE_COLUMN + " DOUBLE, " +
                    StyleEntry.ICON_COLUMN + " BLOB )";

    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + StyleEntry.TABLE_NAME;
}
