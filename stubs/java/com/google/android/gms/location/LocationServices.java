/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the Play
 * services library can't be had here). Only the member LocationService calls.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point to the location client.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {

        return new FusedLocationProviderClient(context);
    }
}
