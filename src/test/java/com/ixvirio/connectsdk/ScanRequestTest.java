package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvirio.hotspot.core.SSID;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 21, ScanRequest: on cellular with no recent scan results, the network manager's scan job
 * starts the ScanRequest service, whose Wi-Fi scan brings results into the scan list; the service
 * then stops itself.
 */
public class ScanRequestTest extends SdkTestBase {

    @Test
    public void scanJobStartsScanRequestWhoseScanFillsScanList() throws Exception {
        bootstrap();
        dueNow("com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job");
        Intent[] request = new Intent[1];
        waitFor("ScanRequest started", () -> (request[0] = startedScanRequest()) != null);

        ScanList scanList = new ScanList(app, Connect.getPolicy(app));
        SSID cafe = new SSID("436166654e6574", "020000000001");
        assertNull(scanList.entry(app, cafe));
        // What the radio finds once the scan has been asked for.
        scanFinds("CafeNet", "02:00:00:00:00:01", -55);
        ScanRequest service = Robolectric.buildService(ScanRequest.class, request[0]).create()
                .startCommand(0, 1).get();

        waitFor("scan list entry", () -> scanList.entry(app, cafe) != null);
        assertEquals(-55, scanList.entry(app, cafe).rssi);
        waitFor("service stopped", () -> shadowOf(service).isStoppedBySelf());
    }

    /** The next start of the ScanRequest service, or null. */
    private Intent startedScanRequest() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ScanRequest.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
