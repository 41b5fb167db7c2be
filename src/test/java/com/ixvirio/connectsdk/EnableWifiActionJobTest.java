package com.ixvirio.connectsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.wifi.WifiManager;

import org.junit.Test;

/**
 * Job 21: with Wi-Fi off the status notification (shown by Overdrive) offers to enable it; its
 * action turns Wi-Fi on through ConnectReceiver.
 */
public class EnableWifiActionJobTest extends SdkTestBase {

    @Test
    public void statusActionEnablesWifi() throws Exception {
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(false);
        // Scans go on with Wi-Fi off (scanning always available).
        scanFinds("CafeNet", "02:00:00:00:00:01", -55);
        bootstrap();
        dueNow("com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job");

        String wifiOff = app.getString(R.string.ds_wifi_not_enabled);
        waitFor("Wi-Fi off status shown by Overdrive", () -> statusNotification() != null
                && wifiOff.equals(statusNotification().extras.getString(Notification.EXTRA_TEXT)));
        Notification status = statusNotification();

        status.contentIntent.send();
        waitFor("Wi-Fi enabled", wm::isWifiEnabled);
        waitFor("not-connected status", () -> NotificationManager.getInstance().checkStatusNotification(
                app, app.getString(R.string.ds_wifi_not_connected), R.drawable.ds_status_offline, 0));
        assertTrue(wm.isWifiEnabled());
    }
}
