/*
 * Starts the services without accepting the EULA, then waits for both the reminder notification
 * and its enqueued job. Sending the notification's delete intent stands in for a swipe, and the
 * test then checks that exactly one reminder job is enqueued again under a new id.
 */
package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import androidx.work.WorkInfo;

import java.util.UUID;

import org.junit.Test;

/** Job 13: the EULA reminder is shown; clearing it reschedules the reminder job. */
public class EulaReminderJobTest extends SdkTestBase {

    private static final String EULA_JOB = constant(ConnectService.class, "EULA_NOTIFICATION_JOB_TAG");

    @Test
    public void clearingTheReminderReschedulesIt() throws Exception {
        Connect.startServicesWithAndroidId(app, "feedface02");
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        waitFor("EULA reminder", () -> shadowOf(nm).getNotification(NotificationManager.GLOBAL_TC_NOTIFICATION_ID) != null);
        waitFor("reminder job", () -> hasWork(EULA_JOB, WorkInfo.State.ENQUEUED));
        Notification reminder = shadowOf(nm).getNotification(NotificationManager.GLOBAL_TC_NOTIFICATION_ID);
        // The swipe below is simulated through this intent, so the test cannot go on without it.
        assertNotNull(reminder.deleteIntent);

        // Kept so the rescheduled job can be told apart from this one: both share the tag but get
        // different work ids.
        UUID first = work(EULA_JOB).get(0).getId();

        // The user swipes the reminder away: the job is cancelled and enqueued anew.
        reminder.deleteIntent.send();
        // The tag is enqueued both before and after the swipe, so only a changed id shows that the
        // job was enqueued anew.
        waitFor("reminder job rescheduled", () -> hasWork(EULA_JOB, WorkInfo.State.ENQUEUED)
                && !work(EULA_JOB).get(0).getId().equals(first));
        assertEquals(1, work(EULA_JOB).size());
    }
}
