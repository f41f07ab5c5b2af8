/*
 * Stand-in for Google Maps (Google Play services), which cannot run here: a plain replacement
 * with only the members this app calls. Not Google's code.
 */
package com.google.android.gms.maps.model;

/**
 * A point on the earth, in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Unlike Google's LatLng, latitude is not clamped and longitude is not wrapped.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%.5f, %.5f", latitude, longitude);
    }
}
