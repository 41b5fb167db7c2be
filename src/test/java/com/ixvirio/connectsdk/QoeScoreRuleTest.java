package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Job 16: the Wi-Fi QoE score: 1 - e^(-0.1 * dB above the policy's RSSI floor), never below 0,
 * averaged with the scan list's estimate for the network once one is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class QoeScoreRuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ScanResult seen(String bssid, int level) {
        ScanResult result = ShadowScanResult.newInstance("CafeNet", bssid, "[ESS]", level, 2412);
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    @Test
    public void scoreFollowsSignalAboveFloorAndBlendsTheStoredEstimate() throws Exception {
        // Built before the config exists, so the scan list's shared cache keeps its defaults.
        ScanList sl = new ScanList(app, new Policy(app));
        File dir = app.getFileStreamPath("ixvirio");
        dir.mkdirs();
        Files.write(new File(dir, "config").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">"
                + "<dict><key>default</key><dict><key>rssi-floor</key><integer>-80</integer></dict></dict></plist>")
                .getBytes(StandardCharsets.UTF_8));
        Policy policy = new Policy(app);
        sl.update(app, policy, Arrays.asList(seen("02:00:00:00:00:01", -60), seen("02:00:00:00:00:02", -85)));
        String cafe = SSID.fromSsidString("CafeNet").getHexSsid();
        ScanEntry strong = sl.entry(app, new SSID(cafe, "020000000001"));
        ScanEntry belowFloor = sl.entry(app, new SSID(cafe, "020000000002"));

        QoE qoe = new QoE();
        double rssiScore = 1 - Math.exp(-2); // 20 dB above the floor
        assertEquals(rssiScore, qoe.qosScore(app, policy, sl, strong), 1e-9);
        assertEquals(0.0, qoe.qosScore(app, policy, sl, belowFloor), 0.0);

        // A QoS result stores congestion x bandwidth score (0.8 x 0.5) as the network's estimate.
        sl.updateScores(strong.ssid, "020000000001", 0.8, 2048, 0.5, rssiScore);
        assertEquals((rssiScore + 0.4) / 2, qoe.qosScore(app, policy, sl, strong), 1e-9);
    }
}
