package com.sytalin.mypoi.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.PoiClusterManager;
import com.sytalin.mypoi.PlayStore;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.LocationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changesReachTheApp() {
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        PlayStore.register(RuntimeEnvironment.getApplication());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ExpandableListView) maps.findViewById(R.id.navList)).expandGroup(3);  // drawer: settings
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(maps).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        OptionsWrapper target = new OptionsWrapper(null, "T", "", 48.1, 11.5, null);
        Location here = new Location("test");
        here.setLatitude(48.0);
        here.setLongitude(11.5);
        assertEquals("\"T\": 11.1 km", LocationUtil.getTargetDistanceStr(target, here));
        ((ListPreference) fragment.findPreference("PREF_KEY_DIST")).setValueIndex(1);
        assertEquals("\"T\": 6.9 " + maps.getString(R.string.miles), LocationUtil.getTargetDistanceStr(target, here));

        CheckBoxPreference cluster = (CheckBoxPreference) fragment.findPreference("PREF_CLUSTER");
        assertTrue(cluster.isChecked() && PoiClusterManager.getInstance().getClusters());
        cluster.setChecked(false);
        assertFalse(PoiClusterManager.getInstance().getClusters());
        cluster.setChecked(true);
        assertTrue(PoiClusterManager.getInstance().getClusters());

        ((ListPreference) fragment.findPreference("PREF_MAP_TYPE")).setValueIndex(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, maps.getmMap().getMapType());
    }
}
