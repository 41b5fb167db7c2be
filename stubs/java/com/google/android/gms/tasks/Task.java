/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (the Play services library
 * can't be had here). The stand-in location client makes its tasks already finished; only the
 * member LocationService calls, plus the constructor that client uses.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The finished outcome of a call: a result, or the failure that stopped it.
 */
public class Task<TResult> {

    private final TResult mResult;
    private final Exception mFailure;

    /**
     * @param result The result when the call succeeded.
     * @param failure What stopped the call, or null when it succeeded.
     */
    public Task(TResult result, Exception failure) {

        mResult = result;
        mFailure = failure;
    }

    /**
     * Runs the listener on the main thread with the result, as Play services does; a failed task
     * never runs it.
     */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {

        if (mFailure == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    listener.onSuccess(mResult);
                }
            });
        }
        return this;
    }
}
