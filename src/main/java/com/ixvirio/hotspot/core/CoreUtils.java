package com.ixvirio.hotspot.core;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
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
     * Hotspot's own test: supplicant COMPLETED, BSSID and SSID present, an IP address and a BSSID
     * that is not all zero.
     */
    public static boolean isWifiConnected(Context context, WifiInfo wifiInfo) {
        return Hotspot.isWifiConnected(wifiInfo);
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
