/*
 * Exercises waypoints through MapsActivity and its edit and list screens as a user would. A long
 * press on the map, or a tap on a marker's info window, makes MapsActivity start
 * WaypointEditActivity. open() builds that screen from the started intent, and finish() clicks a
 * closing button and feeds RESULT_OK back under that same intent. The options, datafile and
 * option_tag tables, the marker cache and the map are then checked. editIntent is the state shared
 * between open and finish, so each finish must close the screen the last open built.
 */
package com.sytalin.mypoi.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.sytalin.mypoi.TestApp.count;
import static com.sytalin.mypoi.TestApp.shownPoints;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.utils.PreferenciesUtils;
import com.sytalin.mypoi.utils.TargetUtil;
import com.sytalin.mypoi.utils.locale.UnitLocale;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Through the app's screens: add/edit/delete a waypoint, the waypoint list, the target. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    private MapsActivity maps;
    /** the intent MapsActivity started the last edit screen with */
    private Intent editIntent;

    @Before
    public void startMaps() {
        // clustering off: markers are then shown at once, not by the renderer's threads
        PreferenciesUtils.savePreference(editor -> editor.putBoolean("PREF_CLUSTER", false));
        maps = TestApp.startMaps(null);
    }

    @Test
    public void addEditDelete() {
        // A long press prefills the coordinates field with the pressed position as lat,lng.
        WaypointEditActivity edit = open(() -> maps.onMapLongClick(new LatLng(48.5, 17.5)));
        assertEquals("48.5,17.5", text(edit, R.id.coordinates));
        type(edit, R.id.coordinates, "nowhere");
        edit.findViewById(R.id.save).performClick();
        // Unparseable text is rejected with the whole text quoted in the message, and the screen
        // stays open.
        assertEquals(maps.getString(R.string.wrong_coordinates_format, "nowhere"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(edit, R.id.coordinates, "95.5,14.42");  // a latitude beyond 90
        edit.findViewById(R.id.save).performClick();
        // This time only the out-of-range latitude, 95.5, is quoted in the message.
        assertEquals(maps.getString(R.string.wrong_coordinates_format, "95.5"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
        // Neither failed save stored anything.
        assertEquals(0, count("options", null));

        type(edit, R.id.title, "Castle");
        // Degrees, minutes and seconds: 48 + 7/60 + 58.2/3600 = 48.1328333…, which the query below
        // checks within 2e-6.
        type(edit, R.id.coordinates, "48°7'58.2\"N 17°5'7.5\"E");
        ((CheckBox) edit.findViewById(R.id.favorite)).setChecked(true);
        finish(edit, R.id.save);
        // The first waypoint of your own also creates the local MyPoi collection, and the checked
        // favorite box adds one option_tag row.
        assertEquals(1, count("options", "title = 'Castle' AND abs(latitude - 48.132833) < 2e-6"));
        assertEquals(1, count("datafile", "name = 'MyPoi' AND local = 1"));
        assertEquals(1, count("option_tag", null));
        Marker marker = marker("Castle");

        edit = open(() -> maps.onInfoWindowClick(marker));
        assertEquals("Castle", text(edit, R.id.title));
        assertTrue(((CheckBox) edit.findViewById(R.id.favorite)).isChecked());
        type(edit, R.id.title, "Gate");
        // Decimal degrees with hemisphere letters are accepted too, and stored exactly as typed.
        type(edit, R.id.coordinates, "N 48.132841° E 17.085407°");
        ((CheckBox) edit.findViewById(R.id.favorite)).setChecked(false);
        finish(edit, R.id.save);
        assertEquals(1, count("options", "title = 'Gate' AND latitude = 48.132841"));
        // Clearing favorite removes the tag row, and the renamed marker sits at the new position.
        assertEquals(0, count("option_tag", null));
        Marker gate = marker("Gate");
        assertEquals(new LatLng(48.132841, 17.085407), gate.getPosition());

        // Delete also closes the screen with RESULT_OK; afterwards the options row and the
        // marker's cache entry are gone.
        finish(open(() -> maps.onInfoWindowClick(gate)), R.id.delete);
        assertEquals(0, count("options", null));
        assertNull(MarkerCache.getInctance().get(gate));
    }

    @Test
    public void listNearestFirstAndTargetDistance() {
        // Robolectric's LocationManager shadow reports this fix as the current position, which the
        // list uses for its distances.
        LocationManager lm = (LocationManager) maps.getSystemService(Activity.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.0);
        here.setLongitude(17.0);
        shadowOf(lm).simulateLocation(here);
        add("Far", "49,18");
        add("Near", "48.01,17.0");

        // as the drawer's "list waypoints" does (metric: the default unit setting)
        maps.startActivityForResult(new Intent(maps, WaypointsListActivity.class), MapsActivity.RequestCodes.list_waypoints.ordinal());
        Intent started = shadowOf(maps).getNextStartedActivity();
        WaypointsListActivity list = Robolectric.buildActivity(WaypointsListActivity.class, started).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.waypoints);
        // Rows are sorted nearest first with distances in km. Near is 0.01° of latitude away,
        // about 1.1 km. Far is one degree further on both axes, roughly 133 km, so its text starts
        // with "Far  13".
        assertEquals("Near  1.1 km", rows.getAdapter().getItem(0));
        assertTrue(((String) rows.getAdapter().getItem(1)).startsWith("Far  13"));
        shadowOf(rows).performItemClick(0);
        // Tapping a row returns it to MapsActivity, which centres the camera on that point.
        shadowOf(maps).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(new LatLng(48.01, 17.0), maps.getmMap().getCameraPosition().target);

        WaypointEditActivity edit = open(() -> maps.onInfoWindowClick(marker("Near")));
        // set_target makes the point the target, and its marker gets a target icon in place of its
        // style's icon.
        finish(edit, R.id.set_target);
        OptionsWrapper target = TargetUtil.getInstance().getTarget();
        assertEquals("Near", target.getTitle());
        WaypointStyle own = target.getStyle();
        assertNotSame(own.getBitmapDescriptor(), target.getOptions().getIcon()); // the target icon
        // an edit of the target keeps its own icon
        finish(open(() -> maps.onInfoWindowClick(marker("Near"))), R.id.save);
        assertEquals(1, count("options", "title = 'Near' AND style_id = ?", own.getId().toString()));
        TextView label = (TextView) maps.findViewById(R.id.distance);
        // Each location update rewrites the label. With the name shown it reads "Near": 1.1 km. In
        // imperial units with PREF_TARGET_NAME off it reads only 0.7 mi, since 1.1 km is about
        // 0.69 miles.
        maps.getMyLocationListener().onLocationChanged(here);
        assertEquals("\"Near\": 1.1 km", label.getText().toString());
        UnitLocale.setLocale(maps.getString(R.string.imperial));
        PreferenceManager.getDefaultSharedPreferences(maps).edit().putBoolean("PREF_TARGET_NAME", false).commit();
        maps.getMyLocationListener().onLocationChanged(here);
        assertEquals("0.7 mi", label.getText().toString());

        // the same target again clears it
        finish(open(() -> maps.onInfoWindowClick(marker("Near"))), R.id.set_target);
        assertNull(TargetUtil.getInstance().getTarget());
        maps.getMyLocationListener().onLocationChanged(here);
        assertEquals("", label.getText().toString());
        assertSame(target.getStyle().getBitmapDescriptor(), target.getOptions().getIcon());
        assertSame(target, MarkerCache.getInctance().get(marker("Near")));
    }

    @Test
    public void listWithClusteringOnHoldsEachMarkerOnTheMapOnce() throws Exception {
        // With clustering on, five points are added one by one and each first shows as its own
        // marker. Adding a sixth point close to four of them groups those five into a cluster,
        // leaving Lisbon's as the only titled marker.
        PreferenciesUtils.savePreference(editor -> editor.putBoolean("PREF_CLUSTER", true));
        maps = TestApp.startMaps(null);
        String[] points = {"Hofburg", "48.2066,16.3653", "Karlskirche", "48.1983,16.3718", "Lisbon", "38.7,-9.1",
                "Prater wheel", "48.2167,16.3958", "Schoenbrunn", "48.1845,16.3122"};
        for (int i = 0; i < points.length; i += 2) {
            add(points[i], points[i + 1]);
            // i / 2 + 1 is the number of points added so far: 1 after the first pair, 5 after the
            // last.
            assertEquals(i / 2 + 1, shownPoints(i / 2 + 1));  // each by itself
        }
        add("Bratislava castle", "48.1423,17.1001");  // five close together: one cluster marker
        assertEquals(1, shownPoints(1));
        assertListed("Lisbon");

        // Setting Lisbon as target and then clearing it must neither duplicate nor drop its
        // marker, on the map or in the list.
        for (int i = 0; i < 2; i++) {  // set as target, then cleared
            finish(open(() -> maps.onInfoWindowClick(marker("Lisbon"))), R.id.set_target);
            assertEquals(1, shownPoints(1));
            assertListed("Lisbon");
        }
    }

    /** The waypoint list shows this point alone, with its marker on the map. */
    private void assertListed(String title) {
        ListView rows = (ListView) Robolectric.setupActivity(WaypointsListActivity.class).findViewById(R.id.waypoints);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(((String) rows.getAdapter().getItem(0)).startsWith(title + "  "));
        // The marker found in the cache must also be in the map's own markers list, read by
        // reflection.
        assertTrue(((List<?>) ReflectionHelpers.getField(maps.getmMap(), "markers")).contains(marker(title)));
    }

    /**
     * Adds a waypoint through the edit screen; the long-press position 0,0 is overwritten by the
     * typed coordinates.
     */
    private void add(String title, String coordinates) {
        WaypointEditActivity edit = open(() -> maps.onMapLongClick(new LatLng(0, 0)));
        type(edit, R.id.title, title);
        type(edit, R.id.coordinates, coordinates);
        ((Spinner) edit.findViewById(R.id.spinner)).setSelection(1);  // the first icon
        finish(edit, R.id.save);
    }

    /** Runs what starts the edit screen on MapsActivity and builds the screen it started. */
    private WaypointEditActivity open(Runnable start) {
        start.run();
        Intent started = shadowOf(maps).getNextStartedActivity();
        assertEquals(WaypointEditActivity.class.getName(), started.getComponent().getClassName());
        // Kept for finish(), which must report the result under the intent that started this
        // screen.
        editIntent = started;
        return Robolectric.buildActivity(WaypointEditActivity.class, started).setup().get();
    }

    /** Clicks a button that ends the screen, and hands its result back to MapsActivity. */
    private void finish(WaypointEditActivity edit, int button) {
        edit.findViewById(button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // MapsActivity acts on the result only once the main looper is drained.
        shadowOf(maps).receiveResult(editIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds a marker by title in the marker cache and throws AssertionError when none matches, so
     * a missing marker fails the test.
     */
    private static Marker marker(String title) {
        for (Map.Entry<Marker, OptionsWrapper> entry : MarkerCache.getInctance().getCacheReverse().entrySet()) {
            if (title.equals(entry.getKey().getTitle())) {
                return entry.getKey();
            }
        }
        throw new AssertionError("no marker " + title);
    }
}
