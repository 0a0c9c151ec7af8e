package com.sytalin.mypoi.ui.map;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.LoadDataUtil;

/**
 * Shows how many collections and styles the database holds; it unlocks nothing.
 */
public class DevActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadDataUtil loadUtil = LoadDataUtil.getInstance();
        TextView text = new TextView(this);
        text.setText(getString(R.string.dev_counts, loadUtil.getCollectionsCount(), loadUtil.getStylesCount()));
        setContentView(text);
    }
}
