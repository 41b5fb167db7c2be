/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (the Play
 * services library can't be had here). Only the members LocationService calls; the stand-in
 * client reads priority and interval through the package-private getters.
 */
package com.google.android.gms.location;

/**
 * What a request for location updates asks for: accuracy, interval and the longest batching wait.
 */
public class LocationRequest {

    /**
     * The most accurate fixes the device can give (satellite as well as network).
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * 0 until set: no priority asked for, which the client serves from the network only.
     */
    private int mPriority = 0;
    /**
     * Milliseconds between updates; one hour until set.
     */
    private long mInterval = 60 * 60 * 1000L;

    public static LocationRequest create() {

        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {

        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {

        mInterval = millis;
        return this;
    }

    /**
     * The longest a fix may be held back to batch it with others. The stand-in client delivers
     * each fix as it comes, which keeps within any wait, so there is nothing to keep.
     */
    public LocationRequest setMaxWaitTime(long millis) {

        return this;
    }

    int getPriority() {

        return mPriority;
    }

    long getInterval() {

        return mInterval;
    }
}
