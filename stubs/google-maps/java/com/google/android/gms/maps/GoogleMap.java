/*
 * Stand-in for Google Maps (Google Play services), which cannot run here: a plain replacement
 * with only the members this app calls. Not Google's code.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's state: its markers and camera. A MapView shows it.
 */
public final class GoogleMap {
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom = 2;
    private boolean mMyLocationEnabled;
    private MapView mView;

    void setView(MapView view) {
        mView = view;
        view.update();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The stand-in has no device location; only the setting is kept.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // Unlike Google Maps, which throws SecurityException without a location permission, this
        // never checks one.
        mMyLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (mView != null) {
            mView.update();
        }
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        if (mView != null) {
            mView.update();
        }
    }
}
