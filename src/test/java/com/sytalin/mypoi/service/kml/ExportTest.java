package com.sytalin.mypoi.service.kml;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job 9: drawer collections -> export (child 1), behind the EXPORT/FULL purchase. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private MapsActivity maps;

    @Before
    public void start() {
        PoiApplication.setOwn(false);
        maps = TestApp.startMaps(null);
        WaypointStyle dinner = IconUtils.getInstance().getAssetIcon("001-dinner.png");
        Description walk = new Description(null, "walk.kml", "walk.kml", 0, 1, 1);
        save(new OptionsWrapper(null, "Inn", "Beer & food", 48.1, 17.1, dinner), walk);
        save(new OptionsWrapper(null, "Cafe", "", 48.2, 17.2, dinner), walk);
        save(new OptionsWrapper(null, "Bridge", "Old", 48.3, 17.3, null), walk);
        save(new OptionsWrapper(new PolylineOptions().addAll(Arrays.asList(new LatLng(48.1, 17.1), new LatLng(48.3, 17.3)))), walk);
        save(new OptionsWrapper(null, "Home", "", 50.0, 14.0, null), new Description(null, "other.kml", "other.kml", 0, 1, 1));
    }

    private static void save(OptionsWrapper option, Description collection) {
        option.setCollection(collection);
        SaveDataUtil.getInstance().saveOption2Db(option);
    }

    /** Taps the export item; returns the collections screen if one was started. */
    private ExportLayersActivity openExport() {
        TestApp.clickDrawer(maps, 0, 1);
        Intent started = shadowOf(maps).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(ExportLayersActivity.class, started).setup().get();
    }

    private static String read(InputStream in) throws Exception {
        return new String(IconUtils.getBytes(in), StandardCharsets.UTF_8);
    }

    @Test
    public void exportedKmzHoldsTheCollectionAndImportsBack() throws Exception {
        PoiApplication.setOwn(true);
        ExportLayersActivity export = openExport();
        RecyclerView list = (RecyclerView) export.findViewById(R.id.item_list);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().endsWith("walk.kml")) list.getChildAt(i).performClick();
        }
        export.findViewById(R.id.downButton).performClick();
        TestApp.idle();
        assertTrue(export.isFinishing());

        Intent chooser = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("content://com.sytalin.mypoi/export/walk.kmz")), uris);

        // the zip: one .kml and files/<id>.png for each style it names
        // (the provider's cache-path "export" is the cache folder export/)
        File kmz = new File(maps.getCacheDir(), uris.get(0).getPath());
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(kmz))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), IconUtils.getBytes(zip));
        }
        String kml = new String(entries.get("walk.kml"), StandardCharsets.UTF_8);
        System.out.println(entries.keySet());
        System.out.println(kml);
        Matcher url = Pattern.compile("<styleUrl>#(\\w+)</styleUrl>").matcher(kml);
        TreeSet<String> ids = new TreeSet<>();
        while (url.find()) ids.add(url.group(1));
        assertEquals(2, ids.size());
        for (String id : ids) {
            assertTrue(kml.contains("<StyleMap id=\"" + id + "\">"));
            assertTrue(kml.contains("<Style id=\"" + id + "-normal\">"));
            assertTrue(entries.containsKey("files/" + id + ".png"));
        }

        // imported back as a local file: the same points, with their icons
        Intent request = new Intent().putExtra("selected", new FileData(Arrays.asList(new Description(kmz))));
        SaveDataUtil.getInstance().loadFiles(maps, request, true);
        Description back = LoadDataUtil.getInstance().getDescriptions("name = ?", "walk.kmz").get(0);
        TreeSet<String> points = new TreeSet<>();
        for (OptionsWrapper o : back.loadOptions()) {
            points.add(o.getOptions() == null ? "line " + o.generateLineString(",")
                    : o.getTitle() + "|" + o.getSnippet() + "|" + o.getPosition() + "|" + (o.getStyle() == null ? null : o.getStyle().getIcon().length));
        }
        System.out.println(points);
        assertEquals(4, points.size());
    }

    @Test
    public void nothingChosenIsToldAndUnownedIsAskedToBuy() {
        ProductUtils.Products.EXPORT.getProduct();
        assertNull(openExport());
        WebView text = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(maps.getString(R.string.purchase_required, ProductUtils.Products.EXPORT.getProduct().getName()),
                shadowOf(text).getLastLoadData().data);

        PoiApplication.setOwn(true);
        ExportLayersActivity export = openExport();
        export.findViewById(R.id.downButton).performClick();
        assertEquals(maps.getString(R.string.poi_file_not_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(maps).getNextStartedActivity());
    }
}
