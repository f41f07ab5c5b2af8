/*
 * Stand-in for Google Maps (Google Play services), which cannot run here: a plain replacement
 * with only the members this app calls. Not Google's code. It draws no map tiles: a plain
 * background with each marker as a label placed by the Web Mercator projection around the camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap mMap;
    private boolean mCreated;

    public MapView(Context context) {
        this(context, new GoogleMap());
    }

    MapView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        setBackgroundColor(Color.rgb(224, 235, 214));
    }

    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;
        mMap.setView(this);
    }

    public void onPause() {
        // Nothing runs in the background of the stand-in's view, so there is nothing to pause.
    }

    public void onDestroy() {
        mCreated = false;
        removeAllViews();
    }

    /**
     * Lays out one label per marker of the map.
     */
    void update() {
        if (!mCreated) {
            return;
        }
        removeAllViews();
        for (Marker marker : mMap.markers) {
            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            marker.bind(label);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The world is 256 units wide at zoom 0 and doubles with each level, so zoom 2 gives 1024.
        // The units here are pixels, while Google Maps counts dp, so on dense screens labels sit
        // closer together than real markers would.
        double scale = 256 * Math.pow(2, mMap.cameraZoom);
        double[] center = project(mMap.cameraTarget, scale);
        for (int i = 0; i < getChildCount() && i < mMap.markers.size(); i++) {
            TextView label = (TextView) getChildAt(i);
            double[] point = project(mMap.markers.get(i).getPosition(), scale);
            int x = (int) (point[0] - center[0]) + (right - left) / 2 - label.getMeasuredWidth() / 2;
            int y = (int) (point[1] - center[1]) + (bottom - top) / 2 - label.getMeasuredHeight() / 2;
            label.layout(x, y, x + label.getMeasuredWidth(), y + label.getMeasuredHeight());
        }
    }

    private static double[] project(LatLng latLng, double scale) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[] {
                (latLng.longitude + 180) / 360 * scale,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale
        };
    }
}
