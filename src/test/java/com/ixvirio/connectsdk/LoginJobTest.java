package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/** Job 11: a login job ends in the status notification. */
public class LoginJobTest extends SdkTestBase {

    @Test
    public void loginEndsInStatusNotification() throws Exception {
        joinManagedWifiAndLogIn();

        // A partner network is a managed (CVN) network.
        String loggedIn = app.getString(R.string.ds_wifi_logged_in, app.getString(R.string.ds_wifi_logged_in_cvn_suffix));
        waitFor("logged-in status", () -> statusText().equals(loggedIn));
        Notification status = NotificationManager.getInstance().getStatusNotification(app);
        assertEquals(R.drawable.ds_status_online_cvn, status.getSmallIcon().getResId());
        // No activity is configured for a tap: it goes to the package's no-op broadcast.
        assertTrue(shadowOf(status.contentIntent).isBroadcast());
        // Overdrive, the foreground service, shows it.
        waitFor("shown by Overdrive", () -> loggedIn.equals(statusNotification().extras.getString(Notification.EXTRA_TEXT)));
    }

    private String statusText() {
        Notification status = NotificationManager.getInstance().getStatusNotification(app);
        return status == null ? "" : status.extras.getString(Notification.EXTRA_TEXT);
    }
}
