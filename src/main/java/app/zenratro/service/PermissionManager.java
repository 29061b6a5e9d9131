/*
 * Gets device locations on the main thread, first asking for permission when neither fine nor
 * coarse location is granted. The permission answer arrives outside this class: the activity
 * passes it on by calling the PermissionCallback from getPermissionCallback. A grant retries
 * requestLocation, and a denial reports failure. The shared instance holds at most one location
 * listener at a time. That listener keeps reporting every update until stopLocationUpdates runs or
 * a new request replaces it.
 */
package app.zenratro.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solrabex.zenratro.models.GeoLocation;

/**
 * The device's location for the screens that send one: asks for the location permission when it is
 * missing (request code 99; the activity hands the answer back through getPermissionCallback), then
 * reports the next fix.
 */
public class PermissionManager {

    /**
     * The request code the activity must match in its permission result before handing the answer
     * to getPermissionCallback.
     */
    public static final int LOCATION_PERMISSION_REQUEST = 99;

    @SuppressLint("StaticFieldLeak")
    private static final PermissionManager instance = new PermissionManager();
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /**
     * Set only while a permission request is pending. It is cleared as soon as either answer
     * arrives.
     */
    private PermissionCallback permissionCallback;
    private LocationListener locationListener;

    private PermissionManager() {
    }

    public static PermissionManager getInstance(Context mContext) {
        context = mContext;
        return instance;
    }

    public PermissionCallback getPermissionCallback() {
        return permissionCallback;
    }

    /**
     * Each call either fails at once, waits for the permission answer, or starts repeating updates
     * that go to this callback.
     */
    public void requestLocation(final LocationCallback callback) {
        if (!hasLocationPermission()) {
            // A permission dialog needs an Activity, so any other context fails straight away.
            if (!(context instanceof Activity)) {
                callback.onLocationFailed();
                return;
            }
            permissionCallback = new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    // Cleared before the retry. With the permission now granted, the retry goes
                    // straight to starting updates.
                    permissionCallback = null;
                    requestLocation(callback);
                }

                @Override
                public void onPermissionDenied() {
                    permissionCallback = null;
                    callback.onLocationFailed();
                }
            };
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred over network. The result is null when neither is enabled or there is no
        // location service.
        String provider = manager == null ? null : bestProvider(manager);
        if (provider == null) {
            callback.onLocationFailed();
            return;
        }
        // Drops the previous listener first, so an earlier caller's callback stops getting fixes.
        stopLocationUpdates();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onLocationReceived(location);
            }

            @Override
            public void onProviderDisabled(@NonNull String disabled) {
                callback.onLocationFailed();
            }
        };
        // Asks for an update at most every 1000 ms with no minimum distance. The listener runs on
        // the main looper.
        manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
    }

    public void stopLocationUpdates() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && locationListener != null) {
            manager.removeUpdates(locationListener);
        }
        locationListener = null;
    }

    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !hasLocationPermission()) {
            return null;
        }
        // Returns GPS's cached fix whenever there is one, even if network's is newer.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    /**
     * Copies only latitude and longitude. A null location gives a null model.
     */
    public GeoLocation createLocationModel(Location location) {
        if (location == null) {
            return null;
        }
        GeoLocation model = new GeoLocation();
        model.lat = location.getLatitude();
        model.lon = location.getLongitude();
        return model;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static String bestProvider(LocationManager manager) {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    public interface LocationCallback {
        void onLocationReceived(Location location);

        void onLocationFailed();
    }

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
