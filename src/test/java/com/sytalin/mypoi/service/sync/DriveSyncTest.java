/*
 * Tests backup and restore from the drawer, group 0 children 3 and 4, each confirmed in a dialog.
 * MapsActivity then starts Upload2DriveActivity or DownloadFromDriveActivity for a result, and
 * runStarted builds that screen, expects it to have finished during setup and hands its result
 * code back. The restore test runs a restore with no backup, then a backup, deletes the point and
 * restores it. Unowned users get a purchase dialog naming FULL, and nothing starts.
 */
package com.sytalin.mypoi.service.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.MarkerCache;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.data.model.Description;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Drawer: collections -> synchronize (child 3) / restore (child 4), each after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    private MapsActivity maps;

    @Before
    public void start() {
        // With clustering off, each point is its own marker in MarkerCache, which is where shown
        // looks for titles.
        PreferenciesUtils.savePreference(editor -> editor.putBoolean("PREF_CLUSTER", false));
        maps = TestApp.startMaps(null);
    }

    /** Chooses the drawer item and confirms. */
    private void choose(int child) {
        ExpandableListView list = (ExpandableListView) maps.findViewById(R.id.navList);
        // The group is expanded first so the child has a flat list position to click; the positive
        // button confirms, and idling lets MapsActivity start its screen.
        list.expandGroup(0);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the screen MapsActivity started and hands its result back; returns the result code. */
    private int runStarted(Class<? extends Activity> expected) {
        ShadowActivity.IntentForResult started = shadowOf(maps).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // Upload and download both use the download_from_drive request code.
        assertEquals(MapsActivity.RequestCodes.download_from_drive.ordinal(), started.requestCode);
        Activity screen = Robolectric.buildActivity(expected, started.intent).setup().get();
        // Both screens do their work and finish during setup, so the result code is ready without
        // any user input.
        assertTrue(screen.isFinishing());
        int code = shadowOf(screen).getResultCode();
        // Only the code is handed back, with null data.
        shadowOf(maps).receiveResult(started.intent, code, null);
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    private Marker shown(String title) {
        // Linear search over cached markers by exact title; returns null when no marker has it.
        for (Marker marker : MarkerCache.getInctance().getCacheReverse().keySet()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    @Test
    public void restoreBringsBackAPointDeletedAfterTheBackup() {
        PoiApplication.setOwn(true);
        OptionsWrapper point = new OptionsWrapper(null, "Kept", "", 48.1, 11.5, null);
        // The point goes into the MY_POI collection so a backup includes it.
        point.setCollection(new Description(null, PoiApplication.MY_POI, PoiApplication.MY_POI, 0, 1, 1));
        SaveDataUtil.getInstance().saveOption2Db(point);

        choose(4);  // nothing backed up yet: told, database kept
        // Restoring with no backup cancels, shows restore_nothing, and leaves the existing point
        // on the map.
        assertEquals(Activity.RESULT_CANCELED, runStarted(DownloadFromDriveActivity.class));
        assertEquals(maps.getString(R.string.restore_nothing), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown("Kept"));

        choose(3);
        assertEquals(Activity.RESULT_OK, runStarted(Upload2DriveActivity.class));
        // The point is deleted from the database, and the reload removes its marker, so a restore
        // must be what brings it back.
        LoadDataUtil.getInstance().deletePoi(shown("Kept"));
        maps.reloadSavedContent(null);
        assertNull(shown("Kept"));

        choose(4);
        assertEquals(Activity.RESULT_OK, runStarted(DownloadFromDriveActivity.class));
        assertEquals(maps.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown("Kept"));
    }

    @Test
    public void unownedIsAskedToBuyAndNothingStarts() {
        PoiApplication.setOwn(false);
        choose(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadData().data;
        // Sync is gated on the FULL product rather than EXPORT.
        assertEquals(maps.getString(R.string.purchase_required, ProductUtils.Products.FULL.getProduct().getName()), text);
        assertNull(shadowOf(maps).getNextStartedActivity());
    }
}
