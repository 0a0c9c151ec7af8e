/*
 * Models one KML or KMZ data file and its row in the "datafile" table. An instance comes from a
 * content Uri, a File, or database columns, and getInputStream opens it from whichever source
 * those constructors left set. The remove, loadOptions and saveToDb methods connect it to the
 * database through DbHelper, LoadDataUtil and SaveDataUtil. The loadOptions and remove methods
 * need an id, so the object must be saved or loaded first. Jackson fills the catalogue fields from
 * JSON, while the uri, local and fileName fields are kept out of JSON.
 */
package com.sytalin.mypoi.data.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.utils.KmzInputStream;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.acra.ACRA;

/**
 * Unknown JSON properties are skipped, so extra fields in the input do not make the mapping fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Description extends Product {

    private String category;
    private String country;
    private String state;
    private Date dateAdded;
    private int numOfFiles;
    private Integer numOfPoints;
    private String screenShot;
    private String source;
    @JsonIgnore
    private Uri uri = null;

    private boolean downloaded = false;

    @JsonIgnore
    private boolean local = false;
    @JsonIgnore
    protected String fileName;

    public Description() {
    }

    /**
     * The display name is the last path segment, and fileName keeps the full Uri string. The uri
     * field is set here, so getInputStream reads through the content resolver.
     */
    public Description(Uri uri) {
        this.setName(new File(uri.getPath()).getName());
        this.fileName = uri.toString();
        this.uri = uri;
        this.selected = true;
    }

    /**
     * fileName becomes the canonical path, which getInputStream later opens with FileInputStream
     * because local stays false. Resolving the canonical path can throw IOException.
     */
    public Description(File file) throws IOException {
        this.setName(file.getName());
        this.fileName = file.getCanonicalPath();
        this.local = false;
        this.setSelected(true);
    }

    /**
     * Database flags arrive as ints: any nonzero value maps to true, so 1 and 2 both select the
     * item.
     */
    public Description(Long id, String name, String fileName, int downloaded, int local, int selected) {
        this.id = id;
        this.setName(name);
        this.fileName = fileName;
        this.downloaded = downloaded != 0;
        this.local = local != 0;
        this.selected = selected != 0;
    }

    public Description(Long id, String name, String fileName, int downloaded, int local, int selected, WaypointStyle style) {
        this(id, name, fileName, downloaded, local, selected);
        this.style = style;
    }

    /**
     * The name is replaced only when one is given; with a null name the last path segment from the
     * Uri constructor stays.
     */
    public Description(Uri uri, String name) {
        this(uri);
        if (name != null) this.setName(name);
    }

    /**
     * Equal when fileName, name and id are; without a fileName only the same object is equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Description) || this.fileName == null) return false;
        Description other = (Description) object;
        return this.fileName.equals(other.fileName) && Objects.equals(this.getName(), other.getName())
                && Objects.equals(this.id, other.id);
    }

    /**
     * hashCode stays consistent with equals. Without a fileName it uses the identity hash.
     * Otherwise, for fileName "a" and name "b", it adds the hash of "ab" to the id's hash, or adds
     * 0 when id is null.
     */
    @Override
    public int hashCode() {
        if (this.fileName == null) {
            return super.hashCode();
        }

        String objKey = this.fileName + this.getName();
        return objKey.hashCode() + (this.id == null ? 0 : this.id.hashCode());
    }


    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getDateAdded() {
        return this.dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getNumOfPoints() {
        return numOfPoints;
    }

    public void setNumOfPoints(Integer numOfPoints) {
        this.numOfPoints = numOfPoints;
    }

    public String getScreenShot() {
        return this.screenShot;
    }

    public void setScreenShot(String screenShot) {
        this.screenShot = screenShot;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isLocal() {
        return this.local;
    }

    /**
     * The stream is treated as KMZ when either the fileName or the display name ends in ".kmz".
     * This matters for Uri sources, where the name may carry the extension and the Uri string may
     * not.
     */
    public KmzInputStream getInputStream() throws IOException {

        boolean kmz = this.getFileName().endsWith(".kmz") || this.getName().endsWith(".kmz");

        LoadDataUtil loadDataUtil = LoadDataUtil.getInstance();
        return loadDataUtil.buildKmzInputStream(uriInputStream(), kmz);
    }

    /**
     * The source is chosen in order. A set Uri goes to the content resolver. Local or downloaded
     * entries open fileName inside the app's private files. Anything else opens fileName as a
     * plain file path.
     */
    private InputStream uriInputStream() throws FileNotFoundException {

        if (uri != null) {
            return PoiApplication.getPoiContext().getContentResolver().openInputStream(uri);
        }

        return (this.isLocal() || this.isDownloaded()) ?
                PoiApplication.getPoiContext().openFileInput(this.fileName) : new FileInputStream(this.fileName);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Unsaved objects are skipped. Both flags are checked before any delete call.
     */
    @Override
    public void remove() {
        if (!this.isNew()) {

            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            try {
                db.beginTransaction();

                int rows = db.delete("datafile", "_id = ?", new String[]{this.getId().toString()});
                // Options and lines are deleted only when the datafile row existed, all within one
                // transaction.
                if (rows > 0) {
                    db.delete("options", "collection_id = ?",
                            new String[]{Long.toString(this.getId())});
                    db.delete("polyline_options", "collection_id = ?",
                            new String[]{Long.toString(this.getId())});
                }

                db.setTransactionSuccessful();
                db.endTransaction();

            } catch (Exception e) {
                // When a delete throws, the transaction ends without being marked successful, so
                // SQLite rolls back any deletes already made. The error goes to ACRA instead of
                // propagating.
                db.endTransaction();
                ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", e));
            }
        }
    }

    @Override
    public void setAsParent(OptionsWrapper optionsWrapper) {
        optionsWrapper.setCollection(this);
    }

    /**
     * The id is unboxed for the query, so a null id fails here. The loaded options replace the
     * current collection, and that same collection is returned.
     */
    @Override
    public Collection<OptionsWrapper> loadOptions() {
        String[] selectionArgs = new String[]{Long.toString(this.getId())};
        this.setOptions(LoadDataUtil.getInstance().loadOptions(this, "collection_id = ?", selectionArgs));
        return this.getOptions();
    }

    /**
     * Descriptions place themselves in the descriptions collection, while Tag places itself in
     * tags. Callers can therefore sort mixed collections without type checks.
     */
    @Override
    public void addSelfToCorrectCollection(Collection<Tag> tags, Collection<Description> descriptions) {
        descriptions.add(this);
    }

    @Override
    public void saveToDb() {
        SaveDataUtil saveDataUtil = SaveDataUtil.getInstance();
        saveDataUtil.saveDescription(this);
    }

    /**
     * The inherited copy covers name and description, and this method adds the style.
     */
    public void copyFrom(Description description) {
        super.copyFrom(description);
        this.setStyle(description.getStyle());
    }

    public int getNumOfFiles() {
        return numOfFiles;
    }

    public void setNumOfFiles(int numOfFiles) {
        this.numOfFiles = numOfFiles;
    }

    @Override
    protected String getTableName() {
        return "datafile";
    }
}
