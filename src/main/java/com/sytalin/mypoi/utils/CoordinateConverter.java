/*
 * Parses a coordinate string into a LatLng rounded to six decimals. convert tries the Parsers
 * constants in declaration order: degree-minute-second text, plain "lat,lng" numbers, then
 * hemisphere letters with decimal degrees. It returns the first non-null result and throws
 * IllegalArgumentException with a localized message if none matches. The DMS pattern is also
 * reused by parseDmsString to turn each match into signed decimal degrees.
 */
package com.sytalin.mypoi.utils;

import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateConverter {
    private enum Parsers {
        /**
         * Groups: 1 degrees, 2 minutes, 3 optional whole seconds, 4 optional decimal part with its
         * dot, 5 the hemisphere letter.
         */
        DMS("(\\d+)°{0,1}\\s*(\\d+)[\u2032']\\s*(\\d+){0,1}(\\.\\d+){0,1}[\u2033\"]{0,1}([N,S,W,E])") {
            @Override
            protected LatLng convert(String str) {
                LatLng res = null;
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    // The first match is the latitude and the second the longitude; a string with
                    // one match gives null so later parsers are tried.
                    double latitude = parseDmsString(matcher.group());
                    if (matcher.find()) {
                        double longitude = parseDmsString(matcher.group());
                        res = new LatLng(round(latitude), round(longitude));
                    }
                }

                return res;
            }
        },
        NUMERIC_COORD {
            // parse numeric coordinates stored as latitude,longitude
            @Override
            protected LatLng convert(String str) {
                LatLng res = null;
                Double latitude = null;
                Double longitude = null;
                // A string with a comma whose parts are not numbers makes parseCoordinate throw
                // here, so convert fails before SYGIC_DMS is tried.
                String[] geo = str.split(",");
                if (geo.length >= 2) {
                    latitude = parseCoordinate(geo[0], 90);
                    longitude = parseCoordinate(geo[1], 180);
                }
                if (latitude != null && longitude != null) {
                    res = new LatLng(round(latitude), round(longitude));
                }
                return res;
            }
        },
        SYGIC_DMS("([NS])\\s+([\\d.]+)°\\s*([WE])\\s+([\\d.]+)°") {
            // parse coordinates exported by Sygic navigation, e.g. S 48.132841° E 17.085407°
            @Override
            protected LatLng convert(String str) {
                LatLng res = null;
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    // S and W negate the value, e.g. "S 48.13° E 17.08°" gives (-48.13, 17.08).
                    double latitude = Double.parseDouble(matcher.group(2)) * ("S".equalsIgnoreCase(matcher.group(1)) ? -1 : 1);
                    double longitude = Double.parseDouble(matcher.group(4)) * ("W".equalsIgnoreCase(matcher.group(3)) ? -1 : 1);
                    res = new LatLng(round(latitude), round(longitude));
                }
                return res;
            }
        };

        /**
         * NUMERIC_COORD uses the no-argument constructor, so its pattern is null and its convert
         * does not use it.
         */
        protected Pattern pattern;

        Parsers() {}

        Parsers(String pattern) {
            this.pattern = Pattern.compile(pattern);
        }

        protected abstract LatLng convert(String str);
    }

    public static LatLng convert(String value) {
        LatLng target = null;
        for (Parsers p : Parsers.values()) {
            target = p.convert(value);
            if (target != null) break;
        }
        if (target == null) {
            throw new IllegalArgumentException(PoiApplication.getResourceString(R.string.wrong_coordinates_format, value));
        }
        return target;
    }


    /**
     * Never returns null: an unparsable or out-of-range value is logged and raises
     * IllegalArgumentException, e.g. "95" with max 90. The inner throw is caught by the catch
     * below and rethrown.
     */
    public static Double parseCoordinate(String str, double max) {
        Double result = null;
        try {
            result = Double.parseDouble(str);
            // Accepts a value from -max to max: 90 for a latitude, 180 for a longitude.
            if (result < -max || result > max) {
                result = null;
            }
            if (result == null) {
                throw new IllegalArgumentException(PoiApplication.getResourceString(R.string.wrong_coordinates_format, str));
            }
        } catch (Exception e) {
            Log.e("MyPoi", str, e);
            throw new IllegalArgumentException(PoiApplication.getResourceString(R.string.wrong_coordinates_format, str));
        }
        return result;
    }

    public static Double parseDmsString(String dms) {
        Double decimal = null;
        Matcher matcher = Parsers.DMS.pattern.matcher(dms);
        if (matcher.find()) {
            // N and E keep the value positive; S and W make it negative.
            boolean north = northOrEast(matcher.group(5));
            double val = parseDMS(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
            val *= north ? +1 : -1;
            decimal = val;
        }
        return decimal;
    }

    private static boolean northOrEast(String toCheck) {
        return "N".equalsIgnoreCase(toCheck) || "E".equalsIgnoreCase(toCheck);
    }


    /**
     * Worked example: 48°7'58.2" gives 48 + 7/60 + (58 + 2/10)/3600 ≈ 48.132833; the decimal group
     * keeps its leading dot, so ".2" parses as 0.2.
     */
    private static double parseDMS(String degrees, String minutes, String seconds, String dec) {
        return Double.parseDouble(degrees) // degrees
                + Double.parseDouble(minutes) / 60.0 // minutes
                + (((isBlank(seconds)) ? 0.0 : Double.parseDouble(seconds)) // seconds
                + ((isBlank(dec)) ? 0.0 : Double.parseDouble(dec))) // decimal part
                / 3600.0;
    }

    private static boolean isBlank(String val) {
        return val == null || val.length() == 0 || val.trim().length() == 0;
    }

    /**
     * Rounds half up to six decimals, e.g. 48.1328333 becomes 48.132833.
     */
    public static double round(double value) {
        return (double) Math.round(value * 1e6) / 1e6;
    }
}
