package com.ixvirio.connectsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter2;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of the network status tracker engine.  Runs as a {@link ListenableWorker}
 * whose jobs are scheduled by tag.
 */
public class NetworkService extends ListenableWorker {
    /** the tag used for logging purposes */
    private static final String TAG = "NetworkService";
    /** the key used for shared preferences */
    private static final String PREFERENCES = "networkservice-prefs";

    /** name for a job tag used for the null job */
    private final static String NULL_JOB_TAG = "com.ixvirio.connectsdk.networkservice.null-job";
    /** the job id used for the null job */
    private final static int NULL_JOB_ID = 0;
    /** name for a job tag used to scheduling prime processing */
    private final static String PRIME_JOB_TAG = "com.ixvirio.connectsdk.networkservice.prime-job";
    /** the job id used for scheduling prime processing */
    private final static int PRIME_JOB_ID = 1;
    /** the job window in seconds used for prime jobs */
    private final static int PRIME_JOB_WINDOW_DELTA = 1;
    /** the base job force in seconds used for prime jobs */
    private final static int PRIME_JOB_BASE = 3;
    /** name for a job tag used to schedule Wi-Fi A network monitor processing */
    private final static String NETWORK_MONITOR_A_JOB_TAG = "com.ixvirio.connectsdk.networkservice.network-monitor-a-job";
    /** the job id for network monitor A jobs */
    private final static int NETWORK_MONITOR_A_JOB_ID = 2;
    /** name for a job tag used to schedule Wi-Fi B network monitor processing */
    private final static String NETWORK_MONITOR_B_JOB_TAG = "com.ixvirio.connectsdk.networkservice.network-monitor-b-job";
    /** the job id for network monitor B jobs */
    private final static int NETWORK_MONITOR_B_JOB_ID = 3;
    /** name for a job tag used to schedule Prime network monitor processing */
    private final static String NETWORK_MONITOR_PRIME_JOB_TAG = "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job";
    /** the job id for network monitor Prime jobs */
    private final static int NETWORK_MONITOR_PRIME_JOB_ID = 4;
    /** the job window delta in seconds used for network monitor jobs */
    private final static int NETWORK_MONITOR_JOB_WINDOW_DELTA = 10;
    /** the base job force in seconds used for network monitor jobs */
    private final static int NETWORK_MONITOR_JOB_BASE = 60;
    /** name for a job tag used to schedule Wi-Fi connected event processing */
    private final static String WIFI_CONNECTED_EVENT_JOB_TAG = "com.ixvirio.connectsdk.networkservice.wifi-connected-event-job";
    /** the job id for wifi connected event jobs */
    private final static int WIFI_CONNECTED_EVENT_JOB_ID = 5;
    /** name for a job tag used to schedule Wi-Fi disconnected event processing */
    private final static String WIFI_DISCONNECTED_EVENT_JOB_TAG = "com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job";
    /** the job id for wifi disconnected event jobs */
    private final static int WIFI_DISCONNECTED_EVENT_JOB_ID = 6;
    /** name for a job tag used to schedule login processing */
    private final static String LOGIN_A_JOB_TAG = "com.ixvirio.connectsdk.networkservice.login-a-job";
    /** the job id for login A jobs */
    private final static int LOGIN_A_JOB_ID = 7;
    /** name for a job tag used to schedule login processing */
    private final static String LOGIN_B_JOB_TAG = "com.ixvirio.connectsdk.networkservice.login-b-job";
    /** the job id for login B jobs */
    private final static int LOGIN_B_JOB_ID = 8;
    /** name for a job tag used to schedule Prime login processing */
    private final static String LOGIN_PRIME_JOB_TAG = "com.ixvirio.connectsdk.networkservice.login-prime-job";
    /** the job id for login Prime jobs */
    private final static int LOGIN_PRIME_JOB_ID = 9;
    /** name for a job tag used to schedule notifications processing */
    private final static String HANDLE_NOTIFICATIONS_JOB_TAG = "com.ixvirio.connectsdk.networkservice.handle-notifications-job";
    /** the job id for handle notifications jobs */
    private final static int HANDLE_NOTIFICATIONS_JOB_ID = 10;
    /** name for a job tag used to schedule vpn connect processing */
    private final static String VPN_CONNECT_JOB_TAG = "com.ixvirio.connectsdk.networkservice.vpn-connect-job";
    /** the job id for vpn connect jobs */
    private final static int VPN_CONNECT_JOB_ID = 11;
    /** name for a job tag used to schedule active network evaluation A processing */
    private final static String ACTIVE_NETWORK_EVALUATION_A_JOB_TAG = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job";
    /** the job id for active network evaluation A jobs */
    private final static int ACTIVE_NETWORK_EVALUATION_A_JOB_ID = 12;
    /** name for a job tag used to schedule active network evaluation B processing */
    private final static String ACTIVE_NETWORK_EVALUATION_B_JOB_TAG = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job";
    /** the job id for active network evaluation B jobs */
    private final static int ACTIVE_NETWORK_EVALUATION_B_JOB_ID = 13;
    /** name for a job tag used to schedule active network evaluation prime processing */
    private final static String ACTIVE_NETWORK_EVALUATION_PRIME_JOB_TAG = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job";
    /** the job id used for active network evaluation prime jobs */
    private final static int ACTIVE_NETWORK_EVALUATION_PRIME_JOB_ID = 14;
    /** the base job force in seconds used for low priority jobs */
    private static final int DEFERRED_JOB_BASE = 60;
    /** the window delta in seconds used for low priority jobs */
    private static final int DEFERRED_JOB_WINDOW_DELTA = 10;
    /** the base job force in seconds used for periodic jobs */
    private static final int PERIODIC_JOB_BASE = 300;
    /** the window delta in seconds used for periodic jobs */
    private static final int PERIODIC_JOB_WINDOW_DELTA = 10;

    /**  the place we keep track of running jobs */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs =
        new ConcurrentHashMap<String, JobThread>();

    /**  the job lock to ensure only one job starts at a time */
    private static Semaphore sJobLock = new Semaphore(1, true);

    /**  the tag for the current job */
    private static AtomicInteger sJobTag = new AtomicInteger(NULL_JOB_ID);

    /**  a place to lookup the thread for a running job */
    private static JobThread NO_THREAD = new JobThread();
    /**  a place to store Core.Handle's */
    private static ConcurrentHashMap<String, Core.Handle> sCoreHandles =
         new ConcurrentHashMap<String, Core.Handle>();

    /** {@code true} if the service started once for this process instance, otherwise {@code false} */
    private static boolean sStartedOnce = false;

    private static NetworkServiceReceiver sNetworkServiceReceiver = null;

    /**
     * Network callback that records the network reported as available and lets a caller wait
     * briefly for it.
     */
    @SuppressLint("NewApi")
    private static class NSNetworkCallback extends ConnectivityManager.NetworkCallback {
        private final Object mSync = new Object();
        Network mNetwork;

        @Override
        public void onAvailable(Network network) {
            // The network is stored before the notify, so a woken waiter can see it.
            mNetwork = network;
            // notify must be called while holding mSync, or it throws
            // IllegalMonitorStateException. A notify that arrives before block() is waiting is
            // lost.
            synchronized(mSync) { mSync.notify(); }
        }

        public void block() throws InterruptedException {
            // Waits at most 1000 ms and may also return early on a spurious wakeup. Read network()
            // afterwards and expect null if nothing became available in that time.
            synchronized(mSync) { mSync.wait(1000); }
        }

        /**
         * Returns the last network passed to onAvailable, or null if none has been.
         */
        public Network network() { return mNetwork; }
    }
    private static NSNetworkCallback sNetworkCallback = null;

    // The last Wi-Fi network and its info that were seen.
    private static Network sLastWiFiNetwork;
    private static NetworkInfo sLastWiFiNetworkInfo;

    private static final Object sVpnNetworkLock = new Object();
    private static final Object sWifiNetworkLock = new Object();
    private static final Object sCellularLock = new Object();

    private Handler mHandler = null;

    /**
     * WorkManager creates a new instance for each run. State shared between runs lives in the
     * static fields.
     */
    public NetworkService(Context context, WorkerParameters parameters) {
        super(context, parameters);
        // This is set on every worker construction and never cleared, so once any job has run in
        // this process, aliveHint() stays true for the life of the process.
        sStartedOnce = true;
        Logger.init(context);
        // Posts made through mHandler run on the main thread, not on the worker's thread.
        mHandler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "NetworkService");
    }

    static boolean aliveHint() {
        return sStartedOnce;
    }

    static void prime(Context context) {
        schedulePrimeJob(context);
    }

    /**
     * Determine if the network service is enabled by looking up state.
     *
     * @return the enabled state of the network service.
     */
    static boolean isEnabled(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        // Returns false when the preference has never been written.
        return prefs.get(ENABLED, false);
    }

    /**
     * Starts network service.  Call this when we want to base managing on Wi-Fi Network State.
     *
     * @param context  the context used for this operation.
     */
    static void startServices(Context context) {
        startServices(context, false);
    }

    /**
     * Starts network service.
     *
     * @param context  the context used for this operation.
     * @param isReset  {@code true} if {@code startServices(Context, boolean)} is called from
     *                 {@code resetServices(Context)}, otherwise {@code false}
     */
    private static void startServices(Context context, boolean isReset) {
        // A reset leaves the stored ENABLED flag as it was. Only an explicit start records the
        // service as enabled.
        if (!isReset) {
            PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
            prefs.put(ENABLED, true);
        }

        scheduleNetworkMonitorJob(context, NETWORK_MONITOR_PRIME_JOB_TAG, true);

        // LoginService is started only on API 26 and above, and stopServices uses the same gate.
        if (Build.VERSION.SDK_INT >= 26) {
            LoginService.startServices(context);
        }
    }

    /**
     * Stops network services.
     *
     * @param context  the context used for this operation.
     */
    static void stopServices(Context context) {
        stopServices(context, false);
    }

    /**
     * Stops network services and sets the {@code ENABLED} preference if {@code isReset} is
     * {@code false},
     *
     * @param context  the context used for this operation.
     * @param isReset  {@code true} if {@code stopServices(Context, boolean)} is called from
     *                 {@code resetServices(Context)}, otherwise {@code false}
     */
    private static void stopServices(Context context, boolean isReset) {
        // Any exception here is only logged. If one cancel throws, the cancels after it do not
        // run.
        try {
            // As with start, a reset keeps the stored ENABLED flag.
            if (!isReset) {
                PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
                prefs.put(ENABLED, false);
            }

            if (Build.VERSION.SDK_INT >= 26) {
                LoginService.stopServices(context);
            }

            // Each job is cancelled as unique work named by its tag. PRIME_JOB_TAG is not in this
            // list.
            WorkManager wm = WorkManager.getInstance();
            wm.cancelUniqueWork(NETWORK_MONITOR_A_JOB_TAG);
            wm.cancelUniqueWork(NETWORK_MONITOR_B_JOB_TAG);
            wm.cancelUniqueWork(NETWORK_MONITOR_PRIME_JOB_TAG);
            wm.cancelUniqueWork(WIFI_CONNECTED_EVENT_JOB_TAG);
            wm.cancelUniqueWork(WIFI_DISCONNECTED_EVENT_JOB_TAG);
            wm.cancelUniqueWork(LOGIN_A_JOB_TAG);
            wm.cancelUniqueWork(LOGIN_B_JOB_TAG);
            wm.cancelUniqueWork(LOGIN_PRIME_JOB_TAG);
            wm.cancelUniqueWork(HANDLE_NOTIFICATIONS_JOB_TAG);
            wm.cancelUniqueWork(VPN_CONNECT_JOB_TAG);
            wm.cancelUniqueWork(ACTIVE_NETWORK_EVALUATION_A_JOB_TAG);
            wm.cancelUniqueWork(ACTIVE_NETWORK_EVALUATION_B_JOB_TAG);
            wm.cancelUniqueWork(ACTIVE_NETWORK_EVALUATION_PRIME_JOB_TAG);
        } catch (Exception e) {
            Log.e(TAG, "stopServices - error: " + e.toString());
        }
    }

    /**
     * Resets network service.
     *
     * @param context  the context used for this operation.
     */
    static void resetServices(Context context) {
        // Stop runs before start, so the cancels cannot remove the prime monitor that start
        // schedules. The pair runs whatever the stored ENABLED flag says.
        stopServices(context, true);
        startServices(context, true);
    }

    // Dispatches the job identified by the input tag.
    @Override
    public ListenableFuture<Result> startWork() {
        // The tag passed as input data selects the job. The same key is read again in onStopped.
        String jobTag = getInputData().getString(INPUT_TAG);
        Log.d(TAG, "startWork - " + jobTag);

        SettableFuture<Result> sf = SettableFuture.<Result>create();
        try {
            // Be ready for this job to get restarted.
            sRunningJobs.put(jobTag, NO_THREAD);

            // Because of the NO_THREAD placeholder put above, onStopped and loginStopped treat a
            // job as having a thread even before its handler has started one, so they still
            // reschedule the network monitor.
            switch (jobTag) {
            case PRIME_JOB_TAG:
                return prime(sf);

            case NETWORK_MONITOR_A_JOB_TAG:
            case NETWORK_MONITOR_B_JOB_TAG:
            case NETWORK_MONITOR_PRIME_JOB_TAG:
                // Every job except prime and notification handling records a start with Sentinel
                // under the same name.
                Sentinel.updateJobStarted("network-service-job");
                return networkMonitor(sf);

            case WIFI_CONNECTED_EVENT_JOB_TAG:
                Sentinel.updateJobStarted("network-service-job");
                return wifiConnectedEvent(sf);

            case WIFI_DISCONNECTED_EVENT_JOB_TAG:
                Sentinel.updateJobStarted("network-service-job");
                return wifiDisconnectedEvent(sf);

            case LOGIN_A_JOB_TAG:
            case LOGIN_B_JOB_TAG:
            case LOGIN_PRIME_JOB_TAG:
                Sentinel.updateJobStarted("network-service-job");
                return coreLogin(sf);

            case HANDLE_NOTIFICATIONS_JOB_TAG:
                return handleNotifications(sf);

            case VPN_CONNECT_JOB_TAG:
                Sentinel.updateJobStarted("network-service-job");
                return vpnConnect(sf);

            case ACTIVE_NETWORK_EVALUATION_A_JOB_TAG:
            case ACTIVE_NETWORK_EVALUATION_B_JOB_TAG:
            case ACTIVE_NETWORK_EVALUATION_PRIME_JOB_TAG:
                Sentinel.updateJobStarted("network-service-job");
                return activeNetworkEvaluation(sf);

            default:
                Log.e(TAG, "startWork - Unexpected job tag: " + jobTag);
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "startWork - error", e);
        }

        // Unknown tag or error: finish the job right away.
        sRunningJobs.remove(jobTag);
        // An unknown tag or a dispatch error still reports success, so WorkManager does not retry
        // this work.
        sf.set(Result.success());
        return sf;
    }

    // Called when WorkManager stops the job.
    @Override
    public void onStopped() {
        // This is set for every known tag and is -1 for an unknown one.
        int jobId;
        Context context = getApplicationContext();
        String jobTag = getInputData().getString(INPUT_TAG);
        Log.w(TAG, "onStopped - " + jobTag);

        try {
            // Let the specific running job know that it definitely should stop.
            JobThread jobThread = sRunningJobs.get(jobTag);
            boolean hasThread = jobThread != null;
            if (hasThread) {
                jobThread.markStopped();
            }
            // Only the job whose id is still current can swap sJobTag back to NULL_JOB_ID, so the
            // single permit of sJobLock is released at most once per owner. If another job has
            // since become current, the compare fails and its hold on the lock is left alone.
            boolean isCurrentJob = sJobTag.compareAndSet(jobTagToId(jobTag), NULL_JOB_ID);

            if (isCurrentJob) {
                Log.w(TAG, "onStopped - still current job, releasing lock");
                sJobLock.release();
            }

            switch (jobTag) {
            case PRIME_JOB_TAG:
                jobId = PRIME_JOB_ID;
                break;

            case NETWORK_MONITOR_A_JOB_TAG:
                jobId = NETWORK_MONITOR_A_JOB_ID;
                break;

            case NETWORK_MONITOR_B_JOB_TAG:
                jobId = NETWORK_MONITOR_B_JOB_ID;
                break;

            case NETWORK_MONITOR_PRIME_JOB_TAG:
                jobId = NETWORK_MONITOR_PRIME_JOB_ID;
                break;

            case WIFI_CONNECTED_EVENT_JOB_TAG:
                jobId = WIFI_CONNECTED_EVENT_JOB_ID;
                break;

            case WIFI_DISCONNECTED_EVENT_JOB_TAG:
                jobId = WIFI_DISCONNECTED_EVENT_JOB_ID;
                break;

            case LOGIN_A_JOB_TAG:
                jobId = LOGIN_A_JOB_ID;
                break;

            case LOGIN_B_JOB_TAG:
                jobId = LOGIN_B_JOB_ID;
                break;

            case LOGIN_PRIME_JOB_TAG:
                jobId = LOGIN_PRIME_JOB_ID;
                break;

            case HANDLE_NOTIFICATIONS_JOB_TAG:
                jobId = HANDLE_NOTIFICATIONS_JOB_ID;
                break;

            case VPN_CONNECT_JOB_TAG:
                jobId = VPN_CONNECT_JOB_ID;
                break;

            case ACTIVE_NETWORK_EVALUATION_A_JOB_TAG:
                jobId = ACTIVE_NETWORK_EVALUATION_A_JOB_ID;
                break;

            case ACTIVE_NETWORK_EVALUATION_B_JOB_TAG:
                jobId = ACTIVE_NETWORK_EVALUATION_B_JOB_ID;
                break;

            case ACTIVE_NETWORK_EVALUATION_PRIME_JOB_TAG:
                jobId = ACTIVE_NETWORK_EVALUATION_PRIME_JOB_ID;
                break;

            default:
                Log.e(TAG, "onStopped - Unexpected job tag: " + jobTag);
                jobId = -1;
                break;
            }

            // Only reschedule the network monitor if this job was current or had a thread.
            if (isCurrentJob || hasThread) {
                // A stopped prime monitor is followed by the B monitor, and every other stopped
                // job by the prime monitor. A job with no map entry and no hold on the lock
                // schedules nothing.
                scheduleNetworkMonitorJob(context, NETWORK_MONITOR_PRIME_JOB_TAG.equals(jobTag)
                                                   ? NETWORK_MONITOR_B_JOB_TAG
                                                   : NETWORK_MONITOR_PRIME_JOB_TAG);
            } else {
                Log.w(TAG, "onStopped - job is not current job nor does it have a thread.  "
                        + "Taking no action for " + jobTag);
            }

            // Log the job thread state at the time we are stopping it.
            if (jobThread != null && jobThread != NO_THREAD) {
                // This is a snapshot of the thread taken at stop time. The thread may still be
                // running while it is logged.
                boolean alive = jobThread.isAlive();
                boolean interrupted = jobThread.isInterrupted();
                Thread.State state = jobThread.getState();
                StringBuilder sb = new StringBuilder();
                sb.append("onStopped - ")
                  .append(isCurrentJob ? "current" : "other").append(" job stopped.  ")
                  .append("Thread is ").append(alive ? "alive" : "not alive")
                  .append(" and ").append(interrupted ? "interrupted." : "not interrupted, ")
                  .append("state = ").append(state);
                sb.append('\n');
                for (StackTraceElement e : jobThread.getStackTrace()) {
                    sb.append(e).append('\n');
                }
                Log.w(TAG, sb.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "onStopped - error: " + e);
        }
        finally {
            // The entry is removed even when an exception was thrown. A second stop for the same
            // tag then finds no thread and no current id, and only logs.
            sRunningJobs.remove(jobTag);
        }
    }

    /**
     * Handles the stop of a login job outside of {@link #onStopped()}.
     *
     * @param context  the context used for the operation
     * @param jobTag     the job tag of the job that has stopped
     */
    static void loginStopped(Context context, String jobTag) {
        Log.w(TAG, "loginStopped - " + jobTag);

        try {
            // Let the specific running job know that it definitely should stop.
            JobThread jobThread = sRunningJobs.get(jobTag);
            boolean hasThread = jobThread != null;
            if (hasThread) {
                jobThread.markStopped();
            }
            // This uses the same compare-and-release rule as onStopped, so whichever of the two
            // runs first releases the lock and the other does not.
            boolean isCurrentJob = sJobTag.compareAndSet(jobTagToId(jobTag), NULL_JOB_ID);

            if (isCurrentJob) {
                Log.w(TAG, "loginStopped - still current job, releasing lock");
                sJobLock.release();
            }

            // This switch only logs unexpected tags. Any other tag still goes through the release
            // and reschedule steps above.
            switch (jobTag) {
            case LOGIN_A_JOB_TAG:
            case LOGIN_B_JOB_TAG:
            case LOGIN_PRIME_JOB_TAG:
                break;

            default:
                Log.e(TAG, "loginStopped - Unexpected job tag: " + jobTag);
                break;
            }

            // Only reschedule the network monitor if this job was current or had a thread.
            if (isCurrentJob || hasThread) {
                // For the three login tags this always picks the prime monitor, because none of
                // them equals the prime monitor tag.
                scheduleNetworkMonitorJob(context, NETWORK_MONITOR_PRIME_JOB_TAG.equals(jobTag)
                                                   ? NETWORK_MONITOR_B_JOB_TAG
                                                   : NETWORK_MONITOR_PRIME_JOB_TAG);
            } else {
                Log.w(TAG, "loginStopped - job is not current job nor does it have a thread.  "
                        + "Taking no action for " + jobTag);
            }

            // Log the job thread state at the time we are stopping it.
            if (jobThread != null && jobThread != NO_THREAD) {
                boolean alive = jobThread.isAlive();
                boolean interrupted = jobThread.isInterrupted();
                Thread.State state = jobThread.getState();
                StringBuilder sb = new StringBuilder();
                sb.append("loginStopped - ")
                  .append(isCurrentJob ? "current" : "other").append(" job stopped.  ")
                  .append("Thread is ").append(alive ? "alive" : "not alive")
                  .append(" and ").append(interrupted ? "interrupted." : "not interrupted, ")
                  .append("state = ").append(state);
                sb.append('\n');
                for (StackTraceElement e : jobThread.getStackTrace()) {
                    sb.append(e).append('\n');
                }
                Log.w(TAG, sb.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "loginStopped - error: " + e);
        }
        finally {
            sRunningJobs.remove(jobTag);
        }
    }

    private static void coreDisconnect(final Context context, final Policy policy,
                                       final PrefsHelper prefs, Core.Handle coreHandle) {
        // Save any pending QoS report, then disconnect and save state.
        Hotspot hs = coreHandle.get();
        // A QoS report is saved only when one is stored, and it is saved before the disconnect.
        String report = prefs.get(SESSION_QOS_REPORT, null);
        if (report != null) hs.hotspotSaveQoSReport(report);

        hs.hotspotDisconnect(false);
        // State is saved after the disconnect, so the saved state is the disconnected one.
        hs.hotspotSaveState();
    }

    private static void stopSession(final Context context, final Policy policy) {
        // The reporter is built the same way in startSession and setAggregateWifiCategory. Change
        // all three together.
        HotspotSessionReporter2 hsr = new HotspotSessionReporter2(true,
                Connect.getTrafficStatsMode(context, policy),
                Connect.getTrafficStatsMobileInterfaces(context, policy),
                Connect.getTrafficStatsMobileSubscriberId(context));
        // End the Wi-Fi session and the VPN session.
        hsr.sessionEnded(context);
        // The Wi-Fi session is ended before the VPN session.
        hsr.vpnSessionEnd(context);
    }

    private static void startSession(final Context context, final Policy policy, SSID ssid) {
        HotspotSessionReporter2 hsr = new HotspotSessionReporter2(true,
                Connect.getTrafficStatsMode(context, policy),
                Connect.getTrafficStatsMobileInterfaces(context, policy),
                Connect.getTrafficStatsMobileSubscriberId(context));
        // Start a Wi-Fi session now.
        hsr.startWifiSession(context, System.currentTimeMillis(), ssid);
    }

    private static void setAggregateWifiCategory(final Context context, final Policy policy,
                                                 Boolean allow) {
        HotspotSessionReporter2 hsr = new HotspotSessionReporter2(true,
                Connect.getTrafficStatsMode(context, policy),
                Connect.getTrafficStatsMobileInterfaces(context, policy),
                Connect.getTrafficStatsMobileSubscriberId(context));
        // Tell Core if we want to aggregate a WiFi category.
        hsr.setAggregateWifiCategory(context, allow);
    }

    static void reportSessionStatus(final Context context, final Policy policy, HotspotSessionReporter2 hsr) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);

        // Nothing is reported unless a session is marked as in progress.
        boolean inSession = prefs.get(IN_SESSION, false);
        if (inSession) {
            String ssidString = prefs.get(SESSION_SSID, null);
            String bssidString = prefs.get(SESSION_BSSID, null);
            String secureString = prefs.get(SESSION_SECURE, null);
            // A missing value counts as not secure. Boolean.valueOf is true only for "true",
            // ignoring case.
            Boolean secure = (secureString != null) ? Boolean.valueOf(secureString) : false;

            // The status is reported only for SSIDs under management. Other networks are just
            // logged.
            if (IntelligentNetworkManager.isSsidManaged(context, policy, new SSID(ssidString, bssidString))) {
                NetworkService.reportSessionStatus(
                        context, policy, ssidString, secure,
                        hsr.getSessionStartTime(context), hsr.getSessionTotalData(context));
            } else {
                Log.d(TAG, "reportSessionStatus - wifi is not managed");
            }
        }
    }

    /**
     * These strings are keys in the networkservice-prefs store. Renaming one orphans the value
     * already stored under it.
     */
    private static final String ENABLED = "enabled";
    private static final String IN_SESSION = "in-session";
    private static final String SESSION_SSID = "session-ssid";
    private static final String SESSION_BSSID = "session-bssid";
    private static final String SESSION_SECURE = "session-secure";
    private static final String SESSION_QOS_REPORT = "session-qos-report";
    private static final String SESSION_QOS_COUNT = "session-qos-count";
    private static final String SESSION_QOS = "session-qos";
    private static final String SESSION_LAST_QOS_TS = "session-last-qos-ts";
    private static final String SESSION_LAST_LOGIN_TS = "session-last-login-ts";

    private static final String LAST_STATE = "last-state";
    private static final String LAST_DETAILED_STATE = "last-detailed-state";
    private static final String LAST_SSID = "last-ssid";
    private static final String LAST_BSSID = "last-bssid";
    private static final String NEED_LOGIN = "need-login";

    /**
     * This is the input-data key that holds the job tag read by startWork and onStopped.
     */
    private static final String INPUT_TAG = "tag";
    private static final String EXTRA_PERIODIC = "com.ixvirio.connectsdk.networkservice.PERIODIC";

    private static final String NETWORK_HEALTHCHECK_SUCCESSFUL
        = "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL";
    private static final String NETWORK_HEALTHCHECK_FAILED
        = "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED";

    private static final String WIFI_HEADER = "X-DS-WIFI";
    private static final String LTE_HEADER = "X-DS-LTE";
    private static final String ROAMING_HEADER = "X-DS-ROAMING";
}
