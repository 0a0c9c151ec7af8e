/*
 * Pairs a map Marker with the OptionsWrapper it was drawn from. The wrapper keeps the point's
 * position and its last computed distance from the user. Callers call recalculateDistance with a
 * new location, then read getDistance or getDistanceStr for display.
 */
package com.sytalin.mypoi.data.model;

import com.sytalin.mypoi.MyLocationListener;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.utils.locale.UnitLocale;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.util.Objects;

public class MarkerWrapper {

    private Marker marker;
    private OptionsWrapper options;

    private final LatLng position;
    /**
     * Stays at -1 until a distance has been computed, and getDistanceStr formats that -1 as well.
     */
    private double distance = -1;


    /**
     * The position is fixed at construction from the options' position, and is null when options
     * or its inner options are missing.
     */
    public MarkerWrapper(Marker marker, OptionsWrapper options) {
        this.marker = marker;
        this.options = options;

        if (options != null && options.getOptions() != null) {
            this.position = options.getOptions().getPosition();
        } else {
            this.position = null;
        }
    }

    /**
     * The check against ZERO_LAT_LNG uses reference identity, so only that exact object is
     * skipped. On a skip the previous distance is kept. The result is in meters, as returned by
     * SphericalUtil.
     */
    private void calculateDistance(LatLng myLatLng) {
        if (this.position == null || myLatLng == MyLocationListener.ZERO_LAT_LNG) {
            return;
        }

        this.distance = SphericalUtil.computeDistanceBetween(myLatLng, this.position);
    }

    public Marker getMarker() {
        return this.marker;
    }

    public OptionsWrapper getOptions() {
        return this.options;
    }

    @Override
    public String toString() {
        return this.options.toString();
    }

    /**
     * Hash and equality both combine options and marker, so two wrappers match only when both
     * parts are equal.
     */
    @Override
    public int hashCode() {
        return this.options.hashCode() + this.marker.hashCode() * 1000;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MarkerWrapper)) return false;
        MarkerWrapper other = (MarkerWrapper) object;
        return Objects.equals(this.options, other.options) && Objects.equals(this.marker, other.marker);
    }

    public double getDistance() {
        return this.distance;
    }

    public String getDistanceStr() {
        UnitLocale uLocale = UnitLocale.getLocale();
        return uLocale.getDistanceStr(this.distance);

    }

    public LatLng getPosition() {
        return position;
    }

    public void recalculateDistance(LatLng myLatLng) {
        this.calculateDistance(myLatLng);
    }
}
