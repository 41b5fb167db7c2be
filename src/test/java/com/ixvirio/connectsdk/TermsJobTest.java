/*
 * Follows a login to a network that asks for terms. The core's terms-networks file lists CafeNet,
 * so the managed Wi-Fi join posts the terms notification. Its content Intent opens
 * DisplayTCActivity, and the dialog's positive button runs the handle-terms job. The test then
 * runs the next login jobs and expects the logged-in status text, which shows the accepted terms
 * carry over to the following login.
 */
package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 12: a hotspot that asks for its terms gets the terms notification, which opens
 * DisplayTCActivity; accepting runs the handle-terms job, and the next login needs no terms.
 */
public class TermsJobTest extends SdkTestBase {

    @Test
    public void termsAskedAtLoginAcceptedThenLoginNeedsNone() throws Exception {
        // Written before the join, so the join's login already sees CafeNet as a network that asks
        // for terms.
        coreFile("terms-networks", "CafeNet\n");
        joinManagedWifi();

        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // The notification is posted from background work, so it is polled for rather than read at
        // once.
        waitFor("terms notification", () -> shadowOf(nm).getNotification(NotificationManager.TC_NOTIFICATION_ID) != null);
        Notification terms = shadowOf(nm).getNotification(NotificationManager.TC_NOTIFICATION_ID);
        // getSavedIntent reads the Intent inside the notification's PendingIntent, so the test can
        // start the very screen a tap would open.
        Intent opens = shadowOf(terms.contentIntent).getSavedIntent();
        assertEquals(DisplayTCActivity.class.getName(), opens.getComponent().getClassName());

        Robolectric.buildActivity(DisplayTCActivity.class, opens).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog names the network whose terms it shows.
        assertEquals("CafeNet", ((TextView) dialog.findViewById(R.id.connect_tc_ssid_msg)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing accept only enqueues the job; SUCCEEDED shows it ran to the end.
        waitFor("terms handled", () -> hasWork(constant(ConnectService.class, "HANDLE_TERMS_JOB_TAG"),
                androidx.work.WorkInfo.State.SUCCEEDED));

        waitFor("next login job", () -> !loginJobs().isEmpty());
        runLoginJobs();
        // The expected text fills the logged-in format string with the suffix resource.
        String loggedIn = app.getString(R.string.ds_wifi_logged_in, app.getString(R.string.ds_wifi_logged_in_cvn_suffix));
        waitFor("logged-in status", () -> {
            Notification status = NotificationManager.getInstance().getStatusNotification(app);
            return status != null && loggedIn.equals(status.extras.getString(Notification.EXTRA_TEXT));
        });
    }
}
