/*
 * Asks Android's WifiManager to start a Wi-Fi scan, either inline or through a short-lived
 * foreground service. makeRequest picks the path: on Android O and later, unless
 * Overdrive.isRunning() is true, it starts this service; otherwise it calls startScan directly.
 * The service posts START_SCANSERVICE to its handler, which runs one JobThread that calls
 * startScan and then always posts STOP_SCANSERVICE back. On that message the handler clears the
 * thread and stops the service with the newest startId. scanAvailable separately reports whether
 * scans can run while Wi-Fi is off.
 */
package com.ixvirio.connectsdk;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixvirio.common.Log;

import java.lang.ref.WeakReference;

/**
 * Class to request a wifi scan.
 */
public class ScanRequest extends Service {
    private static final String TAG = "ScanRequest";
    private static final int START_SCANSERVICE = 0;
    private static final int STOP_SCANSERVICE = 1;

    private Handler mHandler;
    /**
     * Holds the newest startId from onStartCommand; -1 means no start is pending, and it is reset
     * to -1 once stopSelfResult succeeds.
     */
    private int mStartId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mHandler = new ScanRequestHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand - startId: " + startId);
        mStartId = startId;

        Notification notification = NotificationManager.getInstance().getScanNotification(this);
        // Android requires a service started with startForegroundService to call startForeground
        // soon after, so the notification goes up before any scan work is queued.
        startForeground(NotificationManager.SCAN_NOTIFICATION_ID, notification);

        Message msg = mHandler.obtainMessage(START_SCANSERVICE);
        mHandler.sendMessage(msg);

        // The system will not recreate the service if it is killed; each start is a one-shot scan
        // request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class ScanRequestHandler extends Handler {

        /**
         * Non-null while a scan thread is in flight, so START messages arriving before STOP do not
         * spawn a second thread.
         */
        private JobThread mJt = null;
        /**
         * Weak so the handler and its queued messages do not keep a destroyed service alive.
         */
        private final WeakReference<ScanRequest> mScanRequest;

        ScanRequestHandler(ScanRequest scanRequest) {
            mScanRequest = new WeakReference<>(scanRequest);
        }

        private void requestScan() {
            if (mJt == null) {
                mJt = new JobThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "worker - start");
                        try {
                            // Any exception here, including from a cleared weak reference, is
                            // logged by the catch block, and the finally block still posts STOP.
                            WifiManager wifi = (WifiManager) mScanRequest.get().getApplicationContext().getSystemService(WIFI_SERVICE);
                            if (wifi != null && wifi.startScan()) {
                                Log.d(TAG, "worker - scan requested");

                            } else {
                                Log.d(TAG, "worker - unable to request scan");
                            }
                            Log.d(TAG, "worker - success");
                        } catch (Exception e) {
                            Log.e(TAG, "worker - error", e);
                        } finally {
                            // The message is queued to the handler's looper, so the STOP handling
                            // below runs on the handler's thread, not the worker thread.
                            sendEmptyMessage(STOP_SCANSERVICE);
                        }
                    }
                });
                mJt.start();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            ScanRequest scanRequest = mScanRequest.get();
            switch (msg.what) {
                case START_SCANSERVICE:
                    requestScan();
                    break;
                case STOP_SCANSERVICE:
                    mJt = null;
                    // stopSelfResult only stops the service when the id matches the latest start;
                    // because mStartId always holds the newest id, a second start during a scan
                    // still lets this succeed.
                    if (scanRequest.stopSelfResult(scanRequest.mStartId)) {
                        scanRequest.mStartId = -1;
                    } else {
                        // Not expected; at least leave the foreground state
                        Log.w(TAG, "handleMessage - stopSelfResult failed with startId: " + scanRequest.mStartId + ".  How did this happen?");
                        scanRequest.stopForeground(true);
                    }
                    break;
            }
        }
    }

    public static boolean scanAvailable(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Do not make call if wifi is off and SDK < 18
        //  [wifi is off ==> no scans will be run]
        if (wifi != null && !wifi.isWifiEnabled()) {
            // JELLY_BEAN_MR2 is API 18, the first level offering isScanAlwaysAvailable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.d(TAG, "startScan - wifi off and Android < 4.3");
                return false;
            }

            // On SDK 18+ wifi off is ok if isScanAlwaysAvailable is true
            if (!wifi.isScanAlwaysAvailable()) {
                Log.d(TAG, "scanAvailable - wifi off and scan not set to always available");
                return false;
            }
        }
        // Also reached when no WifiManager is returned or Wi-Fi is enabled.
        return true;
    }

    // Make a request for wifimanager to run a scan.  On Android O and
    //  later, unless Overdrive is running, the request is handed to this
    //  service running in the foreground.
    public static boolean makeRequest(Context context) {

        // This branch uses a foreground service because Android O limits starting plain services
        // from the background.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !Overdrive.isRunning()) {
            context.startForegroundService(new Intent(context, ScanRequest.class));
            Log.d(TAG, "makeRequest - pushed to worker");

        } else {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.startScan()) {
                Log.d(TAG, "makeRequest - success");
            } else {
                Log.d(TAG, "makeRequest - request denied (but we'll get the last known result sent to us anyway)");
            }
        }
        // Returns true whether the scan was handed off, accepted or refused.
        return true;
    }
}
