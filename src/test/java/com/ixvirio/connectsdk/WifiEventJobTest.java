/*
 * Logs in on managed Wi-Fi, which sends one session-status broadcast. It then sends a Wi-Fi
 * DISCONNECTED connectivity broadcast to ConnectReceiver and expects a second status broadcast
 * naming the network by its hex SSID, after which the SDK state becomes ONCELLULAR.
 */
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
        joinManagedWifiAndLogIn();
        // One broadcast after login is the baseline for the count of two that the disconnect must
        // reach.
        assertEquals(1, broadcasts(Connect.WIFI_SESSION_STATUS).size());

        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(connectivityIntent(disconnected));
        waitFor("session status at session end", () -> broadcasts(Connect.WIFI_SESSION_STATUS).size() == 2);
        assertEquals("436166654e6574", broadcasts(Connect.WIFI_SESSION_STATUS).get(1).getStringExtra(Connect.EXTRA_SSID));
        waitFor("on cellular", () -> Connect.getCurrentState(app) == Connect.State.ONCELLULAR);
    }
}
