package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.WorkInfo;

import java.util.UUID;

import org.junit.Test;

/** Job 20: Sentinel restarts a worker that stopped reporting. */
public class SentinelJobTest extends SdkTestBase {

    private static final String SCAN_JOB = "com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job";

    @Test
    public void restartsQuietNetworkManager() throws Exception {
        bootstrap();
        // The network manager last ran ten minutes before the previous check, which already
        // found it quiet twice.
        long now = System.currentTimeMillis();
        app.getSharedPreferences("sentinel-prefs", Context.MODE_PRIVATE).edit()
                .putLong(constant(Sentinel.class, "SERVICE_CHECK_JOB_TAG_PREFIX"), now)
                .putLong("intelligent-network-manager-job", now - 600000L)
                .putInt("intelligent-network-manager-delayed-count", 2)
                .commit();

        UUID scheduled = work(SCAN_JOB).get(0).getId();

        dueNow(constant(Sentinel.class, "SERVICE_CHECK_A_JOB_TAG"));
        // The network manager's services are reset: its scan job is cancelled and enqueued anew.
        waitFor("scan job restarted", () -> hasWork(SCAN_JOB, WorkInfo.State.ENQUEUED)
                && !work(SCAN_JOB).get(0).getId().equals(scheduled));
        assertEquals(0, app.getSharedPreferences("sentinel-prefs", Context.MODE_PRIVATE)
                .getInt("intelligent-network-manager-delayed-count", -1));
    }
}
