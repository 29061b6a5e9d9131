/*
 * Shows one destination on a Google map and hands off directions to the Maps app. onCreate loads
 * the layout, asks for the map asynchronously and wires the back button. Map setup continues in
 * onMapReady: it checks location permission, reads the "Coordinates" extra, places a marker, zooms
 * in and wires the directions button. If permission is still missing after the request, onMapReady
 * returns early, and onRequestPermissionsResult re-runs it with the stored map once a grant
 * arrives. The map field and the mapLoaded flag are shared by these callbacks, and a delayed check
 * warns when the map has not loaded.
 */
package com.solrabex.zenratro.ui.navigation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrabex.beam.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;
import app.dialog.CustomAlertDialog;
import app.enums.AlertType;
import app.ui.AppHelper;

public class NavigationActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /**
     * Assigned in onMapReady; onRequestPermissionsResult needs it non-null to re-run onMapReady
     * with the same map.
     */
    private GoogleMap map;
    /**
     * Set to true only by onMapLoaded and read by the delayed check that onMapReady posts.
     */
    private boolean mapLoaded = false;

    ImageButton backButton;
    private ConstraintLayout mapPanel;
    /**
     * Gets its click listener only in onMapReady after coordinates are parsed, so until then, or
     * when no coordinates exist, tapping it does nothing.
     */
    ImageButton directionsButton;

    /**
     * Tests the coarse permission alone; the fallback check in onMapReady accepts either fine or
     * coarse.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Puts the destination into the daddr query, e.g. latitude 41.0 and longitude 29.0 give
     * "...?daddr=41.0,29.0".
     */
    private void openDirections(LatLng coords, View view) {
        Uri uri = Uri.parse("http://maps.google.com/maps?daddr=" +
                coords.latitude + "," + coords.longitude);
        Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // Pinning the package sends the VIEW intent straight to the Maps app rather than to any
        // handler of the URL.
        intent2.setPackage("com.google.android.apps.maps");
        startActivity(intent2);
    }

    /**
     * Positive-button action of the "coordinate not found" dialog; with nothing to show, the
     * screen closes too.
     */
    private void dismissAndFinish(CustomAlertDialog d) {
        d.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maps_activity);

        // Sets the session language again from the saved login language before any strings are
        // loaded.
        AppSessionManager.getInstance(this).setLanguage(AppSessionManager.getInstance(this).getLoginLanguage());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is the callback; marker, camera and the directions button are all set up
        // there.
        mapFragment.getMapAsync(this);

        directionsButton = findViewById(R.id.git);
        backButton = findViewById(R.id.backworkorder);
        mapPanel = findViewById(R.id.PnlMaps);

        backButton.setOnClickListener(v->onBackClick(v));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant in the prompt that onMapReady opened runs it again, now past the check.
        for (int result : grantResults) {
            // One granted entry is enough, and the return keeps onMapReady to a single re-run per
            // result; a null map means onMapReady has not run yet, so there is nothing to re-run.
            if (result == PackageManager.PERMISSION_GRANTED && map != null) {
                onMapReady(map);
                return;
            }
        }
    }

    @Override
    public void onMapLoaded() {
        mapLoaded = true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // setMyLocationEnabled throws SecurityException without a granted location permission.
        // When neither permission is held right after the request, the method returns and skips
        // the marker, the dialogs and the load check until onRequestPermissionsResult brings a
        // grant.
        if (!hasLocationPermission()) {
            // Requests both location permissions together, with the location_permission string as
            // its message.
            AppHelper.getInstance(this).checkPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    getString(R.string.location_permission));

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Reached only when at least one location permission is held.
        map.setMyLocationEnabled(true);

        // Expected as "lat|lon", where each part may use a comma as decimal separator:
        // "40,1234|29,5678" becomes 40.1234 and 29.5678.
        String coordAsString = getIntent().getStringExtra("Coordinates");

        if (coordAsString != null && !coordAsString.isEmpty()) {
            // The pipe is a regex metacharacter, so it is escaped for split.
            String[] parts = coordAsString.split("\\|");

            double lat = Double.parseDouble(parts[0].replace(",", "."));
            double lon = Double.parseDouble(parts[1].replace(",", "."));
            LatLng coord = new LatLng(lat, lon);
            MarkerOptions marker = new MarkerOptions().position(coord);
            map.addMarker(marker);

            map.getUiSettings().setZoomControlsEnabled(true);
            float zoomLevel = 17.0f;
            // Moves the camera at once, without animation, onto the marker at zoom 17.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, zoomLevel));

            // The lambda captures coord, so every tap asks for directions to the parsed point.
            directionsButton.setOnClickListener(v -> {
                openDirections(coord, v);
            });
        } else {
            // Without a coordinate string the map has nothing to show; the OK button dismisses the
            // dialog and finishes the activity.
            RequestBuilderFactory.getInstance(this).createByCodes(StyleManager.getInstance(this).getApplicationName(), getString(R.string.coordinate_not_found),
                    AlertType.WARNING, false, false, true)
                    .setPositiveButton(getString(R.string.tamam), d -> dismissAndFinish(d)).show();

        }

        // onMapLoaded will set mapLoaded, which the delayed check below reads.
        map.setOnMapLoadedCallback(this);

        // 1 saniye sonra kontrol et
        Handler handler = new Handler();
        // If onMapLoaded has not fired after 1000 ms, a warning appears whose OK button only
        // dismisses it, so the activity stays open; each onMapReady run, including a re-run after
        // a grant, posts its own check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mapLoaded) {

                    RequestBuilderFactory.getInstance(NavigationActivity.this).createByCodes(StyleManager.getInstance(NavigationActivity.this).getApplicationName(),
                            getString(R.string.map_failed_to_load),
                            AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), d -> d.dismiss()).show();
                }
            }
        }, 1000);

    }
}
