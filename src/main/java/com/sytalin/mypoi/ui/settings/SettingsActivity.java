/*
 * Shows SettingsFragment as the whole content and hands it the current activity on every create.
 */
package com.sytalin.mypoi.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment; after a recreate (language change) the restored fragment is reused.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(android.R.id.content);
        // Without this check, adding the fragment every time would put a second one over the
        // restored one.
        if (fragment == null) {
            fragment = new SettingsFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        // This runs for a restored fragment too, so the fragment points at the new activity rather
        // than the destroyed one.
        fragment.setActivity(this);
    }
}
