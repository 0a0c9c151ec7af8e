/*
 * Lists every marker MarkerCache holds, nearest first. Each marker and its options go into a
 * MarkerWrapper, whose distance to the current location is computed. The wrappers are then sorted
 * by that distance, and each row shows the title and the distance text. Tapping a row stores that
 * wrapper in StorageService and closes with RESULT_OK.
 */
package com.sytalin.mypoi.ui.map;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.MarkerWrapper;
import com.sytalin.mypoi.service.StorageService;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The waypoints shown on the map, nearest to the current location first; a pick is handed to
 * MapsActivity through StorageService.
 */
public class WaypointsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoints_list);

        LatLng here = PoiApplication.getMapsActivity().getMyLocationListener().getCurrentLatLng();
        List<MarkerWrapper> wrappers = new ArrayList<>();
        // getCacheReverse maps each marker to its options, so only markers the cache holds right
        // now appear.
        for (Map.Entry<Marker, OptionsWrapper> entry : MarkerCache.getInctance().getCacheReverse().entrySet()) {
            MarkerWrapper wrapper = new MarkerWrapper(entry.getKey(), entry.getValue());
            wrapper.recalculateDistance(here);
            wrappers.add(wrapper);
        }
        // Collections.sort rather than List.sort: the app runs on API levels before 24.
        Collections.sort(wrappers, (a, b) -> Double.compare(a.getDistance(), b.getDistance()));

        List<String> rows = new ArrayList<>();
        for (MarkerWrapper wrapper : wrappers) {
            rows.add(wrapper.getOptions().getTitle() + "  " + wrapper.getDistanceStr());
        }
        ListView list = (ListView) findViewById(R.id.waypoints);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The rows were built in the same order as the sorted wrappers, so a row's position
            // indexes the wrappers list directly.
            StorageService.getInstance().setMarkerWrapper(wrappers.get(position));
            setResult(RESULT_OK);
            finish();
        });
    }
}
