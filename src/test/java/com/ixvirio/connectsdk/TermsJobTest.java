package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the terms notification opens DisplayTCActivity; accepting enqueues the handle-terms job. */
public class TermsJobTest extends SdkTestBase {

    @Test
    public void termsNotificationOpensDialogAndAcceptQueuesHandleTerms() throws Exception {
        bootstrap();
        Bundle hotspot = new Bundle();
        hotspot.putString("ssid", "436166654e6574");
        hotspot.putString("bssid", "020000000001");
        Connect.displayTerms(app, hotspot);

        Notification terms = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(NotificationManager.TC_NOTIFICATION_ID);
        Intent opens = shadowOf(terms.contentIntent).getSavedIntent();
        assertEquals(DisplayTCActivity.class.getName(), opens.getComponent().getClassName());

        Robolectric.buildActivity(DisplayTCActivity.class, opens).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("CafeNet", ((TextView) dialog.findViewById(R.id.connect_tc_ssid_msg)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(work(constant(ConnectService.class, "HANDLE_TERMS_JOB_TAG")).isEmpty());
        waitFor("terms handled", () -> hasWork(constant(ConnectService.class, "HANDLE_TERMS_JOB_TAG"),
                androidx.work.WorkInfo.State.SUCCEEDED));
    }
}
