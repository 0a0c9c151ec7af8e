/*
 * Chooses a unit system and turns meter values into display strings. The current choice starts
 * from the device country and can be replaced from a settings string; getDistanceStr has the
 * chosen subclass convert the value and name the unit.
 */
package com.sytalin.mypoi.utils.locale;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;

import java.util.Locale;

public abstract class UnitLocale {

    public static final UnitLocale IMPERIAL_LOCALE = new ImperialLocale();
    public static final UnitLocale METRIC_LOCALE = new MetricLocale();
    /**
     * Must follow the two instances, since static fields initialise in order and getFrom would
     * otherwise return null.
     */
    private static final UnitLocale DEFAULT_LOCALE = getFrom(Locale.getDefault());
    private static UnitLocale locale = DEFAULT_LOCALE;
    private static final String METRIC_DIST = PoiApplication.getResourceString(R.string.metric);
    private static final String IMPERIAL_DIST = PoiApplication.getResourceString(R.string.imperial);

    public static UnitLocale getLocale() {
        return locale;
    }

    public static UnitLocale getFrom(Locale locale) {
        // US, LR and MM map to imperial; every other code, even an empty one, maps to metric.
        String country = locale.getCountry();
        // countries using imperial units
        switch (country) {
            case "US":
            case "LR":
            case "MM":
                return IMPERIAL_LOCALE;

            default:
                return METRIC_LOCALE;
        }
    }

    /**
     * Parse the settings string value to UnitLocale instance.
     *
     * @param distanceUnit the setting String value
     */
    public static void setLocale(String distanceUnit) {
        // Null or unrecognised values fall back to the device default.
        if (METRIC_DIST.equals(distanceUnit)) {
            locale = METRIC_LOCALE;
        } else if (IMPERIAL_DIST.equals(distanceUnit)) {
            locale = IMPERIAL_LOCALE;
        } else {
            locale = DEFAULT_LOCALE;
        }
    }

    public abstract String distanceName();

    public abstract String smallDistanceName();

    public abstract double convertMeters(double meters, double treshold);

    public String getDistanceStr(double meters) {
        String s = "";
        if (meters < 0) {
            return s;
        }

        // Uses the same 1000 m cut as the format choice below, so number and unit agree: in
        // metric, 1500 m prints 1.5 with the large unit, and 800 m prints 800 with the small one.
        double d = convertMeters(meters, 1000.0);
        if (meters > 1000.0) {
            s = String.format("%.1f %s", d, distanceName()); //$NON-NLS-1$
        } else {
            s = String.format("%.0f %s", d, smallDistanceName()); //$NON-NLS-1$
        }
        return s;
    }
}
