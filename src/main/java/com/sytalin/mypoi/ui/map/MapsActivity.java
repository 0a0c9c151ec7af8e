package com.sytalin.mypoi.ui.map;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sytalin.mypoi.AdsUtil;
import com.sytalin.mypoi.MyLocationListener;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.SimpleEula;
import com.sytalin.mypoi.billing.IabFasade;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.MarkerWrapper;
import com.sytalin.mypoi.data.model.Product;
import com.sytalin.mypoi.exceptions.ExceptionHandler;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.HelpDialogCreator;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.SaveDataUtil;
import com.sytalin.mypoi.service.StorageService;
import com.sytalin.mypoi.ui.settings.SettingsFragment;
import com.sytalin.mypoi.utils.IOUtils;
import com.sytalin.mypoi.utils.TargetUtil;
import com.sytalin.mypoi.utils.drawer.MyPoiDrawer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.PoiClusterManager;

import java.io.IOException;
import java.util.Collections;

/**
 * The launcher: the map with its drawer. It creates what the rest of the app reaches through
 * PoiApplication, and takes the results of every screen it starts.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * The ordinal of each value is its request code.
     */
    public enum RequestCodes {
        purchase,
        get_files,
        list_waypoints,
        add_waypoint,
        display_layers,
        download_from_drive,
        download_files
    }

    private GoogleMap mMap;
    private IabFasade miabFasade;
    private MyPoiDrawer drawer;
    private MyLocationListener myLocationListener;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PoiApplication.setMapsActivity(this);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_maps);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        myLocationListener = new MyLocationListener((LocationManager) getSystemService(LOCATION_SERVICE));

        ProductUtils.Products[] products = ProductUtils.Products.values();
        Product[] premium = new Product[products.length];
        for (int i = 0; i < products.length; i++) {
            premium[i] = products[i].getProduct();
        }
        miabFasade = new IabFasade(this, premium);

        LoadDataUtil.getInstance().preloadData();
        TargetUtil.getInstance().initStyles();
        drawer = new MyPoiDrawer(this);

        String versionName = PoiApplication.getPackageInfo().versionName;
        HelpDialogCreator.versionDialog(this, getString(R.string.whats_new_subtiutle, versionName),
                getString(R.string.app_whats_new, versionName), getString(R.string.ok));
        new SimpleEula(this).show();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        PoiClusterManager clusterManager = PoiClusterManager.init(this, mMap);
        mMap.setOnCameraIdleListener(clusterManager);
        mMap.setOnMarkerClickListener(clusterManager);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        SettingsFragment.Handlers.handleAll(PreferenceManager.getDefaultSharedPreferences(this));
        reloadSavedContent(null);
        myLocationListener.getLocation();
        openViewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mMap != null) {
            openViewIntent(intent);
        }
    }

    /**
     * A KML/KMZ handed in by another app is copied into app storage and imported as a local
     * collection.
     */
    private void openViewIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            try {
                String fileName = IOUtils.downloadStream(this, intent.getData(), intent);
                Description description = new Description(null, fileName, fileName, 0, 1, 1);
                Intent request = new Intent();
                request.putExtra("selected", new FileData(Collections.singletonList(description)));
                SaveDataUtil.getInstance().loadFiles(this, request, true);
                reloadSavedContent(null);
            } catch (IOException | RuntimeException e) {
                Log.e("MyPoi", "Cannot open " + intent.getData(), e);
                PoiApplication.showMessage(R.string.cannot_open_file, intent.getData(), e.getMessage());
            }
            // handled once, not again when the activity is recreated
            intent.setAction(Intent.ACTION_MAIN);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        StorageService.getInstance().setLatLng(latLng);
        StorageService.getInstance().setEditMarker(null);
        startActivityForResult(new Intent(this, WaypointEditActivity.class), RequestCodes.add_waypoint.ordinal());
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        StorageService.getInstance().setEditMarker(marker);
        StorageService.getInstance().setLatLng(null);
        startActivityForResult(new Intent(this, WaypointEditActivity.class), RequestCodes.add_waypoint.ordinal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode < 0 || requestCode >= RequestCodes.values().length) {
            return;
        }
        boolean ok = resultCode == RESULT_OK && data != null;
        StorageService storage = StorageService.getInstance();
        switch (RequestCodes.values()[requestCode]) {
            case purchase:
                if (miabFasade.getmHelper() != null) {
                    miabFasade.getmHelper().handleActivityResult(requestCode, resultCode, data);
                }
                break;
            case get_files:
                if (ok) {
                    SaveDataUtil.getInstance().loadFiles(this, data, true);
                    reloadSavedContent(data);
                }
                break;
            case display_layers:
                if (ok) {
                    SaveDataUtil.getInstance().savePreferences(this, data, false);
                    reloadSavedContent(data);
                }
                break;
            case download_files:
                if (ok) {
                    SaveDataUtil.getInstance().saveDownloadedPreferences(this, data);
                } else if (resultCode == PoiApplication.RESULT_ERROR) {
                    Dialogs.showMessageDialog(this, getString(R.string.cannot_connect));
                }
                break;
            case add_waypoint:
                PoiClusterManager.getInstance().cluster();
                storage.setLatLng(null);
                storage.setEditMarker(null);
                break;
            case list_waypoints:
                MarkerWrapper picked = storage.getMarkerWrapper();
                if (resultCode == RESULT_OK && picked != null && mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(picked.getPosition(), 15));
                    picked.getMarker().showInfoWindow();
                }
                storage.setMarkerWrapper(null);
                break;
            case download_from_drive:
                if (resultCode == RESULT_OK) {
                    reloadSavedContent(data);
                }
                break;
        }
    }

    /**
     * Clears the map and shows the selected collections and tags again. Before the map is ready
     * there is nothing to show; onMapReady loads them.
     */
    public void reloadSavedContent(Intent data) {
        if (mMap != null) {
            LoadDataUtil.getInstance().loadCollections(this);
        }
    }

    public void rebuildDrawer() {
        drawer = new MyPoiDrawer(this);
        drawer.syncState();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawer.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawer.myOnOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AdsUtil.getInstance().pauseAdView();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtil.getInstance().resumeAdView();
    }

    @Override
    protected void onDestroy() {
        AdsUtil.getInstance().destroyAdView();
        miabFasade.destroy();
        super.onDestroy();
    }

    public GoogleMap getmMap() {
        return mMap;
    }

    public IabFasade getMiabFasade() {
        return miabFasade;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public MyLocationListener getMyLocationListener() {
        return myLocationListener;
    }
}
