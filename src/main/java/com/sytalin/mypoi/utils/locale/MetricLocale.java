/*
 * Expresses distances in kilometres and metres.
 */
package com.sytalin.mypoi.utils.locale;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;

public class MetricLocale extends UnitLocale {

    @Override
    public String distanceName() {
        return PoiApplication.getResourceString(R.string.km);
    }

    @Override
    public String smallDistanceName() {
        return PoiApplication.getResourceString(R.string.meters);
    }

    @Override
    public double convertMeters(double meters, double treshold) {
        // Only values strictly above the threshold become kilometres: 2500 gives 2.5, while 1000
        // stays 1000 metres.
        return meters > treshold ? meters / 1000.0 : meters;
    }
}
