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
        assertTrue(NetworkService.isEnabled(app));

        Connect.stopServices(app);
        waitFor("stopped", () -> Connect.getCurrentState(app) == Connect.State.STOPPED);
        assertFalse(Connect.isServiceStarted(app));
        assertFalse(NetworkService.isEnabled(app));
        for (String tag : new String[] {
                "com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job",
                "com.devicscape.connectsdk.sentinel.service-check-a-job",
                "com.devicscape.connectsdk.datatrackingservice.aggregate-report-job"}) {
            assertFalse(tag, hasWork(tag, WorkInfo.State.ENQUEUED));
        }
    }
}
