/*
 * Watchdog worker run by WorkManager that checks whether three other services have recorded a
 * recent start and calls their resetServices when one stays quiet for several checks in a row.
 * startServices queues a one-time check job (tag A) and a twenty-minute periodic check job. Each
 * run goes through startWork to serviceCheck, which does the work on a JobThread and completes the
 * returned future from there. A single-permit semaphore plus the owner id in sJobTag let only one
 * check run at a time, and onStopped or the thread's finally block releases it. One-time jobs keep
 * a chain going by scheduling the other of tags A and B.
 */
package com.ixvirio.connectsdk;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Sentinel exists to make sure other services are still running
 * and to restart them in the event that they are not.
 */
public class Sentinel extends ListenableWorker {
    private static final String TAG = "Sentinel";

    /**
     * Key in the worker's input Data that holds the job tag; scheduleServiceCheckJob writes it and
     * startWork, onStopped and serviceCheck read it back.
     */
    private static final String INPUT_TAG = "tag";

    /**
     * PrefsHelper file where last-start times, the last check time and the delayed counters are
     * kept, so checks still work after the process restarts and the in-memory map is empty.
     */
    private static final String PREFERENCES = "sentinel-prefs";

    /**
     * Preference keys for the consecutive-quiet counters, one per watched service; each counter
     * goes back to 0 when its service is seen fresh or after it has been reset.
     */
    private static final String DATA_TRACKING_SERVICE_DELAYED_COUNT = "data-tracking-service-delayed-count";
    private static final String NET_MON_DELAYED_COUNT = "network-service-delayed-count";
    private static final String INMAN_DELAYED_COUNT = "intelligent-network-manager-delayed-count";

    private static final long DATA_TRACKING_SERVICE_JOB_QUIET_THRESHOLD = 180000L; // The service check consideres that the service is not running if at least 3 minutes elapsed since last update
    /**
     * With a threshold of 2 the counter goes 0 to 1 on the first quiet check and 1 to 2 on the
     * second, so resetServices is called on the third consecutive quiet check and the counter then
     * returns to 0.
     */
    private static final int DATA_TRACKING_SERVICE_JOB_CONSECUTIVE_QUIET_THRESHOLD = 2; // The service can be quiet that many consecutive times (i.e. during that many service-check runs) before it is marked as not running and recovered.
    private static final long NETWORK_SERVICE_JOB_QUIET_THRESHOLD = 180000L; // The service check consideres that the service is not running if at least 3 minutes elapsed since last update
    private static final int NETWORK_SERVICE_JOB_CONSECUTIVE_QUIET_THRESHOLD = 2; // The service can be quiet that many consecutive times (i.e. during that many service-check runs) before it is marked as not running and recovered.
    private static final long INTELLIGENT_NETWORK_MANAGER_JOB_QUIET_THRESHOLD = 300000L; // The service check consideres that the service is not running if at least 5 minutees elapsed since last update
    private static final int INTELLIGENT_NETWORK_MANAGER_JOB_CONSECUTIVE_QUIET_THRESHOLD = 2; // The service can be quiet that many consecutive times (i.e. during that many service-check runs) before it is marked as not running and recovered.
    /**
     * Names under which start times are stored in sJobStartTimes through updateJobStarted;
     * serviceCheck reads them and also uses them as preference keys for the persisted copies.
     */
    static final String DATA_TRACKING_SERVICE_JOB_TAG = "data-tracking-service-job";
    static final String NETWORK_SERVICE_JOB_TAG = "network-service-job";
    static final String INTELLIGENT_NETWORK_MANAGER_JOB_TAG = "intelligent-network-manager-job";

    /**
     * One permit, so at most one check body holds it at a time; serviceCheck only calls
     * tryAcquire, so a second check gives up instead of waiting.
     */
    private static Semaphore sJobLock = new Semaphore(1, true);
    /**
     * Id of the check that holds sJobLock, or NULL_JOB_ID when none does. Whichever code first
     * wins compareAndSet from that id to NULL_JOB_ID releases the permit, so the permit is
     * released once per acquisition even when onStopped and the thread's finally block both try.
     */
    private static AtomicInteger sJobTag = new AtomicInteger(0);
    /**
     * Written only in the constructor and only ever set to true here, so it stays true for the
     * life of the process once any Sentinel worker has been built.
     */
    private static boolean sStartedOnce = false; // Set once a Sentinel worker has been created.

    /**
     * Job tag to the thread running that check. startWork first stores NO_THREAD as a placeholder,
     * so onStopped still finds an entry before serviceCheck has put the real thread there.
     */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<String, JobThread>();
    private static JobThread NO_THREAD = new JobThread();

    /**
     * Last-start time in milliseconds since the epoch, keyed by job name. It also holds this
     * worker's own last completed check under the prefix string. The map is in memory only, so
     * serviceCheck falls back to preferences when an entry is missing.
     */
    private static ConcurrentHashMap<String, Long> sJobStartTimes = new ConcurrentHashMap<>();

    /**
     * Stamps the current time for jobName; for the three service tags this is the value
     * serviceCheck compares against the previous check time.
     */
    static void updateJobStarted(String jobName) {
        sJobStartTimes.put(jobName, System.currentTimeMillis());
    }

    /**
     * Reports whether WorkManager has built at least one Sentinel worker in this process.
     */
    static boolean aliveHint() {
        return sStartedOnce;
    }

    /**
     * Ensure that Sentinel is initialized and running
     *
     * @param context Application context
     */
    static void prime(Context context) {
        // Does nothing beyond startServices.
        startServices(context);
    }

    /**
     * Start the Sentinel service and ensure all the other services we want are running.
     *
     * @param context Application context
     */
    static void startServices(Context context) {
        // Both requests use KEEP, so calling this again while the A job or the periodic job is
        // already queued or running leaves the existing schedule unchanged.
        scheduleServiceCheckJob(context, SERVICE_CHECK_A_JOB_TAG);
        scheduleServiceCheckJob(context, SERVICE_CHECK_PERIODIC_JOB_TAG);
    }

    /**
     * Stop the Sentinel service
     *
     * @param context Application context
     */
    static void stopServices(Context context) {
        // WorkManager.getInstance() without a context throws if WorkManager has not been
        // initialized; that exception, like any other from cancelling, is logged and swallowed.
        try {
            WorkManager wm = WorkManager.getInstance();
            wm.cancelUniqueWork(SERVICE_CHECK_A_JOB_TAG);
            wm.cancelUniqueWork(SERVICE_CHECK_B_JOB_TAG);
            wm.cancelUniqueWork(SERVICE_CHECK_C_JOB_TAG);
            wm.cancelUniqueWork(SERVICE_CHECK_PERIODIC_JOB_TAG);
        }
        catch (Exception e) {
            Log.e(TAG, "stopServices - error: " + e.toString());
        }
    }

    /**
     * WorkManager builds a new instance for each run, so all coordination between runs lives in
     * the static fields.
     */
    public Sentinel(Context context, WorkerParameters params) {
        super(context, params);

        // If we've started once already then we made it here
        sStartedOnce = true;
        Logger.init(context);

        Log.d(TAG, "Sentinel");
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // The tag comes from the input Data written by scheduleServiceCheckJob and picks the
        // branch below.
        String tag = getInputData().getString(INPUT_TAG);
        SettableFuture<Result> future = SettableFuture.create();
        Log.d(TAG, "startWork - " + tag);

        try {
            // The placeholder goes in before the thread exists, so a stop that arrives early still
            // counts as this job having a thread and leads to rescheduling.
            sRunningJobs.put(tag, NO_THREAD);

            switch(tag) {
                case Sentinel.SERVICE_CHECK_A_JOB_TAG:
                case Sentinel.SERVICE_CHECK_B_JOB_TAG:
                case Sentinel.SERVICE_CHECK_C_JOB_TAG:
                case Sentinel.SERVICE_CHECK_PERIODIC_JOB_TAG:
                    // The future is returned unfinished; the job thread started in serviceCheck
                    // completes it.
                    return serviceCheck(future);

                default:
                    Log.e(TAG, "startWork - Unexpected job tag: " + tag);
            }
        }
        catch (Exception e) {
            Log.e(TAG,"startWork - error", e);
        }

        // Unknown tag or error: finish without retry.
        sRunningJobs.remove(tag);
        // Reached only for an unknown tag or an exception. The worker reports success so that
        // WorkManager does not retry a run that cannot proceed.
        future.set(Result.success());
        return future;
    }

    @Override
    public void onStopped() {
        // WorkManager calls this when it stops the worker before its future completes, for example
        // when its unique work is cancelled.
        Context context = getApplicationContext();
        String tag = getInputData().getString(INPUT_TAG);
        Log.w(TAG, "onStopped - " + tag);

        try {
            JobThread thread = sRunningJobs.get(tag);

            // The placeholder NO_THREAD also counts as a thread here and gets markStopped.
            boolean haveThread = thread != null;
            if (haveThread)
                thread.markStopped();

            // If this job still owns the lock, the permit is released here. The thread's later
            // compareAndSet then fails and does not release it a second time. Example: A holds the
            // lock with sJobTag at 1; here 1 becomes 0 and the permit is released, and A's finally
            // block sees 0 and skips its release.
            boolean currentJob = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
            if (currentJob) {
                Log.w(TAG, "onStopped - still current job, releasing lock");
                sJobLock.release();
            }

            // Only logs unexpected tags; no tag needs any action of its own.
            switch(tag) {
                case Sentinel.SERVICE_CHECK_A_JOB_TAG:
                case Sentinel.SERVICE_CHECK_B_JOB_TAG:
                case Sentinel.SERVICE_CHECK_C_JOB_TAG:
                case Sentinel.SERVICE_CHECK_PERIODIC_JOB_TAG:
                    break;
                default:
                    Log.e(TAG, "onStopped - Unexpected job tag: " + tag);
            }

            // The chain is kept going only when this worker held the lock or was registered. A is
            // followed by B, and B or C by A. The periodic job is left alone because WorkManager
            // runs it again each period.
            if (currentJob || haveThread) {
                // Don't reschedule if periodic
                if (!tag.equals(SERVICE_CHECK_PERIODIC_JOB_TAG))
                    scheduleServiceCheckJob(context, tag.equals(SERVICE_CHECK_A_JOB_TAG) ? SERVICE_CHECK_B_JOB_TAG : SERVICE_CHECK_A_JOB_TAG);
            }
            else {
                Log.w(TAG, "onStopped - job is not current job nor does it have a thread.  Taking no action for " + tag);
            }

            // For a real thread, the log records its state and stack trace to show where the check
            // was when it was stopped; the placeholder has no useful stack.
            if (thread != null && thread != NO_THREAD) {
                boolean isAlive = thread.isAlive();
                boolean isInterrupted = thread.isInterrupted();
                Thread.State state = thread.getState();

                StringBuilder sb = new StringBuilder();
                sb.append("onStopped - " + (currentJob ? "current" : "other") + " job stopped.  Thread is " + (isAlive ? "alive" : "not alive") + " and " + (isInterrupted ? "interrupted." : "not interrupted, ") + "state = " + state.toString());
                sb.append('\n');

                StackTraceElement[] stackTraceElements = thread.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    sb.append(stackTraceElement)
                         .append('\n');
                }

                Log.w(TAG, sb.toString());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onStopped - error: " + e);
        }
        finally {
            // Runs in every case, including errors, so a stopped tag never stays registered.
            sRunningJobs.remove(tag);
        }
    }

    /**
     * Builds a request that carries the tag as input. Enqueueing uses the tag as the unique work
     * name with KEEP, so the request is dropped while work of that name is still queued or
     * running. That is why a running check always schedules a different tag.
     */
    private static void scheduleServiceCheckJob(Context context, String tag) {
        Log.d(TAG, "scheduleServiceCheckJob - " + tag);

        // The periodic job takes the 20-minute base and the 60-second delta; one-time jobs take
        // the one-minute base.
        int base = tag.equals(SERVICE_CHECK_PERIODIC_JOB_TAG) ? SERVICE_CHECK_PERIODIC_JOB_BASE : SERVICE_CHECK_JOB_BASE;
        int windowDelta = tag.equals(SERVICE_CHECK_PERIODIC_JOB_TAG) ? SERVICE_CHECK_PERIODIC_JOB_WINDOW_DELTA : SERVICE_CHECK_JOB_WINDOW_DELTA;

        try {
            Data data = new Data.Builder()
                .putString(Sentinel.INPUT_TAG, tag)
                .build();

            if (tag.equals(SERVICE_CHECK_PERIODIC_JOB_TAG)) {
                // Repeat interval of 1200 s with a 60 s flex interval, so each run falls in the
                // last minute of its 20-minute period.
                PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(Sentinel.class, base, TimeUnit.SECONDS, windowDelta, TimeUnit.SECONDS);
                builder.addTag(tag);
                builder.setInputData(data);
                PeriodicWorkRequest req = builder.build();
                WorkManager wm = WorkManager.getInstance();
                wm.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, req);
            }
            else {
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Sentinel.class);
                builder.addTag(tag);
                builder.setInputData(data);
                // The base is used as the initial delay, so a one-time check starts about 60 s
                // after it is enqueued.
                builder.setInitialDelay(base, TimeUnit.SECONDS);
                OneTimeWorkRequest req = builder.build();
                WorkManager wm = WorkManager.getInstance();
                wm.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, req);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "scheduleServiceCheckJob - error " + e.toString());
        }
    }

    /**
     * Value of sJobTag when no check holds the lock; it is also the AtomicInteger's starting
     * value.
     */
    private static final int NULL_JOB_ID = 0;
    private static final String NULL_JOB_TAG = "com.ixvirio.connectsdk.sentinel.null-job";

    /**
     * The bare prefix string also serves as the key for the last completed check time, both in
     * sJobStartTimes and in preferences.
     */
    private static final String SERVICE_CHECK_JOB_TAG_PREFIX = "com.devicscape.connectsdk.sentinel.service-check";

    /**
     * sJobTag holds these ids rather than tags so that compareAndSet can compare ints; jobTagToId
     * and jobIdToTag convert between the two.
     */
    private static final int SERVICE_CHECK_A_JOB_ID = 1;
    private static final String SERVICE_CHECK_A_JOB_TAG = SERVICE_CHECK_JOB_TAG_PREFIX + "-a-job";
    private static final int SERVICE_CHECK_B_JOB_ID = 2;
    private static final String SERVICE_CHECK_B_JOB_TAG = SERVICE_CHECK_JOB_TAG_PREFIX + "-b-job";
    private static final int SERVICE_CHECK_C_JOB_ID = 3;
    private static final String SERVICE_CHECK_C_JOB_TAG = SERVICE_CHECK_JOB_TAG_PREFIX + "-c-job";
    private static final int SERVICE_CHECK_PERIODIC_JOB_ID = 4;
    private static final String SERVICE_CHECK_PERIODIC_JOB_TAG = SERVICE_CHECK_JOB_TAG_PREFIX + "-periodic-job";

    /**
     * All bases and deltas are in seconds.
     */
    private static final int SERVICE_CHECK_JOB_BASE = 1 * 60 + 0; // 1 min
    private static final int SERVICE_CHECK_JOB_WINDOW_DELTA = 10;
    private static final int SERVICE_CHECK_PERIODIC_JOB_BASE = 20 * 60 + 0;
    private static final int SERVICE_CHECK_PERIODIC_JOB_WINDOW_DELTA = 60;

    /**
     * NULL_JOB_TAG and any unknown tag give NULL_JOB_ID. A null tag throws NullPointerException,
     * since a switch on a String dereferences it.
     */
    private static int jobTagToId(String tag) {
        int id = NULL_JOB_ID;

        switch(tag) {
            case SERVICE_CHECK_A_JOB_TAG:
                id = SERVICE_CHECK_A_JOB_ID;
                break;
            case SERVICE_CHECK_B_JOB_TAG:
                id = SERVICE_CHECK_B_JOB_ID;
                break;
            case SERVICE_CHECK_C_JOB_TAG:
                id = SERVICE_CHECK_C_JOB_ID;
                break;
            case SERVICE_CHECK_PERIODIC_JOB_TAG:
                id = SERVICE_CHECK_PERIODIC_JOB_ID;
                break;

            case NULL_JOB_TAG:
        }

        return id;
    }

    /**
     * Inverse of jobTagToId; NULL_JOB_ID or any unknown id gives NULL_JOB_TAG.
     */
    private static String jobIdToTag(int id) {
        String tag = NULL_JOB_TAG;
        switch(id) {
            case NULL_JOB_ID:
                break;
            case SERVICE_CHECK_A_JOB_ID:
                tag = SERVICE_CHECK_A_JOB_TAG;
                break;
            case SERVICE_CHECK_B_JOB_ID:
                tag = SERVICE_CHECK_B_JOB_TAG;
                break;
            case SERVICE_CHECK_C_JOB_ID:
                tag = SERVICE_CHECK_C_JOB_TAG;
                break;
            case SERVICE_CHECK_PERIODIC_JOB_ID:
                tag = SERVICE_CHECK_PERIODIC_JOB_TAG;
                break;
        }

        return tag;
    }

    /**
     * Starts the check on its own JobThread and returns the future at once. The thread sets the
     * future to success, or to retry if the check threw.
     */
    private ListenableFuture<Result> serviceCheck(final SettableFuture<Result> future) {
        final Context ctx = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread thread = new JobThread( new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "serviceCheck - wait");

                    boolean acquired;

                    boolean reschedule = false;

                    try {
                        // Does not block. If another check holds the permit, this run goes to the
                        // abandon branch below.
                        acquired = sJobLock.tryAcquire();
                        if (acquired)
                        {
                            try {
                                // The owner id is recorded first so that onStopped can tell this
                                // job still holds the lock and release it.
                                sJobTag.set(jobTagToId(tag));
                                Log.d(TAG, "serviceCheck - start");
                                try {
                                    WorkManager wm = WorkManager.getInstance();
                                    // The winning one-time check cancels the other one-time tags
                                    // so that only one chain stays alive. The periodic check
                                    // cancels nothing.
                                    switch (tag) {
                                        case SERVICE_CHECK_A_JOB_TAG:
                                            wm.cancelUniqueWork(SERVICE_CHECK_C_JOB_TAG);
                                            wm.cancelUniqueWork(SERVICE_CHECK_B_JOB_TAG);
                                            break;
                                        case SERVICE_CHECK_B_JOB_TAG:
                                            wm.cancelUniqueWork(SERVICE_CHECK_C_JOB_TAG);
                                            wm.cancelUniqueWork(SERVICE_CHECK_A_JOB_TAG);
                                            break;
                                        case SERVICE_CHECK_C_JOB_TAG:
                                            wm.cancelUniqueWork(SERVICE_CHECK_A_JOB_TAG);
                                            wm.cancelUniqueWork(SERVICE_CHECK_B_JOB_TAG);
                                            break;
                                    }
                                }
                                catch (Throwable t) {
                                    Log.e(TAG, "serviceCheck - couldn't cancel job: " + t.toString());
                                }

                                // A null here means nothing was recorded in memory since the
                                // process started.
                                Long lastStarted_netMon = sJobStartTimes.get(NETWORK_SERVICE_JOB_TAG);
                                Long lastStarted_iNetMan = sJobStartTimes.get(INTELLIGENT_NETWORK_MANAGER_JOB_TAG);
                                Long lastStarted_tracking = sJobStartTimes.get(DATA_TRACKING_SERVICE_JOB_TAG);
                                Long lastChecked = sJobStartTimes.get("com.devicscape.connectsdk.sentinel.service-check"); // Last completed run of the service check

                                PrefsHelper ph = new PrefsHelper(ctx, PREFERENCES);
                                // Each in-memory value is persisted when present; otherwise the
                                // stored value is used, and 0 if nothing was ever stored.
                                if (lastStarted_netMon != null)
                                    ph.put(NETWORK_SERVICE_JOB_TAG, lastStarted_netMon.longValue(), false);
                                else
                                    lastStarted_netMon = ph.get(NETWORK_SERVICE_JOB_TAG, 0L);

                                if (lastStarted_iNetMan != null)
                                    ph.put(INTELLIGENT_NETWORK_MANAGER_JOB_TAG, lastStarted_iNetMan.longValue(), false);
                                else
                                    lastStarted_iNetMan = ph.get(INTELLIGENT_NETWORK_MANAGER_JOB_TAG, 0L);

                                if (lastStarted_tracking != null)
                                    ph.put(DATA_TRACKING_SERVICE_JOB_TAG, lastStarted_tracking.longValue(), false);
                                else
                                    lastStarted_tracking = ph.get(DATA_TRACKING_SERVICE_JOB_TAG, 0L);

                                // The previous completed check time, from memory or preferences.
                                // It stays 0 only before the first check ever completes, and that
                                // 0 is what skips the checks below.
                                if (lastChecked == null)
                                    lastChecked = ph.get("com.devicscape.connectsdk.sentinel.service-check", 0L);

                                Connect.State state = Connect.getCurrentState(ctx);

                                // This is the first invocation of this job.
                                // We still want to do a check, but not now while there are a lot of things going on.
                                // So we'll do the check when this job is invoked the second time.
                                if (lastChecked > 0)
                                {
                                    switch (state)
                                    {
                                        // On Wi-Fi or passive the network service is watched and
                                        // the cellular counter is zeroed; on cellular the roles
                                        // are swapped. This way a stretch in one state does not
                                        // carry a stale count into the other.
                                        case PASSIVE:
                                        case ONWIFI:
                                            ph.put(INMAN_DELAYED_COUNT, 0);
                                            int delayed_onWifi = ph.get(NET_MON_DELAYED_COUNT, 0);

                                            // The gap is measured against the previous check time,
                                            // not the current time. Example: previous check at
                                            // 1,000,000 ms and last network start at 700,000 ms
                                            // gives a gap of 300,000, above 180,000, so the
                                            // service counts as quiet.
                                            if ((lastChecked - lastStarted_netMon) > NETWORK_SERVICE_JOB_QUIET_THRESHOLD) {
                                                if (delayed_onWifi < NETWORK_SERVICE_JOB_CONSECUTIVE_QUIET_THRESHOLD) {
                                                    ++delayed_onWifi;
                                                    Log.i(TAG, "serviceCheck - network service delayed count is " + delayed_onWifi);
                                                    ph.put(NET_MON_DELAYED_COUNT, delayed_onWifi);
                                                }
                                                else {
                                                    Log.i(TAG, "serviceCheck - onWifi but network monitor not running.  Reset it.");
                                                    NetworkService.resetServices(ctx);
                                                    ph.put(NET_MON_DELAYED_COUNT, 0);
                                                }
                                            }
                                            else {
                                                // A fresh start breaks the run of quiet checks; the
                                                // write happens only when the counter is not already
                                                // 0.
                                                if (delayed_onWifi != 0) {
                                                    ph.put(NET_MON_DELAYED_COUNT, 0);
                                                }
                                            }
                                            break;

                                        case ONCELLULAR:
                                            ph.put(NET_MON_DELAYED_COUNT, 0);
                                            int delayed_onCell = ph.get(INMAN_DELAYED_COUNT, 0);

                                            // Same counting as the network service but with the
                                            // five-minute threshold; a start 300,000 ms before the
                                            // previous check is exactly at the limit and does not
                                            // count as quiet.
                                            if ((lastChecked - lastStarted_iNetMan) > INTELLIGENT_NETWORK_MANAGER_JOB_QUIET_THRESHOLD) {
                                                if (delayed_onCell < INTELLIGENT_NETWORK_MANAGER_JOB_CONSECUTIVE_QUIET_THRESHOLD) {
                                                    ++delayed_onCell;
                                                    Log.i(TAG, "serviceCheck - intelligent network manager delayed count is " + delayed_onCell);
                                                    ph.put(INMAN_DELAYED_COUNT, delayed_onCell);
                                                }
                                                else {
                                                    Log.i(TAG, "serviceCheck - onCellular but no recent INM run.  Reset it.");
                                                    IntelligentNetworkManager.resetServices(ctx);
                                                    ph.put(INMAN_DELAYED_COUNT, 0);
                                                }
                                            }
                                            else {
                                                if (delayed_onCell != 0) {
                                                    ph.put(INMAN_DELAYED_COUNT, 0);
                                                }
                                            }
                                            break;

                                        // In any other state neither network counter is touched,
                                        // so the counts survive until a Wi-Fi, passive or cellular
                                        // check.
                                        default:
                                            Log.i(TAG, "serviceCheck - not in state to perform the check: " + state.toString());
                                    }

                                    // The tracking service is watched in all three active states,
                                    // with its own counter and three-minute threshold.
                                    switch (state)
                                    {
                                        case PASSIVE:
                                        case ONWIFI:
                                        case ONCELLULAR:
                                            int delayed_tracking = ph.get(DATA_TRACKING_SERVICE_DELAYED_COUNT, 0);

                                            if ((lastChecked - lastStarted_tracking) > DATA_TRACKING_SERVICE_JOB_QUIET_THRESHOLD) {
                                                if (delayed_tracking < DATA_TRACKING_SERVICE_JOB_CONSECUTIVE_QUIET_THRESHOLD) {
                                                    ++delayed_tracking;
                                                    Log.i(TAG, "serviceCheck - data tracking service delayed count is " + delayed_tracking);
                                                    ph.put(DATA_TRACKING_SERVICE_DELAYED_COUNT, delayed_tracking);
                                                }
                                                else {
                                                    Log.i(TAG, "serviceCheck - data tracking service is not running.  Reset it.");
                                                    DataTrackingService.resetServices(ctx);
                                                    ph.put(DATA_TRACKING_SERVICE_DELAYED_COUNT, 0);
                                                }
                                            }
                                            else {
                                                if (delayed_tracking != 0) {
                                                    ph.put(DATA_TRACKING_SERVICE_DELAYED_COUNT, 0);
                                                }
                                            }
                                            break;

                                        default:
                                            Log.i(TAG, "serviceCheck - not in state to perform the check: " + state.toString());
                                    }
                                }
                                else {
                                    Log.i(TAG, "serviceCheck - skipping checks for first invocation.");
                                }


                                // This check's time is saved in memory and in preferences and
                                // becomes lastChecked for the next run; commit writes the
                                // preference changes.
                                long currentTime = System.currentTimeMillis();

                                // For next time
                                sJobStartTimes.put("com.devicscape.connectsdk.sentinel.service-check", currentTime);
                                ph.put("com.devicscape.connectsdk.sentinel.service-check", currentTime, false);
                                ph.commit();

                                // A schedules B, and B or C schedules A. The running tag's own
                                // unique work is still active, so re-enqueueing that tag with KEEP
                                // would be dropped.
                                if (!tag.equals(SERVICE_CHECK_PERIODIC_JOB_TAG))
                                    scheduleServiceCheckJob(ctx, tag.equals(SERVICE_CHECK_A_JOB_TAG) ? SERVICE_CHECK_B_JOB_TAG : SERVICE_CHECK_A_JOB_TAG);

                                Log.d(TAG, "serviceCheck - complete");
                            }
                            catch (Exception e) {
                                // The next one-time check is not scheduled here. Returning retry
                                // has WorkManager run this same tag again instead.
                                Log.e(TAG, "serviceCheck - error: " + e.toString());
                                reschedule = true;
                            }
                            finally {
                                // Releases only if this job is still the owner. If onStopped
                                // already cleared the id, it has already released the permit.
                                if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID))
                                    sJobLock.release();
                            }
                        }
                        else {
                            // A losing one-time check schedules a tag that differs from both
                            // itself and the lock holder, so its KEEP enqueue is not dropped.
                            // Example: B holds the lock, so a losing A or C schedules C or A. If A
                            // holds it, a losing B or C schedules C or B. Otherwise A schedules B
                            // and B or C schedules A.
                            Log.d(TAG, "serviceCheck - Another job appears to be running. Abandoning: " + tag);
                            if (!tag.equals(SERVICE_CHECK_PERIODIC_JOB_TAG)) {
                                // Not the periodic job
                                String runningTag = jobIdToTag(sJobTag.get());
                                String nextTag;

                                if (SERVICE_CHECK_A_JOB_TAG.equals(runningTag)) {
                                    nextTag = tag.equals(SERVICE_CHECK_B_JOB_TAG) ? SERVICE_CHECK_C_JOB_TAG : SERVICE_CHECK_B_JOB_TAG;
                                }
                                else if (SERVICE_CHECK_B_JOB_TAG.equals(runningTag)) {
                                    nextTag = tag.equals(SERVICE_CHECK_A_JOB_TAG) ? SERVICE_CHECK_C_JOB_TAG : SERVICE_CHECK_A_JOB_TAG;
                                }
                                else {
                                    nextTag = tag.equals(SERVICE_CHECK_A_JOB_TAG) ? SERVICE_CHECK_B_JOB_TAG : SERVICE_CHECK_A_JOB_TAG;
                                }
                                scheduleServiceCheckJob(ctx, nextTag);
                            }
                        }
                    }
                    finally {
                        // Runs whether or not the lock was acquired, so the future is always
                        // completed and the entry removed.
                        sRunningJobs.remove(tag);
                        future.set (reschedule ? Result.retry() : Result.success());
                    }
                }
            });

            // The thread is registered before it starts, so onStopped finds it from the very first
            // moment it runs.
            sRunningJobs.put(tag, thread);
            thread.start();
            return future;
        }
        catch (Exception e) {
            Log.e(TAG, "serviceCheck - couldn't launch job.", e);
        }

        sRunningJobs.remove(tag);
        // Reached only if building or starting the thread threw; retry has WorkManager run this
        // tag again.
        future.set(Result.retry());
        return future;
    }
}
