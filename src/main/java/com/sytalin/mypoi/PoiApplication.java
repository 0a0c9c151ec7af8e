/*
 * Application subclass that serves as a static registry for process-wide state: the application
 * context, the current maps activity, the favorites tag, and the own and download flags. onCreate
 * stores the context, loads the own flag from default shared preferences, installs the security
 * provider and initializes TargetUtil. The static helpers for resources, toasts and package info
 * depend on that context or on a registered maps activity. Crash reporting is set up earlier, in
 * attachBaseContext.
 */
package com.sytalin.mypoi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.sytalin.mypoi.data.model.Tag;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.service.SecurityService;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.TargetUtil;
import com.google.android.gms.maps.GoogleMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "crash-reports@app.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class PoiApplication extends MultiDexApplication {
    public static final String EXTRA_CRASHED_FLAG = "EXTRA_CRASHED_FLAG";
    public static final int RESULT_ERROR = -1000;
    public static final String PREFS_NAME = "poiPref";
    public static final String CURRENT_DIR = "currentDir";
    public static final String OWN_INSTANCE = "own";
    public static final String MY_POI = "MyPoi";
    public static final String POI_FILES = "poiFiles";

    private static AdsUtil adsUtil = AdsUtil.getInstance();
    private static Tag favorites;
    /**
     * Set in onCreate; getResourceString and showMessage read it, so they work only after onCreate
     * has run.
     */
    private static PoiApplication mContext;
    /**
     * Null until setMapsActivity is called; getMap returns null in that case, while getPackageInfo
     * uses it directly.
     */
    private static MapsActivity mapsActivity;
    private static boolean own;
    private static boolean inDownload = false;

    public static void setFavorites(Tag favorites) {
        PoiApplication.favorites = favorites;
    }

    public static Tag getFavorites() {
        return PoiApplication.favorites;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value only seeds the flag; setOwn changes it in memory without writing it
        // back to preferences.
        own = prefs.getBoolean(OWN_INSTANCE, false);
        SecurityService.installServiceProviderIfNeeded(this);
        TargetUtil.getInstance().init();
    }

    public static PoiApplication getPoiContext() {
        return mContext;
    }

    public static String getResourceString(int id, Object... args) {
        return getPoiContext().getResources().getString(id, args);
    }

    public static MapsActivity getMapsActivity() {
        return mapsActivity;
    }

    public static void setMapsActivity(MapsActivity mapsActivity) {
        PoiApplication.mapsActivity = mapsActivity;
    }

    public static GoogleMap getMap() {
        if (mapsActivity == null) {
            return null;
        } else {
            return mapsActivity.getmMap();

        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so ACRA is active for failures during the rest
        // of start-up.
        super.attachBaseContext(base);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    public static void setOwn(boolean own) {
        PoiApplication.own = own;
    }

    public static boolean isOwn() {
        return own;
    }

    public static boolean isInDownload() {
        return inDownload;
    }

    public static void setInDownload(boolean inDownload) {
        PoiApplication.inDownload = inDownload;
    }

    public static PackageInfo getPackageInfo() {
        try {
            return getMapsActivity().getPackageManager().getPackageInfo(getMapsActivity().getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrows the lookup failure wrapped in BaseException.
            throw new BaseException(e);
        }

    }

    public static void showMessage(String text) {
        // Uses the application context, so toasts work without an activity, and they show for the
        // long duration.
        Toast.makeText(PoiApplication.mContext, text, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(int id, Object... args) {
        showMessage(getResourceString(id, args));
    }

}
