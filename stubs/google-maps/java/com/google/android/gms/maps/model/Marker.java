/*
 * Stand-in for Google Maps (Google Play services), which cannot run here: a plain replacement
 * with only the members this app calls. Not Google's code.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.widget.TextView;

/**
 * A marker on the map, drawn as a label at its position: a pin, and its title and position once
 * its info window is shown.
 */
public final class Marker {
    private final String mTitle;
    private final LatLng mPosition;
    private TextView mView;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mTitle = options.title;
        mPosition = options.position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Draws this marker into the given view (called by the map view that shows it).
     */
    public void bind(TextView view) {
        mView = view;
        view.setTextColor(Color.rgb(183, 28, 28));
        view.setBackgroundColor(mInfoWindowShown ? Color.WHITE : Color.TRANSPARENT);
        // Unlike a Google Maps info window, this one also shows the position.
        view.setText(mInfoWindowShown ? "\u25CF " + mTitle + "\n" + mPosition : "\u25CF");
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        if (mView != null) {
            bind(mView);
        }
    }
}
