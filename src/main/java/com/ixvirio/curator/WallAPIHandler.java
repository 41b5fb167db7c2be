package com.ixvirio.curator;

import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import org.json.JSONObject;

/**
 * Base callback for web replies. Each default method only logs at level 6 that it was not
 * overridden, so a subclass overrides just the callbacks it needs and the others do nothing else.
 */
public class WallAPIHandler {
    private static final String TAG = "WallAPIHandler";

    /**
     * Called when a (string) response is got.
     * 
     * @param response
     *            web response in string format
     */
    public void onStringResponse(String response) {
        /* Default function that needs to be overridden */
        Hotspot.hotspotLog(TAG, Log.ERROR, "onStringResponse not overridden");
    }

    /**
     * Called when a (JSON) response is got.
     * 
     * @param response
     *            web response in JSON format
     */
    public void onJsonResponse(JSONObject response) {
        /* Default function that needs to be overridden */
        Hotspot.hotspotLog(TAG, Log.ERROR, "onJsonResponse not overridden");
    }

    /**
     * Called if there is an error while communicating with the web.
     * 
     * @param error
     *            The error response from the web
     * @param networkResponse
     *            The network response that caused the error
     */
    public void onError(String error, JSONObject networkResponse) {
        /* Default function that needs to be overridden if dealing with errors */
        Hotspot.hotspotLog(TAG, Log.ERROR, "onError not overridden");
    }

}
