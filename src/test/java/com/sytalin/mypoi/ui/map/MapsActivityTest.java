/*
 * Starts MapsActivity and checks what it shows at launch: the five drawer groups in order, the
 * map, the distance label and the EULA. The drawer titles are read by inflating each group view
 * through the list's adapter.
 */
package com.sytalin.mypoi.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher comes up with its drawer, the EULA and the map. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void startShowsDrawerEulaAndMap() {
        MapsActivity maps = TestApp.startMaps(null);

        ExpandableListView drawer = (ExpandableListView) maps.findViewById(R.id.navList);
        // Group titles in drawer order; the loop checks both their count and their positions.
        String[] groups = {"Collections", "Waypoints", "Premium", "Settings", "About"};
        assertEquals(groups.length, drawer.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < groups.length; i++) {
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            assertEquals(groups[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        assertNotNull(maps.getmMap());
        assertNotNull(maps.findViewById(R.id.distance));

        // the EULA is the last dialog shown; accepting it is kept
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MyPoi v1.13.2.3", shadowOf(eula).getTitle().toString());
        // Accepting the EULA stores eula_ as true in the default shared preferences, once idling
        // has let the click's work run.
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(maps).getBoolean("eula_", false));
    }
}
