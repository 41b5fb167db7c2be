package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;

import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 19, from a scan: the venue message check looks up the access points a scan found and keeps
 * each one's message in the access point database. In its own class, as the SDK's state lives per JVM.
 */
public class VenueScanListTest extends SdkTestBase {

    @Test
    public void scanListCheckLooksUpAccessPointsWhenPolicySetsNoSignalMinimum() throws Exception {
        String message = "CafeNet: Refills are free today\u0001http://localhost/w?v=cafe";
        coreFile("post-login-message", message);
        SSID cafe = new SSID("436166654e6574", "020000000001");
        bootstrap();
        Core.Handle core = Core.createHandle(app, Connect.getPolicy(app));
        try {
            VenueMessage.processScanList(app, Connect.getPolicy(app), new ArrayList<>(Collections.singletonList(
                    new ScanEntry(cafe, "020000000001", "[ESS]", -55, System.currentTimeMillis(), 0))), core);
        } finally {
            core.removeRef();
        }

        AccessPointDB db = new AccessPointDB();
        db.dbOpen(app, true);
        try {
            assertEquals(message, db.get(cafe.getHexSsid(), "020000000001").getMsg());
        } finally {
            db.dbClose();
        }
    }
}
