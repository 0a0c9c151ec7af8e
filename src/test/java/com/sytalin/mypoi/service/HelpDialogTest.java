/*
 * Covers the help-related dialogs. The what's-new dialog must appear once per stored version, and
 * when it does appear it re-seeds the asset icon styles. The test also walks through the three
 * drawer items of group 4 and the long press on a dialog's text that opens DevActivity, which is
 * blocked when the app reports ownership. The helpers read the latest AlertDialog's WebView
 * through its shadow and count shown dialogs by title.
 */
package com.sytalin.mypoi.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.data.db.StyleEntry;
import com.sytalin.mypoi.ui.map.DevActivity;
import com.sytalin.mypoi.ui.map.MapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogTest {

    /**
     * Style rows store their type as the enum ordinal, and SQL selection arguments are strings,
     * hence String.valueOf.
     */
    private static final String ASSET = String.valueOf(StyleEntry.Types.ASSET.ordinal());

    @Test
    public void whatsNewShowsOncePerVersionAndBringsAssetIcons() {
        String whatsNew = "What's new in version 1.13.2.3";
        TestApp.startMaps(null);
        // getShownDialogs keeps every dialog shown during the test, so still 1 after the second
        // start means no new what's-new dialog opened.
        assertEquals(1, shown(whatsNew));
        TestApp.startMaps(null);
        assertEquals(1, shown(whatsNew));

        // Removes the asset styles and rewinds the stored version to an older one; commit writes
        // synchronously, so the next start sees both. The dialog then shows a second time and 11
        // asset style rows are back.
        DbHelper.getInstance().getWritableDatabase().delete("style", "type = ?", new String[]{ASSET});
        PreferenceManager.getDefaultSharedPreferences(PoiApplication.getPoiContext()).edit()
                .putString(VersionUtils.SHOWN_VERSION, "1.13.2.2").commit();
        TestApp.startMaps(null);
        assertEquals(2, shown(whatsNew));
        assertEquals(11, TestApp.count("style", "type = ?", ASSET));
    }

    @Test
    public void drawerDialogsAndDevActivity() {
        MapsActivity maps = TestApp.startMaps(null);
        // Group 4 children: 0 opens help, 2 opens what's new, 1 opens the version text that the
        // long press later acts on.
        TestApp.clickDrawer(maps, 4, 0);
        assertEquals("Help", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(maps.getString(R.string.app_help), text().getLastLoadData().data);
        TestApp.clickDrawer(maps, 4, 2);
        assertEquals("What's new in version 1.13.2.3", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(text().getLastLoadData().data.contains("<p>Version 1.13.2.3</p>"));
        TestApp.clickDrawer(maps, 4, 1);
        assertEquals("<p>MyPoi version 1.13.2.3</p><p>Points of interest on a map.</p>", text().getLastLoadData().data);

        // Cleared so the next started activity can only come from the long press.
        shadowOf(maps).clearNextStartedActivities();
        longPressText();
        Intent dev = shadowOf(maps).getNextStartedActivity();
        assertEquals(DevActivity.class.getName(), dev.getComponent().getClassName());
        ViewGroup content = (ViewGroup) Robolectric.buildActivity(DevActivity.class, dev).setup().get().findViewById(android.R.id.content);
        // DevActivity shows a single text line built from the current datafile and style row
        // counts, so the expectation is computed from the same tables.
        assertEquals("Collections: " + TestApp.count("datafile", null) + "\nStyles: " + TestApp.count("style", null),
                ((TextView) content.getChildAt(0)).getText().toString());

        // With ownership set, the same long press must start nothing; the flag is reset at the
        // end.
        PoiApplication.setOwn(true);
        TestApp.clickDrawer(maps, 4, 1);
        longPressText();
        assertNull(shadowOf(maps).getNextStartedActivity());
        PoiApplication.setOwn(false);
    }

    /** WebView hands its long press to the browser engine, which Robolectric lacks: call its listener as the engine would. */
    private static void longPressText() {
        View web = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        View.OnLongClickListener listener = shadowOf(web).getOnLongClickListener();
        // When no listener is set, nothing is called, and the null check after it then sees no
        // started activity.
        if (listener != null) {
            listener.onLongClick(web);
        }
    }

    private static ShadowWebView text() {
        return shadowOf((WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Counts every AlertDialog shown so far with an exactly equal title, not only the latest one;
     * other Dialog types are skipped.
     */
    private static int shown(String title) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(title((AlertDialog) dialog))) {
                n++;
            }
        }
        return n;
    }
}
