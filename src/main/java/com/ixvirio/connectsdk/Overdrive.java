/*
 * Keeps the SDK running as a foreground service on Android 8.0 and later, showing the status
 * notification, and while it runs forwards connectivity, Wi-Fi and, on 8.0 and 8.1, user-present
 * broadcasts to ConnectReceiver. The static start and stop methods check the enabled setting and
 * API level, then launch or stop the service with an Intent that carries the notification.
 * onCreate sets the static instance and onDestroy clears it, so isRunning and getContext reflect
 * the live service. setEnabled stores the user's choice and starts or stops the service only when
 * the effective setting changes.
 */
package com.ixvirio.connectsdk;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;

/**
 * The Overdrive mode of the SDK.  When started it provides a structured
 * Service to a hosting app that ensures it is running in the foreground,
 * and Android won't just decide to reap the service.
 */
public class Overdrive extends Service {

    private static final String TAG = "Overdrive";
    private static final String PREFERENCES = "overdrive-prefs";
    private static final String OVERDRIVE_ENABLED = "overdrive-enabled";
    private static final String EXTRA_NOTIFICATION = "notification";

    /**
     * Non-null only between onCreate and onDestroy of the current service.
     */
    private static Overdrive sInstance;

    private OverdriveReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mReceiver = new OverdriveReceiver();
        mReceiver.register();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand - startId: " + startId);
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        if (notification != null) {
            // A service launched with startForegroundService must call startForeground soon after;
            // when the extra is missing this call is skipped and only an error is logged.
            startForeground(NotificationManager.STATUS_NOTIFICATION_ID, notification);
        } else {
            Log.e(TAG, "onStartCommand - no notification posted to service, cannot start foreground.");
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // Intent, so the notification extra is available again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; callers only start and stop it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mReceiver != null) {
            mReceiver.unregister();
            mReceiver = null;
        }
        sInstance = null;
    }

    static boolean start(Context context, Policy policy) {
        return start(context, policy, NotificationManager.getInstance().getStatusNotification(context));
    }

    /**
     * Returns true only when a launch was actually requested: the notification is present,
     * Overdrive is enabled and the device runs API 26 or later.
     */
    static boolean start(Context context, Policy policy, Notification notification) {
        if (notification == null) {
            Log.w(TAG, "start - no notification, cannot start");
            return false;
        }
        if (isEnabled(context, policy)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "start - notification: " + notification);
                Intent intent = new Intent(context, Overdrive.class);
                intent.putExtra(EXTRA_NOTIFICATION, notification);
                context.startForegroundService(intent);
                return true;
            } else {
                // Below O the service is never started and the caller gets false.
                Log.d(TAG, "start - nothing to do, on earlier than O.");
            }
        } else {
            Log.d(TAG, "start - ignoring request, not enabled.");
        }
        return false;
    }

    static boolean stop(Context context) {
        Log.d(TAG, "stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, Overdrive.class);
            context.stopService(intent);
            return true;
        } else {
            Log.d(TAG, "stop - nothing to do, on earlier than O.");
            return false;
        }
    }

    static boolean isRunning() {
        return sInstance != null;
    }

    static Context getContext() {
        return sInstance;
    }

    /**
     * Notifications must be enabled first. If the policy lets the user set the value, a stored
     * preference overrides the policy value; otherwise the policy value is used, defaulting to
     * true. For example, a user-settable policy with a stored false yields false even if the
     * policy says true. Any exception is treated as disabled.
     */
    static boolean isEnabled(Context context, Policy policy) {
        if (!NotificationManager.getInstance().notificationsEnabled(context, policy)) {
            return false;
        }
        try {
            if (policy.isUserSettable(context, OVERDRIVE_ENABLED)) {
                PrefsHelper ph = new PrefsHelper(context, PREFERENCES, true);
                return ph.contains(OVERDRIVE_ENABLED) ?
                    ph.get(OVERDRIVE_ENABLED, true) :
                    policy.getValueBoolean(context, OVERDRIVE_ENABLED, true);
            } else {
                return policy.getValueBoolean(context, OVERDRIVE_ENABLED, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "isEnabled - error reading overdrive setting, treating as disabled", e);
        }
        return false;
    }

    static void setEnabled(Context context, Policy policy, boolean enabled) {
        if (policy.isUserSettable(context, OVERDRIVE_ENABLED)) {
            PrefsHelper ph = new PrefsHelper(context, PREFERENCES);
            // Read before the put so the comparison sees the previous effective value; for
            // example, previously true and enabled false leads to stop. When the setting is not
            // user-settable, nothing is stored or changed.
            boolean currentSetting = isEnabled(context, policy);
            ph.put(OVERDRIVE_ENABLED, enabled);
            if (currentSetting != enabled) {
                if (enabled) {
                    Overdrive.start(context, policy);
                } else {
                    Overdrive.stop(context);
                }
            }
        }
    }

    private class OverdriveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.init(context.getApplicationContext());
            String action = intent.getAction();
            Log.d(TAG, "onReceive - action received: " + action);
            // Exceptions from handling are logged so that one bad broadcast does not crash the
            // service.
            try {
                ConnectReceiver.handleIntent(context, action, intent);
            } catch (Exception e) {
                Log.e(TAG, "onReceive - error", e);
            }
        }

        void register() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // On Android 8.0 and 8.1 also listen for USER_PRESENT.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                iFilter.addAction(Intent.ACTION_USER_PRESENT);
            }
            // Registered on the service's own context, so broadcasts arrive only while the service
            // is alive; unregister in onDestroy undoes this.
            Overdrive.this.registerReceiver(this, iFilter);
        }

        void unregister() {
            Overdrive.this.unregisterReceiver(this);
        }
    }
}
