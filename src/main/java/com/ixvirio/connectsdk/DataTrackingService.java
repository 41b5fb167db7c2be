/*
 * Runs the SDK's background data-tracking work as one WorkManager worker whose input "tag" picks
 * one of three jobs: a traffic-stats update that reschedules itself, a periodic aggregate report
 * to the server, and a follow-up job that acts on server notifications. Static helpers enqueue,
 * cancel and reset these requests. startWork dispatches on the tag, and each job body runs on its
 * own JobThread and completes a SettableFuture that WorkManager waits on. Static state is shared
 * across worker instances: a one-permit semaphore and an atomic owner id keep stats updates from
 * overlapping, a map tracks each tag's running thread for onStopped, and a second map holds the
 * core handle an aggregate report uses until its completion broadcast arrives. An aggregate report
 * finishes only when that local broadcast reaches a receiver registered by the same worker, which
 * also collects notification broadcasts and passes them to the notification job.
 */
package com.ixvirio.connectsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter2;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DataTrackingService extends ListenableWorker {
    private static final String TAG = "DataTrackingService";

    /**
     * Key in each request's input Data whose string value is one of the job tags; startWork,
     * onStopped and every job body read it to learn which job they are running.
     */
    private static final String INPUT_TAG = "tag";

    /**
     * Preferences file and key holding the wall-clock time, in milliseconds, of the last aggregate
     * report the server accepted; 0 means no report has succeeded yet.
     */
    private static final String PREFERENCES = "datatrackingservice-prefs";
    private static final String LAST_AGGREGATE_REPORT_TS = "last-aggregate-report-ts";

    // Job tags
    private static final String STATS_UPDATE_A_JOB_TAG = "com.devicscape.connectsdk.datatrackingservice.stats-update-a-job";
    /**
     * Each tag serves as both the WorkManager tag and the unique-work name. Under the KEEP policy,
     * enqueueing a name that is still pending or running is ignored, which is why a running stats
     * job enqueues its successor under a different one of the A, B and C names.
     */
    private static final String STATS_UPDATE_B_JOB_TAG = "com.devicscape.connectsdk.datatrackingservice.stats-update-b-job";
    private static final String STATS_UPDATE_C_JOB_TAG = "com.devicscape.connectsdk.datatrackingservice.stats-update-c-job";
    private static final String AGGREGATE_REPORT_JOB_TAG = "com.devicscape.connectsdk.datatrackingservice.aggregate-report-job";
    private static final String HANDLE_NOTIFICATIONS_JOB_TAG = "com.ixvirio.connectsdk.datatrackingservice.handle-notifications-job";
    private static final String NULL_JOB_TAG = "com.ixvirio.connectsdk.datatrackingservice.null-job";
    /**
     * Ids mirror the tags so the current lock owner can be held in an AtomicInteger and tested
     * with compareAndSet; 0 means no owner.
     */
    private static final int NULL_JOB_ID = 0;
    private static final int STATS_UPDATE_A_JOB_ID = 1;
    private static final int STATS_UPDATE_B_JOB_ID = 2;
    private static final int AGGREGATE_REPORT_JOB_ID = 3;
    private static final int HANDLE_NOTIFICATIONS_JOB_ID = 4;
    private static final int STATS_UPDATE_C_JOB_ID = 5;

    // Schedule constants
    private static final int STATS_UPDATE_JOB_BASE = 60;
    private static final int STATS_UPDATE_JOB_WINDOW_DELTA = 10;
    /**
     * Seconds; the aggregate report repeat interval used when the policy has no
     * "reporting-failure-delay".
     */
    private static final int AGGREGATE_REPORT_JOB_BASE = 3600;
    /**
     * Default minimum gap, in seconds (one day), between successful aggregate reports when the
     * policy has no "reporting-interval".
     */
    private static final int AGGREGATE_REPORT_DEFAULT_PERIOD = 86400;
    private static final int AGGREGATE_REPORT_JOB_WINDOW_DELTA = 60;

    private static final String ACTION_AGGREGATE_REPORT_DONE = "com.ixvirio.connectsdk.datatrackingservice.ACTION_AGGREGATE_REPORT_DONE";

    /**
     * Set by the constructor so aliveHint can tell whether WorkManager has built this worker in
     * the current process; nothing here resets it.
     */
    private static boolean sStartedOnce = false;
    /**
     * One permit shared by all stats update jobs. It is taken with tryAcquire, so a second job
     * never blocks. It is released only by whoever moves sJobTag from the owner id to NULL_JOB_ID
     * with compareAndSet, so the job's finally block and onStopped cannot both release it.
     */
    private static Semaphore sJobLock = new Semaphore(1, true);
    /**
     * Id of the stats job that holds sJobLock, or NULL_JOB_ID when the lock is free.
     */
    private static AtomicInteger sJobTag = new AtomicInteger(NULL_JOB_ID);
    /**
     * Maps a job tag to its running JobThread so onStopped can mark and inspect it. Entries are
     * removed when the job finishes, fails to launch or is stopped.
     */
    private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<String, JobThread>();
    /**
     * Stored by startWork before a job thread exists, so a stop that arrives during dispatch still
     * sees the tag as running; onStopped skips thread diagnostics for it.
     */
    private static JobThread NO_THREAD = new JobThread(); // just a placeholder
    /**
     * Core handles held by aggregate reports still in flight, keyed by tag; the receiver removes
     * the entry and calls removeRef when the report-done broadcast arrives.
     */
    private static ConcurrentHashMap<String, Core.Handle> sCoreHandles = new ConcurrentHashMap<>();

    /**
     * Set while this worker's aggregate report is in flight. WorkManager builds a new worker for
     * each run, so it is normally null when aggregateReport starts.
     */
    private AggregateReportReceiver mAggregateReportReceiver = null;
    /**
     * Notification actions received during the current aggregate report; they are passed to the
     * notification job once the report is done.
     */
    private List<String> mNotifications = new LinkedList<>();

    /**
     * Give owner a class loader hint.
     *
     * @return true if this class has been started once
     */
    static boolean aliveHint() {
        return sStartedOnce;
    }

    /**
     * Prime the data tracking jobs.
     *
     * @param ctx App context
     */
    static void prime(Context ctx, Policy policy) {
        // Same as startServices. Both enqueue with KEEP, so priming again while the jobs are
        // pending leaves their schedules unchanged.
        startServices(ctx, policy);
    }

    /**
     * Starts the data tracking services to upload traffic stats and periodically
     * send the aggregate report.
     *
     * @param ctx    Context for the application
     * @param policy Policy representing the policies/configuration of SDK
     */
    static void startServices(Context ctx, Policy policy) {
        // Only the A tag is enqueued to start the stats chain. Because of KEEP, calling this while
        // A is pending or running adds no second request and does not reset its delay.
        scheduleStatsUpdateJob(ctx, STATS_UPDATE_A_JOB_TAG);
        scheduleAggregateReportJob(ctx, policy);
    }

    /**
     * Cancels all data tracking jobs.
     *
     * @param ctx of the application
     */
    static void stopServices(Context ctx) {
        try {
            // Any failure here, including one from getInstance, is logged, and the cancellations
            // after it are skipped.
            WorkManager wm = WorkManager.getInstance();
            wm.cancelUniqueWork(STATS_UPDATE_A_JOB_TAG);
            wm.cancelUniqueWork(STATS_UPDATE_B_JOB_TAG);
            wm.cancelUniqueWork(STATS_UPDATE_C_JOB_TAG);
            wm.cancelUniqueWork(AGGREGATE_REPORT_JOB_TAG);
            wm.cancelUniqueWork(HANDLE_NOTIFICATIONS_JOB_TAG);
        } catch (Exception e) {
            Log.e(TAG, "stopServices - error: " + e.toString());
        }
    }

    /**
     * Reset the stats update job schedule.
     *
     * @param ctx global context
     */
    static void resetServices(Context ctx) {
        try {
            // shut down the current services
            WorkManager wm = WorkManager.getInstance();
            // Cancelling first matters. With KEEP, enqueueing A while an A request is still
            // pending would keep the old request and its remaining delay; cancelled work no longer
            // blocks the new request.
            wm.cancelUniqueWork(STATS_UPDATE_A_JOB_TAG);
            wm.cancelUniqueWork(STATS_UPDATE_B_JOB_TAG);
            wm.cancelUniqueWork(STATS_UPDATE_C_JOB_TAG);
            // and start it again
            scheduleStatsUpdateJob(ctx, STATS_UPDATE_A_JOB_TAG);
        } catch (Exception e) {
            Log.e(TAG, "stopServices - error: " + e.toString());
        }
    }

    /**
     * Clear the traffic stats and aggregate session stats, and restart the analytics sequence.
     *
     * @param ctx           App or service context
     * @param policy        Policy managed by the SDK
     * @param disabledToo   passed on to the session reporter
     */
    static void resetAllData(Context ctx, Policy policy, boolean disabledToo) {
        // The reporter is built from the caller's disabledToo flag and the policy's traffic-stats
        // mode, mobile interfaces and subscriber id; both resets below go through it.
        HotspotSessionReporter2 h = new HotspotSessionReporter2(disabledToo,
                Connect.getTrafficStatsMode(ctx, policy),
                Connect.getTrafficStatsMobileInterfaces(ctx, policy),
                Connect.getTrafficStatsMobileSubscriberId(ctx));
        h.resetStats(ctx);
        h.clearAggregateSessionStats(ctx);

        // reset analytics
        (new AnalyticsReporter(ctx)).setValue("sequence", Util.generateSequence());
    }

    /**
     * Prepares a job for execution.
     *
     * @return job execution result
     */
    @Override
    public ListenableFuture<Result> startWork() {
        // WorkManager calls startWork on the main thread, so each job does its work on a JobThread
        // and this method returns the pending future without waiting.
        Data input = getInputData();
        final String tag = input.getString(INPUT_TAG);
        final SettableFuture<Result> result = SettableFuture.create();

        Log.d(TAG, "startWork - " + tag);

        try {
            // The placeholder is stored before dispatch so onStopped can find the tag before the
            // job thread exists; each job method then replaces it with its real thread.
            sRunningJobs.put(tag, NO_THREAD); // placeholder
            switch (tag) {
                case STATS_UPDATE_A_JOB_TAG:
                case STATS_UPDATE_B_JOB_TAG:
                case STATS_UPDATE_C_JOB_TAG:
                    // Recorded for every stats tag before launch, whether or not that job later
                    // gets the lock.
                    Sentinel.updateJobStarted("data-tracking-service-job");
                    // Each job method returns the future itself and completes it from its own
                    // thread, so the code after the switch runs only for an unknown tag or an
                    // exception.
                    return statsUpdate(result);
                case AGGREGATE_REPORT_JOB_TAG:
                    return aggregateReport(result);
                case HANDLE_NOTIFICATIONS_JOB_TAG:
                    return handleNotifications(result);
                default:
                    Log.e(TAG, "startWork - Unexpected job tag: " + tag);
                    // Will simply not reschedule it
            }
        } catch (Exception e) {
            Log.e(TAG, "startWork - error", e);
        }

        // Unknown tags and dispatch errors report success, so WorkManager does not retry the
        // request and nothing here reschedules it.
        sRunningJobs.remove(tag);
        result.set(Result.success());
        return result;
    }

    /**
     * Stop requested by work manager.
     */
    @Override
    public void onStopped() {
        // WorkManager calls onStopped when it stops this work, for example on cancellation or when
        // a constraint is lost; the job's later result no longer counts.
        Context ctx = getApplicationContext();
        Data input = getInputData();
        String tag = input.getString(INPUT_TAG);

        int id;
        boolean isCurrent;
        boolean hasThread;

        Log.w(TAG, "onStopped - " + tag);

        try {
            // The entry may be the NO_THREAD placeholder, and in that case hasThread is still
            // true.
            JobThread thread = sRunningJobs.get(tag);
            hasThread = (thread != null);
            if (hasThread) {
                thread.markStopped(); // and hope for the best
            }

            if (tag.equals(STATS_UPDATE_A_JOB_TAG) ||
                    tag.equals(STATS_UPDATE_B_JOB_TAG) ||
                    tag.equals(STATS_UPDATE_C_JOB_TAG)) {
                id = jobTagToId(tag);
                // compareAndSet succeeds only if this stopped job still holds the stats lock.
                // Releasing here lets the next stats job acquire it, and the job's own finally
                // block then finds the id already cleared and does not release a second time.
                isCurrent = sJobTag.compareAndSet(id, NULL_JOB_ID);
                if (isCurrent) {
                    Log.w(TAG, "onStopped - still current job, releasing lock");
                    sJobLock.release();
                }
            } else {
                isCurrent = false;
            }

            switch (tag) {
                case STATS_UPDATE_A_JOB_TAG:
                case STATS_UPDATE_B_JOB_TAG:
                case STATS_UPDATE_C_JOB_TAG:
                    // A stopped stats job never reaches its own rescheduling step, so the chain
                    // continues here under the alternate tag: a stopped A enqueues B, and a
                    // stopped B or C enqueues A. A job that neither owned the lock nor had a
                    // running-map entry is left alone.
                    if (isCurrent || hasThread) {
                        scheduleStatsUpdateJob(ctx, tag.equals(STATS_UPDATE_A_JOB_TAG) ?
                                STATS_UPDATE_B_JOB_TAG :
                                STATS_UPDATE_A_JOB_TAG);
                    } else {
                        Log.w(TAG, "onStopped - job is not current job nor does it have a thread.  Taking no action for " + tag);
                    }
                    break;
                case AGGREGATE_REPORT_JOB_TAG:
                    // Periodic job; not rescheduled here
                    break;
                case HANDLE_NOTIFICATIONS_JOB_TAG:
                    break;
                default:
                    Log.e(TAG, "onStopped - Unexpected job tag: " + tag);
            }

            // The placeholder is skipped because it never ran, so its state and stack trace would
            // say nothing about the job.
            if (null != thread && NO_THREAD != thread) {
                boolean alive = thread.isAlive();
                boolean interrupted = thread.isInterrupted();
                Thread.State state = thread.getState();
                StringBuilder sb = new StringBuilder();
                sb.append("onStopped - ").append(isCurrent ? "current" : "other").append(" job stopped.  Thread is ").
                        append(alive ? "alive" : "not alive").append(" and ").
                        append(interrupted ? "interrupted." : "not interrupted, ").
                        append("state = ").append(state);
                sb.append('\n');
                for (StackTraceElement e : thread.getStackTrace()) {
                    sb.append(e);
                    sb.append('\n');
                }
                Log.w(TAG, sb.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "onStopped - error: " + e);
        } finally {
            // Removing the entry in finally means a stopped job is no longer treated as running,
            // even if the diagnostics above throw.
            sRunningJobs.remove(tag);
        }
    }

    /**
     * Schedule a job (runnable) that will be executed by the job manager framework.
     *
     * @param ctx     App context
     * @param jobTag  Job tag indicating the work manager job to scheduleStatsUpdateJob
     */
    private static void scheduleStatsUpdateJob(final Context ctx, final String jobTag) {
        Log.d(TAG, "scheduleStatsUpdateJob - " + jobTag);

        try {
            Data input = new Data.Builder().putString(INPUT_TAG, jobTag).build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DataTrackingService.class);

            builder.addTag(jobTag);
            builder.setInputData(input);
            // Each stats run waits at least 60 seconds after it is enqueued. The alternating chain
            // therefore gives roughly one update per minute, plus any extra delay WorkManager
            // adds.
            builder.setInitialDelay(STATS_UPDATE_JOB_BASE, TimeUnit.SECONDS);

            // KEEP ignores this request if a request with the same unique name is still pending or
            // running, which is why a running job must enqueue its successor under a different
            // tag.
            WorkManager.getInstance().enqueueUniqueWork(jobTag, ExistingWorkPolicy.KEEP, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "scheduleStatsUpdateJob - error " + e.toString());
        }
    }

    /**
     * Schedule the periodic job to report aggregate stats back to the server.
     *
     * @param policy Policies managed by the SDK
     */
    private static void scheduleAggregateReportJob(final Context ctx, final Policy policy) {
        Log.d(TAG, "scheduleAggregateReportJob");

        try {
            // The repeat interval is taken from the reporting failure delay
            int repeatInterval = policy.getValueInteger(ctx, "reporting-failure-delay", AGGREGATE_REPORT_JOB_BASE);

            Data input = new Data.Builder().putString(INPUT_TAG, AGGREGATE_REPORT_JOB_TAG).build();

            Constraints constraints = new Constraints.Builder().
                    setRequiredNetworkType(NetworkType.CONNECTED).
                    build();

            // The job repeats every repeatInterval seconds (default 3600) with a 60 s flex window,
            // and only while a network is connected. Whether a report actually goes out is decided
            // separately inside the job, by "reporting-interval".
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(DataTrackingService.class,
                    repeatInterval, TimeUnit.SECONDS,
                    AGGREGATE_REPORT_JOB_WINDOW_DELTA, TimeUnit.SECONDS);
            builder.addTag(AGGREGATE_REPORT_JOB_TAG);
            builder.setInputData(input);
            builder.setConstraints(constraints);
            PeriodicWorkRequest r = builder.build();
            // KEEP leaves an existing periodic request and its interval in place. A changed
            // "reporting-failure-delay" therefore takes effect only after the work is cancelled,
            // for example by stopServices.
            WorkManager.getInstance().enqueueUniquePeriodicWork(AGGREGATE_REPORT_JOB_TAG,
                    ExistingPeriodicWorkPolicy.KEEP, r);
        } catch (Exception e) {
            Log.e(TAG, "scheduleAggregateReportJob - error " + e.toString());
        }
    }

    /**
     * Schedule the handling of server notifications received during an aggregate report.
     *
     * @param notifications List of notifications that are received
     */
    private static void scheduleHandleNotificationsJob(Context ctx, List<String> notifications) {
        Log.d(TAG, "scheduleHandleNotificationsJob");

        try {
            Data.Builder inputBuilder = new Data.Builder();
            inputBuilder.putString(INPUT_TAG, HANDLE_NOTIFICATIONS_JOB_TAG);

            // Each notification becomes a boolean key in the input data
            if (notifications != null) {
                for (String saved : notifications) {
                    // Duplicate actions collapse into one key. Only booleans are copied into the
                    // builder, so the caller may clear its list once this method returns.
                    inputBuilder.putBoolean(saved, true);
                }
            }
            Data input = inputBuilder.build();

            Constraints constraints = new Constraints.Builder().
                    setRequiredNetworkType(NetworkType.CONNECTED).
                    build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DataTrackingService.class).
                    addTag(HANDLE_NOTIFICATIONS_JOB_TAG).
                    setInputData(input).
                    setConstraints(constraints);

            // With KEEP, notifications that arrive while an earlier notification job is still
            // pending or running are not added to it.
            WorkManager.getInstance().enqueueUniqueWork(HANDLE_NOTIFICATIONS_JOB_TAG,
                    ExistingWorkPolicy.KEEP, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "scheduleHandleNotificationsJob - error " + e.toString());
        }
    }

    /**
     * Launches the stats update on a JobThread and returns the future that thread completes. The
     * result is success after an update or after handing off to another tag, and retry if the
     * update threw or the thread could not be started.
     */
    private ListenableFuture<Result> statsUpdate(final SettableFuture<Result> result) {
        final Context ctx = getApplicationContext();
        boolean success = false;
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread thread = new JobThread(new Runnable() {
                @Override
                public void run() {
                    boolean retry = false;

                    try {
                        Log.d(TAG, "statsUpdate - wait");
                        // tryAcquire returns at once. When another stats job holds the permit,
                        // this one takes the else branch and hands off instead of waiting.
                        if (sJobLock.tryAcquire()) {
                            try {
                                // The owner id is recorded before any work so that onStopped and
                                // the finally below can tell whether this job still owns the lock.
                                sJobTag.set(jobTagToId(tag));
                                Log.d(TAG, "statsUpdate - start");

                                // Cancel the other stats update jobs
                                try {
                                    WorkManager wm = WorkManager.getInstance();
                                    // Cancelling the other two stats names drops stray duplicates
                                    // of the chain. This happens before the successor is enqueued
                                    // further down, so the new request is not cancelled by it.
                                    switch (tag) {
                                        case STATS_UPDATE_A_JOB_TAG:
                                            wm.cancelUniqueWork(STATS_UPDATE_C_JOB_TAG);
                                            wm.cancelUniqueWork(STATS_UPDATE_B_JOB_TAG);
                                            break;
                                        case STATS_UPDATE_B_JOB_TAG:
                                            wm.cancelUniqueWork(STATS_UPDATE_C_JOB_TAG);
                                            wm.cancelUniqueWork(STATS_UPDATE_A_JOB_TAG);
                                            break;
                                        case STATS_UPDATE_C_JOB_TAG:
                                            wm.cancelUniqueWork(STATS_UPDATE_A_JOB_TAG);
                                            wm.cancelUniqueWork(STATS_UPDATE_B_JOB_TAG);
                                            break;
                                        default:
                                            // Do nothing as we've already caught unexpected job tags before
                                    }
                                } catch (Throwable jobCancelFailed) {
                                    Log.e(TAG, "statsUpdate - couldn't cancel job: " + jobCancelFailed.toString());
                                }

                                Policy policy = Connect.getPolicy(ctx);

                                HotspotSessionReporter2 h = new HotspotSessionReporter2(true,
                                        Connect.getTrafficStatsMode(ctx, policy),
                                        Connect.getTrafficStatsMobileInterfaces(ctx, policy),
                                        Connect.getTrafficStatsMobileSubscriberId(ctx));

                                // Set mobile category
                                int mt;
                                try {
                                    TelephonyManager tm = new TelephonyManager(ctx);
                                    mt = TelephonyManager.getNetworkClass(tm.getNetworkType());
                                } catch (Exception e) {
                                    Log.w(TAG, "statsUpdate - unable to determine network class: " + e.toString());
                                    mt = TelephonyManager.NETWORK_CLASS_UNKNOWN;
                                }
                                // Three values: true for a 4G network class, false for 3G, and
                                // null for any other class, including unknown or a lookup that
                                // threw.
                                Boolean mobileCategory;
                                switch (mt) {
                                    case TelephonyManager.NETWORK_CLASS_4_G:
                                        mobileCategory = true;
                                        break;
                                    case TelephonyManager.NETWORK_CLASS_3_G:
                                        mobileCategory = false;
                                        break;
                                    default:
                                        mobileCategory = null;
                                }
                                h.setAggregateMobileCategory(ctx, mobileCategory);

                                // Update the aggregate traffic stats
                                h.updateAggregateTrafficStats(ctx);
                                // Report session status
                                NetworkService.reportSessionStatus(ctx, policy, h);

                                // Reschedule with whichever tag is different than this one
                                scheduleStatsUpdateJob(ctx, tag.equals(STATS_UPDATE_A_JOB_TAG) ?
                                        STATS_UPDATE_B_JOB_TAG :
                                        STATS_UPDATE_A_JOB_TAG);

                                // The return still runs both finally blocks, which release the
                                // lock and complete the future with success.
                                Log.i(TAG, "statsUpdate - complete");
                                return;
                            } catch (Exception e) {
                                Log.e(TAG, "statsUpdate - error: " + e.toString());
                                // A failed update is retried by WorkManager under the same tag. No
                                // successor is enqueued on this path, so the chain continues only
                                // through that retry.
                                retry = true;
                            } finally {
                                // On both the success and the failure path, this releases the
                                // permit only if onStopped has not already done so.
                                if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
                                    sJobLock.release();
                                }
                            }
                        } else {
                            Log.d(TAG, "statsUpdate - Another job appears to be running. Abandoning: " + tag);

                            // Reschedule with the next job execution
                            String currentJobTag = jobIdToTag(sJobTag.get());
                            String nextJobTag;

                            // The successor must differ from this job's tag and, where the holder
                            // is known, from the holder's, so neither unique name blocks it. A
                            // holding and B arriving enqueues C; B holding and A arriving enqueues
                            // C; otherwise A arriving enqueues B, and B or C arriving enqueues A.
                            if (STATS_UPDATE_A_JOB_TAG.equals(currentJobTag)) {
                                nextJobTag = tag.equals(STATS_UPDATE_B_JOB_TAG) ?
                                        STATS_UPDATE_C_JOB_TAG :
                                        STATS_UPDATE_B_JOB_TAG;
                            } else if (STATS_UPDATE_B_JOB_TAG.equals(currentJobTag)) {
                                nextJobTag = tag.equals(STATS_UPDATE_A_JOB_TAG) ?
                                        STATS_UPDATE_C_JOB_TAG :
                                        STATS_UPDATE_A_JOB_TAG;
                            } else {
                                nextJobTag = tag.equals(STATS_UPDATE_A_JOB_TAG) ?
                                        STATS_UPDATE_B_JOB_TAG :
                                        STATS_UPDATE_A_JOB_TAG;
                            }

                            scheduleStatsUpdateJob(ctx, nextJobTag);
                        }
                    } finally {
                        // Runs on every path, including the early return, so the running-map entry
                        // is dropped and WorkManager always receives a result.
                        sRunningJobs.remove(tag);
                        Result r;
                        if (retry) {
                            r = Result.retry();
                        } else {
                            r = Result.success();
                        }
                        result.set(r);
                    }
                }
            });
            // Replaces the startWork placeholder with the real thread before starting it, so
            // onStopped can reach the thread as soon as it runs.
            sRunningJobs.put(tag, thread);
            thread.start();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "statsUpdate - couldn't launch job.", e);
        }

        if (!success) {
            sRunningJobs.remove(tag);
            // If the thread cannot be started, WorkManager is asked to retry the same tag later.
            result.set(Result.retry());
        }

        return result;
    }

    // Sends the aggregate report; the job result is set by the receiver once the report is done
    private ListenableFuture<Result> aggregateReport(final SettableFuture<Result> result) {
        final Context ctx = getApplicationContext();
        boolean success = false;
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            // The receiver is registered before the thread starts because the thread's finally
            // block sends the done broadcast that completes the future.
            if (null == mAggregateReportReceiver) {
                mAggregateReportReceiver = new AggregateReportReceiver(tag, result);
                mAggregateReportReceiver.register(ctx);
            } else {
                Log.e(TAG, "aggregateReport - attempting to create a receiver for " + tag + " but we already have one for " + mAggregateReportReceiver.getOwner());
            }

            JobThread thread = new JobThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "aggregateReport - start");

                    Policy policy = Connect.getPolicy(ctx);

                    try {
                        // Skipping under doze still reaches the finally block, so the run
                        // completes with success and the periodic request simply fires again next
                        // period.
                        if (Util.isDozing(ctx)) {
                            Log.d(TAG, "aggregateReport - In idle DOZE mode; ignoring aggregate report request");
                            // Do not reschedule
                            return;
                        }

                        PrefsHelper p = new PrefsHelper(ctx, PREFERENCES);

                        long reportDelay = 0L;
                        long now = System.currentTimeMillis();
                        long d = p.get(LAST_AGGREGATE_REPORT_TS, 0L);
                        // With no stored timestamp the report goes out at once and rdiff stays 0.
                        // Otherwise the elapsed seconds must reach "reporting-interval". With the
                        // default 86400, a run 10 hours after the last success gives 36000 and is
                        // skipped, while one after 25 hours gives 90000 and is sent.
                        if (d > 0L) {
                            reportDelay = (now - d) / 1000L;
                            int reportInterval = policy.getValueInteger(ctx, "reporting-interval", AGGREGATE_REPORT_DEFAULT_PERIOD);
                            if (reportDelay < reportInterval) {
                                // Too soon to report; do not reschedule
                                Log.i(TAG, "aggregateReport - too soon for report");
                                return;
                            }
                        }

                        Core.Handle handle = Core.createHandle(ctx, policy);
                        if (null == handle) {
                            Log.e(TAG, "aggregateReport - no core handle available ... how did this happen?");
                            return;
                        }
                        // Stored under the tag so the receiver can release the handle after the
                        // done broadcast, which the finally block always sends.
                        sCoreHandles.put(tag, handle);

                        AnalyticsReporter report = new AnalyticsReporter(ctx);

                        HotspotSessionReporter2 h = new HotspotSessionReporter2(true,
                                Connect.getTrafficStatsMode(ctx, policy),
                                Connect.getTrafficStatsMobileInterfaces(ctx, policy),
                                Connect.getTrafficStatsMobileSubscriberId(ctx));

                        // Android SDK version
                        report.setValue("android", Build.VERSION.SDK_INT);

                        // Report delay calculated above
                        report.setValue("rdiff", reportDelay);

                        // Report operational mode
                        if (Connect.getPassiveMode(ctx, policy)) {
                            // passive
                            report.setValue("mode", 2L);
                        } else if (Connect.getCvnDisabled(ctx, policy)) {
                            // disabled
                            report.setValue("mode", 0L);
                        } else {
                            // Passive mode wins over the disabled check, and auto-connect is
                            // evaluated only when neither applies.
                            if (Connect.evaluateAutoConnectEnabled(ctx, policy)) {
                                // auto
                                report.setValue("mode", 1L);
                            } else {
                                // disabled
                                report.setValue("mode", 0L);
                            }
                        }

                        // Traffic stats
                        h.consumeAggregateSessionStats(ctx, report);

                        // Connectivity preference p-norm, scaled by 100
                        report.setValue(
                                "cpref",
                                (long) (IntelligentNetworkManager.connectivityPreference(ctx, policy) * 100.0));

                        // QoS scaling by network category
                        report.setValue("qosm", 0L);

                        // Accumulate QoS submission count
                        report.incValue("qosw", new QoE().consumeQosTestCount(ctx, "wifi"));

                        // Set any values that are not yet present to zero
                        report.setToZeroIfNotPresent(
                                "rctua", "rctpwr", "rctcvg", "rctls3",
                                "rctls4", "rctrmg", "rctloc", "rcdua",
                                "rcdpwr", "rcdcvg", "rcdls3", "rcdls4",
                                "rcdrmg", "rcdloc", "rccua", "rccpwr",
                                "rcccvg", "rcclsg", "rccrmg", "rccloc",
                                "ndnts", "ndntt", "ndnty", "ndntn",
                                "ndntl", "ndccnt");

                        // Do the actual aggregate report, protected from other Hotspot operations
                        int ok;
                        // Holding this lock keeps other code that synchronizes on the same object
                        // from using the alive-check headers while this report's JSON is attached.
                        // Clearing before and after means the header goes out only with this
                        // request.
                        synchronized (Hotspot.syncObject()) {
                            HotspotHttp.clearAliveCheckHeaders();
                            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", report.getJSON());

                            ok = handle.get().hotspotAggregateReport(ctx, false);

                            HotspotHttp.clearAliveCheckHeaders();
                        }

                        // A negative result counts as failure. The timestamp is then left
                        // unchanged, so the next periodic run still finds the interval elapsed and
                        // sends again.
                        if (ok < 0) {
                            Log.e(TAG, "aggregateReport - failed");
                        } else {
                            p.put(LAST_AGGREGATE_REPORT_TS, now);                       // last-successful-report timestamp
                            report.clear();
                            report.setValue("sequence", Util.generateSequence());
                            Log.i(TAG, "aggregateReport - success");
                        }

                        // Committed on both outcomes, although only the success branch has stored
                        // a new value.
                        p.commit();
                        Log.i(TAG, "aggregateReport - complete");
                    } catch (Exception e) {
                        Log.e(TAG, "aggregateReport - error: " + e.toString());
                    } finally {
                        // Notify the receiver that the report is done
                        Intent intent = new Intent(ACTION_AGGREGATE_REPORT_DONE);
                        // Sent from the finally block, so it also fires after the too-soon,
                        // missing-handle and error exits. It reaches the receiver registered in
                        // aggregateReport, which completes the job's future.
                        intent.setPackage(ctx.getPackageName());
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    }
                }
            });
            sRunningJobs.put(tag, thread);
            thread.start();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "aggregateReport - couldn't launch job.", e);
        }

        if (!success) {
            sRunningJobs.remove(tag);
            // Unlike the stats job, a launch failure here reports success, so WorkManager waits
            // for the next period instead of retrying.
            result.set(Result.success());
        }

        return result;
    }

    // Handles server notifications
    private ListenableFuture<Result> handleNotifications(final SettableFuture<Result> result) {
        // Reads the keys set by scheduleHandleNotificationsJob. A registration notice takes
        // precedence, and a config update is handled only when no registration notice is present.
        final Context ctx = getApplicationContext();
        final Data input = getInputData();
        boolean success = false;
        final String tag = input.getString(INPUT_TAG);

        try {
            JobThread thread = new JobThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "handleNotifications - start");

                    boolean retry = false;

                    try {
                        // Registration clears the Wi-Fi configuration for the network reported as
                        // just provisioned, then clears bootstrap registration data and signals
                        // that bootstrap is needed.
                        if (input.getBoolean("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY", false)) {
                            String hexSsid = null;
                            boolean secure = false;
                            // When no provisioned network is reported, hexSsid stays null, so the
                            // Wi-Fi clearing step is skipped and only the bootstrap steps run.
                            boolean preserve = true;

                            Log.i(TAG, "handleNotifications - registration");
                            PrefsHelper p = new PrefsHelper(ctx, PREFERENCES, true);

                            // Obtain information pertaining to the just-provisioned network, if possible
                            Pair<SSID, Boolean> provisioned = IntelligentNetworkManager.getProvisionedNetwork(ctx);
                            if (provisioned != null) {
                                hexSsid = provisioned.first.getHexSsid();
                                secure = provisioned.first.secure();
                                preserve = provisioned.second;
                            }

                            if (hexSsid != null) {
                                SSID ssid = new SSID(hexSsid, secure);
                                IntelligentNetworkManager.serviceClearWifi(ctx, Connect.getPolicy(ctx), ssid, preserve);
                            }

                            // Clear bootstrap data
                            Core.Handle handle = Core.createHandle(ctx);
                            try {
                                Bootstrap.clearRegistration(ctx, handle);
                                Connect.signalBootstrapRequired(ctx);
                            } finally {
                                // removeRef runs in finally so the handle is released even when
                                // clearing or signalling throws; that exception then leads to a
                                // retry.
                                handle.removeRef();
                            }
                        } else if (input.getBoolean("com.ixvirio.hotspot.CONFIG_UPDATE", false)) {
                            Log.i(TAG, "handleNotifications - config update");
                            Core.Handle handle = Core.createHandle(ctx);
                            try {
                                Connect.handlePolicyUpdates(ctx, handle);
                            } finally {
                                handle.removeRef();
                            }
                        }
                        Log.d(TAG, "handleNotifications - success");
                    } catch (Exception e) {
                        Log.e(TAG, "handleNotifications - failed: " + e.toString());
                        // WorkManager reruns the job with the same input data, so the same
                        // notifications are handled again.
                        retry = true;
                    } finally {
                        sRunningJobs.remove(tag);
                        Result r = retry ? Result.retry() : Result.success();
                        result.set(r);
                    }
                }
            });
            sRunningJobs.put(tag, thread);
            thread.start();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "handleNotifications - couldn't launch job.", e);
        }

        if (!success) {
            sRunningJobs.remove(tag);
            // A launch failure reports success, so these notifications are not retried.
            result.set(Result.success());
        }

        return result;
    }

    /**
     * Tied to one aggregate report run. It completes that run's future when the done broadcast
     * arrives, and until then records registration and config-update broadcasts into the enclosing
     * worker's mNotifications.
     */
    private class AggregateReportReceiver extends BroadcastReceiver {
        private String mTag;
        private SettableFuture<Result> mResult;

        public AggregateReportReceiver(String tag, SettableFuture<Result> result) {
            mTag = tag;
            mResult = result;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            String owner = getOwner();
            Log.d(TAG, "onReceive - received: " + action);

            ctx = ctx.getApplicationContext();

            switch (action) {
                // Server asked us for something
                case "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY":
                case "com.ixvirio.hotspot.CONFIG_UPDATE":
                    if (mNotifications == null) {
                        mNotifications = new LinkedList<>();
                    }
                    // Duplicates are kept here but become a single key when the notification job's
                    // input is built.
                    mNotifications.add(action);
                    break;
                case ACTION_AGGREGATE_REPORT_DONE:
                    // Unregistering before the future is completed stops further broadcasts from
                    // reaching this worker once the job is reported done.
                    if (null != mAggregateReportReceiver) {
                        mAggregateReportReceiver.unregister(ctx);
                        mAggregateReportReceiver = null;
                    }
                    // The owner tag matches the key aggregateReport used for the handle. There is
                    // no entry when the report exited before it created a handle.
                    Core.Handle handle = sCoreHandles.remove(owner);
                    if (null != handle) {
                        handle.removeRef();
                    }
                    sRunningJobs.remove(owner);
                    // Finish up the job
                    mResult.set(Result.success());

                    // The notification job's input Data is built inside
                    // scheduleHandleNotificationsJob, so clearing the list afterwards does not
                    // affect the enqueued job.
                    if (mNotifications != null && !mNotifications.isEmpty()) {
                        scheduleHandleNotificationsJob(ctx, mNotifications);
                        mNotifications.clear();
                    }
                    break;
                default:
                    Log.w(TAG, "onReceive - unknown intent received: " + action);
            }
        }

        String getOwner() {
            return mTag;
        }

        private void register(Context ctx) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
            intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
            intentFilter.addAction(ACTION_AGGREGATE_REPORT_DONE);
            // Only broadcasts sent through LocalBroadcastManager within this process reach this
            // receiver.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(this, intentFilter);
        }

        private void unregister(Context ctx) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
        }
    }

    /**
     * Any tag not listed, including NULL_JOB_TAG, maps to 0, the no-owner id used by the
     * compareAndSet calls.
     */
    private static int jobTagToId(String jobTag) {
        switch (jobTag) {
            case STATS_UPDATE_A_JOB_TAG:
                return STATS_UPDATE_A_JOB_ID;
            case STATS_UPDATE_B_JOB_TAG:
                return STATS_UPDATE_B_JOB_ID;
            case STATS_UPDATE_C_JOB_TAG:
                return STATS_UPDATE_C_JOB_ID;
            case AGGREGATE_REPORT_JOB_TAG:
                return AGGREGATE_REPORT_JOB_ID;
            case HANDLE_NOTIFICATIONS_JOB_TAG:
                return HANDLE_NOTIFICATIONS_JOB_ID;
            case NULL_JOB_TAG:
            default:
                return NULL_JOB_ID;
        }
    }

    /**
     * Reverse lookup used to find the lock holder's tag during hand-off; any id not listed yields
     * NULL_JOB_TAG.
     */
    private static String jobIdToTag(int jobId) {
        switch (jobId) {
            case STATS_UPDATE_A_JOB_ID:
                return STATS_UPDATE_A_JOB_TAG;
            case STATS_UPDATE_B_JOB_ID:
                return STATS_UPDATE_B_JOB_TAG;
            case AGGREGATE_REPORT_JOB_ID:
                return AGGREGATE_REPORT_JOB_TAG;
            case HANDLE_NOTIFICATIONS_JOB_ID:
                return HANDLE_NOTIFICATIONS_JOB_TAG;
            case NULL_JOB_ID:
            default:
                return NULL_JOB_TAG;
        }
    }

    /**
     * WorkManager builds a new worker through this constructor for each run. It flags the class as
     * started for aliveHint and calls Logger.init with the app context before any job code runs.
     */
    public DataTrackingService(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        sStartedOnce = true;
        Logger.init(appContext);
        Log.d(TAG, "DataTrackingService");
    }
}
