/*
 * Persists points of interest, tracks, collections and tags into the local SQLite database, and
 * drives the purchase-or-download step for selected collections. Intents carrying a serialized
 * FileData under the "selected" extra enter through loadFiles, savePreferences or
 * saveDownloadedPreferences, and their descriptions either are imported through LoadDataUtil or
 * are only rewritten as rows. Map objects are saved by building ContentValues from their marker or
 * polyline options and handing them to each entity's saveEntity. Multi-row saves run inside one
 * transaction so a failure leaves none of them stored, and errors are reported through ACRA rather
 * than thrown.
 */
package com.sytalin.mypoi.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.billing.IabFasade;
import com.sytalin.mypoi.billing.IabHelper;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.billing.PurchaseFinishedListener;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.Tag;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.service.rest.RestClient;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.MarkerCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.springframework.util.CollectionUtils;

public class SaveDataUtil extends DataUtil {
    /**
     * Eagerly created single instance; the constructor is private, so every caller shares it and
     * the loader reference below.
     */
    private static SaveDataUtil instance = new SaveDataUtil();

    private LoadDataUtil loadUtil = LoadDataUtil.getInstance();

    public static SaveDataUtil getInstance() {
        return instance;
    }

    /**
     * no public constructor - only singleton
     */
    private SaveDataUtil() {
    }

    /**
     * Maps a description's name, file name and three flags onto columns; style_id is put as an
     * explicit null when there is no style, so an update also clears a previously stored style.
     */
    public void saveDescription2Db(SQLiteDatabase db, Description description) {
        ContentValues values = new ContentValues();
        values.put("name", description.getName());
        values.put("filename", description.getFileName());
        values.put("downloaded", description.isDownloaded());
        values.put("local", description.isLocal());
        values.put("selected", description.isSelected());
        final WaypointStyle style = description.getStyle();
        Long styleId = style == null ? null : style.getId();
        values.put("style_id", styleId);

        description.saveEntity(db, values);
    }

    /**
     * Runs the row write through the base class's operation wrapper, which supplies the database
     * handle.
     */
    public void saveDescription(Description description) {
        super.exeuteOperation(new DbOperation() {
            @Override
            public void execute(SQLiteDatabase db) {
                saveDescription2Db(db, description);
            }
        });
    }

    public void saveTag2Db(Tag tag) {
        super.exeuteOperation(new DbOperation() {
            @Override
            public void execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("name", tag.getName());
                values.put("alt_id", tag.getAltId());
                values.put("description", tag.getDescription());
                values.put("selected", tag.isSelected());
                tag.saveEntity(db, values);
            }
        });
    }

    /**
     * Matches names ending in an underscore and digits with at least one character before the
     * underscore, e.g. "Alps_2" captures "2", while "_2" or "Alps" do not match.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(".+_(\\d+)$");

    /**
     * Saves a single marker or track and then replaces its on-map marker; the removal and reload
     * happen only after the commit, so a failed save leaves the map unchanged.
     */
    public void saveOption2Db(OptionsWrapper option) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            Description collection = option.getCollection();
            // A new parent collection is written first, inside the same transaction, so it has an
            // id before the option's collection_id is read from it.
            if (collection != null && collection.isNew()) {
                saveDescription2Db(db, collection);
            }
            saveOption2Db(db, option);
            db.setTransactionSuccessful();
            db.endTransaction();
            removeOption(option);
            option.load();
        } catch (Exception e) {
            // a transaction still open after a failure is ended unsuccessful, then reported
            if (db.inTransaction()) db.endTransaction();
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", e));
        }
    }

    /**
     * Scans the reverse marker cache for the entry holding this option and removes the marker both
     * from the cache and from the map; it stops at the first match, so only one marker is removed.
     */
    private void removeOption(OptionsWrapper option) {
        Set<Map.Entry<Marker, OptionsWrapper>> entrySet = MarkerCache.getInctance().getCacheReverse().entrySet();
        for (Map.Entry<Marker, OptionsWrapper> entry : entrySet) {
            if (option.equals(entry.getValue())) {
                Marker marker = entry.getKey();
                MarkerCache.getInctance().remove(marker);
                marker.remove();
                break;
            }
        }
    }

    /**
     * Marker options take precedence over polyline options; when both are absent nothing is
     * written and only an error is logged.
     */
    private void saveOption2Db(SQLiteDatabase db, OptionsWrapper option) {
        ContentValues contentValues;
        final MarkerOptions markerOptions = option.getOptions();
        if (markerOptions != null) {
            contentValues = saveOptions(option, markerOptions);
        } else if (option.getPolylineOptions() != null) {
            contentValues = savePolyOptions(option, option.getPolylineOptions());
        } else {
            contentValues = null;
        }
        if (contentValues != null) {
            option.saveEntity(db, contentValues);
        } else {
            Log.e("MyPoi", "neither options neither polyOptions could be saved!");
        }
    }

    /**
     * The polyline itself is not read; the points come from the wrapper as a ";"-separated string.
     * The collection must be set, and style_id is left out entirely when there is no style.
     */
    private ContentValues savePolyOptions(OptionsWrapper option, PolylineOptions polyOptions) {
        ContentValues values = new ContentValues();
        values.put("collection_id", option.getCollection().getId());
        values.put("points", option.generateLineString(";"));
        if (option.getStyle() != null) {
            values.put("style_id", option.getStyle().getId());
        }
        return values;
    }

    /**
     * Latitude and longitude are skipped when the marker has no position; the collection must be
     * non-null or getId throws.
     */
    private ContentValues saveOptions(OptionsWrapper option, final MarkerOptions markerOptions) {
        ContentValues values = new ContentValues();
        values.put("title", markerOptions.getTitle());
        values.put("description", markerOptions.getSnippet());
        values.put("collection_id", option.getCollection().getId());
        LatLng position = markerOptions.getPosition();
        if (position != null) {
            values.put("latitude", position.latitude);
            values.put("longitude", position.longitude);
        }
        final WaypointStyle style = option.getStyle();
        Long styleId = style == null ? null : style.getId();
        values.put("style_id", styleId);
        return values;
    }

    /**
     * Writes the collection and all given options in one transaction, so an exception in any row
     * rolls back the whole batch before it is reported.
     */
    public void saveCollection2Db(final Description collection, final Set<OptionsWrapper> options, boolean updateCollection) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            saveCollectionAndOptions(db, collection, options, updateCollection);
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            db.endTransaction();
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", e));
        }
    }

    /**
     * Each option is re-pointed to this description before saving, so all rows get its id; with
     * updateCollection false the description is expected to already have an id.
     */
    private void saveCollectionAndOptions(SQLiteDatabase db, Description description, Collection<OptionsWrapper> options, boolean updateCollection) {
        if (updateCollection) {
            saveDescription2Db(db, description);
        }
        if (options != null) {
            for (OptionsWrapper o : options) {
                o.setCollection(description);
                saveOption2Db(db, o);
            }
        }
    }

    /**
     * Keys the selection by file name, so of two selected entries with the same file name only the
     * later one is kept.
     */
    public void saveDescriptionInfoToDb(Collection<Description> selectedDescr) {
        Map<String, Description> descrMap = new HashMap<>();
        for (Description d : selectedDescr) {
            descrMap.put(d.getFileName(), d);
        }
        Collection<Description> dbDescrMap = loadUtil.getDescriptions(true);
        for (Description dbDescription : dbDescrMap) {
            final String fileName = dbDescription.getFileName();
            Description description = descrMap.get(fileName);
            // A selection that matches a stored description is replaced by the stored instance,
            // flagged selected, so the existing row is reused rather than imported as a fresh one.
            if (description != null) {
                dbDescription.setSelected(true);
                descrMap.put(fileName, dbDescription);
            }
        }
        updateDb(descrMap.values(), true);
    }

    /**
     * An out-of-memory error is caught per description, so the loop goes on with the next one; any
     * other exception ends the loop, skipping the remaining descriptions, and is reported.
     */
    private void updateDb(Collection<Description> descriptions, boolean importFile) {
        try {
            for (Description description : descriptions) {
                if (importFile) {
                    adjustDescriptionName(description);
                    try {
                        loadUtil.importCollection(description);
                    } catch (OutOfMemoryError e) {
                        LoadDataUtil.handleOutOfMemory(e, R.string.load_off, description.getName());
                        Log.e("MyPoi", e.getMessage());
                    }
                } else {
                    saveDescription2Db(DbHelper.getInstance().getWritableDatabase(), description);
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", e));
        }
    }

    /**
     * Only a new description whose file name already exists gets a suffix. The last stored match
     * decides it: if its name is "Alps_2", the index becomes 3 and "Alps" turns into "Alps_3"; if
     * it has no numeric suffix the index stays 1.
     */
    private void adjustDescriptionName(Description description) {
        if (description.isNew()) {
            Collection<Description> sameFileNames = loadUtil.getDescriptions("filename = ?", description.getFileName());
            if (!sameFileNames.isEmpty()) {
                int index = 1;
                Iterator<Description> it = sameFileNames.iterator();
                // The loop only advances the iterator, leaving descr on the last element the
                // loader returned.
                Description descr = it.next();
                while (it.hasNext()) {
                    descr = it.next();
                }
                Matcher matcher = NAME_PATTERN.matcher(descr.getName());
                if (matcher.matches()) {
                    index = Integer.parseInt(matcher.group(1)) + 1;
                }
                description.setName(description.getName() + "_" + index);
            }
        }
    }

    /**
     * @param importFile can collections be imported or only changes in collections are persisted
     */
    private void saveDescriptions(Context context, Boolean isFirstAppRun, boolean importFile, FileData fileData) {
        Collection<Description> selectedDescr = fileData.getSelectedDescr();
        if (selectedDescr != null) {
            updateDb(selectedDescr, importFile);
        } else {
            Log.w("MyPoi", "selected description is null!");
        }
    }

    /**
     * Used after a download request: owned items are fetched and the selection is then merged into
     * the database.
     */
    public void saveDownloadedPreferences(Context context, Intent request) {
        if (request.hasExtra("selected")) {
            FileData fileData = (FileData) request.getExtras().getSerializable("selected");
            Collection<Description> selectedDescr = fileData.getSelectedDescr();
            if (selectedDescr != null) {
                Set<Description> selectedDescriptions = purchaseOrDownload(selectedDescr);
                saveDescriptionInfoToDb(selectedDescriptions);
            } else {
                Log.w("MyPoi", "selected description is null!");
            }
        }
    }

    /**
     * Builds one batch of owned descriptions for a single REST download call; for each unowned one
     * the in-app purchase flow is started with the purchase request code.
     */
    private Set<Description> purchaseOrDownload(Collection<Description> allDescriptions) {
        Set<Description> selectedDescriptions = new HashSet<>();
        PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener();
        boolean isOwner = PoiApplication.isOwn();
        List<Description> toDownload = new ArrayList<>();
        for (Description descr : allDescriptions) {
            IabFasade fasade = PoiApplication.getMapsActivity().getMiabFasade();
            if (!isOwn(isOwner, descr, fasade)) {
                try {
                    fasade.getmHelper().launchPurchaseFlow(PoiApplication.getMapsActivity(), descr.getSku(), MapsActivity.RequestCodes.purchase.ordinal(), purchaseFinishedListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // A purchase already in progress aborts the loop, so descriptions after this
                    // one are neither offered for purchase nor downloaded.
                    throw new BaseException("Cannot purchase file: " + descr.getName(), e);
                }
            } else {
                toDownload.add(descr);
            }
        }
        if (toDownload.size() > 0) {
            Description[] description = toDownload.toArray(new Description[toDownload.size()]);
            RestClient.getInstance().getFileData(description);
        }
        return selectedDescriptions;
    }

    /**
     * Checks in order: the global owner flag or a price of zero, then the all-content product,
     * then any purchased category, and finally the description's own SKU; the first hit wins.
     */
    private boolean isOwn(boolean isOwner, Description descr, IabFasade fasade) {
        if (isOwner || descr.getPrice() == 0) {
            return true;
        }
        if (fasade.checkIfOwn(ProductUtils.Products.ALL_CONTENT.getProduct().getSku())) {
            return true;
        }
        String[] categories = descr.getCategories();
        if (categories != null) {
            for (String category : categories) {
                if (fasade.checkIfOwn(category)) {
                    Log.d("MyPoi", "Category: " + category + " purchased.");
                    return true;
                }
            }
        }
        if (fasade.checkIfOwn(descr.getSku())) {
            return true;
        }
        return false;
    }

    /**
     * Import path: descriptions are renamed on file-name clashes and imported with their content.
     */
    public void loadFiles(Context context, Intent request, Boolean importFile) {
        saveCollectionsAndPoi(context, request, importFile, true);
    }

    /**
     * Passes false as doUpdate, so descriptions are only rewritten as rows, not imported.
     */
    public void savePreferences(Context context, Intent request, Boolean isFirstAppRun) {
        saveCollectionsAndPoi(context, request, isFirstAppRun, false);
    }

    /**
     * Nothing is saved unless the intent has the "selected" extra; descriptions are handled before
     * tags.
     */
    private void saveCollectionsAndPoi(Context context, Intent request, Boolean isFirstAppRun, boolean doUpdate) {
        if (request.hasExtra("selected")) {
            FileData fileData = (FileData) request.getExtras().getSerializable("selected");
            saveDescriptions(context, isFirstAppRun, doUpdate, fileData);
            saveTags(fileData);
        }
    }

    private void saveTags(FileData fileData) {
        Collection<Tag> tags = fileData.getTags();
        // Null or empty tag collections are skipped without opening a transaction.
        if (!CollectionUtils.isEmpty(tags)) {
            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            try {
                db.beginTransaction();
                for (Tag tag : tags) {
                    saveTag2Db(tag);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                db.endTransaction();
                ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", e));
            }
        }
    }


    private void uncheckCollections() {
    }

}
