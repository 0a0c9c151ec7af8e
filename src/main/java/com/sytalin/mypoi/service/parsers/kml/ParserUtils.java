/*
 * Walks a parsed KML tree depth-first and turns each placemark with Point geometry into marker
 * options and each LineString into polyline options, collected as wrappers in one set. A deque
 * holds the path of containers from the root to the one being visited. Each container is pushed on
 * entry and popped once its placemarks and child containers are done, so a style lookup can search
 * the nearest enclosing container first. A style with an icon URL is matched against saved styles
 * through StyleEntry; when no saved copy has icon bytes, the style is saved and its icon fetched.
 */
package com.sytalin.mypoi.service.parsers.kml;

import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.data.db.StyleEntry;
import com.sytalin.mypoi.service.kml.IMyKmlContainer;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.MyKmlStyle;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.utils.IconUtils;
import com.sytalin.mypoi.utils.KmzInputStream;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlLineString;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ParserUtils {
    private Set<WaypointStyle> waypointStyles = new HashSet<>();
    private final DbHelper dbHelper;

    public ParserUtils(DbHelper helper) {
        this.dbHelper = helper;
    }

    /**
     * Entry point: starts with an empty result set and an empty container path, with the parser
     * itself as the root container.
     */
    public Set<OptionsWrapper> extractOptions(MyKmlParser parser, KmzInputStream mapFile) {
        return extractOptions(new HashSet<OptionsWrapper>(), new ArrayDeque<IMyKmlContainer>(), parser,
                mapFile);
    }

    private Set<OptionsWrapper> extractOptions(Set<OptionsWrapper> result, Deque<IMyKmlContainer> containerStack, IMyKmlContainer parent,
            KmzInputStream mapFile) {
        // Pushes at the tail and the pop below removes from the tail, so the head is the root and
        // the tail is the innermost container.
        containerStack.add(parent);
        // The container's own placemarks are handled before its children, while the container is
        // still on the path and its styles are visible.
        extractOptions(result, containerStack, parent.getPlacemarks(), mapFile);
        for (IMyKmlContainer container : parent.getContainers())
            extractOptions(result, containerStack, container, mapFile);

        containerStack.removeLast();
        return result;
    }

    private Set<OptionsWrapper> extractOptions(Set<OptionsWrapper> result, Deque<IMyKmlContainer> containerStack, Iterable<MyKmlPlacemark> features,
            KmzInputStream mapFile) {

        for (MyKmlPlacemark placemark : features) {
            final Geometry geometry = placemark.getGeometry();
            // Placemarks without geometry, or with any type other than Point or LineString, add
            // nothing.
            if (geometry != null) {
                final String geometryType = geometry.getGeometryType();
                if ("Point".equals(geometryType)) {
                    placemark.getMarkerOptions();

                    // For a Point, the geometry object is a LatLng.
                    LatLng pointGeometry = (LatLng) geometry.getGeometryObject();
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(pointGeometry);
                    markerOptions.title(placemark.getProperty("name"));

                    markerOptions.snippet(placemark.getProperty("description"));

                    OptionsWrapper optionsWrapper = new OptionsWrapper(markerOptions);
                    // The style may be null when no container on the path defines this id with an
                    // icon URL.
                    WaypointStyle style = findStyle(containerStack, placemark.getStyleId(), mapFile);
                    optionsWrapper.setStyle(style);
                    result.add(optionsWrapper);

                } else if ("LineString".equals(geometryType)) {
                    PolylineOptions polyOpts = new PolylineOptions();
                    // The line's coordinate list is copied into the polyline in order.
                    polyOpts.addAll(((KmlLineString) geometry).getGeometryObject());

                    OptionsWrapper optionsWrapper = new OptionsWrapper(polyOpts);
                    optionsWrapper.setStyle(findStyle(containerStack, placemark.getStyleId(), mapFile));
                    result.add(optionsWrapper);
                }
            }
        }
        return result;

    }

    // Looks the style up from the innermost container outwards.
    private WaypointStyle findStyle(Deque<IMyKmlContainer> containerStack, String styleId, KmzInputStream mapFile) {

        // Starts from the tail, which is the innermost container.
        Iterator<IMyKmlContainer> containers = containerStack.descendingIterator();

        while (containers.hasNext()) {
            IMyKmlContainer container = containers.next();
            MyKmlStyle style = container.getStyle(styleId);
            // A matching style that has no icon URL is skipped, and the search goes on to outer
            // containers.
            if (style != null) {
                WaypointStyle result = new WaypointStyle(style);

                if (result.getIconUrl() != null) {
                    // A saved copy that already has icon bytes is returned as is; a saved copy
                    // without bytes gets its icon fetched first.
                    WaypointStyle waypointStyle = StyleEntry.getInstance().getSavedStyle(dbHelper, result);
                    if (waypointStyle != null) {
                        if (waypointStyle.getIcon() == null) {
                            downloadIcon2Style(style, waypointStyle, mapFile);
                        }
                        return waypointStyle;
                    }
                    if (style.getIconUrl() != null) {
                        downloadIcon2Style(style, result, mapFile);
                    }
                    return result;
                }
            }
        }
        // Reached when no container on the path has this style id with an icon URL.
        return null;
    }

    /**
     * Saves the style row first, then passes the icon URL, the style and the map stream to
     * IconUtils to fetch the icon and save the style again.
     */
    private void downloadIcon2Style(MyKmlStyle style, WaypointStyle result, KmzInputStream mapFile) {
        StyleEntry.getInstance().saveStyle2Db(dbHelper, result);
        IconUtils.getInstance().downloadStyleIconAndSaveStyle(dbHelper, style.getIconUrl(), result, mapFile);
    }

    public Set<WaypointStyle> getWaypointStyles() {
        return waypointStyles;
    }
}
