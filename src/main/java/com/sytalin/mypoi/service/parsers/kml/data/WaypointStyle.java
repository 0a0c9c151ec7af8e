/*
 * Holds a map style that is stored in the "style" table: icon URL, icon scale, encoded icon bytes
 * and a type index, plus a bitmap and a map descriptor kept only at runtime. The icon bytes and
 * the bitmap are kept in step from either side: setIcon gets a bitmap for the bytes from
 * MarkerCache, and setBitmap encodes a bitmap as PNG bytes. Hashing uses the scale and the URL,
 * while ordering uses the URL alone.
 */
package com.sytalin.mypoi.service.parsers.kml.data;

import android.graphics.Bitmap;

import com.sytalin.mypoi.data.db.Entity;
import com.sytalin.mypoi.data.db.StyleEntry;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.clustering.MarkerCache;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class WaypointStyle extends Entity implements Comparable<WaypointStyle> {
    /**
     * Edge length in pixels of the square icon, used when no positive size is given.
     */
    public static final int DEFAULT_ICON_SIZE = 56;
    /**
     * Built lazily by getBitmapDescriptor or eagerly by setBitmap; transient fields are left out
     * of Java serialization.
     */
    private transient BitmapDescriptor bitmapDescriptor;
    private double mScale = 1;
    private boolean mHasFill = true;
    private boolean mHasOutline = true;
    private final HashMap<String, String> mBalloonOptions = new HashMap<>();
    /**
     * setIconScale records "iconScale" here.
     */
    private final HashSet<String> mStylesSet = new HashSet<>();
    private String mIconUrl;
    private byte[] icon;
    private transient Bitmap bitmap;
    /**
     * Holds the ordinal of a StyleEntry.Types constant, so stored values depend on the order in
     * which the enum declares them.
     */
    private int typeIndex = 0;

    public WaypointStyle() {
    }

    /**
     * Copies only the scale and the URL; the icon bytes stay null until set.
     */
    public WaypointStyle(MyKmlStyle style) {
        this.mScale = style.getIconScale();
        this.mIconUrl = style.getIconUrl();
    }

    public WaypointStyle(String iconUrl, byte[] icon) {
        this.mIconUrl = iconUrl;
        setIcon(icon);
    }

    public WaypointStyle(Long id, String iconUrl, byte[] icon, double iconScale) {
        this(iconUrl, icon);
        this.id = id;
        this.mScale = iconScale;
    }

    public WaypointStyle(String url, byte[] icon, StyleEntry.Types iconType) {
         this(url, icon);
        this.typeIndex = iconType.ordinal();
    }

    public boolean hasFill() {
        return mHasFill;
    }

    public void setFill(boolean hasFill) {
        mHasFill = hasFill;
    }

    public double getIconScale() {
        return mScale;
    }

    public void setIconScale(double scale) {
        mScale = scale;
        mStylesSet.add("iconScale");
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
        if(icon != null) {
            // Null bytes leave the current bitmap unchanged.
            this.bitmap = MarkerCache.getInctance().addIcon(icon);
        }
    }

    public void setBitmap(Bitmap bitmap, int targetIconSize) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Zero or a negative size falls back to 56.
            if (targetIconSize <= 0) {
                targetIconSize = DEFAULT_ICON_SIZE;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Stored as PNG, so transparency in the bitmap is kept in the saved bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            this.icon = stream.toByteArray();

            // Replaces any earlier descriptor at the requested size; a null bitmap leaves the icon
            // bytes and the descriptor as they were.
            bitmapDescriptor = scaleIcon(targetIconSize);
        }
    }


    public int hashCode() {
        // Scale 1.5 gives 1500, to which the URL's hash is added; a null URL adds nothing.
        int result = (int) Math.round(mScale * 1000);
        if (mIconUrl != null) {
            result += mIconUrl.hashCode();
        }

        return result;
    }

    public BitmapDescriptor getBitmapDescriptor () {
        // Once built, the descriptor is cached, and setIcon does not reset it.
        if(bitmapDescriptor == null) {
            if(bitmap != null) {
                bitmapDescriptor = scaleIcon();
            }

            if(bitmapDescriptor == null) {
                // With no bitmap, the platform's default marker is used.
                bitmapDescriptor = BitmapDescriptorFactory.defaultMarker();
            }
        }
        return bitmapDescriptor;
    }

    private BitmapDescriptor scaleIcon() {
        return scaleIcon(DEFAULT_ICON_SIZE);
    }

    private BitmapDescriptor scaleIcon(int targetIconSize) {
        // Scales to a square without filtering, so the aspect ratio is not kept.
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, targetIconSize, targetIconSize, false));
    }

    @Override
    protected String getTableName() {
        return "style";
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    @Override
    public int compareTo(WaypointStyle another) {

        // A null argument sorts before this style.
        if (another == null) {
            return 1;
        }

        // A style without a URL sorts before any other with one.
        if(getIconUrl() == null) {
            return another.getIconUrl() == null ? 0 : -1;
        }

        if (another.getIconUrl() == null) {
            return 1;
        }

        // Both URLs are present, so natural string order decides and the scale is not compared.
        return getIconUrl().compareTo(another.getIconUrl());
    }
}
