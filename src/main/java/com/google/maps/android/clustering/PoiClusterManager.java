package com.google.maps.android.clustering;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.ui.settings.SettingsFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * The app's cluster manager, made with the map when it is ready. With clustering off it groups
 * nothing: the points are shown one by one by OptionsWrapper.load(). In both modes MarkerCache maps
 * every shown marker to its point.
 */
public class PoiClusterManager extends ClusterManager<OptionsWrapper> {
    /**
     * The manager made by the last init call; it stays null until the map is ready.
     */
    private static PoiClusterManager instance;

    private final Context context;
    private final GoogleMap map;
    private boolean clusters;

    private PoiClusterManager(Context context, GoogleMap map) {
        // The renderer takes markers off the map through this manager; they leave MarkerCache too.
        super(context, map, new MarkerManager(map) {
            @Override
            public boolean remove(Marker marker) {
                MarkerCache.getInctance().remove(marker);
                return super.remove(marker);
            }
        });
        this.context = context;
        this.map = map;
        // Clustering is on unless the stored preference turns it off. setClusters changes only
        // this field, not the preference.
        clusters = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SettingsFragment.Handlers.PREF_CLUSTER.name(), true);
        setRenderer(new PoiRenderer(context, map, this));
    }

    /**
     * Called when the map is ready; the caller sets it as the map's camera idle listener.
     */
    public static PoiClusterManager init(Context context, GoogleMap map) {
        instance = new PoiClusterManager(context, map);
        return instance;
    }

    public static PoiClusterManager getInstance() {
        return instance;
    }

    public boolean getClusters() {
        return clusters;
    }

    public void setClusters(boolean clusters) {
        this.clusters = clusters;
    }

    /**
     * Takes every marker and line off the map and out of MarkerCache. The renderer is renewed, as
     * the old one would reuse the markers it remembers.
     */
    public void clearMap() {
        // Renewed before map.clear(), so no renderer is left remembering markers that are about to
        // disappear.
        setRenderer(new PoiRenderer(context, map, this));
        map.clear();
        // map.clear() does not pass through the MarkerManager override, so MarkerCache is emptied
        // here.
        MarkerCache.getInctance().clear();
    }

    /**
     * Drops a point whose marker was deleted from the map.
     */
    public void removeItem(OptionsWrapper item, Marker marker) {
        removeItem(item);
        getMarkerCollection().remove(marker);
    }

    @Override
    public void cluster() {
        // With clustering off nothing is grouped or redrawn, so points shown by
        // OptionsWrapper.load stay as they are.
        if (clusters) {
            super.cluster();
        }
    }

    /**
     * Shows the points again as they were, after the target was cleared.
     */
    public static void reloadExistingInstance() {
        // Before init there is no map, so there is nothing to reload.
        if (instance != null) {
            instance.cluster();
        }
    }

    /**
     * Draws each point with its own icon and records its marker in MarkerCache. Not animated.
     */
    private static class PoiRenderer extends DefaultClusterRenderer<OptionsWrapper> {

        PoiRenderer(Context context, GoogleMap map, ClusterManager<OptionsWrapper> clusterManager) {
            super(context, map, clusterManager);
            // Without animation, markers appear in their final place at once.
            setAnimation(false);
        }

        @Override
        protected void onBeforeClusterItemRendered(OptionsWrapper item, MarkerOptions markerOptions) {
            // A point without a style keeps the renderer's default icon.
            if (item.getStyle() != null) {
                markerOptions.icon(item.getStyle().getBitmapDescriptor());
            }
        }

        @Override
        protected void onClusterItemRendered(OptionsWrapper item, Marker marker) {
            // The MarkerManager override takes this entry out again when the renderer removes the
            // marker.
            MarkerCache.getInctance().put(item, marker);
        }
    }
}
