package com.sytalin.mypoi.ui;

import android.support.v7.app.AppCompatActivity;
import android.widget.Spinner;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;

import java.util.List;

/**
 * Base activity to reflect some functionality for Icons drop down views
 *
 * It is used in the icon selection views.
 */

public abstract class IconSpinnerActivity extends AppCompatActivity {

    protected Spinner spinner;

    private IconsViewAdapter viewAdapter;
    private List<WaypointStyle> fullList;

    /**
     *  Implies current style to be use for the drop down selection
     * @return current selected style
     */

    protected abstract WaypointStyle getStyle();

    /**
     * Shows the drop down component
     */

    protected void showSpinner() {
        // A null is inserted at index 0 and gives a "no icon" row. The same list object returned
        // by LoadDataUtil is modified, so repeated calls could add another null if it is shared.
        fullList = LoadDataUtil.getInstance().getStyles(true);
        fullList.add(0, null);

        viewAdapter = new IconsViewAdapter(IconSpinnerActivity.this, R.layout.icon_row, fullList);
        viewAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setClickable(true);
        spinner.setAdapter(viewAdapter);

        // getStyle() is called twice and must return the same style both times.
        if (getStyle() != null) {
            int pos = viewAdapter.getPosition(getStyle());
            // pos 0 is the null entry and -1 means not found; in both cases the spinner keeps its
            // default first row.
            if(pos > 0) {
                spinner.setSelection(pos);
            }
        }
    }
}
