/*
 * Checks that stopping services after a bootstrap moves the SDK to STOPPED, clears the started
 * flag, turns the network service off and leaves none of three recurring jobs enqueued: the
 * network manager's scan job, the Sentinel check and the aggregate report.
 */
package com.ixvirio.connectsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import org.junit.Test;

/** Job 22: Connect.stopServices stops every worker. */
public class StopServicesJobTest extends SdkTestBase {

    @Test
    public void stopServicesStopsWorkers() throws Exception {
        bootstrap();
        // The service has to be on first, or the later check that it is off would prove nothing.
        assertTrue(NetworkService.isEnabled(app));

        Connect.stopServices(app);
        // stopServices completes in the background, so the state is polled before the other checks
        // run.
        waitFor("stopped", () -> Connect.getCurrentState(app) == Connect.State.STOPPED);
        assertFalse(Connect.isServiceStarted(app));
        assertFalse(NetworkService.isEnabled(app));
        for (String tag : new String[] {
                "com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job",
                constant(Sentinel.class, "SERVICE_CHECK_A_JOB_TAG"),
                constant(DataTrackingService.class, "AGGREGATE_REPORT_JOB_TAG")}) {
            // The tag is the assertion message, so a failure names the job that stayed enqueued.
            assertFalse(tag, hasWork(tag, WorkInfo.State.ENQUEUED));
        }
    }
}
