/*
 * Shows one partner on a map. The partner is looked up by the tag passed in the intent, and the
 * activity finishes when none matches. Otherwise a marker with its info window open is placed at
 * the partner and the camera centred there. When no map is available, a toast explains why and the
 * activity finishes.
 */
package it.pelsarex.sst.android.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.dorrira.ictutils.library.logging.LogUtils;

import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.R;
import it.pelsarex.sst.model.WSPartner;

/**
 * A map that shows the location of a single partner
 */
public class PartnerMapActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(PartnerMapActivity.class);
    /**
     * Intent extra key whose value must be a partner tag known to the partners manager.
     */
    public static final String EXTRA_PARTNER_TAG = "it.pelsarex.nymphaea.android.extra.PARTNER_TAG";

    private WSPartner mPartner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_map);

        String tag = getIntent().getStringExtra(EXTRA_PARTNER_TAG);
        mPartner = ((App) getApplication()).getPartnersManager().findPartnerByTag(tag);
        if (mPartner == null) {
            finish();
        } else {
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // getMap can return null when Google Play services are unavailable; that case takes
            // the toast branch.
            GoogleMap map = mapFrag.getMap();
            if(map != null && map.getUiSettings() != null) { //checks if the Google Play Services (GPS) are available or not
                map.getUiSettings().setZoomControlsEnabled(false);
                map.setMyLocationEnabled(true); // Add a blue dot for the user location
                MarkerOptions markerOptions = new MarkerOptions().title(mPartner.name).position(mPartner.location);
                Marker mapMarker = map.addMarker(markerOptions);
                mapMarker.showInfoWindow();//show window info automatically
                // Moves the camera at once, without animation, centred on the partner at zoom
                // level 13.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(mPartner.location, 13));
            } else {
                Toast.makeText(this, getResources().getString(R.string.google_play_services_needed), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
