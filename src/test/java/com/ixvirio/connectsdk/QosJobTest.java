package com.ixvirio.connectsdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: the active network evaluation runs the QoE Wi-Fi check through the core's ping test. */
public class QosJobTest extends SdkTestBase {

    @Test
    public void activeNetworkEvaluationScoresWifi() throws Exception {
        joinManagedWifiAndLogIn();
        double before = Connect.getCurrentWifiQos(app);

        dueNow("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
        waitFor("Wi-Fi QoS score", () -> Connect.getCurrentWifiQos(app) != before);
        double score = Connect.getCurrentWifiQos(app);
        assertTrue("score " + score, score > 0.0 && score <= 1.0);
    }
}
