/*
 * WorkManager worker that runs one of two one-time jobs, chosen by the input tag. The update job
 * obtains a device fix and, if it qualifies, enqueues a report job carrying the fix and a
 * scan-list summary. The report job sends these through a core handle and records them in
 * preferences. Each job runs on its own JobThread, is tracked in a static tag map, and completes
 * the SettableFuture returned by startWork. A fresh fix is awaited on that thread's Looper: a
 * broadcast receiver and a weakly held handler pass results back through shared instance fields,
 * which onStopped also uses to end the wait.
 */
package com.ixvirio.connectsdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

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
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.SSID;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Worker that gets the current location and schedules location reports
 * when certain criteria are met.
 * <p>
 * There are a couple of important timing considerations:
 * <ul>
 * <li>Location reports don't happen any more often than once every five
 * minutes.</li>
 * <li>A location report is considered needed once a day regardless of
 * the visible networks.</li>
 * </ul>
 */
public class LocationService extends ListenableWorker {

    private static final String TAG = "LocationService";

    // job tags
    private static final String LOCATION_UPDATE_JOB_TAG =
        "com.devicscape.connectsdk.locationservice.location-update-job";

    /**
     * Each job tag has three roles: the unique work name given to WorkManager, the tag added to
     * the request, and the input value that startWork and onStopped switch on to pick the job's
     * code.
     */
    private static final String LOCATION_REPORT_JOB_TAG =
            "com.devicscape.connectsdk.locationservice.location-report-job";

    private static final String NULL_JOB_TAG =
        "com.ixvirio.connectsdk.locationservice.null-job";

    /////////////////////////
    // job request tags
    /////////////////////////
    private static final String INPUT_TAG = "tag";

    /////////////////
    // sent by scheduleLocationUpdateJob and scheduleLocationReportJob
    ////////////////
    private static final String EXTRA_SSID = "ssid";
    /**
     * SSID and BSSID of the network the job was scheduled for. locationUpdateResult compares them
     * with the network connected when the fix arrives, and the report job sends them and stores
     * them as the last reported network.
     */
    private static final String EXTRA_BSSID = "bssid";

    /////////////////
    // sent by scheduleLocationReportJob
    ////////////////
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LON = "lon";
    private static final String EXTRA_ALT = "alt";
    private static final String EXTRA_ACC = "acc";
    private static final String EXTRA_TIME = "time";
    /**
     * Holds the string built by createScanlistSummary, which the report job sends unchanged.
     */
    private static final String EXTRA_SCANLIST = "scanlist";

    // job IDs
    private static final int NULL_JOB_ID = 0;

    private static final int LOCATION_UPDATE_JOB_ID = 1;
    private static final int LOCATION_REPORT_JOB_ID = 2;


    // preferences
    private static final String PREFERENCES = "locationservice-prefs";

    /**
     * User switch read by getReportsEnabled; when absent it is seeded from legacy settings, with
     * true as the default.
     */
    private static final String REPORT_LOCATIONS = "report-locations";
    /**
     * Last-fix values are written for each fix this class accepts, whether or not a report
     * follows; nothing here reads them back.
     */
    private static final String LAST_FIX_LAT = "last-fix-lat";
    private static final String LAST_FIX_LON = "last-fix-lon";
    private static final String LAST_FIX_ALT = "last-fix-alt";
    private static final String LAST_FIX_ACC = "last-fix-acc";
    private static final String LAST_FIX_TIME = "last-fix-time";

    // These change with every location report.
    private static final String LAST_REPORT_LAT = "last-report-fix-lat";
    /**
     * Written only by locationReport after a send completes without an exception. The lat/lon pair
     * feeds the distance check in locationUpdateResult, which reads it with a NaN default meaning
     * no earlier report.
     */
    private static final String LAST_REPORT_LON = "last-report-fix-lon";
    /**
     * Wall-clock time of the last completed send, not of the fix. isLocationReportNeeded checks it
     * against the 5-minute floor and the 24-hour ceiling; a missing value reads as 0, which makes
     * a report overdue.
     */
    private static final String LAST_REPORT_TIME = "last-report-time";
    // Used to check whether the last reported network is still visible.
    private static final String LAST_REPORT_SSID = "last-report-ssid";
    private static final String LAST_REPORT_BSSID = "last-report-bssid";


    private static final long SCAN_MIN_AGE = 0;
    /**
     * Maximum scan age passed to getScanList: 90 * 1000 = 90,000 ms.
     */
    private static final long SCAN_MAX_AGE = 90 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Distance in metres that a new accurate fix must lie from the last reported position before
     * it is reported.
     */
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 10;
    /**
     * Seconds, used twice: as the oldest last-known fix accepted without a fresh request, and as
     * the interval of that request.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 30;
    /**
     * Seconds for setMaxWaitTime, which lets the provider batch updates for up to 55 s; this is
     * still under the 110 s cutoff that ends the wait.
     */
    private static final int LOCATION_UPDATE_MAX_TIME = 55;
    /**
     * Accuracy limit in metres, used when the policy has no "gps-min-accuracy" value. Once an
     * earlier report exists, fixes with a larger error radius are not reported.
     */
    private static final int GPS_MIN_ACCURACY_DEFAULT = 200;

    /**
     * Both periods are in seconds and are scaled by SECOND_IN_MILLIS where used: 300 s becomes
     * 300,000 ms and 86,400 s becomes 86,400,000 ms.
     */
    private static final int LOCATION_REPORT_PERIOD = 5 * 60;  // 5min
    private static final int LOCATION_REPORT_PERIOD_CEILING = 24 * 60 * 60;  // 1d

    /**
     * Action set on the PendingIntent given to the fused client and also listed in the receiver's
     * filter; the two must match for fixes to arrive. The intent is restricted to this package.
     */
    private static final String ACTION_LOCATION_UPDATE =
        "com.ixvirio.connectsdk.LOCATION_UPDATE";


    /**
     * Fused client created on the job thread. onStopped also removes updates through it, so it is
     * set before mLocationRequestIntent is.
     */
    private FusedLocationProviderClient mClient = null;
    /**
     * Handler on the job thread's Looper, non-null only while a fresh fix is awaited; the receiver
     * and onStopped post to it.
     */
    private Handler mHandler = null;
    /**
     * Handoff slot for a fix. It is written by the last-location callback or the handler, and read
     * by the job thread after its wait ends.
     */
    private Location mLocation = null;
    /**
     * Looper of the job thread; the handler quits it to end Looper.loop.
     */
    private Looper mLooper = null;
    /**
     * Registered receiver, or null. Whichever path unregisters it also nulls this field, so the
     * other paths that check it skip it; unregisterReceiver throws for a receiver that is not
     * registered.
     */
    private LocationReceiver mLocationReceiver = null;
    /**
     * PendingIntent for the active location request. Whichever of the job thread or onStopped gets
     * there first removes and nulls it.
     */
    private PendingIntent mLocationRequestIntent = null;
    /**
     * Start of the 110 s wait window, set right after the last-location check. A received fix
     * resets it to 0, so any later location broadcast in the same wait shows a huge elapsed time,
     * takes the expiry path in onReceive and ends the wait.
     */
    private long mStartTs = 0L;

    /**
     * Keep track of job threads so we can check their status in onStopped().
     */
    private static ConcurrentHashMap<String,JobThread> sRunningJobs =
        new ConcurrentHashMap<>();

    /**
     * Placeholder that startWork puts into sRunningJobs before a job thread exists; onStopped
     * skips thread diagnostics when it finds it.
     */
    private static JobThread NO_THREAD = new JobThread();


    /**
     * Broadcast receiver registered while we request a location fix; it
     * waits for both a location update and scan results.
     */
    private class LocationReceiver extends BroadcastReceiver {

        /**
         * Tag of the job that created the receiver, shown in the log when a second receiver is
         * attempted.
         */
        private String mTag;
        /**
         * The wait ends normally only when both flags are cleared; otherwise the expiry check or
         * the handler's cutoff ends it.
         */
        private boolean mWaitingForLocation;
        private boolean mWaitingForScan;


        public LocationReceiver(String tag) {

            mTag = tag;
            mWaitingForLocation = true;
            mWaitingForScan = true;
        }

        /**
         * Runs on the main thread, since the receiver is registered without a handler, and hands
         * results to the job thread only by posting to mHandler. Message what 1 tells the handler
         * to quit the loop; what 0 tells it to store the fix and keep waiting for the scan. If the
         * fix comes first it posts 0, and the scan broadcast then posts 1 with no object, so the
         * stored fix survives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The default of 1 (finish) is replaced only when a fix arrives before the scan.
            int what = 1;
            String action = intent.getAction();

            switch (action) {
                case ACTION_LOCATION_UPDATE:
                    long now = System.currentTimeMillis();
                    long start = mStartTs;

                    // Stop waiting once the updates have run well past the
                    // requested time.
                    if (now - start > 110 * DateUtils.SECOND_IN_MILLIS) {
                        // Example: with mStartTs set at t, a broadcast at t + 111 s gives 111,000
                        // > 110,000 ms. The wait ends with no fix object, leaving whatever fix the
                        // handler already holds.
                        Log.w(TAG, "onReceive - time has expired on location updates.");
                        mStartTs = 0;

                        // Unregistering before posting stops further broadcasts reaching this
                        // receiver. Nulling the field makes locationUpdate's finally block skip
                        // it.
                        if (mLocationReceiver != null) {
                            mLocationReceiver.unregister(context);
                            mLocationReceiver = null;
                        }

                        mHandler.sendMessage(mHandler.obtainMessage(1));
                        break;
                    }

                    // extractResult returns null when the intent carries no location result.
                    LocationResult result = LocationResult.extractResult(intent);
                    if (result != null) {
                        Location location = result.getLastLocation();
                        if (location != null) {
                            Log.d(TAG, "onReceive - location update received.");
                            // With the start time cleared, any further location broadcast in this
                            // wait is treated as expired.
                            mStartTs = 0L;
                            mWaitingForLocation = false;
                            if (!mWaitingForScan) {
                                what = 1;

                                // Both events are in, so listening stops before the handler quits
                                // the loop.
                                if (mLocationReceiver != null) {
                                    mLocationReceiver.unregister(context);
                                    mLocationReceiver = null;
                                }

                            } else {
                                what = 0;
                            }

                            mHandler.sendMessage(mHandler.obtainMessage(what, location));
                        } else {
                            // Neither this break nor the one below posts a message, so the wait
                            // keeps running; the 110 s delayed cutoff still ends it if nothing
                            // else arrives.
                            Log.e(TAG, "onReceive - location update, but no last location.  What gives?");
                            break;
                        }
                    } else {
                        Log.w(TAG, "onReceive - location update, but no result extra.  Maybe device couldn't get a fix?");
                        break;
                    }
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Any scan-results broadcast received clears this flag, whether or not this
                    // job's request produced it.
                    mWaitingForScan = false;
                    if (!mWaitingForLocation) {
                        if (mLocationReceiver != null) {
                            mLocationReceiver.unregister(context);
                            mLocationReceiver = null;
                        }
                        // Posted with no object, so the handler quits with the fix it already
                        // stored.
                        mHandler.sendMessage(mHandler.obtainMessage(1));
                    }
                    break;
                default:
                    Log.w(TAG, "onReceive - unknown intent received: " + action);
                    break;
            }
        }

        String getOwner() {

            return mTag;
        }

        /**
         * Registers one receiver for both actions. Each registration must be matched by exactly
         * one unregister.
         */
        void register(Context context) {

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_LOCATION_UPDATE);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(this, filter);
        }

        void unregister(Context context) {

            context.unregisterReceiver(this);
        }
    }

    public LocationService(Context context, WorkerParameters params) {
        super(context, params);

        Logger.init(context);
        Log.d(TAG, "LocationService");
    }

    // static methods for signaling service to start doing work
    //

    /**
     * Schedules a location update job.
     * @param context Android context
     * @param ssid The ssid of the hotspot that triggered this call.
     * @param bssid The bssid of the hotspot that triggered this call.
     */
    static void startServices(Context context, String ssid, String bssid) {

        // Only the update job is scheduled here; a report job follows only if that job's fix
        // qualifies.
        scheduleLocationUpdateJob(context, ssid, bssid);
    }

    /**
     * Remove all pending jobs and stop all services.
     *
     * @param context The Android context.
     */
    static void stopServices(Context context) {

        // Cancelling by unique name covers both pending and running work, and running work then
        // receives onStopped. Any exception is logged and swallowed.
        try {
            WorkManager wm = WorkManager.getInstance();
            wm.cancelUniqueWork(LOCATION_UPDATE_JOB_TAG);
            wm.cancelUniqueWork(LOCATION_REPORT_JOB_TAG);
        } catch (Exception e) {
            Log.e(TAG, "stopServices - error: " + e.toString());
        }
    }

    ///////////////////// WorkManager interface

    @Override
    public ListenableFuture<Result> startWork() {

        Data data = getInputData();
        String tag = data.getString(INPUT_TAG);
        // Completed later by the job thread, or below when no job is launched.
        ListenableFuture<Result> future = SettableFuture.create();

        Log.d(TAG, "startWork - " + tag);

        try {
            // Registered before dispatch, so an onStopped that arrives before the thread starts
            // still finds an entry. locationUpdate and locationReport replace it with their own
            // thread.
            sRunningJobs.put(tag, NO_THREAD);
            switch (tag) {
                case LOCATION_UPDATE_JOB_TAG:
                    return locationUpdate((SettableFuture<Result>)future);
                case LOCATION_REPORT_JOB_TAG:
                    return locationReport((SettableFuture<Result>)future);
                // Unknown tags fall through to the success completion below, so WorkManager does
                // not retry them.
                default:
                    Log.e(TAG, "startWork - Unexpected job tag: " + tag);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "startWork - error", e);
        }

        // Reached only when no job was dispatched or dispatch threw; success is reported so the
        // work is not retried.
        sRunningJobs.remove(tag);
        ((SettableFuture<Result>)future).set(Result.success());
        return future;
    }


    /**
     * Called by WorkManager when the work is cancelled or its constraints stop holding. For the
     * update job it tears down the receiver and the location request, then posts what 1 so the job
     * thread's Looper quits and its run method moves on to its own cleanup. Report jobs are only
     * flagged through markStopped and left to finish.
     */
    @Override
    public void onStopped() {

        Context context = getApplicationContext();
        Data data = getInputData();
        String tag = data.getString(INPUT_TAG);

        Log.w(TAG, "onStopped - " + tag);

        try {
            JobThread job = sRunningJobs.get(tag);
            if (job != null) {
                // If no thread has started yet, markStopped is called on the placeholder.
                job.markStopped();
            }
            switch (tag) {
                case LOCATION_UPDATE_JOB_TAG:
                    if (mLocationReceiver != null) {
                        mLocationReceiver.unregister(context);
                        mLocationReceiver = null;
                    }

                    if (mLocationRequestIntent != null) {
                        mClient.removeLocationUpdates(mLocationRequestIntent);
                        mLocationRequestIntent = null;
                    }

                    // mHandler is null outside the fresh-fix wait, and then there is no loop to
                    // end.
                    if (mHandler != null)
                        mHandler.sendMessage(mHandler.obtainMessage(1));
                    break;

                case LOCATION_REPORT_JOB_TAG:
                    break;
                default:
                    Log.e(TAG, "onStopped - Unexpected job tag: " + tag);
                    break;
            }

            String jobName = "other";
            // Diagnostics only for a real job thread: its liveness, interrupt flag, state and full
            // stack trace go into one warning log entry.
            if (job != null && job != NO_THREAD) {
                boolean isAlive = job.isAlive();
                boolean isInterrupted = job.isInterrupted();
                Thread.State jobState = job.getState();

                StringBuilder sb = new StringBuilder();
                sb.append("onStopped - ")
                        .append(jobName)
                        .append(" job stopped.  Thread is ")
                        .append(isAlive ? "alive" : "not alive")
                        .append(" and ")
                        .append(isInterrupted ? "interrupted." : "not interrupted, ")
                        .append("state = ")
                        .append(jobState);
                sb.append('\n');

                for (StackTraceElement ste :
                        job.getStackTrace()) {
                    sb.append(ste);
                    sb.append('\n');
                }
                Log.w(TAG, sb.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "onStopped - error: " + e);
        } finally {
            // The entry is removed even if teardown throws.
            sRunningJobs.remove(tag);
        }
    }


    // Method to determine privacy preferences
    //

    static void setReportsEnabled(Context context, boolean value) {

        // Overwrites any value seeded from legacy settings.
        PrefsHelper prefsHelper = new PrefsHelper(context, PREFERENCES);
        prefsHelper.put(REPORT_LOCATIONS, value);
    }

    /**
     * When nothing is stored, the first call migrates the legacy setting (true when it is absent)
     * and stores it, so later calls read only these preferences.
     */
    static boolean getReportsEnabled(Context context) {

        PrefsHelper prefsHelper = new PrefsHelper(context, PREFERENCES);
        boolean reports;
        if (prefsHelper.contains(REPORT_LOCATIONS)) {
            reports = prefsHelper.get(REPORT_LOCATIONS, true);
        } else {
            Boolean legacy = LegacySettings.getLocationReportsEnabled(context);
            if (legacy == null)
                legacy = true;
            prefsHelper.put(REPORT_LOCATIONS, (boolean)legacy);
            reports = legacy;
        }
        return reports;
    }

    /**
     * Does the app have permission to collect and send location data?
     * @param context The Android context.
     * @return True iff we have permission.
     */
    static boolean isLocationReportAllowed(Context context) {

        // All three conditions must hold; the first may write preferences the first time it is
        // called.
        return getReportsEnabled(context) &&
            Connect.haveLocationPermission(context) &&
            Connect.haveScanPermission(context);
    }

    /**
     * @param context Android context.
     * @return True iff a location report should be delivered.
     */
    static boolean isLocationReportNeeded(Context context, Policy policy) {

        // The checks run in order. A report within 5 minutes of the last is always refused, one
        // more than 24 hours after the last is always needed, and only between those does the
        // visible-network check decide.
        PrefsHelper prefsHelper = new PrefsHelper(context, PREFERENCES, true);

        // does it feel like too soon?
        long now = System.currentTimeMillis();

        // we really don't want to report too often.
        long lastReportTime =
            prefsHelper.get(LAST_REPORT_TIME,
                        0L);
        // Example: a last report 3 minutes ago gives 180,000 < 300,000 ms, so no report. If no
        // report was ever stored, lastReportTime is 0, the difference is the full epoch time, and
        // the 24-hour check below returns true.
        long threshold = now - lastReportTime;
        if (threshold < LOCATION_REPORT_PERIOD * DateUtils.SECOND_IN_MILLIS) {
            Log.i(TAG, "isLocationReportNeeded - too soon for new report.");
            return false;
        }

        // does it feel like it's about time?
        // Once per day would be good.
        threshold = now - lastReportTime;
        if (threshold > LOCATION_REPORT_PERIOD_CEILING * DateUtils.SECOND_IN_MILLIS) {
            return true;
        }

        // Network recorded by the last completed report. If either value is null there is nothing
        // to compare, and a report is needed.
        String lastNetworkKnown =
            prefsHelper.get(LAST_REPORT_SSID, null);
        String lastBssidKnown =
            prefsHelper.get(LAST_REPORT_BSSID, null);

        ScanList scanList = new ScanList(context, policy);

        // No new report while the last reported network is still visible.
        if (lastNetworkKnown != null && lastBssidKnown != null) {
            // The key is built from the stored name and the BSSID together.
            SSID lastSsidKnown =
                new SSID(lastNetworkKnown, lastBssidKnown);

            if (scanList.isInScanList(lastSsidKnown)) {
                Log.i(TAG, "isLocationReportNeeded - last reported network still visible: " +
                    lastNetworkKnown + ", " + lastBssidKnown + ".");
                return false;
            }
        }
        return true;
    }



    /////////////////////////
    // Location update
    /////////////////////////

    // Methods to schedule
    //

    /**
     * Schedule a location update.
     *
     * @param context An Android context.
     * @param ssid Name of the hotspot
     * @param bssid BSSID of the hotspot.
     */

    static void scheduleLocationUpdateJob(Context context,
                                          String ssid,
                                          String bssid) {

        Log.d(TAG, "scheduleLocationUpdateJob");

        try {
            // Carries the tag that routes startWork, plus the triggering network, which
            // locationUpdateResult later compares with the current one.
            Data data = new Data.Builder()
                            .putString(INPUT_TAG, LOCATION_UPDATE_JOB_TAG)
                            .putString(EXTRA_SSID, ssid)
                            .putString(EXTRA_BSSID, bssid)
                            .build();
            OneTimeWorkRequest.Builder builder =
                    new OneTimeWorkRequest.Builder(LocationService.class);
            builder.addTag(LOCATION_UPDATE_JOB_TAG);
            builder.setInputData(data);
            // KEEP drops this request, including its SSID and BSSID, while an update job with the
            // same unique name is still pending or running. Unlike the report job, no network
            // constraint is set.
            WorkManager.getInstance().enqueueUniqueWork(LOCATION_UPDATE_JOB_TAG,
                    ExistingWorkPolicy.KEEP, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "scheduleLocationUpdateJob - error " + e.toString());
        }
    }

    /**
     * Schedule a location report.
     *
     * @param context An Android context.
     * @param ssid Name of the hotspot
     * @param bssid BSSID of the hotspot.
     * @param latitude Location of the device when the report was made.
     * @param longitude Location of the device when the report was made.
     * @param altitude Altitude of the device when the location report was made.
     * @param accuracy Accuracy of the location reported.
     * @param timestamp Time source is the time that the fix was made.
     * @param scanlist The scanlist we created when we started to write this
     *                 report.
     */

    static void scheduleLocationReportJob(Context context,
                                          String ssid,
                                          String bssid,
                                          double latitude,
                                          double longitude,
                                          double altitude,
                                          float accuracy,
                                          long timestamp,
                                          String scanlist) {

        Log.d(TAG, "scheduleLocationReportJob");

        try {
            // Everything the report job needs travels in the input data, so it does not depend on
            // this worker instance.
            Data data = new Data.Builder()
                    .putString(INPUT_TAG, LOCATION_REPORT_JOB_TAG)
                    .putString(EXTRA_SSID, ssid)
                    .putString(EXTRA_BSSID, bssid)
                    .putDouble(EXTRA_LAT, latitude)
                    .putDouble(EXTRA_LON, longitude)
                    .putDouble(EXTRA_ALT, altitude)
                    .putFloat(EXTRA_ACC, accuracy)
                    .putLong(EXTRA_TIME, timestamp)
                    .putString(EXTRA_SCANLIST, scanlist)
                    .build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(LocationService.class);
            builder.addTag(LOCATION_REPORT_JOB_TAG);
            builder.setInputData(data);
            // Sending needs connectivity, so the job is held until a network is connected.
            builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            WorkManager wm = WorkManager.getInstance();
            // KEEP discards a report enqueued while another is pending or running, including its
            // fix and scan list.
            wm.enqueueUniqueWork(LOCATION_REPORT_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "scheduleLocationReportJob - error " + e.toString());
        }
    }

    // Jobs that perform the scheduled work
    //

    /**
     * Handle a location update.
     *
     * @param result The result object to be set on completion.
     *
     * @return The future for the result.
     */
    private ListenableFuture<Result> locationUpdate(final SettableFuture<Result> result) {

        // startWork runs on the main thread, so the blocking waits and the Looper run on a
        // separate JobThread and the future is returned at once.
        final Context context = getApplicationContext();
        final Data data = getInputData();
        final String tag = data.getString(INPUT_TAG);

        try {
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "locationUpdate - start");

                    // Stays success unless an exception escapes. Early returns for missing
                    // permission or unavailable scanning also end in success through the finally
                    // block.
                    Result jobResult = Result.success();

                    try {
                        Location location;

                        // Permission may have been revoked after scheduling; the job then ends
                        // successfully without a fix.
                        if (!Connect.haveLocationPermission(context) ||
                            !Connect.haveScanPermission(context)) {
                            Log.w(TAG, "locationUpdate - About to request " +
                                "location fix but no location or scan " +
                                "permission.  Perhaps user just disabled it.");
                            Log.d(TAG, "locationUpdate - success");
                            return;
                        }

                        // Kept in a field because onStopped removes updates through it.
                        mClient = LocationServices.getFusedLocationProviderClient(context);


                        // get last location
                        mLocation = null;

                        // The success listener runs on the main thread and hands over the last
                        // known location under this lock.
                        Object lock = new Object();
                        mClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

                            @Override
                            public void onSuccess(Location location) {

                                synchronized (lock) {
                                    mLocation = location;
                                    lock.notify();
                                }
                            }
                        });

                        // As with the fresh update, it needs to be a recent
                        // update.
                        synchronized (lock) {
                            // Waits at most 30 s. If the task fails or yields nothing in time,
                            // mLocation stays null and a fresh fix is requested; an interrupt just
                            // ends the wait early.
                            try { lock.wait(30000L); } catch (InterruptedException ie) {}
                        }

                        location = mLocation;
                        long now = System.currentTimeMillis();
                        // Starts the 110 s window that onReceive checks.
                        mStartTs = now;

                        // Example: a last-known fix timed 20 s ago gives 20,000 <= 30,000 ms and
                        // is used directly. One 45 s old, or none at all, leads to a fresh
                        // request.
                        if (location != null && now - location.getTime() <= (LOCATION_UPDATE_MIN_TIME * DateUtils.SECOND_IN_MILLIS) ) {
                            Log.i(TAG, "locationUpdate - found recent fix.");
                            PrefsHelper prefsHelper = new PrefsHelper(context, PREFERENCES);
                            prefsHelper.put(LAST_FIX_LAT, location.getLatitude());
                            prefsHelper.put(LAST_FIX_LON, location.getLongitude());
                            prefsHelper.put(LAST_FIX_ALT, location.getAltitude());
                            prefsHelper.put(LAST_FIX_ACC, location.getAccuracy());
                            prefsHelper.put(LAST_FIX_TIME, location.getTime());
                        } else {
                            // Cleared so that after the loop, only a fix delivered through the
                            // handler counts.
                            mLocation = null;
                            // No luck, request a location fix.
                            Looper.prepare();

                            // Looper.prepare must run before this line and before the handler is
                            // built, because the handler's constructor binds it to this thread's
                            // Looper. Each job gets a new JobThread, so prepare runs once per
                            // thread.
                            mLooper = Looper.myLooper();
                            mHandler = new LocationServiceHandler(LocationService.this);

                            // Only one receiver is kept per worker instance; an existing one is
                            // reused and an error is logged.
                            if (mLocationReceiver == null) {
                                mLocationReceiver = new LocationReceiver(tag);
                                mLocationReceiver.register(context);
                            } else {
                                Log.e(TAG, "locationUpdate - attempting to create a receiver for " +
                                        tag + " but we already have one for " +
                                        mLocationReceiver.getOwner());
                            }

                            // Without scanning, the job gives up before requesting a fix and ends
                            // successfully with no report.
                            if (ScanRequest.scanAvailable(context)) {
                                ScanRequest.makeRequest(context);
                                Log.i(TAG, "locationUpdate - scan requested");

                                // High-accuracy updates every 30 s, batched for at most 55 s.
                                LocationRequest locationRequest = LocationRequest.create();
                                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                locationRequest.setInterval(LOCATION_UPDATE_MIN_TIME * DateUtils.SECOND_IN_MILLIS);
                                locationRequest.setMaxWaitTime(LOCATION_UPDATE_MAX_TIME * DateUtils.SECOND_IN_MILLIS);

                                // Created once and reused. Request code 0 with FLAG_UPDATE_CURRENT
                                // updates a matching existing PendingIntent instead of creating
                                // another.
                                if (mLocationRequestIntent == null) {
                                    Intent intent = new Intent(ACTION_LOCATION_UPDATE);
                                    intent.setPackage(context.getPackageName());
                                    mLocationRequestIntent =
                                                    PendingIntent.getBroadcast(context, 0, intent,
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                mClient.requestLocationUpdates(locationRequest, mLocationRequestIntent);
                                Log.i(TAG, "locationUpdate - fix requested.");

                                // The cutoff also ends the wait when no broadcast arrives.
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(1),
                                        110 * DateUtils.SECOND_IN_MILLIS);

                                // The handler sets mLocation.
                                // This blocks until Looper.quit() stops it.
                                Looper.loop();

                                // Looper.loop has returned because the handler quit it. mLocation
                                // now holds the last fix posted, or null if none came before the
                                // cutoff.
                                location = mLocation;
                                String which;
                                if (location != null) {
                                    which = "update received";
                                } else {
                                    which = "no update received";
                                }
                                Log.d(TAG, "locationUpdate - " + which);
                                // Clearing mHandler here stops onStopped from posting to a Looper
                                // that has already quit.
                                mLocation = null;
                                mHandler = null;
                                mLooper = null;

                                // Updates are stopped now instead of waiting for the finally
                                // block.
                                if (mLocationRequestIntent != null) {
                                    mClient.removeLocationUpdates(mLocationRequestIntent);
                                    mLocationRequestIntent = null;
                                }

                                // Save the latest scan results if they're
                                // not too old.
                                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                List<ScanResult> nativeScanList = wm.getScanResults();
                                // Null, empty or stale results are not passed to ScanList.
                                if (nativeScanList != null && !nativeScanList.isEmpty() && !ScanList.isScanListOld(nativeScanList)) {
                                    Policy policy = Connect.getPolicy(context);
                                    ScanList scans = new ScanList(context, policy);
                                    scans.update(context, policy, nativeScanList);
                                }
                            } else {
                                // Returns with success; the location is never passed on.
                                Log.w(TAG, "locationUpdate - scanning not available, giving up");
                                return;
                            }
                        }

                        // Let's see what we got!
                        locationUpdateResult(context, data, location);
                        Log.d(TAG, "locationUpdate - success");
                    } catch (Exception e) {
                        // A failure while obtaining a fix asks WorkManager to retry.
                        Log.e(TAG, "locationUpdate - error: " + e.toString());
                        jobResult = Result.retry();
                    } finally {
                        // Runs on every exit path, including early returns and exceptions. Each
                        // step is guarded, so anything already released after the loop or by
                        // onStopped is not released twice.
                        if (mLocationReceiver != null) {
                            mLocationReceiver.unregister(context);
                            mLocationReceiver = null;
                        }
                        mHandler = null;
                        mLooper = null;
                        mLocation = null;

                        if (mLocationRequestIntent != null) {
                            mClient.removeLocationUpdates(mLocationRequestIntent);
                            mLocationRequestIntent = null;
                        }
                        // Removed before the future completes, so a later job with this tag starts
                        // from a clean entry.
                        sRunningJobs.remove(tag);
                        result.set(jobResult);
                    }
                }
            };

            // Registered before start, replacing startWork's placeholder, so onStopped can find
            // the thread as soon as it runs.
            JobThread job = new JobThread(r);
            sRunningJobs.put(tag, job);
            job.start();
        } catch (Exception e) {
            // If the thread can't be launched, the work is marked successful and not retried.
            Log.e(TAG, "locationUpdate - couldn't launch job.", e);
            sRunningJobs.remove(tag);
            result.set(Result.success());
        }
        return result;
    }

    /**
     * Builds "ssid,bssid,rssi,secure" entries separated by ':'.
     */
    private static String createScanlistSummary(List<ScanEntry> active) {

        // Returns null for a null or empty list, and the caller treats null as nothing to report.
        // Example: a secured entry with hex SSID X, BSSID B1 and RSSI -60, then an open entry with
        // no SSID, gives "X,B1,-60,1:empty,B2,-80,0".
        if (active != null && !active.isEmpty()) {
            StringBuilder sb = new StringBuilder(2048);

            Iterator<ScanEntry> it = active.iterator();
            // next() is safe on the first pass because the list is non-empty. The hasNext check
            // after each entry puts ':' only between entries.
            for (;;) {

                ScanEntry dse = it.next();
                String ssid;
                // A missing SSID and an empty hex SSID are both written as "empty".
                if (dse.ssid == null) {
                    ssid = "empty";
                } else {
                    ssid = dse.ssid.getHexSsid();
                    if (ssid.length() == 0)
                        ssid = "empty";
                }

                // 1 when CoreUtils finds a security capability in the entry's capabilities, 0
                // otherwise.
                boolean isSecure =
                    CoreUtils.hasSecureCapability(dse.capabilities);

                sb.append(ssid);
                sb.append(',');
                sb.append(dse.bssid);
                sb.append(',');
                sb.append(dse.rssi);
                sb.append(',');
                sb.append(isSecure ? 1 : 0);

                if (it.hasNext()) {
                    sb.append(':');
                } else
                    break;
            }

            return sb.toString();

        } else
            return null;
    }

    private void locationUpdateResult(
        Context context,
        Data data,
        Location location
    ) {
        String tag = data.getString(INPUT_TAG);

        Log.d(TAG, "locationUpdateResult - start");

        try {
            // With no fix there is nothing to store or report, which is the outcome when the wait
            // ended without an update.
            if (location == null) {
                Log.d(TAG, "locationUpdateResult - no location.  Nothing to do.");
                return;
            }

            Policy policy = Connect.getPolicy(context);
            PrefsHelper prefsHelper = new PrefsHelper(context, PREFERENCES);

            double lat, lon, alt;
            float acc;
            long timestamp;

            lat = location.getLatitude();
            lon = location.getLongitude();
            alt = location.getAltitude();
            acc = location.getAccuracy();
            timestamp = location.getTime();

            // Stored before any reporting decision, so it is kept even when no report follows.
            prefsHelper.put(LAST_FIX_LAT, lat);
            prefsHelper.put(LAST_FIX_LON, lon);
            prefsHelper.put(LAST_FIX_ALT, alt);
            prefsHelper.put(LAST_FIX_ACC, acc);
            prefsHelper.put(LAST_FIX_TIME, timestamp);

            // Starts true, so with no earlier report position (NaN defaults) any fix is reported,
            // whatever its accuracy.
            boolean reportLocation = true;

            double lastReportLat =
                prefsHelper.get(LAST_REPORT_LAT, Double.NaN);
            double lastReportLon =
                prefsHelper.get(LAST_REPORT_LON, Double.NaN);

            if (!Double.isNaN(lastReportLat) && !Double.isNaN(lastReportLon)) {
                // The accuracy limit comes from the policy, 200 m by default. Example: a fix with
                // 150 m accuracy passes and goes on to the distance check; one with 250 m, or with
                // no accuracy at all, suppresses the report.
                if (location.hasAccuracy() &&
                            location.getAccuracy() <=
                                policy.getValueInteger(context, "gps-min-accuracy", GPS_MIN_ACCURACY_DEFAULT) ) {

                    // Only report if the new fix is far enough from the last
                    // reported one.
                    Log.d(TAG, "locationUpdateResult - last report fix: "
                                    + lastReportLat + ", " + lastReportLon + ". new fix: " + lat + ", " + lon + ".");

                    float[] distance = new float[1];
                    Location.distanceBetween(lastReportLat, lastReportLon, lat, lon, distance);
                    // distanceBetween writes the distance in metres into distance[0]. A fix 10 m or
                    // more from the last report is reported; one 4 m away is not.
                    if (distance[0] >= LOCATION_UPDATE_MIN_DISTANCE) {
                        reportLocation = true;
                    } else {
                        Log.i(TAG, "locationUpdateResult - new fix is too close; " +
                                distance[0] + "m away from last.");
                        reportLocation = false;
                    }
                } else {
                    Log.i(TAG, "locationUpdateResult - new fix does not meet accuracy threshold.");
                    reportLocation = false;
                }
            }

            if (reportLocation) {
                long window = 0;
                // Get the current scan list.
                ScanList scans = new ScanList(context, policy);
                // Only entries no older than SCAN_MAX_AGE, 90 s.
                List<ScanEntry> active = scans.getScanList(context, window, SCAN_MAX_AGE);
                String scanListSummary = createScanlistSummary(active);

                // With no scan entries there is no report, even for a qualifying fix.
                if (scanListSummary == null)
                    Log.w(TAG, "locationUpdateResult - no active scan entries.");
                else {
                    // Careful here because we're passing in data from our original
                    // context, but if we're still connected I want to have the
                    // current value.
                    SSID ssidAlias = SSID.getCurrentSSID(context);
                    String ssid = null, bssid = null;

                    // Reading the current network makes the report follow whatever Wi-Fi is
                    // connected now.
                    if (ssidAlias != null) {
                        ssid = ssidAlias.getHexSsid();
                        bssid = ssidAlias.getBssid();
                    }

                    // No longer on Wi-Fi: the fix stays in preferences but no report is sent.
                    if (ssid == null || bssid == null) {
                        Log.w(TAG, "locationUpdateResult - got result but we no " +
                            "longer appear connected to wifi.  Abandoning report.");
                    } else {
                        String locationSsid = data.getString(EXTRA_SSID);
                        String locationBssid = data.getString(EXTRA_BSSID);

                        // Both branches report the currently connected network, since the first
                        // runs only when the two match; they differ only in what is logged.
                        if (locationSsid.equals(ssid) && locationBssid.equals(bssid)) {
                            scheduleLocationReportJob(context, locationSsid, locationBssid,
                                lat, lon, alt, acc, timestamp, scanListSummary);
                            Log.i(TAG, "locationUpdateResult - sending report.");
                        } else {
                            scheduleLocationReportJob(context, ssid, bssid, lat, lon, alt, acc,
                                timestamp, scanListSummary);
                            Log.w(TAG, "locationUpdateResult - sending report, but we " +
                                "seem to be connected to different wifi now: " + ssidAlias.fullString());
                        }
                    }
                }
            }
            Log.d(TAG, "locationUpdateResult - success");
        } catch (Exception e) {
            // Failures here are only logged, so the update job still completes with success.
            Log.e(TAG, "locationUpdateResult - failed: " + e.toString());
        }
    }

    // Jobs that perform the scheduled work
    //

    private ListenableFuture<Result> locationReport(final SettableFuture<Result> result) {
        // Runs the send on its own JobThread, as locationUpdate does, and completes the future
        // from there.
        final Context context = getApplicationContext();
        final Data input = getInputData();
        final String tag = input.getString(INPUT_TAG);

        try {
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "locationReport - start");

                    Result jobResult = Result.success();

                    try {
                        // Get parameters from the original request.
                        String ssid = input.getString(EXTRA_SSID);
                        String bssid = input.getString(EXTRA_BSSID);

                        // Missing values read as 0; scheduleLocationReportJob writes all of them.
                        double lat = input.getDouble(EXTRA_LAT, 0.0);
                        double lon = input.getDouble(EXTRA_LON, 0.0);
                        double alt = input.getDouble(EXTRA_ALT, 0.0);
                        float acc = input.getFloat(EXTRA_ACC, 0.0f);


                        long locationTime = input.getLong(EXTRA_TIME, 0L);

                        String scanList = input.getString(EXTRA_SCANLIST);

                        Log.i(TAG, "locationReport - from { " + lat + ", " + lon + ", " + alt + ", " + acc + ", " + locationTime + " } with list: " + scanList + ", ssid: " + ssid + ", bssid: " + bssid);

                        // Send it.
                        Core.Handle handle = Core.createHandle(context);
                        // The handle reference is released even when the send throws.
                        try {
                            handle.get().hotspotLocationUpdate(lat, lon, alt,
                                    acc, scanList,
                                    new SSID(ssid), bssid);
                        } finally {
                            handle.removeRef();
                        }

                        // annotate last report
                        PrefsHelper prefsHelper = new PrefsHelper(context, PREFERENCES);
                        // Recorded only after the send returns normally. A failed send leaves the
                        // previous record in place, so the rate limits and distance check keep
                        // measuring from it.
                        prefsHelper.put(LAST_REPORT_SSID, ssid);
                        prefsHelper.put(LAST_REPORT_BSSID, bssid);

                        prefsHelper.put(LAST_REPORT_LAT, lat);
                        prefsHelper.put(LAST_REPORT_LON, lon);
                        // The send time, not the fix time, starts the 5-minute and 24-hour
                        // windows.
                        prefsHelper.put(LAST_REPORT_TIME, System.currentTimeMillis());

                        Log.d(TAG, "locationReport - success");
                    } catch (Exception e) {
                        Log.e(TAG, "locationReport - error", e);
                        // WorkManager retries a failed send with the same input data.
                        jobResult = Result.retry();
                    } finally {
                        sRunningJobs.remove(tag);
                        result.set(jobResult);
                    }
                }
            };

            // Registered before start, replacing startWork's placeholder.
            JobThread job = new JobThread(r);
            sRunningJobs.put(tag, job);
            job.start();
        } catch (Exception e) {
            // A launch failure is reported as success, so WorkManager does not retry it.
            Log.e(TAG, "locationReport - couldn't launch job.", e);
            sRunningJobs.remove(tag);
            result.set(Result.success());
        }
        return result;
    }



    // handler used by LocationReceiver to complete progress
    //

    /**
     * Handler for messages from LocationReceiver.  Sets the discovered
     * location and, when done, stops the Looper.
     */
    private static class LocationServiceHandler extends Handler {

        /**
         * A weak reference, so a pending message does not keep the worker alive.
         */
        private final WeakReference<LocationService> mLocationService;

        LocationServiceHandler(LocationService instance) {

            mLocationService = new WeakReference<>(instance);
        }

        /**
         * Runs on the job thread's Looper, handling messages in the order they were posted.
         */
        @Override
        public void handleMessage(Message msg) {

            LocationService instance = mLocationService.get();

            // A message with a fix replaces mLocation; one without (scan done, cutoff, stop) keeps
            // the fix already handed over, so after the loop ends locationUpdate sees the latest fix.
            if (msg.obj != null)
                instance.mLocation = (Location)msg.obj;

            // What 1 (both events in, expiry, the 110 s cutoff or onStopped) quits the Looper, so
            // Looper.loop in locationUpdate returns. quit also drops any messages still queued,
            // including a pending cutoff.
            if (msg.what == 1) {
                String which;
                if (instance.mLocation != null) {
                    which = "update received";
                } else {
                    which = "no update received";
                }
                Log.d(TAG, "handleMessage - done with " + which);
                instance.mLooper.quit();
            }  // 0 means we're waiting for a scan as well before quitting.
        }
    }

}
