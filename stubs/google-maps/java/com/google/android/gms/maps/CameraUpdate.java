/*
 * Stand-in for Google Maps (Google Play services), which cannot run here: a plain replacement
 * with only the members this app calls. Not Google's code.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the camera goes: a centre and a zoom level.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
