/*
 * Tests KML export. The setup saves a walk.kml collection with three points (two with the dinner
 * asset icon, one with no style) and one line, plus an other.kml collection with one point. An
 * owned user picks walk.kml on the export screen and gets a share chooser for one KMZ served
 * through the app's content provider. The KMZ is then unzipped to check its style ids and icon
 * entries, and imported back to compare points, snippet, icons and the line. Unowned users get a
 * purchase dialog instead, and an empty choice or an unsaved collection only shows a message.
 */
package com.sytalin.mypoi.service.kml;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.ui.map.ExportLayersActivity;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.IconUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Drawer collections -> export (child 1), behind the EXPORT/FULL purchase. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private MapsActivity maps;
    /**
     * Kept to compare icon bytes after the round trip through KMZ.
     */
    private WaypointStyle dinner;

    @Before
    public void start() {
        // Reset before the map starts so each test begins unowned.
        PoiApplication.setOwn(false);
        maps = TestApp.startMaps(null);
        dinner = IconUtils.getInstance().getAssetIcon("001-dinner.png");
        Description walk = new Description(null, "walk.kml", "walk.kml", 0, 1, 1);
        // The snippet contains an ampersand and tags, which must survive XML export and import
        // unchanged.
        save(new OptionsWrapper(null, "Inn", "Beer & <b>food</b>", 48.1, 17.1, dinner), walk);
        save(new OptionsWrapper(null, "Cafe", "", 48.2, 17.2, dinner), walk);
        // No style: on re-import this point must carry the default style's icon.
        save(new OptionsWrapper(null, "Bridge", "Old", 48.3, 17.3, null), walk);
        save(new OptionsWrapper(new PolylineOptions().addAll(Arrays.asList(new LatLng(48.1, 17.1), new LatLng(48.3, 17.3)))), walk);
        // A second collection, so the export list shows two rows and one can be left unchosen.
        save(new OptionsWrapper(null, "Home", "", 50.0, 14.0, null), new Description(null, "other.kml", "other.kml", 0, 1, 1));
    }

    @After
    public void notOwned() {
        PoiApplication.setOwn(false);
    }

    private static void save(OptionsWrapper option, Description collection) {
        // The collection is set before saving so the row is stored under it.
        option.setCollection(collection);
        SaveDataUtil.getInstance().saveOption2Db(option);
    }

    /** Taps the export item; returns the collections screen if one was started. */
    private ExportLayersActivity openExport() {
        TestApp.clickDrawer(maps, 0, 1);
        Intent started = shadowOf(maps).getNextStartedActivity();
        // Returns null when the tap started nothing, which is what happens while unowned.
        return started == null ? null : Robolectric.buildActivity(ExportLayersActivity.class, started).setup().get();
    }

    @Test
    public void chosenCollectionIsSharedAsKmzThatImportsBack() throws Exception {
        PoiApplication.setOwn(true);
        ExportLayersActivity export = openExport();
        RecyclerView list = (RecyclerView) export.findViewById(R.id.item_list);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Selects only the row whose label ends with walk.kml.
            if (((TextView) list.getChildAt(i)).getText().toString().endsWith("walk.kml")) list.getChildAt(i).performClick();
        }
        export.findViewById(R.id.downButton).performClick();
        // The export runs before the screen finishes, so the looper is idled before isFinishing is
        // checked.
        TestApp.idle();
        assertTrue(export.isFinishing());

        Intent chooser = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/vnd.google-earth.kmz", share.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Collections.singletonList(Uri.parse("content://com.sytalin.mypoi/export/walk.kmz")), uris);

        // the provider's cache-path "export" is the cache folder export/: a zip of walk.kml and its icons
        File kmz = new File(maps.getCacheDir(), uris.get(0).getPath());
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(kmz))) {
            // Reads every zip entry's bytes into a map keyed by entry name.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), IconUtils.getBytes(zip));
        }
        String kml = new String(entries.get("walk.kml"), StandardCharsets.UTF_8);
        // Collects the distinct style ids referenced by Placemarks; each must have a StyleMap, a
        // Style named id-normal and a files/id.png entry.
        Matcher url = Pattern.compile("<styleUrl>#(\\w+)</styleUrl>").matcher(kml);
        Set<String> ids = new HashSet<>();
        while (url.find()) ids.add(url.group(1));
        assertEquals(2, ids.size());  // the dinner icon and the default one
        for (String id : ids) {
            assertTrue(kml.contains("<StyleMap id=\"" + id + "\">") && kml.contains("<Style id=\"" + id + "-normal\">"));
            assertTrue(entries.containsKey("files/" + id + ".png"));
        }

        // imported back as a local file: the same points with their icons, and the line
        Intent request = new Intent().putExtra("selected", new FileData(Collections.singletonList(new Description(kmz))));
        SaveDataUtil.getInstance().loadFiles(maps, request, true);
        Map<String, OptionsWrapper> back = new HashMap<>();
        for (OptionsWrapper o : LoadDataUtil.getInstance().getDescriptions("name = ?", "walk.kmz").get(0).loadOptions()) {
            // Points are keyed by title and the line by its coordinate string. With lon,lat order,
            // LatLng(48.1, 17.1) and LatLng(48.3, 17.3) give "17.1,48.1 17.3,48.3". Inn, Cafe,
            // Bridge and the line make 4.
            back.put(o.getOptions() != null ? o.getTitle() : o.generateLineString(","), o);
        }
        assertEquals(4, back.size());
        assertEquals("Beer & <b>food</b>", back.get("Inn").getSnippet());
        assertEquals(new LatLng(48.3, 17.3), back.get("Bridge").getPosition());
        assertArrayEquals(dinner.getIcon(), back.get("Cafe").getStyle().getIcon());
        assertArrayEquals(IconUtils.getInstance().getDefaultStyle().getIcon(), back.get("Bridge").getStyle().getIcon());
        assertNotNull(back.get("17.1,48.1 17.3,48.3"));
    }

    @Test
    public void unownedIsAskedToBuyAndNothingChosenIsTold() {
        // Unowned: no screen starts, and the dialog names the EXPORT product.
        assertNull(openExport());
        WebView question = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(maps.getString(R.string.purchase_required, ProductUtils.Products.EXPORT.getProduct().getName()),
                shadowOf(question).getLastLoadData().data);

        PoiApplication.setOwn(true);
        // Owned, but pressing export with nothing chosen only shows poi_file_not_exists and starts
        // no share.
        openExport().findViewById(R.id.downButton).performClick();
        assertEquals(maps.getString(R.string.poi_file_not_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(maps).getNextStartedActivity());

        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        // A collection that was never saved: a new dialog replaces the earlier one and still
        // nothing is shared.
        Kml.getInstance().doExport(Collections.singletonList(new Description(null, "new.kml", "new.kml", 0, 0, 1)));  // not saved yet
        assertNotSame(told, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(maps).getNextStartedActivity());
    }
}
