/*
 * Supplies the device location and keeps the on-map distance label current. getLocation registers
 * this listener with the GPS provider, or with the network provider when GPS yields nothing, and
 * returns the last known fix. Each location change updates the label and calls getLocation again,
 * so the registration picks up the newly chosen interval. The interval pair switches between a
 * fast tracking setting while TargetUtil holds a target and a slower normal setting otherwise. adY
 * caches the ad banner's top so the label can be lifted above it.
 */
package com.sytalin.mypoi;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.LocationUtil;
import com.sytalin.mypoi.utils.TargetUtil;
import com.google.android.gms.maps.model.LatLng;

public class MyLocationListener implements LocationListener {

    /**
     * Returned by getCurrentLatLng in place of null when no fix is available.
     */
    public static final LatLng ZERO_LAT_LNG = new LatLng(0, 0);

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;

    /**
     * Tracking mode allows an update every 3 s and after 1 m of movement, and it is used while a
     * target is set.
     */
    private static final float TRACKING_DIST_UPDATE = 1;
    private static final long TRACKING_TIME_UPDATE = 3 * 1000;
    private static final long NORMAL_TIME_UPDATE = 30 * 1000;  //Keep every 30 seconds updated
    private static final float NORMAL_DIST_UPDATE = 50;  //Keep every 50 meters location updated
    /**
     * These are the current request parameters: onLocationChanged swaps them, and the next
     * getLocation call passes them to requestLocationUpdates.
     */
    private long minTimeBwUpdates = NORMAL_TIME_UPDATE;
    private float minDistanceChangeForUpdates = NORMAL_DIST_UPDATE;
    private float adY;
    private float yPos = 0;

    // Declaring a Location Manager
    private LocationManager locationManager;

    public MyLocationListener(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Location getLocation() {

        Location location = null;
        // GPS is preferred; the network provider is registered and queried only when GPS is
        // disabled or has no last known fix.
        try {
            location = getLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = getLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // A missing location permission ends in a message dialog and a null result.
            Dialogs.showMessageDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.location_alert));
        }
        return location;
    }

    private Location getLocation(String locationProvider) {

        Location location = null;
        // getting provider status
        boolean isGPSEnabled = locationManager.isProviderEnabled(locationProvider);
        // Despite its name, the flag holds the status of whichever provider was passed in; a
        // disabled provider yields null without registering.
        if (isGPSEnabled) {

            // Request updates from the given provider
            locationManager.requestLocationUpdates(locationProvider, minTimeBwUpdates, minDistanceChangeForUpdates, this);

            location = locationManager.getLastKnownLocation(locationProvider);

            if (location == null) {
                // sleep for 200 milliseconds - wait in case the last known location becomes available
                SystemClock.sleep(200);
                location = locationManager.getLastKnownLocation(locationProvider);
            }
        }
        return location;
    }

    public LatLng getCurrentLatLng() {
        // Falls back to (0, 0) when no fix is found or any exception occurs, so the result is
        // never null.
        LatLng latLng = ZERO_LAT_LNG;
        try {
            Location loc = getLocation();
            if (loc != null) {
                latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
        } catch (Exception e) {
            Log.e("MyPoi", e.getMessage(), e);
        }
        return latLng;
    }

    @Override
    public void onLocationChanged(Location location) {
        String distance = "";
        MapsActivity mapsActivity = PoiApplication.getMapsActivity();
        if (mapsActivity != null) {
            OptionsWrapper target = TargetUtil.getInstance().getTarget();
            TextView distanceTextView = (TextView) mapsActivity.findViewById(R.id.distance);
            if (target!=null) {

                // The label is repositioned before its text is set, and only while a target is
                // being tracked.
                adjustYPos(mapsActivity, distanceTextView);

                minTimeBwUpdates = TRACKING_TIME_UPDATE;
                minDistanceChangeForUpdates = TRACKING_DIST_UPDATE;
                distance = LocationUtil.getTargetDistanceStr(target, location);
                distanceTextView.setBackgroundColor(PoiApplication.getPoiContext().getResources().getColor(android.R.color.background_light));

            } else {
                minTimeBwUpdates = NORMAL_TIME_UPDATE;
                minDistanceChangeForUpdates = NORMAL_DIST_UPDATE;
                distanceTextView.setBackgroundColor(PoiApplication.getPoiContext().getResources().getColor(android.R.color.transparent));
            }

            distanceTextView.setText(distance);
            // Re-registers with the interval just chosen; for example, clearing the target moves
            // the next request from 3 s/1 m back to 30 s/50 m.
            getLocation();
        }
    }

    private void adjustYPos(MapsActivity mapsActivity, TextView distanceTextView) {
        getAdLocation(mapsActivity);
        // Worked example: with the ad top at 1500 and the label at 1550 with height 60, the 50 px
        // gap is under 100, so the label moves to 1440, just above the banner.
        if (adY>0 && distanceTextView.getY()>adY) {
            yPos = distanceTextView.getY();
            if (yPos - adY < 100) {
                yPos = adY - distanceTextView.getHeight();
                distanceTextView.setY(yPos);
            }
        } else {
            // Resetting makes getAdLocation read the banner position again on the next call.
            adY = 0;
        }

    }

    private void getAdLocation(MapsActivity mapsActivity) {
            // Reads the banner only while nothing is cached and ads are shown; when the app is
            // ads-free, adY stays 0 and adjustYPos never moves the label.
            if (adY==0 && !ProductUtils.isAdsFree()) {
                View adView = mapsActivity.findViewById(R.id.adView);
                adY = adView.getY();
            }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
