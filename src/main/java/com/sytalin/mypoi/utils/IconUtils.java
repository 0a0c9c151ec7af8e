/*
 * Singleton that supplies waypoint icon styles from two sources: icons bundled under assets/icons,
 * and remote icons downloaded in background tasks. Asset lookups check styles already saved
 * through LoadDataUtil before reading the asset, and store new ones through StyleEntry. Downloads
 * share an in-memory URL-to-bytes cache, guarded by synchronizing on the map, and a counter of
 * pending downloads. When the last pending download finishes, with at least one success and no
 * import running, the maps activity reloads its saved content once.
 */
package com.sytalin.mypoi.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.data.db.StyleEntry;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IconUtils {

    /**
     * Entries must match file names under assets/icons; a name with no file logs an error and
     * yields a null style.
     */
    private static final String[] ASSET_ICONS = { //list of files in assets/icons folder
            "001-dinner.png",
            "002-sleeping.png",
            "003-transport-2.png",
            "004-animals.png",
            "005-transport-1.png",
            "006-transport.png",
            "007-mayan-pyramid.png",
            "008-picnic.png",
            "009-military.png",
            "010-powerLine.png",
            "my_poi.png"
    };

    private static IconUtils instance = new IconUtils();

    /**
     * Lets later tasks for the same URL reuse the bytes instead of downloading them again.
     */
    private final Map<String, byte[]> iconsMap = new HashMap<String, byte[]>();

    /**
     * Counts downloads from when they are queued until they finish, so the map reloads once, after
     * the last.
     */
    private final AtomicInteger downloadCounter = new AtomicInteger();

    /**
     * True once any download in the current batch has succeeded; reset when a batch starts and
     * after the reload.
     */
    private boolean downloaded = false;

    private WaypointStyle defaultStyle = null;

    private IconUtils() {
    }

    public static IconUtils getInstance() {
        return instance;
    }

    /**
     * Loaded lazily from my_poi.png on first call, then reused.
     */
    public WaypointStyle getDefaultStyle() {
        if (defaultStyle == null) {
            defaultStyle = getAssetIcon("my_poi.png");
        }
        return defaultStyle;
    }

    /**
     * Makes sure every bundled icon has a stored style.
     */
    public void synchronizeDbWithAssetIcons() {
        for (String s : ASSET_ICONS) {
            getAssetIcon(s);
        }
    }

    /**
     * Reads every asset afresh, without checking or saving stored styles; an unreadable asset adds
     * a null entry.
     */
    public List<WaypointStyle> getAssetIcons() {
        List<WaypointStyle> result = new ArrayList<WaypointStyle>(ASSET_ICONS.length);
        for (String s : ASSET_ICONS) {
            result.add(loadStyleFromAsset(s));

        }
        return result;
    }

    public WaypointStyle getAssetIcon(String name) {
        WaypointStyle result = LoadDataUtil.getInstance().getSavedStyle(name);
        if (result == null) {
            result = loadStyleFromAsset(name);
            // Saved only when the asset could be read, so a failed read is retried on the next
            // call.
            if (result != null) {
                StyleEntry.getInstance().saveStyle2Db(DbHelper.getInstance(), result);
            }
        }
        return result;
    }

    private WaypointStyle loadStyleFromAsset(String name) {
        WaypointStyle result = null;

        try (
                InputStream inputStream = PoiApplication.getPoiContext().getAssets().open("icons/" + name);
        ) {
            byte[] iconData = getBytes(inputStream);
            result = new WaypointStyle(name, iconData, StyleEntry.Types.ASSET);
        } catch (IOException e) {
            Log.e("MyPoi", "Cannot open icon: " + name, e);
        }
        return result;
    }

    public static byte[] getBytes(InputStream inputStream) throws IOException {
        BufferedInputStream bis     = new BufferedInputStream(inputStream);
        ByteArrayOutputStream bos     = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int    bytes;
        while ((bytes = bis.read(buffer)) > 0) {
            bos.write(buffer, 0, bytes);
        }
        return bos.toByteArray();
    }

    /**
     * Stores the bytes only when no style is saved under this URL; existing bytes are not
     * replaced.
     */
    public void saveIconData(String url, byte[] iconBytes) {
        WaypointStyle style = LoadDataUtil.getInstance().getSavedStyle(url);
        if (style == null) {
            style = new WaypointStyle(url, iconBytes);
            StyleEntry.getInstance().saveStyle2Db(DbHelper.getInstance(), style);
        }
    }

    public void downloadStyleIconAndSaveStyle(final DbHelper dbHelper, final String iconUrl, final WaypointStyle waypointStyle, final KmzInputStream inputStream) {
        // A style that already has an icon is not counted, so it never holds back the reload.
        if (waypointStyle.getIcon() != null) return;
        // The first download of a batch clears the flag left by an earlier batch.
        if (downloadCounter.getAndIncrement() == 0) {
            downloaded = false;
        }
        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean success) {
                // Every task decrements here, including cache hits and failures, so the counter
                // returns to zero and the reload can fire.
                if (downloadCounter.decrementAndGet() == 0) {
                    if (downloaded && !PoiApplication.isInDownload()) {
                        PoiApplication.getMapsActivity().reloadSavedContent(null);
                        downloaded = false;
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                synchronized (iconsMap) {
                    // On a cache hit the icon is set and the task returns without writing to the
                    // database.
                    waypointStyle.setIcon(iconsMap.get(iconUrl));
                    if (waypointStyle.getIcon() != null) {
                        return false;
                    }
                }
                boolean result = false;
                try {
                    waypointStyle.setIcon(downloadBytes());
                    StyleEntry.getInstance().saveStyle2Db(dbHelper, waypointStyle);
                    downloaded = true;
                    synchronized (iconsMap) {
                        iconsMap.put(iconUrl, waypointStyle.getIcon());
                    }
                    result = true;
                } catch (Exception e) {
                    Log.e("MyPoi", "Icon download error, url: " + iconUrl, e);
                }

                return result;
            }

            private byte[] downloadBytes() throws IOException {
                URL            url        = new URL(iconUrl);
                URLConnection  connection = url.openConnection();
                try (InputStream is = connection.getInputStream()) {
                    return IconUtils.getBytes(is);
                }

            }
        };
        // With AsyncTask.execute, tasks run one after another on a single background thread, so a
        // later task for the same URL finds the cached bytes.
        task.execute();
    }

}
