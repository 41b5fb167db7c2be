package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.HotspotSessionReporter2;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Job 17: per-session and aggregate byte accounting. With android.net.TrafficStats counters, Wi-Fi
 * bytes are the total minus the mobile ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTrafficRuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void counters(int totalRx, int totalTx, int mobileRx, int mobileTx) {
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
    }

    @Test
    public void wifiBytesCountPerSessionAndPerCategoryAcrossACounterRestart() throws Exception {
        // The server config names the counters per Android version range, both ends included.
        int sdk = Build.VERSION.SDK_INT;
        File dir = app.getFileStreamPath("ixvirio");
        dir.mkdirs();
        Files.write(new File(dir, "config").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">"
                + "<dict><key>default</key><dict><key>traffic-stats</key><dict>"
                + "<key>proc-net-dev</key><dict><key>from-android-version</key><integer>1</integer>"
                + "<key>to-android-version</key><integer>" + (sdk - 1) + "</integer></dict>"
                + "<key>android-net-trafficstats</key><dict><key>from-android-version</key><integer>" + sdk
                + "</integer><key>to-android-version</key><integer>" + sdk + "</integer></dict>"
                + "</dict></dict></dict></plist>").getBytes(StandardCharsets.UTF_8));
        int mode = Connect.getTrafficStatsMode(app, new Policy(app));
        assertEquals(TrafficStats.TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS, mode);

        HotspotSessionReporter2 reporter = new HotspotSessionReporter2(true, mode, null, null);
        counters(10000, 2000, 4000, 500);
        reporter.resetStats(app);
        // Joining an open network: its category, then its session.
        reporter.setAggregateWifiCategory(app, false);
        reporter.startWifiSession(app, System.currentTimeMillis(), new SSID("436166654e6574", "020000000001"));
        counters(13000, 2600, 4000, 500);
        assertEquals(3000 + 600, reporter.getSessionTotalData(app));
        // Mobile bytes are not the session's.
        counters(14000, 2800, 5000, 700);
        assertEquals(3600, reporter.getSessionTotalData(app));
        // A Wi-Fi counter that went back (9000 -> 500) restarted: all of its new value counts.
        counters(5500, 2800, 5000, 700);
        assertEquals(3600 + 500, reporter.getSessionTotalData(app));

        reporter.sessionEnded(app);
        reporter.setAggregateWifiCategory(app, null);
        // Wi-Fi bytes after the session and without a category count nowhere.
        counters(6500, 2900, 5000, 700);
        assertEquals(0, reporter.getSessionTotalData(app));

        AnalyticsReporter report = new AnalyticsReporter(app);
        reporter.consumeAggregateSessionStats(app, report);
        JSONObject json = new JSONObject(report.getJSON());
        assertEquals(3500, json.getLong("srorx"));
        assertEquals(600, json.getLong("srotx"));
        assertEquals(0, json.getLong("srsrx"));
        // Mobile bytes of an unknown bearer go to the unknown bucket.
        assertEquals(1000, json.getLong("srmurx"));
        assertEquals(200, json.getLong("srmutx"));
    }
}
