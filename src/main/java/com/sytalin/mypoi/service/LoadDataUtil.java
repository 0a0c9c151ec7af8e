/*
 * A singleton that moves point-of-interest data between KML/KMZ files, the local SQLite database
 * and the map. An import reads a file through a KmzInputStream, parses it with MyKmlParser, turns
 * it into OptionsWrapper objects with ParserUtils and stores them through SaveDataUtil. Loading
 * reads the datafile and tag tables, fills each selected collection with marker and polyline
 * options from the options and polyline_options tables, and hands them to the shared marker cache
 * and PoiClusterManager. When a load fails with an OutOfMemoryError or RuntimeException, a
 * selected collection is deselected and the caller repeats the load until a pass succeeds.
 */
package com.sytalin.mypoi.service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.data.db.StyleEntry;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.PoiCollection;
import com.sytalin.mypoi.data.model.ServerFileData;
import com.sytalin.mypoi.data.model.Tag;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.exceptions.LoadDataException;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.fileexplorer.FileExplorerActivity;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.MyKmlParser;
import com.sytalin.mypoi.service.parsers.kml.ParserUtils;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.ui.settings.SettingsFragment;
import com.sytalin.mypoi.utils.IconUtils;
import com.sytalin.mypoi.utils.KmzInputStream;
import com.sytalin.mypoi.utils.PreferenciesUtils;
import com.sytalin.mypoi.utils.TargetUtil;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;
import com.google.maps.android.clustering.PoiClusterManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoadDataUtil {

    private static final String TAG = LoadDataUtil.class.getName();
    /**
     * Eager singleton; the field initialisers below run once, when this instance is built, so they
     * capture whatever the application and utility singletons return at that moment.
     */
    private static final LoadDataUtil instance = new LoadDataUtil();

    private final PoiApplication poiContext = PoiApplication.getPoiContext();
    private final TargetUtil targetUtil = TargetUtil.getInstance();
    /**
     * Shared, app-wide marker cache; getCacheReverse maps each map Marker back to the
     * OptionsWrapper it shows, which is how marker removal finds the collection or database row
     * behind a marker.
     */
    private MarkerCache<OptionsWrapper> mMarkerCache = MarkerCache.getInctance();

    private LoadDataUtil() {
    }

    public static LoadDataUtil getInstance() {
        return instance;
    }

    /**
     * Opens the file explorer, passing every description with downloaded = 0 under the "selected"
     * extra; the chosen files come back through the activity's result callback with the get_files
     * request code, so the returned empty string carries nothing.
     */
    public String loadData(final Activity mapsActivity) {
        Intent intent = new Intent(mapsActivity, FileExplorerActivity.class);
        List<Description> selectedFiles = getDescriptions(Boolean.FALSE);
        intent.putExtra("selected", new FileData(selectedFiles));

        mapsActivity.startActivityForResult(intent, MapsActivity.RequestCodes.get_files.ordinal());
        return "";
    }

    /**
     * Imports one stored description; the try-with-resources closes the KmzInputStream on every
     * path, and both catch branches delete the description, so a file that cannot be imported
     * leaves no half-loaded collection behind.
     */
    protected void importCollection(Description description) {
        try (KmzInputStream kmzInputStream = description.getInputStream()){
            // A KMZ archive without a .kml entry leaves the inner stream null (see
            // buildKmzInputStream), which is turned into a no_kml_entry error here.
            if (kmzInputStream.getInputStream() != null) {
                importCollection(description, kmzInputStream);
            } else {
                throw new LoadDataException(PoiApplication.getResourceString(R.string.no_kml_entry));
            }

        } catch (final RuntimeException | XmlPullParserException x) {
            final String cannotOpen = PoiApplication.getResourceString(R.string.cannot_open_file_invalid_format, description.getName(), x.getMessage());
            Log.e("MyPoi", description.getName(), x);
            HelpDialogCreator.showDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.attention), cannotOpen, PoiApplication.getResourceString(R.string.ok));
            remove(description);
        } catch (final Exception x) {
            final String cannotOpen = PoiApplication.getResourceString(R.string.cannot_open_file, description.getName(), x.getMessage());
            Log.e("MyPoi", cannotOpen, x);
            PoiApplication.showMessage(cannotOpen);
            remove(description);
        }
    }

    /**
     * Parses the KML, extracts options (ParserUtils also gets the archive stream), saves them for
     * the description and only then clears its URI; any exception propagates before setUri runs,
     * so the URI survives a failed import.
     */
    private void importCollection(Description description, KmzInputStream kmzInputStream) throws XmlPullParserException, IOException {
        XmlPullParser kmlXml = createXmlParser(kmzInputStream.getInputStream());
        MyKmlParser parser = new MyKmlParser(kmlXml);
        parser.parseKml();

        ParserUtils parserUtils = new ParserUtils(DbHelper.getInstance());
        Set<OptionsWrapper> options = parserUtils.extractOptions(parser, kmzInputStream);
        SaveDataUtil.getInstance().saveCollection2Db(description, options, true);
        description.setUri(null);
    }

    /**
     * Namespace awareness is off, so element names are reported as written, prefix included; a
     * null encoding lets the pull parser detect the encoding from the document itself.
     */
    private static XmlPullParser createXmlParser(InputStream inputStream) throws XmlPullParserException {
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        final XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(inputStream, null);
        return xpp;
    }


    /**
     * Existing markers of the collection are removed first so that loading the same collection
     * twice does not leave duplicate markers; options are loaded while holding the collection's
     * lock.
     */
    public void showOptionsOnMap(final PoiCollection collection) {
        removeExistingMarkers(collection);
        synchronized (collection) {
            for (OptionsWrapper optionsWrapper : collection.getOptions()) {
                optionsWrapper.load();
            }
        }
    }

    /**
     * Matching markers are gathered in one pass and removed in a second, so mMarkerCache.remove is
     * never called while getCacheReverse() is being iterated; both passes hold the cache's lock.
     */
    private void removeExistingMarkers(final PoiCollection collection) {
        List<Marker> toRemove = new ArrayList<>();
        synchronized (mMarkerCache) {
            for (Map.Entry<Marker, OptionsWrapper> entry : mMarkerCache.getCacheReverse().entrySet()) {
                if (collection.equals(entry.getValue().getCollection())) {
                    toRemove.add(entry.getKey());
                }
            }
            for (Marker marker : toRemove) {
                marker.remove();
                mMarkerCache.remove(marker);
            }
        }
    }

    /**
     * Links an option to a tag in option_tag; the column named collection_id holds the tag's id.
     * On an exception endTransaction runs without setTransactionSuccessful, so the transaction is
     * rolled back and the error goes to ACRA.
     */
    public void addTag(OptionsWrapper option, Tag tag) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("option_id", option.getId());
            values.put("collection_id", tag.getId());
            db.insert("option_tag", null, values);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception x) {
            db.endTransaction();
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", x));
        }
    }

    /**
     * Deletes the link rows matching both ids; a pair that is not linked simply deletes zero rows
     * and still commits.
     */
    public void removeTag(OptionsWrapper option, Tag tag) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();

            String where = "option_id=? AND collection_id=?";
            String[] selectionArgs = { Long.toString(option.getId()), Long.toString(tag.getId()) };

            db.delete("option_tag", where, selectionArgs);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception x) {
            db.endTransaction();
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", x));
        }
    }

    /**
     * Three-way filter: null returns every datafile row, TRUE selects downloaded = "1" and FALSE
     * selects downloaded = "0"; getDescriptions(Boolean.FALSE), as used by loadData, returns only
     * files that were not downloaded.
     */
    public List<Description> getDescriptions(Boolean downloaded) {
        String filter = null;
        String[] filterParams = null;
        if (downloaded != null) {
            filterParams = new String[]{downloaded ? "1" : "0"};
            filter = "downloaded = ?";
        }

        return getDescriptions(filter, filterParams);
    }

    /**
     * Reads every tag sorted by name. As a side effect the tag whose alt_id is "favorites" is
     * registered with PoiApplication, and preloadData depends on this; if several rows carry that
     * alt_id, the last one in name order wins.
     */
    public Collection<Tag> loadTags() {
        List<Tag> savedTags = new ArrayList<>();

        String tables = "tag";

        String[] columns= { "_id", "alt_id", "name", "description", "selected", "style_id" };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = "name ASC";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        try (Cursor cursor = db.query( tables, columns, selection, selectionArgs, groupBy, having, sortOrder )){
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String altId = cursor.getString(cursor.getColumnIndexOrThrow("alt_id"));
                String desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                int selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected"));

                Tag tag = new Tag(id, altId, name, desc, selected);
                savedTags.add(tag);
                if("favorites".equals(altId)) {
                    PoiApplication.setFavorites(tag);
                }
            }
        }

        return savedTags;
    }

    /**
     * The join returns option rows (o.*) linked to the tag, so loadMarkerOptionsRaw can read the
     * same columns as for a plain options query.
     */
    public Collection<OptionsWrapper> loadTagOptions(Tag collection) {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        return loadMarkerOptionsRaw( collection, db,
                "select o.*  from option_tag ot inner join options o  on o._id = ot.option_id  where ot.collection_id = ?",
                new String[]{ Long.toString(collection.getId())});
    }

    /**
     * filter and filterParams go straight into SQLiteDatabase.query; a null filter returns all
     * rows. The sort puts local files first, then downloaded ones, then sorts by name, so with
     * rows (local 0, downloaded 1, "b") and (local 1, downloaded 0, "a") the local one comes
     * first.
     */
    public List<Description> getDescriptions(String filter, String ...filterParams) {
        List<Description> descriptions = new ArrayList<>();

        String tables = "datafile";

        String[] columns= { "_id", "name", "filename", "downloaded", "local", "selected", "style_id" };
        String selection = filter;
        String[] selectionArgs = filterParams;
        String groupBy = null;
        String having = null;
        String sortOrder = "local DESC, downloaded DESC, name ASC";

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        try (Cursor cursor = db.query( tables, columns, selection, selectionArgs, groupBy, having, sortOrder )) {
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                int downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded"));
                int local = cursor.getInt(cursor.getColumnIndexOrThrow("local"));
                int selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected"));
                Long styleId = cursor.getLong(cursor.getColumnIndexOrThrow("style_id"));
                WaypointStyle style = null;
                if (styleId != null){
                    // The style is looked up with a separate query for each datafile row.
                    style = StyleEntry.getInstance().getSavedStyle(DbHelper.getInstance(), styleId);
                }
                descriptions.add(new Description(id, name, fileName, downloaded, local, selected, style));
            }
        }

        return descriptions;
    }

    /**
     * Only styles with an icon are returned, ordered by URL; when all is false the list is
     * narrowed to the ASSET type by comparing type with that enum constant's ordinal.
     */
    public List<WaypointStyle> getStyles(boolean all) {
        List<WaypointStyle> styles = new ArrayList<>();

        String tables = "style";

        String[] columns= { "_id", "url", "scale", "icon", "type" };
        String selection = "icon is not null ";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = "url";

        if (!all){
            selection += " and type=?";
            selectionArgs = new String[]{Integer.toString(StyleEntry.Types.ASSET.ordinal())};
        }

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        try (Cursor cursor = db.query( tables, columns, selection, selectionArgs, groupBy, having, sortOrder )) {
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                // A row that fails to convert is logged and skipped, so one bad style row does not
                // empty the whole list.
                try{
                    WaypointStyle wpt = new WaypointStyle();
                    wpt.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    wpt.setIcon(cursor.getBlob(cursor.getColumnIndexOrThrow("icon")));
                    wpt.setIconScale(cursor.getDouble(cursor.getColumnIndexOrThrow("scale")));
                    wpt.setTypeIndex(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                    wpt.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                    styles.add(wpt);
                }catch (Exception x){
                    Log.e("MyPoi", x.getMessage(), x);
                }
            }
        }

        return styles;
    }

    /**
     * Deletes only the options row of this option, inside a transaction; a failure is rolled back
     * and reported to ACRA instead of being thrown to the caller.
     */
    private void deleteOption(OptionsWrapper oldOption) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();

            String where = "_id = ?";
            String[] whereArgs = { Double.toString(oldOption.getId()) };

            db.delete("options", where, whereArgs);

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception x) {
            db.endTransaction();
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", x));
        }
    }

    /**
     * A null list is reported silently to ACRA together with the URL. Each file is imported on its
     * own, and its IOException or XmlPullParserException is handled inside
     * importContent(ServerFileData), so such a failure does not stop the remaining files.
     */
    public Set<Description> importContent(String selectedUrl, List<ServerFileData> files) {
        Set<Description> result = new HashSet<>();
        if (files != null) {
            for (ServerFileData file : files) {
                importContent(file);
            }
        } else {
            ACRA.getErrorReporter().handleSilentException(new BaseException("Cannot process downloaded file: " + selectedUrl) );
        }
        return result;
    }

    public void importContent(ServerFileData fileData) {
        // Argument order matches the Description constructor used in getDescriptions: no id yet,
        // downloaded = 1, local = 0, selected = 1, no style.
        Description description = new Description(null, fileData.getName(), fileData.getFileName(), 1, 0, 1, null);
        try (KmzInputStream kmzInputStream = fileData.getInputStream()){
            importCollection(description, kmzInputStream);
        } catch (final IOException | XmlPullParserException x) {
            final String cannotOpen = PoiApplication.getResourceString(R.string.cannot_open_file, fileData.getName(), x.getMessage());
            Log.e("MyPoi", cannotOpen, x);
            PoiApplication.showMessage(cannotOpen);
            remove(description);
        }
    }

    /**
     * Deletes the file with its points and lines: Description.remove does it.
     */
    public void remove(Description description) {
        description.remove();
    }

    /**
     * Repeats the load until a pass reports that no reload is needed. The descriptions are fetched
     * once and changed in place, and each failed pass deselects one more of them, so three
     * selected files with two failing passes end with the first two deselected and the third pass
     * run with one file.
     */
    public void loadCollections(final MapsActivity mapsActivity) {
        PoiClusterManager clusterManager = PoiClusterManager.getInstance();
        List<Description> descriptions = getDescriptions(null);
        boolean needed;
        do{
            needed = loadCollections(descriptions, clusterManager);
        }while (needed);
    }
    /**
     * Resets the target, the map and the cluster items before loading, then loads descriptions and
     * then tags. It returns true only when a failure deselected a description, which tells the
     * caller to try again.
     */
    public boolean loadCollections(final Collection<Description> collections,
                                   PoiClusterManager clusterManager) {
        boolean needsReload = false;
        try {
            targetUtil.clearTarget();
            clusterManager.clearMap();
            clusterManager.clearItems();
            // The old-format import runs only when there is at least one description to import.
            if (!collections.isEmpty()){
                importCollectionsFromOldFileFormat(collections);
            }

            for (Description collection : collections) {
                loadCollections(collection);
            }
            for (Tag collection : loadTags()) {
                loadCollections(collection);
            }
            // removing the target in case it's been loaded among collections, then showing it separately
            OptionsWrapper target = TargetUtil.getInstance().getTarget();
            if (target != null){
                clusterManager.removeItem(target);
                target.showOnMap();
            }

            clusterManager.cluster();
        } catch (OutOfMemoryError | RuntimeException e) {
            // The map is cleared so that nothing from the failed pass stays visible before the
            // next attempt.
            clusterManager.clearMap();

            Description deselected = null;
            if (collections != null && !collections.isEmpty()) {
                // The !needsReload condition ends the loop after the first selected description,
                // so exactly one collection is deselected and saved per failed pass.
                for (Iterator<Description> it = collections.iterator(); it.hasNext() && !needsReload; ) {
                    Description c = it.next();
                    if (c.isSelected()) {
                        c.setSelected(false);
                        c.saveToDb();
                        deselected = c;
                        needsReload = true;
                    }
                }
            }
            // If nothing was selected the name stays empty, needsReload stays false and the outer
            // loop stops after showing the message.
            String name = "";
            if (deselected != null){
                name = deselected.getName();
            }

            handleOutOfMemory(e, R.string.show_off, name);
        }

        return needsReload;
    }

    /**
     * Runs only while the "UPGRADED_3" preference is true: each description is re-imported and the
     * flag is then written as false, so the conversion happens once. A description that fails to
     * import is removed by importCollection.
     */
    private void importCollectionsFromOldFileFormat(Collection<Description> collections) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PoiApplication.getMapsActivity());
        if (settings.getBoolean("UPGRADED_3", false)){
            for (Description collection : collections) {
                LoadDataUtil.getInstance().importCollection(collection);
            }
            PreferenciesUtils.savePreference(editor -> editor.putBoolean("UPGRADED_3", false));
        }
    }

    /**
     * Only collections that are already stored and selected are loaded. An OutOfMemoryError here
     * deselects and saves just this collection and lets the caller go on with the next one, while
     * other errors reach the catch in loadCollections.
     */
    private void loadCollections(PoiCollection collection) {
        if (!collection.isNew() && collection.isSelected()) {
            try {
                collection.loadOptions();
                showOptionsOnMap(collection);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory(e, R.string.show_off, collection.getName());
                collection.setSelected(false);
                collection.saveToDb();
            }
        }
    }

    /**
     * If clustering is off it is switched on, the map is re-clustered and the PREF_CLUSTER
     * preference is saved as true, so later loads stay clustered; the dialog then names the
     * collection together with the given message resource.
     */
    static void handleOutOfMemory(Throwable e, int message, String name) {
        PoiClusterManager clusterManager = PoiClusterManager.getInstance();
        if (!clusterManager.getClusters()){
            clusterManager.setClusters(true);
            clusterManager.cluster();
            PreferenciesUtils.savePreference(editor -> editor.putBoolean(SettingsFragment.Handlers.PREF_CLUSTER.name(), true));
        }
        String messageText = PoiApplication.getResourceString(R.string.out_of_memory, name, PoiApplication.getResourceString(message));
        HelpDialogCreator.showDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.attention), messageText, PoiApplication.getResourceString(R.string.ok));
    }

    /**
     * Marker and polyline options go into one set. The same where clause and arguments are applied
     * to both the options and polyline_options tables, so they may only name columns that exist in
     * both. A collection that has not been stored yet yields an empty set.
     */
    public Set<OptionsWrapper> loadOptions(final PoiCollection collection, String where, String[] whereArgs) {
        Set<OptionsWrapper> result = new HashSet<>();
        if (!collection.isNew()) {
            final SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
            loadMarkerOptions(collection, result, db, where, whereArgs);
            loadPolyOptions(collection, result, db, where, whereArgs);
        } else {
            Log.i("MyPoi", String.format("Collection %s is new, cannot be loaded!", collection));
        }
        return result;
    }

    /**
     * The query must return _id, collection_id, title, description, latitude, longitude and
     * style_id. For each row a further getDescriptions query finds the datafile the option belongs
     * to, so the cost grows with one extra query per linked option.
     */
    @SuppressWarnings("ConstantConditions")
    private Collection<OptionsWrapper> loadMarkerOptionsRaw(final PoiCollection parent,
                                                            final SQLiteDatabase db,
                                                            final String query,
                                                            final String[] selectionArgs) {
        Collection<OptionsWrapper> result = new HashSet<>();
        try (Cursor cursor = db.rawQuery(query, selectionArgs)){
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                Long collectionId = cursor.getLong(cursor.getColumnIndexOrThrow("collection_id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                Long styleId = cursor.getLong(cursor.getColumnIndexOrThrow("style_id"));
                WaypointStyle style = null;
                if (styleId != null){
                    style = StyleEntry.getInstance().getSavedStyle(DbHelper.getInstance(), styleId);
                }

                OptionsWrapper wrapper = new OptionsWrapper(id, title, desc, latitude, longitude, style);
                List<Description> descriptions = LoadDataUtil.getInstance().getDescriptions("_id= ?", Long.toString(collectionId));
                if (!descriptions.isEmpty()){
                    wrapper.setCollection(descriptions.get(0));
                }
                parent.setAsParent(wrapper);
                result.add(wrapper);
            }
        }catch (Exception x){
            LoadDataException error = new LoadDataException(x, parent);
            ACRA.getErrorReporter().handleException(error);
        }
        return result;
    }

    private void loadMarkerOptions(final PoiCollection parent,
                                   final Set<OptionsWrapper> result,
                                   final SQLiteDatabase db,
                                   final String where,
                                   final String[] selectionArgs) {

        String tables = "options";

        String[] columns= {"_id", "title", "description", "latitude", "longitude", "style_id", "collection_id"};
        String selection = where;
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        try (Cursor cursor = db.query( tables, columns, selection, selectionArgs, groupBy, having, sortOrder )){
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                Long styleId = cursor.getLong(cursor.getColumnIndexOrThrow("style_id"));
                WaypointStyle style = null;
                if (styleId != null){
                    style = StyleEntry.getInstance().getSavedStyle(DbHelper.getInstance(), styleId);
                }

                OptionsWrapper option = new OptionsWrapper(id, title, description, latitude, longitude, style);
                // When the row matches the stored target id, this fresh wrapper becomes the target
                // option, so the target refers to the object that is actually shown.
                if (id.longValue() == targetUtil.getTargetId()) {
                    targetUtil.setTargetOption(option);
                }

                parent.setAsParent(option);
                result.add(option);
            }
        }catch (Exception x){
            LoadDataException error = new LoadDataException(x, parent);
            ACRA.getErrorReporter().handleException(error);
        }
    }

    private void loadPolyOptions(final PoiCollection collection, final Set<OptionsWrapper> options,
                                 final SQLiteDatabase db, final String where, final String[] selectionArgs) {

        String tables = "polyline_options";

        String[] columns= {"_id", "points", "style_id", "collection_id"};
        String selection = where;
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        // Rows that cannot be used are gathered while reading and deleted in one batch after the
        // loop, so the cursor is not read while those rows are deleted.
        try (Cursor cursor = db.query( tables, columns, selection, selectionArgs, groupBy, having, sortOrder )){
            List<String> idsToDelete = new ArrayList<>();
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                loadPolyOption(collection, options, cursor, idsToDelete);
            }
            if (!idsToDelete.isEmpty()){
                clearDb(db, idsToDelete, "polyline_options");
            }
        } catch (Exception x) {
            LoadDataException error = new LoadDataException(x, collection);
            ACRA.getErrorReporter().handleException(error);
        }
    }

    /**
     * The id is read before the try so the catch can still mark the row. A polyline whose point
     * list is empty, or whose row throws while being converted, is logged and queued for deletion
     * instead of being shown.
     */
    private void loadPolyOption(PoiCollection collection, Set<OptionsWrapper> options, Cursor cursor, List<String> idsToDelete) {
        Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        try{
            String encodedPath = cursor.getString(cursor.getColumnIndexOrThrow("points"));
            Long styleId = cursor.getLong(cursor.getColumnIndexOrThrow("style_id"));
            WaypointStyle style = null;
            if (styleId != null){
                style = StyleEntry.getInstance().getSavedStyle(DbHelper.getInstance(), styleId);
            }
            OptionsWrapper option = new OptionsWrapper(id, encodedPath, style);

            if (!option.getPolylineOptions().getPoints().isEmpty()){
                collection.setAsParent(option);
                options.add(option);

                if (targetUtil.getTargetId() == id.longValue()){
                    targetUtil.setTargetOption(option);
                }

            }else {
                Log.e("MyPoi", "PolyLine option:" + option + " is invalid, it will be deleted!");
                idsToDelete.add(Long.toString(id));
            }
        }catch (Exception e){
            Log.e("MyPoi", e.getMessage());
            idsToDelete.add(Long.toString(id));
        }
    }

    /**
     * All deletes run in one transaction, and endTransaction sits in finally so that a failure
     * rolls back every delete. The message then reports ids.size(), the number of rows that were
     * queued for deletion.
     */
    private void clearDb(SQLiteDatabase db, List<String> ids, String tableName) {
        try {
            db.beginTransaction();

            for (String id : ids) {
                String where = "_id = ?";
                String[] whereArgs = {id};
                db.delete(tableName, where, whereArgs);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("MyPoi", e.getMessage());
        } finally {
            db.endTransaction();
        }
        PoiApplication.showMessage(R.string.db_cleared, ids.size());
    }

    /**
     * Works under the lock of the reverse cache map. If the marker is not in the cache, only the
     * marker itself is taken off the map. Otherwise the option's marker reference is cleared, its
     * row is deleted, and when clustering is on the item is removed from the cluster manager and
     * the map is re-clustered.
     */
    public void deletePoi(Marker marker) {
        synchronized (mMarkerCache.getCacheReverse()){
            OptionsWrapper option = mMarkerCache.remove(marker);
            marker.remove();
            if (option != null){
                option.cleanMarker();
                deleteOption(option);
                if (PoiClusterManager.getInstance().getClusters()){
                    PoiClusterManager.getInstance().removeItem(option, marker);
                    PoiClusterManager.getInstance().cluster();
                }
            }
        }
    }

    public WaypointStyle getSavedStyle(String url) {
        return StyleEntry.getInstance().getSavedStyle(DbHelper.getInstance(), url);
    }

    /**
     * Closes the shared writable database; reopenDb asks for it again, which makes the open helper
     * open a new connection, and also clears the target.
     */
    public void closeDb() {
        DbHelper.getInstance().getWritableDatabase().close();
    }

    public void reopenDb(){
        DbHelper.getInstance().getWritableDatabase();
        targetUtil.clearTarget();
    }

    /**
     * Favorites is reset first so that the check below reflects only what loadTags finds in the
     * database. If no "favorites" tag exists, one is created, saved and registered.
     */
    public void preloadData() {
        PoiApplication.setFavorites(null);
        // load tags from db
        LoadDataUtil.getInstance().loadTags();

        // create Favorites collection if it does not exist
        if (PoiApplication.getFavorites() == null){
            Tag collection = new Tag("favorites", PoiApplication.getResourceString(R.string.favorites));
            SaveDataUtil.getInstance().saveTag2Db(collection);
            PoiApplication.setFavorites(collection);
        }
    }

    /**
     * For a KMZ the whole archive is read into memory: a .kml entry becomes the main stream, and
     * if there are several, the last one wins. All other entries are saved through IconUtils under
     * their entry names after the archive has been read. Any other input is wrapped as it is.
     */
    public KmzInputStream buildKmzInputStream(InputStream is, boolean kmz) throws IOException {
        if (kmz){
            Map<String, byte[]> friends = new HashMap<>();
            KmzInputStream result = new KmzInputStream();
            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String name = ze.getName();
                if (name.endsWith(".kml")) {
                    result.setInputStream(new ByteArrayInputStream(IconUtils.getBytes(zin)));
                } else {
                    friends.put(name, IconUtils.getBytes(zin));
                }
            }
            for (Map.Entry<String, byte[]> entry : friends.entrySet()) {
                IconUtils.getInstance().saveIconData(entry.getKey(), entry.getValue());
            }
            return result;
        }else{
            return new KmzInputStream(is);
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the count
     * even when the table is empty.
     */
    public int getCollectionsCount(){
        try (Cursor cursor = DbHelper.getInstance().getWritableDatabase().rawQuery("select count(*) from datafile", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public int getStylesCount(){
        try (Cursor cursor = DbHelper.getInstance().getWritableDatabase().rawQuery("select count(*) from style", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
