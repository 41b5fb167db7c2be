/*
 * Wraps a native hotspot-login library behind one Java object that holds the library handle, and
 * reports results to the app through package-local broadcasts. The constructor loads the native
 * library, builds the device-identifier key/value arrays, restores the saved registration status
 * and library state from the "hotspot" preferences, and stores the returned handle, which every
 * later instance call passes back to the library. Most calls into the library hold the shared
 * syncObj monitor, and the login, logout, registration and test-network calls do their work on a
 * new thread that broadcasts a started intent and then a result intent. When a status code reports
 * pending notices, processNotifications reads a bitmask from the library and turns each set bit
 * into a broadcast, a log upload, a config update or a template refresh. Static helpers cover
 * logging, the Wi-Fi connection and link-security checks, and flags kept in preferences that work
 * without a handle.
 */
package com.ixvirio.hotspot.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance members need the handle from a successful constructor; the static members that share
 * sContext depend on some instance having been built, because the context is stored only by the
 * constructor.
 */
public class Hotspot {

    /**
     * Log tag passed to hotspotLog by every method here, including those of the nested
     * DeviceIdentifiers class.
     */
    private static final String TAG = "Hotspot";

    /**
     * Security codes for WiFiNetwork.mSecure; its toString prints any value other than 0, 1 and 2
     * as OTHER, so 3 and any unknown code look the same.
     */
    static final int WIFI_NETWORK_SECURITY_OPEN = 0;
    static final int WIFI_NETWORK_SECURITY_WEP = 1;
    static final int WIFI_NETWORK_SECURITY_WPA = 2;
    static final int WIFI_NETWORK_SECURITY_OTHER = 3;

    /**
     * Connection-status codes for WiFiNetwork.mStatus; toString prints 0 and any value outside 1
     * to 4 as UNKNOWN.
     */
    static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
    static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
    static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
    static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
    static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;

    static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;
    
    /**
     * Results of getLinkSecurity: SECURE or UNSECURE when a scan result or the current
     * configuration gives a security flag, DISCONNECTED when no Wi-Fi link is up, and UNKNOWN
     * otherwise.
     */
    private static final int SECURE = 1;
    private static final int UNSECURE = 0;
    private static final int DISCONNECTED = 2;
    private static final int UNKNOWN = 3;

// Registration state with the server has changed.
    public static final String ACTION_REGISTRATION_CHANGE = "com.ixvirio.hotspot.REGISTRATION_CHANGE";
    /**
     * Extra on ACTION_REGISTRATION_CHANGE whose value is one of the three REGISTRATION_* strings
     * below.
     */
    public static final String EXTRA_REGISTRATION_STATE = "registered";

    /**
     * These strings are also what hotspotSetRegistration stores under
     * SETTINGS_REGISTRATION_STATUS, and the constructor maps them back to DS_CONNECT_REG_* codes.
     */
    public static final String REGISTRATION_COMPLETE = "complete";
    public static final String REGISTRATION_PENDING = "pending";
    public static final String REGISTRATION_UNKNOWN = "unknown";

// A re-registration with the server is requested.
    public static final String ACTION_SERVER_REGISTER_NOTIFY = "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";

// A message from the server is pending.
    static public final String ACTION_MESSAGE = "com.ixvirio.hotspot.MESSAGE";

// The client configuration has been updated.
    public static final String ACTION_CONFIG_UPDATE = "com.ixvirio.hotspot.CONFIG_UPDATE";

// Device properties have been updated.
    public static final String ACTION_DEVICE_PROPERTIES_UPDATE = "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE";
    /**
     * Boolean extra on ACTION_DEVICE_PROPERTIES_UPDATE: true only when re-registration returned
     * DS_CONNECT_REG_COMPLETE.
     */
    public static final String EXTRA_SUCCESS = "success";

// Easywifi has been enabled/disabled.
    public static final String ACTION_ENABLE_DISABLE_CHANGE = "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";
    
    /**
     * Broadcast action names with no sender among the methods here; receivers match them by the
     * exact string.
     */
    public static final String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";
	
    public static final String ACTION_RSSI_LIMITS_CHANGE = "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
    public static final String ACTION_POLICY_POLL_PERIOD_CHANGE = "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";

// Passive mode has been turned on/off
    public static final String ACTION_PASSIVE_MODE_CHANGE = "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";

//
// broadcast notifications for login/logout attempts
//
    public static final String LOGIN_STARTED = "com.ixvirio.hotspot.LOGIN_STARTED";
    /**
     * Each login result is broadcast with "ssid" (hex form) and "bssid" extras; LOGIN_FAILED
     * carries "blacklisted" = true when the server returned DS_CONNECT_BLACKLISTED.
     */
    public static final String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    public static final String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
    public static final String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
    public static final String LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
    public static final String LOGIN_NEED_TC_ACCEPT = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";

    /**
     * LOGOUT_SUCCESSFUL is spelled LOGOUT_COMPLETED on the wire, so receivers must register for
     * that string.
     */
    public static final String LOGOUT_STARTED = "com.ixvirio.hotspot.LOGOUT_STARTED";
    public static final String LOGOUT_SUCCESSFUL = "com.ixvirio.hotspot.LOGOUT_COMPLETED";
    public static final String LOGOUT_FAILED = "com.ixvirio.hotspot.LOGOUT_FAILED";

    /**
     * Test-network broadcasts: ALIVE_STARTED carries "starttime", and ALIVE or NOT_ALIVE carries
     * "endtime" unless the native call threw.
     */
    public static final String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";
    public static final String ALIVE = "com.ixvirio.hotspot.ALIVE";
    public static final String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";

//
// Software update
//
    public static final String ACTION_SOFTWARE_UPDATE = "com.ixvirio.hotspot.SOFTWARE_UPDATE";

    /**
     * Static, so every instance shares it and the last constructor run replaces it; static helpers
     * such as getLinkSecurity read it without an instance.
     */
    private static Context sContext = null;
    /**
     * Filled once by the first constructor and kept for the life of the process; later instances
     * reuse it.
     */
    private static String USER_AGENT = null;

//
// Hotspot library handle
//
    private long nativeHandle = 0;
    /**
     * Checked only by processNotifications: while true, a re-register bit from the library sends
     * no ACTION_SERVER_REGISTER_NOTIFY broadcast.
     */
    private boolean mDoNotRegister = false; 

    /**
     * Asset name that hotspotKeyStr opens to read the RSA public key.
     */
    String PUBLIC_KEY_NAME = "key4keystr";

    /**
     * Plain holder of device identifiers that round-trips through JSON; all fields are public and
     * may be null, and limitTracking is a nullable Boolean so "not known" stays apart from false.
     */
    public static class DeviceIdentifiers {

        /**
         * JSON keys used by toJson and the JSONObject constructor; they must stay equal in both
         * for the round trip to keep a field.
         */
        private static String JSON_IMEI = "imei";         /* read from the handset */
        private static String JSON_MEID = "meid";         /* read from the handset */
        private static String JSON_ICCID = "iccid";         /* read from the SIM */
        private static String JSON_WIFIMAC = "wifiMac";
        private static String JSON_DEVICEID = "deviceId";
        private static String JSON_OPERATORNAME = "operatorName";
        private static String JSON_PHONENUMBER = "phoneNumber";    /* not passed to the library */
        private static String JSON_ANDROIDID = "androidId";        /* Android ID */
        private static String JSON_ADVERTID = "advertId";          /* advertising ID */
        private static String JSON_LIMITEDTRACKING = "limitTracking";
		private static String JSON_SUBSCRIBERID = "subscriberId";


        /**
         * Every field starts null, so isEmpty returns true on the new object.
         */
        public DeviceIdentifiers() {
            imei = null;
            meid = null;
            iccid = null;
            wifiMac = null;
            deviceId = null;
            operatorName = null;
            phoneNumber = null;
            androidId = null;
            advertId = null;
            limitTracking = null;
			subscriberId=null;
        }

        /**
         * deviceId is left null here, so the caller must set it before passing the object to a
         * Hotspot constructor, which throws IllegalStateException when deviceId is null.
         */
        public DeviceIdentifiers(String pImei, String pMeid, String pIccid, String pWifiMac, String pOperatorName, String pPhoneNumber, 
				                    String pAndroidId, String pAdvertId, Boolean pLimitTracking, String pSubscriberId) {
            imei = pImei;
            meid = pMeid;
            iccid = pIccid;
            wifiMac = pWifiMac;
            deviceId = null;
            operatorName = pOperatorName;
            phoneNumber = pPhoneNumber;
            androidId = pAndroidId;
            advertId = pAdvertId;
            limitTracking = pLimitTracking;
			subscriberId = pSubscriberId;
        }

        /**
         * Copies each of the eleven fields one by one; Strings and Boolean are immutable, so later
         * changes to either object do not reach the other.
         */
        public DeviceIdentifiers(DeviceIdentifiers identifiers) {
            imei = identifiers.imei;
            meid = identifiers.meid;
            iccid = identifiers.iccid;
            wifiMac = identifiers.wifiMac;
            deviceId = identifiers.deviceId;
            operatorName = identifiers.operatorName;
            phoneNumber = identifiers.phoneNumber;
            androidId = identifiers.androidId;
            advertId = identifiers.advertId;
            limitTracking = identifiers.limitTracking;
			subscriberId = identifiers.subscriberId;
        }

        /**
         * optString(key, null) gives null for a missing key; toJson drops null fields, since
         * Android's JSONObject.put removes a mapping whose value is null, so a field that was null
         * before serialising comes back null.
         */
        public DeviceIdentifiers(JSONObject identifiers) {
            imei = identifiers.optString(JSON_IMEI, null);
            meid = identifiers.optString(JSON_MEID, null);
            iccid = identifiers.optString(JSON_ICCID, null);
            wifiMac = identifiers.optString(JSON_WIFIMAC, null);
            deviceId = identifiers.optString(JSON_DEVICEID, null);
            operatorName = identifiers.optString(JSON_OPERATORNAME, null);
            phoneNumber = identifiers.optString(JSON_PHONENUMBER, null);
            androidId = identifiers.optString(JSON_ANDROIDID, null);
            advertId = identifiers.optString(JSON_ADVERTID, null);
            // has() is checked first because optBoolean returns false for a missing key, which
            // would lose the difference between "false" and "not known".
            if (identifiers.has(JSON_LIMITEDTRACKING))
                limitTracking = identifiers.optBoolean(JSON_LIMITEDTRACKING);
            else
                limitTracking= null;
			subscriberId = identifiers.optString(JSON_SUBSCRIBERID,null);
        }


        /**
         * True only when all eleven fields are null; an empty string counts as set.
         */
        public boolean isEmpty() {
            if (imei == null && meid == null && iccid == null && wifiMac == null &&  deviceId == null &&
                operatorName == null && phoneNumber == null && androidId == null && advertId == null && limitTracking == null &&
				subscriberId == null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns null instead of a partial object when any put throws, and toJsonString then
         * returns null too.
         */
        public JSONObject toJson() {

            JSONObject identifiersJson = new JSONObject();

            try {
                identifiersJson.put(JSON_IMEI,  imei);
                identifiersJson.put(JSON_MEID,  meid);
                identifiersJson.put(JSON_ICCID, iccid);
                identifiersJson.put(JSON_WIFIMAC, wifiMac);
                identifiersJson.put(JSON_DEVICEID,  deviceId);
                identifiersJson.put(JSON_OPERATORNAME, operatorName);
                identifiersJson.put(JSON_PHONENUMBER,  phoneNumber);
                identifiersJson.put(JSON_ANDROIDID, androidId);
                identifiersJson.put(JSON_ADVERTID,  advertId);
                identifiersJson.put(JSON_LIMITEDTRACKING, limitTracking);
				identifiersJson.put(JSON_SUBSCRIBERID, subscriberId);
            } catch (JSONException ex) {
                hotspotLog(TAG, "Exception converting DeviceIdentifiers to JSON: " + ex.toString());
                return null;
            }
            return identifiersJson;
        }

        /**
         * A null argument gives an all-null object, but text that fails to parse gives null, so
         * callers must handle both results.
         */
        public static DeviceIdentifiers fromJsonString(String identifiers) {

            DeviceIdentifiers   newDeviceIds = null;
            if (identifiers == null) {
                newDeviceIds = new DeviceIdentifiers();
            } else {
                try {
                    JSONObject  idJson = new JSONObject(identifiers);
                    newDeviceIds = new DeviceIdentifiers(idJson);
                } catch (JSONException ex) {
                    hotspotLog(TAG, "Exception parsing JSON string: " + ex.toString());
                }
                catch (Exception ex) {
                    hotspotLog(TAG, "Exception converting from JSON string: " + ex.toString());
                }
            }
            return newDeviceIds;
        }

        public String toJsonString() {
            JSONObject json = toJson();
            if (json == null) {
                return null;
            } else {
                return json.toString();
            }
        }


        /**
         * Prints fields in declaration order with "null" for unset ones, e.g. "{ 123, null, ...
         * }"; it includes phone number and identifiers, so its output carries device data into
         * whatever log it reaches.
         */
        @Override
            public String toString() {
            return "{ " + (imei == null ? "null" : imei) + ", " +
                (meid == null ? "null" : meid) + ", " +
                (iccid == null ? "null" : iccid) + ", " +
                (wifiMac == null ? "null" : wifiMac) + ", " + 
                (deviceId == null ? "null" : deviceId) + ", " +
                (operatorName == null ? "null" : operatorName) + ", " +
                (phoneNumber == null ? "null" : phoneNumber) + ", " + 
                (androidId == null ? "null" : androidId) + ", " +
                (advertId == null ? "null" : advertId) + ", " +
                (limitTracking == null ? "null" : limitTracking) + ", " +
				(subscriberId==null ? "null" : subscriberId) + " }";
            }

        public String imei;
        public String meid;
        public String iccid;
        public String wifiMac;
        public String deviceId;
        public String operatorName;
        public String phoneNumber;
        public String androidId;
        public String advertId;
        public Boolean limitTracking;
		public String subscriberId;
    }

    /**
     * Settings the core reads: maxGreyShade goes to nativeHotspotInit and nativeSetMaxGreyShade,
     * and logUploadMode decides whether uploadLogsToServerIfRequired uploads without being forced.
     */
    public static class CoreConfiguration {

        /**
         * -1 is passed to the library as is when the app supplies no configuration.
         */
        public int maxGreyShade = -1;

        // Log upload server mode
        public int logUploadMode = HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR;

        /**
         * Prints the two fields, e.g. "{ -1, 1 }" for the defaults.
         */
        public String toString() {

            return "{ " + maxGreyShade + ", " + logUploadMode + " }";
        }

    }

//
// Status codes returned by the login/logout/test-network API functions.
//
    public static final int DS_CONNECT_LOGIN_FAILED             = 100;
    /**
     * Codes 102 to 105 all lead hotspotLogin to broadcast LOGIN_NO_ACCOUNT, so receivers cannot
     * tell which credential part is missing.
     */
    public static final int DS_CONNECT_NO_CREDENTIALS           = 102;
    public static final int DS_CONNECT_NEED_USERNAME            = 103;
    public static final int DS_CONNECT_NEED_PASSWORD            = 104;
    public static final int DS_CONNECT_NEED_BOTH                = 105;
    public static final int DS_CONNECT_NEED_TC_ACCEPT           = 106;
    public static final int DS_CONNECT_BLACKLISTED              = 107;

    /**
     * Success codes are built from DS_CONNECT_OK: 51 OK with notice, 52 OK with no login needed,
     * 53 that with a notice, 54 notice only. hotspotLogin processes notifications for 51, 53 and
     * 54.
     */
    public static final int DS_CONNECT_OK               = 50;
	public static final int DS_CONNECT_OK_NOTICE = Hotspot.DS_CONNECT_OK + 1;
	public static final int DS_CONNECT_OK_NO_LOGIN = Hotspot.DS_CONNECT_OK + 2;
	public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = Hotspot.DS_CONNECT_OK + 3;
	
	public static final int DS_CONNECT_NOTICE = Hotspot.DS_CONNECT_OK + 4;
	
    /**
     * Returned by nativeHotspotTestNetwork and nativeHotspotAggregateReport; 11 means alive with
     * notifications pending, and both callers then run processNotifications.
     */
    public static final int DS_CONNECT_ALIVE            = 10;
	public static final int DS_CONNECT_ALIVE_NOTICE = 11;

	public static final int DS_CONNECT_NOT_ALIVE                = 20;

    public static final int DS_CONNECT_ERROR                    = 255;
	/**
	 * Registration codes; only 150 and 151 map to named states in hotspotRegister and
	 * hotspotSetRegistration, and 152, 153 and 154 all map to REGISTRATION_UNKNOWN.
	 */
	public static final int DS_CONNECT_REG_COMPLETE    = 150;
	public static final int DS_CONNECT_REG_PENDING     = 151;
    public static final int DS_CONNECT_REG_UNKNOWN     = 153;
	public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
	public static final int DS_CONNECT_REG_ERROR  = 152;

// Notification flags returned by the library
    private static final int DS_CONNECT_N_ERROR                  = -1; /* Error */
    /**
     * Bits of the mask from nativeHotspotNotifications, tested one by one; e.g. 68 = 64 | 4 means
     * both a config update and a message are pending. -1 is checked before any bit test.
     */
    private static final int DS_CONNECT_N_REGISTER               = 1; /* Re-registration is requested. */
    private static final int DS_CONNECT_N_MESSAGE                = 4; /* Hotspot message is pending. */
    private static final int DS_CONNECT_N_SOFTWARE               = 8; /* Software update is pending. */
    private static final int DS_CONNECT_N_CORE_LOG               = 32; /* Notification to send logs to server */
    private static final int DS_CONNECT_N_CONFIG                 = 64; /* Configuration update is pending */
    private static final int DS_CONNECT_N_LOCAL_TEMPLATES        = 2048; /* Notification to fetch local templates */

    /**
     * Copied from the constructor's DeviceIdentifiers and returned by the static deviceId();
     * shared by all instances.
     */
    private static String deviceId;
    private static String wifiMac;

    /**
     * Values for CoreConfiguration.logUploadMode; with ALWAYS, every successful login uploads logs
     * even when the preference flag is false.
     */
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
    public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;
    
    /**
     * Name of the private SharedPreferences file that holds all SETTINGS_* keys below.
     */
    public static final String SETTINGS_BUNDLE          = "hotspot";

    public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";

// Registration status
    public static final String SETTINGS_REGISTRATION_STATUS     = "registration-status";

// Saved state for the core library
    public static final String SETTINGS_LIBRARY_STATE           = "library-state";

// Easywifi enabled
    public static final String SETTINGS_EASYWIFI_ENABLED        = "easywifi-enabled";

// Sim lock carrier codes
    public static final String SETTINGS_SIM_LOCK_CARRIER_CODES  = "sim-lock-carrier-codes";

// Device has been signed up
    public static final String SETTINGS_SIGNUP_COMPLETE         = "signup-complete";

// Logs must be uploaded to the server
    public static final String SETTINGS_UPLOAD_LOGS_SERVER      = "upload-logs-server";

    /**
     * Set only after ReLinker loads the library, so a failed load is retried on the next
     * loadNativeLibrary call; hotspotVersion checks it before calling native code.
     */
    private static boolean sLibraryLoaded = false;

//
// Serializes calls into the native library.
//
    private static final Object syncObj = new Object();

    /**
     * Passes noRegister = true, which the main constructor turns into mDoNotRegister = false, so
     * re-register notices are broadcast.
     */
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIds, CoreConfiguration coreConfig, String serverUrl,
                   boolean loggingEnabled) {
        this(context, license, deviceIds, coreConfig, serverUrl, loggingEnabled, true, 0, null);
    }

	
    /**
     * Logging off, core log level 0 and no core log file.
     */
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIds, CoreConfiguration coreConfig, String serverUrl) {
        this(context, license, deviceIds, coreConfig, serverUrl, false);
    }

    /**
     * Like the six-argument form but with a chosen core log level and file.
     */
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIds, CoreConfiguration coreConfig, String serverUrl,
                   boolean loggingEnabled, int coreLogLevel, String coreLogFile) {
        this(context, license, deviceIds, coreConfig, serverUrl, loggingEnabled, true, coreLogLevel, coreLogFile);
    }

    /**
     * Builds "simName/networkName [simCode/networkCode]" from TelephonyManager; e.g. a SIM and
     * network of the same operator give "Op/Op [31026/31026]". A missing service or any exception
     * gives the fixed "unknown/unknown [0/0]".
     */
    public String getNetworkOperatorName(Context ctx)
    {
        String operatorName;

        try {
            TelephonyManager telephonyManager = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null){
		        operatorName = String.format("%s/%s [%s/%s]", telephonyManager.getSimOperatorName(), telephonyManager.getNetworkOperatorName(), telephonyManager.getSimOperator(), telephonyManager.getNetworkOperator());
            }else {
                operatorName = "unknown/unknown [0/0]";
            }
        } catch (Exception e) {
            operatorName = "unknown/unknown [0/0]";
        }
        hotspotLog(TAG, "operator name = " + operatorName);
        return operatorName;
}
    
//
// Constructor for the Hotspot object.
//
    public Hotspot(Context context, String license, DeviceIdentifiers deviceIds, CoreConfiguration coreConfig, String serverUrl,
            boolean loggingEnabled, boolean noRegister, int coreLogLevel, String coreLogFile) {

        // Loaded first because every nativeHotspot* call below needs the library; a failed load is
        // only logged, and the later native call then throws.
        loadNativeLibrary(context);

        // Stored before any broadcast or preference read, since processNotifications and the
        // static helpers use sContext rather than the argument.
        sContext = context;

        // mDoNotRegister becomes the inverse of noRegister: noRegister = true gives mDoNotRegister
        // = false.
        doNotAutoRegister(!noRegister);

// Use the supplied core configuration, if any
        if (coreConfig != null)
            mCoreConfiguration = coreConfig;

//
// Read logging configuration.
//
        if ( sLoggingEnabled == null )
            sLoggingEnabled = context.getResources().getBoolean(R.bool.ds_logging);

        // Checked before anything else depends on the identifier; a null deviceIds makes this line
        // throw NullPointerException instead.
        if (deviceIds.deviceId == null) {
            throw new IllegalStateException("Cannot proceed: no deviceId");
        }

        deviceId = deviceIds.deviceId;

        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

        // The string persisted by hotspotSetRegistration is mapped back to its code: "pending" to
        // 151, "complete" to 150, and anything else, including a missing key, to 153.
        String registrationStatus = settings.getString(SETTINGS_REGISTRATION_STATUS, REGISTRATION_UNKNOWN);
        int returnStatus;
        if (registrationStatus.equals(REGISTRATION_PENDING))
            returnStatus = DS_CONNECT_REG_PENDING;
        else if (registrationStatus.equals(REGISTRATION_COMPLETE))
            returnStatus = DS_CONNECT_REG_COMPLETE;
        else
            returnStatus = DS_CONNECT_REG_UNKNOWN;

		// Fill in the operator name from the telephony service when none was supplied
        if (deviceIds.operatorName == null || deviceIds.operatorName.length() == 0) {
          	// Writes into the caller's DeviceIdentifiers object, so the caller sees the filled-in
          	// name after the constructor returns.
          	deviceIds.operatorName = getNetworkOperatorName(context);
        	hotspotLog(TAG, "Added operator name: " + deviceIds.operatorName);
        }        

        // The Boolean becomes "true", "false" or null so it fits the String[] of values.
        String limitedTracking = null;
        if (deviceIds.limitTracking == null)
            limitedTracking = null;
        else
            limitedTracking = (deviceIds.limitTracking.booleanValue() ? "true" : "false");
        
        // Passed as e.g. "en_US", or null if no default locale exists.
        Locale currentLocale = Locale.getDefault();

        // Keys and values pair by index, so both arrays must keep the same length (nine) and
        // order; any value may be null. deviceId and subscriberId go as separate arguments, and
        // phoneNumber is not passed.
        String[] deviceIdentifierKeys = { "model",    "carrier",            "mac",       "meid",       "imei",       "iccid",       "android_id",         "advert_id", "limit_ad_track" };
        String[] deviceIdentifierValues = { Build.MODEL, deviceIds.operatorName, deviceIds.wifiMac, deviceIds.meid, deviceIds.imei, deviceIds.iccid, deviceIds.androidId, deviceIds.advertId, limitedTracking};

        // libraryState is the string hotspotSaveState stored on an earlier run, and it is null on
        // the first run. The files path is the app-private stream path named "ixvirio".
        nativeHandle = nativeHotspotInit(license,
                                         context.getFileStreamPath("ixvirio").toString(),
                                         deviceId,
                                         returnStatus,
                                         deviceIdentifierKeys,
                                         deviceIdentifierValues,
                                         context,
                                         currentLocale != null ? currentLocale.toString() : null,
                                         settings.getString(SETTINGS_LIBRARY_STATE, null),
                                         mCoreConfiguration.maxGreyShade,
                                         serverUrl, 
										 loggingEnabled,
                                         coreLogLevel,
                                         coreLogFile,
										 deviceIds.subscriberId);

        hotspotLog(TAG,
            "deviceId: " + deviceId + ", nativeHandle: " + nativeHandle);

        // A zero handle means init failed; throwing keeps an instance from existing whose calls
        // would all pass handle 0.
        if (nativeHandle == 0) {
            throw new IllegalStateException("nativeHotspotInit: no handle returned");
        }
      
        // The fixed fallback string is used only when CoreUtils returns no default user agent.
        if (Hotspot.USER_AGENT == null) {
            USER_AGENT = CoreUtils.getDefaultUserAgentString(context);
            if (USER_AGENT == null) {
                USER_AGENT = "Mozilla/5.0 (Linux; Android; Generic) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 " +
                    "Chrome/33.0.0.0 Mobile Safari/537.36 " +
                    "tmobile_wispr1";
            }
        } 
        hotspotLog(TAG, Log.INFO, "user agent set to: " + Hotspot.USER_AGENT );

    }

    /**
     * Instance field initializers run before the constructor body, so the defaults exist here even
     * though the declaration comes after the constructor; a non-null coreConfig then replaces
     * them.
     */
    private CoreConfiguration mCoreConfiguration = new CoreConfiguration();

    // Poll the library for pending notifications and act on them.
    private void processNotifications() {
        // Callers run this while holding syncObj (the login thread, the test-network thread and
        // hotspotAggregateReport), so the notification reads below do not interleave with other
        // library calls.
        int status = nativeHotspotNotifications(nativeHandle);

        hotspotLog(TAG, "processNotifications = " + status);
        
        // -1 has every bit set, so returning here stops it from firing every branch below.
        if (status == DS_CONNECT_N_ERROR)
            return;

        // Broadcasts only a request; the registration itself is left to whoever receives
        // ACTION_SERVER_REGISTER_NOTIFY.
        if ((status & DS_CONNECT_N_REGISTER) != 0 && mDoNotRegister != true) {
            hotspotLog(TAG, "Re-registering device");

            Intent  intent = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
            // setPackage plus LocalBroadcastManager keeps these intents inside this app's process.
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
        }
//
// See if a Hotspot message is pending. If it is have the app display it to the user.
//
        if ((status & DS_CONNECT_N_MESSAGE) != 0) {
            hotspotLog(TAG, "Message is pending");
            // Either value may be null, and a null one is left out of the intent, so receivers
            // must handle a message with only a url, only text, or neither.
            String url = nativeHotspotMessageURL(nativeHandle);
            String msg = nativeHotspotMessage(nativeHandle);
            Intent  intent = new Intent(ACTION_MESSAGE);
            if (url != null)
                intent.putExtra("url", url);
            if (msg != null)
                intent.putExtra("text", msg);
            intent.setPackage(sContext.getPackageName());
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
        }

//
// See if logs need to send to server
//
        if ((status & DS_CONNECT_N_CORE_LOG) != 0) {
            hotspotLog(TAG, "Notification to send logs to server is pending");
            // forced = true uploads even when the preference flag is false and the mode is
            // ON_CLIENT_ERROR.
            uploadLogsToServerIfRequired(true);
        }
      
//
// See if a configuration update is pending
//
        if ((status & DS_CONNECT_N_CONFIG) != 0) {
            hotspotLog(TAG, "Configuration update pending");

//
// set the config back to the core
//
            doConfigUpdate(mCoreConfiguration);
                
            hotspotLog(TAG, "Configuration update done");
        }

//
// Update wispr templates for local mode
//
        if ((status & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
            // The boolean result is ignored, so a failed template update is not reported.
            nativeHotspotUpdateTemplates(nativeHandle);
        }

//
// See if a software update is pending. If it is have the app handle it.
//
        if ((status & DS_CONNECT_N_SOFTWARE) != 0) {
//
// Use the cached update URL if there is one
//

            SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            // A cached URL is reused, so once a non-null URL is stored the library is not asked
            // again until the key is removed.
            String url = settings.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);
//
// If there is no URL fetch from the server
//
            if (url == null) {
                // May return null; putString with null removes the key, so a null result leaves
                // nothing cached and the next notification asks the library again.
                url = nativeHotspotSoftwareUpdateURL(nativeHandle);

//
// Update the local URL cache.
//
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(SETTINGS_SOFTWARE_UPDATE_URL, url);
                editor.commit();
            }
            
            // No broadcast is sent without a URL; receivers get the update URL in the "url" extra.
            if (url != null) {
                Intent  intent = new Intent(ACTION_SOFTWARE_UPDATE);
                intent.putExtra("url", url);
                intent.setPackage(sContext.getPackageName());
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
            } else {
                hotspotLog(TAG, "No update URL found");
            }
        }
    }

//
// Reload the HotspotPolicy class.

    public void reloadHotspotPolicy(CoreConfiguration coreConfig) {

        // A null argument leaves both the stored configuration and the library unchanged.
        if ( coreConfig!= null ) {

            mCoreConfiguration = coreConfig;
            // Only maxGreyShade is pushed to the library here; the new logUploadMode takes effect
            // on the next uploadLogsToServerIfRequired call.
            hotspotSetMaxGreyShade(coreConfig.maxGreyShade);
        }
    }
    
    /**
     * Set by doConfigUpdate when the library rejects an update.
     */
    private AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);

    /**
     * Retry the configuration update if the previous one failed
     */
    private Boolean doConfigUpdateOnFailure(CoreConfiguration coreConfig) {
        if (mConfigUpdateFailed.compareAndSet(true, false) == true)
            return doConfigUpdate(coreConfig);
        return true;
    }
    
    /**
     * Update the device with the new configuration
     */
    public Boolean doConfigUpdate(CoreConfiguration coreConfig) {

        // Holds syncObj itself because it is public and may be called without the lock, not only
        // from processNotifications.
        synchronized (syncObj) {
            hotspotLog(TAG, "doConfigUpdate called");
            if (coreConfig != null) {

                mCoreConfiguration = coreConfig;

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(sContext);

                // Do the config-update to the core
                int ret = nativeHotspotConfigUpdate(nativeHandle);
                // A negative result returns false before the broadcast, so ACTION_CONFIG_UPDATE
                // means the library accepted the update; the new configuration object is stored
                // either way.
                if (ret < 0) {
                    hotspotLog(TAG, "doConfigUpdate failed");
                    mConfigUpdateFailed.set(true);
                    return false;
                }

                // Inform the context that config-update is done
                Intent intent = new Intent(ACTION_CONFIG_UPDATE);
                intent.setPackage(sContext.getPackageName());
                manager.sendBroadcast(intent);
            }
        }

        // Also true for a null argument, where nothing was sent to the library.
        return true;
    }

    /**
     * Exposes the monitor so other classes can run their own sequences of library calls without
     * interleaving with the calls here.
     */
    public static Object syncObject() {
        return syncObj;
    }

    public static String userAgent() {
        return USER_AGENT;
    }

    /**
     * Save the library's persistent state to the shared preferences
     */
    public void hotspotSaveState() {
        // The string read here is what the next constructor passes back to nativeHotspotInit from
        // SETTINGS_LIBRARY_STATE; commit writes it synchronously before returning.
        String state = nativeHotspotGetLibraryState(nativeHandle);

        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(SETTINGS_LIBRARY_STATE, state);
        edit.commit();
    }

    /**
     * Callers must hold syncObj or be inside code that does: processNotifications,
     * hotspotUploadLogs and the login thread all call this with the lock held.
     */
    void uploadLogsToServerIfRequired(boolean forced) {

        // Any one of the three is enough: e.g. forced false, no pending flag, and mode ALWAYS
        // still uploads.
        boolean uploadRequired = forced || requireUploadLogToServer(sContext) ||
               mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS;

        if (uploadRequired) {
            // 0 means success: the library's logs are cleared and the pending flag reset; on
            // failure both are kept, so a flag set earlier makes the next call retry.
            if (nativeHotspotLogUpload(nativeHandle) == 0) {
                nativeHotspotLogClear(nativeHandle);
                setRequireUploadLogToServer(sContext, false);
            } else {
                hotspotLog(TAG, "upload logs to server failure");
            }
        }
    }

    /**
     * Action name with no sender among the methods here.
     */
    static public final String ACTION_SIGNUP_COMPLETE = "com.ixvirio.hotspot.SIGNUP_COMPLETE";

    private void doNotAutoRegister(boolean doNotAutoRegister) {
        mDoNotRegister = doNotAutoRegister;        
    }

    /**
     * Returns at once; the caller learns the outcome only from the LOGIN_* broadcasts, which
     * always end with exactly one result intent.
     */
    public void hotspotLogin(final SSID ssid, final String bssid) {

        new java.lang.Thread() {        
            public void run() {
                Intent intent = null;
                try {
                    // syncObj is held across the whole native login, so other locked library calls
                    // wait until it returns.
                    synchronized (syncObj) {

                        intent = new Intent(LOGIN_STARTED);
                        intent.putExtra("ssid", ssid.getHexSsid());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                        hotspotLog(TAG, "Calling login for SSID: " + ssid.toString() + " BSSID: " + bssid);

                        // The SSID goes in as raw bytes, not the printable string, so non-UTF-8
                        // names reach the library unchanged.
                        int loginStatus = nativeHotspotLogin(nativeHandle, ssid.getBytes(), bssid);

                        hotspotLog(TAG, Log.INFO, "Login attempt finished: return code = " + loginStatus + ", sequence = " + Hotspot.this.nativeHotspotGetSequence(nativeHandle));
                        // Codes 51, 54 and 53 carry pending notices. 54 has no case in the switch
                        // below, so after its notices are processed it reaches default and is
                        // broadcast as LOGIN_FAILED.
                        if (loginStatus == Hotspot.DS_CONNECT_OK_NOTICE || loginStatus == Hotspot.DS_CONNECT_NOTICE || loginStatus == Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE) {   
                            processNotifications();
                        }

                        // Both success groups (50/51 and 52/53) may upload logs, but only when the
                        // preference flag or mode ALWAYS asks for it.
                        switch (loginStatus) {
                        case  Hotspot.DS_CONNECT_OK:
                        case  Hotspot.DS_CONNECT_OK_NOTICE:
                            uploadLogsToServerIfRequired(false);
                            intent = new Intent(LOGIN_SUCCESSFUL);
                            break;
                        case Hotspot.DS_CONNECT_OK_NO_LOGIN:
                        case Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE:
                            uploadLogsToServerIfRequired(false);
                            intent = new Intent(LOGIN_NONE_REQUIRED);
                            break;
                        case Hotspot.DS_CONNECT_NO_CREDENTIALS:
                        case Hotspot.DS_CONNECT_NEED_USERNAME:
                        case Hotspot.DS_CONNECT_NEED_PASSWORD:
                        case Hotspot.DS_CONNECT_NEED_BOTH:
                            intent = new Intent(LOGIN_NO_ACCOUNT);
                            break;
                        case Hotspot.DS_CONNECT_BLACKLISTED:
                            hotspotLog(TAG, "server blacklisted network "
                                + String.valueOf(ssid));
                            intent = new Intent(LOGIN_FAILED);
                            intent.putExtra("blacklisted", 
                                true);
                            break;
                        case Hotspot.DS_CONNECT_NEED_TC_ACCEPT :
                            intent = new Intent(LOGIN_NEED_TC_ACCEPT); 
                            break;
                        // Any other code, e.g. 100 or 255, is a plain LOGIN_FAILED without the
                        // "blacklisted" extra.
                        default:
                            intent = new Intent(LOGIN_FAILED);
                        }

                    }

                } catch (Throwable e) {
                    // A throw from the native call or notification handling still ends in a
                    // LOGIN_FAILED broadcast, built in the finally block.
                    hotspotLog(TAG, "Throwable in hotspotLogin: " + e.toString());
                    intent = new Intent(LOGIN_FAILED);
                } finally {

                    // The result intent gets the same ssid and bssid extras as LOGIN_STARTED, so
                    // receivers can pair the two broadcasts.
                    if (intent != null) {
                        intent.putExtra("ssid", ssid.getHexSsid());
                        intent.putExtra("bssid", bssid);
                        intent.setPackage(sContext.getPackageName());
                        hotspotLog(TAG, "login intent broadcast = " + intent);
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    }
                }
            }
        }.start();
    } 

//
    // Push the device properties to the server by re-running device registration
//
    public void updateDeviceProperties()
    {
        // Runs the native registration with reset = false on a new thread and reports through
        // broadcasts; the method returns before the result is known.
        java.lang.Thread t = new java.lang.Thread() {


                public void run() {
                    synchronized (syncObj) {
                        Intent  intent;

                        hotspotLog(TAG, Log.INFO, "updateDeviceProperties - attempting update");

                        int status = nativeHotspotRegisterDevice(nativeHandle, false);

                        // A still-pending registration is reported as ACTION_REGISTRATION_CHANGE
                        // rather than a property update, so receivers of
                        // ACTION_DEVICE_PROPERTIES_UPDATE get nothing in that case.
                        switch (status) {
                        case Hotspot.DS_CONNECT_REG_COMPLETE:
                            hotspotLog(TAG, Log.INFO, "updateDeviceProperties - successful update");
                            intent = new Intent(Hotspot.ACTION_DEVICE_PROPERTIES_UPDATE);
                            intent.putExtra(Hotspot.EXTRA_SUCCESS, true);
                            break;

                        case Hotspot.DS_CONNECT_REG_PENDING:
                            hotspotLog(TAG, Log.INFO, "updateDeviceProperties - device reg still pending" );
                            intent = new Intent(Hotspot.ACTION_REGISTRATION_CHANGE);
                            intent.putExtra(Hotspot.EXTRA_REGISTRATION_STATE, REGISTRATION_PENDING);

                            break;
                        // Any other code, e.g. 152 or 153, reports a failed property update with
                        // EXTRA_SUCCESS = false.
                        default:
                            hotspotLog(TAG, Log.WARN, "updateDeviceProperties - Expected reg complete but got registration status of " + status);
                            intent = new Intent(Hotspot.ACTION_DEVICE_PROPERTIES_UPDATE);
                            intent.putExtra(Hotspot.EXTRA_SUCCESS, false);
                            break;
                        }
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    }
                }
            };
        
        t.start();

    }

    //
    // Register or re-register the device with the server on a background thread.

    public void hotspotRegister(final int reg_status) {
        // Runs on a new thread under syncObj; the method returns before registration finishes.
        java.lang.Thread t = new java.lang.Thread() {
                
                @Override
                public void run() {
                    synchronized (syncObj) {
                            
                        hotspotLog(TAG, "hotspotRegister: state = " + reg_status);
                        int state;
                        
                        // Only a pending status registers without reset; any other value,
                        // including 150 and 153, calls the library with reset = true.
                        if (reg_status != DS_CONNECT_REG_PENDING) {
                            hotspotLog(TAG, "hotspotRegister: re-registering device");
                            state = nativeHotspotRegisterDevice(nativeHandle, true);
                        } else {
                            hotspotLog(TAG, "hotspotRegister: registering device");
                            state = nativeHotspotRegisterDevice(nativeHandle, false);
                        }
                        
                        hotspotLog(TAG, "hotspotRegister: new state = " + state);
                        // notify it completed.
                        Intent  intent = new Intent(ACTION_REGISTRATION_CHANGE);
                        // The new state is only broadcast here, not written to
                        // SETTINGS_REGISTRATION_STATUS; hotspotSetRegistration must be called for
                        // it to survive a restart.
                        switch (state) {
                        case DS_CONNECT_REG_COMPLETE:
                            intent.putExtra(EXTRA_REGISTRATION_STATE, REGISTRATION_COMPLETE);
                            break;
                        case DS_CONNECT_REG_PENDING:
                            intent.putExtra(EXTRA_REGISTRATION_STATE, REGISTRATION_PENDING);
                            break;
                        default:
                            intent.putExtra(EXTRA_REGISTRATION_STATE, REGISTRATION_UNKNOWN);
                            break;
                        }
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                    }
                } 
            };
        
        t.start();  
    }

    /**
     * Static, so it returns the identifier of the last constructed instance, or null if none was
     * built.
     */
    static public String deviceId() {
        return deviceId;
    }

    public void hotspotLogin(WifiInfo wifiInfo) {
        SSID    ssid = new SSID(wifiInfo);
        // The BSSID is normalised with CoreUtils.stripBssid before use; a null BSSID from WifiInfo
        // reaches stripBssid unchecked here, unlike in hotspotTestNetwork.
        String  bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());
        Hotspot.hotspotLog(TAG, "SSID=<" + ssid.getHexSsid() + ">");
        hotspotLogin(ssid, bssid);
    }
    
    /**
     * SSID and BSSID are read on the caller's thread, so they describe the connection at the time
     * of the call, not when the thread runs.
     */
    public void hotspotLogout(WifiInfo wifiInfo) {

        final SSID ssid = new SSID(wifiInfo);
        final String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

        java.lang.Thread lrt = new java.lang.Thread() {

                public void run() {
                    // The whole logout, including both broadcasts, runs under syncObj on the new
                    // thread.
                    synchronized (syncObj) {
                        Intent intent = null;
                        try {
                            intent = new Intent(LOGOUT_STARTED);
                            intent.putExtra("ssid", ssid.getHexSsid());
                            intent.putExtra("bssid", bssid);
                            intent.setPackage(sContext.getPackageName());
                            LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                            hotspotLog(TAG, "Calling logout");
                            // Reuses the LOGOUT_STARTED intent and only changes its action, so the
                            // result carries the same ssid and bssid extras; 0 means success.
                            if (nativeHotspotLogout(nativeHandle) == 0)
                                intent.setAction(LOGOUT_SUCCESSFUL);
                            else 
                                intent.setAction(LOGOUT_FAILED);
                        } catch (Throwable e) {
                            hotspotLog(TAG, "Throwable in hotspotLogout thread: " + e.toString());
                            // The replacement intent has no ssid or bssid extras, so a failure
                            // after an exception arrives without them.
                            intent = new Intent(LOGOUT_FAILED);
                        } finally {
                            if (intent != null) {
                                intent.setPackage(sContext.getPackageName());
                                LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                            }
                        }
                    }
                }
            };
        
        lrt.start();
    }

    /**
     * Check if we have an established session (can do explicit logout).
     */
    public boolean hotspotCanLogout() {
        synchronized (syncObj) {
            return nativeHotspotCanLogout(nativeHandle);
        }
    }

    public boolean hotspotConnectivityExists() {
        synchronized (syncObj) {
            // The probe domain comes from app resources, so each build of the app sets which host
            // is tried.
            String reachabilityDomain = sContext.getString(R.string.ds_reachability_domain);
            if (reachabilityDomain == null)
                return false;
            return nativeHotspotConnectivityExists(nativeHandle, reachabilityDomain);
        }
    }

    /**
     * Not locked, unlike most wrappers here.
     */
    public String  hotspotUuid() {
        return nativeHotspotUuid(nativeHandle);
    }

    /**
     * Force a log upload to the server.
     */
    public void hotspotUploadLogs() {

        // Forces an upload and, on success, clears the library's logs and the preference flag.
        synchronized (syncObj) {
            uploadLogsToServerIfRequired(true);
        }
    }

    /**
     * Takes the Base64 key string from the library, decodes it to bytes, RSA-encrypts them with
     * the public key read from the PUBLIC_KEY_NAME asset, and Base64-encodes the result. Any
     * exception in the encrypt step gives null.
     */
    public String hotspotKeyStr() {
        
        // The decode runs outside the try, so a null string from the library throws out of this
        // method instead of returning null.
        byte[] decodedKeyStr=Base64.decode(
                nativeHotspotKeyStr(nativeHandle).getBytes(), 
                Base64.DEFAULT);
        
        String encodedKeyStr=null;
        
        try {
            
            encodedKeyStr = Base64.encodeToString(
                Crypto.RSAEncrypt(decodedKeyStr,
                Crypto.readPublicKey("RSA", sContext.getResources().getAssets().open(PUBLIC_KEY_NAME))),
                Base64.DEFAULT);

        } catch (Exception ex) {
            hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
        }
        
        return encodedKeyStr;
    }

    public String  hotspotHotspotMessage() {
    	synchronized (syncObj) {
        return nativeHotspotHotspotMessage(nativeHandle);
    	}
    }

    /**
     * Static and needs no handle; returns null when the library is not loaded or the call throws.
     */
    public static String  hotspotVersion() {
        try {
            if (sLibraryLoaded == true)
                return nativeHotspotVersion();
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Logging counts as off until the constructor or setLoggingEnabled sets the flag.
     */
    public static boolean   getLoggingEnabled()  { return sLoggingEnabled == null ? false : sLoggingEnabled.booleanValue(); }
    /**
     * Null means not yet set; the constructor then reads R.bool.ds_logging, while a value set
     * earlier by setLoggingEnabled is kept.
     */
    private static Boolean sLoggingEnabled = null;
    private native static String nativeHotspotVersion();

    /**
     * Loads the library first so the later native log calls from hotspotLog can be resolved.
     */
    public static void      setLoggingEnabled(Context ctx, boolean loggingEnabled) { 
        loadNativeLibrary(ctx);
        sLoggingEnabled = new Boolean(loggingEnabled);
    }
    private native static String nativeHotspotWPAPSK(String ssid, String pass);

    /**
     * Puts the file in the app's external files directory with ".txt" appended, e.g. fileName
     * "core" gives "<externalFilesDir>/core.txt". Nothing is set when ctx is null or the external
     * directory is unavailable.
     */
    public static void      hotspotSetLogFileName(Context ctx, String fileName) {
        loadNativeLibrary(ctx);
        if (ctx != null) {
            File filesDir = ctx.getExternalFilesDir(null);
            if (filesDir != null) {
                fileName = String.format("%s%s%s.txt", filesDir.getAbsolutePath(), File.separator, fileName);
                nativeHotspotSetLogFileName(fileName);
                hotspotLog(TAG, "Set logfile to: " + fileName);
            } else {
                hotspotLog(TAG, "Failed to set logfile name: " + fileName);
            }
        }
    }

/**
     * Return the registration url
     * @return url
     */
    public String hotspotRegUrl() {
    	// Held under syncObj like the other session reads, so it cannot run during a login.
    	synchronized (syncObj) {
        return nativeHotspotRegUrl(nativeHandle);
    	}
    }
    
    /**
     * Get the signature used in login/logout requests
     * @return string
     */
    public String hotspotGetSig() {
    	// Read under syncObj because login and logout requests use the same signature state.
    	synchronized (syncObj) {
        return nativeHotspotGetSig(nativeHandle);
    	}
    }


    /**
     * Return the sequence value used in login/logout requests
     * @return long
     */
    public long hotspotGetSequence() {
        // Not locked; the login thread reads the same value right after its native call.
        return nativeHotspotGetSequence(nativeHandle);
    }
    
    
    public String hotspotGetUserAgent() {
        return Hotspot.USER_AGENT;
    }


    /**
     * enable locally the easywifi network
     */
    public void hotspotEasywifiNetworkEnableLocally() {
        // Uses the shared sContext, so an instance must have been constructed first.
        hotspotEasywifiNetworkEnableLocally(sContext);
    }

    /**
     * Writes only the local preference flag; the library is not told.
     */
    public static void hotspotEasywifiNetworkEnableLocally(Context ctx) {

        // The flag is stored with commit, so it is on disk before the method returns.
        SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
        edit.commit();
    }

    
    /**
     * enable the easywifi network
     */
    public boolean hotspotEasywifiNetworkEnable(int timeout, boolean enable) {
        boolean ret;
        synchronized (syncObj) {
            // Only the native call is locked; the local flag is written after the lock is
            // released.
            ret = nativeHotspotEasywifiNetworkEnable(nativeHandle, timeout, enable);
        }
        // The local flag is set only when the library reports success, whichever way the enable
        // argument pointed.
        if (ret)
            hotspotEasywifiNetworkEnableLocally();
        return ret;
    }

    /**
     * Disable locally the easywifi network.
     */
    public void hotspotEasywifiNetworkDisable() {
        // Local only, unlike the enable path; the library is not called.
        hotspotEasywifiNetworkDisable(sContext);
    }

    /**
     * Clears the same preference flag that hotspotEasywifiNetworkEnableLocally sets.
     */
    public static void hotspotEasywifiNetworkDisable(Context ctx) {

        SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
        edit.commit();
    }

    /**
     * Check if the easywifi network is enabled
     */
    public boolean hotspotEasywifiNetworkIsEnabled() {
        return hotspotEasywifiNetworkIsEnabled(sContext);
    }

    /**
     * Reports the last locally stored flag, false when never set, not the library's own state.
     */
    public static boolean hotspotEasywifiNetworkIsEnabled(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return settings.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
    }

    /**
     * The three community-message calls return the library's boolean as is.
     */
    public boolean hotspotCommunityMessageEnable() {
        synchronized (syncObj) {
            return nativeHotspotCommunityMessageEnable(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageDisable() {
        synchronized (syncObj) {
            return nativeHotspotCommunityMessageDisable(nativeHandle);
        }
    }

    public boolean hotspotCommunityMessageIsEnabled() {
        synchronized (syncObj) {
            return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
        }
    }

    /**
     * Runs under syncObj; the library gives no result.
     */
    public void hotspotLocationLogUpload() {
        synchronized (syncObj) {
            nativeHotspotLocationLogUpload(nativeHandle);
        }
    }

    /**
     * A null SSID is passed as a null byte array; an empty SSID is passed as an empty array,
     * unlike in hotspotLocationUpdate.
     */
    public boolean hotspotLocationAPUpdate(double latitude, double longitude,
                                           double accuracy, float speed, int rssi,
                                           boolean secure, SSID ssid, String source) {
        boolean ret;

        synchronized (syncObj) {
            byte[] bytes = null;

            if (ssid != null)
                bytes = ssid.getBytes();
            
            // The source string is sent where the native declaration names its parameter logName.
            ret = nativeHotspotLocationAPUpdate(nativeHandle, latitude, longitude, accuracy, speed, rssi,
                                                secure, bytes, source);
        }
        return ret;
    }

    /**
     * The provider string, e.g. from a location fix, goes to the library unchanged.
     */
    public void hotspotLocationUpdate(double latitude, double longitude,
                                      double accuracy, float speed, String provider,
                                      SSID ssid, String source) {
        synchronized (syncObj) {
            byte[] bytes = null;

            if (ssid != null) {
                bytes = ssid.getBytes();

                // An SSID with zero bytes is sent as the ASCII bytes of "empty", so the library
                // never sees an empty array from this method; a null SSID still goes as null.
                if (bytes.length == 0)
                    bytes = "empty".getBytes();
            }

            nativeHotspotLocationUpdate(nativeHandle, latitude, longitude, accuracy, speed, provider,
                                        bytes, source);
        }
    }


    //
    // Check whether an account exists for the given credentials.

    public int hotspotAccountExists(String username, String password) {
        // Returns the library's status code as is; callers compare it with the DS_CONNECT_* codes.
        synchronized (syncObj) {
            return nativeHotspotAccountExists(nativeHandle, username, password);
        }
    }

    //
    // Add this device to the account.

    public boolean  hotspotAccountAddDevice() {
        // Links this device to the account the library already holds.
        synchronized (syncObj) {
            return nativeHotspotAccountAddDevice(nativeHandle);
        }
    }

    /**
     * Create an account with the given email/username and password.
     */
    public int  hotspotAccountCreate(String username, String password, boolean optIn) {
        // optIn is passed to the library unchanged; the int result is the library's status code.
        synchronized (syncObj) {
            return nativeHotspotAccountCreate(nativeHandle, username, password, optIn);
        }
    }

    /**
     * The timeout is passed to the library unchanged.
     */
    public int  hotspotAccountEdit(int timeout) {
        synchronized (syncObj) {
            return nativeHotspotAccountEdit(nativeHandle, timeout);
        }
    }

    /**
     * Returns the started thread so the caller can join it or check whether it is still running.
     */
    public java.lang.Thread hotspotTestNetwork(Context ctx) {
    	hotspotLog(TAG,"testNetwork (this:"+this+") (nativeHandle:"+nativeHandle+")");
        
        // The connection info is read on the caller's thread, so the test describes the network
        // joined at the time of the call.
        WifiManager mgr = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = mgr.getConnectionInfo();
        final SSID ssid = new SSID(wifiInfo);
        // A null BSSID stays null instead of reaching stripBssid.
        final String bssid = wifiInfo.getBSSID() != null ? CoreUtils.stripBssid(wifiInfo.getBSSID()) : null;

        java.lang.Thread lrt = new java.lang.Thread() {
                
                public void run() {

                    synchronized (syncObj) {

                        // ssid and bssid extras are added only when present, so receivers must
                        // allow them to be missing.
                        Intent intent = new Intent(ALIVE_STARTED);
                        if (ssid.length() > 0)
                            intent.putExtra("ssid", ssid.getHexSsid());
                        if (bssid != null)
                            intent.putExtra("bssid", bssid);

                        // Paired with "endtime" on the result so receivers can time the test in
                        // milliseconds.
                        intent.putExtra("starttime", System.currentTimeMillis());
                        intent.setPackage(sContext.getPackageName());
                        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                        
                        try {
                            byte[] ssidBytes = null;
                            
                            // Both parts must be present or the library gets null for both, so a
                            // known SSID with no BSSID is tested as no network at all.
                            if (ssid.length() <= 0 || bssid == null)
                                ssidBytes = null;
                                else
                                    ssidBytes = ssid.getBytes();
                            
                            String bssidStr = ((bssid == null || ssid.length() <= 0) ?  null : bssid);
                            hotspotLog(TAG, "Calling test network for SSID: " + ssid.toString() + " BSSID: " + bssidStr);

                            int testStatus = nativeHotspotTestNetwork(nativeHandle, ssidBytes, bssidStr);

                            // DS_CONNECT_ALIVE_NOTICE deliberately falls through after processing
                            // notifications, so 11 and 10 both broadcast ALIVE.
                            switch (testStatus) {
                            case Hotspot.DS_CONNECT_ALIVE_NOTICE:
                                processNotifications();
                            case Hotspot.DS_CONNECT_ALIVE:
                                intent = new Intent(ALIVE);
                                break;

                            default:
                                intent = new Intent(NOT_ALIVE);
                            }
                        
                            // Set only when the native call returned; the exception path below
                            // gives a NOT_ALIVE without "endtime".
                            intent.putExtra("endtime", System.currentTimeMillis());
                            
                        } catch (Throwable e) {
                            hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + e.toString());
                            intent = new Intent(NOT_ALIVE);
                        } finally {
                            if (intent != null) {
                                // The BSSID is added only together with a non-empty SSID, matching
                                // ALIVE_STARTED.
                                if (ssid.length() > 0) {
                                    intent.putExtra("ssid", ssid.getHexSsid());
                                    if (bssid != null)
                                        intent.putExtra("bssid", bssid);
                                }
                                hotspotLog(TAG, "test network intent broadcast = " + intent);
                                intent.setPackage(sContext.getPackageName());
                                LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
                            }
                        }              
                    }
                }
            };
        
        lrt.start();
        // The thread has started before it is returned, so the broadcasts may arrive before the
        // caller uses the reference.
        return lrt;
    }


    /**
     * Not locked and returns the library's boolean as is.
     */
    public boolean hotspotMapIsBroken() {
        return nativeHotspotMapIsBroken(nativeHandle);
    }

    /**
     * Uses the error level, so these messages reach logcat when logging is on and always go to the
     * native log.
     */
    public synchronized static void hotspotLog(String tag, String msg) {
        hotspotLog(tag, Log.ERROR, msg);
    }
    
//
// use one of the log levels Log.VERBOSE Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR
//
    public synchronized static void hotspotLog(String tag, int logLevel, String msg) {
        // One timestamp serves both outputs, so logcat and native lines for the same message share
        // it.
        long ts = System.currentTimeMillis();
        // Levels outside VERBOSE to ASSERT are not written to logcat, but can still reach the
        // native log below.
        if (getLoggingEnabled()) {
            switch (logLevel) {
            case Log.VERBOSE:
                Log.v(tag, "@" + ts + ": " + msg);
                break;
            case Log.DEBUG:
                Log.d(tag, "@" + ts + ": " + msg);
                break;
            case Log.INFO:
                Log.i(tag, "@" + ts + ": " + msg);
                break;
            case Log.WARN:
                Log.w(tag, "@" + ts + ": " + msg);
                break;
            case Log.ERROR:
                Log.e(tag, "@" + ts + ": " + msg);
                break;
            case Log.ASSERT:
                Log.wtf(tag, "@" + ts + ": " + msg);
                break;
            }
        }

        String loglevels[] = {" Any", " Any", " Verbose", " Debug", " Info", " Warn", " Error", " Assert"};
        // Log.INFO is 4, so INFO, WARN, ERROR and ASSERT go to the native log whatever the logging
        // flag says, while VERBOSE and DEBUG go to logcat only. As a static synchronized method it
        // locks Hotspot.class.
        if (logLevel >= Log.INFO )
            nativeHotspotLog(tag + " [" + ts + "] " + msg);
    }

    /**
     * Always writes to logcat at error level when logging is on; the fd value is only shown in the
     * text.
     */
    public synchronized static void hotspotLogExt(String tag, String msg, int fd) {
        if (getLoggingEnabled()) {
            Log.e(tag, "nfds=" + fd + ": " + msg);
        }

        // Errors from the native log call are swallowed here, so this method can be used before
        // the library loads; hotspotLog has no such guard.
        try {
            nativeHotspotLog(tag + " [nfds=" + fd + "]: " + msg);
        } catch (Throwable e) {
        }
    }

    /**
     * Static and needs no handle; the library computes the key from the SSID and passphrase.
     */
    public static String hotspotWPAPSK(String ssid, String pass) {
        return nativeHotspotWPAPSK(ssid, pass);
    }

    private native static void nativeHotspotLog(String message);

    /**
     * The full printed stack trace goes out as one error-level message, and therefore to the
     * native log as well.
     */
    public static void hotspotLogStackTrace(String tag, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        e.printStackTrace(p);
        hotspotLog(tag, "Trace: " + sw.toString());
    }

    public static void hotspotLogStackTrace(String tag, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        e.printStackTrace(p);
        hotspotLog(tag, "Trace: " + sw.toString());
    }

    /**
     * When credentials are kept locally, these prefixes joined with the network id are what the
     * library gets instead of the real username and password, e.g. id 7 gives "%03u7" and "%03p7".
     */
    static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
    static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

    /**
     * The real credentials go to HotspotScriptStore keyed by the network id.
     */
    private void saveCredentials(int network_id, String username, String password) {

        HotspotScriptStore scriptStore = new HotspotScriptStore(sContext);
        scriptStore.credStoreCredSet(username, password, network_id);
    }

    private void deleteCredentials(int network_id) {

        HotspotScriptStore scriptStore = new HotspotScriptStore(sContext);
        scriptStore.credStoreCredDelete(network_id);
    }

    /**
     * arg1 is the network id, arg2 the username and arg3 the password, as the local-store path and
     * the native declaration use them.
     */
    public boolean hotspotCredentialAdd(int arg1, String arg2, String arg3) {
        synchronized (syncObj) {
            // The resource flag decides where secrets live; with it off, the real values go to the
            // library.
            boolean local = sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally);
            if (local) {
                saveCredentials(arg1, arg2, arg3);
                // Replaced only after the local save, so the store gets the real values and the
                // library the placeholders.
                arg2 = LOCAL_CRED_USERNAME_STORAGE_PREFIX + arg1;
                arg3 = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + arg1;
            }
            return nativeHotspotCredentialAdd(nativeHandle, arg1, arg2, arg3);
        }
    }

    public boolean hotspotCredentialDelete(int arg1) {
        synchronized (syncObj) {
            boolean local = sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally);
            // Local and library copies are both deleted; the result reports only the library's
            // delete.
            if (local) {
                deleteCredentials(arg1);
            }           
            return nativeHotspotCredentialDelete(nativeHandle, arg1);
        }
    }

    public boolean hotspotCredentialEdit(int arg1, String arg2, String arg3) {
        synchronized (syncObj) {
            boolean local = sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally);
            // Same swap as hotspotCredentialAdd: the real values are saved locally and the
            // placeholders go to the library.
            if (local) {
                saveCredentials(arg1, arg2, arg3);
                arg2 = LOCAL_CRED_USERNAME_STORAGE_PREFIX + arg1;
                arg3 = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + arg1;
            }
            return nativeHotspotCredentialEdit(nativeHandle, arg1, arg2, arg3);
        }
    }

    /**
     * The cast succeeds only if the library builds an array whose runtime type is GetWifiResult[];
     * a plain Object[] would throw ClassCastException.
     */
    public GetWifiResult[]      hotspotGetWifi(double lat, double lon) {
        return (GetWifiResult[])nativeHotspotGetWifi(nativeHandle, lat, lon);
    }

    /**
     * Persists the status first, then tells the library, under syncObj, so the next constructor
     * reads back what the library was last given.
     */
    @SuppressLint("CommitPrefEdits")	
    public void hotspotSetRegistration(Context ctx, int status) {
        synchronized (syncObj) {

            SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            String registration;

            // Only 150 and 151 keep their meaning; any other code, e.g. 154, is stored as
            // "unknown" and reads back as 153, while the library still gets the original code.
            switch (status) {
            case DS_CONNECT_REG_COMPLETE:
                registration = REGISTRATION_COMPLETE;
                break;
            case DS_CONNECT_REG_PENDING:
                registration = REGISTRATION_PENDING;
                break;
            default:
                registration = REGISTRATION_UNKNOWN;
                break;
            }
            edit.putString(SETTINGS_REGISTRATION_STATUS, registration);
            edit.commit();

            nativeHotspotSetRegistration(nativeHandle, status);        
        }
    }

//
    // Get terms & conditions
//

    public String hotspotGetTC(byte[] ssid, String url) {
        // The T&C calls pass the raw SSID bytes and URL to the library without locking.
        return nativeHotspotGetTC(nativeHandle, ssid, url);
    }

//
    // The user accepted terms & conditions
//

    public boolean hotspotAcceptTC(byte[] ssid, String url) {
        // Records acceptance in the library; the boolean result is passed back unchanged.
        return nativeHotspotAcceptTC(nativeHandle, ssid, url);
    }

//
// Get a message that will be displayed to the user after login
//

    public String hotspotGetPostLoginMessage(byte[] ssid, String url) {
        return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, url);
    }

//
// Get a message that will be displayed to the user after login to all connected networks
//

    public String hotspotGetPostLoginMessageAlways(byte[] ssid, String url) {
        return nativeHotspotGetPostLoginMessageAlways(nativeHandle, ssid, url);
    }

    private  String testDoubleArrayToString(double[] a) {
        StringBuilder builder = new StringBuilder("");
        
        int sep='[';
        for (double d : a) {
            builder.append((char) sep).append(d);
            sep = ',';
        }
        
        builder.append(']');
        
        return builder.toString();
    }

    private double testCalculateCongestionScore(int n_ping, int rtmax, double median_bp, double median_sp ){

        double lossfactor = Math.exp(-Math.pow(n_ping-rtmax, 3)/Math.pow(n_ping/2.0, 2));
        Hotspot.hotspotLog(TAG, "lossfactor="+lossfactor);

        double invertedValue = Math.max((1-(median_bp/median_sp)), 0.0);
        Hotspot.hotspotLog(TAG, "invertion of coefficient of variation ="+invertedValue);

        return  lossfactor*invertedValue;
    }
    
    private EchoResults testCreateNoPings() {
        double[] big_latency_a = {};
        double[] small_latency_a = {};
        
    EchoResults er = new EchoResults(10, 0.0, 0.0, 1.0);

        er.setBigPings(0, 0, big_latency_a );
        er.setSmallPings(0, 0, small_latency_a );

        hotspotLog(TAG, "Bandwidth bad ");
        return er;
    }
    
    private EchoResults testCreatePoorPings() {
        double[] big_latency_a =
        {309.928, 86.738, 200.134, 200.214, 198.125, 199.463, 199.619, 87.335, 86.080, 90.883 };
        
        double[] small_latency_a =
        {296.262, 234.375, 196.521, 521.642,521.224,196.901, 85.722, 85.004, 84.986, 85.681};
 
        double cs = testCalculateCongestionScore( 10, 10, 161.30181375161288, 230.8318);

    EchoResults er = new EchoResults(10, cs, 374744.4319432851, 0.524391112287491);
        er.setBigPings(165.85189999999997, 71.29741910679516, big_latency_a );
        er.setSmallPings(230.8318, 161.30181375161288, small_latency_a );
        
        hotspotLog(TAG, "Bandwidth poor ");
        return er;
    }

    private EchoResults testCreateGreatPings() {
        double[] big_latency_a =
            {30.928, 86.738, 20.134, 20.214, 19.125,19.463,19.619,87.335,86.080,90.883};
        
        double[] small_latency_a =
            {0.262, 0.275,0.121, 0.142,0.224,0.101,0.122,0.004,0.186,0.281};

        double cs = testCalculateCongestionScore( 10, 10, 0.08991082, 0.1718);

    EchoResults er = new EchoResults(10, cs, 374744.4319432851, 0.524391112287491);

        er.setBigPings(48.0519, 34.3681411143, big_latency_a );
        er.setSmallPings(0.1718, 0.08991082, small_latency_a );
 
        hotspotLog(TAG, "Bandwidth good ");
        return er;
    }
    
    /**
     * Runs on the caller's thread without syncObj, so a ping test may run during another library
     * call.
     */
    public EchoResults hotspotPingTest(String ircsConfig,int nPings, int timeout, boolean doEcho, int delayms) {
        hotspotLog(TAG,"Invoking native Ping Test function for " + nPings + " pings, timeout " + timeout + ", bandwidth " + doEcho);

        // The library builds and returns the EchoResults object itself.
        return nativeHotspotPingTest(nativeHandle,ircsConfig,nPings,timeout,doEcho,delayms);
    }

    /**
     * The score functions are computed by the library; the inputs are passed through unchanged.
     */
    public double hotspotGetQosScore(double latency, double jitter, double loss, double ttfb, double bandwidthKB) {
        return nativeHotspotGetQosScore(nativeHandle, latency, jitter, loss, ttfb, bandwidthKB);
    }

    public double hotspotGetQosScoreV2(double latency, double loss) {
        return nativeHotspotGetQosScoreV2(nativeHandle, latency, loss);
    }

    /**
     * Rates a signal level given as an RSSI value.
     */
    public double hotspotGetQosLinkScore(int rssi) {
        return nativeHotspotGetQosLinkScore(nativeHandle, rssi);
    }

    /**
     * Report a Wi-Fi network connection quality for the currently connected
     * SSID & BSSID.
     */
    public void hotspotQoSReport(Context ctx, String payload) {

        // Unlike hotspotTestNetwork this runs on the caller's thread and blocks it for the whole
        // native call.
        hotspotLog(TAG,"hotspotQoSReport (this:"+this+") (nativeHandle:"+nativeHandle+")");

        WifiManager mgr = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = mgr.getConnectionInfo();
        final SSID ssid = new SSID(wifiInfo);
        final String bssid = wifiInfo.getBSSID() != null ? CoreUtils.stripBssid(wifiInfo.getBSSID()) : null;

        // Held across the native report so it does not interleave with a login or test.
        synchronized (syncObj) {
            try {
                byte[] ssidBytes = null;

                // Same rule as the network test: the library gets null for both SSID and BSSID
                // unless both are present.
                if (ssid.length() <= 0 || bssid == null)
                    ssidBytes = null;
                else
                    ssidBytes = ssid.getBytes();

                String bssidStr = ((bssid == null || ssid.length() <= 0) ? null
                                                            : bssid);
                hotspotLog(TAG, "Calling QoSReport for payload: " + payload);
                // The int result is ignored, and any throw is only logged, so callers get no sign
                // of failure.
                nativeHotspotQoSReport(nativeHandle, ssidBytes, bssidStr, payload);
            } catch (Throwable e) {
                hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + e.toString());
            }
        }
    }

    /**
     * The argument is passed where the native declaration names its parameter payload.
     */
    public void hotspotSaveQoSReport(String inFileName) {
        synchronized (syncObj) {
        	nativeHotspotSaveQoSReport(nativeHandle, inFileName);
        }
    }
    
    /**
     * Runs on the caller's thread, which holds syncObj while the report and any notification work
     * run.
     */
    public int hotspotAggregateReport(Context context, boolean overrideSecure){
        synchronized (syncObj){
        
        	hotspotLog(TAG,"hotspotAggregateReport (this:"+this+") (nativeHandle:"+nativeHandle+")");
        	
	       	int testStatus = nativeHotspotAggregateReport(nativeHandle, overrideSecure);
        	// Only 11 triggers notification handling; the raw code is returned either way for the
        	// caller to read.
        	if (testStatus == Hotspot.DS_CONNECT_ALIVE_NOTICE) {
        		processNotifications();
        	}
        	
        	return testStatus;
    	}
    }
    
	public double hotspotGetPingAvg(){
		// Discard implausible averages
        double _ping_avg = nativeHotspotGetPingAvg(nativeHandle);
		// Averages above 10000 or below 0 are replaced with 0.0, e.g. 12000 gives 0.0, so callers
		// can read 0.0 as "no usable average".
		if(_ping_avg>10000 || _ping_avg<0){
			hotspotLog(TAG,"Ping Avg was a bit large .... "+_ping_avg);
			_ping_avg = 0.0;
		}
		return _ping_avg;
	}
	
	/**
	 * The ping getters return the library's figures from the last ping run, with no range check
	 * except on the average.
	 */
	public double hotspotGetPingStddev(){
        return nativeHotspotGetPingStddev(nativeHandle);
	}
	
	public int hotspotGetPingNpings(){
        return nativeHotspotGetPingNpings(nativeHandle);
	}
	
	public int hotspotGetPingNsuccess(){
        return nativeHotspotGetPingNsuccess(nativeHandle);
	}
	
    /**
     * Reads the state without saving it; hotspotSaveState is what stores it for the next start.
     */
    public String hotspotGetLibraryState() {
        return nativeHotspotGetLibraryState(nativeHandle);
    }

    /**
     * Synchronous, unlike hotspotRegister; the registration code comes back to the caller and
     * nothing is broadcast.
     */
    public int hotspotReRegisterDevice() {
        synchronized (syncObj) {
            return nativeHotspotRegisterDevice(nativeHandle, true);
        }
    }

    /**
     * holdActiveSession is passed to the library unchanged.
     */
    public void hotspotDisconnect(boolean holdActiveSession) {
        synchronized (syncObj) {
            nativeHotspotDisconnect(nativeHandle, holdActiveSession);
        }
    }

    /**
     * Locks syncObj and then Hotspot.class, the monitor of the static synchronized hotspotLog and
     * loadNativeLibrary. Other locked paths also take syncObj before calling hotspotLog, so the
     * order is the same everywhere.
     */
    public void hotspotDeinit() {

        synchronized (syncObj) { 
            synchronized (Hotspot.class) {
                nativeHotspotDeinit(nativeHandle);
                // Zeroed so later calls on this instance pass 0 rather than the freed handle.
                nativeHandle = 0;
            }
        }
    }

    /**
     * Stores the shade locally before calling the library, without syncObj.
     */
    public void hotspotSetMaxGreyShade(int maxShade) {
        mCoreConfiguration.maxGreyShade = maxShade;
        nativeSetMaxGreyShade(nativeHandle, maxShade);
    }

	/**
	 * The argument is passed to the library unchanged, without syncObj.
	 */
	public void hotspotSetPassiveMode(boolean autoconnectPasspoint) {
		hotspotLog(TAG, "Setting passive mode = " + autoconnectPasspoint);
		// The handle is logged in hex, e.g. 0x7f3a10 as "7f3a10".
		hotspotLog(TAG, String.format("handle = %x", nativeHandle));
		nativeSetPassiveMode(nativeHandle, autoconnectPasspoint);
	}
    
	private native void nativeSetPassiveMode(long lib, boolean autoconnectPasspoint);

//
// Whether the logs must be uploaded to the server
//
    public static void setRequireUploadLogToServer(Context context, boolean oneShot) {

        // A pending flag makes the next uploadLogsToServerIfRequired upload even when not forced;
        // a successful upload clears it.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, oneShot);
        edit.commit();
    }


    /**
     * False when the key was never written.
     */
    public static boolean requireUploadLogToServer(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return  settings.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
    }

 //
    // Use this to store the vpn credentials.
//
    public boolean hotspotAccountAddVpn(String name, String pass) {
        // Stores the VPN name and password through the library under syncObj.
        synchronized (syncObj) {
            return nativeHotspotAccountAddVpn(nativeHandle, name, pass);
        }
    }

    /**
     * Returns the library's string as is.
     */
    public String  hotspotGetUserCode() {
        synchronized (syncObj) {
            return nativeHotspotGetUserCode(nativeHandle);
        }
    }

    // Pack an IPv4 address into an int, first octet in the lowest byte.
    private int ipAddress(InetAddress inetAddress) {
        // Expects the four-byte form of an IPv4 address; hotspotSetDnsServers calls this only for
        // Inet4Address values.
        byte v[] = inetAddress.getAddress();
        return (v[3]&0xFF) << 24 |
            (v[2]&0xFF) << 16 |
            (v[1]&0xFF) << 8 |
            (v[0]&0xFF);
    }
    
    /**
     * A null list passes (0, 0) to the library; an empty list returns false without calling it. At
     * most the first two IPv4 servers are sent.
     */
    public boolean hotspotSetDnsServers(List<InetAddress> dnsServers) {
        synchronized (syncObj) {

            if ( dnsServers!= null ) {
                hotspotLog(TAG, dnsServers.size() + " DNS servers provided");

                // The array is sized by the whole list, so with two or more entries dns[1] always
                // exists.
                int size = dnsServers.size();
        
                int[] dns = new int[size];
        
                if (size == 0) {
                    hotspotLog(TAG, "Empty DNS server list");
                    return false;
                }
                else {
                    int i = 0;

                    // IPv4 entries fill the array from index 0 and others are skipped, so a list
                    // of one IPv6 and one IPv4 server sends the IPv4 one in the first slot and 0
                    // in the second.
                    for (InetAddress server: dnsServers) {
                        if (server instanceof Inet4Address) {
                            dns[i] = ipAddress(server);
                            hotspotLog(TAG, "DNS server: " + server.toString());
                            i = i + 1;
                        } else {
                            hotspotLog(TAG, "Skipping non-IPv4 DNS server: " + server.toString());
                        }
                    }

                    // Chosen by list size, not by the IPv4 count: a one-entry list sends its value
                    // and 0.
                    if (size == 1)
                        return nativeHotspotSetDnsServers(dns[0], 0);
                    else
                        return nativeHotspotSetDnsServers(dns[0], dns[1]);
                }
            } else {
                return nativeHotspotSetDnsServers(0, 0);
            }
        }
    }

    /**
     * Sends the analytics string through the library under syncObj and returns its boolean.
     */
    public boolean hotspotSendAnalytics(String data) {
        synchronized (syncObj) {
            return nativeHotspotSendAnalytics(nativeHandle, data);
        }
    }

//
// Native code
//
    private native static void nativeHotspotSetLogFileName(String fileName);
    /**
     * Called only after a successful log upload, so logs that fail to upload are kept.
     */
    private native void nativeHotspotLogClear(long handle);
    private native int nativeHotspotSaveQoSReport(long handle, String payload);
    
    /**
     * Argument order must match the native side exactly; the constructor passes them in this
     * order.
     */
    private native long nativeHotspotInit(String license,
                                         String filesPath,
                                         String deviceId,
                                         int registrationStatus,
                                         String[] deviceIdentifierKeys,
                                         String[] deviceIdentifierValues,
                                         Object context,
                                         String locale,
                                         String libraryState,
                                         int maxGreyShade,
                                         String serverUrl,
                                         boolean loggingEnabled,
                                         int coreLogLevel,
                                         String coreLogFile,
										  String subscriberId);

    /**
     * Frees the library instance; hotspotDeinit zeroes nativeHandle right after.
     */
    private native void        nativeHotspotDeinit(long lib);

    /**
     * WISPr templates added for local mode
     */
    private native boolean      nativeHotspotUpdateTemplates(long lib);

    /**
     * Returns the notification bitmask that processNotifications decodes, or -1 on error.
     */
    private native int          nativeHotspotNotifications(long lib);
    /**
     * reset = true is the re-register path used by hotspotRegister and hotspotReRegisterDevice.
     */
    private native int          nativeHotspotRegisterDevice(long lib, boolean reset);
    private native String       nativeHotspotMessageURL(long lib);
    private native String       nativeHotspotMessage(long lib);
    /**
     * processNotifications caches the URL returned here.
     */
    private native String       nativeHotspotSoftwareUpdateURL(long lib);

//
// Used by library to save its persistent state.
//
    private native String       nativeHotspotGetLibraryState(long lib);

//
// Access device ID
//
    private native String       nativeHotspotUuid(long lib);

//
//Access Key
//
    private native String       nativeHotspotKeyStr(long lib);
    /**
     * 0 means success to uploadLogsToServerIfRequired.
     */
    private native int         nativeHotspotLogUpload(long lib);
//
// Access associated HOTSPOT message
//
    private native String       nativeHotspotHotspotMessage(long lib);

    /**
     * Backs hotspotCanLogout.
     */
    private native boolean     nativeHotspotCanLogout(long lib);

    private native void         nativeHotspotDisconnect(long lib, boolean holdActiveSession);

//
// Login / logout
//
    private native int          nativeHotspotLogin(long lib, byte[] ssid, String bssid);
    /**
     * 0 means success to the logout thread.
     */
    private native int          nativeHotspotLogout(long lib);

//
// User account APIs
//
    private native int          nativeHotspotAccountExists(long lib, String username, String password);
    
    private native boolean      nativeHotspotAccountAddDevice(long lib);
    
    private native int          nativeHotspotAccountCreate(long lib,  String email, String password, boolean optin);
    private native int          nativeHotspotAccountEdit(long lib,  int timeout);

//
// Account credential APIs
//
    private native boolean      nativeHotspotCredentialAdd(long lib, int type, String username, String password);
    private native boolean      nativeHotspotCredentialEdit(long lib, int type, String username, String password);
    private native boolean      nativeHotspotCredentialDelete(long lib, int type);

//
    // Connectivity / test network APIs
//
    private native boolean      nativeHotspotConnectivityExists(long lib, String reachabilityDomain);

    private native boolean      nativeHotspotMapIsBroken(long lib);

    /**
     * Declared as Object[]; hotspotGetWifi casts it to GetWifiResult[].
     */
    private native Object[]     nativeHotspotGetWifi(long lib, double lat, double lon);
    /**
     * Receives the raw code from hotspotSetRegistration.
     */
    private native void         nativeHotspotSetRegistration(long lib, int status);

    private native String       nativeHotspotGetTC(long lib,  byte[] ssid, String url);
    private native boolean      nativeHotspotAcceptTC(long lib,  byte[] ssid, String url);
    private native String       nativeHotspotGetPostLoginMessage(long lib,  byte[] ssid, String url);
    private native String       nativeHotspotGetPostLoginMessageAlways(long lib,  byte[] ssid, String url);

    /**
     * The second parameter gets the string hotspotPingTest calls ircsConfig.
     */
    private native EchoResults       nativeHotspotPingTest(long lib, String ircsHost,int nPings,int timeout, boolean doEcho, int delayms);
    private native double       nativeHotspotGetQosScore(long lib, double latency, double jitter, double loss, double ttfb, double bandwidthKB);
    private native double       nativeHotspotGetQosScoreV2(long lib, double latency, double loss);

    private native double       nativeHotspotGetQosLinkScore(long lib, int rssi);

    private native int          nativeHotspotQoSReport(long lib, byte[] ssid, String bssid, String state);

    private native int          nativeHotspotAggregateReport(long lib, boolean overrideSecure);

    private native double       nativeHotspotGetPingAvg(long lib);
	private native double       nativeHotspotGetPingStddev(long lib);
	private native int         nativeHotspotGetPingNpings(long lib);
	private native int        nativeHotspotGetPingNsuccess(long lib);

    /**
     * SSID and BSSID are both null when the caller has no complete network identity.
     */
    private native int          nativeHotspotTestNetwork(long lib, byte[] ssid, String bssid);

    private native boolean      nativeHotspotLocationAPUpdate(long lib, double latitude, double longitude,
            double accuracy, float speed, int rssi,
            boolean secure, byte[] ssid,  String logName);

    private native void         nativeHotspotLocationUpdate(long lib, double latitude, double longitude,
                                                    double accuracy, float speed, String provider,
                                                    byte[] ssid, String source);

    private native void         nativeHotspotLocationLogUpload(long lib);

    private native String       nativeHotspotRegUrl(long lib);
    private native String       nativeHotspotGetSig(long lib);
    /**
     * Called both from hotspotGetSequence and from inside the login thread's log line.
     */
    private native long         nativeHotspotGetSequence(long lib);
	
    private native boolean      nativeHotspotEasywifiNetworkEnable(long lib, int timeout, boolean isEnable);

    private native boolean      nativeHotspotCommunityMessageEnable(long lib);
    private native boolean      nativeHotspotCommunityMessageDisable(long lib);
    private native boolean      nativeHotspotCommunityMessageIsEnabled(long lib);

    private native void         nativeSetMaxGreyShade(long lib, int maxGreyShade);
    private native int          nativeHotspotConfigUpdate(long lib);

    private native boolean      nativeHotspotAccountAddVpn(long lib, String name, String pass);
    private native String       nativeHotspotGetUserCode(long lib);

    /**
     * Takes no library handle, so the servers apply library-wide and not to one instance.
     */
    private native boolean     nativeHotspotSetDnsServers(int dns1, int dns2);

    private native boolean     nativeHotspotSendAnalytics(long lib, String data);

    /**
     * Static synchronized, so it shares the Hotspot.class monitor with hotspotLog and concurrent
     * first calls load the library once.
     */
    private static synchronized void        loadNativeLibrary(Context context) {
        try {
            // The flag test and set both happen under the monitor, so a second caller sees true
            // and skips the load.
            if (sLibraryLoaded == false) {

                /* Use ReLinker to insulate against issues with certain devices */
                ReLinker.loadLibrary(context, "ixvirio-jni");

                sLibraryLoaded = true;
            }
        } catch (UnsatisfiedLinkError ex) {
            // The error is logged at assert level and not rethrown; sLibraryLoaded stays false so
            // the next call tries again.
            Log.wtf(TAG,"Failed to load native library", ex);
        }
    }

    /**
     * Value holder for one network; the SSID is kept in hex form, and getSsid converts it back to
     * text.
     */
    public static class WiFiNetwork {
        int mSecure;
        String mSsid;
        String mBssid;
        int mStatus;
        /**
         * Has a setter and appears in toString, but no getter.
         */
        int mProviderId;

        /**
         * Builds e.g. "ssid=4d79 bssid=aabbccddeeff secure=WPA status=PORTAL providerId=3"; the
         * ssid shown is the stored hex form.
         */
        public String toString() {
            String out = "ssid=" + mSsid;
            out += " bssid=" + mBssid;

            switch (mSecure) {
            case WIFI_NETWORK_SECURITY_OPEN:
                out += " secure=OPEN";
                break;
            case WIFI_NETWORK_SECURITY_WEP:
                out += " secure=WEP";
                break;
            case WIFI_NETWORK_SECURITY_WPA:
                out += " secure=WPA";
                break;
            default:
                out += " secure=OTHER";
                break;
            }

            switch (mStatus) {
            case WIFI_NETWORK_CONNECT_AVAIL:
                out += " status=AVAIL";
                break;
            case WIFI_NETWORK_CONNECT_PORTAL:
                out += " status=PORTAL";
                break;
            case WIFI_NETWORK_CONNECT_WITH_TERMS:
                out += " status=WITH_TERMS";
                break;
            case WIFI_NETWORK_CONNECT_UNAVAIL:
                out += " status=UNAVAIL";
                break;
            case WIFI_NETWORK_CONNECT_UNKNOWN:
            default:
                out += " status=UNKNOWN";
                break;
            }

            out += " providerId=" + mProviderId;

            return out;
        }

        public void setHexSsid(String ssid) {
            mSsid = ssid;
        }

        public void setBssid(String bssid) {
            mBssid = bssid;
        }

        public void setSecure(int secure) {
            mSecure = secure;
        }

        public void setStatus(int status) {
            mStatus = status;
        }

        public void setProviderId(int providerId) {
            mProviderId = providerId;
        }

        public String  getHexSsid() {
            return mSsid;
        }

        /**
         * Decoded on every call from the stored hex string.
         */
        public String  getSsid() {
            return CoreUtils.unhexString(mSsid);
        }

        public String getBssid() {
            return mBssid;
        }

        public int getSecure() {
            return mSecure;
        }

        public int getStatus() {
            return mStatus;
        }
    }

    /**
     * Static, and needs sContext from a constructed instance; without it the result is UNKNOWN.
     */
    public static int getLinkSecurity() {
        int ret = Hotspot.UNKNOWN;

        if (sContext == null) {
            hotspotLog(TAG, Log.WARN, "getLinkSecurity - No context; returning unknown.");
            return ret;
        }

        WifiManager  manager = (WifiManager)sContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            hotspotLog(TAG, Log.WARN, "getLinkSecurity - Unable to get wifimanager; returning unknown.");
            return ret;
        }
        
        WifiInfo info = manager.getConnectionInfo();
        if (info == null) {
            hotspotLog(TAG, Log.WARN, "getLinkSecurity - Unable to get current connection info; returning unknown.");
            return ret;
        }
        
        // Only a fully associated link with an address is checked; otherwise the result is
        // DISCONNECTED.
        if (isWifiConnected(info)) {
            SSID  linkSsid = new SSID(info);

            // Runtime location permission applies only after API 22, and either coarse or fine
            // location is enough; the SDK test short-circuits first, so checkSelfPermission is
            // reached only where it exists.
            boolean  havePermission = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) ||
                        sContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        sContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            
            if (!havePermission) {
                hotspotLog(TAG, Log.WARN, "getLinkSecurity - No location permission found.");
            }
            
            // Without permission the scan list is skipped and only the configuration fallback
            // below can set the result.
            List<ScanResult>  scanList = (havePermission ? manager.getScanResults() : null);
            if (scanList != null) {
                for (ScanResult scanRes : scanList) {
                    SSID ssid1 = SSID.parse(scanRes);
                    // Matches on both SSID and BSSID, and the first matching scan entry wins even
                    // if its security flag is null.
                    if (linkSsid.compareTo(ssid1, SSID.MODE_SSID_BSSID)) {
                        Boolean  secure = ssid1.secure();
                        if (secure != null) {
                            ret = (secure.booleanValue() ? SECURE : UNSECURE);
                        }
                        
                        hotspotLog(TAG, Log.INFO, "getLinkSecurity - matched " + linkSsid + " to scan item " + scanRes + ", result = " + ret);
                        break;
                    }
                }
            }
            
            // Used when no scan entry matched or the match gave no security flag; the result stays
            // UNKNOWN if this lookup also fails.
            if (ret == Hotspot.UNKNOWN) {
                // Last ditch effort: set secured status based on what config the current SSID maps to.
                SSID  currentSSID = SSID.getCurrentSSID(manager);
                
                if (currentSSID != null) {
                    Boolean  secure = currentSSID.secure();
                    if (secure != null) {
                        ret = (secure.booleanValue() ? SECURE : UNSECURE);
                    }
                }
                
                hotspotLog(TAG, Log.INFO, "getLinkSecurity - matched " + linkSsid + " to wifi config " + currentSSID + ", result = " + ret);
            }
        } else {
            hotspotLog(TAG, Log.INFO, "getLinkSecurity - no wifi connection detected.");
            ret = DISCONNECTED;
        }
        
        return ret;
    }
    
    /**
     * Counts as connected only with supplicant state COMPLETED, non-null BSSID and SSID, a
     * non-zero IP and a BSSID that does not strip to twelve zeros.
     */
    static boolean isWifiConnected(WifiInfo wifiInfo) {
        boolean  ret = false;
        
        try {
            if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && wifiInfo.getBSSID() != null &&
                    wifiInfo.getSSID() != null && wifiInfo.getIpAddress() != 0) {
                ret = !CoreUtils.stripBssid(wifiInfo.getBSSID()).equals("000000000000");
                
                // Before API 21 the active network must also be Wi-Fi; this path reads the shared
                // sContext rather than a passed context.
                if (ret && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Before API level 21, also require the active network to be Wi-Fi.
                    ConnectivityManager  connectivity = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo  networkInfo = connectivity.getActiveNetworkInfo();
                    // A null active network means not connected. Any exception in these checks is
                    // caught below and gives false.
                    ret = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                }
            }
        } catch (Exception e) {
            hotspotLog(TAG, "isWifiConnected: exception " + e);
            ret = false;
        }
        
        return ret;
    }
    
}
