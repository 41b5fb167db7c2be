package com.ixvirio.connectsdk;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.HotspotSessionReporter2;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker that runs every job kind this class schedules; the "tag" input tells the kinds apart, and
 * each tag is also the unique work name, so only one job per tag is queued.
 */
public class NetworkService extends ListenableWorker {

    /**
     * One permit, so only one job body runs at a time across all instances; jobs that cannot get
     * it give up rather than wait.
     */
    private static Semaphore sJobLock = new Semaphore(1, true);
    /**
     * Holds jobTagToId of the job that owns sJobLock; it is set back to 0 when that job releases
     * the permit.
     */
    private static AtomicInteger sJobTag = new AtomicInteger(0);
    /**
     * Threads started for jobs, keyed by tag; prime removes its entry on every exit path.
     */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<>();

    private static Network sLastWiFiNetwork = null;
    private static NetworkInfo sLastWiFiNetworkInfo = null;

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
                b.setInitialDelay(3, TimeUnit.SECONDS);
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
                        jobId = 1;
                        break;
                    case "com.ixvirio.connectsdk.networkservice.login-b-job":
                        jobId = 2;
                        break;
                    // Every other tag, including login-prime-job, shares id 3, so those jobs share
                    // one LoginService slot.
                    default:
                        jobId = 3;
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
                    requestedDelaySeconds = 60;
                } else if (periodic) {
                    requestedDelaySeconds = 300;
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
                b.setInitialDelay(60, TimeUnit.SECONDS);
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
                                if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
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

}
