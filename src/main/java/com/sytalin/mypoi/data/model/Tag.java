/*
 * Represents a user tag that groups map points and is stored in the "tag" table. Its options are
 * loaded through LoadDataUtil.loadTagOptions, and each loaded option links back by adding the tag
 * to its own tag set. Equality and hashing use only the name, so in hash-based sets two tags with
 * the same name count as one whatever their ids. saveToDb and remove persist and delete through
 * SaveDataUtil and a transaction on the writable database.
 */
package com.sytalin.mypoi.data.model;

import android.database.sqlite.SQLiteDatabase;

import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.kml.OptionsWrapper;

import java.util.Collection;

import org.acra.ACRA;

public class Tag extends PoiCollection {

    public static final String FAVORITES = "favorites";
    private String altId;

    public Tag(String altId, String name) {
        super(name);
        this.altId = altId;
    }

    /**
     * Unlike Description, the selected flag is true only when the column value is exactly 1, so a
     * value of 2 reads as unselected.
     */
    public Tag(Long id, String altId, String name, String description, int selected) {
        super(name, description);
        this.id = id;
        this.altId = altId;
        this.selected = selected == 1;
    }

    public String getAltId() {
        return altId;
    }

    public void setAltId(String altId) {
        this.altId = altId;
    }

    /**
     * Unsaved tags are skipped. Only the tag row is deleted here, and on an exception the
     * transaction ends without success, so it rolls back and the error goes to ACRA.
     */
    @Override
    public void remove() {
        if (!this.isNew()) {

            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            try {
                db.beginTransaction();

                db.delete("tag", "_id = ?", new String[]{this.getId().toString()});
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                db.endTransaction();
                ACRA.getErrorReporter().handleException(new BaseException("Error during local DB update: ", e));
            }
        }
    }

    /**
     * An option can carry many tags, so the tag is added to the option's collection and does not
     * replace a single parent the way Description does.
     */
    @Override
    public void setAsParent(OptionsWrapper optionsWrapper) {
        optionsWrapper.getTags().add(this);
    }

    /**
     * The options are loaded fresh on each call and stored as this tag's collection. The same
     * collection is returned.
     */
    @Override
    public Collection<OptionsWrapper> loadOptions() {
        Collection<OptionsWrapper> options = LoadDataUtil.getInstance().loadTagOptions(this);
        this.setOptions(options);
        return options;
    }

    @Override
    public void addSelfToCorrectCollection(Collection<Tag> tags, Collection<Description> descriptions) {
        tags.add(this);
    }

    /**
     * The name must not be null, because both hashCode and equals call methods on it. The id and
     * altId fields are ignored, so two rows with the same name collide in a HashSet, and only the
     * first one added is kept.
     */
    @Override
    public int hashCode() {
        return this.getName().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Tag && this.getName().equals(((Tag) object).getName());
    }

    @Override
    public void saveToDb() {
        SaveDataUtil saveDataUtil = SaveDataUtil.getInstance();
        saveDataUtil.saveTag2Db(this);
    }

    @Override
    protected String getTableName() {
        return "tag";
    }
}
