package com.ixvirio.connectsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: starting services saves the identifiers and the prime job drives the state machine. */
public class ServicesStartJobTest extends SdkTestBase {

    @Test
    public void startServicesSavesIdentifiersAndPrimes() throws Exception {
        Connect.startServicesWithAndroidId(app, "feedface01");

        assertTrue(Connect.isServiceStarted(app));
        waitFor("waiting for bootstrap", () -> Connect.getCurrentState(app) == Connect.State.WAITINGFORBOOTSTRAP);
        // Without an accepted EULA registration does not go on.
        assertFalse(Bootstrap.getBootstrapCompleted(app));
        // The device identifiers job takes the saved Android id as the device id.
        waitFor("identifiers checked", () -> "feedface01".equals(Bootstrap.getIdentifiers(app).deviceId));
    }
}
