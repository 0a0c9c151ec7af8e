/*
 * Drives the layers screen reached from the drawer, against a map that already holds one
 * collection, walk.kml, with two named points and one line. Setup saves these through SaveDataUtil
 * and reloads the map. It then opens CollectionListActivity from the intent MapsActivity started
 * and drains the main looper so the list rows exist. Each test acts on the rows, and goBack hands
 * the screen's result back to MapsActivity before the map and the database are checked.
 */
package com.sytalin.mypoi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.Selectable;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.PreferenciesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Drawer: collections -> layers (child 0): a file switched off, and a file removed after the confirm. */
@RunWith(RobolectricTestRunner.class)
public class CollectionListTest {
    private MapsActivity maps;
    /**
     * The request MapsActivity recorded when the drawer entry was clicked. Its intent builds the
     * layers screen, and in goBack it routes that screen's result back to MapsActivity.
     */
    private ShadowActivity.IntentForResult started;
    private CollectionListActivity layers;

    @Before
    public void openLayers() {
        // With clustering off, each point is drawn as its own marker at once, so shownPoints can
        // find both titles even though the two points share one position.
        PreferenciesUtils.savePreference(editor -> editor.putBoolean("PREF_CLUSTER", false));
        maps = TestApp.startMaps(null);
        // Both points and the line are given this one Description, so they all land in a single
        // collection.
        Description file = new Description(null, "walk.kml", "walk.kml", 0, 0, 1);
        for (String title : new String[]{"Bridge", "Tower"}) {
            OptionsWrapper point = new OptionsWrapper(null, title, "", 48.1, 17.1, null);
            point.setCollection(file);
            SaveDataUtil.getInstance().saveOption2Db(point);
        }
        // A line built from a coordinate string. It belongs to the same file but carries neither
        // counted title, so shownPoints ignores it.
        OptionsWrapper line = new OptionsWrapper(null, "17.1;48.1 17.2;48.2", null);
        line.setCollection(file);
        SaveDataUtil.getInstance().saveOption2Db(line);
        // Rebuilds the map from the database; a count of 2 confirms that both points got markers
        // before the drawer is opened.
        maps.reloadSavedContent(null);
        assertEquals(2, shownPoints());

        // Drawer group 0, child 0 is collections then layers, and it must start the screen with
        // the display_layers request code.
        started = TestApp.clickDrawer(maps, 0, 0);
        assertEquals(MapsActivity.RequestCodes.display_layers.ordinal(), started.requestCode);
        layers = Robolectric.buildActivity(CollectionListActivity.class, started.intent).setup().get();
        // Drains queued main-thread work so the RecyclerView has laid out its rows before row()
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches on the end of the row text, because each row starts with a check mark or a wide
     * space. It returns null when no laid-out row matches, which the removal test relies on.
     */
    private TextView row(String name) {
        RecyclerView list = (RecyclerView) layers.findViewById(R.id.item_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().endsWith(name)) return row;
        }
        return null;
    }

    /**
     * Counts only the markers titled Bridge or Tower in the marker cache, so markers of anything
     * else on the map do not change the count.
     */
    private int shownPoints() {
        int count = 0;
        for (Marker marker : MarkerCache.getInctance().getCacheReverse().keySet()) {
            if (marker.getTitle().equals("Bridge") || marker.getTitle().equals("Tower")) count++;
        }
        return count;
    }

    /**
     * Ends the layers screen as the back key does and delivers its result code and intent to
     * MapsActivity under the original request. It then drains the looper so the map's reaction has
     * run before the asserts.
     */
    private void goBack() {
        layers.onBackPressed();
        assertTrue(layers.isFinishing());
        shadowOf(maps).receiveResult(started.intent, shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileSwitchedOffIsKeptOffAndLeavesTheMap() {
        // A saved file starts selected, shown by the check-mark prefix, and the favorites
        // collection is listed next to it.
        assertTrue(row("walk.kml").getText().toString().startsWith(Selectable.CHECK_MARK));
        assertNotNull(row(maps.getString(R.string.favorites)));
        row("walk.kml").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One tap toggles the row to the wide-space prefix, meaning deselected.
        assertTrue(row("walk.kml").getText().toString().startsWith(Selectable.WIDE_SPACE));
        goBack();
        // The deselection is stored on the Description in the database, and once the result
        // arrives the map drops both points.
        assertFalse(LoadDataUtil.getInstance().getDescriptions("name = ?", "walk.kml").get(0).isSelected());
        assertEquals(0, shownPoints());
    }

    @Test
    public void fileShownAgainHasEachPointOnce() {
        // Showing a file that is already on the map must not add duplicate markers: the count
        // stays at 2, not 4.
        Description walk = LoadDataUtil.getInstance().getDescriptions("name = ?", "walk.kml").get(0);
        walk.loadOptions();
        LoadDataUtil.getInstance().showOptionsOnMap(walk);
        assertEquals(2, shownPoints());
    }

    @Test
    public void fileRemovedAfterTheConfirmLeavesDatabaseAndMap() {
        // A long press asks for confirmation, and clicking the positive button of the latest
        // dialog removes the file.
        row("walk.kml").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row("walk.kml"));
        assertTrue(LoadDataUtil.getInstance().getDescriptions("name = ?", "walk.kml").isEmpty());
        // Removal deletes the file's rows in the options table too, not only its Description.
        assertEquals(0, TestApp.count("options", null));
        goBack();
        assertEquals(0, shownPoints());

        // the next file imported shows no line of the removed one
        OptionsWrapper point = new OptionsWrapper(null, "Lake", "", 48.3, 17.3, null);
        // A new file with one point, saved and reloaded, must not bring back the removed file's
        // line: both the polyline table and the map's polylines field, read by reflection, stay
        // empty.
        point.setCollection(new Description(null, "lake.kml", "lake.kml", 0, 0, 1));
        SaveDataUtil.getInstance().saveOption2Db(point);
        maps.reloadSavedContent(null);
        assertEquals(0, TestApp.count("polyline_options", null));
        assertTrue(((List<?>) ReflectionHelpers.getField(maps.getmMap(), "polylines")).isEmpty());
    }
}
