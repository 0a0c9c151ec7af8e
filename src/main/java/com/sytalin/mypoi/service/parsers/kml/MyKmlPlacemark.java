package com.sytalin.mypoi.service.parsers.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlPlacemark;

import java.util.HashMap;

/**
 * A Placemark read by MyKmlParser: its geometry (KmlPoint or KmlLineString), its "name" and
 * "description" properties and its styleUrl as the style id. It has no inline style.
 */
public class MyKmlPlacemark extends KmlPlacemark {

    public MyKmlPlacemark(Geometry geometry, String styleId, HashMap<String, String> properties) {
        super(geometry, styleId, null, properties);
    }

    /**
     * The maps-utils version reads the inline style, which is null here; this one takes the
     * point, name and description only.
     */
    @Override
    public MarkerOptions getMarkerOptions() {
        MarkerOptions options = new MarkerOptions().title(getProperty("name")).snippet(getProperty("description"));
        if (getGeometry() != null && "Point".equals(getGeometry().getGeometryType())) {
            options.position((LatLng) getGeometry().getGeometryObject());
        }
        return options;
    }
}
