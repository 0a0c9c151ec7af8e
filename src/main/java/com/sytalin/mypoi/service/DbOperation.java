/*
 * Callback holding the database work that DataUtil runs within one transaction.
 */
package com.sytalin.mypoi.service;

import android.database.sqlite.SQLiteDatabase;

interface DbOperation {

    void execute(SQLiteDatabase db) throws Exception;
}
