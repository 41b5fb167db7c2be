/*
 * Adapts the platform WifiManager to the WiFiManager interface so that no call throws: each
 * failure is logged and turned into -1, false or null. Adding, enabling and removing a network is
 * each followed by saveConfiguration, which persists the network list only on API 24 and below and
 * simply reports success above that. addNetwork rewrites the quoting of the SSID to suit the
 * running API level before handing the configuration to the platform. Scanning is gated by
 * Connect.haveScanPermission, and the hotspot state is read through reflection on getWifiApState
 * and its state constants.
 */
package com.ixvirio.connectsdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.SSID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * This uses the Android WiFiManager to implement the WiFiManager interface.
 * @hide
 */
class AndroidWiFiManager implements WiFiManager {

    private final static String TAG = "AndroidWiFiManager";

    // Android's WifiManager
    private WifiManager mWm = null;

    // Context
    private Context mCtx = null;

    /**
     * Constructor
     * @param ctx A Context instance
     */
    public AndroidWiFiManager(Context ctx) {
        mCtx = ctx;
        // The service is looked up through the application context rather than through ctx
        // directly; mCtx itself is kept for the permission checks in startScan and getScanResults.
        mWm = (WifiManager)mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Save configurations
     * @return boolean True if success.
     */
    private boolean saveConfiguration() {
        // On API 24 (N) and below the configured networks are persisted, and a false return is
        // logged; above that level nothing is called and true is returned, so callers always treat
        // the save step as passed there. Any exception gives false.
        boolean fResult = false;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                fResult = mWm.saveConfiguration();
                if (!fResult) {
                    Log.e(TAG, "saveConfiguration - failed");
                }
            }
            else {
                fResult = true;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "saveConfiguration - error", ex);
        }
        return fResult;
    }

    @Override
    public void terminate() {
    }

    @Override
    public int addNetwork(WifiConfiguration config) {
        // -1 stays the result if the platform rejects the network, if the save fails, or if the
        // SSID handling throws, for example on an empty SSID, where charAt(0) fails and the outer
        // catch takes over.
        int result = -1;
        try {
            // Above API 24 the SSID must end up in double quotes: an already quoted value is kept,
            // and any other value is wrapped in quotes around its SSID.toString form when the SSID
            // constructor accepts it, or left unchanged when it throws.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                String ssid = config.SSID;
                int length = ssid.length()-1;
                if (ssid.charAt(0)!='"' || ssid.charAt(length)!='"') {
                    try {
                        SSID ss = new SSID(ssid);
                        ssid = String.format(Locale.US, "\"%s\"", ss.toString());
                        Log.d(TAG, "addNetwork - (Oreo) Changing hex SSID: "
                                + config.SSID);
                    }
                    catch (Exception ex) {
                        Log.d(TAG, "addNetwork - (Oreo) Not changing SSID: " + ssid);
                    }
                }
                else {
                    Log.d(TAG, "addNetwork - (Oreo) Not changing quoted SSID: " + ssid);
                }
                // The new value is written back into the caller's config object, so the caller
                // sees the rewritten SSID after the call.
                config.SSID = ssid;
                Log.d(TAG, "addNetwork - (Oreo) Using SSID: '" + config.SSID + "'");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String ssid = config.SSID;
                int length = ssid.length()-1;
                if (ssid.charAt(0)=='"' && ssid.charAt(length)=='"') {
                    ssid = ssid.substring(1, length);
                    Log.d(TAG, "addNetwork - (Lollipop) Changing quoted SSID: "
                            + config.SSID);
                }
                else {
                    try {
                        SSID ss = new SSID(ssid);
                        ssid = ss.toString();
                        Log.d(TAG, "addNetwork - (Lollipop) Changing hex SSID: "
                                + config.SSID);
                    }
                    catch (Exception ex) {
                        Log.d(TAG, "addNetwork - (Lollipop) Not changing SSID: " + ssid);
                    }
                }
                config.SSID = ssid;
                Log.d(TAG, "addNetwork - (Lollipop) Replaced SSID with '" + config.SSID + "'");
            }
            // Below Lollipop the SSID is passed on untouched. A non-negative network id is
            // returned only if the save also passes; otherwise -1 is returned even though the
            // platform has already added the network.
            result = mWm.addNetwork(config);
            if (result >= 0) {
                Log.d(TAG, "addNetwork - Added " + result);
                if (!saveConfiguration()) {
                    Log.d(TAG, "addNetwork - Failed to save configuration for " + result);
                    result = -1;
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "addNetwork - error: " + ex.toString());
        }
        return result;
    }

    @Override
    public int enableNetwork(int netId, boolean disableOthers) {
        int fResult = -1;
        try {
            // Returns 0 only when the platform enables the network and the save step passes; every
            // other path, including an exception, gives -1.
            if (mWm.enableNetwork(netId, disableOthers)) {
                if (saveConfiguration()) {
                    fResult = 0;
                }
                else {
                    fResult = -1;
                }
            }
            else {
                fResult = -1;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "enableNetwork - Exception: " + ex.toString());
            fResult = -1;
        }
        return fResult;
    }

    @Override
    public int disableNetwork(int netId) {
        int fResult = -1;
        try {
            // No saveConfiguration call follows a disable, unlike enableNetwork and removeNetwork.
            if (mWm.disableNetwork(netId)) {
                fResult = 0;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "disableNetwork - Exception: " + ex.toString());
            fResult = -1;
        }
        return fResult;
    }

    @Override
    public int removeNetwork(int netId) {
        int result = -1;
        try {
            boolean ret = mWm.removeNetwork(netId);
            if (!ret) {
                result = -1;
            }
            else {
                result = 0;
            }
            // The save runs even when the removal failed, and a failed save turns a successful
            // removal into -1.
            if (!saveConfiguration()) {
                result = -1;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "removeNetwork - Exception: " + ex.toString());
            result = -1;
        }
        return result;
    }

    @Override
    public void startScan() {
        try {
            // Without scan permission the request is skipped without any log entry.
            if (Connect.haveScanPermission(mCtx) == true) {
                mWm.startScan();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "startScan - Exception: " + ex.toString());
        }
    }

    @Override
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = null;
        try {
            // Returns null rather than an empty list when permission is missing or the call
            // throws, so callers must check for null.
            if (Connect.haveScanPermission(mCtx) == true) {
                results = mWm.getScanResults();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "getScanResults - Exception: " + ex.toString());
        }
        return results;
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> result = null;
        try {
            // Whatever the platform returns is passed through as is; an exception gives null.
            result = mWm.getConfiguredNetworks();
        }
        catch (Exception ex) {
            Log.e(TAG, "getConfiguredNetworks - Exception: " + ex.toString());
            result = null;
        }
        return result;
    }

    @Override
    public void disconnect() {
        try {
            mWm.disconnect();
        }
        catch (Exception ex) {
            Log.e(TAG, "disconnect - Exception: " + ex.toString());
        }
    }

    @Override
    public void reassociate() {
        try {
            mWm.reassociate();
        }
        catch (Exception ex) {
            Log.e(TAG, "reassociate - Exception: " + ex.toString());
        }
    }

    @Override
    public void reconnect() {
        try {
            mWm.reconnect();
        }
        catch (Exception ex) {
            Log.e(TAG, "reconnect - Exception: " + ex.toString());
        }
    }

    @Override
    public WifiInfo getConnectionInfo() {
        WifiInfo info = null;
        try {
            info = mWm.getConnectionInfo();
        }
        catch (Exception ex) {
            Log.e(TAG, "getConnectionInfo - Exception: " + ex.toString());
            info = null;
        }
        return info;
    }

    @Override
    public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        WifiManager.WifiLock result = null;
        try {
            result = mWm.createWifiLock(lockType, tag);
        }
        catch (Exception ex) {
            Log.e(TAG, "createWifiLock - Exception: " + ex.toString());
            result = null;
        }
        return result;
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        boolean result = false;
        try {
            // false is returned both when the platform refuses the change and when the call
            // throws.
            result = mWm.setWifiEnabled(enabled);
        }
        catch (Exception ex) {
            Log.e(TAG, "setWifiEnabled - Exception: " + ex.toString());
        }
        return result;
    }

    @Override
    public boolean isWifiEnabled() {
        boolean result = false;
        try {
            result = mWm.isWifiEnabled();
        }
        catch (Exception ex) {
            Log.e(TAG, "isWifiEnabled - Exception: " + ex.toString());
        }
        return result;
    }

    @Override
    public boolean isWifiApEnabled() {
        // true means the hotspot is either enabled or still enabling.
        boolean result = false;

        try {
            Class wifiManagerClass = mWm.getClass();
            // The method and both constants are looked up by reflection on the runtime class; a
            // missing method or field, or a failed read, makes the result false.
            Method getWifiApState = wifiManagerClass.getMethod("getWifiApState");
            Field isWifiApEnablingField;
            try {
                isWifiApEnablingField = wifiManagerClass.getField("WIFI_AP_STATE_ENABLING");
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "isWifiApEnabled - NoSuchFieldException: WIFI_AP_STATE_ENABLING");
                return false;
            }
            final int isWifiApEnablingValue;

            try {
                // The constants are static fields, so getInt ignores the object passed to it.
                isWifiApEnablingValue = isWifiApEnablingField.getInt(wifiManagerClass);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isWifiApEnabled - IllegalArgumentException: getInt");
                return false;
            } catch (IllegalAccessException e) {
                Log.e(TAG, "isWifiApEnabled - IllegalAccessException: getInt");
                return false;
            }
            Field isWifiApEnabledField;
            try {
                isWifiApEnabledField = wifiManagerClass.getField("WIFI_AP_STATE_ENABLED");
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "isWifiApEnabled - NoSuchFieldException: WIFI_AP_STATE_ENABLED");
                return false;
            }
            final int isWifiApEnabledValue;
            try {
                isWifiApEnabledValue = isWifiApEnabledField.getInt(wifiManagerClass);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "isWifiApEnabled - IllegalArgumentException: getInt");
                return false;
            } catch (IllegalAccessException e) {
                Log.e(TAG, "isWifiApEnabled - IllegalAccessException: getInt");
                return false;
            }
            // Matching ENABLING as well as ENABLED means a hotspot that is still starting up
            // already counts as on.
            int wifiApState  = (Integer)getWifiApState.invoke(mWm);
            result = wifiApState==isWifiApEnabledValue || wifiApState==isWifiApEnablingValue;
        }
        catch (Exception ex) {
            Log.e(TAG, "isWifiApEnabled - Exception: " + ex.toString());
            result = false;
        }
        return result;
    }
}
