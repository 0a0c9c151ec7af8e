/*
 * Opens SettingsActivity the way the drawer does and changes preferences through its
 * PreferenceFragment. It then checks their effect elsewhere: LocationUtil's distance strings, the
 * map type, the default Locale, and how many markers the map shows with clustering off and on.
 * open() expands the settings group, which starts the activity, and builds the activity that was
 * started.
 */
package com.sytalin.mypoi.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.sytalin.mypoi.TestApp.shownPoints;

import android.location.Location;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.LocationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Each setting changed on the settings screen reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MapsActivity maps;

    /**
     * Expanding drawer group 3 starts SettingsActivity, and the screen is built from the intent
     * MapsActivity recorded.
     */
    private ActivityController<SettingsActivity> open() {
        ((ExpandableListView) maps.findViewById(R.id.navList)).expandGroup(3);  // drawer: settings
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(maps).getNextStartedActivity()).setup();
    }

    private static PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
        // The preferences live in a fragment placed in the activity's content view, so they are
        // looked up there.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void changesReachTheApp() throws Exception {
        maps = TestApp.startMaps(null);
        ActivityController<SettingsActivity> settings = open();

        OptionsWrapper target = new OptionsWrapper(null, "T", "", 48.1, 11.5, null);
        Location here = new Location("test");
        here.setLatitude(48.0);
        here.setLongitude(11.5);
        // 0.1° of latitude is about 11.1 km. Index 1 of PREF_KEY_DIST switches to miles, and 11.1
        // km is about 6.9 mi.
        assertEquals("\"T\": 11.1 km", LocationUtil.getTargetDistanceStr(target, here));
        ((ListPreference) fragment(settings).findPreference("PREF_KEY_DIST")).setValueIndex(1);
        assertEquals("\"T\": 6.9 " + maps.getString(R.string.miles), LocationUtil.getTargetDistanceStr(target, here));

        ((ListPreference) fragment(settings).findPreference("PREF_MAP_TYPE")).setValueIndex(1);
        // Index 1 of PREF_MAP_TYPE is applied to the live map as the satellite type.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, maps.getmMap().getMapType());

        ((ListPreference) fragment(settings).findPreference("PREF_KEY_LANG")).setValue("de");
        // A chosen language changes the default Locale at once, and "default" returns it to
        // English in this test environment.
        assertEquals("de", Locale.getDefault().getLanguage());
        ((ListPreference) fragment(settings).findPreference("PREF_KEY_LANG")).setValue("default");
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void clusteringOffShowsEachPointAndOnGroupsThem() throws Exception {
        maps = TestApp.startMaps(null);
        Description file = new Description(null, "walk.kml", "walk.kml", 0, 0, 1);
        for (int i = 0; i < 6; i++) {  // five close together, one far away
            OptionsWrapper point = new OptionsWrapper(null, "P" + i, "", i < 5 ? 48.1 + i * 0.001 : -30, 17.1, null);
            point.setCollection(file);
            SaveDataUtil.getInstance().saveOption2Db(point);
        }
        maps.reloadSavedContent(null);
        assertEquals(1, shownPoints(1));  // the far one; the others as one cluster marker

        // Turns clustering off, then back on. Each pass closes and destroys the settings screen,
        // which makes the map reload.
        for (boolean cluster : new boolean[]{false, true}) {
            ActivityController<SettingsActivity> settings = open();
            ((CheckBoxPreference) fragment(settings).findPreference("PREF_CLUSTER")).setChecked(cluster);
            settings.pause().stop().destroy();  // leaving the screen reloads the map once
            // With clustering off all 6 points show; with it on only the far one shows, and the
            // other five are grouped again.
            assertEquals(cluster ? 1 : 6, shownPoints(cluster ? 1 : 6));
        }
    }
}
