/*
 * Singleton tracking the single navigation target: the chosen OptionsWrapper, its map marker, and
 * its id, stored in default preferences under TARGET_ID with -1 meaning none. init loads the
 * stored id and initStyles builds the target marker style. setTargetOption sets a target only
 * after initStyles has succeeded; otherwise it just clears the stored id. Setting a target swaps
 * in the target style, saves the id and draws a marker, while clearing restores the original style
 * and removes the marker from the map and MarkerCache.
 */
package com.sytalin.mypoi.utils;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;
import com.google.maps.android.clustering.PoiClusterManager;

public class TargetUtil {
    /**
     * Created when the class loads, and the constructor reads the application context only then;
     * if that is null, init and initStyles fail.
     */
    private static TargetUtil instance = new TargetUtil();
    private PoiApplication poiContext;
    private OptionsWrapper target = null;
    private WaypointStyle targetStyle;
    public static final String TARGET_ID = "target_id";
    private long targetId;
    private Marker marker;

    private TargetUtil() {
        poiContext = PoiApplication.getPoiContext();
    }

    public static TargetUtil getInstance() {
        return instance;
    }

    public void init() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(poiContext);
        targetId = sharedPref.getLong(TARGET_ID, -1);
    }

    public void initStyles() {
        try {
            targetStyle = new WaypointStyle();
            BitmapDrawable bitmapDrawable = (BitmapDrawable) poiContext.getResources().getDrawable(R.drawable.ic_target);
            Bitmap bm = bitmapDrawable.getBitmap();
            targetStyle.setBitmap(bm, 90);
        } catch (Resources.NotFoundException nf) {
            Log.e("MyPoi", nf.getMessage(), nf);
            Log.e("MyPoi", nf.getMessage(), nf);
        }
    }

    public OptionsWrapper getTarget() {
        return target;
    }

    /**
     * Works as a toggle. Choosing A while B is the target clears B and sets A. Choosing A again
     * clears it and stores -1. Passing null clears the target and stores -1.
     */
    public void setTargetOption(OptionsWrapper targetOption) {
        final OptionsWrapper prevTarget = target;
        if (prevTarget != null) {
            clearTarget();
            if (targetOption == null) {
                // The cluster manager is reloaded only when the target is removed without a
                // replacement.
                PoiClusterManager.reloadExistingInstance();
            }
        }
        if (targetOption == null || targetOption == prevTarget || targetStyle == null) {
            saveTargetId(-1L);
        } else {
            targetOption.replaceStyle(targetStyle);
            target = targetOption;
            saveTargetId(targetOption.getId());
            redrawTarget();
        }
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * Updates the in-memory id and the stored preference together, so getTargetId matches what
     * init would load.
     */
    private void saveTargetId(final Long targetId) {
        this.targetId = targetId;
        PreferenciesUtils.savePreference(new PreferenciesUtils.Saver() {
            @Override
            public void save(SharedPreferences.Editor editor) {
                editor.putLong(TARGET_ID, targetId);
            }
        });
    }

    public void clearTarget() {
        if (target != null) {
            try {
                target.restoreStyle();
            } catch(Exception e) {
                //ignore if target is already deleted
            }
            target = null;
        }
        clearMarker();
    }

    public void clearMarker() {
        if (marker != null) {
            clearMarker(marker);
            marker = null;
        }
    }

    /**
     * MarkerCache.remove runs even when marker.remove threw, so the cache never keeps a marker
     * this call was given.
     */
    public static void clearMarker(Marker marker) {
        try {
            marker.remove();
        } catch(Exception e) {
            //ignore if marker is already deleted
        }
        MarkerCache.getInctance().remove(marker);
    }

    public void redrawTarget() {
        // Clearing first keeps at most one target marker on the map.
        clearMarker();
        if (target != null) {
            marker = target.showOnMap();
        }
    }
}
