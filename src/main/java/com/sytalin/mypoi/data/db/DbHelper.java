/*
 * Opens the app's SQLite database through one shared helper and brings its schema to the current
 * version. onCreate builds the base tables and then replays the later upgrade steps, while
 * onUpgrade replays the steps after the stored version. Each step is an Upgrader in a fixed array
 * whose order is version order.
 */
package com.sytalin.mypoi.data.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.utils.IconUtils;
import com.sytalin.mypoi.utils.PreferenciesUtils;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Version 1 needs no step and each later version adds one Upgrader, so version 6 pairs with
     * the five entries below.
     */
    private static final int DATABASE_VERSION = 6;

    public static final String UPGRADED_3 = "UPGRADED_3";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CollectionEntry.TABLE_NAME;
    public static final String DATABASE_NAME = "MyPoi.db";
    private static DbHelper instance;
    /**
     * Entry i moves the schema from version i + 1 to i + 2, so the first entry adds the local
     * column to go from 1 to 2.
     */
    private static final Upgrader[] UPGRADERS = new Upgrader[]{
            new Upgrader() {
                @Override
                public void upgrade(SQLiteDatabase db) {
                    executeSql(db, "ALTER TABLE " + CollectionEntry.TABLE_NAME + " ADD COLUMN " + CollectionEntry.LOCAL_COLUMN + " INTEGER DEFAULT 0");
                }
            },
            new Upgrader() {
                @Override
                public void upgrade(SQLiteDatabase db) {
                    //added style, OptionsTable
                    db.execSQL(OptionsEntry.SQL_CREATE_ENTRIES);
                    db.execSQL(StyleEntry.SQL_CREATE_ENTRIES);
                    // A failing ALTER here is only logged and the step goes on, whereas the two
                    // CREATE TABLE calls above throw and abort it.
                    executeSql(db, "ALTER TABLE " + CollectionEntry.TABLE_NAME + " ADD COLUMN " + CollectionEntry.STYLE_ID_COLUMN + " LONG");
                    PreferenciesUtils.savePreference(editor -> editor.putBoolean(UPGRADED_3, true));
                }
            },
            new Upgrader() {
                @Override
                public void upgrade(SQLiteDatabase db) {
                    //Added Polyline Options
                    executeSql(db,PolylineOptionsEntry.SQL_CREATE_ENTRIES);

                }
            },
            new Upgrader() {
                @Override
                public void upgrade(SQLiteDatabase db) {
                    //Added Groups
                    db.execSQL(TagEntry.SQL_CREATE_ENTRIES);
                    db.execSQL(OptionTagEntry.SQL_CREATE_ENTRIES);
                }
            },
            new Upgrader() {
                @Override
                public void upgrade(SQLiteDatabase db) {
                    //Added style types, tag alt ids and asset styles
                    try {
                        db.beginTransaction();
                        final String TYPE_COLUMN = "type";

                        db.execSQL("ALTER TABLE " + StyleEntry.TABLE_NAME + " ADD COLUMN " + TYPE_COLUMN + " INTEGER");
                        // Existing style rows get the URL ordinal; asset styles saved below write
                        // their own type through saveStyle2Db.
                        db.execSQL("UPDATE " + StyleEntry.TABLE_NAME + " SET " + TYPE_COLUMN + " = " + StyleEntry.Types.URL.ordinal());
                        String tagTableAutoFavs = "alt_id";
                        String add_column_tag_sql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TagEntry.TABLE_NAME, tagTableAutoFavs);
                        db.execSQL(add_column_tag_sql);

                        String initialize_autofavs = String.format("UPDATE %s SET %s = 'favorites' where %s = ?",
                                TagEntry.TABLE_NAME,
                                tagTableAutoFavs,
                                TagEntry.NAME_COLUMN
                        );
                        // Only a tag whose name equals the favorites text in the current language
                        // gets the alt_id 'favorites'.
                        db.execSQL(initialize_autofavs, new Object[]{PoiApplication.getResourceString(R.string.favorites)});
                        loadAssetStyles(db);
                        db.setTransactionSuccessful();

                    } catch (Exception e) {
                        Log.e("MyPoi", "something wrong", e);
                        // Rethrowing skips setTransactionSuccessful, so endTransaction discards
                        // this step's changes and the upgrade still fails.
                        throw e;
                    } finally {
                        db.endTransaction();
                    }
                }
            }
    };

    /**
     * Creates the shared helper on the first call; later calls ignore the context and return the
     * same instance.
     */
    public static DbHelper init(Context context) {
        if (DbHelper.instance == null) {
            DbHelper.instance = new DbHelper(context);
        }
        return DbHelper.instance;
    }

    /**
     * Same lazy singleton, falling back on PoiApplication's context when init has not run.
     */
    public static DbHelper getInstance() {
        if (DbHelper.instance == null) {
            DbHelper.instance = new DbHelper(PoiApplication.getPoiContext());
        }
        return DbHelper.instance;
    }

    /**
     * Writes each non-null asset icon through the given handle, so the inserts join the running
     * upgrade transaction.
     */
    private static void loadAssetStyles(SQLiteDatabase db) {
        for (WaypointStyle style : IconUtils.getInstance().getAssetIcons()) {
            if (style != null) {
                StyleEntry.getInstance().saveStyle2Db(db, style);
            }
        }
    }

    /**
     * Only logs an SQLException, so the caller continues past a failed statement.
     */
    private static void executeSql(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e("MyPoi", "something wrong", e);
        }
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CollectionEntry.SQL_CREATE_ENTRIES);
        //added style, OptionsTable
        db.execSQL(OptionsEntry.SQL_CREATE_ENTRIES);
        db.execSQL(StyleEntry.SQL_CREATE_ENTRIES);
        // The tables above already match version 3, so only steps from index 2 run: polyline
        // options, tags and style types.
        onUpgrade(db, 3, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs from the step for oldVersion to the end of the array; from version 4 that is
        // entries 3 and 4.
        for (int i = oldVersion - 1; i < UPGRADERS.length; i++) {
            UPGRADERS[i].upgrade(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    private interface Upgrader {
        void upgrade(SQLiteDatabase db);
    }
}
