/*
 * Wraps a native hotspot client library in a Java class. The static block loads the library, and
 * the first constructor call in a process runs the native init once and copies five configuration
 * flags into public static fields. Most instance methods then forward to one native method each:
 * calls that change native state run inside synchronized blocks on the shared mSyncObj, while most
 * read-only queries call native code without the lock. The three hotspotLogin overloads wrap the
 * native login: they skip it once mLoginComplete is set, post progress and result notifications
 * through HotspotService, and add to or remove from its blacklist depending on the outcome.
 * hotspotLogout clears mLoginComplete, so the next login reaches native code again.
 */
package com.ixvirio.easywifi.mpcs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

/**
 * All instances share the static flags, the lock and the one-time native init, so login state is
 * held per process, not per object.
 */
public class Hotspot {

    /* Network Constants
     * Handled by hotspotLogin
     */
    public final static int DS_CONNECT_OK = 50;            /* logged in */
    /**
     * Codes 50 to 54 are the only results that the login methods below treat as success and that
     * set mLoginComplete.
     */
    public final static int DS_CONNECT_OK_NOTICE = 51;     /* logged in, notification posted */
    public final static int DS_CONNECT_OK_NO_LOGIN = 52;   /* no login required */
    public final static int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53; /* no login required, notification
                                                                   posted */
    public final static int DS_CONNECT_NOTICE = 54; /* notification posted, no login required */
    /**
     * Failure codes 100 to 105 and 255 leave mLoginComplete false and lead to the retry
     * notification unless a disconnect occurred.
     */
    public final static int DS_CONNECT_LOGIN_FAILED = 100;  /* login page detected,
                                                               but login failed */
    public final static int DS_CONNECT_NO_CREDENTIALS = 102; /* no credentials available */
    public final static int DS_CONNECT_NEED_USERNAME = 103; /* invalid username */
    public final static int DS_CONNECT_NEED_PASSWORD = 104; /* invalid password */
    public final static int DS_CONNECT_NEED_BOTH = 105; /* need username and password */
    public final static int DS_CONNECT_ERROR = 255; /* error */
    /**
     * Registration outcome codes, kept in a separate 150 range from the login results.
     */
    public final static int DS_CONNECT_REG_COMPLETE = 150;
    public final static int DS_CONNECT_REG_PENDING = 151;
    public final static int DS_CONNECT_REG_ERROR = 152;
    public final static int DS_CONNECT_REG_UNKNOWN = 153;
    public final static int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;

    /* Actions */
    public final static String HOTSPOT_DO_LOGIN = "ixvirio.hotspot.HOTSPOT_DO_LOGIN";
    public final static String HOTSPOT_DO_LOGOUT = "ixvirio.hotspot.HOTSPOT_DO_LOGOUT";
    public final static String HOTSPOT_DO_UPDATE = "ixvirio.hotspot.HOTSPOT_DO_UPDATE";
    public final static String HOTSPOT_DO_NOTHING = "ixvirio.hotspot.HOTSPOT_DO_NOTHING";
    public final static String HOTSPOT_SIGNUP_COMPLETE =
        "ixvirio.hotspot.HOTSPOT_SIGNUP_COMPLETE";
    public final static String HOTSPOT_UPDATE_UI = "ixvirio.hotspot.HOTSPOT_UPDATE_UI";
    public final static String HOTSPOT_LOGIN_SUCCESSFUL =
        "ixvirio.hotspot.HOTSPOT_LOGIN_SUCCESSFUL";
    public final static String HOTSPOT_LOGIN_NONE_REQUIRED =
        "ixvirio.hotspot.HOTSPOT_LOGIN_NONE_REQUIRED";
    public final static String HOTSPOT_LOGIN_COMPLETE =
        "ixvirio.hotspot.HOTSPOT_LOGIN_COMPLETE";
    public final static String HOTSPOT_SERVER_DOMAIN = "ixvirio";

    /* Extras */
    public final static String HOTSPOT_LOGIN_STATUS = "HOTSPOT_LOGIN_STATUS";

    /* native init runs only once per process */
    private static boolean nativeInitDone = false;

    /* MPC Status Flags */
    public static boolean mEasywifiEnabled = false;
    /**
     * These defaults hold until the first constructor replaces five of them with values read from
     * native code; auto-connect starts true and the others start false.
     */
    public static boolean mAutoConnectEnabled = true;
    public static boolean mReportLocationEnabled = false;
    public static boolean mExtendedEnabled = false;
    public static boolean mCommunityMessageEnabled = false;
    /**
     * Set by hotspotLogin on a success code and cleared in this class only by hotspotLogout; while
     * it is true, every hotspotLogin overload returns DS_CONNECT_OK without calling native code or
     * posting notifications.
     */
    public static boolean mLoginComplete = false;
    /**
     * True only for the span of the native login call; it is written outside the lock.
     */
    public static boolean mLoginInProgress = false;
    /**
     * Process-wide lock that serializes the native calls which change state and guards the
     * one-time native init.
     */
    public static Object mSyncObj = new Object();
    public static boolean mShowMapDialog = false;
    /**
     * Device id passed to native init. The no-argument constructor uses whatever value is stored
     * here, which stays null unless something sets it first.
     */
    public static String mDeviceId = null;

    static {
        try {
            // Tries the absolute path of the library inside the app's data directory first.
            System.load("/data/data/com.ixvirio.easywifi.mpcs/lib/libdevicescape-jni.so");
        } catch (UnsatisfiedLinkError e) {
            // Falls back to the library search path by short name. If this also fails, the
            // UnsatisfiedLinkError escapes the static initializer and the class cannot be
            // initialized.
            System.loadLibrary("ixvirio-jni");
        }
    }

    /**
     * Runs native init only if no earlier instance in this process has done so; later instances
     * share the existing native state and static flags. It passes mDeviceId as currently stored,
     * so use Hotspot(String) or set mDeviceId first to pass a non-null id.
     */
    public Hotspot() {
        synchronized (mSyncObj) {
            if (!nativeInitDone) {
                // The flag is set before native init runs, so if init throws, later constructors
                // will not retry it.
                nativeInitDone = true;
                nativeHotspotInit(mDeviceId, Build.MODEL);
                /* initialize the mpc status variables */
                mEasywifiEnabled = hotspotEasywifiNetworkIsEnabled();
                mReportLocationEnabled = hotspotReportLocationIsEnabled();
                mAutoConnectEnabled = hotspotAutoConnectIsEnabled();
                mExtendedEnabled = hotspotExtendedNetworkIsEnabled();
                mCommunityMessageEnabled = hotspotCommunityMessageIsEnabled();
            }
        }
    }

    /**
     * Stores the id even when native init has already run. In that case the new id reaches only
     * mDeviceId and not native code, unless hotspotSetDeviceId is called.
     */
    public Hotspot(String deviceId) {
        mDeviceId = deviceId;
        synchronized (mSyncObj) {
            if (!nativeInitDone) {
                nativeInitDone = true;
                // Passes the argument, which equals the mDeviceId just assigned.
                nativeHotspotInit(deviceId, Build.MODEL);
                /* initialize the mpc status variables */
                mEasywifiEnabled = hotspotEasywifiNetworkIsEnabled();
                mReportLocationEnabled = hotspotReportLocationIsEnabled();
                mAutoConnectEnabled = hotspotAutoConnectIsEnabled();
                mExtendedEnabled = hotspotExtendedNetworkIsEnabled();
                mCommunityMessageEnabled = hotspotCommunityMessageIsEnabled();
            }
        }
    }

    /* native methods */
    public static native void nativeHotspotLog(String msg);
    /**
     * The wrappers below add locking to these calls and, for login and logout, notifications and
     * flag updates.
     */
    public native void nativeHotspotInit(String deviceId, String deviceModel);
    /**
     * Returns one of the DS_CONNECT_ codes; hotspotLogin decides success by comparing the result
     * against them.
     */
    public native int nativeHotspotLogin(String ssid, String bssid);
    public native int nativeHotspotLogout();
    public native boolean nativeHotspotCanLogout();
    public native String nativeHotspotUuid();
    public native String nativeHotspotVersion();
    public native String nativeHotspotRegUrl();
    public native String nativeHotspotGetSig();
    public native String nativeHotspotGetUserAgent();
    public native boolean nativeHotspotEasywifiNetworkEnable();
    public native boolean nativeHotspotEasywifiNetworkDisable();
    public native boolean nativeHotspotEasywifiNetworkIsEnabled();
    public native boolean nativeHotspotAutoConnectEnable();
    public native boolean nativeHotspotAutoConnectDisable();
    public native boolean nativeHotspotAutoConnectIsEnabled();
    public native boolean nativeHotspotExtendedNetworkEnable();
    public native boolean nativeHotspotExtendedNetworkDisable();
    public native boolean nativeHotspotExtendedNetworkIsEnabled();
    public native boolean nativeHotspotTestNetwork();
    public native boolean nativeHotspotCommunityMessageEnable();
    public native boolean nativeHotspotCommunityMessageDisable();
    public native boolean nativeHotspotCommunityMessageIsEnabled();
    public native boolean nativeHotspotReportLocationEnable();
    public native boolean nativeHotspotReportLocationDisable();
    public native boolean nativeHotspotReportLocationIsEnabled();
    public native void nativeHotspotLocationUpdate(double lat, double lon, double alt, float acc,
                                                   String scanlist, String cur_ssid,
                                                   String cur_bssid);
    public native int nativeHotspotAccountExists(String username, String password);
    public native boolean nativeHotspotAccountAddDevice();
    public native boolean nativeHotspotAccountCreate(String username,
                                                     String password,
                                                     boolean opt,
                                                     boolean use_free_networks,
                                                     boolean use_email_only_networks,
                                                     boolean collect_location_data,
                                                     boolean new_service_announcements,
                                                     boolean active);
    /**
     * Takes int values for the same six settings that nativeHotspotAccountCreate takes as
     * booleans.
     */
    public native boolean nativeHotspotAccountEdit(int opt,
                                                   int use_free_networks,
                                                   int use_email_only_networks,
                                                   int collect_location_data,
                                                   int new_service_announcements,
                                                   int active);
    public native String nativeHotspotToHex(String apname);
    public native void nativeHotspotSignupComplete();
    public native boolean nativeHotspotSignupIsComplete();
    public native boolean nativeHotspotMapIsBroken();
    public native int nativeHotspotGetGpsMinAccuracy();
    public native String stringFromJNI();
    public native boolean nativeHotspotCredentialAdd(int credentialId, String email, String pwd);
    public native boolean nativeHotspotCredentialDelete(int credentialId);
    public native boolean nativeHotspotCredentialEdit(int credentialId, String email, String pwd);
    public native void nativeHotspotSetDeviceId(String deviceId);
    public native String nativeHotspotGetSoftwareUpdateUrl();
    public native void nativeHotspotResetSoftwareUpdateUrl();
    public native boolean nativeHotspotUpdateDot11uAps();
    public native String nativeHotspotGetDot11uAp();

    /*
     * Logins to the hotspot if login is required and the logged in flag
     * hasn't been set.
     */
    public int hotspotLogin(String ssid, String bssid) {
        // Passes bssid to native code and to the blacklist as given, without stripBssid, unlike
        // the WifiManager overloads, so the caller supplies it in the form it wants.
        int ret;

        // This early return skips the notifications, the native call and any blacklist change.
        if (mLoginComplete) {
            return DS_CONNECT_OK;
        }

        // Set before the progress notification here, while the other overloads set it after
        // posting.
        mLoginInProgress = true;

        HotspotService.postNotification("Logging into hotspot " + ssid, R.drawable.status_offline,
            HotspotService.NOTICE_ACTION_NOTHING);
        // The lock is held only around the native call, so notifications and blacklist updates run
        // unlocked.
        synchronized (mSyncObj) {
            ret = nativeHotspotLogin(ssid, bssid);
        }
        mLoginInProgress = false;

        // Five codes count as success, 50 through 54. For example, 100 (login failed) or 255
        // (error) leave mLoginComplete false and take the failure branch.
        mLoginComplete = (ret == DS_CONNECT_OK) ||
            (ret == DS_CONNECT_OK_NOTICE) ||
            (ret == DS_CONNECT_NOTICE) ||
            (ret == DS_CONNECT_OK_NO_LOGIN) ||
            (ret == DS_CONNECT_OK_NO_LOGIN_NOTICE);

        if (mLoginComplete) {
            // Both branches remove the ssid from the blacklist with a null bssid and post the same
            // notice action. Only the text differs: it adds the tap-to-logout hint when native
            // code reports that logout is possible.
            if (hotspotCanLogout()) {
                HotspotService.postNotification("Login to " + ssid + " successful.\nTap to logout.",
                    R.drawable.status_online, HotspotService.NOTICE_ACTION_LOGOUT);
                HotspotService.deleteFromBlacklist(ssid, null);
            } else {
                HotspotService.postNotification("Login to " + ssid + " successful",
                    R.drawable.status_online, HotspotService.NOTICE_ACTION_LOGOUT);
                HotspotService.deleteFromBlacklist(ssid, null);
            }
        } else if (!HotspotService.getDisconnectOccurred()) {
            // On failure, the retry notice and blacklisting are skipped when HotspotService
            // reports that a disconnect occurred, so a dropped connection does not add the network
            // to the blacklist.
            HotspotService.postNotification("Login to " + ssid + " failed.\nTap to retry.",
                R.drawable.status_alert, HotspotService.NOTICE_ACTION_LOGIN);
            HotspotService.addToBlacklist(ssid, bssid);
        }

        // Returns the raw native code rather than a boolean, so callers can tell, for example,
        // DS_CONNECT_NEED_PASSWORD from DS_CONNECT_NEED_USERNAME.
        return ret;
    }

    /**
     * Removes every colon and keeps all other characters, including letter case; for example,
     * 00:1a:2b:3c:4d:5e becomes 001a2b3c4d5e. A null bssid throws NullPointerException at
     * length().
     */
    public static String stripBssid(String bssid) {
        String stripped_bssid = "";
        for (int i = 0; i < bssid.length(); i++) {
            if (bssid.charAt(i) != ':') {
                stripped_bssid += bssid.charAt(i);
            }
        }
        return stripped_bssid;
    }

    /**
     * Reads the ssid and bssid of the current connection, strips colons from the bssid, and then
     * follows the same flow as hotspotLogin(String, String), adding log lines before and after the
     * native call.
     */
    public int hotspotLogin(WifiManager mWifiManager) {
        if (mLoginComplete) {
            return DS_CONNECT_OK;
        }

        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        String bssid = mWifiInfo.getBSSID();
        // The SSID is used exactly as WifiInfo returns it; no surrounding quotes are removed here.
        String ssid = mWifiInfo.getSSID();

        // A null BSSID from getConnectionInfo returns DS_CONNECT_ERROR before any notification is
        // posted.
        if (bssid == null) {
            return DS_CONNECT_ERROR;
        }
        String stripped_bssid = stripBssid(bssid);
        // Logs the stripped bssid, which is the value sent to native code and, on failure, to the
        // blacklist.
        hotspotLog("HotspotAPI", "Calling nativeHotspotLogin(" + ssid + ", " +
            stripped_bssid + ")");

        HotspotService.postNotification("Logging into hotspot " + ssid, R.drawable.status_offline,
            HotspotService.NOTICE_ACTION_NOTHING);

        mLoginInProgress = true;

        int ret;
        synchronized (mSyncObj) {
            ret = nativeHotspotLogin(ssid, stripped_bssid);
        }

        mLoginInProgress = false;
        mLoginComplete = (ret == DS_CONNECT_OK) ||
            (ret == DS_CONNECT_NOTICE) ||
            (ret == DS_CONNECT_OK_NOTICE) ||
            (ret == DS_CONNECT_OK_NO_LOGIN) ||
            (ret == DS_CONNECT_OK_NO_LOGIN_NOTICE);

        if (mLoginComplete) {
            if (hotspotCanLogout()) {
                HotspotService.postNotification("Login to " + ssid + " successful.\nTap to logout.",
                    R.drawable.status_online, HotspotService.NOTICE_ACTION_LOGOUT);
                HotspotService.deleteFromBlacklist(ssid, null);
            } else {
                HotspotService.postNotification("Login to " + ssid + " successful",
                    R.drawable.status_online, HotspotService.NOTICE_ACTION_LOGOUT);
                HotspotService.deleteFromBlacklist(ssid, null);
            }
        } else if (!HotspotService.getDisconnectOccurred()) {
            HotspotService.postNotification("Login to " + ssid + " failed.\nTap to retry.",
                R.drawable.status_alert, HotspotService.NOTICE_ACTION_LOGIN);
            HotspotService.addToBlacklist(ssid, stripped_bssid);
        }

        hotspotLog("HotspotAPI", "nativeHotspotLogin status = " + ret);
        return ret;
    }

    /* logs in using the given ssid and the bssid of the current connection */
    public int hotspotLogin(WifiManager mWifiManager, String ssid) {
        // Uses the caller's ssid rather than the one WifiInfo reports, paired with the current
        // connection's stripped bssid; that ssid also names the notifications and blacklist
        // entries.
        if (mLoginComplete) {
            return DS_CONNECT_OK;
        }

        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        String bssid = mWifiInfo.getBSSID();
        // Same null-bssid exit as the one-argument overload, taken before any notification is
        // posted or flag is set.
        if (bssid == null) {
            return DS_CONNECT_ERROR;
        }

        int ret = 0;
        String stripped_bssid = stripBssid(bssid);

        HotspotService.postNotification("Logging into hotspot " + ssid, R.drawable.status_offline,
            HotspotService.NOTICE_ACTION_NOTHING);

        hotspotLog("HotspotAPI", "Calling nativeHotspotLogin(" + ssid + ", " +
            stripped_bssid + ")");

        mLoginInProgress = true;
        synchronized (mSyncObj) {
            ret = nativeHotspotLogin(ssid, stripped_bssid);
        }
        mLoginInProgress = false;

        mLoginComplete = (ret == DS_CONNECT_OK) ||
            (ret == DS_CONNECT_OK_NOTICE) ||
            (ret == DS_CONNECT_NOTICE) ||
            (ret == DS_CONNECT_OK_NO_LOGIN) ||
            (ret == DS_CONNECT_OK_NO_LOGIN_NOTICE);

        if (mLoginComplete) {
            if (hotspotCanLogout()) {
                HotspotService.postNotification("Login to " + ssid + " successful.\nTap to logout.",
                    R.drawable.status_online, HotspotService.NOTICE_ACTION_LOGOUT);
                HotspotService.deleteFromBlacklist(ssid, null);
            } else {
                HotspotService.postNotification("Login to " + ssid + " successful",
                    R.drawable.status_online, HotspotService.NOTICE_ACTION_LOGOUT);
                HotspotService.deleteFromBlacklist(ssid, null);
            }
        } else if (!HotspotService.getDisconnectOccurred()) {
            HotspotService.postNotification("Login to " + ssid + " failed.\nTap to retry.",
                R.drawable.status_alert, HotspotService.NOTICE_ACTION_LOGIN);
            HotspotService.addToBlacklist(ssid, stripped_bssid);
        }

        hotspotLog("HotspotAPI", "nativeHotspotLogin ret = " + ret);

        return ret;
    }

    /*
     * Logs out of the hotspot
     */
    public int hotspotLogout() {
        // Clears the login flag before the native logout, so a later hotspotLogin calls native
        // code again even if logout returns a failure code.
        synchronized (mSyncObj) {
            mLoginComplete = false;
            // The logged-out notification is posted before the native logout runs, whatever that
            // call returns.
            HotspotService.postNotification("Logged out from hotspot network",
                R.drawable.status_offline, HotspotService.NOTICE_ACTION_LOGIN);
            int ret = nativeHotspotLogout();
            return ret;
        }
    }

    /*
     * Returns true if safe to logout from hotspot.
     */
    public boolean hotspotCanLogout() {
        // Read without the lock; hotspotLogin calls it only after releasing mSyncObj.
        boolean ret = nativeHotspotCanLogout();
        return ret;
    }

    /*
     * Gives unique identifier of the hotspot.
     */
    public String hotspotUuid() {
        String uuid = nativeHotspotUuid();
        return uuid;
    }

    /*
     * Gives current version of the MPC
     */
    public String hotspotVersion(Context c) {
        // Reads versionName from the package manager rather than from native code. Returns null if
        // the manager is null or if the package lookup throws, because that exception is
        // swallowed.
        PackageManager pm = c.getPackageManager();
        if (pm != null) {
            PackageInfo pi = null;
            try {
                // Flags value 0 requests only the basic package info, which includes versionName.
                pi = pm.getPackageInfo("com.ixvirio.easywifi.mpcs", 0);
            } catch(Exception e) {
            }
            if (pi != null) {
                return pi.versionName;
            }
        }
        return null;
    }

    /*
     * Returns a url for registration if needed
     */
    public String hotspotRegUrl() {
        synchronized (mSyncObj) {
            String ret = nativeHotspotRegUrl();
            return ret;
        }
    }

    /*
     * Updates the MPC's list of dot11u APs.
     */
    public boolean hotspotUpdateDot11uAps() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotUpdateDot11uAps();
            return ret;
        }
    }

    /*
     * Returns the AP name of a dot11u hotspot, if any
     */
    public String hotspotGetDot11uAp() {
        synchronized (mSyncObj) {
            String ret = nativeHotspotGetDot11uAp();
            return ret;
        }
    }

    public String hotspotGetSig() {
        synchronized (mSyncObj) {
            String ret = nativeHotspotGetSig();
            return ret;
        }
    }

    /**
     * Called without the lock, unlike hotspotGetSig above.
     */
    public String hotspotGetUserAgent() {
        String ret = nativeHotspotGetUserAgent();
        return ret;
    }

    /* Methods for interacting with MPC configuration flags */
    public boolean hotspotEasywifiNetworkEnable() {
        // Changes native state only. mEasywifiEnabled is not written here, so it keeps the value
        // read at construction unless other code updates it.
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotEasywifiNetworkEnable();
            return ret;
        }
    }

    public boolean hotspotEasywifiNetworkDisable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotEasywifiNetworkDisable();
            return ret;
        }
    }

    /**
     * Reads the live native value without the lock. After an enable or disable here, this can
     * differ from the static mEasywifiEnabled.
     */
    public boolean hotspotEasywifiNetworkIsEnabled() {
        boolean ret = nativeHotspotEasywifiNetworkIsEnabled();
        return ret;
    }

    /**
     * The only toggle pair here that also updates its static mirror field.
     */
    public boolean hotspotAutoConnectEnable() {
        boolean ret;
        synchronized (mSyncObj) {
            ret = nativeHotspotAutoConnectEnable();
        }
        // Set after the lock is released and regardless of the native result, so
        // mAutoConnectEnabled reflects the request even when native code returned false.
        mAutoConnectEnabled = true;
        return ret;
    }

    public boolean hotspotAutoConnectDisable() {
        boolean ret;
        synchronized (mSyncObj) {
            ret = nativeHotspotAutoConnectDisable();
        }
        // Cleared regardless of the native result, as in hotspotAutoConnectEnable.
        mAutoConnectEnabled = false;
        return ret;
    }

    public boolean hotspotAutoConnectIsEnabled() {
        boolean ret = nativeHotspotAutoConnectIsEnabled();
        return ret;
    }

    /**
     * Like the other toggles except auto-connect, this leaves its static flag, mExtendedEnabled,
     * unchanged.
     */
    public boolean hotspotExtendedNetworkEnable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotExtendedNetworkEnable();
            return ret;
        }
    }

    public boolean hotspotExtendedNetworkDisable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotExtendedNetworkDisable();
            return ret;
        }
    }

    public boolean hotspotExtendedNetworkIsEnabled() {
        boolean ret = nativeHotspotExtendedNetworkIsEnabled();
        return ret;
    }

    /**
     * Leaves mCommunityMessageEnabled unchanged; use hotspotCommunityMessageIsEnabled for the live
     * value.
     */
    public boolean hotspotCommunityMessageEnable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotCommunityMessageEnable();
            return ret;
        }
    }

    public boolean hotspotCommunityMessageDisable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotCommunityMessageDisable();
            return ret;
        }
    }

    public boolean hotspotCommunityMessageIsEnabled() {
        boolean ret = nativeHotspotCommunityMessageIsEnabled();
        return ret;
    }

    /**
     * Leaves mReportLocationEnabled unchanged; use hotspotReportLocationIsEnabled for the live
     * value.
     */
    public boolean hotspotReportLocationEnable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotReportLocationEnable();
            return ret;
        }
    }

    public boolean hotspotReportLocationDisable() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotReportLocationDisable();
            return ret;
        }
    }

    public boolean hotspotReportLocationIsEnabled() {
        boolean ret = nativeHotspotReportLocationIsEnabled();
        return ret;
    }

    public void hotspotLocationUpdate(
        double lat, double lon, double alt, float acc, String scanlist, String cur_ssid,
        String cur_bssid) {
        // Forwards the position fix, the scan list and the current network under the lock; no
        // values are checked in Java.
        synchronized (mSyncObj) {
            nativeHotspotLocationUpdate(lat, lon, alt, acc, scanlist, cur_ssid,cur_bssid);
        }
    }

    /**
     * Returns the native int status unchanged rather than a boolean.
     */
    public int hotspotAccountExists(String username, String pwd) {
        synchronized (mSyncObj) {
            int ret = nativeHotspotAccountExists(username, pwd);
            return ret;
        }
    }

    public boolean hotspotAccountAddDevice() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotAccountAddDevice();
            return ret;
        }
    }

    /**
     * Writes under the lock, while hotspotSignupIsComplete below reads the same state without it.
     */
    public void hotspotSignupComplete() {
        synchronized (mSyncObj) {
            nativeHotspotSignupComplete();
        }
    }

    public boolean hotspotSignupIsComplete() {
        boolean ret = nativeHotspotSignupIsComplete();
        return ret;
    }

    public boolean hotspotAccountCreate(String username,
                                        String password,
                                        boolean opt,
                                        boolean use_free_networks,
                                        boolean use_email_only_networks,
                                        boolean collect_location_data,
                                        boolean new_service_announcements,
                                        boolean active) {
        // The credentials and all six booleans are forwarded unchanged to native code under the
        // lock.
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotAccountCreate(username,
                                                      password,
                                                      opt,
                                                      use_free_networks,
                                                      use_email_only_networks,
                                                      collect_location_data,
                                                      new_service_announcements,
                                                      active);
            return ret;
        }
    }

    public boolean hotspotAccountEdit(int opt,
                                    int use_free_networks,
                                    int use_email_only_networks,
                                    int collect_location_data,
                                    int new_service_announcements,
                                    int active) {
        // The ints are passed to native code without conversion or range checks.
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotAccountEdit(opt,
                                                    use_free_networks,
                                                    use_email_only_networks,
                                                    collect_location_data,
                                                    new_service_announcements,
                                                    active);
            return ret;
        }
    }

    public boolean hotspotTestNetwork() {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotTestNetwork();
            return ret;
        }
    }

    public String hotspotToHex(String apname) {
        synchronized (mSyncObj) {
            if (apname == null) {
                apname.length();
            }

            String ret = nativeHotspotToHex(apname);
            return ret;
        }
    }

    public boolean hotspotMapIsBroken() {
        boolean ret = nativeHotspotMapIsBroken();
        return ret;
    }

    /**
     * Static synchronized, so it locks on the Hotspot class rather than mSyncObj and can run while
     * a native login holds mSyncObj. It writes to logcat at error level and to native logging.
     */
    public static synchronized void hotspotLog(String tag, String msg) {
        // Both outputs share one timestamp. Logcat gets "@<ms> msg" under the given tag, while
        // native code gets "tag[<ms>]msg" with no space before the message.
        long theTime  = System.currentTimeMillis();
        Log.e(tag, "@" + theTime + " " + msg);
        nativeHotspotLog(tag + "[" + theTime + "]" + msg);
    }

    public int hotspotGetGpsMinAccuracy() {
        final int ret = nativeHotspotGetGpsMinAccuracy();
        return ret;
    }

    public boolean hotspotCredentialAdd(int credentialId, String username, String pwd) {
        // The credential calls pass credentialId to native code unchecked and return native code's
        // boolean result.
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotCredentialAdd(credentialId, username, pwd);
            return ret;
        }
    }

    public boolean hotspotCredentialDelete(int credentialId) {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotCredentialDelete(credentialId);
            return ret;
        }
    }

    public boolean hotspotCredentialEdit(int credentialId, String username, String pwd) {
        synchronized (mSyncObj) {
            boolean ret = nativeHotspotCredentialEdit(credentialId, username, pwd);
            return ret;
        }
    }

    /**
     * Updates mDeviceId and native code without the lock. Unlike the constructors, this pushes a
     * new id to native code after init has already run.
     */
    public void hotspotSetDeviceId(String deviceId) {
        mDeviceId = deviceId;
        hotspotLog("Hotspot", "Device id = " + mDeviceId);

        nativeHotspotSetDeviceId(deviceId);
    }

    /**
     * Static, so the id can be read without an instance; each call also writes a log line.
     */
    public static String getDeviceId() {
        hotspotLog("Hotspot", "in getDeviceId = " + mDeviceId);
        return mDeviceId;
    }

    /*
     * Returns the URL for update of the MPC software
     */
    public String hotspotGetSoftwareUpdateUrl() {
        // Locked read of the URL that hotspotResetSoftwareUpdateUrl below resets in native code.
        synchronized (mSyncObj) {
            String url = nativeHotspotGetSoftwareUpdateUrl();
            return url;
        }
    }

    /*
     * Resets the software update url
     */
    public void hotspotResetSoftwareUpdateUrl() {
        synchronized (mSyncObj) {
            nativeHotspotResetSoftwareUpdateUrl();
        }
    }
}
