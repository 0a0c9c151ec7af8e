package com.sytalin.mypoi.service.kml;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.data.db.Entity;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.Tag;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.utils.TargetUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.MarkerCache;
import com.google.maps.android.clustering.PoiClusterManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

/**
 * One point (MarkerOptions, row in "options") or one line (PolylineOptions, row in
 * "polyline_options") with its style, its file collection and its tags.
 */
public class OptionsWrapper extends Entity implements ClusterItem {
    private MarkerOptions options;
    private PolylineOptions polylineOptions;
    private WaypointStyle style;
    /** The target's style, shown instead of its own while it is the target; null otherwise. */
    private WaypointStyle shownStyle;
    private Description collection;
    private final Set<Tag> tags = new HashSet<>();
    /** The marker showOnMap put on the map for this point, while it is there. */
    private transient Marker marker;

    public OptionsWrapper(MarkerOptions options) {
        this.options = options;
    }

    public OptionsWrapper(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

    public OptionsWrapper(Long id, String title, String description, double lat, double lng, WaypointStyle style) {
        this(new MarkerOptions().position(new LatLng(lat, lng)).title(title).snippet(description));
        this.id = id;
        this.style = style;
    }

    /**
     * @param points the database form written by generateLineString(";"): "lon;lat lon;lat ..."
     */
    public OptionsWrapper(Long id, String points, WaypointStyle style) {
        this(new PolylineOptions());
        this.id = id;
        this.style = style;
        // An empty string splits into one empty entry, which the check below skips.
        for (String point : points.trim().split("\\s+")) {
            if (!point.isEmpty()) {
                String[] lonLat = point.split(";");
                // Stored longitude first, so "30.5;50.4" becomes LatLng(50.4, 30.5).
                polylineOptions.add(new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
            }
        }
    }

    @Override
    protected String getTableName() {
        // A wrapper built from MarkerOptions is a point; any other wrapper is a line.
        return options != null ? "options" : "polyline_options";
    }

    /**
     * Puts it on the map: a point goes to the cluster manager when clustering is on (the caller
     * clusters afterwards), anything else is shown at once.
     */
    public void load() {
        PoiClusterManager clusterManager = PoiClusterManager.getInstance();
        // A point shown with the target's style is never clustered, so it keeps that icon.
        if (options != null && shownStyle == null && clusterManager != null && clusterManager.getClusters()) {
            clusterManager.addItem(this);
        } else {
            showOnMap();
        }
    }

    /**
     * Shows it on the map by itself, replacing the marker it showed before.
     *
     * @return the new marker, null for a line or when there is no map
     */
    public Marker showOnMap() {
        GoogleMap map = PoiApplication.getMap();
        if (map == null) {
            return null;
        }
        // The added Polyline is not kept here or in MarkerCache.
        if (options == null) {
            map.addPolyline(polylineOptions);
            return null;
        }
        // The old marker goes before the new one is added, so a point never shows twice.
        removeMarker();
        WaypointStyle shown = shownStyle != null ? shownStyle : style;
        // The icon is set on every call, so a style change shows at the next call. With no style
        // the default marker is used.
        options.icon(shown != null ? shown.getBitmapDescriptor() : BitmapDescriptorFactory.defaultMarker());
        marker = map.addMarker(options);
        MarkerCache.getInctance().put(this, marker);
        return marker;
    }

    private void removeMarker() {
        if (marker != null) {
            TargetUtil.clearMarker(marker);
            marker = null;
        }
    }

    /**
     * Forgets its marker (already taken off the map), so restoreStyle does not show it again.
     */
    public void cleanMarker() {
        // Unlike removeMarker, this does not touch the map.
        marker = null;
    }

    /**
     * Shows it with the target's style, keeping its own (saved, exported, edited); the point
     * leaves the clusters, as the target is shown by itself.
     */
    public void replaceStyle(WaypointStyle style) {
        // Set before removal, so the next load or showOnMap uses the target's style.
        shownStyle = style;
        PoiClusterManager clusterManager = PoiClusterManager.getInstance();
        if (options != null && clusterManager != null) {
            // Lines are never clustered, so only points are removed.
            clusterManager.removeItem(this);
        }
    }

    /**
     * Shows its own style again; a point shown by itself is shown again as the others are.
     */
    public void restoreStyle() {
        shownStyle = null;
        // Only a point shown by itself has a marker here. Clustered points and lines are left as
        // they are.
        if (marker != null) {
            removeMarker();
            // load puts the point back in the clusters when clustering is on, and
            // reloadExistingInstance then redraws them.
            load();
            PoiClusterManager.reloadExistingInstance();
        }
    }

    /**
     * @return the Placemark id written on export: the row id, null while unsaved
     */
    public String getWaypointId() {
        return id != null ? id.toString() : null;
    }

    @Override
    public String getTitle() {
        return options != null ? options.getTitle() : null;
    }

    @Override
    public String getSnippet() {
        return options != null ? options.getSnippet() : null;
    }

    /**
     * @return the point's position, or a line's first point
     */
    @Override
    public LatLng getPosition() {
        if (options != null) {
            return options.getPosition();
        }
        List<LatLng> points = polylineOptions.getPoints();
        // A line with no points has no position, so null is returned.
        return points.isEmpty() ? null : points.get(0);
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }

    public WaypointStyle getStyle() {
        return style;
    }

    public void setStyle(WaypointStyle style) {
        this.style = style;
    }

    public Description getCollection() {
        return collection;
    }

    public void setCollection(Description collection) {
        this.collection = collection;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    /**
     * Each point as lon, separator, lat; points separated by one space. With "," these are KML
     * LineString coordinates, with ";" the database form.
     */
    public String generateLineString(String separator) {
        StringJoiner joiner = new StringJoiner(" ");
        for (LatLng point : polylineOptions.getPoints()) {
            // For example, the point (50.4, 30.5) with "," gives "30.5,50.4".
            joiner.add(point.longitude + separator + point.latitude);
        }
        return joiner.toString();
    }

    /**
     * Saved wrappers are equal when they are of the same kind (point or line) and have the same
     * id; unsaved ones (the parser's) when their title, snippet and position, or points, match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OptionsWrapper)) {
            return false;
        }
        OptionsWrapper other = (OptionsWrapper) o;
        if ((options == null) != (other.options == null)) {
            return false;
        }
        // When either wrapper is saved, the ids decide, so a saved and an unsaved wrapper are
        // never equal.
        return id != null || other.id != null ? Objects.equals(id, other.id) : content().equals(other.content());
    }

    @Override
    public int hashCode() {
        // The kind is mixed into the hash: with id 5 a point gives 11 and a line gives 10.
        return id != null ? id.hashCode() * 2 + (options != null ? 1 : 0) : content().hashCode();
    }

    private List<Object> content() {
        // Uses the position for a point and the point list for a line. The kind check in equals
        // keeps the two apart.
        return Arrays.asList(getTitle(), getSnippet(), options != null ? options.getPosition() : polylineOptions.getPoints());
    }
}
