/*
 * Static helpers that read device state: system properties, airplane mode, telephony details, the
 * Wi-Fi link, power and doze state, the screen, and whether a validated internet path exists. Many
 * of them wrap the platform call in try/catch and return a fallback (null, false or 0) instead of
 * throwing. Reflection reaches hidden or version-dependent APIs. isWifiOnlyMode combines several
 * of these checks, including isAirplaneMode, with the same-package TelephonyManager wrapper to
 * decide whether mobile data can carry traffic.
 */
package com.ixvirio.connectsdk;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.CoreUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

class Util {

    private static final String TAG = "Util";

    /**
     * Subtracted from the current epoch seconds in generateSequence; see the worked example there.
     */
    private static final long SEQUENCE_BASE = 1162339200;

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection. It returns null
     * when the class or method cannot be reached or the invocation fails.
     */
    static String getAndroidSystemProperty(String propertyName) {
        String result;
        try {
            Class<?> systemPropertyClass = Class.forName("android.os.SystemProperties");
            Method getPropertyMethod = systemPropertyClass.getDeclaredMethod("get", String.class);
            result = (String) getPropertyMethod.invoke(null, propertyName);
        } catch (IllegalArgumentException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            result = null;
        }
        return result;
    }

    /**
     * First asks for the key name Settings.Global.AIRPLANE_MODE_ON, then calls
     * Settings.Global.getInt(ContentResolver, String) through reflection. If any step throws, the
     * catch reads Settings.System "airplane_mode_on" with default 0. That covers a missing Global
     * class or an unset setting reported through InvocationTargetException. Any nonzero value
     * counts as on.
     */
    static boolean isAirplaneMode(Context context) {
        boolean on = false;
        int globalVal = 0;
        try {
            Class<?> c = Class.forName("android.provider.Settings$Global");
            Field f = c.getDeclaredField("AIRPLANE_MODE_ON");
            String airplaneModeVal = (String) f.get(null);
            Method m = c.getDeclaredMethod("getInt", ContentResolver.class, String.class);
            globalVal = (Integer) m.invoke(null, context.getContentResolver(), airplaneModeVal);
        } catch (Exception ignored) {
            try {
                globalVal = Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0);
            } catch (Exception e) {
                globalVal = 0;
            }
        }
        if (globalVal != 0) {
            on = true;
        }
        return on;
    }

    static boolean getRoaming(Context context) {
        boolean isRoaming = false;
        try {
            // Fully qualified because the bare name TelephonyManager in this package is a
            // different class. A null service or any exception leaves the result false.
            android.telephony.TelephonyManager telephonyManager
                    = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            isRoaming = telephonyManager.isNetworkRoaming();
        } catch (Exception e) {
            // ignore
        }
        return isRoaming;
    }

    static boolean isLte(Context context) {
        boolean isLte = false;

        try {
            TelephonyManager tempTelephonyManager = new TelephonyManager(context);
            isLte = tempTelephonyManager.isNetworkTypeLTE();
        } catch (Exception e) {
            // ignore
        }

        return isLte;
    }


    /**
     * The set holds at most two entries: the wrapper's carrier code and the system property. A
     * failed property read adds null, and equal codes collapse into one entry. If the wrapper
     * throws, only the property value is added.
     */
    static Set<String> getCarrierCode(Context context) {
        Set<String> carrierCodes = new HashSet<>();
        try {
            TelephonyManager telephonyManager = new TelephonyManager(context);
            carrierCodes.add(telephonyManager.getCarrierCode());
        }
        catch (Exception ignored) {
        }
        String carrierFromProperty = getAndroidSystemProperty("ro.cdma.home.operator.numeric");
        carrierCodes.add(carrierFromProperty);
        return carrierCodes;
    }

    static String getNetworkName(Context context) {
        String networkName = null;
        try {
            TelephonyManager telephonyManager = new TelephonyManager(context);
            networkName = telephonyManager.getNetworkName();
        } catch (Exception e) {
            // ignore
        }
        return networkName;
    }

    static int getWifiLinkSpeed(Context context) {
        // Fetching WIFI_SERVICE from the application context keeps the manager from holding an
        // Activity context.
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Returns 0 whenever CoreUtils.isWifiConnected reports no connection, before the link
        // speed is read.
        if (CoreUtils.isWifiConnected(context, connectionInfo) == false)
        {
            return 0;
        }
        int speed = connectionInfo.getLinkSpeed();
        // A negative speed, such as the platform's -1 for an unknown speed, is clamped to 0.
        return speed < 0? 0 : speed;
    }

    /**
     * Boxed so that null can mean no connection info. When info exists, the raw RSSI is returned
     * without checking whether Wi-Fi is connected.
     */
    static Integer getWifiRssi(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null)  {
            return connectionInfo.getRssi();
        }            
        return null;
    }
    
    /**
     * Calls isLightDeviceIdleMode by reflection. Below N, or on any failure, it returns false, and
     * a failure is also logged.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isLightDeviceIdleMode(PowerManager powerManager) {
        // The code checks the returned property of method powerManager.isLightDeviceIdleMode()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                Method method = powerManager.getClass().getMethod("isLightDeviceIdleMode");
                return (Boolean) method.invoke(powerManager);
            }
            catch (Exception ex) {
                Log.e(TAG, "Exception trying to get light idle mode: " + ex.toString());
            }
        }
        return false;
    }

    /**
     * Reports true only on M or later, only when the app is not exempt from battery optimizations,
     * and only when the device is in deep idle (checked first) or light idle. An exempt app always
     * gets false here, even if the device is idle.
     */
    static boolean isDozing(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Log.d(TAG, "isDozing - Ignoring battery optimizations");
            }
            else {
                if (pm.isDeviceIdleMode()) {
                    Log.d(TAG, "isDozing - In deep idle mode");
                    return true;
                }
                else if (isLightDeviceIdleMode(pm)) {
                    Log.d(TAG, "isDozing - In light idle mode");
                    return true;
                }
                Log.d(TAG, "isDozing - Not in idle mode");
            }
        }
        return false;
    }

    static boolean isScreenOn(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // With no PowerManager the screen is assumed to be on.
        if (pm == null) {
            return true;
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            // isInteractive is used from API 20; older releases fall back to isScreenOn.
            return pm.isInteractive();
        }
        else {
            return pm.isScreenOn();
        }
    }

    /**
     * Integer division drops the milliseconds before the base is subtracted. For example,
     * 1162339260000 ms gives 1162339260 s, minus 1162339200, so 60. Times earlier than the base
     * give negative values.
     */
    static long generateSequence ()  {
        return System.currentTimeMillis() / 1000 - SEQUENCE_BASE;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static boolean haveInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A network qualifies only with both INTERNET and VALIDATED, meaning the system has
        // confirmed real internet access. The default network is tried first.
        Network active = cm.getActiveNetwork();
        String idstr = null;
        if (active != null) {
            idstr = active.toString();
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && 
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Log.d(TAG, "haveInternetConnection - active network: " + idstr + ", with capabilities: " + caps.toString());
                return true;
            }
        }
                    
        // Fallback scan over every network, so a validated network that is not the default still
        // makes the result true.
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            idstr = network.toString();
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Log.d(TAG, "haveInternetConnection - network: " + idstr + ", with capabilities: " + caps.toString());
                return true;
            }
        }
        Log.d(TAG, "haveInternetConnection - no network found");
        return false;
    }
    
    /**
     * The checks run in order, and the first one that matches returns true. If none match,
     * including when the telephony wrapper throws one of the caught exceptions, the result is
     * false.
     */
    static boolean isWifiOnlyMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // True when there is no mobile NetworkInfo, or when mobile is neither available nor
        // connected or connecting.
        if (mobileInfo == null || ((mobileInfo.isAvailable() == false) && (mobileInfo.isConnectedOrConnecting() == false))) {
            return true;
        }
        
        if (Util.isAirplaneMode(context) == true) {
            return true;
        }

        // A missing "mobile_data" setting defaults to 1, so mobile data counts as enabled unless
        // the setting says otherwise.
        if (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) != 1) {
            return true;
        }

        try {
            TelephonyManager tempTelephonyManager = new TelephonyManager(context);
            // A missing SIM counts only on GSM phones.
            if (tempTelephonyManager.isPhoneTypeGSM()) {
                if (tempTelephonyManager.isSimAbsent()) {
                    return true;
                }
            }
            // While roaming, a "data_roaming" value of 0 (also the default when unset) means
            // mobile data cannot be used.
            if (tempTelephonyManager.isNetworkRoaming()) {
                if (android.provider.Settings.System.getInt(context.getContentResolver(), "data_roaming", 0) == 0) {
                    return true;
                }
            }
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (TelephonyManager.SimStateUnknownException e) {
            // ignore
        } catch (TelephonyManager.PhoneTypeUnknownException e) {
            // ignore
        } catch (TelephonyManager.RoamingStateUnknownException e) {
            // ignore
        }
        return false;
    }
}
