package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 10: Wi-Fi connect and disconnect from ConnectReceiver end in session-status broadcasts. */
public class WifiEventJobTest extends SdkTestBase {

    @Test
    public void connectAndDisconnectReportSessionStatus() throws Exception {
        // "CafeNet" as a partner network of the server configuration makes it managed.
        serverConfig("<key>preferred-partners-networks</key><string>436166654e6574</string>");
        scanFinds("CafeNet", "02:00:00:00:00:01", -55);
        bootstrap();
        ScanList scanList = new ScanList(app, Connect.getPolicy(app));
        dueNow("com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job");
        waitFor("scan list entry", () -> scanList.entry(app, new com.ixvirio.hotspot.core.SSID("436166654e6574", "020000000001")) != null);

        NetworkInfo connected = joinWifi("CafeNet", "02:00:00:00:00:01");
        app.sendBroadcast(connectivityIntent(connected));
        waitFor("on Wi-Fi", () -> Connect.getCurrentState(app) == Connect.State.ONWIFI);
        waitFor("login job", () -> !loginJobs().isEmpty());
        runLoginJobs();
        waitFor("session status at session start", () -> broadcasts(Connect.WIFI_SESSION_STATUS).size() == 1);

        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(connectivityIntent(disconnected));
        waitFor("session status at session end", () -> broadcasts(Connect.WIFI_SESSION_STATUS).size() == 2);
        assertEquals("436166654e6574", broadcasts(Connect.WIFI_SESSION_STATUS).get(1).getStringExtra(Connect.EXTRA_SSID));
    }
}
