package com.sytalin.mypoi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.TargetUtil;
import com.google.maps.android.clustering.MarkerCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, on a fresh database (the app's statics outlive a test), with
 * the Play Store stand-in registered as a device would have it.
 */
public class TestApp {

    public static MapsActivity startMaps(Intent intent) {
        // Dropping the singleton makes the next getInstance build a helper for this test's
        // database.
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        MarkerCache.getInctance().clear();
        TargetUtil.getInstance().clearTarget();
        PlayStore.register(RuntimeEnvironment.getApplication());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // A single idle runs only what is already queued, so results from background threads may
        // still be pending.
        idle();
        return maps;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a drawer entry as the user does and returns what it started for a result, if anything.
     */
    public static ShadowActivity.IntentForResult clickDrawer(MapsActivity maps, int group, int child) {
        ExpandableListView drawer = (ExpandableListView) maps.findViewById(com.sytalin.mypoi.R.id.navList);
        // The group is expanded first because a child of a collapsed group has no flat list
        // position.
        drawer.expandGroup(group);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
        // This returns null when the tap started nothing for a result.
        return shadowOf(maps).getNextStartedActivityForResult();
    }

    /** The markers shown as points, once they are as many as expected or 5 s passed; clustered ones render off the main thread. */
    public static int shownPoints(int expected) throws InterruptedException {
        // The loop runs 100 rounds of 50 ms, 5 s in all, and the real size is returned even when
        // it never matched, so the caller's assertion reports it.
        for (int i = 0; i < 100 && MarkerCache.getInctance().getCacheReverse().size() != expected; i++) {
            idle();
            Thread.sleep(50);
        }
        return MarkerCache.getInctance().getCacheReverse().size();
    }

    public static long count(String table, String where, String... args) {
        // A null where counts every row of the table.
        return DatabaseUtils.queryNumEntries(DbHelper.getInstance().getReadableDatabase(), table, where, args);
    }
}
