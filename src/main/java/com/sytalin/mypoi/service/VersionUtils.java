/*
 * Detects the first start after an app update by comparing the installed version name with the one
 * last stored in default shared preferences. On a change it syncs the icons in the database with
 * the bundled asset icons, then records the new version, so the sync runs once per version.
 */
package com.sytalin.mypoi.service;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.utils.IconUtils;
import com.sytalin.mypoi.utils.PreferenciesUtils;

public class VersionUtils {
    public static final String SHOWN_VERSION = "SHOWN_VERSION";

    public static boolean onVersionChange() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PoiApplication.getPoiContext());
        PackageInfo packageInfo = PoiApplication.getPackageInfo();
        String currentVersion = packageInfo.versionName;
        // An empty default makes a fresh install count as a version change.
        String lastShownVersion = sharedPreferences.getString(SHOWN_VERSION, "");
        if (!currentVersion.equals(lastShownVersion)) {
            IconUtils.getInstance().synchronizeDbWithAssetIcons();
            // The version is stored only after the icon sync returns, so if the sync throws, the
            // next start runs it again.
            PreferenciesUtils.savePreference(editor -> editor.putString(SHOWN_VERSION, currentVersion));
            return true;
        }
        return false;
    }

}
