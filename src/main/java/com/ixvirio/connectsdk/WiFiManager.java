/*
 * Declares the Wi-Fi operations the SDK calls through: state, scanning, saved-network
 * configuration, connect and disconnect control, locks and access-point status. The signatures
 * match android.net.wifi.WifiManager, plus a terminate() hook that implementers define.
 */
package com.ixvirio.connectsdk;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

interface WiFiManager {

    boolean isWifiEnabled();

    List<ScanResult> getScanResults();

    void startScan();

    List<WifiConfiguration> getConfiguredNetworks();

    int addNetwork(WifiConfiguration config);

    int removeNetwork(int netId);

    int disableNetwork(int netId);

    void terminate();

    WifiInfo getConnectionInfo();

    boolean setWifiEnabled(boolean enabled);

    WifiManager.WifiLock createWifiLock(int lockType, String tag);

    void disconnect();

    int enableNetwork(int netId, boolean disableOthers);

    void reassociate();

    void reconnect();

    boolean isWifiApEnabled();
}
