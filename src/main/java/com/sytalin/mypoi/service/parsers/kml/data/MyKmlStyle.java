package com.sytalin.mypoi.service.parsers.kml.data;

/**
 * A KML Style as read by MyKmlParser: its IconStyle's icon href and scale.
 */
public class MyKmlStyle {
    private String iconUrl;
    private double iconScale = 1.0;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public double getIconScale() {
        return iconScale;
    }

    public void setIconScale(double iconScale) {
        this.iconScale = iconScale;
    }
}
