package com.ixvirio.hotspot.core;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Process;
import android.webkit.WebSettings;

import java.security.MessageDigest;

/**
 * Static helpers shared by the core and the SDK.
 */
public class CoreUtils {

    private static final String TAG = "CoreUtils";

    /**
     * Capability tokens of a scan result that mean the network is not open, e.g. "[WPA2-PSK-CCMP]",
     * "[WEP]", "[RSN-SAE-CCMP]" or the generic "[UNKNOWN-PSK]".
     */
    private static final String[] SECURE_CAPABILITIES = { "WEP", "WPA", "PSK", "EAP", "SAE" };

    /**
     * The MD5 digest of the string's bytes as 32 lowercase hex digits, or null if MD5 is not
     * available.
     */
    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes());
            StringBuilder out = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                out.append(String.format("%02x", b & 0xFF));
            }
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a hex-encoded SSID (as SSID.getHexSsid gives it) back to its text.
     */
    public static String unhexString(String hex) {
        return new String(SSID.fromHex(hex));
    }

    /**
     * "00:11:22:aa:bb:cc" becomes "001122aabbcc".
     */
    public static String stripBssid(String bssid) {
        return bssid == null ? null : bssid.replace(":", "");
    }

    public static boolean hasSecureCapability(String capabilities) {
        if (capabilities == null) {
            return false;
        }

        for (String token : SECURE_CAPABILITIES) {
            if (capabilities.contains(token)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same test as Hotspot's own: supplicant COMPLETED, BSSID and SSID present, an IP address,
     * a BSSID that is not all zero, and before API 21 an active Wi-Fi network.
     */
    public static boolean isWifiConnected(Context context, WifiInfo wifiInfo) {
        boolean ret = false;

        try {
            if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && wifiInfo.getBSSID() != null &&
                    wifiInfo.getSSID() != null && wifiInfo.getIpAddress() != 0) {
                ret = !stripBssid(wifiInfo.getBSSID()).equals("000000000000");

                if (ret && Build.VERSION.SDK_INT < 21) {
                    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                    ret = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
            ret = false;
        }

        return ret;
    }

    /**
     * Whether the user allowed this app usage access (AppOps GET_USAGE_STATS), which
     * NetworkStatsManager needs for device-wide figures.
     */
    public static boolean havePackageUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The platform WebView's user agent, or null when it can't be had (Hotspot then uses its own).
     */
    public static String getDefaultUserAgentString(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            Hotspot.hotspotLog(TAG, "getDefaultUserAgentString: exception " + e);
            return null;
        }
    }
}
