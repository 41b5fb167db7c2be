package com.ixvirio.connectsdk;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkService extends ListenableWorker
{

    /**
     * Tag to thread of every job currently started by this class. The map is static so concurrent
     * workers can check each other by tag.
     */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<String, JobThread>();
    private static Semaphore sJobLock = new Semaphore(1, true);//fair ordering of waiting jobs
    /**
     * Id of the job holding sJobLock, or 0 when no job holds it.
     */
    private static AtomicInteger sJobTag = new AtomicInteger(0);

    /**
     * Ends any active session and clears its prefs, lets IntelligentNetworkManager handle a
     * provisioned-network disconnect, and then updates the status notification. boundNetworkChange
     * is true only for a move between BSSIDs of the same session network.
     */
    private void handleDisconnect(Context appContext, PrefsHelper helper, boolean inSession, String lastSsid, String lastBssid, Boolean lastSecure,
                                  boolean boundNetworkChange, Core.Handle coreHandle)
    {
        //
        // If we were in a session, then shutdown the session (notice that we handle shutting down the session even if the service is not running)
        //
        Policy policy = Connect.getPolicy(appContext);
        if (inSession)
        {
            // Session status is reported before coreDisconnect and stopSession tear the session
            // down. A null security flag is reported as false.
            reportSessionStatus(appContext, policy, lastSsid, lastBssid, (lastSecure == null) ? false : lastSecure);
            Log.i("NetworkService", "handleDisconnect - close current session");
            coreDisconnect(appContext, policy, helper, coreHandle);
            stopSession(appContext, policy);
            //
            // Clean up the session preferences
            //
            helper.put("in-session", false);
            helper.remove("session-ssid", false);
            helper.remove("session-bssid", false);
            helper.remove("session-secure", false);
            helper.remove("session-qos", false);
            helper.remove("session-qos-report", false);
            helper.remove("session-last-login-ts", false);
            helper.remove("session-last-qos-ts", false);
            // Every earlier remove passes false; this last one passes true to write the cleared
            // session to disk once.
            helper.remove("session-qos-count", true);
        }
        else
        {
            Log.d("NetworkService", "handleDisconnect - not in a session");
        }

        //
        // If a provisioned network is set, let the network manager handle its disconnect.
        //
        Pair<SSID, Boolean> provisionedNetwork = IntelligentNetworkManager.getProvisionedNetwork(appContext);
        if (provisionedNetwork != null)
        {
            // Moving between access points of the same network keeps the provisioned network; only
            // a real disconnect hands it to provisionedWifiDisconnected.
            if (boundNetworkChange)
            {
                Log.i("NetworkService", "handleDisconnect - moving between bss of same network, skip saved network removal");
            }
            else
            {
                Log.i("NetworkService", "handleDisconnect - disconnect while provisioned network set");
                IntelligentNetworkManager.provisionedWifiDisconnected(appContext, policy, provisionedNetwork.first, provisionedNetwork.second, lastBssid);
            }
        }
        else
        {
            Log.d("NetworkService", "handleDisconnect - no provisioned network set, either because non-managed ssid or managed and we already removed it");
        }

        VenueMessage.hideNotificationIcon(appContext);
        VenueMessage.clearLastPostLoginInfo(appContext);
        NotificationManager notManager = NotificationManager.getInstance();
        // Status notifications are posted only while the service is started and not in passive
        // mode; otherwise any status notification is hidden.
        if (Connect.isServiceStarted(appContext) && !Connect.getPassiveMode(appContext, policy))
        {
            if (Connect.getCvnDisabled(appContext, policy) || !Connect.evaluateAutoConnectEnabled(appContext, policy))
            {
                notManager.hideStatusNotification(appContext, true, true);
                Connect.signalOnCellular(appContext);
            }
            else
            {
                String wifiOnSetting = Settings.Secure.getString(appContext.getContentResolver(), Settings.Global.WIFI_ON);
                WifiManager mainWifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                boolean wifiEnabled = mainWifi.isWifiEnabled();
                // Java precedence groups this as (setting present and "0") or the manager reports
                // Wi-Fi disabled. Either one selects the "not enabled" message.
                if (wifiOnSetting != null && wifiOnSetting.equals("0") || !wifiEnabled)
                {
                    notManager.postStatusNotification(appContext, policy, appContext.getString(R.string.ds_wifi_not_enabled), R.drawable.ds_status_offline, 4);
                }
                else
                {
                    notManager.postStatusNotification(appContext, policy, appContext.getString(R.string.ds_wifi_not_connected), R.drawable.ds_status_offline, 0);
                }
                Connect.signalOnCellular(appContext);
            }
        }
        else
        {
            notManager.hideStatusNotification(appContext, true, true);
        }
    }

    /**
     * Spin up a network monitor, which tracks wifi connectivity while pending a reason to do a login or qos
     *
     * @param resultSettableFuture The instance to apply the results of execution to
     * @return ListenableFuture<ListenableWorker.Result>
     */
    private ListenableFuture<Result> networkMonitor(SettableFuture<Result> resultSettableFuture)
    {

        final Context appContext = getApplicationContext();

        final String tag = getInputData().getString("tag");

        // Only one monitor job runs at a time; defer to another monitor that is already running.
        if ((sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.network-monitor-a-job") && !"com.ixvirio.connectsdk.networkservice.network-monitor-a-job".equals(tag)) ||
                (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.network-monitor-b-job") && !"com.ixvirio.connectsdk.networkservice.network-monitor-b-job".equals(tag)) ||
                (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job") && !"com.ixvirio.connectsdk.networkservice.network-monitor-prime-job".equals(tag)))
        {
            Log.i("NetworkService", "networkMonitor - defer to concurrent monitor job.  Abandoning " + tag);
            // The tag may not have been put yet; removing a missing key is a no-op.
            sRunningJobs.remove(tag);
            //job will be discarded.
            resultSettableFuture.set(Result.success());
            return resultSettableFuture;
        }
        try
        {
            JobThread newJobThread = new JobThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("NetworkService", "networkMonitor - wait");
                    // Do not run while a login or qos job is running.
                    if (!sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-a-job") && !sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-b-job") && !sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-prime-job") &&
                            !sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job") && !sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job") && !sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job"))
                    {
                        // tryAcquire does not block. A Semaphore's untimed tryAcquire also takes a
                        // free permit ahead of any queued waiters, even though the semaphore is
                        // fair. If another job holds the permit, this job does not wait; it goes
                        // to the else branch.
                        if (sJobLock.tryAcquire())
                        {
                            boolean failed = false;
                            try
                            {
                                // Record the holder right after acquiring, so the finally block
                                // and other jobs reading sJobTag can tell which job owns the lock.
                                sJobTag.set(jobTagToId(tag));
                                Log.d("NetworkService", "networkMonitor - start");

                                try
                                {
                                    //cancel the other monitor jobs
                                    WorkManager manager = WorkManager.getInstance();
                                    // Only the three monitor tags cancel anything; any other tag
                                    // falls through. Errors from WorkManager are logged and the
                                    // monitor continues.
                                    switch (tag)
                                    {
                                        case "com.ixvirio.connectsdk.networkservice.network-monitor-a-job":
                                            manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-b-job");
                                            manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
                                            break;
                                        case "com.ixvirio.connectsdk.networkservice.network-monitor-b-job":
                                            manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
                                            manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
                                            break;
                                        case "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job":
                                            manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
                                            manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-b-job");
                                            break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("NetworkService", "networkMonitor - error " + e.toString());
                                }

                                PrefsHelper helper = new PrefsHelper(appContext, "networkservice-prefs");

                                String lastSsid = helper.get("last-ssid", null);
                                String lastBssid = helper.get("last-bssid", null);

                                String ssid = null;
                                String bssid = null;
                                Boolean secure = null;
                                SSID currentSsid = SSID.getCurrentSSID(appContext);
                                if (currentSsid != null)
                                {
                                    ssid = currentSsid.getHexSsid();
                                    bssid = currentSsid.getBssid();
                                    secure = currentSsid.secure();
                                }
                                boolean disconnect = false;
                                boolean connected = false;
                                boolean sameSession = false;
                                String lastSession_ssid = helper.get("session-ssid", null);
                                String lastSession_bssid = helper.get("session-bssid", null);
                                String tmp = helper.get("session-secure", null);
                                // Boolean.valueOf(String) yields true only for "true"
                                // (case-insensitive); any other stored text reads as false. A
                                // missing key stays null, meaning unknown.
                                Boolean lastSession_secure = (tmp == null) ? null : Boolean.valueOf(tmp);
                                // Read before handleDisconnect clears the session prefs.
                                boolean inSession = helper.get("in-session", false);
                                //first determine if we went from a connected to a disconnected state
                                if (lastSsid != null && lastBssid != null)
                                {
                                    boolean sameSsid = lastSsid.equals(ssid);
                                    if (sameSsid && lastBssid.equals(bssid))
                                    {
                                        //still connected to the same network and bssid, no action to take other than schedule a new monitor
                                        Log.i("NetworkService", "networkMonitor - still connected to " + lastSsid + ", " + lastBssid);
                                    }
                                    else if (ssid != null && bssid != null)
                                    {
                                        //we are no longer connected to the previous bssid but connected to a new one
                                        Log.i("NetworkService", "networkMonitor - no longer connected to " + lastSsid + ", " + lastBssid + ", connected to new wifi: " + ssid + ", " + bssid);
                                        disconnect = true;
                                        connected = true;
                                        // Only a move to a new BSSID within the same SSID as the
                                        // recorded session counts as the same session. If either
                                        // side's security is unknown (null), the move is treated
                                        // as a match. A change between secure and open ends the
                                        // session.
                                        if (sameSsid && ssid.equals(lastSession_ssid))
                                        {
                                            //same ssid as the session; same session unless the security changed
                                            if (secure == null || lastSession_secure == null || secure.equals(lastSession_secure))
                                            {
                                                sameSession = true;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Log.i("NetworkService", "networkMonitor - no longer connected to " + lastSsid + ", " + lastBssid);
                                        disconnect = true;
                                        connected = true;
                                    }
                                }
                                else if (ssid != null && bssid != null)
                                {
                                    Log.i("NetworkService", "networkMonitor - connected to " + ssid + ", " + bssid);
                                    //not connected before, connected now
                                    connected = true;
                                }
                                else
                                {
                                    // There is no Wi-Fi now and no last network was recorded, but
                                    // the state still says ONWIFI. Force the disconnect path so
                                    // the state and notifications are corrected.
                                    if (Connect.getCurrentState(appContext) == Connect.State.ONWIFI)
                                    {
                                        Log.i("NetworkService", "networkMonitor - no wifi connected, but still marked as onCellular");
                                        connected = true;
                                        disconnect = true;
                                    }
                                    else
                                    {
                                        Log.i("NetworkService", "networkMonitor - no wifi connected.");
                                        connected = true;
                                    }
                                }

                                //now disconnect, if needed
                                if (disconnect)
                                {
                                    //cancel the jobs as they no longer apply
                                    try
                                    {
                                        WorkManager manager = WorkManager.getInstance();
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
                                        manager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                                        if (Build.VERSION.SDK_INT >= 26)
                                        {
                                            LoginService.cancelJobs(appContext);
                                        }
                                    }
                                    catch (Throwable t)
                                    {
                                        Log.e("NetworkService", "networkMonitor - couldn't cancel jobs: " + t.toString());
                                    }
                                    // One core reference is held for the whole disconnect, so
                                    // coreDisconnect and the DNS and session calls all see the
                                    // same core. The finally block drops the reference even if
                                    // handleDisconnect throws.
                                    Core.Handle coreHandle = Core.createHandle(appContext);//keep same ref on core through handleDisconnect
                                    try
                                    {
                                        handleDisconnect(appContext, helper, inSession, lastSession_ssid, lastSession_bssid, lastSession_secure, sameSession, coreHandle);
                                    }
                                    finally
                                    {
                                        coreHandle.removeRef();
                                    }
                                }
                                // connected is true in every branch except "same SSID and same
                                // BSSID as last time". So the else branch below runs only when
                                // nothing changed.
                                if (connected)
                                {
                                    helper.put("last-ssid", ssid, false);
                                    // Only this last put passes true. The earlier put deferred its
                                    // write, so both values reach disk together.
                                    helper.put("last-bssid", bssid, true);//last call so invoke the write to disk

                                    setupWifiRequestForOreo(appContext);
                                }
                                else//still on the same network
                                {
                                    //schedule the login and qos runners to protect against stuck jobs
                                    if (helper.get("in-session", false) || helper.get("need-login", false))
                                    {
                                        long now = System.currentTimeMillis();
                                        long lastLogin = helper.get("session-last-login-ts", 0L);
                                        long lastQos = helper.get("session-last-qos-ts", 0L);
                                        // 290000 ms is 4 min 50 s and 50000 ms is 50 s. A
                                        // timestamp of 0 means none was recorded yet. In that case
                                        // now - 0 always exceeds the threshold, hence the inner
                                        // check on 0.
                                        if (now - lastLogin >= 290000L)
                                        {
                                            if (lastLogin == 0)
                                            {
                                                Log.w("NetworkService", "networkMonitor - monitor triggered before we have our first login.  Reschedule the login.");
                                                scheduleLoginJob(appContext, false, "com.ixvirio.connectsdk.networkservice.login-prime-job");
                                            }
                                            else
                                            {
                                                scheduleLoginJob(appContext, true, "com.ixvirio.connectsdk.networkservice.login-prime-job");
                                            }
                                        }
                                        else if (now - lastQos >= 50000L)
                                        {
                                            if (lastQos == 0)
                                            {
                                                Log.w("NetworkService", "networkMonitor - monitor triggered before we have our first qos.  Reschedule the qos.");
                                                scheduleActiveNetworkEvaluationJob(appContext, false, "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                                            }
                                            else
                                            {
                                                scheduleActiveNetworkEvaluationJob(appContext, true, "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                                            }
                                        }
                                    }

                                    //chain the monitor.
                                    scheduleNetworkMonitorJob(appContext, ("com.ixvirio.connectsdk.networkservice.network-monitor-a-job".equals(tag) ? "com.ixvirio.connectsdk.networkservice.network-monitor-b-job" : "com.ixvirio.connectsdk.networkservice.network-monitor-a-job"));

                                }

                                Log.d("NetworkService", "networkMonitor - success");
                            }
                            catch (Exception e)
                            {
                                Log.e("NetworkService", "networkMonitor - failed: " + e.toString());
                                failed = true;
                            }
                            finally
                            {
                                // release the job lock only if this job still holds it
                                int jobTagId = jobTagToId(tag);
                                // Release the permit only if sJobTag still holds this job's id,
                                // then reset it to 0. The compare-and-set makes the release happen
                                // at most once per acquire, so the single permit is never returned
                                // twice.
                                if (sJobTag.compareAndSet(jobTagId, 0))
                                {
                                    sJobLock.release();
                                }

                                sRunningJobs.remove(tag);

                                // An exception anywhere in the monitor body asks WorkManager to
                                // retry. Normal completion reports success whether or not anything
                                // changed.
                                resultSettableFuture.set(failed ? Result.retry() : Result.success());
                            }
                        }
                        else
                        {
                            //another job holds the lock
                            try
                            {
                                String runningJobTag = jobIdToTag(sJobTag.get());
                                // If the lock holder is itself a monitor, this job ends without
                                // scheduling a successor, so only one monitor chain continues. Any
                                // other holder means the chain must be kept alive by scheduling
                                // the next monitor.
                                if ("com.ixvirio.connectsdk.networkservice.network-monitor-a-job".equals(runningJobTag) || "com.ixvirio.connectsdk.networkservice.network-monitor-b-job".equals(runningJobTag) || "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job".equals(runningJobTag))
                                {
                                    //don't chain another running monitor
                                    Log.d("NetworkService", "networkMonitor - another monitor job is running.  Abandonning " + tag);
                                }
                                else
                                {
                                    Log.d("NetworkService", "networkMonitor - some other job is running.  Schedule another monitor.");
                                    // Alternate tags: tag a schedules b, and tag b or prime
                                    // schedules a. The next unique work item is therefore never
                                    // the one currently running.
                                    scheduleNetworkMonitorJob(appContext, ("com.ixvirio.connectsdk.networkservice.network-monitor-a-job".equals(tag) ? "com.ixvirio.connectsdk.networkservice.network-monitor-b-job" : "com.ixvirio.connectsdk.networkservice.network-monitor-a-job"));
                                }
                            }
                            finally
                            {
                                sRunningJobs.remove(tag);
                                resultSettableFuture.set(Result.success());
                            }
                        }
                    }
                    else
                    {
                        Log.i("NetworkService", "networkMonitor - deferring to concurrent login or qos job.");
                        scheduleNetworkMonitorJob(appContext, ("com.ixvirio.connectsdk.networkservice.network-monitor-a-job".equals(tag) ? "com.ixvirio.connectsdk.networkservice.network-monitor-b-job" : "com.ixvirio.connectsdk.networkservice.network-monitor-a-job"));
                        sRunningJobs.remove(tag);
                        //job will be discarded.
                        resultSettableFuture.set(Result.success());
                    }
                }

            });
            // Register the thread before starting it. The thread removes its own tag when it
            // finishes, so starting first could let that removal run before this put and leave a
            // stale entry. A stale entry would make every later monitor defer at the check above.
            sRunningJobs.put(tag, newJobThread);
            newJobThread.start();
        }
        catch (Exception e)
        {
            Log.e("NetworkService", "networkMonitor - error creating monitor.", e);
            // If the thread could not be created or started, schedule a prime monitor so
            // monitoring does not stop, and report failure for this run.
            scheduleNetworkMonitorJob(appContext, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
            sRunningJobs.remove(tag);
            resultSettableFuture.set(Result.failure());
        }

        return resultSettableFuture;
    }

    /**
     * Retrieve a network object we are currently bound to (or null if unbound) using the ConnectivityManager
     *
     * @param appContext Valid Context instance
     * @return Network instance or null
     */
    private static Network getBoundNetwork(Context appContext)
    {
        Network network = null;
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21)
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                network = connMgr.getBoundNetworkForProcess();
            }
            else
            {
                network = ConnectivityManager.getProcessDefaultNetwork();
            }
        }

        return network;
    }

    /**
     * Retrieves a valid id for a network requiring sdk version 23 or higher.  Returns -1 if
     * the calling API version before 23.
     *
     * @param network The network to retrieve the id from
     * @return Assigned id or -1
     */
    @TargetApi(23)
    private static int getNetworkId(Network network)
    {
        int id = -1;
        if (Build.VERSION.SDK_INT >= 23)
        {
            try
            {
                long handle = network.getNetworkHandle();
                Log.d("NetworkService", "getNetworkId - network Handle: " + handle + ", network Id: " + network.toString());
                final int contextId = Integer.parseInt(network.toString());
                id = contextId;
            }
            catch (NumberFormatException nfe)
            {
                //leave id set to -1
            }
            catch (Exception e)
            {
                //leave id set to -1
            }
        }

        return id;
    }

    /**
     * Binds to a particular network.  Depending on the API level, either the ConnectivityManager
     * binding or the process default network is used.
     *
     * @param context The caller's valid context
     * @param network The network to bind to
     * @return true if successful, otherwise false
     */
    private static boolean bindToNetwork(Context context, Policy policy, Network network, Core.Handle coreHandle)
    {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This assigns as well as tests; success carries the bind result out of the branch.
            if (success = connMgr.bindProcessToNetwork(network))
            {
                LinkProperties linkProperties = connMgr.getLinkProperties(network);
                Log.d("NetworkService", "bindToNetwork - bindProcessToNetwork, success: " + network.toString() + "\nDNS Servers: " + linkProperties.getDnsServers().toString());
                //pass the network's DNS servers to core
                coreHandle.get().hotspotSetDnsServers(linkProperties.getDnsServers());
            }
            else
            {
                Log.d("NetworkService", "bindToNetwork - bindProcessToNetwork, failed: " + network.toString());
            }
        }
        else if (Build.VERSION.SDK_INT >= 21)
        {
            success = ConnectivityManager.setProcessDefaultNetwork(network);
            Log.d("NetworkService", "bindToNetwork - setProcessDefaultNetwork, " + (success ? "success: " : "failed: ") + network.toString());
        }

        return success;
    }

    /**
     * Call api to clear bound network.  Enables binding to all networks via the ConnectivityManager
     *
     * @param context The caller's valid context
     * @return true if successful, otherwise false
     */
    private static boolean unbindNetwork(Context context)
    {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            success = connMgr.bindProcessToNetwork(null);
            Log.d("NetworkService", "unbindNetwork - bindProcessToNetwork, null: " + (success ? "success" : "failed"));
        }
        else if (Build.VERSION.SDK_INT >= 21)
        {
            success = ConnectivityManager.setProcessDefaultNetwork(null);
            Log.d("NetworkService", "unbindNetwork - setProcessDefaultNetwork, null: " + (success ? "success" : "failed"));
        }
        return success;
    }
}
