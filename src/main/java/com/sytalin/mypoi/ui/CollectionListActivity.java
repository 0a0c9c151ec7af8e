package com.sytalin.mypoi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.PoiCollection;
import com.sytalin.mypoi.data.model.Tag;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.HelpDialogCreator;
import com.sytalin.mypoi.service.LoadDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Layers: the files (FileData "selected" extra) and the tags, switched on and off. Going back
 * returns them all in a FileData "selected", whose flags MapsActivity saves (display_layers).
 */
public class CollectionListActivity extends BasicSelectableListActivity<PoiCollection> {

    private SimpleItemRecyclerViewAdapter adapter;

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
        findViewById(R.id.downButton).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void setupRecyclerView() {
        FileData fileData = (FileData) getIntent().getSerializableExtra("selected");
        List<PoiCollection> items = new ArrayList<>(fileData.getSelectedDescr());
        items.addAll(LoadDataUtil.getInstance().loadTags());
        adapter = new SimpleItemRecyclerViewAdapter();
        recyclerView.setAdapter(adapter);
        adapter.updateItems(items.toArray(new PoiCollection[0]));
    }

    @Override
    protected void addtems(PoiCollection[] items) {
    }

    @Override
    public void onBackPressed() {
        List<Description> files = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        for (PoiCollection collection : mValues) {
            collection.addSelfToCorrectCollection(tags, files);
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("selected", new FileData(files, tags)));
        super.onBackPressed();
    }

    /**
     * A long press on a file asks to remove it with its points; tags are not removed.
     */
    @Override
    protected View.OnClickListener createOnClickListener(final SimpleItemRecyclerViewAdapter.ViewHolder holder) {
        return v -> {
            if (holder.mItem instanceof Description) {
                final Description file = (Description) holder.mItem;
                HelpDialogCreator.showDialog(this, getString(R.string.attention),
                        getString(R.string.remove_file_confirm, file.getName()),
                        getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                            LoadDataUtil.getInstance().remove(file);
                            mValues.remove(file);
                            adapter.notifyDataSetChanged();
                        });
            }
        };
    }
}
