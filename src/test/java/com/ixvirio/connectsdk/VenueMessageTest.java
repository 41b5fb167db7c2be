package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * Job 19: after login, the venue's post-login message (the core's answer: "title: text", then
 * \u0001 and a URL) becomes a notification; the venue-message setting turns it off.
 */
public class VenueMessageTest extends SdkTestBase {

    @Test
    public void postLoginMessageBecomesNotification() throws Exception {
        venueSends("CafeNet: Refills are free today\u0001http://localhost/w?v=cafe");
        joinManagedWifiAndLogIn();

        waitFor("venue message", () -> postLoginNotification() != null);
        Notification venue = postLoginNotification();
        assertEquals("Refills are free today", venue.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CafeNet", venue.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noNotificationWhenVenueMessagesDisabled() throws Exception {
        venueSends("CafeNet: Refills are free today\u0001http://localhost/w?v=cafe");
        Connect.setVenueMessageEnabled(app, false);
        joinManagedWifiAndLogIn();

        // The core's notifications are handled next, after the post-login message.
        waitFor("notifications job", () -> !work("com.ixvirio.connectsdk.networkservice.handle-notifications-job").isEmpty());
        assertNull(postLoginNotification());
    }

    /** Places the post-login message where the core stand-in reads it (files/ixvirio/post-login-message). */
    private void venueSends(String message) throws Exception {
        coreFile("post-login-message", message);
    }

    /** The posted notification with the post-login icon, or null. */
    private Notification postLoginNotification() {
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.getSmallIcon() != null && n.getSmallIcon().getResId() == R.drawable.ds_hotspot_post_login_icon) {
                return n;
            }
        }
        return null;
    }
}
