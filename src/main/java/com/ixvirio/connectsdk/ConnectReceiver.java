/*
 * Receives system and app broadcasts and turns each one into a call on NetworkService, Connect,
 * Bootstrap, IntelligentNetworkManager or ConnectService. onReceive sets up logging and then
 * passes the action to handleIntent. The four WiFi and connectivity branches share state kept by
 * NetworkService: the last SSID, the last state and detailed state, and the current network info.
 * Each branch compares a new event against that state, so a connected or disconnected job is
 * scheduled once per change rather than once per broadcast. Those four branches do nothing while
 * NetworkService.isEnabled is false.
 */
package com.ixvirio.connectsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.SSID;

public class ConnectReceiver extends BroadcastReceiver
{
    private static final String TAG = "ConnectReceiver";

    public ConnectReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Logging is set up with the application context before anything else, so the log calls
        // below work even when this receiver is the first code to run.
        Logger.init(context.getApplicationContext());

        String action = intent.getAction();

        Log.d(TAG, "onReceive - action received: " + action);

        try {
            // Any exception thrown while handling the action is logged here and not propagated out
            // of onReceive.
            handleIntent(context, action, intent);
        } catch (Exception e) {
            Log.e(TAG, "onReceiver - error", e);
        }
    }

    /**
     * Dispatches on an exact string match of the action. The action must be non-null, because
     * equals is called on it. Actions that match no branch are only logged as errors.
     */
    static void handleIntent(Context context, String action, Intent intent)
    {
        if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // On Oreo, retry an overdue login once the device is unlocked while on WiFi.
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)) {
                Connect.State cstate = Connect.getCurrentState(context);
                if (cstate == Connect.State.ONWIFI) {
                    // Reached only on API 26 and 27, and only when Connect reports the ONWIFI
                    // state.
                    NetworkService.scheduleOverdueLoginForOreo(context);
                }
            }
        } else if (action.equals("com.ixvirio.connectsdk.ACTION_WIFI_EVENT")) {
            if (NetworkService.isEnabled(context)) {
                // The network comes from the ConnectivityManager EXTRA_NETWORK parcelable. Without
                // it nothing is recorded and only a warning is logged.
                Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
                if (network != null) {
                    // While Overdrive is running, the event is dropped and the stored SSID and
                    // network stay unchanged.
                    if (!Overdrive.isRunning()) {
                        // The current SSID and the network are recorded before the connected job
                        // is scheduled.
                        NetworkService.setLastSsid(context, SSID.getCurrentSSID(context));
                        NetworkService.setNetwork(network);
                        NetworkService.scheduleWifiConnectedEventJob(context);
                    } else {
                        Log.i(TAG, "handleIntent - skip handling of ACTION_WIFI_EVENT, overdrive is running.");
                    }
                } else {
                    Log.w(TAG, "handleIntent - ACTION_WIFI_EVENT received with no EXTRA_NETWORK");
                }
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (NetworkService.isEnabled(context)) {
                // A missing extra defaults to WIFI_STATE_UNKNOWN, which falls into the no-op
                // group.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_ENABLED:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                    default:
                        // Noop, do nothing.
                        Log.i(TAG, "handleIntent - not waking service for wifi state: " + state);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.i(TAG, "handleIntent - waking service, wifi is disabled");
                        // A disconnected job is scheduled only when a last SSID was recorded.
                        // Clearing it first means a repeated DISABLED broadcast schedules nothing
                        // more.
                        SSID lastSSID = NetworkService.getLastSsid(context);
                        if (lastSSID != null) {
                            NetworkService.setLastSsid(context, null);
                            NetworkService.scheduleWifiDisconnectedEventJob(context);
                        }
                        break;
                }
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (NetworkService.isEnabled(context)) {
                // The type defaults to -1 when the extra is missing. That value never equals
                // TYPE_WIFI, so such broadcasts are only logged.
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.i(TAG, "handleIntent - CONNECTIVITY_ACTION: type = " + type + ", NetworkInfo = " + ni);
                if (type == ConnectivityManager.TYPE_WIFI) {
                    SSID lastSSID = NetworkService.getLastSsid(context);
                    // The NetworkInfo is stored for every WiFi connectivity broadcast, before its
                    // state is checked.
                    NetworkService.setNetworkInfo(ni);

                    NetworkInfo.State state = ni.getState();
                    if (NetworkInfo.State.CONNECTED == state) {
                        // A null last SSID means no connect has been reported yet. For example,
                        // two CONNECTED broadcasts in a row schedule the connected job only once,
                        // until a DISCONNECTED clears the SSID.
                        if (lastSSID == null) {
                            NetworkService.setLastSsid(context, SSID.getCurrentSSID(context));
                            NetworkService.scheduleWifiConnectedEventJob(context);
                        }
                    } else if (NetworkInfo.State.DISCONNECTED == state) {
                        // This mirrors the connect case: only the first DISCONNECTED after a
                        // recorded SSID schedules the disconnected job.
                        if (lastSSID != null) {
                            NetworkService.setLastSsid(context, null);
                            NetworkService.scheduleWifiDisconnectedEventJob(context);
                        }
                    }
                }
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            if (NetworkService.isEnabled(context)) {
                // NetworkInfo is read from the WifiManager extra and compared with the persisted
                // last state. The detailed state is overwritten on every broadcast, but the state
                // is saved only when it changed.
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = ni.getState();
                NetworkInfo.DetailedState ds = ni.getDetailedState();
                NetworkInfo.State lastState = NetworkService.getLastState(context);
                NetworkInfo.DetailedState lastDS = NetworkService.getLastDetailedState(context);
                NetworkService.setLastDetailedState(context, ds);
                // Remember the SSID so later events can be compared against it.
                SSID lastSsid = NetworkService.getLastSsid(context);
                // ssid stays null unless the state is CONNECTED, and the same-state branch below
                // relies on that.
                SSID ssid = null;
                // The stored SSID is refreshed on connect and cleared on disconnect before the
                // state comparison. lastSsid keeps the value from before this broadcast.
                if (NetworkInfo.State.CONNECTED == state) {
                    ssid = SSID.getCurrentSSID(context);
                    NetworkService.setLastSsid(context, ssid);
                } else if (NetworkInfo.State.DISCONNECTED == state) {
                    NetworkService.setLastSsid(context, null);
                }
                if (state != lastState) {
                    NetworkService.setLastState(context, state);
                    NetworkService.setNetworkInfo(ni);
                    // Skips CONNECTING to DISCONNECTED when no SSID had been recorded, that is, an
                    // attempt that never connected.
                    if (NetworkInfo.State.DISCONNECTED != state || NetworkInfo.State.CONNECTING != lastState || lastSsid != null) {
                        // Skips UNKNOWN to CONNECTED when an SSID was already recorded before this
                        // broadcast.
                        if (NetworkInfo.State.CONNECTED != state || NetworkInfo.State.UNKNOWN != lastState || lastSsid == null) {
                            // Other new states, such as CONNECTING, only update the stored state
                            // and network info.
                            if (NetworkInfo.State.CONNECTED == state) {
                                Log.i(TAG, "handleIntent - Wake service for wifi state change. New state: " + state + "/" + ds + ", last state: " + lastState + "/" + lastDS);
                                NetworkService.scheduleWifiConnectedEventJob(context);
                            } else if (NetworkInfo.State.DISCONNECTED == state) {
                                if (NetworkInfo.State.CONNECTING == lastState) {
                                    Log.d(TAG, "handleIntent - connecting => disconnected, last ssid: " + (lastSsid == null ? "null" : lastSsid.fullString()));
                                }
                                Log.i(TAG, "handleIntent - Wake service for wifi state change. New state: " + state + "/" + ds + ", last state: " + lastState + "/" + lastDS);
                                NetworkService.scheduleWifiDisconnectedEventJob(context);
                            }
                        }
                    }
                } else if (NetworkInfo.State.CONNECTED == state && NetworkInfo.State.CONNECTED == lastState) {
                    // The WiFi SSID changed while the WiFi stayed connected.
                    if (lastSsid != null && !lastSsid.compareTo(ssid, SSID.MODE_SSID_BSSID) ||
                        lastSsid == null && ssid != null) {
                        Log.i(TAG, "handleIntent - Wake service for wifi change without state change. New state: " + state + "/" + ds + ", last state: " + lastState + "/" + lastDS);
                        // Reached when the SSID read now differs from the recorded one under the
                        // SSID.MODE_SSID_BSSID comparison, or when none was recorded and one is
                        // now known.
                        NetworkService.setNetworkInfo(ni);
                        NetworkService.scheduleWifiConnectedEventJob(context);
                    }
                }
            }
        } else if (action.equals("com.ixvirio.hotspot.ACTIVE_APP")) {
            // Active-app broadcasts are handed whole to Bootstrap.
            Bootstrap.handleActiveAppIntent(context, intent);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // After a boot or an update of this package, stored state is cleansed before services
            // are woken.
            Connect.cleanseStateOnBoot(context);
            Connect.wakeServices(context);
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            Connect.wakeServices(context);
        } else if (action.equals("com.ixvirio.connectsdk.ENABLE_WIFI_ACTION")) {
            // The user-requested WiFi enable is applied before services are woken.
            IntelligentNetworkManager.enableWifiFromUserAction(context);
            Connect.wakeServices(context);
        } else if (action.equals(Connect.EULA_NOTICE_CLEARED)) {
            ConnectService.eulaNotificationCleared(context);
        } else {
            Log.e(TAG, "handleIntent - unhandled action: " + action);
        }
    }
}
