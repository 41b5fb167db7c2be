package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Named counters and values for the aggregate analytics report. Callers each make their own
 * instance; the values live in one SharedPreferences bundle, so every instance sees the same set
 * until the report clears it.
 */
public class AnalyticsReporter {

    private static final String TAG = "AnalyticsReporter";

    private static final String SETTINGS_BUNDLE = "analytics";

    /**
     * Increments read and write the stored value, so they are serialised across instances.
     */
    private static final Object sLock = new Object();

    private final SharedPreferences mPrefs;

    public AnalyticsReporter(Context context) {
        mPrefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    }

    public void setValue(String key, long value) {
        synchronized (sLock) {
            mPrefs.edit().putLong(key, value).commit();
        }
    }

    public void incValue(String key) {
        incValue(key, 1L);
    }

    /**
     * Adds to the stored value; a missing value counts as 0.
     */
    public void incValue(String key, long amount) {
        synchronized (sLock) {
            mPrefs.edit().putLong(key, mPrefs.getLong(key, 0L) + amount).commit();
        }
    }

    /**
     * Counts a settings change, one counter per setting and state, e.g. "auto_connect_on".
     */
    public void settingPressed(String setting, boolean enabled) {
        incValue(setting + (enabled ? "_on" : "_off"));
    }

    /**
     * Stores 0 for each key that has no value yet, so the report always carries it.
     */
    public void setToZeroIfNotPresent(String... keys) {
        synchronized (sLock) {
            SharedPreferences.Editor edit = mPrefs.edit();
            for (String key : keys) {
                if (!mPrefs.contains(key)) {
                    edit.putLong(key, 0L);
                }
            }
            edit.commit();
        }
    }

    /**
     * All values as one JSON object, e.g. {"sequence":123,"qosw":2}.
     */
    public String getJSON() {
        JSONObject json = new JSONObject();
        synchronized (sLock) {
            for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Hotspot.hotspotLog(TAG, "getJSON: cannot add " + entry.getKey() + ": " + e);
                }
            }
        }
        return json.toString();
    }

    public void clear() {
        synchronized (sLock) {
            mPrefs.edit().clear().commit();
        }
    }
}
