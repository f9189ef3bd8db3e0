/*
 * Each instance registers itself with the network provider for an update every
 * BaseActivity.UPDATE_INTERVAL_IN_MILLISECONDS at any distance moved (0), then seeds its fields
 * from the last known fix when one exists. onLocationChanged overwrites both coordinates and sets
 * locationServiceAvailable, so readers must check that flag first: latitude and longitude stay 0.0
 * until a fix arrives.
 */
package com.talvora.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.talvora.BaseActivity;

/**
 * Keeps the latest location from the device's network provider, which the coarse location
 * permission allows. The caller must hold that permission.
 */
public class LocationService implements LocationListener {
    public double latitude;
    public double longitude;
    public boolean locationServiceAvailable = false;

    public static LocationService getLocationManager(Context context) {
        return new LocationService(context);
    }

    @SuppressWarnings("MissingPermission")
    private LocationService(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                BaseActivity.UPDATE_INTERVAL_IN_MILLISECONDS, 0, this);
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastKnown != null) onLocationChanged(lastKnown);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        locationServiceAvailable = true;
    }
}
