/*
 * Applies each settings change to the live map screen as soon as it is stored. The Handlers enum
 * has one constant per preference key, and each constant's name is the key it handles.
 * onSharedPreferenceChanged runs the handler whose name equals the changed key, while handleAll
 * runs every handler with a null activity to apply all stored values at once. The listener is only
 * registered between onResume and onPause. Cluster changes are only noted in a static flag, and
 * onDestroy uses it to recluster and reload saved content once, when the screen closes.
 */
package com.sytalin.mypoi.ui.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.locale.UnitLocale;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.PoiClusterManager;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Activity          activity;
    /**
     * Static so the enum constants, which cannot reach instance fields, can flip it. Each cluster
     * change toggles it, so two changes in one visit leave it false and onDestroy skips the
     * rebuild.
     */
    private static boolean    clusterChanged;

    /**
     * Renaming a constant changes the key it matches in onSharedPreferenceChanged and the key
     * name() reads.
     */
    public enum Handlers {
        PREF_MAP_TYPE {

            @Override
            void handle(Activity activity, SharedPreferences sharedPreferences) {
                // When the map is not ready nothing is applied, though the new value stays stored.
                if (PoiApplication.getMapsActivity().getmMap() != null) {
                    String mapType = sharedPreferences.getString(name(), Integer.toString(GoogleMap.MAP_TYPE_NORMAL));
                    int    typeId  = GoogleMap.MAP_TYPE_NORMAL;
                    try {
                        // A stored value that is not a number leaves typeId at the normal map
                        // type.
                        typeId = Integer.parseInt(mapType);
                    } catch (Exception e) {
                        // ignore
                    }
                    PoiApplication.getMapsActivity().getmMap().setMapType(typeId);
                }
            }
        },
        PREF_CLUSTER {
            @Override
            void handle(Activity activity, SharedPreferences sharedPreferences) {
                // Reads the default preferences of the maps activity rather than the instance
                // passed in.
                SharedPreferences prefs   = PreferenceManager.getDefaultSharedPreferences(PoiApplication.getMapsActivity());
                boolean           cluster = prefs.getBoolean(name(), true);
                PoiClusterManager.getInstance().setClusters(cluster);
                clusterChanged = !clusterChanged;
            }

        },
        PREF_KEY_DIST {
            @Override
            void handle(Activity activity, SharedPreferences sharedPreferences) {
                SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(PoiApplication.getMapsActivity());
                String            locale = prefs.getString(name(), PoiApplication.getResourceString(R.string.pref_default_dist));
                UnitLocale.setLocale(locale);
            }
        },
        PREF_KEY_LANG {
            private static final String DEFAULT_LOCALE_SETTING = "default";
            // Captured once, when the enum class initializes, so choosing "default" returns to the
            // locale in effect then, not to one this handler set later.
            private Locale defaultLocale = Locale.getDefault();

            @Override
            void handle(Activity activity, SharedPreferences sharedPreferences) {
                MapsActivity mapsActivity = PoiApplication.getMapsActivity();
                if (mapsActivity != null) {
                    Resources resources = mapsActivity.getResources();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    String localeStr = sharedPreferences.getString(name(), DEFAULT_LOCALE_SETTING);
                    Locale locale;
                    if (localeStr.equals(DEFAULT_LOCALE_SETTING)) {
                        locale = defaultLocale;
                    } else {
                        locale = new Locale(localeStr.toLowerCase());
                    }
                    try {
                        // getISO3Language throws when no three-letter code exists for the
                        // language, so an unknown code falls back to defaultLocale.
                        locale.getISO3Language();
                    } catch (Exception e) {
                        locale = defaultLocale;
                    }
                    Locale.setDefault(locale);
                    Configuration config = resources.getConfiguration();
                    config.setLocale(locale);
                    resources.updateConfiguration(config, dm);
                    // activity is null when called through handleAll, so only the settings screen
                    // is recreated, and only on a live change.
                    if (activity != null) activity.recreate();
                    mapsActivity.rebuildDrawer();
                }
            }
        };


        /**
         * activity may be null; handlers must not depend on it.
         */
        abstract void handle(Activity activity, SharedPreferences sharedPreferences);

        public static void handleAll(SharedPreferences sharedPreferences) {
            Handlers[] all = Handlers.values();
            for (Handlers handler : all) {
                handler.handle(null, sharedPreferences);
            }
        }


    }

    public SettingsFragment() {
        super();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a visit starts with no change, whatever handleAll toggled at start
        clusterChanged = false;

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();

        // Set up a listener whenever a key changes
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Rebuilding here rather than in PREF_CLUSTER reclusters once per visit, however many
        // times the box was ticked.
        if (clusterChanged) {
            PoiClusterManager.getInstance().cluster();
            PoiApplication.getMapsActivity().reloadSavedContent(null);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a matching handler are ignored.
        for (Handlers handler : Handlers.values()){
            if (handler.name().equals(key)) {
                handler.handle(activity, sharedPreferences);
                return;
            }
        }
    }
}
