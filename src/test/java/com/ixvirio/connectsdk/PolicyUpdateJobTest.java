package com.ixvirio.connectsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.core.SSID;

import org.junit.Test;

/**
 * Job 14: a configuration the server has ready is announced at the aggregate report, handled
 * (DataTrackingService's handle-notifications job) and its page list is broadcast to the app.
 */
public class PolicyUpdateJobTest extends SdkTestBase {

    private static final String REPORT_JOB = constant(DataTrackingService.class, "AGGREGATE_REPORT_JOB_TAG");

    @Test
    public void configUpdateAtReportBroadcastsPages() throws Exception {
        bootstrap();
        scanFinds("Street", "02:00:00:00:00:06", -50);
        ScanList scanList = new ScanList(app, Connect.getPolicy(app));
        scanList.update(app, Connect.getPolicy(app), app.getSystemService(WifiManager.class).getScanResults());
        SSID street = new SSID(SSID.fromSsidString("Street").getHexSsid(), "020000000006");
        assertTrue(scanList.setBlacklistedPermanently(street, "020000000006"));
        coreFile("config.new", serverPolicy("<key>ewfn-cpid</key><integer>1</integer><key>view-pager-pages</key><dict>"
                + "<key>normal-pages</key><array><string>Slider</string><string>Data</string></array></dict>"));
        dueNow(REPORT_JOB);

        waitFor("page list broadcast", () -> !broadcasts(Connect.UPDATE_UI_VIEWPAGES).isEmpty());
        assertArrayEquals(new String[] {"Slider", "Data"}, broadcasts(Connect.UPDATE_UI_VIEWPAGES).get(0)
                .getStringArrayExtra(Connect.EXTRA_VIEW_PAGER_PAGES));
        // Neither configuration sets max-grey-shade, so the level stays and so do permanent blacklistings.
        assertTrue(scanList.isPermanentlyBlacklisted(street, "020000000006"));
    }
}
