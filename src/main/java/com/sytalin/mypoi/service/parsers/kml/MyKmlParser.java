package com.sytalin.mypoi.service.parsers.kml;

import com.sytalin.mypoi.service.kml.IMyKmlContainer;
import com.sytalin.mypoi.service.parsers.kml.data.MyKmlStyle;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a KML document into a tree of containers: the parser is the root (the kml element), each
 * Document and Folder below it a child container holding its own Styles, StyleMaps and Placemarks.
 * Namespace handling is off, so a prefix such as "kml:" is dropped from the tag names.
 */
public class MyKmlParser implements IMyKmlContainer {
    private final XmlPullParser parser;
    private final Container root = new Container();

    public MyKmlParser(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * @throws XmlPullParserException when the document is not XML or its root is not kml
     */
    public void parseKml() throws XmlPullParserException, IOException {
        parser.nextTag();
        if (!"kml".equals(tag())) {
            throw new XmlPullParserException("Not a KML document, the root is <" + parser.getName() + ">", parser, null);
        }
        readContainer(root);
    }

    @Override
    public Set<MyKmlPlacemark> getPlacemarks() {
        return root.getPlacemarks();
    }

    @Override
    public Iterable<IMyKmlContainer> getContainers() {
        return root.getContainers();
    }

    @Override
    public MyKmlStyle getStyle(String styleString) {
        return root.getStyle(styleString);
    }

    private String tag() {
        String name = parser.getName();
        return name.substring(name.indexOf(':') + 1);
    }

    private String text() throws XmlPullParserException, IOException {
        return parser.nextText().trim();
    }

    /**
     * Moves to the next child element of the element started at the given depth, skipping
     * whatever lies deeper; false when that element ends.
     */
    private boolean nextChild(int depth) throws XmlPullParserException, IOException {
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                return true;
            }
        }
        return false;
    }

    private void readContainer(Container container) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        while (nextChild(depth)) {
            switch (tag()) {
                case "Document":
                case "Folder":
                    Container child = new Container();
                    container.containers.add(child);
                    readContainer(child);
                    break;
                case "Style":
                    container.styles.put(parser.getAttributeValue(null, "id"), readStyle());
                    break;
                case "StyleMap":
                    container.styleMaps.put(parser.getAttributeValue(null, "id"), readStyleMap());
                    break;
                case "Placemark":
                    container.placemarks.add(readPlacemark());
                    break;
                default:
                    break;
            }
        }
    }

    private MyKmlStyle readStyle() throws XmlPullParserException, IOException {
        MyKmlStyle style = new MyKmlStyle();
        int depth = parser.getDepth();
        while (nextChild(depth)) {
            if ("IconStyle".equals(tag())) {
                while (nextChild(depth + 1)) {
                    if ("scale".equals(tag())) {
                        style.setIconScale(Double.parseDouble(text()));
                    } else if ("Icon".equals(tag())) {
                        while (nextChild(depth + 2)) {
                            if ("href".equals(tag())) {
                                style.setIconUrl(text());
                            }
                        }
                    }
                }
            }
        }
        return style;
    }

    /**
     * @return the styleUrl of the StyleMap's "normal" Pair
     */
    private String readStyleMap() throws XmlPullParserException, IOException {
        String normal = null;
        int depth = parser.getDepth();
        while (nextChild(depth)) {
            if ("Pair".equals(tag())) {
                String key = null;
                String styleUrl = null;
                while (nextChild(depth + 1)) {
                    if ("key".equals(tag())) {
                        key = text();
                    } else if ("styleUrl".equals(tag())) {
                        styleUrl = text();
                    }
                }
                if ("normal".equals(key)) {
                    normal = styleUrl;
                }
            }
        }
        return normal;
    }

    private MyKmlPlacemark readPlacemark() throws XmlPullParserException, IOException {
        HashMap<String, String> properties = new HashMap<>();
        String styleUrl = null;
        Geometry geometry = null;
        int depth = parser.getDepth();
        while (nextChild(depth)) {
            String tag = tag();
            switch (tag) {
                case "name":
                case "description":
                    properties.put(tag, text());
                    break;
                case "styleUrl":
                    styleUrl = text();
                    break;
                case "Point":
                    List<LatLng> point = readCoordinates();
                    geometry = point.isEmpty() ? null : new KmlPoint(point.get(0));
                    break;
                case "LineString":
                    geometry = new KmlLineString(readCoordinates());
                    break;
                default:
                    break;
            }
        }
        return new MyKmlPlacemark(geometry, styleUrl, properties);
    }

    /**
     * Reads the coordinates child of a Point or LineString: "lon,lat[,alt]" tuples separated by
     * whitespace.
     */
    private ArrayList<LatLng> readCoordinates() throws XmlPullParserException, IOException {
        ArrayList<LatLng> points = new ArrayList<>();
        int depth = parser.getDepth();
        while (nextChild(depth)) {
            if ("coordinates".equals(tag())) {
                for (String tuple : text().split("\\s+")) {
                    if (!tuple.isEmpty()) {
                        String[] lonLat = tuple.split(",");
                        points.add(new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
                    }
                }
            }
        }
        return points;
    }

    /**
     * The kml element, a Document or a Folder. Style ids resolve within the container only;
     * ParserUtils asks the enclosing containers next.
     */
    private static class Container implements IMyKmlContainer {
        private final Set<MyKmlPlacemark> placemarks = new HashSet<>();
        private final List<IMyKmlContainer> containers = new ArrayList<>();
        private final Map<String, MyKmlStyle> styles = new HashMap<>();
        /** StyleMap id -> styleUrl of its normal Pair */
        private final Map<String, String> styleMaps = new HashMap<>();

        @Override
        public Set<MyKmlPlacemark> getPlacemarks() {
            return placemarks;
        }

        @Override
        public Iterable<IMyKmlContainer> getContainers() {
            return containers;
        }

        /**
         * Takes "#id" or "id"; a StyleMap id leads to the Style of its normal Pair.
         */
        @Override
        public MyKmlStyle getStyle(String styleString) {
            if (styleString == null) {
                return null;
            }
            String id = styleString.substring(styleString.startsWith("#") ? 1 : 0);
            String normal = styleMaps.get(id);
            if (normal != null) {
                id = normal.substring(normal.startsWith("#") ? 1 : 0);
            }
            return styles.get(id);
        }
    }
}
