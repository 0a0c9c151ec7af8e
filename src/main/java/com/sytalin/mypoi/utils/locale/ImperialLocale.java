/*
 * Expresses distances in miles and yards.
 */
package com.sytalin.mypoi.utils.locale;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;

public class ImperialLocale extends UnitLocale {
    private static final double YD_RATIO = 0.9144;
    private static final double MI_RATIO = 1609.34;

    @Override
    public String distanceName() {
        return PoiApplication.getResourceString(R.string.miles);
    }

    @Override
    public String smallDistanceName() {
        return PoiApplication.getResourceString(R.string.yard);
    }

    @Override
    public double convertMeters(double meters, double treshold) {
        // Above the threshold the value is in miles, otherwise in yards: with threshold 1000, 2000
        // m gives about 1.24 and 500 m about 546.8.
        double ratio = meters > treshold ? MI_RATIO : YD_RATIO;
        return meters / ratio;
    }
}
