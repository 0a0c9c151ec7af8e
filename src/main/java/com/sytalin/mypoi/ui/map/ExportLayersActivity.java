package com.sytalin.mypoi.ui.map;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.PoiCollection;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.kml.Kml;
import com.sytalin.mypoi.ui.BasicSelectableListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the collections of the FileData "selected" extra, none ticked; the button exports the
 * ticked ones (Kml.doExport shares them as KMZ files).
 */
public class ExportLayersActivity extends BasicSelectableListActivity<Description> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupRecyclerView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_selectable_list;
    }

    @Override
    protected void addButton() {
        Button button = (Button) findViewById(R.id.downButton);
        button.setText(R.string.export);
        button.setOnClickListener(v -> {
            List<PoiCollection> chosen = new ArrayList<>();
            for (Description description : mValues) {
                if (description.isSelected()) {
                    chosen.add(description);
                }
            }
            Kml.getInstance().doExport(chosen);
            finish();
        });
    }

    @Override
    protected void setupRecyclerView() {
        FileData fileData = (FileData) getIntent().getSerializableExtra("selected");
        Description[] descriptions = fileData.getSelectedDescr().toArray(new Description[0]);
        // The extra carries the map's on/off flags; here the user picks afresh.
        for (Description description : descriptions) {
            description.setSelected(false);
        }
        SimpleItemRecyclerViewAdapter adapter = new SimpleItemRecyclerViewAdapter();
        recyclerView.setAdapter(adapter);
        adapter.updateItems(descriptions);
    }

    @Override
    protected void addtems(Description[] items) {
    }

    /**
     * No detail action here.
     */
    @Override
    protected View.OnClickListener createOnClickListener(SimpleItemRecyclerViewAdapter.ViewHolder holder) {
        return v -> { };
    }
}
