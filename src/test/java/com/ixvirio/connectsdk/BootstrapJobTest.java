/*
 * Starts the services with a fixed Android id and accepts the EULA, then waits for bootstrap and
 * for the cellular state before it checks the network service and the UUID.
 */
package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: registration through to bootstrap complete and the background job flows. */
public class BootstrapJobTest extends SdkTestBase {

    @Test
    public void bootstrapRunsThroughToBackgroundJobFlows() throws Exception {
        Connect.startServicesWithAndroidId(app, "0123456789abcdef");
        Connect.acceptEula(app);

        waitFor("bootstrap complete", () -> Bootstrap.getBootstrapCompleted(app));
        waitFor("on cellular", () -> Connect.getCurrentState(app) == Connect.State.ONCELLULAR);
        assertTrue(NetworkService.isEnabled(app));
        // 36 is the length of a UUID in its usual hyphenated text form, 8-4-4-4-12 hex digits.
        assertEquals(36, Connect.getUuid(app).length());
    }
}
