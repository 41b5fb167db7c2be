package com.ixvirio.connectsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import androidx.work.ListenableWorker;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.SSID;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs network checks as WorkManager work. All helpers are static, so the callback, locks and job
 * map below are shared by every instance in the process.
 */
public class NetworkService extends ListenableWorker
{
    /**
     * Keyed by the job's tag. Putting a second job under the same tag replaces the earlier entry
     * but does not stop its thread.
     */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<String, JobThread>();
    private static NSNetworkCallback sNetworkCallback = null;
    /**
     * Each transport scan has its own lock, so a VPN, Wi-Fi and cellular scan can run at the same
     * time. Two scans for the same transport run one after the other.
     */
    private static final Object sVpnNetworkLock = new Object();
    private static final Object sWifiNetworkLock = new Object();
    private static final Object sCellularLock = new Object();

    /**
     * Holds the last Network passed to onAvailable. The waiting thread reads it after block()
     * returns, whether that return came from a signal or a timeout.
     */
    @SuppressLint("NewApi")
    private static class NSNetworkCallback extends ConnectivityManager.NetworkCallback
    {
        private final Object mSync = new Object();
        Network mNetwork;
        @Override
        public void onAvailable(Network network)
        {
            // This is set before notify. If the callback fires before block() starts waiting, the
            // signal is lost, but network() still returns the value.
            mNetwork = network;
            synchronized(mSync)
            {   // signal waiting thread
                mSync.notify();
            }
        }

        /**
         * Returns after at most one second, whether or not onAvailable was called. A null from
         * network() afterwards means nothing arrived in time.
         */
        public void block() throws InterruptedException
        {
            synchronized(mSync)
            {   // wait, we don't care about being signaled
                mSync.wait(1000); // wait up to a second
            }
        }

        public Network network()
        {   // returns null if not available
            // otherwise returns the Network object
            return mNetwork;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @WorkerThread
    private static Network getVpnNetworkByParsingAllNetworks(ConnectivityManager cm, int retry){

        Network activeVpnNetwork = null;

        synchronized (sVpnNetworkLock){

            try{
                Network[] networks = cm.getAllNetworks();
                int len = networks.length;

                for( int i = 0; i < len; i++){
                    Network network = networks[i];
                    Log.d("NetworkService", "getVpnNetwork - net desc " +network.toString());
                    // getNetworkCapabilities returns null for a network that has already gone
                    // away. The dereference below then throws, and the catch turns that into a
                    // retry.
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    Log.d("NetworkService", "getVpnNetwork - net cap " + networkCapabilities.toString());
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)){
                        /** Found VPN network **/
                        if(activeVpnNetwork == null) {
                            /** Remember first one Found the one      **/
                            activeVpnNetwork = network;
                            Log.i("NetworkService", "getVpnNetwork - Vpn Network = " + network.toString());
                        } else {
                            /** Oops found another one that is up.  We go with the first one. **/
                            /** Ignore the second one **/
                            Log.w("NetworkService", "getVpnNetwork - Found multiple Vpn networks, selected "
                                    + activeVpnNetwork.toString() + " ignoring " + network.toString());
                        }
                    }

                }
                return activeVpnNetwork;
            }catch (Exception e){
                Log.e("NetworkService", "getVpnNetwork - error while processing", e);
                if(retry > 0) {
                    //Retry
                    try{
                        // wait() releases sVpnNetworkLock for up to a second, so other VPN scans
                        // can run during the pause. The recursive call re-enters the same monitor,
                        // which is allowed because Java monitors are reentrant.
                        sVpnNetworkLock.wait(1000);
                    } catch (Exception e2){
                        Log.d("NetworkService", "getVpnNetwork - parsing network interrupted");
                    }
                    return getVpnNetworkByParsingAllNetworks(cm, retry - 1);
                }
                return null;
            }

        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @WorkerThread
    private static @Nullable Network getWifiNetworkByParsingAllNetworks(ConnectivityManager cm, int retry){

        Network activeWifiNetwork = null;

        synchronized (sWifiNetworkLock){

            try{
                Network[] networks = cm.getAllNetworks();
                int len = networks.length;

                for( int i = 0; i < len; i++){
                    Network network = networks[i];
                    Log.d("NetworkService", "getWiFiNetwork - net desc " +network.toString());
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    Log.d("NetworkService", "getWiFiNetwork - net cap" + networkCapabilities.toString());
                    // Only accept an unrestricted, non-VPN, non-P2P wifi network
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)){
                        /** Found wifi network **/
                        if(activeWifiNetwork == null) {
                            /** Remember first one Found the one      **/
                            activeWifiNetwork = network;
                            Log.i("NetworkService", "getWiFiNetwork - Wifi Network = " + network.toString());
                        } else {
                            /** Oops found another one that is up.  We go with the first one. **/
                            /** Ignore the second one **/
                            Log.w("NetworkService", "getWiFiNetwork - Found multiple WiFi networks, selected "
                                    + activeWifiNetwork.toString() + " ignoring " + network.toString());
                        }
                    }

                }
                return activeWifiNetwork;
            }catch (Exception e){
                Log.e("NetworkService", "getWiFiNetwork - error while processing", e);
                if(retry > 0) {
                    //Retry
                    try{
                        sWifiNetworkLock.wait(1000);
                    } catch (Exception e2){
                        Log.d("NetworkService", "getWiFiNetwork - parsing network interrupted");
                    }
                    return getWifiNetworkByParsingAllNetworks(cm, retry - 1);
                }
                return null;
            }

        }
    }



    @TargetApi(Build.VERSION_CODES.M)
    @WorkerThread
    private static @Nullable Network getCellularNetworkByParsingAllNetworks(ConnectivityManager cm, int retry){

        Network activeCellularNetwork = null;
        synchronized (sCellularLock){
            try{
                Network[] networks = cm.getAllNetworks();
                int len = networks.length;

                for( int i = 0; i < len; i++){
                    Network network = networks[i];
                    Log.d("NetworkService", "getCellularNetwork - net desc " +network.toString());
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    // Requires INTERNET and NOT_VPN. Unlike the Wi-Fi scan, it does not check
                    // NOT_RESTRICTED.
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)){

                        if(activeCellularNetwork == null) {
                            /** Remember first one Found the one      **/
                            activeCellularNetwork = network;
                            Log.i("NetworkService", "getCellularNetwork - Cellular Network = " + network.toString());
                        } else {
                            /** Oops found another one that is up.  We go with the first one. **/
                            /** Ignore the second one **/
                            Log.w("NetworkService", "getCellularNetwork - Found multiple Cellular networks, selected "
                                    + activeCellularNetwork.toString() + " ignoring " + network.toString());
                        }
                    }

                }

                if(activeCellularNetwork != null)
                    return activeCellularNetwork;
            }catch (Exception e){
                Log.e("NetworkService", "getCellularNetwork - error while processing", e);
            }

            if(retry > 0) {
                //Retry
                try {
                    sCellularLock.wait(1000);
                } catch (InterruptedException e){
                    Log.d("NetworkService","getCellularNetwork - parsing network interrupted");
                }
                return getCellularNetworkByParsingAllNetworks(cm, retry - 1);
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @WorkerThread
    private static @Nullable Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager connectivityManager) {
        /**
         * Ask for the wifi network
         * This network must be WIFI and NOT_VPN, and must not need WIFI_P2P, TRUSTED or SUPL
         */
        /** The callback is shared between requests **/
        try {
            if (sNetworkCallback == null) {
                Log.d("NetworkService", "getWiFiNetwork - Creating callback");
                try {
                    sNetworkCallback = new NSNetworkCallback();
                } catch (Exception e) {
                    Log.e("NetworkService", "getWiFiNetwork - Failed to create Network callback", e);
                    // If the callback cannot be created, this returns before any request is made,
                    // so block() is never reached with a null callback from this path.
                    return null;
                }
            } else {
                Log.d("NetworkService", "getWiFiNetwork - Re-using old callback");
            }
        } catch (Exception e){
            Log.e("NetworkService", "getWiFiNetwork - failed to get callback", e);
        }

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.requestNetwork(new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)
                                .build(),
                        sNetworkCallback);
            }
        } catch (Exception e){
            Log.e("NetworkService", "getWiFiNetwork - error", e);
        }

        /** Now block and wait for the callback or a timeout **/
        Network activeWifiNetwork = null;
        try{
            sNetworkCallback.block();
        } catch (InterruptedException e){
            Log.w("NetworkService","getWiFiNetwork - Interrupted waiting for Network object");
        } catch (Exception e){
            Log.e("NetworkService", "getWiFiNetwork - error while waiting", e);
        }
        Log.d("NetworkService", "getWiFiNetwork - Leaving");
        activeWifiNetwork  = sNetworkCallback.network();
        return activeWifiNetwork;//either null OR a valid Network object
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @WorkerThread
    private static @Nullable Network getCellularNetworkUsingNetworkCallback(ConnectivityManager connectivityManager) {
        /**
         * Ask for the cellular network
         * This network must have INTERNET and NOT_VPN capabilities and be CELLULAR
         */

            Network activeCellularNetwork = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final NSNetworkCallback cellularNetworkCallback = new NSNetworkCallback();
                try {
                    Log.d("NetworkService", "getCellularNetwork - Creating callback");

                    connectivityManager.requestNetwork(new NetworkRequest.Builder()
                                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                    .build(),
                            cellularNetworkCallback);

                    cellularNetworkCallback.block();
                    activeCellularNetwork = cellularNetworkCallback.network();
                    // Reached only when block() did not throw. The Network has already been read,
                    // so unregistering cannot lose it.
                    connectivityManager.unregisterNetworkCallback(cellularNetworkCallback);


                } catch (InterruptedException e) {
                    Log.w("NetworkService", "getCellularNetwork - Interrupted waiting for Network object");
                } catch (Exception e) {
                    Log.e("NetworkService", "getCellularNetwork - error while waiting", e);
                }
                Log.d("NetworkService", "getCellularNetwork - Leaving");
            }
            return activeCellularNetwork;//either null OR a valid Network object
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static @Nullable Network getVpnNetwork(ConnectivityManager cm){

        try {
            // Every Lollipop-or-later release uses the scan here, with one retry. Wi-Fi and
            // cellular use the scan only on API 23 (M).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return getVpnNetworkByParsingAllNetworks(cm, 1);
        }catch (Exception e){
            //Ignore Exception, must be returning null
        }

        return null;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static @Nullable Network getWiFiNetwork(ConnectivityManager cm){

        try {
            // Only API 23 (M) scans getAllNetworks. Every other level goes through requestNetwork.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
                return getWifiNetworkByParsingAllNetworks(cm, 1);
            else
                return getWiFiNetworkUsingNetworkCallback(cm);
        }catch (Exception e){
            //Ignore Exception, must be returning null
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static @Nullable Network getCellularNetwork(Context ctx){

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
                return getCellularNetworkByParsingAllNetworks(connectivityManager, 0);
            else
                return getCellularNetworkUsingNetworkCallback(connectivityManager);
        } catch (Exception e){
            //Ignore Exception, must be returning null
        }

        return null;
    }



    /**
     * An IllegalArgumentException is rethrown to the caller, and sNetworkCallback keeps its value.
     * Any other failure is only logged, and the field also keeps its value.
     */
    private static void cleanupWifiNetwork(Context ctx) {
        if (sNetworkCallback != null){
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(sNetworkCallback);
                sNetworkCallback = null;
                Log.d("NetworkService", "cleanupWifiNetwork - complete");
            } catch (IllegalArgumentException iae) {
                Log.e("NetworkService", "cleanupWifiNetwork - uh oh!  We might be toast!", iae);
                throw iae;
            } catch (Exception e) {
                Log.e("NetworkService", "cleanupWifiNetwork - error", e);
            }
        } else {
            Log.d("NetworkService", "cleanupWifiNetwork - nothing to do");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void reportPortalConnected(Context ctx, boolean connected) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network portalNetwork = getBoundNetwork(ctx);
            if (portalNetwork != null) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Tell the network system whether the bound network has Internet access.
                    Log.d("NetworkService", "reportPortalConnected - reporting " + portalNetwork.toString() + " as "
                            + (connected ? "good" : "bad"));
                    cm.reportNetworkConnectivity(portalNetwork, connected);
                } else {
                    Log.d("NetworkService", "reportPortalConnected - reporting " + portalNetwork.toString()
                            + " as bad to trigger re-evaluation)");
                    cm.reportBadNetwork(portalNetwork);
                }
            } else {
                Log.w("NetworkService", "reportPortalConnected - did not find a bound network, can't report connected!");
            }
        }
    }

    private static PendingIntent getNetworkPendingIntent(Context ctx){
        Intent intent = new Intent("com.ixvirio.connectsdk.ACTION_WIFI_EVENT");
        intent.setPackage(ctx.getPackageName());
        //Prepare a Pending Intent
        final int requestId = (int) (System.currentTimeMillis() & 0x7fffffffL);
        Log.d("NetworkService", "getNetworkPendingIntent - creating request with id: "+requestId);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent= PendingIntent.getBroadcast(ctx, requestId, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;

    }

    private static void setupWifiRequestForOreo(Context ctx){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupWifiRequest(ctx);
        }
    }

    static void cleanupWifiRequest(Context ctx){
        // Runs only above M, the same bound setupWifiRequest uses.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(getNetworkPendingIntent(ctx));
        } else {
            Log.d("NetworkService","cleanupWifiRequest - version too old");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setupWifiRequest(Context ctx){
        // Only API 24 and later registers the request. setupWifiRequestForOreo narrows this
        // further to O and later.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P);
            cm.requestNetwork(builder.build(), getNetworkPendingIntent(ctx));
        } else {
            Log.d("NetworkService","setupWifiRequest - version too old");
        }
    }

    /**
     * Reports a failed login when the current network is the provisioned network.
     * @param appCtx Android {@link Context} to use.
     */
    private static void loginSequenceJobFailedToLaunch(Context appCtx) {
        SSID currentSsid = SSID.getCurrentSSID(appCtx);
        String currentBssid = null;
        Boolean currentSecure = null;
        if(currentSsid != null) {
            currentSsid.getHexSsid();
            currentBssid= currentSsid.getBssid();
            currentSecure = currentSsid.secure();
        }
        String provisionedSsidString = null;
        Boolean provisionedSecure = null;
        // Get the provisioned network, if any.
        boolean isDefaultNetwork = true;
        Pair<SSID, Boolean> p = IntelligentNetworkManager.getProvisionedNetwork(appCtx);
        if (p != null) {
            provisionedSecure = p.first.secure();
            provisionedSsidString = p.first.getHexSsid();
            isDefaultNetwork = p.second;
        }

        // Nothing is reported unless the current SSID is known and both its SSID and its secure
        // flag match the provisioned network.
        if (currentSsid == null || currentSecure == null ||
                !currentSsid.equals(provisionedSsidString) || !currentSecure.equals(provisionedSecure)) {
            // We are not on the correct network, no state change to report.
            return;
        }
        IntelligentNetworkManager.failedLogin(appCtx, Connect.getPolicy(appCtx), currentSsid, isDefaultNetwork, currentBssid, false);
    }

    /**
     * Returns true only if the check thread was started, not if the check passed. The result
     * arrives later as a local broadcast carrying the ssid and bssid extras.
     */
    private static boolean liteCheck(final LoginJob mainThread, final String ssid, final String bssid) {
        final Context ctx = mainThread.getContext();
        String jobname = mainThread.getTag();

        try {
            JobThread thread = new JobThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("NetworkService", "liteCheck - attempting network health check.");
                    boolean success = false;
                    try {
                        LowCostMode policy = new LowCostMode(ctx, Connect.getPolicy(ctx));
                        String healthcheckurl = policy.getLiteNetworkHealthCheckURL();
                        // Returning here still runs the outer finally block, so a missing URL
                        // sends the FAILED broadcast.
                        if (healthcheckurl == null || healthcheckurl.isEmpty() == true) {
                            Log.e("NetworkService", "liteCheck - missing or empty healthcheck url");
                            return;
                        }

                        URL url = new URL(healthcheckurl);
                        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                        try {
                            huc.setAllowUserInteraction(false);
                            // Redirects are followed, so only the final response's status is
                            // checked against 204.
                            huc.setInstanceFollowRedirects(true);

                            // The same policy value is used for both timeouts. HttpURLConnection
                            // takes both in milliseconds.
                            huc.setConnectTimeout(policy.getLiteNetworkHealthCheckTimeout());
                            huc.setReadTimeout(policy.getLiteNetworkHealthCheckTimeout());

                            int returnStatus = huc.getResponseCode();
                            // A 204 (No Content) response means the network is healthy
                            if (returnStatus == 204) {
                                Log.i("NetworkService", "liteCheck - success, returnCode = " + returnStatus);
                                success = true;
                                // Early return here asserting connection healthy code.
                                return;
                            } else {
                                Log.i("NetworkService", "liteCheck - failure, returnCode = " + returnStatus);
                            }
                        } catch (Exception ex1) {
                            // This catch swallows the error, so success stays false and the outer
                            // finally sends FAILED.
                            Log.e("NetworkService", "liteCheck - got exception during check, just assume I/O failure.");
                        } finally {
                            huc.disconnect();
                        }
                    } catch (Exception ex) {
                        Log.e("NetworkService", "liteCheck - exception encountered during check.", ex);
                        success = false;
                    } finally {
                        // This always runs, so exactly one result broadcast is sent per check,
                        // whether it succeeded, failed, or threw.
                        Intent loginResultBroadcast;
                        if (success) {
                            loginResultBroadcast = new Intent("com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL");
                        } else {
                            loginResultBroadcast = new Intent("com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED");
                        }
                        loginResultBroadcast.putExtra("ssid", ssid);
                        loginResultBroadcast.putExtra("bssid", bssid);
                        // Setting the package keeps the intent within this app.
                        // LocalBroadcastManager delivers it only inside the process.
                        loginResultBroadcast.setPackage(ctx.getPackageName());
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(loginResultBroadcast);
                    }
                }
            });

            // The job is recorded before start(), so the map already holds the thread when the
            // check begins.
            sRunningJobs.put(jobname, thread);
            thread.start();
        } catch (Exception e) {
            Log.e("NetworkService", "liteCheck - failed to run check.", e);
            return false;
        }
        return true;
    }
}
