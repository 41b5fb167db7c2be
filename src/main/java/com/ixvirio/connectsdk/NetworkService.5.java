package com.ixvirio.connectsdk;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;
import androidx.work.ListenableWorker;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkService extends ListenableWorker {
    private static Semaphore sJobLock = new Semaphore(1, true);
    private static AtomicInteger sJobTag = new AtomicInteger(0);
    private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<>();

    private static JobThread NO_THREAD = new JobThread();

    private static ConcurrentHashMap<String, Core.Handle> sCoreHandles = new ConcurrentHashMap<>();

    private Handler mHandler = null;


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

                                        notificationManager.postStatusNotification(ctx, policy, message, icon, 0);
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
                                    notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, 0);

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
                                            notificationManager.postStatusNotification(ctx, policy, message, icon, 0);
                                        } else {
                                            String messageTemplate =  ctx.getString(R.string.ds_wifi_login_failed);
                                            String ssidDisplayName = currentSSID.getReadableSsid();
                                            if (ssidDisplayName == null || ssidDisplayName.isEmpty()) {
                                                ssidDisplayName = ctx.getString(R.string.ds_wifi_login_failed_suffix_no_ssid);
                                            }
                                            String message = String.format(messageTemplate, ssidDisplayName);
                                            notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, 0);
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
                                    notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, 0);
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
                                    notificationManager.postStatusNotification(ctx, policy, message, R.drawable.ds_status_no_account, 0);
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
                        if (sJobTag.compareAndSet(jobTagToId(handlingTag), 0)) {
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
            if (sJobTag.compareAndSet(jobTagToId(handlingTag), 0)) {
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
}
