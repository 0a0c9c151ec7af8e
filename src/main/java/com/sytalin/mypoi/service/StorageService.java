/*
 * Holds the map-editing state shared between screens in one process-wide instance: the marker
 * being edited, a selected marker, its wrapper, a position and a collection. Values are plain
 * unsynchronized fields that persist until a caller overwrites them, so readers see whatever was
 * set last, or null before any set.
 */
package com.sytalin.mypoi.service;

import com.sytalin.mypoi.data.model.MarkerWrapper;
import com.sytalin.mypoi.data.model.PoiCollection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class StorageService {

    private final static StorageService instance = new StorageService();

    public static StorageService getInstance() {
        return instance;
    }

    /**
     * Kept separate from marker so the marker under edit and the currently selected one can
     * differ.
     */
    private Marker editMarker;
    private Marker marker;
    private MarkerWrapper markerWrapper;
    private LatLng latLng;
    private PoiCollection collection;

    private StorageService() {
    }

    public Marker getEditMarker() {
        return editMarker;
    }

    public void setEditMarker(Marker editMarker) {
        this.editMarker = editMarker;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public MarkerWrapper getMarkerWrapper() {
        return markerWrapper;
    }

    public void setMarkerWrapper(MarkerWrapper markerWrapper) {
        this.markerWrapper = markerWrapper;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public PoiCollection getCollection() {
        return collection;
    }

    public void setCollection(PoiCollection collection) {
        this.collection = collection;
    }
}
