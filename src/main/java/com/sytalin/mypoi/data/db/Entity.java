/*
 * Base for rows saved by id: subclasses name their table, and saveEntity picks insert or update.
 */
package com.sytalin.mypoi.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Objects;

public abstract class Entity implements Serializable{
    private static final String SELECTION = "_id = ?";
    protected Long id;

    protected abstract String getTableName();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Inserts when no id is set and keeps the row id that insert returns, so a second call updates
     * that row by _id instead of inserting again.
     */
    public void saveEntity(SQLiteDatabase db, ContentValues contentValues) {
        if (isNew()) {
            Long id = db.insert(getTableName(), null, contentValues);
            setId(id);
        } else {
            String[] selectionArgs = {this.getId().toString()};
            db.update(getTableName(), contentValues, SELECTION, selectionArgs);
        }
    }

    public boolean isNew() {
        return this.getId() == null;
    }

    @Override
    public int hashCode() {
        // Unsaved entities fall back on identity hashing; saved ones mix class and id, so a class
        // hash h and id 7 give h * 100 + 7.
        return id != null ?
                getClass().hashCode() * 100 + id.intValue() :
                super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null &&
                getClass() == o.getClass() &&
                Objects.equals(this.getId(), ((Entity) o).getId());
    }
}
