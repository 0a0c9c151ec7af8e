/*
 * Supplies the rows of a waypoint-style spinner, showing each style's bitmap scaled to the default
 * icon size. The count, item, position and view lookups all read styleList instead of the
 * superclass's storage, so setStyleList swaps the content shown. The list may contain null
 * entries, which IconSpinnerActivity uses as an empty first option, and these render as blank
 * rows.
 */
package com.sytalin.mypoi.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;

import java.util.List;

/**
 * View adapter for the waypoint style icons drop down.
 *
 */

public class IconsViewAdapter extends ArrayAdapter<WaypointStyle> {

    private final Activity activity;
    /**
     * Holds whichever item getItem returned most recently, not the spinner's selection; it changes
     * every time any caller asks for an item.
     */
    private WaypointStyle style;
    private List<WaypointStyle> styleList;

    public IconsViewAdapter(Activity activity, int textViewResourceId, List<WaypointStyle> styles) {
        super(activity, textViewResourceId, styles);
        this.activity = activity;
        this.styleList = styles;
    }

    public List<WaypointStyle> getStyleList() {
        return styleList;
    }

    /**
     * Only swaps the reference. The new list takes effect in getCount, getItem and getView once
     * the view asks again.
     */
    public void setStyleList(List<WaypointStyle> styleList) {
        this.styleList = styleList;
    }

    @Override
    public int getCount() {
        return styleList.size();
    }

    @Override
    public WaypointStyle getItem(int position) {
        style = styleList.get(position);
        return style;
    }

    public WaypointStyle getStyle() {
        return style;
    }

    @Override
    public int getPosition(WaypointStyle style){
        // Matches with equals and returns -1 when the style is absent. IconSpinnerActivity selects
        // only when the result is above 0, so a missing style leaves the spinner at its first row.
        return styleList.indexOf(style);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = activity.getLayoutInflater().inflate(R.layout.icon_row, parent, false);
        ImageView icon = (ImageView) view.findViewById(R.id.img);

        WaypointStyle style = styleList.get(position);
        // Null entries and styles without an icon or bitmap leave the ImageView empty.
        if(style != null){
            if(style.getIcon() != null && style.getBitmap() != null) {
                // Scaled to the default icon size without filtering, with a new bitmap created on
                // every call.
                icon.setImageBitmap(Bitmap.createScaledBitmap(style.getBitmap(), WaypointStyle.DEFAULT_ICON_SIZE, WaypointStyle.DEFAULT_ICON_SIZE, false));
            }
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the closed-spinner view, so both show the same scaled icon.
        return getView(position, convertView, parent);
    }

}
