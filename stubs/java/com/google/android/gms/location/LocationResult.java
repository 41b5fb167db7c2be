/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationResult (the Play
 * services library can't be had here). Only the members LocationService calls, plus what the
 * stand-in client uses to put a result into the intent it sends.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixes of one location update, oldest first, as carried by the intent sent to the
 * PendingIntent given to FusedLocationProviderClient.requestLocationUpdates.
 */
public class LocationResult {

    /**
     * Intent extra holding the fixes, an ArrayList of Location.
     */
    private static final String EXTRA_LOCATIONS =
        "com.google.android.gms.location.stand-in.LOCATIONS";

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {

        mLocations = locations;
    }

    /**
     * @return True iff the intent carries a location result.
     */
    public static boolean hasResult(Intent intent) {

        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    /**
     * @return The result the intent carries, or null if it carries none.
     */
    public static LocationResult extractResult(Intent intent) {

        if (!hasResult(intent))
            return null;
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        if (locations == null)
            return null;
        return new LocationResult(locations);
    }

    /**
     * @return The newest fix, or null when there is none.
     */
    public Location getLastLocation() {

        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }

    /**
     * Puts the fixes into the intent as the result it carries.
     */
    static void putInto(Intent intent, List<Location> locations) {

        intent.putParcelableArrayListExtra(EXTRA_LOCATIONS, new ArrayList<>(locations));
    }
}
