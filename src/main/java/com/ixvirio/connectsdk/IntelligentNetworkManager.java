/*
 * Runs a set of one-shot WorkManager jobs, all dispatched by input tag through this one worker
 * class, that scan for wifi while the device is on cellular, decide whether to switch the wifi
 * radio on, and pick, add and enable a network. Each job body runs on its own JobThread and takes
 * or tries the single-permit sJobLock, recording its id in sJobTag, so only one job works at a
 * time. Scan jobs A and B alternate, each queuing the other, while wait jobs check back a fixed
 * delay after wifi was turned on, a network was provisioned or a connection was seen. Provisioning
 * records, disable timestamps, the turn-on trigger and cached saved networks live in one
 * preferences file, and the static callbacks near the end clear, blacklist, remove or disable a
 * provisioned network when login, terms, health or QoS checks report back.
 */
package com.ixvirio.connectsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntelligentNetworkManager.java
 *
 * Decides, from scheduled jobs, whether to turn the wifi radio on and which
 * network to provision while on cellular. Networks we provisioned are
 * removed or disabled again when they don't work out. Preferred networks
 * are selected before managed networks in the scan results; within a
 * category, the higher rssi is selected over a lower one.
 */
public class IntelligentNetworkManager extends ListenableWorker {

    private static final String TAG = "IntelligentNetworkManager";

    // Key of the job tag in the work input data
    private static final String INPUT_TAG = "tag";

    /**
     * Id 0 and this tag stand for no job: sJobTag holds NULL_JOB_ID while the lock is free,
     * jobTagToId maps unknown tags to it, and jobIdToTag maps unknown ids to this tag.
     */
    private static final String NULL_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.null-job";
    private static final int NULL_JOB_ID = 0x000;
    /**
     * Each job tag is at once its WorkManager unique work name, its work tag and the value stored
     * under INPUT_TAG; the paired int id is what sJobTag records, so every tag needs a distinct id
     * and an entry in both jobTagToId and jobIdToTag.
     */
    private static final String PRIME_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.prime-job";
    private static final int PRIME_JOB_ID = 0x001;

    // Scanning jobs a and b
    private static final String SCANNING_A_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job";
    private static final int SCANNING_A_JOB_ID = 0x002;
    private static final String SCANNING_B_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-b-job";
    private static final int SCANNING_B_JOB_ID = 0x003;

    /**
     * The scan prime job restarts the scan cycle after priming, after a stopped job or a lock
     * clash, and from onWifiWait; a running job A or B cancels it and it cancels them, so one scan
     * name stays queued.
     */
    private static final String SCANNING_PRIME_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-prime-job";
    private static final int SCANNING_PRIME_JOB_ID = 0x4;

    // Scanning job delays, in seconds
    private static final int SCANNING_JOB_BASE = 60;
    private static final int SCANNING_JOB_WINDOW_DELTA = 10;
    /**
     * Delay in seconds for restarting the cycle after priming, a stopped job or a lock clash,
     * against the 60 seconds of the normal A and B rotation.
     */
    private static final int SCANNING_FUTURE_JOB_BASE = 260;

    private static final String PASSIVE_NETWORK_EVALUATION_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.passive-network-evaluation-job";
    private static final int PASSIVE_NETWORK_EVALUATION_JOB_ID = 0x5;

    private static final String PROVISION_WAIT_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.provision-wait-job";
    private static final int PROVISION_WAIT_JOB_ID = 0x6;

    private static final String WIFI_ENABLED_WAIT_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.wifi-enabled-wait-job";
    private static final int WIFI_ENABLED_WAIT_JOB_ID = 0x7;

    private static final String ONWIFI_WAIT_JOB_TAG =
            "com.ixvirio.connectsdk.intelligentnetworkmanager.onwifi-wait-job";
    private static final int ONWIFI_WAIT_JOB_ID = 0x8;

    /**
     * Milliseconds in a minute; policy periods given in minutes are multiplied by this, so the
     * default 180-minute user backoff becomes 10,800,000 ms.
     */
    private static final int ONE_MINUTE = 60 * 1000;

    /**
     * Every key below lives in this one preferences file, shared by the jobs and by the static
     * callbacks, so state carries over between separate job runs.
     */
    private static final String PREFERENCES = "intelligentnetworkmanager-prefs";
    private static final String RADIO_CONTROL_ENABLED = "radio-control-enabled";
    private static final String WIFI_ENABLED_BY_US = "wifi-enabled-by-us";
    /**
     * Sets of hex SSIDs of saved open and secure networks plus the time they were read, cached so
     * evaluateRadioOff can still match scan entries when the system returns no configured
     * networks.
     */
    private static final String SAVED_OPEN_NETWORKS = "saved-open-networks";
    private static final String SAVED_SECURE_NETWORKS = "saved-secure-networks";
    private static final String SAVED_NETWORKS_TS = "saved-networks-ts";
    /**
     * User slider stored by setConnectivityPreference in the range 0 to 1; chooseBearer multiplies
     * the mobile score by twice this value.
     */
    private static final String CONNECTIVITY_PREFERENCE = "abc-connectivity-preference";

    /**
     * The two results chooseBearer can return; typeName turns them into log text.
     */
    private static final int TYPE_WIFI = 0;
    private static final int TYPE_MOBILE = 1;

    /**
     * Record of the network enabled by evaluateRadioOn or termsAccept: its hex SSID, its security,
     * and whether this code added the configuration, which decides later between removing it and
     * only disabling it.
     */
    private static final String PROVISIONED_SSID = "provisioned-ssid";
    private static final String PROVISIONED_SECURE = "provisioned-secure";
    private static final String PROVISIONED_ADDED = "provisioned-added";

    // Network that asked for terms & conditions
    private static final String TC_SSID = "tc-ssid";
    private static final String TC_BSSID = "tc-bssid";
    private static final String TC_MSG = "tc-msg";
    private static final String TC_URL = "tc-url";

    /**
     * Epoch ms when wifi was last seen on by evaluateRadioOn or turned on by evaluateRadioOff;
     * evaluateRadioOff switches wifi on again once WIFI_OFF_PERIOD has passed since this time.
     */
    private static final String LAST_WIFI_ENABLED = "last-wifi-enabled";
    /**
     * Epoch ms of the last wifi disable put down to the user or to this code; 0 means none, and
     * each starts its own backoff in evaluateRadioOff.
     */
    private static final String LAST_USER_WIFI_DISABLE = "last-user-wifi-disable";
    private static final String LAST_APP_WIFI_DISABLE = "last-app-wifi-disable";
    private static final long USER_WIFI_DISABLE_NONE = 0L;
    private static final long APP_WIFI_DISABLE_NONE = 0L;

    /**
     * Policy switch; a value of 0 turns radio control off whatever the stored user setting is, and
     * also blocks setRadioControlEnabled from changing that setting.
     */
    private static final String RADIO_CONTROL_ENABLE_DISABLE = "radio-control-enable-disable";
    /**
     * Policy backoffs in minutes after a user disable and after a disable by this code, defaulting
     * to 180 and 20 in evaluateRadioOff.
     */
    private static final String RADIO_CONTROL_USER_DISABLED_BACKOFF = "radio-control-user-disabled-backoff";

    private static final String RADIO_CONTROL_APP_DISABLED_BACKOFF = "radio-control-app-disabled-backoff";
    /**
     * Policy value in ms used by getMinScanEntryAge when no hysteresis block applies, defaulting
     * to ONE_MINUTE.
     */
    private static final String MIN_SCAN_ENTRY_AGE = "min-scan-entry-age";

    private static final String INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT =
            "intelligent-network-selection-mode-default";
    /**
     * Policy pad added to the mobile rank in chooseBearer, default 0.05, so wifi must beat the
     * weighted mobile score by more than this margin.
     */
    private static final String CURRENT_CONN_PAD = "current-conn-pad";
    /**
     * Policy minutes after which the cached saved network list is stale enough for
     * evaluateRadioOff to briefly toggle wifi to reread it, default 60.
     */
    private static final String SAVED_NETWORKS_PERIOD = "saved-networks-period";
    /**
     * Policy minutes wifi may stay off before evaluateRadioOff turns it on for power reasons,
     * default 120.
     */
    private static final String WIFI_OFF_PERIOD = "wifi-off-period";
    // Handy references do not store in shared prefs
    private static final String NETWORK_SELECTION_MODE_DEFAULT = "abc-prefer-wifi";
    /**
     * Fallback connectivity preference when the policy has no value under the selected mode key.
     */
    private static final double NETWORK_SELECTION_MODE_VALUE_DEFAULT = 0.25;
    /**
     * Inclusive bounds checked by setConnectivityPreference; both 0.0 and 1.0 are accepted.
     */
    private static final double CONNECTIVITY_PREFERENCE_MIN = 0.0;
    private static final double CONNECTIVITY_PREFERENCE_MAX = 1.0;

    /**
     * Reason code for the last time evaluateRadioOff turned wifi on; wifiConnected reports it when
     * the device connects and then removes it.
     */
    private static final String WIFI_TRIGGER = "wifi-trigger";

    /**
     * True once any worker instance has been constructed in this process; the flag is static and
     * nothing shown sets it back to false.
     */
    static boolean aliveHint() {
        return sStartedOnce;
    }

    /**
     * Enqueues the prime job with no delay; with KEEP, a call while one is pending or running is
     * dropped.
     */
    static void prime(Context context) {
        schedulePrimeJob(context);
    }

    // Only one job does work at a time; sJobTag holds the id of the job
    // owning the lock
    private static Semaphore sJobLock = new Semaphore(1, true);
    /**
     * Holds the id of the job that owns sJobLock, or NULL_JOB_ID. A permit is released only after
     * a successful compareAndSet from the owner's id to NULL_JOB_ID, so of a job's own finally
     * block and onStopped just one gives the permit back.
     */
    private static AtomicInteger sJobTag = new AtomicInteger(NULL_JOB_ID);

    // Threads of the running jobs, keyed by job tag
    private static ConcurrentHashMap<String, JobThread> sRunningJobs =
            new ConcurrentHashMap<String, JobThread>();
    /**
     * Placeholder that startWork puts into sRunningJobs before a job thread exists, so onStopped
     * can tell a job had started even if it stops before its thread is registered; it is never
     * started.
     */
    private static JobThread NO_THREAD = new JobThread();

    private static boolean sStartedOnce = false;

    /**
     * WorkManager builds a fresh instance for each run; every construction sets sStartedOnce and
     * initialises Logger with the given context.
     */
    public IntelligentNetworkManager(Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
        sStartedOnce = true;
        Logger.init(context);
        Log.d(TAG, "IntelligentNetworkManager");
    }

    /**
     * Removes all three provisioned-network keys, so getProvisionedNetwork returns null
     * afterwards.
     */
    private static void clearProvisionedNetwork(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.remove(PROVISIONED_SSID, false);
        prefs.remove(PROVISIONED_SECURE, false);
        prefs.remove(PROVISIONED_ADDED, true);
    }

    /**
     * secure is stored under PROVISIONED_SECURE and read back as the second SSID argument. The
     * three keys form one record.
     */
    private static void setProvisionedNetwork(Context context, String hexSsid,
            boolean secure, boolean added) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(PROVISIONED_SSID, hexSsid, false);
        prefs.put(PROVISIONED_SECURE, secure, false);
        // added is true only when this code created the configuration; provisionWait then removes
        // that configuration rather than merely disabling it.
        prefs.put(PROVISIONED_ADDED, added, true);
    }

    /**
     * Returns null unless all three keys are present, so a partly written record counts as none;
     * otherwise pairs an SSID built from the hex SSID and security flag with the added flag.
     */
    static Pair<SSID, Boolean> getProvisionedNetwork(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        String hexSsid = prefs.get(PROVISIONED_SSID, (String) null);
        if (hexSsid == null || !prefs.contains(PROVISIONED_SECURE)
                || !prefs.contains(PROVISIONED_ADDED)) {
            return null;
        }
        boolean secure = prefs.get(PROVISIONED_SECURE, false);
        boolean added = prefs.get(PROVISIONED_ADDED, true);
        return new Pair(new SSID(hexSsid, secure), added);
    }

    private static void setWifiEnabledByUs(Context context, boolean enabled) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(WIFI_ENABLED_BY_US, enabled);
    }

    /**
     * Read by wifiConnected to decide whether a connection is reported against the stored turn-on
     * trigger.
     */
    static boolean getWifiEnabledByUs(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        return prefs.get(WIFI_ENABLED_BY_US, false);
    }

    /**
     * Stores the terms and conditions network together with the msg and url strings taken from the
     * result bundle; results must not be null.
     */
    private static void setTCNetwork(Context context, String hexSsid,
            String bssid, Bundle results) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(TC_SSID, hexSsid, false);
        prefs.put(TC_BSSID, bssid, false);
        prefs.put(TC_MSG, results.getString("msg"), false);
        prefs.put(TC_URL, results.getString("url"), true);
    }

    /**
     * Called from termsAccept whichever way the user answers, so the stored terms network never
     * outlives the answer.
     */
    private static void clearTCNetwork(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.remove(TC_SSID, false);
        prefs.remove(TC_BSSID, false);
        prefs.remove(TC_MSG, false);
        prefs.remove(TC_URL, true);
    }

    /**
     * Public setter for the time that the WIFI_OFF_PERIOD check in evaluateRadioOff counts from.
     */
    static void setLastWifiEnabled(Context context, long when) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(LAST_WIFI_ENABLED, when);
    }

    /**
     * True only when the scan list has an entry for ssid and that entry is managed; a network not
     * in the scan list counts as unmanaged.
     */
    static boolean isSsidManaged(Context context, Policy policy, SSID ssid) {
        ScanList list = new ScanList(context, policy);
        ScanEntry entry = list.entry(context, ssid);
        return entry != null && entry.isManaged();
    }

    /**
     * Returns rssi, managed flag and hotspot flag as comma-separated integers; an entry with rssi
     * -62, managed flag 1 and isHotspot false gives -62,1,0. Returns null when the network has no
     * scan list entry or any step throws.
     */
    static String buildWifiInfoString(Context context, Policy policy,
            String hexssid, String bssid, boolean isHotspot) {
        String result = null;
        try {
            ScanList list = new ScanList(context, policy);
            SSID ssid = new SSID(hexssid, bssid);
            ScanEntry entry = list.entry(context, ssid);
            if (entry != null) {
                result = String.format(Locale.US, "%d,%d,%d",
                        entry.rssi, entry.getManagedFlag(), isHotspot?1:0);
            } else {
                Log.w(TAG, "buildWifiInfoString - entry not found for "
                        + hexssid + ", " + bssid);
            }
        } catch (Exception ex) {
            Log.e(TAG, "buildWifiInfoString - error", ex);
        }
        return result;
    }

    /**
     * A policy value of 0 disables radio control outright. Otherwise the stored user setting is
     * used; on the first read it is migrated from LegacySettings, defaulting to true when no
     * legacy value exists, and stored so later reads skip the migration.
     */
    static boolean isRadioControlEnabled(Context context, Policy policy) {
        if (policy.getValueInteger(context, RADIO_CONTROL_ENABLE_DISABLE, 1) == 0) {
            return false;
        }
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        if (!prefs.contains(RADIO_CONTROL_ENABLED)) {
            Boolean result = LegacySettings.isRadioControlEnabled(context);
            if (result == null) {
                result = true;
            }
            prefs.put(RADIO_CONTROL_ENABLED, (boolean) result);
            return result;
        }
        return prefs.get(RADIO_CONTROL_ENABLED, true);
    }

    /**
     * Ignored while the policy switch is off, so the stored user choice is left unchanged.
     */
    static void setRadioControlEnabled(Context context, Policy policy,
            boolean enabled) {
        if (policy.getValueInteger(context, RADIO_CONTROL_ENABLE_DISABLE, 1) == 0) {
            return;
        }
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(RADIO_CONTROL_ENABLED, enabled);
    }

    /**
     * Enable the wifi radio on user request. If that fails, show the wifi
     * settings screen.
     */
    static void enableWifiFromUserAction(Context context) {
        // On success, a still-showing wifi-not-enabled notice with the enable action is replaced
        // by a not-connected status; a false return opens the system wifi settings instead, and
        // exceptions are only logged.
        try {
            AndroidWiFiManager wm = new AndroidWiFiManager(context);
            if (wm.setWifiEnabled(true)) {
                Log.i(TAG, "enableWifiFromUserAction - success");
                NotificationManager nm =
                        NotificationManager.getInstance();
                String text = context.getString(R.string.ds_wifi_not_connected);
                if (nm.checkStatusNotification(
                        context, context.getString(R.string.ds_wifi_not_enabled),
                        R.drawable.ds_status_offline,
                        NotificationManager.NOTICE_ACTION_ENABLE_WIFI)) {
                    Policy policy = com.ixvirio.connectsdk.Connect.getPolicy(context);
                    nm.postStatusNotification(context, policy, text,
                            R.drawable.ds_status_offline,
                            NotificationManager.NOTICE_ACTION_NOTHING);
                }
            } else {
                Log.w(TAG, "enableWifiFromUserAction - failed, directing " +
                        "user to settings screen");
                // Show the wifi settings page.
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            Log.e(TAG, "enableWifiFromUserAction - error", ex);
        }
    }

    /**
     * Runs the prime job on its own JobThread using tryAcquire rather than acquire, so a prime
     * that meets any running job gives up with success instead of waiting. With no wifi connection
     * it queues the scan prime job 260 s out; with a connection while the state is still
     * OnCellular it forces the OnWiFi transition.
     */
    private ListenableFuture<ListenableWorker.Result> prime(
            final SettableFuture<ListenableWorker.Result> future) {

        final Context context = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "prime - wait");

                    boolean retry = false;

                    try {
                        // Returning here still runs the outer finally, which drops the
                        // sRunningJobs entry and completes the future with success.
                        if (sJobLock.tryAcquire() == false) {
                            Log.d(TAG, "prime - Another job appears to be "
                                    + "running. Abandoning: " + tag);
                            return;
                        }

                        try {
                            sJobTag.set(jobTagToId(tag));
                            Log.d(TAG, "prime - start");

                            SSID ssid = SSID.getCurrentSSID(context);
                            if (ssid == null) {
                                Log.i(TAG, "prime - scheduling a future scan");
                                scheduleScanningJob(context,
                                        SCANNING_PRIME_JOB_TAG,
                                        SCANNING_FUTURE_JOB_BASE);
                            } else {
                                // We may be in the middle of transitioning to OnWiFi
                                if (Connect.State.ONCELLULAR == Connect.getCurrentState(context)) {
                                    Log.w(TAG, "prime - appear stuck in OnCellular, wifi is up so force transition");
                                    Connect.signalOnWiFi(context);
                                } else {
                                    Log.i(TAG, "prime - perhaps we got primed right before transitioning to OnWiFi, taking no action");
                                }
                            }
                            Log.d(TAG, "prime - success");
                        } catch (Exception ex) {
                            Log.e(TAG, "prime - failed: " + ex.toString());
                            retry = true;
                        } finally {
                            // Releases only while sJobTag still holds this job's id; if onStopped
                            // already took the lock back, the compareAndSet fails and the permit
                            // is not released a second time.
                            if (sJobTag.compareAndSet(jobTagToId(tag),
                                        NULL_JOB_ID)) {
                                sJobLock.release();
                            }
                        }
                    } finally {
                        sRunningJobs.remove(tag);
                        // An exception inside the locked section asks WorkManager to retry; every
                        // other path, abandonment included, reports success.
                        future.set(retry
                                ? ListenableWorker.Result.retry()
                                : ListenableWorker.Result.success());
                    }
                }
            });

            // Replaces the NO_THREAD placeholder that startWork stored under this tag, so
            // onStopped can mark and dump the real thread.
            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "prime - couldn't launch job", ex);
            sRunningJobs.remove(tag);
            // A launch failure completes the future at once with success and queues no follow-up
            // job.
            future.set(ListenableWorker.Result.success());
        }

        return future;
    }

    /**
     * Runs a while after a network was provisioned and enabled. Unless we're
     * connected to that network, remove it (if we added it) or disable it.
     */
    private ListenableFuture<ListenableWorker.Result> provisionWait(
            final SettableFuture<ListenableWorker.Result> future) {

        final Context context = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "provisionWait - wait");
                    try {
                        // Blocks until the running job finishes, unlike prime and startScan, so
                        // this wait job always gets its turn; an interruption completes with retry
                        // without touching sJobTag, since the lock was never taken.
                        sJobLock.acquire();
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "provionWait - interrupted while "
                                + "acquiring lock.");
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.retry());
                        return;
                    }

                    try {
                        try {
                            sJobTag.set(jobTagToId(tag));
                            Log.d(TAG, "provisionWait - start");

                            try {
                                // Cancels the queued scan prime job; a failure here is only logged
                                // and does not stop the job.
                                WorkManager.getInstance()
                                        .cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
                            } catch (Throwable t) {
                                Log.e(TAG, "provisionWait - couldn't cancel scan prime job: " + t.toString());
                            }

                            // Are we connected?
                            SSID current = SSID.getCurrentSSID(context);

                            Pair<SSID, Boolean> provisionedNetwork =
                                    getProvisionedNetwork(context);
                            // With no record there is nothing to undo; scan job A is queued only
                            // when no wifi is connected. The return still runs both finally
                            // blocks, which release the lock and complete the future.
                            if (provisionedNetwork == null) {
                                Log.w(TAG, "provisionWait - no provisioned network set.  Something is wrong.  Just abandon this job.");
                                if (current == null) {
                                    scheduleScanningJob(context, SCANNING_A_JOB_TAG);
                                }
                                return;
                            }
                            SSID ssid = provisionedNetwork.first;
                            boolean added = provisionedNetwork.second;

                            // -1 stands for a configuration that can no longer be found; removing
                            // and disabling are then skipped, but the record is still cleared
                            // below.
                            int network = -1;

                            WifiConfiguration config = findWifiConfiguration(context, ssid);
                            if (config != null) {
                                network = config.networkId;
                            }

                            // When connected anywhere, an OnWiFi wait job is queued to settle the
                            // state. Being on the target returns before cleanup, keeping both
                            // record and configuration; being on another network falls through to
                            // remove or disable the target.
                            if (current != null) {
                                scheduleOnWifiWaitJob(context);
                                if (current.compareTo(ssid, SSID.MODE_NETWORK)) {
                                    Log.w(TAG, "provisionWait - wait timer expired but we're connected to the target ssid: " + current.fullString() + ". Hopefully this is just a race condition with OnWiFi.");
                                    return;
                                } else {
                                    Log.i(TAG, "provisionWait - wait timer expired and we're connected to " + current.fullString() + " instead of the target ssid: " + ssid.fullString() + ".  Hopefully this is just a race condition with OnWiFi.");
                                }
                            } else {
                                Log.i(TAG, "provisionWait - never connected to target ssid (or likely anything for that matter).");
                                // Never connected: queue scan job A, then undo the provisioning
                                // below.
                                scheduleScanningJob(context, SCANNING_A_JOB_TAG);
                            }
                            if (network != -1) {
                                // A configuration this code added is removed; one that already
                                // existed before provisioning is only disabled, so a network saved
                                // elsewhere keeps its entry.
                                if (added) {
                                    if (removeNetwork(context, network)) {
                                        Log.i(TAG, "provisionWait - removed "
                                                + "network " + network + " for "
                                                + ssid.fullString());
                                    } else {
                                        Log.w(TAG, "provisionWait - unable to "
                                                + "remove network " + network
                                                + " for " + ssid.fullString());
                                    }
                                } else {
                                    if (disableNetwork(context, network)) {
                                        Log.i(TAG, "provisionWait - disabled "
                                                + "network " + network + " for "
                                                + ssid.fullString());
                                    } else {
                                        Log.w(TAG, "provisionWait - unable to "
                                                + "disable network " + network
                                                + " for " + ssid.fullString());
                                    }
                                }
                            }
                            // Runs even when removing or disabling failed, so no later job or
                            // callback sees this record or the inserted mark.
                            clearProvisionedNetwork(context);
                            ScanList scanList = new ScanList(context, Connect.getPolicy(context));
                            scanList.clearInserted(context);
                            Log.d(TAG, "provisionWait - success");
                        } catch (Exception ex) {
                            Log.e(TAG, "provisionWait - error: "
                                    + ex.toString());
                            // Any failure in the body still queues scan job A, keeping the cycle
                            // going.
                            scheduleScanningJob(context, SCANNING_A_JOB_TAG);
                        } finally {
                            if (sJobTag.compareAndSet(jobTagToId(tag),
                                        NULL_JOB_ID)) {
                                sJobLock.release();
                            }
                        }
                    } finally {
                        sRunningJobs.remove(tag);
                        // Always success here; retry is used only for an interruption while
                        // waiting for the lock.
                        future.set(ListenableWorker.Result.success());
                    }
                }
            });

            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "provisionWait - error", ex);
            sRunningJobs.remove(tag);
            future.set(ListenableWorker.Result.success());
        }

        return future;
    }

    /**
     * Runs a while after we enabled wifi. If we never got connected to
     * anything, turn wifi back off.
     */
    private ListenableFuture<ListenableWorker.Result> wifiEnabledWait(
            final SettableFuture<ListenableWorker.Result> future) {

        final Context context = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "wifiEnabledWait - wait");
                    try {
                        // Same blocking acquire as provisionWait, so this check waits behind a
                        // running scan or evaluation rather than being dropped.
                        sJobLock.acquire();
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "wifiEnabledWait - interrupted while "
                                + "acquiring lock.");
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.retry());
                        return;
                    }

                    try {
                        sJobTag.set(jobTagToId(tag));
                        Log.d(TAG, "wifiEnabledWait - start");

                        try {
                            WorkManager.getInstance().cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
                        } catch (Throwable t) {
                            Log.e(TAG, "wifiEnabledWait - couldn't cancel scan prime job: " + t.toString());
                        }

                        // Are we connected?
                        SSID ssid = SSID.getCurrentSSID(context);
                        // Connected to something: wifi is left on and an OnWiFi wait job is queued
                        // to confirm the state change.
                        if (ssid != null) {
                            Log.w(TAG, "wifiEnabledWait - wait timer expired but we're connected to the target ssid: " + ssid.fullString() + ". Hopefully this is just a race condition with OnWiFi.");
                            scheduleOnWifiWaitJob(context);
                        } else {
                            Log.i(TAG, "wifiEnabledWait - never connected to anything.");
                            // We turned wifi on, so turn it back off
                            PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
                            AndroidWiFiManager wm = new AndroidWiFiManager(context);
                            // Setting the app disable time to now starts the app backoff, default
                            // 20 minutes, in evaluateRadioOff, and resetting the user time to none
                            // keeps the next radio-off evaluation from treating this as a user
                            // disable.
                            if (wm.setWifiEnabled(false)) {
                                setWifiEnabledByUs(context, false);
                                prefs.put(WIFI_TRIGGER, null);
                                prefs.put(LAST_APP_WIFI_DISABLE, System.currentTimeMillis(), false);
                                prefs.put(LAST_USER_WIFI_DISABLE, USER_WIFI_DISABLE_NONE, true);
                            } else {
                                Log.w(TAG, "wifiEnabledWait - unable "
                                        + "to turn off wifi");
                            }
                        }
                        Log.d(TAG, "wifiEnabledWait - success");
                    } catch (Exception ex) {
                        Log.e(TAG, "wifiEnabledWait - error: " + ex.toString());
                        scheduleScanningJob(context, SCANNING_A_JOB_TAG);
                    } finally {
                        // Here the release, the sRunningJobs removal and the completion all share
                        // one finally block, so they run on every path after the lock was taken.
                        if (sJobTag.compareAndSet(jobTagToId(tag),
                                    NULL_JOB_ID)) {
                            sJobLock.release();
                        }
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.success());
                    }
                }
            });

            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "wifiEnabledWait - error", ex);
            scheduleScanningJob(context, SCANNING_A_JOB_TAG);
            sRunningJobs.remove(tag);
            future.set(ListenableWorker.Result.success());
        }

        return future;
    }

    /**
     * Runs a while after we saw a wifi connection. If we're still in
     * OnCellular, force the transition or make sure a scan job is scheduled.
     */
    private ListenableFuture<ListenableWorker.Result> onWifiWait(
            final SettableFuture<ListenableWorker.Result> future) {

        final Context context = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "onWifiWait - wait");
                    try {
                        sJobLock.acquire();
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "onWifiWait - interrupted while "
                                + "acquiring lock.");
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.retry());
                        return;
                    }

                    try {
                        sJobTag.set(jobTagToId(tag));
                        Log.d(TAG, "onWifiWait - start");

                        try {
                            WorkManager.getInstance().cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
                        } catch (Throwable t) {
                            Log.e(TAG, "passiveNetworkEvaluation - couldn't cancel scan prime job: " + t.toString());
                        }

                        // Only OnCellular needs action: with no wifi connection the scan prime job
                        // is queued with the normal 60 s delay, and with a connection the missed
                        // OnWiFi transition is forced. Any other state is logged and left alone.
                        Connect.State state = Connect.getCurrentState(context);
                        switch (state) {
                            case ONCELLULAR:
                            {
                                // Are we connected?  if not, trigger a scan
                                SSID ssid = SSID.getCurrentSSID(context);
                                if (ssid == null) {
                                    Log.i(TAG, "onWifiWait - Not connected to anything.  Ensure we have a scan job");
                                    scheduleScanningJob(context, SCANNING_PRIME_JOB_TAG);
                                } else {
                                    Log.e(TAG, "onWifiWait - never transitioned.  Why?");
                                    Connect.signalOnWiFi(context);
                                }
                            }
                            break;
                            default:
                            {
                                Log.e(TAG, "onWifiWait - in an unexpected state: " + state + ".  Taking no action.");
                            }
                            break;
                        }

                        Log.d(TAG, "onWifiWait - success");
                    } catch (Exception ex) {
                        Log.e(TAG, "onWifiWait - error: " + ex.toString());
                        scheduleScanningJob(context, SCANNING_A_JOB_TAG);
                    } finally {
                        if (sJobTag.compareAndSet(jobTagToId(tag),
                                    NULL_JOB_ID)) {
                            sJobLock.release();
                        }
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.success());
                    }
                }
            });

            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "onWifiWait - error", ex);
            scheduleScanningJob(context, SCANNING_A_JOB_TAG);
            sRunningJobs.remove(tag);
            future.set(ListenableWorker.Result.success());
        }

        return future;
    }

    /**
     * Logs one comma-separated line per result: timestamp, SSID, BSSID, capabilities, level and
     * frequency, plus centre frequencies, channel width, venue and operator names on API 23 and
     * later where those fields exist. A null or empty list logs only the heading.
     */
    private static void dumpScanResults(List<ScanResult> results) {
        StringBuilder sb = new StringBuilder();
        sb.append("Scan results:\n");
        if (results != null && !results.isEmpty()) {
            for (ScanResult srs : results) {
                sb.append(srs.timestamp);
                sb.append(',');
                sb.append(srs.SSID);
                sb.append(',');
                sb.append(srs.BSSID);
                sb.append(',');
                sb.append(srs.capabilities);
                sb.append(',');
                sb.append(srs.level);
                sb.append(',');
                sb.append(srs.frequency);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sb.append(',');
                    sb.append(srs.centerFreq0);
                    sb.append(',');
                    sb.append(srs.centerFreq1);
                    sb.append(',');
                    sb.append(srs.channelWidth);
                    sb.append(',');
                    sb.append(srs.venueName);
                    sb.append(',');
                    sb.append(srs.operatorFriendlyName);
                }
                sb.append('\n');
            }
        }
        Log.d(TAG, "dumpScanResults - " + sb.toString());
    }

    /**
     * Feeds the system scan results into the scan list. With checkFresh set,
     * old scan results are ignored. Returns true if the scan list was updated.
     */
    private boolean updateScanData(Context context, boolean checkFresh) {
        // Returns true only when the results were non-empty and handed to ScanList.update. With
        // checkFresh true, results that ScanList.isScanListOld judges old are skipped and false is
        // returned, which makes startScan request a new scan; handleScanResults passes false right
        // after a results broadcast. Any exception also yields false.
        try {
            WifiManager wm = (WifiManager)
                    context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            List<ScanResult> results = wm.getScanResults();
            if (results != null && !results.isEmpty()) {
                dumpScanResults(results);
                if (!checkFresh || !ScanList.isScanListOld(results)) {
                    Policy policy = Connect.getPolicy(context);
                    ScanList sl = new ScanList(context, policy);
                    long latest = sl.update(context, policy, results);
                    Log.d(TAG, "updateScanData - updated scan list, with " +
                            "most recent timestamp of " + latest + " which " +
                            "is " + ((System.currentTimeMillis() - (latest / 1000L)) / 1000L) +
                            " seconds ago.");
                    return true;
                }
            } else {
                Log.d(TAG, "updateScanData - empty scan list, nothing to do");
            }
        } catch (Exception ex) {
            Log.e(TAG, "updateScanData - unable to update", ex);
        }
        return false;
    }

    // Finishes a scan job once its scan results arrived; the job still holds the lock
    private void handleScanResults(String tag, SettableFuture<ListenableWorker.Result> future) {

        // Continues a scan job that startScan left holding the lock with its future unset; the
        // work moves to a new JobThread because a receiver registered without a handler is called
        // on the main thread.
        final Context context = getApplicationContext();

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "handleScanResults - start");

                        // Results that reach the scan list feed a full evaluation under the scan
                        // job's tag; none restart the rotation with the other scan job.
                        if (updateScanData(context, false)) {
                            _passiveNetworkEvaluation(context, tag);
                        } else {
                            Log.i(TAG, "handleScanResults - no scan "
                                    + "results found, skipping rest of flow");
                            // Pick different job at same rate
                            scheduleScanningJob(
                                    context,
                                    SCANNING_A_JOB_TAG.equals(tag)
                                            ? SCANNING_B_JOB_TAG
                                            : SCANNING_A_JOB_TAG);
                        }
                        Log.d(TAG, "handleScanResults - success");
                    } catch (Exception ex) {
                        Log.e(TAG, "handleScanResults - error", ex);
                        // Pick different job at same rate
                        scheduleScanningJob(
                                context,
                                SCANNING_A_JOB_TAG.equals(tag)
                                        ? SCANNING_B_JOB_TAG
                                        : SCANNING_A_JOB_TAG);
                    } finally {
                        // The scan job's id set in startScan is still in sJobTag unless onStopped
                        // already took the lock back, so this is where that scan job's permit is
                        // returned.
                        if (sJobTag.compareAndSet(jobTagToId(tag),
                                    NULL_JOB_ID)) {
                            sJobLock.release();
                        }
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.success());
                    }
                }
            });

            // Stores this thread under the scan tag in place of the startScan thread, so onStopped
            // can mark and dump it.
            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            // If the thread cannot be created or started, the same cleanup runs inline so the
            // lock, the sRunningJobs entry and the future are not left waiting.
            Log.e(TAG, "handleScanResults - error", ex);
            try {
                scheduleScanningJob(
                        context,
                        SCANNING_A_JOB_TAG.equals(tag)
                                ? SCANNING_B_JOB_TAG
                                : SCANNING_A_JOB_TAG);
            } finally {
                if (sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID)) {
                    sJobLock.release();
                }
                sRunningJobs.remove(tag);
                future.set(ListenableWorker.Result.success());
            }
        }
    }

    /**
     * Waits for one scan results broadcast for the scan job named by mTag, passes that job's tag
     * and future to handleScanResults, then unregisters itself and clears the worker's
     * mScanReceiver field.
     */
    private class ScanReceiver extends BroadcastReceiver {
        private String mTag;
        private SettableFuture<ListenableWorker.Result> mResult;

        public ScanReceiver(String tag, SettableFuture<ListenableWorker.Result> result) {
            mTag = tag;
            mResult = result;
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only SCAN_RESULTS_AVAILABLE_ACTION is registered, so the default branch does
            // nothing.
            switch (intent.getAction()) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                {
                    handleScanResults(mTag, mResult);

                    if (mScanReceiver != null) {
                        mScanReceiver.unregister(context);
                        mScanReceiver = null;
                    }
                }
                break;
                default:
                    break;
            }
        }
        String getOwner() {
            return mTag;
        }
        void register(Context context) {
            // Register for scan results
            IntentFilter intf = new IntentFilter();
            intf.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(this, intf);
        }
        void unregister(Context context) {
            context.unregisterReceiver(this);
        }
    }
    /**
     * At most one receiver per worker instance: startScan refuses to create a second while this is
     * set, and onStopped unregisters it when a scan job is stopped.
     */
    private ScanReceiver mScanReceiver;

    /**
     * Runs scan jobs A, B and scan prime. On its JobThread it checks the state and the lock,
     * cancels the other scan names, then either evaluates recent system results directly or
     * registers a ScanReceiver and requests a scan, in which case the job completes later from
     * handleScanResults. Every path that makes no request ends in the finally block by queuing the
     * other scan job and releasing the lock.
     */
    private ListenableFuture<ListenableWorker.Result> startScan(
            final SettableFuture<ListenableWorker.Result> future) {

        final Context context = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "startScan - wait");

                    // Scanning only applies on cellular; in any other state the job ends with
                    // success without taking the lock and without queuing a follow-up.
                    if (com.ixvirio.connectsdk.Connect.getCurrentState(context) != Connect.State.ONCELLULAR) {
                        Log.w(TAG, "startScan - no longer in onCellular state, abandon scan job " + tag);
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.success());
                        return;
                    }

                    // Lock busy: if another scan job holds it, this one just ends and leaves the
                    // rotation to it; a scan prime job queues job B 260 s out; any other scan job
                    // queues a scan prime 260 s out. While the holder is between jobs sJobTag may
                    // read NULL_JOB_ID, whose tag is NULL_JOB_TAG, so that case takes the last two
                    // branches.
                    if (sJobLock.tryAcquire() == false) {
                        try {
                            String existing = jobIdToTag(sJobTag.get());
                            if (SCANNING_A_JOB_TAG.equals(existing)
                                    || SCANNING_B_JOB_TAG.equals(existing)
                                    || SCANNING_PRIME_JOB_TAG.equals(existing)) {
                                Log.d(TAG, "startScan - another scan job is running.  Abandonning " + tag);
                            } else if (SCANNING_PRIME_JOB_TAG.equals(tag)) {
                                Log.d(TAG, "startScan - another job is running and we are a scan prime job.  Abandon this job.");
                                scheduleScanningJob(context, SCANNING_B_JOB_TAG, SCANNING_FUTURE_JOB_BASE);
                            } else {
                                Log.d(TAG, "startScan - some other job is running.  Schedule a future scan to be safe.");
                                scheduleScanningJob(context, SCANNING_PRIME_JOB_TAG, SCANNING_FUTURE_JOB_BASE);
                            }
                        } finally {
                            sRunningJobs.remove(tag);
                            future.set(ListenableWorker.Result.success());
                        }
                        return;
                    }

                    // Cleared once a scan was requested; the scan receiver
                    // then finishes the job
                    boolean retry = true;
                    try {
                        sJobTag.set(jobTagToId(tag));
                        Log.d(TAG, "startScan - start");

                        // Cancel the other scan jobs in case there's a race
                        // condition
                        try {
                            WorkManager wtm = WorkManager.getInstance();
                            switch (tag) {
                                case SCANNING_PRIME_JOB_TAG:
                                {
                                    wtm.cancelUniqueWork(SCANNING_A_JOB_TAG);
                                    wtm.cancelUniqueWork(SCANNING_B_JOB_TAG);
                                }
                                break;
                                case SCANNING_A_JOB_TAG:
                                {
                                    wtm.cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
                                    wtm.cancelUniqueWork(SCANNING_B_JOB_TAG);
                                }
                                break;
                                case SCANNING_B_JOB_TAG:
                                {
                                    wtm.cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
                                    wtm.cancelUniqueWork(SCANNING_A_JOB_TAG);
                                }
                                break;
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "startScan - couldn't cancel job: " + t.toString());
                        }

                        // Double check we're still on cellular
                        if (SSID.getCurrentSSID(context) != null) {
                            Log.w(TAG, "startScan - we may be on wifi, skip current scan request");
                            NetworkService.prime(context);
                        } else if (!com.ixvirio.connectsdk.Connect.haveScanPermission(context)) {
                            // don't do scans without location permission
                            Log.w(TAG, "startScan - no location permission, aborting scan");
                        } else if (!updateScanData(context, true)) {
                            // No recent scan data, request a scan
                            try {
                                // When scanning is unavailable nothing is registered or requested
                                // and retry stays true, so the job finishes in the finally block.
                                if (ScanRequest.scanAvailable(context)) {
                                    // A second receiver is never created while one is set; the
                                    // existing one and its owner's future stay as they are.
                                    if (mScanReceiver == null) {
                                        mScanReceiver = new ScanReceiver(tag, future);
                                        mScanReceiver.register(context);
                                    } else {
                                        Log.e(TAG, "startScan - attempting to "
                                                + "create a receiver for " + tag
                                                + " but we already have one for "
                                                + mScanReceiver.getOwner());
                                    }
                                    // Once the request is made, the lock stays held and the future
                                    // stays unset. handleScanResults releases and completes them
                                    // when the scan results broadcast arrives; onStopped takes the
                                    // lock back if the job is stopped first.
                                    ScanRequest.makeRequest(context);
                                    retry = false;
                                } else {
                                    Log.i(TAG, "startScan - scanning not available");
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "startScan - error requesting "
                                        + "scan", ex);
                                // An exception after registering unregisters the receiver here,
                                // and the finally block then clears the field because retry is
                                // still true.
                                if (mScanReceiver != null) {
                                    mScanReceiver.unregister(context);
                                }
                            }
                        } else {
                            Log.i(TAG, "startScan - found recent scanlist, "
                                    + "skip scan request");
                            // Recent results need no scan request; evaluation runs now under the
                            // lock, and retry still true makes the finally block queue the other
                            // scan job and release. Most evaluation paths queue that same job
                            // first, and KEEP turns the second enqueue into a no-op.
                            _passiveNetworkEvaluation(context, tag);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "startScan - Exception requesting a "
                                + "scan: " + ex.toString());
                    } finally {
                        // if request made (or tried), then get back to us
                        // through a different flow
                        if (retry) {
                            try {
                                // Pick different job at same rate
                                scheduleScanningJob(
                                        context,
                                        SCANNING_A_JOB_TAG.equals(tag)
                                                ? SCANNING_B_JOB_TAG
                                                : SCANNING_A_JOB_TAG);
                            } catch (Exception ex) {
                                Log.e(TAG, "startScan - Exception requesting a "
                                        + "scan: " + ex.toString());
                            }
                        }
                        // retry false means a scan request is outstanding: the lock, the
                        // sRunningJobs entry and the future are left for handleScanResults or
                        // onStopped to finish.
                        if (retry) {
                            if (mScanReceiver != null) {
                                mScanReceiver = null;
                            }
                            if (sJobTag.compareAndSet(jobTagToId(tag),
                                        NULL_JOB_ID)) {
                                sJobLock.release();
                            }
                            sRunningJobs.remove(tag);
                            future.set(ListenableWorker.Result.success());
                        }
                    }
                }
            });

            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "startScan - error", ex);
            sRunningJobs.remove(tag);
            future.set(ListenableWorker.Result.success());
        }

        return future;
    }

    /**
     * Runs with the lock held and wifi on but not connected. It refreshes the not-connected
     * notice, records the time wifi was seen on and caches saved networks, then, unless
     * getCvnDisabled or auto-connect says no, picks the best scan entry and lets chooseBearer
     * decide whether to switch. Choosing wifi provisions the entry when no configuration matches,
     * enables it and queues a provision wait job 60 s out; every other outcome queues the other
     * scan job.
     */
    private void evaluateRadioOn(final Context context,
            final String tag, PrefsHelper prefs,
            final Policy policy, WiFiManager wm, ScanList sl,
            List<ScanEntry> scanList, long msSinceEpoch) {
        NotificationManager nm =
                NotificationManager.getInstance();
        String text = context.getString(
                R.string.ds_wifi_not_connected);
        if (!nm.checkStatusNotification(
                context, text,
                R.drawable.ds_status_offline,
                NotificationManager.NOTICE_ACTION_NOTHING)) {
            nm.postStatusNotification(
                    context, policy, text,
                    R.drawable.ds_status_offline,
                    NotificationManager.NOTICE_ACTION_NOTHING);
        }
        // Keeps the WIFI_OFF_PERIOD clock counting from the last time wifi was seen on, so
        // evaluateRadioOff measures the off time from here.
        prefs.put(LAST_WIFI_ENABLED, msSinceEpoch);

        // Save the list of our saved networks for when the radio is off
        List<WifiConfiguration> networks = wm.getConfiguredNetworks();
        // A null list leaves the earlier cache and its timestamp untouched.
        if (networks != null) {
            Set<String> open = new HashSet<String>();
            Set<String> secure = new HashSet<String>();
            splitSavedNetworks(networks, open, secure);
            prefs.putStringSet(SAVED_OPEN_NETWORKS, open, false);
            prefs.putStringSet(SAVED_SECURE_NETWORKS, secure, false);
            prefs.put(SAVED_NETWORKS_TS, msSinceEpoch, true);
        }

        ScanEntry best = null;

        if (Connect.getCvnDisabled(context, policy)) {
            Log.d(TAG, "evaluateRadioOn - cvn is disabled");
        } else if (!Connect.evaluateAutoConnectEnabled(context, policy)) {
            Log.d(TAG, "evaluateRadioOn - autoconnect is disabled");
        } else {
            // selectBestNetwork also returns null when a usable private network is in range, which
            // lands in the no-candidate branch below.
            best = selectBestNetwork(context, scanList);
        }

        if (best != null) {
            SSID current = best.ssid;
            QoE qoE = new QoE();
            // Example of the decision: mobile QoS 0.8, preference 0.25 and the default pad 0.05
            // give a mobile rank of 0.45, so a wifi rank of 0.6 selects wifi while 0.45 or lower
            // keeps mobile.
            double mobileQos = qoE.runMobileQosChecks(context, policy);
            double wifiQosRank = qoE.qosScore(context, policy, sl, best);
            int bearer = chooseBearer(context, policy, wifiQosRank, mobileQos);
            if (bearer == TYPE_MOBILE) {
                Log.i(TAG, "evaluateRadioOn - mobile bearer selected");
                scheduleScanningJob(
                        context,
                        SCANNING_A_JOB_TAG.equals(tag)
                                ? SCANNING_B_JOB_TAG
                                : SCANNING_A_JOB_TAG);
            } else {
                Log.i(TAG, "evaluateRadioOn - found best network "
                        + current.fullString());
                // Are we already provisioned?
                boolean provisioned = false;
                int network = findNetworkId(context, current);
                if (network == -1) {
                    provisioned = true;
                    network = provisionNetwork(context, current);
                    // -1 from provisionNetwork means no configuration was added; the job then
                    // moves on to the other scan job.
                    if (network == -1) {
                        Log.w(TAG, "evaluateRadioOn - failed to "
                                + "provision " + current.fullString());
                        // Pick different job at same rate
                        scheduleScanningJob(
                                context,
                                SCANNING_A_JOB_TAG.equals(tag)
                                        ? SCANNING_B_JOB_TAG
                                        : SCANNING_A_JOB_TAG);
                        return;
                    }
                }

                if (enableNetwork(context, network)) {
                    Log.i(TAG, "evaluateRadioOn - successfully enabled "
                            + current.fullString());
                    // The record is written before the provision wait job is queued, because that
                    // job reads it to decide what to undo; the inserted mark and the service prime
                    // follow.
                    setProvisionedNetwork(context, current.getHexSsid(),
                            current.secure(), provisioned);
                    sl.markInserted(context, current);
                    NetworkService.prime(context);
                    scheduleProvisionWaitJob(context);
                } else {
                    Log.w(TAG, "evaluateRadioOn - failed to "
                            + "enable " + current.fullString());
                    // Pick different job at same rate
                    scheduleScanningJob(
                            context,
                            SCANNING_A_JOB_TAG.equals(tag)
                                    ? SCANNING_B_JOB_TAG
                                    : SCANNING_A_JOB_TAG);
                }
            }
        } else {
            Log.i(TAG, "evaluateRadioOn - no candidate networks found");
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
        }
    }

    /**
     * Runs with the lock held and wifi off. It shows the enable-wifi notice and clears the
     * enabled-by-us flag and trigger, then stops if the user appears to have just turned wifi off,
     * radio control is off, a backoff runs or airplane mode is on. Otherwise it turns wifi on for
     * one of three reasons: a managed or saved network in range, no cellular signal, or wifi off
     * longer than WIFI_OFF_PERIOD. Every path queues the other scan job; turning wifi on also
     * queues the wifi enabled wait job.
     */
    private void evaluateRadioOff(final Context context,
            final String tag, PrefsHelper prefs,
            final Policy policy, WiFiManager wm, ScanList sl,
            List<ScanEntry> scanList, long msSinceEpoch) {
        String msg = context.getString(R.string.ds_wifi_not_enabled);
        NotificationManager nm =
                NotificationManager.getInstance();
        if (!nm.checkStatusNotification(
                context, msg,
                R.drawable.ds_status_offline,
                NotificationManager.NOTICE_ACTION_ENABLE_WIFI)) {
            nm.postStatusNotification(
                    context, policy, msg,
                    R.drawable.ds_status_offline,
                    NotificationManager.NOTICE_ACTION_ENABLE_WIFI);
        }
        // Wifi is off, so an earlier enabled-by-us flag and trigger no longer describe the current
        // radio state.
        setWifiEnabledByUs(context, false);
        // Remove trigger too for radio control handling
        prefs.remove(WIFI_TRIGGER);

        long lastDisableTimeUser =
                prefs.get(LAST_USER_WIFI_DISABLE,
                        USER_WIFI_DISABLE_NONE);
        long lastDisableTimeApp =
                prefs.get(LAST_APP_WIFI_DISABLE,
                        APP_WIFI_DISABLE_NONE);
        // wifiEnabledWait sets the app time whenever it turns wifi off, and turning wifi on here
        // resets both, so both still at none is read as a user disable. Example: radio control
        // turned wifi on and the user then switched it off, so both are 0, the user time becomes
        // now and the 180-minute user backoff starts.
        if (lastDisableTimeApp == APP_WIFI_DISABLE_NONE &&
                lastDisableTimeUser == USER_WIFI_DISABLE_NONE) {
            // We didn't turn it off, so the user did; start the user cooldown
            prefs.put(LAST_USER_WIFI_DISABLE, msSinceEpoch);
            Log.i(TAG, "evaluateRadioOff - appears that the user "
                    + "disabled wifi recently.");
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
            return;
        }

        if (!isRadioControlEnabled(context, policy)) {
            Log.i(TAG, "evaluateRadioOff - radio control is disabled, "
                    + "bailing out.");
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
            return;
        }

        // Cooldown periods after the user or we turned wifi off
        long period = policy.getValueInteger(context, RADIO_CONTROL_USER_DISABLED_BACKOFF, 180);
        // Backoffs run from the recorded disable times; a time of 0 gives an expiry long past, so
        // only a recorded disable holds this path back. Example: an app disable at time t with the
        // default 20 minutes blocks turning wifi on until t plus 1,200,000 ms.
        period *= ONE_MINUTE;
        long backoffExpiresUser =
                lastDisableTimeUser +
                period;
        period = policy.getValueInteger(context, RADIO_CONTROL_APP_DISABLED_BACKOFF, 20);
        period *= ONE_MINUTE;
        long backoffExpiresApp =
                lastDisableTimeApp +
                period;
        // check for early bail-out
        if (msSinceEpoch < backoffExpiresUser ||
                msSinceEpoch < backoffExpiresApp) {
            Log.i(TAG, "evaluateRadioOff - wifi disable cooldown " +
                    "period, bailing out.");
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
            return;
        }

        // Airplane mode blocks turning wifi on; the next scan job checks again.
        if (Util.isAirplaneMode(context)) {
            Log.i(TAG, "evaluateRadioOff - airplane mode is on");
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
            return;
        }

        // The system may return no configured networks here; the code below then tries a quick
        // reread or falls back to the cache.
        List<WifiConfiguration> networks = wm.getConfiguredNetworks();
        if (networks == null) {
            final long lastTimeNetworks = prefs.get(SAVED_NETWORKS_TS, 0L);
            period = policy.getValueInteger(context, SAVED_NETWORKS_PERIOD, 60);
            // The quick reread is tried only when the cache is at least SAVED_NETWORKS_PERIOD
            // minutes old by its timestamp; a failed reread leaves that timestamp unchanged.
            if (System.currentTimeMillis() - lastTimeNetworks >= period * ONE_MINUTE) {

                // Only toggle wifi to read the saved networks while the
                // user isn't looking
                boolean screenOn;
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                        screenOn = pm.isScreenOn();
                    } else {
                        screenOn = pm.isInteractive();
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "evaluateRadioOff - couldn't determine if screen was on: " + ex.toString());
                    // An unknown screen state is treated as on, so wifi is not toggled in front of
                    // the user.
                    screenOn = true;
                }

                if (!screenOn) {
                    Log.d(TAG, "evaluateRadioOff - saved networks is "
                            + "null, trying to enable wifi and quickly grab them");
                    try {
                        // setWifiEnabled(false) sits in the finally block, so wifi is switched
                        // back off even if reading the list throws.
                        wm.setWifiEnabled(true);
                        networks = wm.getConfiguredNetworks();
                    } catch (Exception ex) {
                        // ok its just a speedup
                    } finally {
                        wm.setWifiEnabled(false);
                    }
                } else {
                    Log.d(TAG, "evaluateRadioOff - user present, don't try quick grab of saved networks");
                }
            }
        }
        // If we can see managed or saved networks, turn the radio on
        Set<String> open, secure;
        open = new HashSet<String>();
        secure = new HashSet<String>();
        // Fresh system data also refreshes the cache and its timestamp for later runs.
        if (networks != null) {
            splitSavedNetworks(networks, open, secure);
            prefs.putStringSet(SAVED_OPEN_NETWORKS, open, false);
            prefs.putStringSet(SAVED_SECURE_NETWORKS, secure, false);
            prefs.put(SAVED_NETWORKS_TS, System.currentTimeMillis(), true);
        } else {
            Log.w(TAG, "evaluateRadioOff - unable to get saved networks "
                    + "from sys, use what we last had");
            // Falls back to the cached sets; with no cache the empty sets passed as defaults come
            // back, so saved networks cannot trigger a turn-on.
            secure = prefs.getStringSet(SAVED_SECURE_NETWORKS, secure);
            open = prefs.getStringSet(SAVED_OPEN_NETWORKS, open);
        }

        boolean reset = false;
        String rmsg = null;

        if (scanList != null) {
            // Stops at the first managed entry, or the first unmanaged entry whose hex SSID is in
            // the saved set for its security; an entry that throws during the lookup is skipped
            // and the loop goes on.
            for (ScanEntry srs : scanList) {
                if (srs.isManaged()) {
                    Log.d(TAG, "evaluateRadioOff - wifi off but can see "
                            + "managed AP in scanlist: " + srs.ssid);
                    reset = true;
                    rmsg = "rctloc";
                    break;
                } else {
                    try {
                        String hex = srs.ssid.getHexSsid();
                        if (srs.isSecure()) {
                            if (secure.contains(hex)) {
                                Log.d(TAG, "evaluateRadioOff - wifi off but " +
                                        "found saved ssid " + "in scanlist: " + hex);
                                reset = true;
                                rmsg = "rctloc";
                                break;
                            }
                        } else {
                            if (open.contains(hex)) {
                                Log.d(TAG, "evaluateRadioOff - wifi off but " +
                                        "found saved ssid " + "in scanlist: " + hex);
                                reset = true;
                                rmsg = "rctloc";
                                break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Cellular coverage is checked only when no network in range already triggered; fewer than
        // one bar counts as no coverage.
        if (!reset) {
            // check cellular signal strength
            CellularStrengthMonitor.updateSignalStrength(context);
            int bars = CellularStrengthMonitor.getSignalBars();
            if (bars < 1) {
                Log.d(TAG, "evaluateRadioOff - wifi off but no cellular signal found");
                reset = true;
                rmsg = "rctcvg";
            }
        }

        if (!reset) {
            // Example: with the default 120 minutes and LAST_WIFI_ENABLED at t, wifi is turned on
            // once msSinceEpoch reaches t plus 7,200,000 ms; with no recorded time the stored
            // value is 0, so this fires at once.
            if (msSinceEpoch - prefs.get(LAST_WIFI_ENABLED, 0L) >=
                    policy.getValueInteger(context, WIFI_OFF_PERIOD, 120) *
                            ONE_MINUTE) {
                Log.d(TAG, "evaluateRadioOff - wifi off but past period");
                reset = true;
                rmsg = "rctpwr";
            }
        }

        if (reset) {
            // On success the trigger is stored for wifiConnected and counted, and both disable
            // times go back to none; the wifi enabled wait job, 180 s out, turns wifi off again if
            // nothing connects.
            if (wm.setWifiEnabled(true)) {
                Log.i(TAG, "evaluateRadioOff - enabled wifi");
                setWifiEnabledByUs(context, true);
                if (rmsg != null) {
                    prefs.put(WIFI_TRIGGER, rmsg);
                }
                AnalyticsReporter ar =
                        new AnalyticsReporter(context);
                ar.incValue(rmsg);
                prefs.put(LAST_WIFI_ENABLED, msSinceEpoch, false);
                prefs.put(LAST_USER_WIFI_DISABLE, USER_WIFI_DISABLE_NONE, false);
                prefs.put(LAST_APP_WIFI_DISABLE, APP_WIFI_DISABLE_NONE, true);
                NetworkService.prime(context);
                // Pick different scan job at same rate
                scheduleScanningJob(
                        context,
                        SCANNING_A_JOB_TAG.equals(tag)
                                ? SCANNING_B_JOB_TAG
                                : SCANNING_A_JOB_TAG);
                scheduleWifiEnabledWaitJob(context);
            } else {
                Log.w(TAG, "evaluateRadioOff - failed to enable wifi");
                // Pick different scan job at same rate
                scheduleScanningJob(
                        context,
                        SCANNING_A_JOB_TAG.equals(tag)
                                ? SCANNING_B_JOB_TAG
                                : SCANNING_A_JOB_TAG);
            }
        } else {
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
        }
    }

    /**
     * Evaluation shared by the scan jobs and the passive evaluation job; callers must hold
     * sJobLock. It stops, queuing the other scan job, when wifi is connected (also priming the
     * network service) or access point mode is on, then loads the active scan entries for the
     * minimum entry age and branches on whether the radio is on.
     */
    private void _passiveNetworkEvaluation(final Context context,
            final String tag) {

        try {
            WorkManager.getInstance().cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
        } catch (Throwable t) {
            Log.e(TAG, "_passiveNetworkEvaluation - couldn't cancel scan prime job: " + t.toString());
        }

        SSID ssid = SSID.getCurrentSSID(context);
        if (ssid != null) {
            Log.w(TAG, "_passiveNetworkEvaluation - " +
                    "we may be on wifi, bailing out");
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);

            NetworkService.prime(context);
            return;
        }

        // Skip if AP mode active
        AndroidWiFiManager wm = new AndroidWiFiManager(context);
        // With access point mode on, the radio cannot be used as a client, so neither branch runs.
        if (wm.isWifiApEnabled()) {
            Log.i(TAG, "_passiveNetworkEvaluation - AP mode appears "
                    + "enabled, bailing out");
            // Pick different scan job at same rate
            scheduleScanningJob(
                    context,
                    SCANNING_A_JOB_TAG.equals(tag)
                            ? SCANNING_B_JOB_TAG
                            : SCANNING_A_JOB_TAG);
            return;
        }

        Policy policy = Connect.getPolicy(context);
        ScanList sl = new ScanList(context, policy);
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        List<ScanEntry> scanList = sl.getActive(
                context, getMinScanEntryAge(context, policy));
        // One timestamp shared by both branches, so records written and backoffs checked use the
        // same instant.
        long msSinceEpoch = System.currentTimeMillis();

        if (wm.isWifiEnabled()) {
            evaluateRadioOn(context, tag, prefs, policy, wm, sl, scanList, msSinceEpoch);
        } else {
            evaluateRadioOff(context, tag, prefs, policy, wm, sl, scanList, msSinceEpoch);
        }
    }

    /**
     * Same locking pattern as the wait jobs: blocking acquire, then _passiveNetworkEvaluation
     * under this job's own tag; because that tag is not job A's, every follow-up it queues is scan
     * job A.
     */
    private ListenableFuture<ListenableWorker.Result> passiveNetworkEvaluation(
            final SettableFuture<ListenableWorker.Result> future) {

        final Context context = getApplicationContext();
        final String tag = getInputData().getString(INPUT_TAG);

        try {
            JobThread jobThread = new JobThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "passiveNetworkEvaluation - wait");
                    try {
                        sJobLock.acquire();
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "passiveNetworkEvaluation - interrupted "
                                + "while acquiring lock.");
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.retry());
                        return;
                    }

                    try {
                        sJobTag.set(jobTagToId(tag));
                        Log.d(TAG, "passiveNetworkEvaluation - start");
                        _passiveNetworkEvaluation(context, tag);
                        Log.d(TAG, "passiveNetworkEvaluation - success");
                    } catch (Exception ex) {
                        Log.e(TAG, "passiveNetworkEvaluation - error", ex);
                        scheduleScanningJob(context, SCANNING_A_JOB_TAG);
                    } finally {
                        if (sJobTag.compareAndSet(jobTagToId(tag),
                                    NULL_JOB_ID)) {
                            sJobLock.release();
                        }
                        sRunningJobs.remove(tag);
                        future.set(ListenableWorker.Result.success());
                    }
                }
            });

            sRunningJobs.put(tag, jobThread);
            jobThread.start();
        } catch (Exception ex) {
            Log.e(TAG, "passiveNetworkEvaluation - error", ex);
            scheduleScanningJob(context, SCANNING_A_JOB_TAG);
            sRunningJobs.remove(tag);
            future.set(ListenableWorker.Result.success());
        }

        return future;
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {

        // Dispatches on the input tag. The NO_THREAD placeholder goes into sRunningJobs first so
        // onStopped treats the job as started before its thread exists, and each job method
        // returns the future its thread completes later. Every tag except prime also records a
        // start with Sentinel.
        String tag = getInputData().getString(INPUT_TAG);
        SettableFuture<ListenableWorker.Result> future = SettableFuture.create();

        Log.d(TAG, "startWork - " + tag);

        try {
            sRunningJobs.put(tag, NO_THREAD);
            switch (tag) {
                case PRIME_JOB_TAG:
                    return prime(future);
                case SCANNING_A_JOB_TAG:
                case SCANNING_B_JOB_TAG:
                case SCANNING_PRIME_JOB_TAG:
                    Sentinel.updateJobStarted(
                            "intelligent-network-manager-job");
                    return startScan(future);
                case PASSIVE_NETWORK_EVALUATION_JOB_TAG:
                    Sentinel.updateJobStarted(
                            "intelligent-network-manager-job");
                    return passiveNetworkEvaluation(future);
                case PROVISION_WAIT_JOB_TAG:
                    Sentinel.updateJobStarted(
                            "intelligent-network-manager-job");
                    return provisionWait(future);
                case WIFI_ENABLED_WAIT_JOB_TAG:
                    Sentinel.updateJobStarted(
                            "intelligent-network-manager-job");
                    return wifiEnabledWait(future);
                case ONWIFI_WAIT_JOB_TAG:
                    Sentinel.updateJobStarted(
                            "intelligent-network-manager-job");
                    return onWifiWait(future);
                // An unknown tag falls out of the switch and completes with success at once.
                default:
                    Log.e(TAG, "startWork - " +
                            "Unexpected job tag: " + tag);
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "onStartJob - error", ex);
            // fall through
        }

        sRunningJobs.remove(tag);
        future.set(ListenableWorker.Result.success());
        return future;
    }

    @Override
    public void onStopped() {

        // Called by WorkManager when it stops this job. Marks the job thread stopped, takes back
        // the lock if this job still owns it, unregisters a pending scan receiver, and restarts
        // the cycle with a scan prime job 260 s out whenever the job had started. The thread's
        // state and stack are logged for diagnosis.
        Context context = getApplicationContext();
        String tag = getInputData().getString(INPUT_TAG);

        Log.w(TAG, "onStopped - " + tag);

        try {
            JobThread jobThread = sRunningJobs.get(tag);
            boolean hasThread = jobThread != null;
            if (hasThread) {
                jobThread.markStopped();
            }

            // Move back to the null job if this job still owns the lock
            boolean currentJob = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);

            // When this job's id was still in sJobTag, the compareAndSet just cleared it, so the
            // job's own thread will fail its compareAndSet later and skip its release, leaving one
            // release in all.
            if (currentJob) {
                // The stopped job holds the lock; give it up.
                Log.w(TAG, "onStopped - still current job, releasing lock");
                sJobLock.release();
            }

            switch (tag) {
                case PRIME_JOB_TAG:
                {
                }
                break;
                case SCANNING_A_JOB_TAG:
                case SCANNING_B_JOB_TAG:
                case SCANNING_PRIME_JOB_TAG:
                {
                    // Dropping the receiver stops a late scan broadcast from running
                    // handleScanResults for the stopped job.
                    if (mScanReceiver != null) {
                        mScanReceiver.unregister(context);
                        mScanReceiver = null;
                    }
                }
                break;
                case PASSIVE_NETWORK_EVALUATION_JOB_TAG:
                {
                }
                break;
                case PROVISION_WAIT_JOB_TAG:
                {
                }
                break;
                case WIFI_ENABLED_WAIT_JOB_TAG:
                {
                }
                break;
                case ONWIFI_WAIT_JOB_TAG:
                {
                }
                break;

                default:
                {
                    Log.e(TAG, "onStopped - Unexpected job tag: " + tag);
                }
                break;
            }

            // hasThread counts the NO_THREAD placeholder too, so a job stopped before its thread
            // started still restarts the cycle.
            if (currentJob || hasThread) {
                // Restart the scan cycle
                scheduleScanningJob(context, SCANNING_PRIME_JOB_TAG, SCANNING_FUTURE_JOB_BASE);
            } else {
                Log.w(TAG, "onStopped - job is not current job nor does it have a thread.  Taking no action for " + tag);
            }

            // The placeholder has no stack worth logging, so only a real job thread is dumped.
            if (jobThread != null && jobThread != NO_THREAD) {
                boolean alive = jobThread.isAlive();
                boolean interrupted = jobThread.isInterrupted();
                Thread.State state = jobThread.getState();

                StringBuilder trace = new StringBuilder();
                trace.append(
                    "onStopped - "
                    + (currentJob ? "current" : "other")
                    + " job stopped.  Thread is "
                    + (alive ? "alive" : "not alive")
                    + " and "
                    + (interrupted ? "interrupted." : "not interrupted, ")
                    + "state = " + state);
                trace.append('\n');

                StackTraceElement[] stackTraceElements = jobThread.getStackTrace();
                for (StackTraceElement e : stackTraceElements) {
                    trace.append(e);
                    trace.append('\n');
                }

                Log.w(TAG, trace.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, "onStopped - error: " + ex);
            // Restart cycle of everything.
            scheduleScanningJob(context, SCANNING_PRIME_JOB_TAG, SCANNING_FUTURE_JOB_BASE);
        } finally {
            // Always clears this tag's entry, even if the job's thread is still running.
            sRunningJobs.remove(tag);
        }
    }

    /**
     * No initial delay; the unique name with KEEP collapses repeated primes into one pending or
     * running run.
     */
    private static void schedulePrimeJob(Context context) {

        Log.d(TAG, "schedulePrimeJob");

        try {
            Data inputData = new Data.Builder()
                    .putString(INPUT_TAG, PRIME_JOB_TAG)
                    .build();

            OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(
                    IntelligentNetworkManager.class)
                    .addTag(PRIME_JOB_TAG)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance().enqueueUniqueWork(
                    PRIME_JOB_TAG,
                    ExistingWorkPolicy.KEEP,
                    otwr);

        } catch (Exception ex) {
            Log.e(TAG, "schedulePrimeJob - error " + ex.toString());
        }
    }

    /**
     * Uses the normal 60-second delay of the A and B rotation.
     */
    private static void scheduleScanningJob(Context context, String tag) {
        scheduleScanningJob(context, tag, SCANNING_JOB_BASE);
    }

    /**
     * Each scan tag is its own unique name with KEEP, so a request is dropped while work of that
     * name is pending or running; that is why a running scan job queues the other letter rather
     * than itself. Example: job A runs and queues B 60 s out, and B then queues A.
     */
    private static void scheduleScanningJob(Context context, String tag, int base) {

        Log.d(TAG, "scheduleScanningJob - " + base + " seconds, " + tag);
        try {
            Data inputData = new Data.Builder()
                    .putString(INPUT_TAG, tag)
                    .build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                    IntelligentNetworkManager.class);
            builder.addTag(tag);
            builder.setInputData(inputData);
            builder.setInitialDelay(base, TimeUnit.SECONDS);
            WorkManager.getInstance().enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, builder.build());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to schedule scanning job: " + ex.toString());
        }
    }

    /**
     * No initial delay; KEEP drops the request while an evaluation job is pending or running.
     */
    private static void schedulePassiveNetworkEvaluationJob(Context context) {

        Log.d(TAG, "schedulePassiveNetworkEvaluationJob");
        try {
            Data inputData = new Data.Builder()
                    .putString(INPUT_TAG, PASSIVE_NETWORK_EVALUATION_JOB_TAG)
                    .build();

            OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(
                    IntelligentNetworkManager.class)
                    .addTag(PASSIVE_NETWORK_EVALUATION_JOB_TAG)
                    .setInputData(inputData)
                    .build();
           WorkManager.getInstance().enqueueUniqueWork(
                   PASSIVE_NETWORK_EVALUATION_JOB_TAG,
                   ExistingWorkPolicy.KEEP,
                   otwr);
        } catch (Exception ex) {
            Log.e(TAG, "schedulePassiveNetworkEvaluationJob - error " + ex.toString());
        }
    }

    // Wait job delays, in seconds
    private final static int WIFI_ENABLED_WAIT_JOB_BASE = 3 * 60;
    private final static int WIFI_ENABLED_WAIT_JOB_WINDOW_DELTA = 10;

    /**
     * Provision and OnWiFi waits run 60 s after being queued, the wifi enabled wait 180 s after.
     */
    private final static int PROVISION_WAIT_JOB_BASE = 60;
    private final static int PROVISION_WAIT_JOB_WINDOW_DELTA = 10;

    private final static int ONWIFI_WAIT_JOB_BASE = 60;
    private final static int ONWIFI_WAIT_JOB_WINDOW_DELTA = 10;

    /**
     * Queued after evaluateRadioOff turns wifi on; its run turns wifi off again if nothing
     * connected by then.
     */
    private static void scheduleWifiEnabledWaitJob(Context context) {

        Log.d(TAG, "scheduleWifiEnabledWaitJob");
        try {
            Data inputData = new Data.Builder()
                    .putString(INPUT_TAG, WIFI_ENABLED_WAIT_JOB_TAG)
                    .build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                    IntelligentNetworkManager.class);
            builder.addTag(WIFI_ENABLED_WAIT_JOB_TAG);
            builder.setInputData(inputData);
            builder.setInitialDelay(
                    WIFI_ENABLED_WAIT_JOB_BASE,
                    TimeUnit.SECONDS);

            WorkManager.getInstance().enqueueUniqueWork(
                    WIFI_ENABLED_WAIT_JOB_TAG,
                    ExistingWorkPolicy.KEEP,
                    builder.build());
        } catch (Exception ex) {
            Log.e(TAG, "scheduleWifiEnabledWaitJob - error " +
                    ex.toString());
        }
    }

    /**
     * Queued after evaluateRadioOn or termsAccept enables a network; its run removes or disables
     * that network unless the device is connected to it.
     */
    private static void scheduleProvisionWaitJob(Context context) {

        Log.d(TAG, "scheduleProvisionWaitJob");
        try {
            Data inputData = new Data.Builder()
                    .putString(INPUT_TAG, PROVISION_WAIT_JOB_TAG)
                    .build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                    IntelligentNetworkManager.class);
            builder.addTag(PROVISION_WAIT_JOB_TAG);
            builder.setInputData(inputData);
            builder.setInitialDelay(
                    PROVISION_WAIT_JOB_BASE,
                    TimeUnit.SECONDS);

            WorkManager.getInstance().enqueueUniqueWork(
                    PROVISION_WAIT_JOB_TAG,
                    ExistingWorkPolicy.KEEP,
                    builder.build());
        } catch (Exception ex) {
            Log.e(TAG, "scheduleProvisionWaitJob - error " +
                    ex.toString());
        }
    }

    /**
     * Queued by the provision and wifi enabled waits when a connection exists; its run forces the
     * OnWiFi transition if the state is still OnCellular.
     */
    private static void scheduleOnWifiWaitJob(Context context) {

        Log.d(TAG, "scheduleOnWifiWaitJob");
        try {
            Data inputData = new Data.Builder()
                    .putString(INPUT_TAG, ONWIFI_WAIT_JOB_TAG)
                    .build();

            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                    IntelligentNetworkManager.class);
            builder.addTag(ONWIFI_WAIT_JOB_TAG);
            builder.setInputData(inputData);
            builder.setInitialDelay(
                    ONWIFI_WAIT_JOB_BASE,
                    TimeUnit.SECONDS);

            WorkManager.getInstance().enqueueUniqueWork(
                    ONWIFI_WAIT_JOB_TAG,
                    ExistingWorkPolicy.KEEP,
                    builder.build());
        } catch (Exception ex) {
            Log.e(TAG, "scheduleOnWifiWaitJob - error " +
                    ex.toString());
        }
    }

    /**
     * Starts the rotation with scan job A 60 s out; KEEP makes this a no-op while A is already
     * queued or running.
     */
    static void startServices(Context context) {
        try {
            // Start the scan cycle with job A
            scheduleScanningJob(context, SCANNING_A_JOB_TAG);
        } catch (Throwable t) {
            Log.e(TAG, "Throwable in start services: " + t.toString());
        }
    }

    /**
     * Cancels all jobs of this manager.
     */
    static void stopServices(Context context) {

        // Cancels the seven scan, evaluation and wait unique names; the prime job is not among
        // them.
        try {
            WorkManager wtm = WorkManager.getInstance();
            wtm.cancelUniqueWork(SCANNING_A_JOB_TAG);
            wtm.cancelUniqueWork(SCANNING_B_JOB_TAG);
            wtm.cancelUniqueWork(SCANNING_PRIME_JOB_TAG);
            wtm.cancelUniqueWork(PASSIVE_NETWORK_EVALUATION_JOB_TAG);
            wtm.cancelUniqueWork(PROVISION_WAIT_JOB_TAG);
            wtm.cancelUniqueWork(WIFI_ENABLED_WAIT_JOB_TAG);
            wtm.cancelUniqueWork(ONWIFI_WAIT_JOB_TAG);
        } catch (Throwable t) {
            Log.e(TAG, "Throwable stopping services: " + t.toString());
        }
    }

    /**
     * Cancels the unique names, then queues scan job A with the normal delay.
     */
    static void resetServices(Context context) {
        stopServices(context);
        startServices(context);
    }

    /**
     * Returns the strongest preferred managed entry, else the strongest managed one, else the
     * strongest open unknown entry with a name; null for a null list or no candidate. A private
     * network that is hidden, or configured and not disabled, ends the search at once with null.
     */
    private ScanEntry selectBestNetwork(Context context, List<ScanEntry> list) {
        ScanEntry preferred = null;
        ScanEntry managed = null;
        ScanEntry unknown = null;
        int preferredStrength = Integer.MIN_VALUE;
        int strength = Integer.MIN_VALUE;
        int unknownStrength = Integer.MIN_VALUE;
        if (list != null) {
            for (ScanEntry srs : list) {
                SSID ssid = srs.ssid;
                boolean invalidName = (ssid == null ||
                        ssid.length() == 0);
                if (srs.isPrivate()) {
                    // A usable private network nearby means we stay out
                    if (invalidName) {
                        Log.d(TAG, "selectBestNetwork - " +
                                "Found a private, hidden " +
                                "network: " + ssid);
                        return null;
                    } else {
                        WifiConfiguration wc = findWifiConfiguration(context, srs.ssid);
                        if (wc != null && wc.status != WifiConfiguration.Status.DISABLED) {
                            Log.d(TAG, "selectBestNetwork - Found a private network: " + ssid);
                            return null;
                        } else {
                            Log.d(TAG, "selectBestNetwork - Found a private network: " + ssid + " but it's either no longer configured or disabled.");
                        }
                    }
                } else if (srs.isManaged()) {
                    if (srs.isPreferred()) {
                        // The >= test lets a later entry of equal rssi replace an earlier one in
                        // both managed groups, while unknown entries need a strictly higher rssi,
                        // so the first of equals is kept. Example: a preferred entry at -70 beats
                        // a managed one at -40.
                        if (srs.rssi >= preferredStrength) {
                            Log.d(TAG, "selectBestNetwork - Found a " +
                                    "preferred network: " + ssid +
                                    ", with rssi:" + srs.rssi);
                            preferred = srs;
                            preferredStrength = srs.rssi;
                        }
                    } else {
                        if (srs.rssi >= strength) {
                            Log.d(TAG, "selectBestNetwork - Found a " +
                                    "managed network: " + ssid +
                                    ", with rssi:" + srs.rssi);
                            managed = srs;
                            strength = srs.rssi;
                        }
                    }
                } else if (!invalidName &&
                        srs.isUnknown() && srs.isOpen()) {
                    if (srs.rssi > unknownStrength) {
                        Log.d(TAG, "selectBestNetwork - Found " +
                                "unknown network: " + ssid +
                                ", with rssi:" + srs.rssi);
                        unknown = srs;
                        unknownStrength = srs.rssi;
                    }
                }
            }
        } else {
            Log.d(TAG, "selectBestNetwork - scanlist is empty");
        }
        return ((preferred != null) ? preferred :
                ((managed != null) ? managed :
                        unknown));
    }

    /**
     * Adds each configuration's hex SSID to secure or open; both sets are filled in place and
     * duplicates collapse.
     */
    private static void splitSavedNetworks(List<WifiConfiguration> networks,
            Set<String> open, Set<String> secure) {
        for (WifiConfiguration info : networks) {
            // Use our SSID.secure logic not one from the WifiConfiguration
            SSID ssid = new SSID(info);
            if (ssid.secure()) {
                secure.add(ssid.getHexSsid());
            } else {
                open.add(ssid.getHexSsid());
            }
        }
    }

    /**
     * The stored user preference wins when present. Otherwise the policy string under
     * INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT, falling back to abc-prefer-wifi, is used as the
     * key of a policy double, which falls back to 0.25.
     */
    static double connectivityPreference(Context context, Policy policy) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        // The default comes from the policy value named by the default selection mode
        return prefs.get(CONNECTIVITY_PREFERENCE,
                policy.getValueDouble(context,
                policy.getValueString(context,
                        INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT,
                        NETWORK_SELECTION_MODE_DEFAULT),
                        NETWORK_SELECTION_MODE_VALUE_DEFAULT));
    }

    static void setConnectivityPreference(Context context, double value) {
        // Values outside 0 to 1 are dropped without error and leave the stored preference as it
        // was.
        if (value < CONNECTIVITY_PREFERENCE_MIN || value > CONNECTIVITY_PREFERENCE_MAX) {
            return;
        }
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(CONNECTIVITY_PREFERENCE, value);
    }

    /**
     * Returns milliseconds. An active hysteresis block for the current preference gives its
     * required-scans value times ONE_MINUTE, so 3 gives 180,000 ms; an inactive block gives 0; no
     * block or a lookup error falls back to the MIN_SCAN_ENTRY_AGE policy value, default 60,000
     * ms.
     */
    private long getMinScanEntryAge(Context context, Policy policy) {
        // Look up the hysteresis block for the current connectivity preference
        long minimum = -1;
        double pref = connectivityPreference(context, policy);
        try {
            HashMap<String, Object> params = HysteresisHelper.findHysteresisBlock(context, policy, pref);
            if (params != null) {
                // The casts expect a Boolean and an Integer; any other type throws, is caught
                // below and leaves minimum at -1, which means the fallback.
                if ((boolean) params.get("is-hysteresis-active")) {
                    Log.d(TAG, "getMincanEntryAge - Found block for " + pref);
                    minimum = ((int) params.get(
                            "hysteresis-when-active-number-of-required-scans"))
                            * ONE_MINUTE;
                } else {
                    Log.w(TAG, "getMincanEntryAge - motion detection disabled by policy");
                    minimum = 0;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "getMincanEntryAge - error looking for matching policy block: " + ex.toString());
        }

        if (minimum < 0) {
            Log.d(TAG, "getMincanEntryAge - No wifi-hystersis block found; looking for global scan entry age in policy");
            minimum = policy.getValueInteger(context, MIN_SCAN_ENTRY_AGE, ONE_MINUTE);
        }

        Log.d(TAG, "getMincanEntryAge - Using " + (minimum / 1000L) + " seconds");
        return minimum;
    }

    /**
     * Returns TYPE_MOBILE or TYPE_WIFI, where wifiRank is the wifi rank and mobile the mobile QoS
     * score. If either rank is NaN, both comparisons are false and mobile is kept.
     */
    private int chooseBearer(Context context, Policy policy,
            double wifiRank, double mobile) {
        int type;

        // In roaming-only mode, only move off mobile while roaming. In
        // roaming-override mode, use the roaming preference while roaming.
        boolean connectivityRoamingOnly = policy.getValueBoolean(
                context, "connectivity-roaming-only", false);
        boolean connectivityRoamingOverride = policy.getValueBoolean(
                context, "connectivity-roaming-override", false);
        boolean roaming = Util.getRoaming(context);

        // Roaming-only mode while not roaming keeps mobile without scoring either bearer.
        if (connectivityRoamingOnly && !roaming) {
            type = TYPE_MOBILE;
            Log.i(TAG, String.format(Locale.US, "chooseBearer- Selected" +
                    " %s: Roaming-only mode on but not roaming. Keep " +
                    "current bearer.",
                    typeName(type)));
        } else {
            double mobilerank;
            double preference;

            if (connectivityRoamingOverride && roaming) {
                preference = policy.getValueDouble(context,
                        "connectivity-roaming",
                        0.25);
            } else {
                preference = connectivityPreference(context, policy);
            }
            // mobilerank is pad plus 2 times preference times mobile. Example: pad 0.05,
            // preference 0.25 and mobile 0.8 give 0.45, so a wifi rank above 0.45 selects wifi; a
            // preference of 0 leaves only the pad, so any wifi rank above 0.05 wins.
            mobilerank = policy.getValueDouble(context, CURRENT_CONN_PAD,
                    0.05) + (2 * preference * mobile);

            // Ties stay on mobile
            type = (mobilerank > wifiRank)
                    ? TYPE_MOBILE
                    : ((wifiRank > mobilerank) ? TYPE_WIFI : TYPE_MOBILE);
            Log.i(TAG, String.format(Locale.US, "chooseBearer - Selected" +
                            " %s: mobilerank = %.3f, wifirank = %.3f, slider = %.3f" +
                            ", roaming = %s" + ", roamingMode = %s",
                    typeName(type),
                    mobilerank, wifiRank, preference,
                    roaming ? "true" : "false",
                    connectivityRoamingOnly ? "roaming-only" :
                            (connectivityRoamingOverride ?
                                    "roaming-override" : "off")));
        }
        return type;
    }

    /**
     * Returns the network id of the first matching configuration, or -1 when none matches or the
     * list is unavailable.
     */
    private static int findNetworkId(Context context, SSID ssid) {
        int id = -1;
        WifiConfiguration config = findWifiConfiguration(context, ssid);
        if (config != null) {
            id = config.networkId;
        }
        return id;
    }

    /**
     * Compares in SSID.MODE_NETWORK mode and returns the first match in the order the platform
     * lists configurations; a null list gives null.
     */
    private static WifiConfiguration findWifiConfiguration(Context context, SSID match) {
        WiFiManager manager = new AndroidWiFiManager(context);
        List<WifiConfiguration> configured = manager.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration config : configured) {
                SSID network = new SSID(config);
                if (match.compareTo(network, SSID.MODE_NETWORK)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Adds an open configuration for the hex SSID with no BSSID, key or hidden flag.
     */
    private static int provisionNetwork(Context context, SSID ssid) {
        return provisionNetwork(
                context, ssid.getHexSsid(),
                null, false, null, null);
    }

    /**
     * Returns the id from addNetwork. A PSK is used only when 16 to 126 characters long; any other
     * PSK, null included, gives a network with no key management, and a non-empty wep adds a WEP
     * key at index 0 with open and shared authentication.
     */
    private static int provisionNetwork(Context context, String ssid,
            String bssid, boolean secure, String psk, String wep) {
        WifiConfiguration config;
        int id;

        config = new WifiConfiguration();
        config.SSID = ssid;
        config.hiddenSSID = secure;
        if (bssid != null) {
            config.BSSID = bssid;
        }
        if (psk != null && psk.length() >= 16 &&
                psk.length() <= 126) {
            Log.d(TAG, "provisionNetwork - psk ssid = " + ssid);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = Hotspot.hotspotWPAPSK(ssid, psk);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (wep != null && wep.length() > 0) {
                Log.d(TAG, "provisionNetwork - wep ssid = " + ssid);
                // Example: a 10-digit hex key is stored as is, while a 5-character key, or 10
                // characters that are not all hex, is stored wrapped in double quotes as ASCII.
                int length = wep.length();
                // Hex keys for WEP-40, WEP-104 and 256-bit WEP, otherwise ASCII
                if ((length == 10 || length == 26 || length == 58) &&
                        wep.matches("[0-9A-Fa-f]*")) {
                    config.wepKeys[0] = wep;
                } else {
                    config.wepKeys[0] = '"' + wep + '"';
                }
                config.wepTxKeyIndex = 0;
                config.allowedAuthAlgorithms.set(
                        WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(
                        WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }

        WiFiManager wm = new AndroidWiFiManager(context);
        id = wm.addNetwork(config);
        return id;
    }

    /**
     * These three helpers treat a return of 0 from the AndroidWiFiManager wrapper as success.
     */
    private static boolean removeNetwork(Context context, int id) {
        WiFiManager wm = new AndroidWiFiManager(context);
        return wm.removeNetwork(id) == 0;
    }

    private static boolean enableNetwork(Context context, int id) {
        WiFiManager wm = new AndroidWiFiManager(context);
        return wm.enableNetwork(id, true) == 0;
    }

    private static boolean disableNetwork(Context context, int id) {
        WiFiManager wm = new AndroidWiFiManager(context);
        return wm.disableNetwork(id) == 0;
    }

    /**
     * remove true removes the configuration, false only disables it; a configuration that can no
     * longer be found, such as one the user forgot, is only logged.
     */
    private static void removeOrDisableWifi(Context context, SSID ssid, boolean remove) {
        int networkToRemove = findNetworkId(context, ssid);
        if (networkToRemove != -1) {
            if (remove) {
                if (removeNetwork(context, networkToRemove)) {
                    Log.i(TAG, "removeOrDisableWifi - removed "
                            + "network " + networkToRemove + " for "
                            + ssid.fullString());
                } else {
                    Log.w(TAG, "removeOrDisableWifi - couldn't "
                            + "remove network " + networkToRemove
                            + " for " + ssid.fullString());
                }
            } else {
                if (disableNetwork(context, networkToRemove)) {
                    Log.i(TAG, "removeOrDisableWifi - disabled "
                            + "network " + networkToRemove + " for "
                            + ssid.fullString());
                } else {
                    Log.w(TAG, "removeOrDisableWifi - couldn't "
                            + "disable network " + networkToRemove
                            + " for " + ssid.fullString());
                }
            }
        } else {
            Log.w(TAG, "removeOrDisableWifi - couldn't find the network we provisioned.  Did the user do a forget network on it?");
        }
    }

    static void serviceClearWifi(Context context, Policy policy, SSID tryNetwork, boolean disable) {
        provisionedWifiNotConnected(context, policy, tryNetwork, disable);
    }

    /**
     * Clears the record and the inserted mark, then removes the configuration when disable is true
     * or disables it when false.
     */
    static void provisionedWifiNotConnected(Context context, Policy policy, SSID ssid, boolean disable) {
        clearProvisionedNetwork(context);
        ScanList sl = new ScanList(context, policy);
        sl.clearInserted(context);
        removeOrDisableWifi(context, ssid, disable);
    }

    static void failedLogin(Context context, Policy policy, SSID ssid, boolean disable, String bssid) {
        // Temporary-blacklist form of failedLogin.
        failedLogin(context, policy, ssid, disable, bssid, false);
    }

    /**
     * forever blacklists the network permanently; otherwise it is blacklisted with the last
     * setBlacklisted argument true only for entries the scan list knows as unknown. The record and
     * inserted mark are then cleared and the configuration removed or disabled as in
     * provisionedWifiNotConnected.
     */
    static void failedLogin(Context context, Policy policy, SSID ssid, boolean disable, String bssid, boolean forever) {
        SSID fullInfo = new SSID(ssid.getHexSsid(), bssid, ssid.secure());
        ScanList sl = new ScanList(context, policy);
        if (forever) {
            sl.setBlacklistedPermanently(fullInfo);
        } else {
            ScanEntry entry = sl.entry(context, fullInfo);
            if (entry != null && entry.isUnknown()) {
                sl.setBlacklisted(context, fullInfo, bssid, policy, true);
            } else {
                sl.setBlacklisted(context, fullInfo, bssid, policy, false);
            }
        }
        clearProvisionedNetwork(context);
        sl.clearInserted(context);
        removeOrDisableWifi(context, ssid, disable);
    }

    /**
     * Same handling as the temporary branch of failedLogin: blacklist the SSID and BSSID, clear
     * the record and inserted mark, then remove or disable the configuration.
     */
    static void noAccount(Context context, Policy policy, SSID ssid, boolean disable, String bssid) {
        SSID fullInfo = new SSID(ssid.getHexSsid(), bssid, ssid.secure());
        ScanList sl = new ScanList(context, policy);
        ScanEntry entry = sl.entry(context, fullInfo);
        if (entry != null && entry.isUnknown()) {
            sl.setBlacklisted(context, fullInfo, bssid, policy, true);
        } else {
            sl.setBlacklisted(context, fullInfo, bssid, policy, false);
        }
        clearProvisionedNetwork(context);
        sl.clearInserted(context);
        removeOrDisableWifi(context, ssid, disable);
    }

    /**
     * Stores the terms network and blacklists it permanently unless it already is; returns true
     * only when this call added the blacklist. forever also clears the record and removes or
     * disables the configuration.
     */
    static boolean needTermsAccept(Context context, Policy policy, SSID ssid,
            boolean disable, String bssid, Bundle result, boolean forever) {
        String hexSsid = ssid.getHexSsid();
        SSID fullInfo = new SSID(hexSsid, bssid, ssid.secure());
        ScanList sl = new ScanList(context, policy);

        setTCNetwork(context, hexSsid, bssid, result);

        // No need to take blacklist action if already blacklisted.
        boolean blacklisted = false;
        if (!sl.isBlacklisted(fullInfo, bssid)) {
            sl.setBlacklistedPermanently(fullInfo, bssid);
            blacklisted = true;
        }
        if (forever) {
            clearProvisionedNetwork(context);
            sl.clearInserted(context);
            removeOrDisableWifi(context, ssid, disable);
        }
        return blacklisted;
    }

    static void termsAccept(Context context, Policy policy,
            String hexSsid, String bssid, boolean accept, SSID withPin) {
        // Security comes from the scan entry for this SSID and BSSID; without an entry, or if
        // setting it throws, secure() may stay null and the provisioning below is skipped.
        SSID ssid = new SSID(hexSsid, bssid);
        ScanList sl = new ScanList(context, policy);
        ScanEntry entry = sl.entry(context, ssid, bssid);
        if (entry != null) {
            try {
                ssid.setSecurity(entry.isSecure());
            } catch (Exception ex) {
            }
        }

        // clear the cached terms & conditions network info
        clearTCNetwork(context);

        // Accepting clears the blacklist, marks the network managed and, when withPin is null,
        // provisions it as evaluateRadioOn does and queues a provision wait job.
        if (accept) {
            sl.clearBlacklist(ssid, null);
            sl.setManaged(context, ssid);

            boolean provision = false;
            Boolean secure = ssid.secure();
            if (secure != null) {
                if (withPin == null) {
                    int id = findNetworkId(context, ssid);
                    if (id == -1) {
                        id = provisionNetwork(context, ssid);
                        if (id != -1) {
                            provision = true;
                        }
                    }
                    // The added flag is true only if this call created the configuration; a failed
                    // add still writes the record with false.
                    setProvisionedNetwork(context, ssid.getHexSsid(), secure, provision);
                    sl.markInserted(context, ssid);
                    scheduleProvisionWaitJob(context);
                } else if (ssid.equals(withPin)) {
                    // Already on this network, retry the login
                    NetworkService.scheduleLoginJob(context);
                }
            }
        } else {
            // User declined the terms
            sl.setBlacklistedPermanently(ssid, bssid);
        }
    }

    /**
     * Login on a network succeeded; mark it managed and record the connect.
     * @param context
     * @param policy
     * @param ssid
     * @param disable
     * @param bssid
     */
    static void successfulLogin(Context context, Policy policy, SSID ssid,
            boolean disable, String bssid) {
        // Marks the exact SSID and BSSID as managed and records the connect time against that
        // pair.
        SSID current = new SSID(ssid.getHexSsid(), bssid, ssid.secure());
        ScanList sl = new ScanList(context, policy);

        sl.setManaged(context, current);
        sl.setLastConnect(current);
    }

    /**
     * No blacklisting here; only the record, the inserted mark and the configuration are undone.
     */
    static void failedHealthCheck(Context context, Policy policy, SSID ssid, boolean disable, String bssid) {
        clearProvisionedNetwork(context);
        ScanList scanList = new ScanList(context, policy);
        scanList.clearInserted(context);
        removeOrDisableWifi(context, ssid, disable);
    }

    static void provisionedWifiDisconnected(Context context, Policy policy, SSID ssid, boolean disable, String bssid) {
        clearProvisionedNetwork(context);
        ScanList scanList = new ScanList(context, policy);
        scanList.clearInserted(context);
        // A null bssid skips blacklisting entirely.
        if (bssid != null) {
            // Only blacklist when the network is no longer configured
            if (findNetworkId(context, ssid) == -1) {
                scanList.setBlacklisted(context, ssid, bssid, policy, false);
            }
        }
        removeOrDisableWifi(context, ssid, disable);
    }

    static void failedQosCheck(Context context, Policy policy, SSID ssid, boolean disable, String bssid) {
        // blacklist so that we don't connect again right away
        SSID full = new SSID(ssid.getHexSsid(), bssid, ssid.secure());
        ScanList sl = new ScanList(context, policy);
        // The exact SSID and BSSID are blacklisted before the provisioning is undone.
        sl.setBlacklisted(context, full, bssid, policy, false);

        clearProvisionedNetwork(context);
        sl.clearInserted(context);
        removeOrDisableWifi(context, ssid, disable);
    }

    /**
     * Reports a connection against the trigger that made evaluateRadioOff turn wifi on. Example: a
     * saved network in range stores rctloc, and the later connection counts rccloc.
     */
    static void wifiConnected(Context context, Policy policy) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        // If we turned wifi on, report which trigger led to the connection
        if (getWifiEnabledByUs(context)) {
            String wifiTrigger = prefs.get(WIFI_TRIGGER, (String) null);
            if (wifiTrigger != null) {
                AnalyticsReporter ar =
                        new AnalyticsReporter(context);
                switch (wifiTrigger) {
                    case "rctloc":
                        ar.incValue("rccloc");
                        break;
                    case "rctcvg":
                        ar.incValue("rcccvg");
                        break;
                    case "rctpwr":
                        ar.incValue("rccpwr");
                        break;
                    default:
                        break;
                }
            }
        }
        // Removed in every case, so each turn-on is reported at most once.
        prefs.remove(WIFI_TRIGGER);
    }

    /**
     * Refreshes the managed flags across the scan list.
     */
    static void privateWifiConnected(Context context, Policy policy) {
        ScanList scanList = new ScanList(context, policy);
        scanList.updateManagedFlags(context, policy);
    }

    /**
     * Adds the connected access point to the scan list only when it has no entry yet; an existing
     * entry is left untouched.
     */
    static void connectedAccessPoint(Context context, Policy policy,
            String ssid, String bssid, boolean secure, Integer rssi) {
        SSID network = new SSID(ssid, bssid, secure);
        ScanList sl = new ScanList(context, policy);
        ScanEntry scanentry = sl.entry(context, network);
        if (scanentry == null) {
            sl.insert(context, policy, network, rssi);
        }
    }

    /**
     * Unknown tags map to NULL_JOB_ID; tag must not be null, since a switch on a null string
     * throws NullPointerException.
     */
    private static int jobTagToId(String tag) {
        // convert string tag to int id
        int id = NULL_JOB_ID;

        switch (tag) {
            case PRIME_JOB_TAG:
            {
                id = PRIME_JOB_ID;
            }
            break;
            case SCANNING_A_JOB_TAG:
            {
                id = SCANNING_A_JOB_ID;
            }
            break;
            case SCANNING_B_JOB_TAG:
            {
                id = SCANNING_B_JOB_ID;
            }
            break;
            case SCANNING_PRIME_JOB_TAG:
            {
                id = SCANNING_PRIME_JOB_ID;
            }
            break;
            case PASSIVE_NETWORK_EVALUATION_JOB_TAG:
            {
                id = PASSIVE_NETWORK_EVALUATION_JOB_ID;
            }
            break;
            case PROVISION_WAIT_JOB_TAG:
            {
                id = PROVISION_WAIT_JOB_ID;
            }
            break;
            case WIFI_ENABLED_WAIT_JOB_TAG:
            {
                id = WIFI_ENABLED_WAIT_JOB_ID;
            }
            break;
            case ONWIFI_WAIT_JOB_TAG:
            {
                id = ONWIFI_WAIT_JOB_ID;
            }
            break;

            default:
            break;
        }

        return id;
    }

    /**
     * Inverse of jobTagToId; unknown ids, NULL_JOB_ID included, map to NULL_JOB_TAG.
     */
    private static String jobIdToTag(int id) {

        String tag = null;

        switch (id) {
            case PRIME_JOB_ID:
            {
                tag = PRIME_JOB_TAG;
            }
            break;
            case SCANNING_A_JOB_ID:
            {
                tag = SCANNING_A_JOB_TAG;
            }
            break;
            case SCANNING_B_JOB_ID:
            {
                tag = SCANNING_B_JOB_TAG;
            }
            break;
            case SCANNING_PRIME_JOB_ID:
            {
                tag = SCANNING_PRIME_JOB_TAG;
            }
            break;
            case PASSIVE_NETWORK_EVALUATION_JOB_ID:
            {
                tag = PASSIVE_NETWORK_EVALUATION_JOB_TAG;
            }
            break;
            case PROVISION_WAIT_JOB_ID:
            {
                tag = PROVISION_WAIT_JOB_TAG;
            }
            break;
            case WIFI_ENABLED_WAIT_JOB_ID:
            {
                tag = WIFI_ENABLED_WAIT_JOB_TAG;
            }
            break;
            case ONWIFI_WAIT_JOB_ID:
            {
                tag = ONWIFI_WAIT_JOB_TAG;
            }
            break;

            default:
            {
                tag = NULL_JOB_TAG;
            }
            break;
        }

        return tag;
    }

    /**
     * Log name for a bearer type; any other value gives Unknown.
     */
    private static String typeName(int type) {
        switch (type) {
            case TYPE_WIFI:
                return "WiFi";
            case TYPE_MOBILE:
                return "Mobile";
        }
        return "Unknown";
    }
}
