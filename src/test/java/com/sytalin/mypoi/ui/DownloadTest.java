/*
 * Runs the download screen end to end against a local HTTP data server that serves files laid out
 * in a temporary folder. setUp writes two categories, castles and lakes, starts PoiDataServer on a
 * free port, and points RestClient's cached URLs at it by reflection. It then opens the download
 * screen through the drawer. Tests pick rows, hand the screen's result back to MapsActivity, and
 * check the progress bar, the datafile and options tables and the marker cache. tearDown stops the
 * server after each test.
 */
package com.sytalin.mypoi.ui;

import static com.sytalin.mypoi.TestApp.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.service.rest.RestClient;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.PreferenciesUtils;
import com.google.maps.android.clustering.MarkerCache;

import dataserver.PoiDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files downloaded from the data server's stand-in (stubs/dataserver, on a free port) through the download screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Holds the served folder tree; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private MapsActivity maps;
    private ShadowActivity.IntentForResult started;

    /**
     * Builds a minimal KML document with one Placemark per name, all at the same coordinates,
     * encoded as UTF-8. For example, kml("Bojnice", "Spis") yields two placemarks.
     */
    private static byte[] kml(String... points) {
        StringBuilder kml = new StringBuilder("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
        for (String point : points) {
            kml.append("<Placemark><name>").append(point).append("</name><Point><coordinates>17,48</coordinates></Point></Placemark>");
        }
        return kml.append("</Document></kml>").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // castles: slovakia (one KML) and alps (a KML and a KMZ, fetched one after the other); lakes,
        // priced in its skus.properties
        File castles = tmp.newFolder("data", "castles");
        // slovakia.kml holds 2 points, and the alps folder holds a.kml with 1 point and b.kmz with
        // 2. So alps has 3 points and the castles category has 5 in all.
        Files.write(new File(castles, "slovakia.kml").toPath(), kml("Bojnice", "Spis"));
        new File(castles, "alps").mkdir();
        Files.write(new File(castles, "alps/a.kml").toPath(), kml("Neuschwanstein"));
        // The KMZ is a zip whose single entry, doc.kml, carries the placemarks.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(castles, "alps/b.kmz")))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml("Hohenwerfen", "Tirol"));
        }
        File lakes = tmp.newFolder("data", "lakes");
        Files.write(new File(lakes, "lakes.kml").toPath(), kml("Balaton"));
        // lakes gets a price of 1.99 through skus.properties, which is what turns its file into a
        // purchase in the paid-file test.
        Files.write(new File(lakes, "skus.properties").toPath(), "lakes.price=1.99\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which is read back below from
        // server.getAddress().
        server = PoiDataServer.start(new File(tmp.getRoot(), "data"), 0);

        // RestClient reads R.string.maps_server_url once; point it at the free port
        String api = "http://localhost:" + server.getAddress().getPort() + "/api/";
        RestClient rest = RestClient.getInstance();
        ReflectionHelpers.setField(rest, "serverUrl", api);
        ReflectionHelpers.setField(rest, "descUrl", api + RuntimeEnvironment.getApplication().getString(R.string.product));
        ReflectionHelpers.setField(rest, "categoriesUrl", api + RestClient.CATEGORIES);
        // Clears the category that DatafileListActivity keeps in a static field, so a selection
        // made in an earlier test does not carry over.
        ReflectionHelpers.setStaticField(DatafileListActivity.class, "categoryId", null);
        PreferenciesUtils.savePreference(editor -> editor.putBoolean("PREF_CLUSTER", false));
        maps = TestApp.startMaps(null);
        // Drawer group 0, child 5 opens the download screen with the download_files request code.
        started = TestApp.clickDrawer(maps, 0, 5);
        assertEquals(MapsActivity.RequestCodes.download_files.ordinal(), started.requestCode);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Returns the text of the i-th laid-out row; each row's text starts with the selection prefix.
     */
    private String text(RecyclerView rows, int i) {
        return ((TextView) rows.getChildAt(i)).getText().toString();
    }

    @Test
    public void chosenFilesAreDownloadedFileByFileAndShown() throws Exception {
        DatafileListActivity list = Robolectric.buildActivity(DatafileListActivity.class, started.intent).setup().get();
        Spinner spinner = (Spinner) list.findViewById(R.id.categoriesSpinner);
        // The two category folders give two spinner entries with castles selected first. Its
        // entries alps and slovakia are the rows, in that order.
        assertEquals(2, spinner.getCount());
        assertEquals("castles", spinner.getSelectedItem().toString());
        assertEquals("lakes", spinner.getItemAtPosition(1).toString());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.item_list);
        assertEquals(2, rows.getChildCount());
        assertTrue(text(rows, 0).endsWith("alps") && text(rows, 1).endsWith("slovakia"));

        // a long press opens the details
        rows.getChildAt(0).performLongClick();
        DatafileDetailActivity details = Robolectric.buildActivity(DatafileDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String html = shadowOf((WebView) details.findViewById(R.id.datafile_detail_view)).getLastLoadData().data;
        // The details page for alps lists both of its files and the point count 3, which is 1 from
        // a.kml plus 2 from b.kmz.
        assertTrue(html, html.contains("a.kml, b.kmz") && html.contains("3</li>") && html.contains("0.0</li>"));

        // a tap selects; the download runs in the background with the progress bar shown
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        // Idling lets the rows rebind after the taps, after which the first row shows the check
        // mark.
        TestApp.idle();
        assertTrue(text(rows, 0).startsWith("✓"));
        list.findViewById(R.id.downButton).performClick();
        // The screen's result is handed to MapsActivity under the download request, which starts
        // the background download.
        shadowOf(maps).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(View.VISIBLE, maps.getProgressBar().getVisibility());
        // The maximum of 3 is one step per chosen file: a.kml, b.kmz and slovakia.kml.
        assertEquals(3, maps.getProgressBar().getMax());
        // The download runs off the main thread, so the test polls PoiApplication.isInDownload for
        // up to 10 seconds. Each round drains the main looper so that posted progress updates and
        // imports run.
        long end = System.currentTimeMillis() + 10000;
        while (PoiApplication.isInDownload() && System.currentTimeMillis() < end) {
            TestApp.idle();
            Thread.sleep(20);
        }
        TestApp.idle();

        // When done, the bar hides but keeps its final progress of 3. The 5 options and markers
        // are 1 + 2 from alps and 2 from slovakia, each point with its own marker since clustering
        // is off.
        assertEquals(View.GONE, maps.getProgressBar().getVisibility());
        assertEquals(3, maps.getProgressBar().getProgress());
        assertEquals(3, count("datafile", "downloaded = 1 AND filename IN ('a.kml', 'b.kmz', 'slovakia.kml')"));
        assertEquals(5, count("options", null));
        assertEquals(5, MarkerCache.getInctance().getCacheReverse().size());
    }

    @Test
    public void paidFileUnownedStartsAPurchaseAndIsNotImported() {
        DatafileListActivity list = Robolectric.buildActivity(DatafileListActivity.class, started.intent).setup().get();
        ((Spinner) list.findViewById(R.id.categoriesSpinner)).setSelection(1);
        // Selecting lakes reloads the rows, and idling lets that finish before the first row is
        // read.
        TestApp.idle();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.item_list);
        assertTrue(text(rows, 0).endsWith("lakes"));
        rows.getChildAt(0).performClick();
        list.findViewById(R.id.downButton).performClick();
        shadowOf(maps).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestApp.idle();
        // The billing service gives no buy intent, so the purchase ends in an error dialog, no
        // download is left running and no datafile row is stored.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing: "));
        assertFalse(PoiApplication.isInDownload());
        assertEquals(0, count("datafile", null));
    }

    @Test
    public void noServerClosesTheScreenAndTellsTheUser() {
        // Stopping the server before the screen is built makes the screen's first request fail.
        server.stop(0);
        DatafileListActivity list = Robolectric.buildActivity(DatafileListActivity.class, started.intent).setup().get();
        // The screen finishes itself at once with RESULT_ERROR, and MapsActivity turns that result
        // into the cannot_connect message.
        assertTrue(list.isFinishing());
        assertEquals(PoiApplication.RESULT_ERROR, shadowOf(list).getResultCode());
        shadowOf(maps).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestApp.idle();
        assertEquals(maps.getString(R.string.cannot_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, count("datafile", null));
    }
}
