package com.sytalin.mypoi.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.sytalin.mypoi.R;

/**
 * The details of one downloadable file on a phone: DatafileDetailFragment, which puts the file's
 * name into the collapsing toolbar.
 */
public class DatafileDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datafile_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.detail_toolbar));

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString(DatafileDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(DatafileDetailFragment.ARG_ITEM_ID));
            DatafileDetailFragment fragment = new DatafileDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.datafile_detail_container, fragment)
                    .commit();
        }
    }
}
