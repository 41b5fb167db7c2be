/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
 * (the Play services library, which binds to the Play services app, can't be had here). Only the
 * members LocationService calls. It hands on to android.location.LocationManager: the last known
 * fix comes from there, and each fix LocationManager delivers is sent to the caller's
 * PendingIntent as a LocationResult extra.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location client: last known fix, and updates delivered to a PendingIntent.
 */
public class FusedLocationProviderClient {

    /**
     * The LocationManager listeners serving each PendingIntent. Shared by all clients, as the
     * requests live in the location service rather than in one client: a request made with a
     * PendingIntent equal to an earlier one replaces it, and any client can remove it.
     */
    private static final Map<PendingIntent, List<LocationListener>> sRequests = new HashMap<>();

    private final Context mContext;
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {

        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return A task with the newest last known fix of the enabled providers, or null when none
     * has one; the task fails without location permission.
     */
    public Task<Location> getLastLocation() {

        try {
            Location newest = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
            return new Task<>(newest, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    /**
     * Sends every fix to the PendingIntent, as a LocationResult extra of the intent, until the
     * request is removed. High accuracy takes fixes from satellite and network, anything else from
     * the network only.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {

        try {
            removeLocationUpdates(callbackIntent);

            List<String> providers = new ArrayList<>();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
                providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);

            // Listed before they are registered, so a failure part way removes those already made.
            List<LocationListener> listeners = new ArrayList<>();
            synchronized (sRequests) {
                sRequests.put(callbackIntent, listeners);
            }
            for (String provider : providers) {
                if (!mLocationManager.getAllProviders().contains(provider))
                    continue;
                LocationListener listener = new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {

                        Intent fillIn = new Intent();
                        LocationResult.putInto(fillIn, Collections.singletonList(location));
                        try {
                            callbackIntent.send(mContext, 0, fillIn);
                        } catch (PendingIntent.CanceledException e) {
                            // Nobody is left to receive updates: the request ends.
                            removeLocationUpdates(callbackIntent);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                synchronized (sRequests) {
                    listeners.add(listener);
                }
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                    listener, Looper.getMainLooper());
            }
            return new Task<>(null, null);
        } catch (SecurityException e) {
            removeLocationUpdates(callbackIntent);
            return new Task<>(null, e);
        }
    }

    /**
     * Stops the updates requested with this PendingIntent.
     */
    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {

        List<LocationListener> listeners;
        synchronized (sRequests) {
            listeners = sRequests.remove(callbackIntent);
        }
        if (listeners != null) {
            for (LocationListener listener : listeners)
                mLocationManager.removeUpdates(listener);
        }
        return new Task<>(null, null);
    }
}
