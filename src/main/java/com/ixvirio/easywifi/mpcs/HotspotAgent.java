package com.ixvirio.easywifi.mpcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/*
 * Receives system and hotspot Intent messages and is used to wake up
 * the service
 */
public class HotspotAgent extends BroadcastReceiver {

    private static final boolean mDebugEnabled = true;

    // Should we clear the blacklist because wireless is disabled?
    private static boolean mClearBlacklist = false;
    
    private Thread mHelperThread;
    private WifiManager mWifiManager;
    
    public HotspotAgent () {
    }
    
    /**
     * Most branches below follow one pattern: start the service by action name if it is not
     * running yet, set a flag on HotspotService, then call signalWaitObject. The flag must be set
     * before the signal so that the woken service sees it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Hotspot.hotspotLog("Hotspot", "received " + intent.getAction());
        // A network state change only makes sure the service is running. No flag is set and
        // nothing is signalled.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            if (!HotspotService.mServiceStarted) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.ixvirio.easywifi.mpcs.HotspotService");
                context.startService(serviceIntent);
            }
        }
        else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // If the extra is missing, WIFI_STATE_UNKNOWN matches neither branch below, so only
            // the service start happens.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // If the service isn't already running then start it
            if (!HotspotService.mServiceStarted) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.ixvirio.easywifi.mpcs.HotspotService");
                context.startService(serviceIntent);
            }
            // Wifi is enabled
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                HotspotSettingsActivity.setNotificationsEnabled(context, true);
                HotspotService.mWifiEnabled = true;
                Hotspot.hotspotLog("HotspotAgent", "Wifi enabled");
                // If wireless had been explictly disabled by the user then
                // clear the blacklist so that all networks can be tried
                if (mClearBlacklist == true) {
                    // The flag is reset before clearing, so the blacklist is cleared once per
                    // disable/enable cycle.
                    mClearBlacklist = false;
                    HotspotService.clearBlacklist(context);
                }
            }
            // Wifi is disabled
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                HotspotSettingsActivity.setNotificationsEnabled(context, false);
                HotspotService.hideNotification(context);
                HotspotService.mWifiEnabled = false;
                Hotspot.hotspotLog("HotspotAgent", "Wifi disabled");
                HotspotService.setDisconnectOccurred();
                HotspotService.signalWaitObject();
                // With auto-connect on, an offline notice replaces the notification hidden just
                // above.
                if (isAutoConnectEnabled()) {
                    HotspotService.postNotification("WiFi is not connected", R.drawable.status_offline, HotspotService.NOTICE_ACTION_NOTHING);                    
                } else {
                    HotspotService.hideNotification(context);
                }
                // The flag is set only when the persisted setting says wifi is off. It is static
                // so it is still there when a later broadcast reports wifi enabled.
                if (isWifiDisabled(context)) {
                    mClearBlacklist = true;
                }
            }
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Always clear the blacklist at boot
            HotspotService.clearBlacklist(context);
            // If the service isn't already running then start it
            if (!HotspotService.mServiceStarted) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.ixvirio.easywifi.mpcs.HotspotService");
                context.startService(serviceIntent);
            }
        }
        else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            // If the service isn't already running then start it
            if (!HotspotService.mServiceStarted) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.ixvirio.easywifi.mpcs.HotspotService");
                context.startService(serviceIntent);
            }
            HotspotService.setScanResultsAvail();
            HotspotService.signalWaitObject();
        }
        // If Hotspot needs to login to a new AP then it sends this command.
        else if ("ixvirio.hotspot.HOTSPOT_DO_LOGIN".equals(intent.getAction())) {
            // If the service isn't already running then start it
            if (!HotspotService.mServiceStarted) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.ixvirio.easywifi.mpcs.HotspotService");
                context.startService(serviceIntent);
            }
            HotspotService.setHotspotLogin();
            HotspotService.signalWaitObject();
        }
        else if ("ixvirio.hotspot.HOTSPOT_DO_LOGOUT".equals(intent.getAction())) {
            // The logout runs on its own thread so that onReceive can return without waiting for
            // it.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Hotspot mHotspot = new Hotspot();
                    mHotspot.hotspotLogout();
                }
            });
            t.start();
        }
        // Notify the service when cell data connects
        else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager, or any data state other than DATA_CONNECTED, is ignored.
            if (tm != null) {
                int connected = tm.getDataState();
                if (connected == TelephonyManager.DATA_CONNECTED) {
                    // If the service isn't already running then start it
                    if (!HotspotService.mServiceStarted) {
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction("com.ixvirio.easywifi.mpcs.HotspotService");
                        context.startService(serviceIntent);
                    }
                    HotspotService.setCellDataConnected();
                    HotspotService.signalWaitObject();
                }
            }
        }
        else if ("ixvirio.hotspot.HOTSPOT_DO_UPDATE".equals(intent.getAction())) {
            try {
                Hotspot mHotspot = new Hotspot();
                String url = mHotspot.hotspotGetSoftwareUpdateUrl();
                // The stored URL is reset before the browser is launched, so it is cleared even if
                // the launch fails.
                mHotspot.hotspotResetSoftwareUpdateUrl();
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                // Activity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                HotspotService.hideUpdateNotification(context);
            }
            catch (Exception e) {
                Hotspot.hotspotLog("HotspotAgent", "Software update exception: " + e);
            }
        }
        // Ask the service to reapply the blacklist when the screen turns on or the user unlocks.
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Hotspot.hotspotLog("HotspotAgent", "service should reapply blacklist");
            HotspotService.setReapplyBlacklist();
            HotspotService.signalWaitObject();
        }
        // Notify the service that wifi is connected or disconnected
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
            Hotspot.hotspotLog("HotspotAgent", "network info = " + networkInfo);
            /* Send out broadcast to Hotspot Service when wifi is connected or disconnected */
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if ((networkInfo.getState() == NetworkInfo.State.CONNECTED) && isAutoConnectEnabled() == true) {
                    // Check if this connection is blacklisted, if it is then do not send a HOTSPOT_DO_LOGIN command.
                    if (isCurrentConnectionBlacklisted(context)) {
                        HotspotService.postNotification("Tap to login to hotspot network", R.drawable.status_offline, HotspotService.NOTICE_ACTION_LOGIN);                        
                    } else {
                        // This broadcast comes back to the HOTSPOT_DO_LOGIN branch above when this
                        // receiver is registered for it.
                        Intent loginIntent = new Intent("ixvirio.hotspot.HOTSPOT_DO_LOGIN");
                        context.sendBroadcast(loginIntent);
                    }
                }
                else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    HotspotService.setDisconnectOccurred();
                    HotspotService.signalWaitObject();
                    if (isAutoConnectEnabled()) {
                        HotspotService.postNotification("WiFi is not connected", R.drawable.status_offline, HotspotService.NOTICE_ACTION_NOTHING);
                    } else {
                        HotspotService.hideNotification(context);
                    }
                }
            }
        }
    }

    /**
     * Reports the shared auto-connect setting held in Hotspot.mAutoConnectEnabled.
     */
    private boolean isAutoConnectEnabled() {
        Hotspot mHotspot = new Hotspot();
        return mHotspot != null ? Hotspot.mAutoConnectEnabled : true;
    }

    /**
     * Static function used to lookup if the current connection is blacklisted or not.
     *
     * @param context used with new HotspotBlacklist()
     * @return true if the current connection is blacklisted
     */
    public static boolean isCurrentConnectionBlacklisted(Context context) {
        SupplicantState state;
        WifiManager mWm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean res = false;

        if (mWm == null) {
            return false;
        }

        WifiInfo mWifiInfo = mWm.getConnectionInfo();
        if (mWifiInfo == null) {
            return false;
        }

        state = mWifiInfo.getSupplicantState();
        // Only a fully associated connection (COMPLETED) is looked up. Any earlier supplicant
        // state counts as not blacklisted.
        if (state != SupplicantState.COMPLETED) {
            return false;
        }

        String bssid = mWifiInfo.getBSSID();
        String ssid = mWifiInfo.getSSID();

        if (ssid == null || bssid == null) {
            return false;
        }

        // Entries must be stored with the same stripped BSSID form or they will not match.
        String stripped_bssid = Hotspot.stripBssid(bssid);
        // All holders of the HotspotService.mBlacklist lock share this database, so open, query
        // and close all happen under it. If dbOpen fails, isBlacklisted returns false.
        synchronized(HotspotService.mBlacklist) {
            HotspotBlacklist bl = new HotspotBlacklist(context);
            bl.dbOpen();
            // The two-argument lookup never matches SSID-only entries, because their bssid is
            // NULL.
            res = bl.isBlacklisted(ssid, stripped_bssid);
            bl.dbClose();
        }
        return res;
    }

    public boolean isWifiDisabled (Context context) {
        // Returns true only when the setting is exactly "0". A missing setting counts as enabled.
        String wifiState = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.WIFI_ON);
        if (wifiState != null && wifiState.equals("0"))
            return true;
        else
            return false;
    }
}
