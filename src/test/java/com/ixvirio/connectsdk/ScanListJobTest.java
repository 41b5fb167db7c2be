package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirio.hotspot.core.SSID;

import org.junit.Test;

/** Job 15: on cellular the network manager's scan job keeps the scan results, ranked as managed. */
public class ScanListJobTest extends SdkTestBase {

    @Test
    public void scanOnCellularKeepsResults() throws Exception {
        serverConfig("<key>preferred-partners-networks</key><string>436166654e6574</string>");
        scanFinds("CafeNet", "02:00:00:00:00:01", -55);
        bootstrap();

        ScanEntry entry = rankedEntry(new SSID("436166654e6574", "020000000001"));
        assertEquals(-55, entry.rssi);
        assertTrue(entry.isManaged());
    }
}
