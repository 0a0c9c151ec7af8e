/*
 * Writes default shared preferences through a callback: the Saver fills an editor, and
 * savePreference commits it synchronously, so the values are stored when the call returns.
 */
package com.sytalin.mypoi.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytalin.mypoi.PoiApplication;

public class PreferenciesUtils {

    public static void savePreference(Saver saver) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoiApplication.getPoiContext());
        SharedPreferences.Editor editor = prefs.edit();
        saver.save(editor);
        editor.commit();
    }

    public interface Saver {
        void save(SharedPreferences.Editor editor);
    }

}
