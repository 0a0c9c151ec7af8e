/*
 * Builds the text showing the distance from the current position to a point or to the navigation
 * target, in the unit system chosen through UnitLocale. When no location is known it shows an
 * alert once and returns an empty string. dialogShown is cleared on the next successful fix, so
 * the alert can appear again if location is lost later.
 */
package com.sytalin.mypoi.utils;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.utils.locale.UnitLocale;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.springframework.util.StringUtils;

public class LocationUtil {

    private static boolean dialogShown;

    public static String getDistanceStr(LatLng destination) {
        return getDistanceStr(destination, null);
    }

    public static String getTargetDistanceStr(OptionsWrapper target, Location location) {
        SharedPreferences sharedPref         = PreferenceManager.getDefaultSharedPreferences(PoiApplication.getMapsActivity());
        String            distanceStr        = getDistanceStr(target.getPosition(), location);
        // PREF_TARGET_NAME defaults to true, choosing the longer text with the quoted target name.
        if (sharedPref.getBoolean("PREF_TARGET_NAME", true)) {
            return PoiApplication.getResourceString(R.string.target_distance, extractTargetName(target), distanceStr);
        } else {
            return PoiApplication.getResourceString(R.string.target_distance_short, distanceStr);
        }
    }

    private static String getDistanceStr(LatLng destination, Location location) {
        if (location == null) {
            // Without a passed location, the listener's last known fix is used.
            location = PoiApplication.getMapsActivity().getMyLocationListener().getLocation();
        }
        if (location == null) {
            if (!dialogShown) {
                Dialogs.showMessageDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.location_alert));
                dialogShown = true;
            }
            return "";
        }
        dialogShown = false;
        // SphericalUtil returns the great-circle distance in meters.
        double distance = SphericalUtil.computeDistanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), destination);

        return UnitLocale.getLocale().getDistanceStr(distance);
    }

    private static String extractTargetName(OptionsWrapper target) {
        String name = target.getTitle();
        if (!StringUtils.hasText(name)) {
            // An empty or blank title uses the lowercased "target" resource string.
            name = PoiApplication.getResourceString(R.string.target).toLowerCase();
        } else {
            if (name.length() > 50) {
                // A 60-character title keeps 47 characters plus "...", giving 50 before the quotes
                // are added.
                name = name.substring(0, 50 - 3) + "...";
            }
            name = "\"" + name + "\"";
        }
        return name;
    }
}
