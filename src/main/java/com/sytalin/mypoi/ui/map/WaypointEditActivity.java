/*
 * Edits one waypoint on a form. onCreate fills the form from the OptionsWrapper that MarkerCache
 * maps to StorageService's edit marker, or, when there is none, starts a new waypoint at
 * StorageService's point or the current location. save parses the coordinates, creates or updates
 * that wrapper, writes it through SaveDataUtil and brings the favorites tag in line with the
 * checkbox. Delete and set target act only on an existing waypoint. Every action ends in done,
 * which returns RESULT_OK. getStyle reads the shared option field for the icon spinner, and save
 * fills that field in for a new waypoint.
 */
package com.sytalin.mypoi.ui.map;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.StorageService;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.ui.IconSpinnerActivity;
import com.sytalin.mypoi.utils.CoordinateConverter;
import com.sytalin.mypoi.utils.TargetUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;

import java.util.List;

/**
 * Adds a waypoint (at StorageService's point, else the current location) or edits, deletes or
 * targets the one whose marker StorageService holds as the edit marker.
 */
public class WaypointEditActivity extends IconSpinnerActivity {

    private EditText title;
    private EditText description;
    private EditText coordinates;
    private CheckBox favoriteBox;
    /**
     * Edit marker read from StorageService at creation; null means the form adds a new waypoint.
     */
    private Marker marker;
    /** null for a new waypoint until it is saved */
    private OptionsWrapper option;
    /**
     * Favorite state when the form opened, and false for a new waypoint; save changes the tag only
     * when the checkbox differs from it.
     */
    private boolean favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoint_edit);
        title = (EditText) findViewById(R.id.title);
        description = (EditText) findViewById(R.id.description);
        coordinates = (EditText) findViewById(R.id.coordinates);
        favoriteBox = (CheckBox) findViewById(R.id.favorite);

        marker = StorageService.getInstance().getEditMarker();
        // A marker that MarkerCache does not map also gives a null option, so the form then adds a
        // new waypoint instead of editing.
        option = marker == null ? null : MarkerCache.getInctance().get(marker);
        LatLng position;
        if (option != null) {
            title.setText(option.getTitle());
            description.setText(option.getSnippet());
            position = option.getPosition();
            // contains compares against the options loaded for the favorites tag, so the result
            // rests on OptionsWrapper's equals.
            favorite = LoadDataUtil.getInstance().loadTagOptions(PoiApplication.getFavorites()).contains(option);
            favoriteBox.setChecked(favorite);
            findViewById(R.id.delete).setOnClickListener(v -> {
                LoadDataUtil.getInstance().deletePoi(marker);
                done();
            });
            findViewById(R.id.set_target).setOnClickListener(v -> {
                TargetUtil.getInstance().setTargetOption(option);
                done();
            });
        } else {
            position = StorageService.getInstance().getLatLng();
            if (position == null) {
                // With no point stored in StorageService, the new waypoint starts at the location
                // MapsActivity's listener last reported.
                position = PoiApplication.getMapsActivity().getMyLocationListener().getCurrentLatLng();
            }
            // Delete and set target need a waypoint that already exists, so both buttons are
            // hidden for a new one.
            findViewById(R.id.delete).setVisibility(View.GONE);
            findViewById(R.id.set_target).setVisibility(View.GONE);
        }
        // Written as latitude and longitude joined by a comma, e.g. 48.1,11.5; save reads this
        // text back through CoordinateConverter.
        coordinates.setText(position.latitude + "," + position.longitude);
        findViewById(R.id.save).setOnClickListener(v -> save());
        showSpinner();
    }

    @Override
    protected WaypointStyle getStyle() {
        // A new waypoint has no style of its own yet, so null is returned.
        return option == null ? null : option.getStyle();
    }

    /**
     * A coordinate CoordinateConverter cannot read is refused with its message and nothing is saved.
     */
    private void save() {
        LatLng position;
        try {
            position = CoordinateConverter.convert(coordinates.getText().toString());
        } catch (IllegalArgumentException e) {
            Dialogs.showMessageDialog(this, e.getMessage());
            return;
        }
        String titleText = title.getText().toString();
        String descriptionText = description.getText().toString();
        // The spinner holds WaypointStyle items, so its selection is cast directly.
        WaypointStyle style = (WaypointStyle) spinner.getSelectedItem();
        if (option == null) {
            // On the first save of a new waypoint, a wrapper is built from the form values and put
            // in the local MY_POI collection.
            option = new OptionsWrapper(null, titleText, descriptionText, position.latitude, position.longitude, style);
            option.setCollection(getLocalCollection());
        } else {
            // An existing waypoint is changed in place. Its wrapper is the object MarkerCache
            // holds, so the cache sees the new title, snippet and position.
            option.getOptions().title(titleText).snippet(descriptionText).position(position);
            option.setStyle(style);
        }
        SaveDataUtil.getInstance().saveOption2Db(option);

        // Example: opened as a favorite and then unchecked, removeTag runs; left unchanged,
        // neither call runs. Nothing is tagged while option.isNew() is still true after the save.
        if (favoriteBox.isChecked() != favorite && !option.isNew()) {
            if (favoriteBox.isChecked()) {
                LoadDataUtil.getInstance().addTag(option, PoiApplication.getFavorites());
            } else {
                LoadDataUtil.getInstance().removeTag(option, PoiApplication.getFavorites());
            }
        }
        done();
    }

    /**
     * The local collection MY_POI; a new one (saved with the first waypoint) when there is none yet.
     */
    private Description getLocalCollection() {
        // Looks up the MY_POI description flagged local = 1; if several match, the first one is
        // used.
        List<Description> found = LoadDataUtil.getInstance().getDescriptions("name = ? AND local = ?", PoiApplication.MY_POI, "1");
        return found.isEmpty() ? new Description(null, PoiApplication.MY_POI, PoiApplication.MY_POI, 0, 1, 1) : found.get(0);
    }

    private void done() {
        // Save, delete and set target all report RESULT_OK before the form closes.
        setResult(RESULT_OK);
        finish();
    }
}
