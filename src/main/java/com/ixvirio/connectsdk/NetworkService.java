package com.ixvirio.connectsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.widget.Toast;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter2;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of the network status tracker engine.  Runs as a {@link ListenableWorker}
 * whose jobs are scheduled by tag.
 *
 * Worker that runs every job kind this class schedules; the "tag" input tells the kinds apart, and
 * each tag is also the unique work name, so only one job per tag is queued.
 *
 * Runs network checks as WorkManager work. All helpers are static, so the callback, locks and job
 * map below are shared by every instance in the process.
 *
 * Each job being handled is given a tag.  There is a lock in place to ensure we are not handling
 * 2 jobs at the same time.
 *
 * Worker whose job bodies run on their own JobThread rather than the WorkManager thread; each
 * returned future is completed from that thread once the body ends, and only one body in the
 * process runs at a time under sJobLock.
 *
 * WorkManager worker that runs the network service jobs (login, network monitoring,
 * notifications, VPN connect and active network evaluation).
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

    /**
     * Tag to thread of every job currently started by this class. The map is static so concurrent
     * workers can check each other by tag.
     */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs =
        new ConcurrentHashMap<String, JobThread>();

    /**
     * Static and fair with one permit, so job bodies from every NetworkService instance run one at a
     * time, in the order they began waiting.
     */
    private static Semaphore sJobLock = new Semaphore(1, true);

    /**
     * Id of the job holding sJobLock, or 0 when none does; the finally blocks release the permit
     * only if this still holds their own id.
     */
    private static AtomicInteger sJobTag = new AtomicInteger(NULL_JOB_ID);

    /**  a place to lookup the thread for a running job */
    private static JobThread NO_THREAD = new JobThread();
    /**
     * Core handles held by running jobs, keyed by job tag. Each entry owns one reference that is
     * released with removeRef when removed.
     */
    private static ConcurrentHashMap<String, Core.Handle> sCoreHandles =
         new ConcurrentHashMap<String, Core.Handle>();

    /** {@code true} if the service started once for this process instance, otherwise {@code false} */
    private static boolean sStartedOnce = false;

    /**
     * At most one receiver is held at a time. It is cleared on its first terminal result.
     */
    private static NetworkServiceReceiver sNetworkServiceReceiver = null;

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
    private static NSNetworkCallback sNetworkCallback = null;

    // The last Wi-Fi network and its info that were seen.
    private static Network sLastWiFiNetwork;
    private static NetworkInfo sLastWiFiNetworkInfo;

    /**
     * Each transport scan has its own lock, so a VPN, Wi-Fi and cellular scan can run at the same
     * time. Two scans for the same transport run one after the other.
     */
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
     * Reports only for managed networks; for others it just logs.
     */
    private static void reportSessionStatus(Context ctx, Policy p, String ssid, String bssid, boolean secure) {
        if (IntelligentNetworkManager.isSsidManaged(ctx, p, new SSID(ssid, bssid))) {
            HotspotSessionReporter2 reporter =
                    new HotspotSessionReporter2(true, Connect.getTrafficStatsMode(ctx, p),
                            Connect.getTrafficStatsMobileInterfaces(ctx, p),
                            Connect.getTrafficStatsMobileSubscriberId(ctx));
            // The session start time and the data total are read while the reporter lock is held.
            HotspotSessionReporter2.lock();
            try {
                reportSessionStatus(ctx, p, ssid, secure, reporter.getSessionStartTime(ctx), reporter.getSessionTotalData(ctx));
            } finally {
                HotspotSessionReporter2.unlock();
            }
        } else {
            Log.d("NetworkService", "reportSessionStatus - wifi is not managed");
        }
    }

    /**
     * The broadcast carries duration in whole seconds next to the raw millisecond timestamps.
     */
    private static void reportSessionStatus(Context ctx, Policy p, String ssid, boolean secure, long startTs, long totalData) {
        long now = System.currentTimeMillis();
        // Integer division truncates, e.g. a session that started 90500 ms ago reports duration
        // 90.
        int duration = (int)((now-startTs)/1000);
        Log.d("NetworkService", "reportSessionStatus - ssid: "+ssid+", startTs: "+startTs+", duration: "+duration+", totalData: "+totalData);

        Intent intent = new Intent("com.ixvirio.connectsdk.WifiSessionStatus");
        // The explicit package keeps the broadcast inside this app.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("ssid", ssid);
        intent.putExtra("secure", secure);
        intent.putExtra("startTs", startTs);
        intent.putExtra("lastUpdateTs", now);
        intent.putExtra("duration", duration);
        intent.putExtra("data", totalData);
        ctx.sendBroadcast(intent);
    }

    static void setNetwork(Network n) {
        sLastWiFiNetwork = n;
    }

    static void setNetworkInfo(NetworkInfo ni) {
        sLastWiFiNetworkInfo = ni;
    }

    /**
     * Returns null unless both the SSID and the BSSID were stored; one key alone counts as no last
     * network.
     */
    static SSID getLastSsid(Context ctx) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs", true);
        String hexSSID = ph.get("last-ssid", null);
        String bssid = ph.get("last-bssid", null);
        if (hexSSID == null || bssid == null) {
            return null;
        }
        return new SSID(hexSSID, bssid);
    }

    static void setLastSsid(Context ctx, SSID ssid) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs");
        // A null SSID clears both keys, so getLastSsid then returns null.
        if (ssid == null) {
            ph.put("last-ssid", null, false);
            ph.put("last-bssid", null, true);
            return;
        }
        ph.put("last-ssid", ssid.getHexSsid(), false);
        ph.put("last-bssid", ssid.getBssid(), true);
    }

    /**
     * UNKNOWN when nothing was stored; a stored string that names no State makes valueOf throw.
     */
    static NetworkInfo.State getLastState(Context ctx) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs", true);
        String value = ph.get("last-state", NetworkInfo.State.UNKNOWN.toString());
        return NetworkInfo.State.valueOf(value);
    }

    /**
     * Stored with name() and read back with valueOf, so both sides must keep using the enum
     * constant name.
     */
    static void setLastState(Context ctx, NetworkInfo.State state) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs");
        ph.put("last-state", state.name());
    }

    /**
     * FAILED when nothing was stored.
     */
    static NetworkInfo.DetailedState getLastDetailedState(Context ctx) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs", true);
        String value = ph.get("last-detailed-state", NetworkInfo.DetailedState.FAILED.toString());
        return NetworkInfo.DetailedState.valueOf(value);
    }

    static void setLastDetailedState(Context ctx, NetworkInfo.DetailedState state) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs");
        ph.put("last-detailed-state", state.name());
    }

    private static void schedulePrimeJob(Context ctx) {
        schedulePrimeJob(ctx, false);
    }

    /**
     * With KEEP, a prime job that is already queued or running makes this call a no-op, and its
     * delay stays as it was. Errors are logged and swallowed.
     */
    private static void schedulePrimeJob(Context ctx,
                             boolean immediate) {

        Log.d("NetworkService", "schedulePrimeJob");
        try {
            Data inData = new Data.Builder().putString("tag", "com.ixvirio.connectsdk.networkservice.prime-job").build();

            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag("com.ixvirio.connectsdk.networkservice.prime-job");
            b.setInputData(inData);
            if (!immediate) {
                b.setInitialDelay(PRIME_JOB_BASE, TimeUnit.SECONDS);
            }
            WorkManager wm = WorkManager.getInstance();
            wm.enqueueUniqueWork("com.ixvirio.connectsdk.networkservice.prime-job", ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "schedulePrimeJob - error "+e.toString());
        }
    }

    /**
     * Used on O and later to catch a login that never ran. Returns true whenever a login was
     * requested, even if scheduling it failed.
     */
    static boolean scheduleOverdueLoginForOreo(Context ctx) {
        PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs", true);
        boolean inSession = ph.get("in-session", false);
        boolean needLogin = ph.get("need-login", false);
        if (inSession || needLogin) {
            long now = System.currentTimeMillis();
            long lastLoginTs = ph.get("session-last-login-ts", 0L);

            // 290 * 1000 = 290000 ms (4 min 50 s), just under the 300 s periodic login delay. A
            // stored 0 is always overdue.
            if ((now - lastLoginTs) >= (290 * 1000)) {
                // A 0 timestamp means no login was ever recorded, so this requests a first,
                // non-periodic login.
                if (lastLoginTs == 0) {
                    Log.d("NetworkService", "scheduleOverdueLoginForOreo - scheduling overdue first login.");
                    scheduleLoginJob(ctx, false, "com.ixvirio.connectsdk.networkservice.login-prime-job");
                } else {
                    Log.d("NetworkService", "scheduleOverdueLoginForOreo - scheduling overdue periodic login.");
                    scheduleLoginJob(ctx, true, "com.ixvirio.connectsdk.networkservice.login-prime-job");
                }
                return true;
            }
        }
        return false;
    }

    static boolean scheduleLoginJob(Context ctx) {
        return scheduleLoginJob(ctx, false);
    }

    static boolean scheduleLoginJob(Context ctx,
                                    boolean periodic) {

        return scheduleLoginJob(ctx, periodic, false, "com.ixvirio.connectsdk.networkservice.login-a-job", false);
    }

    static boolean scheduleLoginJob(Context ctx,
                                 boolean periodic,
                                 boolean shortDelay) {

        return scheduleLoginJob(ctx, periodic, shortDelay, "com.ixvirio.connectsdk.networkservice.login-a-job", false);
    }

    static boolean scheduleLoginJob(Context ctx,
                                    boolean periodic,
                                    String tag) {

        return scheduleLoginJob(ctx, periodic, false, tag, false);
    }

    static boolean scheduleLoginJob(Context ctx,
                                 boolean periodic,
                                 boolean shortDelay,
                                 String tag) {

        return scheduleLoginJob(ctx, periodic, shortDelay, tag, false);
    }

    /**
     * On O and later the login runs through LoginService; WorkManager handles it only on older
     * releases. A null tag makes the switch throw, which returns false.
     */
    private static boolean scheduleLoginJob(Context ctx,
                                    boolean periodic,
                                    boolean shortDelay,
                                    String tag,
                                    boolean immediate) {

        int jobId;
        long requestedDelaySeconds = 0;

        Log.d("NetworkService", "scheduleLoginJob - "+tag);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                switch (tag) {
                    case "com.ixvirio.connectsdk.networkservice.login-a-job":
                        jobId = LoginService.LOGIN_A_JOB_ID;
                        break;
                    case "com.ixvirio.connectsdk.networkservice.login-b-job":
                        jobId = LoginService.LOGIN_B_JOB_ID;
                        break;
                    // Every other tag, including login-prime-job, shares id 3, so those jobs share
                    // one LoginService slot.
                    default:
                        jobId = LoginService.LOGIN_PRIME_JOB_ID;
                        break;
                }
                return LoginService.scheduleLoginJob(ctx, periodic, shortDelay, jobId, immediate);
            }

            Data inData = new Data.Builder()
                    .putString("tag", tag)
                    .putBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", periodic)
                    .build();

            // immediate overrides both delays, and shortDelay (60 s) wins over periodic (300 s).
            // With neither set, the job has no delay.
            if (!immediate) {
                if (shortDelay) {
                    requestedDelaySeconds = DEFERRED_JOB_BASE;
                } else if (periodic) {
                    requestedDelaySeconds = PERIODIC_JOB_BASE;
                }
            }

            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag(tag);
            b.setInputData(inData);
            if (requestedDelaySeconds > 0) {
                b.setInitialDelay(requestedDelaySeconds, TimeUnit.SECONDS);
            }
            // The login waits for a connected network.
            b.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            WorkManager wm = WorkManager.getInstance();
            // KEEP drops this request if a job with the same tag is already pending or running,
            // even if the new one has different input or delay.
            wm.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, b.build());
            return true;
        } catch (Exception e) {
            Log.e("NetworkService", "scheduleLoginJob - error " + e.toString());
            return false;
        }
    }

    static void scheduleWifiConnectedEventJob(Context ctx) {
        Log.d("NetworkService", "scheduleWifiConnectedEventJob");

        try {
            Data inData = new Data.Builder().putString("tag", "com.ixvirio.connectsdk.networkservice.wifi-connected-event-job").build();

            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag("com.ixvirio.connectsdk.networkservice.wifi-connected-event-job");
            b.setInputData(inData);
            WorkManager wm = WorkManager.getInstance();
            wm.enqueueUniqueWork("com.ixvirio.connectsdk.networkservice.wifi-connected-event-job", ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "scheduleWifiConnectedEventJob - error " + e.toString());
        }
    }

    /**
     * Jobs tied to the network that just dropped are cancelled before the disconnect job is
     * queued, so none of them run for the old network.
     */
    static void scheduleWifiDisconnectedEventJob(Context ctx) {
        Log.d("NetworkService", "scheduleWifiDisconnectedEventJob");

        try {
            WorkManager wm = WorkManager.getInstance();
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.wifi-connected-event-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
            wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");

            // On O and later, login jobs live in LoginService, so cancelling the WorkManager names
            // above does not stop them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LoginService.cancelJobs(ctx);
            }

            Data inData = new Data.Builder()
                    .putString("tag", "com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job")
                    .build();

            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag("com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job");
            b.setInputData(inData);
            wm.enqueueUniqueWork("com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job", ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "scheduleWifiDisconnectedEventJob - error " + e.toString());
        }
    }

    static void scheduleHandleNotificationsJob(Context ctx, List<String> notifications) {
        scheduleHandleNotificationsJob(ctx, notifications, false);
    }

    /**
     * Each notification name becomes a boolean key set to true, so duplicates collapse into one
     * key. A null list sends only the tag and the periodic flag.
     */
    static void scheduleHandleNotificationsJob(Context ctx, List<String> notifications, boolean periodic) {
        Log.d("NetworkService", "scheduleHandleNotificationsJob");

        try {
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("tag", "com.ixvirio.connectsdk.networkservice.handle-notifications-job");
            if (notifications != null) {
                for (String notification : notifications) {
                    dataBuilder.putBoolean(notification, true);
                }
            }
            dataBuilder.putBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", periodic);
            Data inData = dataBuilder.build();
            // Data that exceeds WorkManager's size limit makes build() throw; the error is logged
            // and no job is queued.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
            b.setInputData(inData);
            b.setConstraints(constraints);
            WorkManager wm = WorkManager.getInstance();
            wm.enqueueUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job", ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "scheduleHandleNotificationsJob - error " + e.toString());
        }
    }

    static void scheduleVpnConnectJob(Context ctx, boolean force) {
        Log.d("NetworkService", "scheduleVpnConnectJob");

        try {
            Data inData = new Data.Builder()
                    .putString("tag", "com.ixvirio.connectsdk.networkservice.vpn-connect-job")
                    .putBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", force)
                    .build();
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
            b.setInputData(inData);
            b.setConstraints(constraints);
            WorkManager wm = WorkManager.getInstance();
            wm.enqueueUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job", ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "scheduleVpnConnectJob - error " + e.toString());
        }
    }

    static void scheduleActiveNetworkEvaluationJob(Context ctx, boolean periodic) {
        scheduleActiveNetworkEvaluationJob(ctx, periodic, false, "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
    }

    static void scheduleActiveNetworkEvaluationJob(Context ctx, boolean periodic, boolean shortDelay) {
        scheduleActiveNetworkEvaluationJob(ctx, periodic, shortDelay, "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
    }

    static void scheduleActiveNetworkEvaluationJob(Context ctx, boolean periodic, String tag) {
        scheduleActiveNetworkEvaluationJob(ctx, periodic, false, tag);
    }

    static void scheduleActiveNetworkEvaluationJob(Context ctx, boolean periodic, boolean shortDelay, String tag) {
        scheduleActiveNetworkEvaluationJob(ctx, periodic, shortDelay, tag, false);
    }

    /**
     * Delay is 60 s unless immediate; the shortDelay argument does not change it.
     */
    private static void scheduleActiveNetworkEvaluationJob(Context ctx, boolean periodic, boolean shortDelay, String tag, boolean immediate) {

        Log.d("NetworkService", "scheduleActiveNetworkEvaluationJob - "+tag);
        try {
            Data inData = new Data.Builder()
                    .putString("tag", tag)
                    .putBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", periodic)
                    .build();

            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag(tag);
            b.setInputData(inData);
            b.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            if (!immediate) {
                b.setInitialDelay(60, TimeUnit.SECONDS);
            }
            WorkManager wm = WorkManager.getInstance();
            wm.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "scheduleActiveNetworkEvaluationJob - error " + e.toString());
        }
    }

    private static void scheduleNetworkMonitorJob(Context ctx,
                                         String tag) {
        scheduleNetworkMonitorJob(ctx, tag, false);
    }

    /**
     * Unlike login and evaluation jobs, this one has no network constraint, so it can run while
     * wifi is down. prime depends on that when it finds no current SSID.
     */
    private static void scheduleNetworkMonitorJob(Context ctx,
                                                  String tag,
                                                  boolean immediate) {

        Log.d("NetworkService", "scheduleNetworkMonitorJob - "+tag);
        try {
            Data inData = new Data.Builder()
                    .putString("tag", tag)
                    .build();
            OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(NetworkService.class);
            b.addTag(tag);
            b.setInputData(inData);
            // With KEEP, an immediate request does not replace a delayed monitor job that is
            // already queued; that job keeps its 60 s delay.
            if (!immediate) {
                b.setInitialDelay(NETWORK_MONITOR_JOB_BASE, TimeUnit.SECONDS);
            }
            WorkManager wm = WorkManager.getInstance();
            wm.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, b.build());
        } catch (Exception e) {
            Log.e("NetworkService", "schedulePrimeJob - error "+e.toString());
        }
    }

    /**
     * Always completes the future: success on early abort or a busy lock, retry only when the body
     * throws, failure only when the thread cannot be started.
     */
    private ListenableFuture<Result> prime(SettableFuture<Result> future) {
        final Context ctx = getApplicationContext();
        final String tag = getInputData().getString("tag");

        // Aborts as success instead of retry, so WorkManager does not run this prime job again.
        if (sRunningJobs.size() > 1) {
            Log.i("NetworkService", "prime - already another job running.  Abort.");
            sRunningJobs.remove(tag);
            future.set(Result.success());
            return future;
        }
        try {
            JobThread t = new JobThread(new Runnable() {
                @Override
                public void run() {

                    boolean needsRetry = false;

                    Log.d("NetworkService", "prime - wait");
                    try {
                        // tryAcquire() does not wait and ignores the semaphore's fairness. If
                        // another job holds the permit, this run just ends as success.
                        if (sJobLock.tryAcquire()) {
                            try {
                                // Records which job owns the permit, so the finally below releases
                                // it only if this job's id is still set.
                                sJobTag.set(jobTagToId(tag));
                                Log.d("NetworkService", "prime - start");
                                SSID ssid = SSID.getCurrentSSID(ctx);
                                // No current SSID: the persisted state decides whether wifi is
                                // stuck (force a monitor now) or absent (only make sure a wifi
                                // request is pending).
                                if (ssid == null) {
                                    if (Connect.State.ONWIFI == Connect.getCurrentState(ctx)) {
                                        // Persistent state says we are on wifi but active wifi is down,
                                        // so run the network monitor immediately.
                                        Log.w("NetworkService", "prime - wifi looks down but we appear stuck in OnWiFi, force network monitor");
                                        scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                    } else {
                                        // No network.  We will ensure we have outstanding requests, but no failover action.
                                        Log.i("NetworkService", "prime - no wifi connection detected, ensure we have a pending request");
                                        setupWifiRequestForOreo(ctx);
                                    }
                                } else {
                                    String hexSsid = ssid.getHexSsid();
                                    String bssid = ssid.getBssid();
                                    PrefsHelper ph = new PrefsHelper(ctx, "networkservice-prefs");
                                    String sessionSsid = ph.get("session-ssid", null);
                                    String sessionBssid = ph.get("session-bssid", null);
                                    // equals on a stored null is false, so a session without
                                    // stored SSID or BSSID counts as not up.
                                    if (ph.get("in-session", false) &&
                                            hexSsid.equals(sessionSsid) &&
                                            bssid.equals(sessionBssid)) {

                                        // Last known session is still up, so a delayed network monitor is enough.
                                        Log.i("NetworkService", "prime - last known session still up, ensure we have a periodic login job and network monitor");
                                        scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
                                    } else {
                                        // Last known session is not up.  Run the network monitor immediately.
                                        scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                    }
                                }
                                Log.d("NetworkService", "prime - success");
                            } catch (Exception e) {
                                Log.e("NetworkService", "prime - failed: " + e.toString());
                                needsRetry = true;
                            } finally {
                                // Releases only if sJobTag still holds this job's id, so the
                                // permit is not released on behalf of a job that has since
                                // overwritten it.
                                if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
                                    sJobLock.release();
                                }
                            }
                        } else {
                            Log.d("NetworkService", "prime - Another job appears to be running. Aborting.");
                        }
                    } finally {
                        // Runs even when the lock was not acquired, so the map entry is always
                        // cleared and the worker never stays pending.
                        sRunningJobs.remove(tag);
                        future.set(needsRetry ? Result.retry() : Result.success());
                    }
                }
            });
            // The map entry is added before the thread starts, so the thread's own remove cannot
            // run before this put.
            NetworkService.sRunningJobs.put(tag, t);
            t.start();
            return future;
        } catch (Exception e) {
            Log.e("NetworkService", "prime - error", e);
            NetworkService.sRunningJobs.remove(tag);
            future.set(Result.failure());
            return future;
        }
    }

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
                    notManager.postStatusNotification(appContext, policy, appContext.getString(R.string.ds_wifi_not_enabled), R.drawable.ds_status_offline, NotificationManager.NOTICE_ACTION_ENABLE_WIFI);
                }
                else
                {
                    notManager.postStatusNotification(appContext, policy, appContext.getString(R.string.ds_wifi_not_connected), R.drawable.ds_status_offline, NotificationManager.NOTICE_ACTION_NOTHING);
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
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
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
                                if (sJobTag.compareAndSet(jobTagId, NULL_JOB_ID))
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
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
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            success = connMgr.bindProcessToNetwork(null);
            Log.d("NetworkService", "unbindNetwork - bindProcessToNetwork, null: " + (success ? "success" : "failed"));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            success = ConnectivityManager.setProcessDefaultNetwork(null);
            Log.d("NetworkService", "unbindNetwork - setProcessDefaultNetwork, null: " + (success ? "success" : "failed"));
        }
        return success;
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
        final int requestId = 0;
        Log.d("NetworkService", "getNetworkPendingIntent - creating request with id: "+requestId);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        return PendingIntent.getBroadcast(ctx, requestId, intent, PendingIntent.FLAG_ONE_SHOT);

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
    private static boolean liteCheck(final LoginJob loginJob, final String ssid, final String bssid) {
        final Context ctx = loginJob.getContext();
        String jobname = loginJob.getTag();

        try {
            JobThread thread = new JobThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("NetworkService", "liteCheck - attempting network health check.");
                    boolean success = false;
                    try {
                        LowCostMode lowCostMode = new LowCostMode(ctx, Connect.getPolicy(ctx));
                        String healthcheckurl = lowCostMode.getLiteNetworkHealthCheckURL();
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
                            huc.setConnectTimeout(lowCostMode.getLiteNetworkHealthCheckTimeout());
                            huc.setReadTimeout(lowCostMode.getLiteNetworkHealthCheckTimeout());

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

    private static boolean coreLoginResult(final LoginJob loginJob, final Intent intent, final List<String> handleNotificationsJob) {
        final Context ctx = loginJob.getContext();
        final String handlingTag = loginJob.getTag();
        final boolean handlingLoginPeriodicJob = loginJob.isPeriodic();

        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    boolean failed = false;
                    try {
                        Log.d("NetworkService", "coreLoginResult - start");

                        Policy policy = Connect.getPolicy(ctx);
                        PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
                        String action = intent.getAction();
                        String targetSSID = intent.getStringExtra("ssid");
                        String targetBSSID = intent.getStringExtra("bssid");
                        boolean retry = true;
                        Boolean targetSecured = null;
                        String targetSSIDHex = null;
                        Pair<SSID, Boolean> targetNetwork = IntelligentNetworkManager.getProvisionedNetwork(ctx);
                        if (targetNetwork != null) {
                            targetSSIDHex = targetNetwork.first.getHexSsid();
                            targetSecured = Boolean.valueOf(targetNetwork.first.secure());
                            retry = targetNetwork.second.booleanValue();
                        }

                        String currentSSIDHex = null;
                        String currentBSSID = null;
                        Boolean currentSecured = null;
                        SSID currentSSID = SSID.getCurrentSSID(ctx);
                        if (currentSSID != null) {
                            currentSSIDHex = currentSSID.getHexSsid();
                            currentBSSID = currentSSID.getBssid();
                            currentSecured = Boolean.valueOf(currentSSID.secure());
                        }

                        prefs.put("session-last-login-ts", System.currentTimeMillis());

                        NotificationManager notificationManager = NotificationManager.getInstance();

                        switch (action) {
                            case "com.ixvirio.hotspot.LOGIN_SUCCESSFUL":
                            case "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED":
                                Log.i("NetworkService", "coreLoginResult - login success.");
                                reportPortalConnected(ctx, true);
                                unbindNetwork(ctx);
                                cleanupWifiNetwork(ctx);

                                try {
                                    if (currentSSID != null && currentSecured != null) {
                                        String ssidDisplayName = null;
                                        int icon = 0;

                                        String messageTemplate = ctx.getString(R.string.ds_wifi_logged_in);

                                        if (currentSSID.equals(targetSSIDHex) && currentSecured.equals(targetSecured)
                                                || IntelligentNetworkManager.isSsidManaged(ctx, policy, currentSSID)) {
                                            Log.d("NetworkService", "coreLoginResult - prepare CVN message.");
                                            ssidDisplayName = ctx.getString(R.string.ds_wifi_logged_in_cvn_suffix);
                                            icon = R.drawable.ds_status_online_cvn;
                                        } else {
                                            Log.d("NetworkService", "coreLoginResult - prepare non-CVN message.");
                                            ssidDisplayName = currentSSID.getReadableSsid();
                                            if (ssidDisplayName == null || ssidDisplayName.isEmpty()) {
                                                ssidDisplayName = ctx.getString(R.string.ds_wifi_logged_in_non_cvn_suffix);
                                            }
                                            icon = R.drawable.ds_status_online;
                                        }
                                        String message = String.format(messageTemplate, ssidDisplayName);

                                        notificationManager.postStatusNotification(ctx, policy, message, icon, NotificationManager.NOTICE_ACTION_NOTHING);
                                        VenueMessage.refreshPostLoginMessage(ctx, policy, currentSSID, currentBSSID, true, true, sCoreHandles.get(handlingTag));
                                    } else {
                                        notificationManager.hideStatusNotification(ctx, true);
                                    }
                                } catch (Exception e) {
                                    Log.w("NetworkService", "coreLoginResult- error with notification", e);
                                }

                                if (currentSSID != null && currentSecured != null &&
                                        currentSSID.equals(targetSSIDHex) && currentSecured.equals(targetSecured) &&
                                        targetSSID.equals(currentSSIDHex) && targetBSSID.equals(currentBSSID)) {
                                    IntelligentNetworkManager.successfulLogin(ctx, policy, currentSSID, retry, currentBSSID);
                                    Log.i("NetworkService", "coreLoginResult - successful login of target ssid.");
                                }

                                if (handlingLoginPeriodicJob && (handleNotificationsJob == null || handleNotificationsJob.isEmpty())) {
                                    // Schedule next periodic login, if no notifications to handle
                                    String nextTag = "com.ixvirio.connectsdk.networkservice.login-a-job".equals(handlingTag)
                                            ? "com.ixvirio.connectsdk.networkservice.login-b-job"
                                            : "com.ixvirio.connectsdk.networkservice.login-a-job";
                                    scheduleLoginJob(ctx, handlingLoginPeriodicJob, nextTag);
                                } else {
                                    // Schedule notification handling
                                    scheduleHandleNotificationsJob(ctx, handleNotificationsJob, handlingLoginPeriodicJob);
                                }
                                break;

                            case "com.ixvirio.hotspot.LOGIN_FAILED":
                                Log.i("NetworkService", "coreLoginResult - login failed.");
                                reportPortalConnected(ctx, true);
                                unbindNetwork(ctx);
                                cleanupWifiNetwork(ctx);

                                boolean blacklisted = intent.getBooleanExtra("blacklisted", false);

                                if (currentSSID != null && currentSecured != null) {
                                    String messageTemplate = ctx.getString(R.string.ds_wifi_login_failed);
                                    String ssidDisplayName = currentSSID.getReadableSsid();
                                    if (ssidDisplayName == null || ssidDisplayName.isEmpty()) {
                                        ssidDisplayName = ctx.getString(R.string.ds_wifi_login_failed_suffix_no_ssid);
                                    }

                                    String message = String.format(messageTemplate, ssidDisplayName);
                                    notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, NotificationManager.NOTICE_ACTION_NOTHING);

                                    if (currentSSID.equals(targetSSIDHex) && currentSecured.equals(targetSecured) &&
                                            targetSSID.equals(currentSSIDHex) && targetBSSID.equals(currentBSSID)) {
                                        IntelligentNetworkManager.failedLogin(ctx, policy, currentSSID, retry, currentBSSID, blacklisted);
                                        scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                    }
                                } else {
                                    notificationManager.hideStatusNotification(ctx, true);
                                }
                                break;

                            case "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT":
                                Log.i("NetworkService", "coreLoginResult - login failed: need TC acceptance.");
                                reportPortalConnected(ctx, true);
                                unbindNetwork(ctx);
                                cleanupWifiNetwork(ctx);

                                if (currentSSID != null && currentSecured != null) {
                                    boolean isCurrent = targetSSID.equals(currentSSIDHex) && targetBSSID.equals(currentBSSID);
                                    boolean isTarget = currentSSID.equals(targetSSIDHex) && currentSecured.equals(targetSecured);

                                    if (isCurrent) {
                                        Bundle notificationDetails = new Bundle();
                                        notificationDetails.putString("ssid", targetSSID);
                                        notificationDetails.putString("bssid", targetBSSID);

                                        Handler h = loginJob.getHandler();
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String message = ctx.getString(R.string.ds_wifi_available_check_notice);
                                                    Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                                                } catch (Throwable t) {
                                                    Log.e("NetworkService", "coreLoginResult - error posting terms toast", t);
                                                }
                                            }
                                        });

                                        SSID ssid = new SSID(targetSSID);
                                        Core.Handle coreHandle = sCoreHandles.get(handlingTag);
                                        String termsAndCondition = coreHandle.get().hotspotGetTC(ssid.getBytes(), targetBSSID);
                                        String messageFromDNS = null;
                                        String linkFromDNS = null;

                                        if (termsAndCondition != null) {
                                            StringTokenizer tokenizer = new StringTokenizer(termsAndCondition, "\u0001"); // token delimiter from core.
                                            try {
                                                messageFromDNS = tokenizer.nextToken();
                                                if (tokenizer.hasMoreTokens()) {
                                                    linkFromDNS = tokenizer.nextToken();
                                                }
                                                if (messageFromDNS != null) {
                                                    notificationDetails.putString("msg", messageFromDNS);
                                                }
                                                if (linkFromDNS != null) {
                                                    notificationDetails.putString("url", linkFromDNS);
                                                }
                                            } catch (NoSuchElementException nse) {
                                                Log.e("NetworkService", "coreLoginResult - invalid message from DNS: " + termsAndCondition);
                                            } catch (Exception e) {
                                                Log.e("NetworkService", "coreLoginResult - " + "Exception processing DNS message: " + termsAndCondition + " => " + e.toString());
                                            }
                                        }

                                        int icon = R.drawable.ds_hotspot_terms_icon;
                                        String contentTitle = ctx.getString(R.string.ds_hotspot_tc_notification);
                                        notificationManager.displayTCNotification(ctx, contentTitle, ssid.toString(), icon, notificationDetails);

                                        if (!IntelligentNetworkManager.needTermsAccept(ctx, policy, currentSSID, retry, currentBSSID, notificationDetails, isTarget)) {
                                            icon = R.drawable.ds_status_offline;
                                            String message = ctx.getString(R.string.ds_wifi_not_connected);
                                            notificationManager.postStatusNotification(ctx, policy, message, icon, NotificationManager.NOTICE_ACTION_NOTHING);
                                        } else {
                                            String messageTemplate =  ctx.getString(R.string.ds_wifi_login_failed);
                                            String ssidDisplayName = currentSSID.getReadableSsid();
                                            if (ssidDisplayName == null || ssidDisplayName.isEmpty()) {
                                                ssidDisplayName = ctx.getString(R.string.ds_wifi_login_failed_suffix_no_ssid);
                                            }
                                            String message = String.format(messageTemplate, ssidDisplayName);
                                            notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, NotificationManager.NOTICE_ACTION_NOTHING);
                                            scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                        }
                                    }
                                } else {
                                    notificationManager.hideStatusNotification(ctx, true);
                                }
                                break;

                            case "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT":
                                Log.i("NetworkService", "coreLoginResult - login failed: no account.");
                                reportPortalConnected(ctx, true);
                                unbindNetwork(ctx);
                                cleanupWifiNetwork(ctx);

                                if (currentSSID != null && currentSecured != null) {
                                    String messageTemplate = ctx.getString(R.string.ds_wifi_no_account);
                                    String ssidDisplayName = currentSSID.getReadableSsid();
                                    if (ssidDisplayName == null || ssidDisplayName.isEmpty()) {
                                        ssidDisplayName = ctx.getString(R.string.ds_wifi_logged_in_non_cvn_suffix);
                                    }
                                    String message = String.format(messageTemplate, ssidDisplayName);
                                    notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, NotificationManager.NOTICE_ACTION_NOTHING);
                                    if (currentSSID.equals(targetSSIDHex) && currentSecured.equals(targetSecured) &&
                                            targetSSID.equals(currentSSIDHex) && targetBSSID.equals(currentBSSID)) {
                                        IntelligentNetworkManager.noAccount(ctx, policy, currentSSID, retry, currentBSSID);
                                        scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                    }
                                } else {
                                    notificationManager.hideStatusNotification(ctx, true);
                                }
                                break;

                            case "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL":
                                Log.i("NetworkService", "coreLoginResult - healthcheck success.");
                                break;

                            case "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED":
                                Log.i("NetworkService", "coreLoginResult - healthcheck failed.");

                                if (currentSSID != null && currentSecured != null) {
                                    String messageTemplate = ctx.getString(R.string.ds_wifi_login_failed);
                                    String ssidDisplayName = currentSSID.getReadableSsid();
                                    if (ssidDisplayName == null || ssidDisplayName.isEmpty()) {
                                        ssidDisplayName = ctx.getString(R.string.ds_wifi_login_failed_suffix_no_ssid);
                                    }
                                    String message = String.format(messageTemplate, ssidDisplayName);
                                    notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, NotificationManager.NOTICE_ACTION_NOTHING);
                                    if (currentSSID.equals(targetSSIDHex) && currentSecured.equals(targetSecured) &&
                                            targetSSID.equals(currentSSIDHex) && targetBSSID.equals(currentBSSID)) {
                                        IntelligentNetworkManager.failedHealthCheck(ctx, policy, currentSSID, retry, currentBSSID);
                                        scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                    }
                                } else {
                                    notificationManager.hideStatusNotification(ctx, true);
                                }
                                break;

                            default:
                                Log.e("NetworkService", "coreLoginResult - unexpected result: " + action);
                                scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("NetworkService", "coreLoginResult - failed: " + e.toString());
                        failed = true;
                    } finally {
                        Core.Handle coreHandle = sCoreHandles.remove(handlingTag);
                        if (coreHandle != null) {
                            coreHandle.removeRef();
                        }
                        if (sJobTag.compareAndSet(jobTagToId(handlingTag), NULL_JOB_ID)) {
                            sJobLock.release();
                        }
                        sRunningJobs.remove(handlingTag);
                        loginJob.jobDone(failed);
                    }
                }
            };

            JobThread jobThread = new JobThread(runnable);
            sRunningJobs.put(handlingTag, jobThread);
            jobThread.start();

            return true;   // Login running
        } catch (Exception e) {
            if (sJobTag.compareAndSet(jobTagToId(handlingTag), NULL_JOB_ID)) {
                sJobLock.release();
            }
            Log.e("NetworkService", "coreLoginResult - error", e);
            return false;  // Login not running
        }
    }

    /**
     * Starts a login job for this worker and returns the given future.
     */
    private ListenableFuture<ListenableWorker.Result> coreLogin(SettableFuture<ListenableWorker.Result> futureLogin) {
        coreLoginStart(new NetworkServiceLoginJob(getApplicationContext(), mHandler, getInputData(), futureLogin));
        return futureLogin;
    }

    static boolean coreLogin(LoginJob loginJob) {
        String jobTag = loginJob.getTag();
        Log.d("NetworkService", "coreLogin - " + jobTag);
        try {
            sRunningJobs.put(jobTag, NO_THREAD);
            return NetworkService.coreLoginStart(loginJob);
        } catch (Exception e) {
            Log.e("NetworkService", "coreLogin - error", e);
            sRunningJobs.remove(jobTag);
            return false;
        }
    }

	/**
	 * Start the login sequence for the given job on a background thread.
	 *
	 * @param loginJob The login job to run.
	 * @return false if the job was abandoned or could not be started.
	 */
	private static boolean coreLoginStart(final LoginJob loginJob)
	{
		final Context ctx = loginJob.getContext();
		final String tag = loginJob.getTag();
		final boolean periodic = loginJob.isPeriodic();

		// Abandon this job if a different login tag (a, b or prime) is already running. A job
		// seeing its own tag may go on. The map entry is removed so this tag no longer counts as
		// running.
		if ((sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-a-job")
				&& !"com.ixvirio.connectsdk.networkservice.login-a-job".equals(tag)) || (
				sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-b-job")
				&& !"com.ixvirio.connectsdk.networkservice.login-b-job".equals(tag)) || (
				sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-prime-job")
				&& !"com.ixvirio.connectsdk.networkservice.login-prime-job".equals(tag))) {
			Log.i("NetworkService", "coreLoginStart - defer to concurrent login job.  Abandoning " + tag);
			sRunningJobs.remove(tag);
			loginJob.jobDone(false);
			return false;
		}
		try {
			JobThread jobThread = new JobThread(new Runnable() {
				@Override
				public void run() {
					boolean success = false;
					boolean reschedule = false;    // set when the login failed with an error
					boolean networkBound = false;
					Policy policy;
					try {
						policy = Connect.getPolicy(ctx);
					} catch (Exception ex) {
						Log.e("NetworkService", "coreLoginStart - error", ex);
						sRunningJobs.remove(tag);
						// Fails before the lock is taken, so there is no permit to release on this
						// path.
						loginJob.jobDone(success);
						return;
					}

					Log.d("NetworkService", "coreLoginStart - wait");
					try {
					    // Fair single permit: login jobs run one at a time, in arrival order. On
					    // success the permit is not released in this method.
					    sJobLock.acquire();
                    } catch (InterruptedException ie) {
					    Log.e("NetworkService", "coreLoginStart - interrupted while acquiring lock.");
                        // The permit was not acquired, so this path must not release it.
                        sRunningJobs.remove(tag);
                        loginJob.jobDone(success);
                        return;
                    }
					try {
						// Records which job holds the permit, so the failure path releases only a
						// permit this job owns.
						sJobTag.set(jobTagToId(tag));
						Log.d("NetworkService", "coreLoginStart - start");

						loginJob.cancelBrethrenJobs();

						// Get current network info early.  May be null if network is gone.
						SSID currentConnectedNetwork = SSID.getCurrentSSID(ctx);

						String currentConnectedNetworkHex = null;
						String currentConnectedNetworkBssid = null;
						Boolean currentConnectedNetworkSecure = null;
						if (currentConnectedNetwork != null) {
							currentConnectedNetworkHex = currentConnectedNetwork.getHexSsid();
							currentConnectedNetworkBssid = currentConnectedNetwork.getBssid();
							currentConnectedNetworkSecure = currentConnectedNetwork.secure();
						}

						// Early fail for missing network, ssid, bssid.
						if (currentConnectedNetwork == null || currentConnectedNetworkHex == null || currentConnectedNetworkBssid == null) {
							Log.d("NetworkService", "coreLoginStart - Aborting login for null/bad ssid or bssid.");
							// This return and the others inside this try leave success false, so
							// the finally block cleans up and calls jobDone(false).
							scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
							return;
						}

						if (Util.isDozing(ctx)) {
							Log.d("NetworkService", "coreLoginStart - In idle DOZE mode; ignoring login request");
							// Retries under the other tag: a maps to b, and b or prime maps to a.
							scheduleLoginJob(ctx, periodic, true, ("com.ixvirio.connectsdk.networkservice.login-a-job".equals(tag)
									? "com.ixvirio.connectsdk.networkservice.login-b-job"
									: "com.ixvirio.connectsdk.networkservice.login-a-job"));
							return;
						}
						Core.Handle coreHandle = Core.createHandle(ctx, policy);
						if (coreHandle == null) {
							Log.e("NetworkService", "coreLoginStart - no core handle");
							return;
						}
						// Stored so the failure path can drop this reference through removeRef().
						sCoreHandles.put(tag, coreHandle);    // match core ref to job tag.

						String managingNetwork = null;            // ssid
						Boolean managingSecure = null;
						// Stays true when no provisioned network exists.
						boolean managingVerified = true;
						Pair<SSID, Boolean> managed = IntelligentNetworkManager.getProvisionedNetwork(ctx);
						if (managed != null) {
							managingNetwork = managed.first.getHexSsid();
							managingSecure = managed.first.secure();
							managingVerified = managed.second;
						}

						if (!periodic) {
							Network android_network = null;
							// Before Lollipop android_network stays null and binding is skipped.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								android_network = getWiFiNetwork(
										(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
								if (android_network == null) {
									Log.w("NetworkService", "coreLoginStart - no network returned by getWiFiNetwork, give up.");
									cleanupWifiNetwork(ctx);
									setupWifiRequestForOreo(ctx);
									return;
								}
							}

							// Let's set or clear aggregate wifi category now.
							setAggregateWifiCategory(ctx, policy, currentConnectedNetworkSecure);
							Log.i("NetworkService", "coreLoginStart - aggregate wifi category set to: " +
									(currentConnectedNetworkSecure == null ? "null" : currentConnectedNetworkSecure));

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								networkBound = bindToNetwork(ctx, policy, android_network, coreHandle);
								if (!networkBound) {
									Log.w("NetworkService", "coreLoginStart - failed to bind to network.  Clear network if we added it " +
											"and wait for monitor to notice.");
									cleanupWifiNetwork(ctx);
									// Only our own provisioned network is dropped; any other network goes on unbound.
									if (currentConnectedNetworkHex.equals(managingNetwork) &&
											currentConnectedNetworkSecure.equals(managingSecure)) {
										IntelligentNetworkManager.serviceClearWifi(ctx, policy,
												new SSID(managingNetwork, managingSecure), managingVerified);
										return;
									}
								}
							}
						}
						// Reached when periodic, before Lollipop, or when binding failed on a
						// network we do not manage. DNS servers are then set on the core handle
						// instead.
						if (!networkBound) {
							Connect.setDnsServers(ctx, coreHandle);
						}

						PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
						prefs.remove("need-login");
						LowCostMode lowCostMode = new LowCostMode(ctx, policy);

						Log.i("NetworkService", String.format("coreLoginStart - started for %s, periodic=%b", currentConnectedNetwork.fullString(), periodic));
						if (!periodic) {
							// First scheduled login in a new session.
							if (prefs.get("in-session", false)) {
								Log.w("NetworkService", "coreLoginStart - calling disconnect and session end for a previous session that is still active!");
								coreDisconnect(ctx, policy, prefs, coreHandle);
								stopSession(ctx, policy);
								prefs.put("in-session", false);             // just in case...
								prefs.remove("session-ssid", false);        // just in case...
								prefs.remove("session-bssid", false);       // just in case...
								prefs.remove("session-secure", false);      // just in case...
								prefs.remove("session-qos", false);         // just in case...
								prefs.remove("session-qos-report", false);  // just in case...
								prefs.remove("session-last-login-ts", false);    // just in case...
								prefs.remove("session-last-qos-ts", false);      // just in case...
								prefs.remove("session-qos-count", true);         // just in case...
							} else {
								Log.d("NetworkService", "coreLoginStart - no session active.  Proceed.");
							}
							prefs.put("in-session", true);
							prefs.put("session-ssid", currentConnectedNetworkHex);
							prefs.put("session-bssid", currentConnectedNetworkBssid);
							// Stored as "true", "false", or null when security is unknown.
							prefs.put("session-secure", currentConnectedNetworkSecure == null ? null : currentConnectedNetworkSecure.toString());
							startSession(ctx, policy, currentConnectedNetwork);
							reportSessionStatus(ctx, policy, currentConnectedNetworkHex, currentConnectedNetworkBssid,
									(currentConnectedNetworkSecure == null ? false : currentConnectedNetworkSecure));

						} else {
							// Sanity check periodic sequence is still on appropriate AP.  Bail if not.
							String expectedSsid = prefs.get("session-ssid", null);
							String expectedBssid = prefs.get("session-bssid", null);
							prefs.get("in-session", false);
							// A periodic login must stay on the SSID and BSSID recorded at session
							// start. A null value also abandons it.
							if (currentConnectedNetworkHex == null || !currentConnectedNetworkHex.equals(expectedSsid) ||
									currentConnectedNetworkBssid == null || !currentConnectedNetworkBssid.equals(expectedBssid)) {
								Log.i("NetworkService", "coreLoginStart - connected AP doesn't match what we expected.  Abandon periodic login.");
								scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
								return;
							}
						}

						// The lite path returns before hotspotLogin(). success is true only if the
						// check was launched.
						if (periodic && lowCostMode.getLiteNetworkHealthCheckEnabled()) {
							// Only one receiver exists at a time. If one is already registered, no
							// new one is made for this job.
							if (sNetworkServiceReceiver == null) {
								sNetworkServiceReceiver = new NetworkServiceReceiver(loginJob);
								sNetworkServiceReceiver.register(ctx);
							} else {
								Log.e("NetworkService", "coreLoginStart - attempting to create a receiver for " + tag + " but we already have one for " +
										sNetworkServiceReceiver.getOwner());
							}

							if (liteCheck(loginJob, currentConnectedNetworkHex, currentConnectedNetworkBssid)) {
								success = true;
							} else {
								Log.w("NetworkService", "coreLoginStart - failed to launch health check.  Pretend like we were in doze mode.");
								scheduleLoginJob(ctx, periodic, true, ("com.ixvirio.connectsdk.networkservice.login-a-job".equals(tag)
										? "com.ixvirio.connectsdk.networkservice.login-b-job"
										: "com.ixvirio.connectsdk.networkservice.login-a-job"));
							}
							return;
						} else {
							// Cleared first so headers from an earlier login are not sent again.
							HotspotHttp.clearAliveCheckHeaders();

							// We may add up to 3 custom headers: X-DS-WIFI, X-DS-ROAMING and X-DS-LTE.
							// Roaming is set with value 0 or 1.
							HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", (Util.getRoaming(ctx) ? "1" : "0"));

							if (Util.isLte(ctx)) {
								QoE qoe = new QoE();
								String lteHeaderStr = qoe.buildLteQualityString(ctx);
								if (lteHeaderStr != null) {
									HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteHeaderStr);
								}
							}

							if (!periodic) {
								// Only added on the first login of a session.
								String interestingness = IntelligentNetworkManager.buildWifiInfoString(ctx,
										policy, currentConnectedNetworkHex, currentConnectedNetworkBssid, currentConnectedNetworkHex.equals
												(managingNetwork) && currentConnectedNetworkSecure.equals(managingSecure) && managingVerified);
								if (interestingness != null) {
									HotspotHttp.addAliveCheckHeader("X-DS-WIFI", interestingness);
								}
							}

							if (sNetworkServiceReceiver == null) {
								sNetworkServiceReceiver = new NetworkServiceReceiver(loginJob);
								sNetworkServiceReceiver.register(ctx);
							} else {
								Log.e("NetworkService", "coreLoginStart - attempting to create a receiver for " + tag + " but we already have one for " +
										sNetworkServiceReceiver.getOwner());
							}

							coreHandle.get().hotspotLogin(currentConnectedNetwork, currentConnectedNetworkBssid);
						}
						success = true;
						Log.d("NetworkService", "coreLoginStart - success");
					} catch (Exception ex) {
						Log.e("NetworkService", "coreLoginStart - failed: " + ex.toString());
						reschedule = true;
					} finally {
						// On success the permit, receiver, core handle and running-job entry are
						// all kept, and jobDone() is not called here.
						if (success) {
							if (!periodic) {
								try {
									int iconId = R.drawable.ds_status_anim_updating;
									String msg = ctx.getString(R.string.ds_wifi_logging_in);
									NotificationManager.getInstance().postStatusNotification(ctx, policy, msg,
											iconId, 0);

								} catch (Exception ex) {
									Log.w("NetworkService", "coreLoginStart - error with notification", ex);
								}
							}
						} else {
							if (sNetworkServiceReceiver != null) {
								sNetworkServiceReceiver.unregister(ctx);
								sNetworkServiceReceiver = null;
							}
							if (networkBound) {
								unbindNetwork(ctx);
								cleanupWifiNetwork(ctx);
							}
							Core.Handle h = sCoreHandles.remove(tag);
							if (h != null) {
								h.removeRef();
							}
							// Releases only if sJobTag still holds this job's id, and resets it to
							// 0. If it no longer matches, no permit is returned here.
							if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
								sJobLock.release();
							}
							sRunningJobs.remove(tag);
							// reschedule is true only when the body threw. Early returns report
							// false.
							loginJob.jobDone(reschedule);
						}
					}
				}
			});
			// Registered before start(), so the thread's own remove() on failure always comes
			// after this put. The reverse order could leave a stale entry that blocks every later
			// login at the check above.
			sRunningJobs.put(tag, jobThread);
			jobThread.start();
			return true;
		} catch (Exception exc) {
			Log.e("NetworkService", "coreLoginStart - error", exc);
			// The thread could not be created or started. Cleanup errors are ignored so jobDone()
			// still runs.
			try {
				unbindNetwork(ctx);
				cleanupWifiNetwork(ctx);
				loginSequenceJobFailedToLaunch(ctx);
			} catch (Exception ex) {}
			sRunningJobs.remove(tag);
			loginJob.jobDone(false);
			return false;
		}
	}

	/**
	 * Wi-Fi has been connected event.
	 */
	private ListenableFuture<Result> wifiConnectedEvent(final SettableFuture<Result> result) {
		// Handling runs on a separate JobThread and the future is returned at once. It completes
		// only when that thread has finished.
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString("tag");

		try {
			JobThread thread = new JobThread(new Runnable() {
				@Override
				public void run() {
					Log.d("NetworkService", "wifiConnectedEvent - wait");

					try {
						sJobLock.acquire();
					} catch (InterruptedException e) {
						Log.e("NetworkService", "wifiConnectedEvent - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						// The lock was never acquired here, so it is not released. A monitor job
						// is still scheduled so monitoring goes on.
						result.set(Result.success());
						scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
						return;
					}
					try {
						sJobTag.set(jobTagToId(tag));

						Log.d("NetworkService", "wifiConnectedEvent - start");

						// Clear pending jobs now that we have a connection.
						try {
							// Cancels every pending unique job, the monitors included, before any
							// rescheduling. The monitor scheduled later in this same run is
							// therefore not cancelled.
							WorkManager workManager = WorkManager.getInstance();
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-b-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								LoginService.cancelJobs(ctx);
							}
						} catch (Exception e) {
							Log.e("NetworkService", "wifiConnectedEvent - error " + e.toString());
							// discard
						}

						Policy policy = Connect.getPolicy(ctx);
						try {
							IntelligentNetworkManager.setLastWifiEnabled(ctx, System.currentTimeMillis());
							IntelligentNetworkManager.wifiConnected(ctx, policy);

							LowCostMode lowCostMode = new LowCostMode(ctx, policy);
							PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
							prefs.remove("need-login");
							String lastSt = prefs.get("last-ssid", null);
							String lastSb = prefs.get("last-bssid", null);
							String sessionSt = prefs.get("session-ssid", null);
							String sessionSb = prefs.get("session-bssid", null);
							boolean inSession = prefs.get("in-session", false);

							String t = null;
							String b = null;
							Boolean s = null;
							SSID temp = SSID.getCurrentSSID(ctx);
							if (temp != null) {
								t = temp.getHexSsid();
								b = temp.getBssid();
								s = temp.secure();
							}
							// Any one of SSID, BSSID or security missing counts as no usable
							// Wi-Fi.
							if (t == null || b == null || s== null) {
								if (Connect.haveScanPermission(ctx) == true) {
									// If we don't have wifi connected and we have scan permission then we should not be here!
									Log.w("NetworkService", "wifiConnectedEvent - no wifi appears connected.  Abandon handling.");
									scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job", true);
									// Returning inside the try still runs the finally block, which
									// frees the lock and completes the result with success.
									return;
								} // If we don't have scan permission then we can't tell what wifi we are connected to.
								else {
									Log.w("NetworkService", "wifiConnectedEvent - no location permission and we didn't get wifi.  Just stay in onCellular and let its handling take over.");
									// No monitor job is scheduled on this path.
									Connect.signalOnCellular(ctx);
									return;
								}
							}

							int rssi = Util.getWifiRssi(ctx);
							IntelligentNetworkManager.connectedAccessPoint(ctx, policy, t, b, s, rssi);

							// t and b are non-null here, so a null stored value simply counts as a
							// mismatch.
							if (t.equals(lastSt) == false || b.equals(lastSb) == false) {
								Log.w("NetworkService", "wifiConnectedEvent - mismatch with last network or current network.  Fast-forward and use current network");
								lastSt = t; lastSb = b;
								prefs.put("last-ssid", lastSt);
								prefs.put("last-bssid", lastSb);
							}

							boolean passive = Connect.getPassiveMode(ctx, policy);
							if (passive == false) {
								Connect.signalOnWiFi(ctx);
							}
							NotificationManager.getInstance().hideStatusNotification(ctx, true);

							Pair<SSID, Boolean> providedNetwork = IntelligentNetworkManager.getProvisionedNetwork(ctx);
							String targetSt = null;
							Boolean targetS = null;
							// Stays true when no network is provisioned.
							boolean targetM = true;
							if (providedNetwork != null) {
								SSID targetHotspotSSID = providedNetwork.first;
								targetSt = targetHotspotSSID.getHexSsid();
								targetS = targetHotspotSSID.secure();
								targetM = providedNetwork.second;
							}
							// With no provisioned network targetSt and targetS are null, so equals
							// is false and every connection takes this branch.
							if (t.equals(targetSt) == false || s.equals(targetS) == false) { // Not connected to the targeted network.
								if (targetSt != null) {
									IntelligentNetworkManager.provisionedWifiNotConnected(ctx, policy, new SSID(targetSt, targetS), targetM);
								} // targetSt != null
								boolean managedSsid = IntelligentNetworkManager.isSsidManaged(ctx, policy, temp);
								if (managedSsid == false) {
									IntelligentNetworkManager.privateWifiConnected(ctx, policy);
									if (lowCostMode.getLoginForNonManagedDisabled() == true) {
										Log.i("NetworkService", "wifiConnectedEvent - connected network does match targeted network in low cost mode.  Abandon handling.");
										scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
										return; // Abandon handling.
									}
								} // Connected to a non-managed wifi network.
								else {
									Log.i("NetworkService", "wifiConnectedEvent - connected to a managed network, but not the one we were targeting.  Proceed with login.");
								} // Connected to a managed wifi network.
							} // Not connected to the targeted network.

							// Passive mode skips signalOnWiFi above and stops here, before any
							// login is queued.
							if (passive == true) {
								scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

								Log.d("NetworkService", "wifiConnectedEvent - success but in passive mode so just setup a network monitor.");
								return; // Leave it.
							}
							if (Connect.getCvnDisabled(ctx, policy) == true) {
								scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

								Log.d("NetworkService", "wifiConnectedEvent - success but in cvn disabled mode so just setup a network monitor.");
								return; // Leave it.
							}

							// Look up the Wi-Fi network; the result is not used here.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
								getWifiNetworkByParsingAllNetworks(connectivityManager, 1);
							}

							// Mark that a login is needed and queue the login job.
							prefs.put("need-login", true);
							// need-login was cleared at the start, so it is set again only on this
							// path. Every early return leaves it cleared.
							scheduleLoginJob(ctx);

							scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
							Log.d("NetworkService", "wifiConnectedEvent - success");

						} catch (Exception e) {
							Log.e("NetworkService", "wifiConnectedEvent - failed", e);
							scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

							return;
						}
					} finally {
						// Releases the permit only if sJobTag still holds this job's id, then
						// clears it to 0. If the tag was changed or already reset, this path does
						// not release, so the single permit can't be returned twice.
						if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(Result.success());
					}
				}

			});
			// The entry is stored before start(), so the thread's own remove in its finally block
			// can never run before this put.
			sRunningJobs.put(tag, thread);
			thread.start();
		} catch (Exception e) {
			Log.e("NetworkService", "wifiConnectedEvent - failed to launch handler.", e);
			try {
				loginSequenceJobFailedToLaunch(ctx);
			} catch (Exception ee) {

			}

			sRunningJobs.remove(tag);
			result.set(Result.failure());
		}

		return result;
	}

	/**
	 * Wi-Fi has been disconnected event.
	 */
	private ListenableFuture<Result> wifiDisconnectedEvent(final SettableFuture<Result> result) {
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString("tag");

		try {
			JobThread thread = new JobThread(new Runnable() {
				@Override
				public void run() {
					Log.d("NetworkService", "wifiDisconnectedEvent - wait");

					try {
						sJobLock.acquire();
					} catch (InterruptedException e) {
						Log.e("NetworkService", "wifiDisconnectedEvent - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.success());
						return;
					}
					// A failure while handling asks for a retry.
					boolean retry = false;
					try {
						try {
							sJobTag.set(jobTagToId(tag));

							Log.d("NetworkService", "wifiDisconnectedEvent - start");
							PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
							String lastSt = prefs.get("last-ssid", null);
							String lastSb = prefs.get("last-bssid", null);
							String t = null;
							String b = null;
							Boolean s = null;
							SSID temp = SSID.getCurrentSSID(ctx);
							if (temp != null) {
								t = temp.getHexSsid();
								b = temp.getBssid();
								s = temp.secure();
							}
							// True only when a current SSID exists and matches the last stored
							// SSID.
							boolean sameSsid = ((t != null) && (t.equals(lastSt) == true));
							// Same SSID and BSSID means the link is still up. Nothing is
							// cancelled, and the finally block still frees the lock.
							if (sameSsid == true && b != null && b.equals(lastSb)) {
								Log.w("NetworkService", "wifiDisconnectedEvent - still appear to be connected to the same wifi.  Abandoning disconnect handling.");
								return;
							}
							try {
								WorkManager workManager = WorkManager.getInstance();
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-b-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									LoginService.cancelJobs(ctx);
								}
							} catch (Exception e) {
								Log.e("NetworkService", "wifiDisconnectedEvent - error " + e.toString());
								// Discard
							}

							// Handling portal logins.  Does the disconnect match the insession and session network.
							String lastSessionSt = prefs.get("session-ssid", null);
							String lastSessionSb = prefs.get("session-bssid", null);
							String lastSessionSs = prefs.get("session-secure", null);
							Boolean lastSessionS = null;
							if (lastSessionSs != null) {
								// The flag is stored as a string. Boolean.valueOf gives true only
								// for "true", ignoring case, and false for anything else.
								lastSessionS = Boolean.valueOf(lastSessionSs);
							}
							boolean inSession = prefs.get("in-session", false);
							// t is non-null whenever sameSsid is true. Because the same-BSSID case
							// returned above, this means the same SSID as the session network on a
							// different BSSID.
							boolean fastDisconnect = ((sameSsid == true) && (t.equals(lastSessionSt) == true));
							if (fastDisconnect == true) {
								// A known security mismatch cancels the fast path. If either
								// side's security is unknown, it stays.
								if (s != null && lastSessionS != null) {
									if (s.equals(lastSessionS) == false) {
										fastDisconnect = false;
									}
								}
							}
							// The handle's reference is dropped in finally even if
							// handleDisconnect throws.
							Core.Handle h = Core.createHandle(ctx);
							try {
								handleDisconnect(ctx, prefs, inSession, lastSessionSt, lastSessionSb, lastSessionS, fastDisconnect, h);
							} finally {
								h.removeRef();
							}

							// The Oreo Wi-Fi request is set up only while the service is started.
							if (Connect.isServiceStarted(ctx) == true) {
								setupWifiRequestForOreo(ctx);
							}
							Log.d("NetworkService", "wifiDisconnectedEvent - success");
						} catch (Exception e) {
							Log.e("NetworkService", "wifiDisconnectedEvent - failed: " + e.toString());
							// Asks WorkManager to run the job again.
							retry = true;
						}
					} finally {
						if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}

			});
			sRunningJobs.put(tag, thread);
			thread.start();
		} catch (Exception e) {
			Log.e("NetworkService", "wifiDisconnectedEvent - failed to launch job.", e);
			scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

			sRunningJobs.remove(tag);
			result.set(Result.success());
		}

		return result;
	}

	/**
	 * Handles registration and policy update notifications.
	 */
	private ListenableFuture<Result> handleNotifications(final SettableFuture<Result> result) {
		final Context ctx = getApplicationContext();
		final Data data = getInputData();
		final String tag = data.getString("tag");

		try {
			JobThread thread = new JobThread(new Runnable() {
				@Override
				public void run() {
					try {
						sJobLock.acquire();
					} catch (InterruptedException e) {
						Log.e("NetworkService", "handleNotifications - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.success());
						return;
					}
					// A failure while handling asks for a retry.
					boolean retry = false;
					try {
						try {
							sJobTag.set(jobTagToId(tag));

							Log.d("NetworkService", "handleNotifications - start");
							// Set to false only by the registration branch. Location, evaluation
							// and login follow-up run only for a config update or when neither
							// flag is set.
							boolean inMain = true;
							Policy policy = Connect.getPolicy(ctx);
							Core.Handle h = Core.createHandle(ctx, policy);
							try {
								Connect.setDnsServers(ctx, h);
								// Device registration.
								if (data.getBoolean("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY", false)) {
									inMain = false;
									Log.i("NetworkService", "handleNotifications - registration");

									PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs", true);

									String st = null;
									Boolean ss = null;
									boolean sm = true;
									Pair<SSID, Boolean> providedNetwork = IntelligentNetworkManager.getProvisionedNetwork(ctx);
									if (providedNetwork != null) {
										SSID providedSSID = providedNetwork.first;
										st = providedSSID.getHexSsid();
										ss = providedSSID.secure();
										sm = providedNetwork.second;
									}

									if (st != null) {
										IntelligentNetworkManager.serviceClearWifi(ctx, policy, new SSID(st, ss), sm);
									}

									Bootstrap.clearRegistration(ctx, h);
									Connect.signalBootstrapRequired(ctx);
								} // Device registration.
								else { // Policy update.
									if (data.getBoolean("com.ixvirio.hotspot.CONFIG_UPDATE", false)) {
										Log.i("NetworkService", "handleNotifications - config update");
										Connect.handlePolicyUpdates(ctx, h);
									} // Policy update.
								} // Policy update.
							} finally {
								h.removeRef();
							}
							Log.d("NetworkService", "handleNotifications - success");

							if (inMain == true) {
								boolean periodic = data.getBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", false);
								// Report the location when it is allowed and needed.
								if (periodic == false && LocationService.isLocationReportAllowed(ctx) == true
										&& LocationService.isLocationReportNeeded(ctx, policy) == true) {
									SSID temp = SSID.getCurrentSSID(ctx);
									if (temp != null) {
										LocationService.startServices(ctx, temp.getHexSsid(), temp.getBssid());
									}
								}

								// Periodic runs queue a login; other runs queue an active network
								// evaluation.
								if (periodic == false) {
									scheduleActiveNetworkEvaluationJob(ctx, false);
								} else { // Kick login
									scheduleLoginJob(ctx, true);
								}
							}
						} catch (Exception e) {
							Log.e("NetworkService", "handleNotifications - failed: " + e.toString());
							retry = true;
						}
					} finally {
						if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, thread);
			thread.start();
		} catch (Exception e) {
			Log.e("NetworkService", "handleNotifications - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}

		return result;
	}

  /**
   * Runs the session check on a JobThread and returns the future at once; the thread sets it to
   * success, or to retry if the body throws.
   */
  private ListenableFuture<Result> vpnConnect(
      SettableFuture<Result> result) {
    Context ctx = getApplicationContext();
    Data data = getInputData();
    String tag = data.getString("tag");
    final boolean periodic = data.getBoolean(
        "com.ixvirio.connectsdk.networkservice.PERIODIC", false);
    try {
      JobThread jt = new JobThread(new Runnable() {
          @Override
          public void run() {
            try {
              // An interrupt while waiting completes as success, not retry, and nothing is
              // released because no permit was taken.
              sJobLock.acquire();
            } catch (InterruptedException ie) {
              Log.e("NetworkService", "vpnConnect - interrupted while acquiring lock.");
              sRunningJobs.remove(tag);
              result.set(Result.success());
              return;
            }
            // Failures are retried; everything else completes successfully.
            Result outcome = Result.success();
            try {
              // Set only after the permit is held, so the compare-and-set in finally matches only
              // for the job that took it.
              sJobTag.set(jobTagToId(tag));
              Log.d("NetworkService", "vpnConnect - start");
              Connect.setDnsServers(ctx);
              PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
              String ss = prefs.get("session-ssid", null);
              String bss = prefs.get("session-bssid", null);
              prefs.get("in-session", false);
              String ns = null;
              String nb = null;
              SSID n = SSID.getCurrentSSID(ctx);
              if (n != null) {
                ns = n.getHexSsid();
                nb = n.getBssid();
                n.secure();
              }
              // Any difference from the stored session AP counts as a mismatch, including no
              // current SSID or no stored session values, since equals(null) is false.
              if (ns == null || !ns.equals(ss) || nb == null || !nb.equals(bss)) {
                Log.i("NetworkService", "vpnConnect - connected AP doesn't match what we "
                    + "expected.  Abandon handling.");
                scheduleNetworkMonitorJob(ctx,
                    "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                // Returning inside the try still runs finally, so the permit is released and the
                // future completes as success.
                return;
              }
              Log.d("NetworkService", "vpnConnect - success");
              // Location reporting and the follow-up evaluation happen only on non-periodic runs.
              if (!periodic
                  && LocationService.isLocationReportAllowed(ctx)
                  && LocationService.isLocationReportNeeded(ctx,
                      Connect.getPolicy(ctx))) {
                LocationService.startServices(ctx, ns, nb);
              }
              if (!periodic)
                scheduleActiveNetworkEvaluationJob(ctx, false);
            } catch (Exception e) {
              Log.e("NetworkService", "vpnConnect - failed: " + e.toString());
              outcome = Result.retry();
            } finally {
              // If sJobTag no longer holds this job's id, the permit is not released here.
              if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
                sJobLock.release();
              }
              sRunningJobs.remove(tag);
              result.set(outcome);
            }
          }
        });
      // Registered before start() so the thread's own remove in finally always comes after this
      // put; the other order could leave a stale entry.
      sRunningJobs.put(tag, jt);
      jt.start();
      return result;
    } catch (Exception e) {
      Log.e("NetworkService", "vpnConnect - error", e);
      sRunningJobs.remove(tag);
      result.set(Result.success());
      return result;
    }
  }

  /**
   * Runs one QoS evaluation for the a, b or prime slot on a JobThread. Each rescheduling picks the
   * other slot: tag a gives b, while b or prime gives a.
   */
  private ListenableFuture<Result> activeNetworkEvaluation(
      SettableFuture<Result> result) {
    Context ctx = getApplicationContext();
    Data data = getInputData();
    String tag = data.getString("tag");
    final boolean periodic = data.getBoolean(
        "com.ixvirio.connectsdk.networkservice.PERIODIC", false);

    // Only one evaluation job (a, b or prime) may run at a time.
    if ((sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job")
            && !"com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag))
        || (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job")
            && !"com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job".equals(tag))
        || (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job")
            && !"com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job".equals(tag))) {
      Log.i("NetworkService", "activeNetworkEvaluation - defer to concurrent qos job.  "
          + "Abandoning " + tag);
      // Completes as success so the abandoned job is not retried; the running evaluation owns the
      // work.
      sRunningJobs.remove(tag);
      result.set(Result.success());
      return result;
    }

    try {
      JobThread jt = new JobThread(new Runnable() {
          @Override
          public void run() {
            Log.d("NetworkService", "activeNetworkEvaluation - wait");
            // Checked before taking sJobLock, so a running login job never blocks here; the
            // evaluation moves to the other slot instead.
            if (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-a-job")
                || sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-b-job")
                || sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-prime-job")) {
              Log.i("NetworkService", "activeNetworkEvaluation - deferring to concurrent "
                  + "login job.");
              scheduleActiveNetworkEvaluationJob(ctx, periodic, true,
                  "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                      ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                      : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
              sRunningJobs.remove(tag);
              result.set(Result.success());
              return;
            }
            try {
              sJobLock.acquire();
            } catch (InterruptedException ie) {
              Log.e("NetworkService", "activeNetworkEvaluation - interrupted while "
                  + "acquiring lock.");
              sRunningJobs.remove(tag);
              result.set(Result.success());
              return;
            }
            // Failures are retried; everything else completes successfully.
            Result outcome = Result.success();
            try {
              sJobTag.set(jobTagToId(tag));
              Log.d("NetworkService", "activeNetworkEvaluation - start");
              int networkId = -1;
              try {
                WorkManager wm = WorkManager.getInstance();
                // A null tag throws here and is caught below, so the run continues without
                // cancelling the other slots.
                switch (tag) {
                case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job":
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                  break;
                case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job":
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                  break;
                case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job":
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
                  break;
                }
              } catch (Throwable t) {
                Log.e("NetworkService", "activeNetworkEvaluation - couldn't cancel prime "
                    + "evaluation job: " + t.toString());
              }
              // While dozing no check runs; the job is only rescheduled in the other slot.
              if (Util.isDozing(ctx)) {
                Log.d("NetworkService", "activeNetworkEvaluation - In idle DOZE mode; "
                    + "ignoring network eval request");
                scheduleActiveNetworkEvaluationJob(ctx, periodic, true,
                    "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                        ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                        : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
              } else {
                Policy p = Connect.getPolicy(ctx);
                // Released in the finally below on every path, including the early return on an AP
                // mismatch.
                Core.Handle h = Core.createHandle(ctx, p);
                try {
                  Connect.setDnsServers(ctx, h);
                  LowCostMode lcm = new LowCostMode(ctx, p);
                  // Non-periodic runs always evaluate; periodic runs do so only when
                  // one-QoS-per-session is disabled.
                  if (!periodic || !lcm.getOneQosPerSessionEnabled()) {
                    PrefsHelper prefs =
                        new PrefsHelper(ctx, "networkservice-prefs");
                    String pSsid = null;
                    // Defaults only matter when no provisioned network is found, and then pSsid
                    // stays null and failedQosCheck is never called.
                    boolean pSecure = true;
                    boolean pAdded = true;
                    Pair<SSID, Boolean> p2 =
                        IntelligentNetworkManager.getProvisionedNetwork(ctx);
                    if (p2 != null) {
                      SSID n = p2.first;
                      pSsid = n.getHexSsid();
                      pSecure = n.secure();
                      pAdded = p2.second;
                    }
                    String ss = prefs.get("session-ssid", null);
                    String bss = prefs.get("session-bssid", null);
                    prefs.get("in-session", false);
                    String ns = null;
                    String nb = null;
                    SSID n = SSID.getCurrentSSID(ctx);
                    if (n != null) {
                      ns = n.getHexSsid();
                      nb = n.getBssid();
                      n.secure();
                    }
                    if (ns == null || !ns.equals(ss)
                        || nb == null || !nb.equals(bss)) {
                      Log.i("NetworkService", "activeNetworkEvaluation - connected AP "
                          + "doesn't match what we expected.  Abandon handling.");
                      scheduleNetworkMonitorJob(ctx,
                          "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                      return;
                    }

                    // Periodic runs skip the qos check on unmanaged SSIDs.
                    if (periodic && !IntelligentNetworkManager.isSsidManaged(
                            ctx, p, n)) {
                      Log.i("NetworkService", "activeNetworkEvaluation - skipped, periodic "
                          + "login and multi qos enabled, but ssid not managed");
                    } else {
                      ScanList sl = new ScanList(ctx, p);
                      QoE qoe = new QoE();
                      // The network id is read only on API 23 and above; otherwise -1 is passed.
                      // cleanupWifiNetwork runs even when no Wi-Fi network is found.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm =
                            (ConnectivityManager)ctx.getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        Network wifi = getWiFiNetwork(cm);
                        try {
                          if (wifi != null) {
                            networkId = getNetworkId(wifi);
                          }
                        } finally {
                          cleanupWifiNetwork(ctx);
                        }
                      }

                      int qosResult = qoe.runWiFiQosChecks(ctx, p, sl, n, !periodic,
                          networkId, h);

                      String report = qoe.getReport();
                      double qos = qoe.getCurrentWifiQos(ctx);
                      // Starting at negative infinity means the first report with any non-NaN qos
                      // is stored, e.g. 0.4 > -Infinity.
                      double bestQos = prefs.get("session-qos",
                          Double.NEGATIVE_INFINITY);
                      if (report != null && qos > bestQos) {
                        try {
                          prefs.put("session-qos", qos);
                          prefs.put("session-qos-report", report);
                          Log.d("NetworkService", "activeNetworkEvaluation - new best session "
                              + "qos of " + qos);
                        } catch (Exception e) {
                          Log.e("NetworkService", "activeNetworkEvaluation - failed to save "
                              + "qos report", e);
                        }
                      }
                      // Update snapshot of qos state.
                      prefs.put("session-last-qos-ts",
                          System.currentTimeMillis(), false);
                      // Counts every run that reaches the QoS check, whatever its result.
                      int qosCount = prefs.get("session-qos-count", 0) + 1;
                      prefs.put("session-qos-count", qosCount, true);

                      // -1, 1 and 0 reschedule an evaluation in the other slot; 2 and 3 go back to
                      // network monitoring instead; any other value schedules nothing.
                      switch (qosResult) {
                      case QoE.SUPPRESSED:
                        Log.i("NetworkService", "activeNetworkEvaluation - suppressed");
                        if (periodic) {
                          scheduleActiveNetworkEvaluationJob(ctx, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        } else {
                          scheduleActiveNetworkEvaluationJob(ctx, false, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        }
                        break;
                      case QoE.SKIPPED:
                        Log.i("NetworkService", "activeNetworkEvaluation - skipped");
                        if (periodic) {
                          scheduleActiveNetworkEvaluationJob(ctx, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        } else {
                          scheduleActiveNetworkEvaluationJob(ctx, false, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        }
                        break;
                      case QoE.OK:
                        Log.i("NetworkService", "activeNetworkEvaluation - ok");
                        // If we passed the check and were not periodic schedule
                        // managed login.
                        if (!periodic) {
                          scheduleLoginJob(ctx, true);
                        }
                        scheduleActiveNetworkEvaluationJob(ctx, true,
                            "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        break;
                      case QoE.NOT_ONLINE:
                      case QoE.NETWORK_DOWN:
                        Log.i("NetworkService", "activeNetworkEvaluation - network down"
                            + " or not online: " + qosResult);
                        if (pSsid != null) {
                          // The failure is recorded against the provisioned network, together with
                          // the BSSID currently connected.
                          IntelligentNetworkManager.failedQosCheck(ctx, p,
                              new SSID(pSsid, pSecure), pAdded, nb);
                        }
                        // Resume listening.
                        scheduleNetworkMonitorJob(ctx,
                            "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                        break;
                      default:
                        Log.e("NetworkService", "activeNetworkEvaluation - unknown result: "
                            + qosResult);
                        break;
                      }
                    }
                  } else {
                    Log.i("NetworkService", "activeNetworkEvaluation - skipped, periodic"
                        + " login without multiple qos per sessions");
                  }
                  Log.d("NetworkService", "activeNetworkEvaluation - success");
                } finally {
                  h.removeRef();
                }
              }
            } catch (Exception e) {
              Log.e("NetworkService", "activeNetworkEvaluation - failed", e);
              outcome = Result.retry();
            } finally {
              if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
                sJobLock.release();
              }
              sRunningJobs.remove(tag);
              result.set(outcome);
            }
          }
        });
      sRunningJobs.put(tag, jt);
      jt.start();
      return result;
    } catch (Exception e) {
      Log.e("NetworkService", "activeNetworkEvaluation - error", e);
      // Only non-periodic jobs are rescheduled when the thread cannot be started.
      if (!periodic)
        scheduleActiveNetworkEvaluationJob(ctx, false, true,
            "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
      sRunningJobs.remove(tag);
      result.set(Result.success());
      return result;
    }
  }

  /**
   * Ids 1 to 14 must stay in step with jobIdToTag. An unknown tag gives 0, which jobIdToTag maps
   * to the null job.
   */
  private static int jobTagToId(String tag) {
    int id = NULL_JOB_ID;
    switch (tag) {
    case "com.ixvirio.connectsdk.networkservice.prime-job":
      id = PRIME_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.network-monitor-a-job":
      id = NETWORK_MONITOR_A_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.network-monitor-b-job":
      id = NETWORK_MONITOR_B_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job":
      id = NETWORK_MONITOR_PRIME_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.wifi-connected-event-job":
      id = WIFI_CONNECTED_EVENT_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job":
      id = WIFI_DISCONNECTED_EVENT_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.login-a-job":
      id = LOGIN_A_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.login-b-job":
      id = LOGIN_B_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.login-prime-job":
      id = LOGIN_PRIME_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.handle-notifications-job":
      id = HANDLE_NOTIFICATIONS_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.vpn-connect-job":
      id = VPN_CONNECT_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job":
      id = ACTIVE_NETWORK_EVALUATION_A_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job":
      id = ACTIVE_NETWORK_EVALUATION_B_JOB_ID;
      break;

    case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job":
      id = ACTIVE_NETWORK_EVALUATION_PRIME_JOB_ID;
      break;
    }
    return id;
  }

  /**
   * Map login-a/b/prime ids to a tag; below API 26 this is always the null job.
   * @param id The jobId.
   * @return The appropriate LOGIN tag.
   */
  static String loginServiceIdToTag(int id) {
    // These ids (1 to 3) are local to login and differ from the jobTagToId ids 7 to 9. Any other
    // id also yields the null job.
    String tag = "com.ixvirio.connectsdk.networkservice.null-job";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      switch (id) {
      case LoginService.LOGIN_A_JOB_ID:
        tag = "com.ixvirio.connectsdk.networkservice.login-a-job";
        break;
      case LoginService.LOGIN_B_JOB_ID:
        tag = "com.ixvirio.connectsdk.networkservice.login-b-job";
        break;
      case LoginService.LOGIN_PRIME_JOB_ID:
        tag = "com.ixvirio.connectsdk.networkservice.login-prime-job";
        break;
      }
    }
    return tag;
  }

  private static String jobIdToTag(int id) {
    String tag;
    switch (id) {
    // The default case falls through to case 0, so every unmapped id, negatives included, becomes
    // the null job.
    default:
    case NULL_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.null-job";
      break;
    case PRIME_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.prime-job";
      break;
    case NETWORK_MONITOR_A_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.network-monitor-a-job";
      break;
    case NETWORK_MONITOR_B_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.network-monitor-b-job";
      break;
    case NETWORK_MONITOR_PRIME_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job";
      break;
    case WIFI_CONNECTED_EVENT_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.wifi-connected-event-job";
      break;
    case WIFI_DISCONNECTED_EVENT_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job";
      break;
    case LOGIN_A_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.login-a-job";
      break;
    case LOGIN_B_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.login-b-job";
      break;
    case LOGIN_PRIME_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.login-prime-job";
      break;
    case HANDLE_NOTIFICATIONS_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.handle-notifications-job";
      break;
    case VPN_CONNECT_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.vpn-connect-job";
      break;
    case ACTIVE_NETWORK_EVALUATION_A_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job";
      break;
    case ACTIVE_NETWORK_EVALUATION_B_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job";
      break;
    case ACTIVE_NETWORK_EVALUATION_PRIME_JOB_ID:
      tag = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job";
      break;
    }
    return tag;
  }

  private static class NetworkServiceReceiver extends BroadcastReceiver {
    private LoginJob mLoginJob;
    private List<String> mNotifications;

    public NetworkServiceReceiver(LoginJob loginJob) {
      mLoginJob = loginJob;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();
      final String owner = getOwner();
      Log.d("NetworkService", "onReceive - received: " + action);

      final Context appContext = context.getApplicationContext();
      new PrefsHelper(appContext, "networkservice-prefs", false);
      switch (action) {

      case "com.ixvirio.hotspot.LOGIN_SUCCESSFUL":
      case "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED":
      case "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT":
      case "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT":
      case "com.ixvirio.hotspot.LOGIN_FAILED":
      case "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL":
      case "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED":
      {
        // Every terminal result first drops the shared receiver, so later broadcasts for this
        // login no longer reach it.
        if (sNetworkServiceReceiver != null) {
          sNetworkServiceReceiver.unregister(appContext);
          sNetworkServiceReceiver = null;
        }

        // A false result ends the job here: its core handle reference is released, it leaves the
        // running set, and jobDone(false) completes it as success. The handle is removed before
        // jobDone so the job never finishes while still holding a reference.
        if (!coreLoginResult(mLoginJob, intent, mNotifications)) {
          Core.Handle handle = sCoreHandles.remove(owner);
          if (handle != null) handle.removeRef();
          sRunningJobs.remove(owner);
          mLoginJob.jobDone(false);
        }
        break;
      }

      case "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY":
      case "com.ixvirio.hotspot.CONFIG_UPDATE":
        // Notifications are queued lazily and in arrival order, duplicates kept, so that
        // coreLoginResult sees them with the terminal result. The list stays null if none came.
        if (mNotifications == null) {
          mNotifications = new LinkedList<>();
        }
        mNotifications.add(action);
        break;

      default:
        Log.w("NetworkService", "onReceive - unknown intent received: " + action);
        break;
      }
    }

    String getOwner() {
      return mLoginJob.getTag();
    }

    void register(Context context) {
      // These actions must match the cases in onReceive; any other action only logs a warning.
      // Registration is with LocalBroadcastManager, so only in-process broadcasts arrive.
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
      filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
      filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
      filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
      filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
      filter.addAction("com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL");
      filter.addAction("com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED");
      filter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
      filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
      LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void unregister(Context context) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
  }

  private static class NetworkServiceLoginJob extends LoginJob
  {
    private Data mInput;
    private SettableFuture<Result> mResult;

    NetworkServiceLoginJob(Context context, Handler handler,
                           Data input, SettableFuture<Result> result) {
      // The tag comes from the input data. PERIODIC defaults to false when absent.
      super(context, handler,
            input.getString("tag"),
            input.getBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", false));
      mInput = input;
      mResult = result;
    }

    @Override
    void cancelBrethrenJobs() {
      try {
        WorkManager workManager = WorkManager.getInstance();
        // Each login tag cancels the other two login unique works. Any other tag cancels nothing.
        switch (getTag()) {
        case "com.ixvirio.connectsdk.networkservice.login-a-job":
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
          break;

        case "com.ixvirio.connectsdk.networkservice.login-b-job":
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
          break;

        case "com.ixvirio.connectsdk.networkservice.login-prime-job":
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
          break;
        }
      } catch (Throwable t) {
        // Errors are only logged so that the running login carries on.
        Log.e("NetworkService", "cancelBrethrenJobs - couldn't cancel job: " + t.toString());
      }
   }
 
    @Override
    void jobDone(boolean retry) {
      // The job completes as retry or success, never as failure. A second call does not replace
      // the first result.
      mResult.set(retry ? Result.retry() : Result.success());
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
