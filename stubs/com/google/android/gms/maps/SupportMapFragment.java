/**
 * Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is a plain
 * map-coloured area; getMapAsync hands over its one stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    /** Posted on the main looper, so like the real one it arrives after the caller's onCreate. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The real one needs the main thread; this posts from any.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
