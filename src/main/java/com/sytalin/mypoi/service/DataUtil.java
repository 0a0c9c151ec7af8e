/*
 * Base for data services that run a DbOperation inside one transaction on the shared writable
 * database.
 */
package com.sytalin.mypoi.service;

import android.database.sqlite.SQLiteDatabase;

import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.exceptions.BaseException;

import org.acra.ACRA;

abstract class DataUtil {

    protected void exeuteOperation(DbOperation operation) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            operation.execute(db);
            // Marked successful only after execute returns, so a throwing operation is rolled back
            // by endTransaction in the catch; the error is wrapped and reported through ACRA, not
            // rethrown.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            db.endTransaction();
            final BaseException exc = new BaseException("Error during local DB update: ", ex);
            ACRA.getErrorReporter().handleException(exc);
        }
    }
}
