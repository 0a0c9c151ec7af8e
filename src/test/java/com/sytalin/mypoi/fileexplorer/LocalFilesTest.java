/*
 * Tests importing a KML/KMZ into the map, either picked in the file explorer or opened from
 * another app. setUp writes two files into a pois folder on external storage: a KMZ holding
 * doc.kml plus its icon entry, and a notes.kml that holds plain text. It then grants read
 * permission, turns clustering off and starts the map. The load helper runs the whole round trip:
 * drawer item, explorer rows, sendFiles, and the result handed back to MapsActivity. Each test
 * then counts rows in the datafile, options and polyline_options tables and the entries in
 * MarkerCache.
 */
package com.sytalin.mypoi.fileexplorer;

import static com.sytalin.mypoi.TestApp.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.data.db.StyleEntry;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.PreferenciesUtils;
import com.google.maps.android.clustering.MarkerCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** KML/KMZ loaded from the device through the file explorer, or handed in by another app. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    /**
     * One Style, a StyleMap whose normal pair points to it, a top-level point using the map, and a
     * Folder with a point using the style directly plus a LineString. An import therefore yields 2
     * option rows and 1 polyline row. The href files/peak.png equals the zip entry name written in
     * setUp.
     */
    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Style id=\"s\"><IconStyle><Icon><href>files/peak.png</href></Icon></IconStyle></Style>"
            + "<StyleMap id=\"m\"><Pair><key>normal</key><styleUrl>#s</styleUrl></Pair></StyleMap>"
            + "<Placemark><name>Hut</name><description>Open in summer</description><styleUrl>#m</styleUrl>"
            + "<Point><coordinates>17.1,48.1,0</coordinates></Point></Placemark>"
            + "<Folder><Placemark><name>Peak</name><styleUrl>#s</styleUrl><Point><coordinates>17.2,48.2</coordinates></Point></Placemark>"
            + "<Placemark><name>Ridge</name><LineString><coordinates>17.1,48.1 17.2,48.2</coordinates></LineString></Placemark>"
            + "</Folder></Document></kml>";
    /**
     * Written as the KMZ's files/peak.png entry and compared back byte for byte against the stored
     * style, so only equality with the stored copy is checked.
     */
    static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private File folder;
    private MapsActivity maps;

    @Before
    public void setUp() throws Exception {
        // The explorer browses external storage, so the fixtures live in a pois subfolder there,
        // which load reaches by tapping "pois/".
        folder = new File(Environment.getExternalStorageDirectory(), "pois");
        folder.mkdirs();
        // try-with-resources closes the zip, writing its directory before the explorer reads the
        // file; the entry names are what the KML's href and the style lookup use.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "peaks.kmz")))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("files/peak.png"));
            zip.write(ICON);
        }
        // Named .kml but not XML, so it must be rejected by content rather than by extension.
        Files.write(new File(folder, "notes.kml").toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Set before startMaps so the map reads it on start; the marker counts of 2 below rely on
        // each point becoming its own cached marker.
        PreferenciesUtils.savePreference(editor -> editor.putBoolean("PREF_CLUSTER", false));
        maps = TestApp.startMaps(null);
    }

    /** Opens "load from local" from the drawer, taps the given rows and sends them back to the map. */
    private FileExplorerActivity load(String... names) {
        // Drawer group 0, child 2 is "load from local"; checking the request code makes sure the
        // result handed back below is routed to the get_files handling.
        ShadowActivity.IntentForResult started = TestApp.clickDrawer(maps, 0, 2);
        assertEquals(MapsActivity.RequestCodes.get_files.ordinal(), started.requestCode);
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, started.intent).setup().get();
        for (String name : names) {
            ListView list = explorer.getListView();
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are matched by a suffix of a space plus the name, and folders carry a
                // trailing slash. Tapping a folder changes the listing, which is why the list is
                // fetched again for each name, and why names must be given in browsing order. Only
                // the first matching row is tapped; a name with no match is skipped silently.
                if (list.getItemAtPosition(i).toString().endsWith(" " + name)) {
                    shadowOf(list).performItemClick(i);
                    break;
                }
            }
        }
        // sendFiles declares a checked exception; wrapping it in AssertionError keeps load free of
        // a throws clause while still failing the test.
        try {
            explorer.sendFiles(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Delivers the explorer's result intent as the system would, then idles so the import has
        // finished before any counts are read.
        shadowOf(maps).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        TestApp.idle();
        return explorer;
    }

    @Test
    public void kmzFromTheDeviceIsImportedAndShown() {
        load("pois/", "peaks.kmz");
        assertEquals(1, count("datafile", "name = ?", "peaks.kmz"));
        assertEquals(2, count("options", null));
        assertEquals(1, count("polyline_options", null));
        // the KMZ's own icon is stored with its style
        assertArrayEquals(ICON, StyleEntry.getInstance().getSavedStyle(DbHelper.getInstance(), "files/peak.png").getIcon());
        // Only the two points become markers; the LineString is not counted here.
        assertEquals(2, MarkerCache.getInctance().getCacheReverse().size());

        // the folder browsed last is offered next time; the same file again gets a suffix
        FileExplorerActivity again = load("peaks.kmz");
        assertTrue(((TextView) again.findViewById(R.id.path)).getText().toString().endsWith("pois"));
        assertEquals(1, count("datafile", "name = ?", "peaks.kmz_1"));
        assertEquals(4, count("options", null));
    }

    @Test
    public void fileThatIsNotKmlIsRefusedAndNotKept() {
        load("pois/", "notes.kml");
        // The refusal appears as HTML in the latest dialog's WebView, and no datafile row may be
        // left behind.
        WebView message = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(shadowOf(message).getLastLoadData().data.contains("invalid format"));
        assertEquals(0, count("datafile", null));
    }

    @Test
    public void kmlHandedInByAnotherAppIsCopiedImportedAndShown() throws Exception {
        File kml = new File(folder, "shared.kml");
        Files.write(kml.toPath(), KML.getBytes(StandardCharsets.UTF_8));
        // An ACTION_VIEW intent with the KML MIME type, passed to startMaps the way another app's
        // request would arrive. The file is stored as a local copy whose name matches
        // imported%.kml.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(kml), "application/vnd.google-earth.kml+xml");
        maps = TestApp.startMaps(view);
        assertEquals(1, count("datafile", "local = 1 AND filename LIKE 'imported%.kml'"));
        assertEquals(2, count("options", null));
        assertEquals(2, MarkerCache.getInctance().getCacheReverse().size());
    }
}
