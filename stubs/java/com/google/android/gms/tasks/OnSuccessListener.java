/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (the Play
 * services library can't be had here). Only the member LocationService calls.
 */
package com.google.android.gms.tasks;

/**
 * Called with the result of a {@link Task} that succeeded.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
