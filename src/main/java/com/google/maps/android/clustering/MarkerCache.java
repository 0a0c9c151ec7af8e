/*
 * Keeps a two-way mapping between items and map markers, plus a cache of decoded icon bitmaps, in
 * one shared instance reached through getInctance, since the constructor is private. put writes
 * both directions, and remove and clear update both maps so lookups by item or by marker agree.
 * clear also drops the decoded icons.
 */
package com.google.maps.android.clustering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.google.android.gms.maps.model.Marker;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache mapping between markers and their cached options.
 *
 * @param <T> cached markers options
 */
public class MarkerCache<T> {

    private final static MarkerCache<OptionsWrapper> inctance = new MarkerCache<>();

    private Map<T, Marker> mCache = new HashMap<>();
    private Map<Marker, T> mCacheReverse = new HashMap<>();
    private Map<String, Bitmap> mIconCache = new HashMap<>();

    private MarkerCache(){}

    public static MarkerCache<OptionsWrapper> getInctance(){
        return inctance;
    }

    public Marker get(T item) {
        return mCache.get(item);
    }

    public T get(Marker m) {
        return mCacheReverse.get(m);
    }

    public void put(T item, Marker m) {
        mCache.put(item, m);
        mCacheReverse.put(m, item);
    }

    /**
     * Looks up the item first; an unknown marker leaves both maps untouched and returns null.
     */
    public T remove(Marker marker) {
        T item = mCacheReverse.get(marker);
        if (item != null) {
            mCacheReverse.remove(marker);
            mCache.remove(item);
        }

        return item;
    }

    /**
     * Returns the live reverse map, not a copy, so callers see later puts and removes.
     */
    public Map<Marker, T> getCacheReverse() {
        return mCacheReverse;
    }

    public void clear() {
        mCacheReverse.clear();
        mCache.clear();

        mIconCache.clear();
    }

    public Bitmap addIcon(byte[] b) {
        // Icons are keyed by their bytes read one char each, so identical arrays are decoded only
        // once.
        String key = new String(b, Charset.forName("ISO-8859-1"));

        Bitmap bitmap = mIconCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            mIconCache.put(key, bitmap);
        }

        return bitmap;
    }
}
