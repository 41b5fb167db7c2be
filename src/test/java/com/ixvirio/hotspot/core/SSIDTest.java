/*
 * Checks how SSID turns Android's Wi-Fi configuration and scan result objects into one form: a
 * plain name, a hex name, a BSSID in lower case without colons, and whether the network is
 * secured; it also checks which inputs are rejected.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSIDTest {

    @Test
    public void fromWifiConfiguration() {
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"Cafe\"";
        open.BSSID = "00:11:22:AA:BB:CC";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // The quotes around the configured name are dropped, so toString gives Cafe and the hex
        // form is the bytes 43 61 66 65.
        SSID ssid = new SSID(open);
        assertEquals("Cafe", ssid.toString());
        assertEquals("43616665", ssid.getHexSsid());
        assertEquals("001122aabbcc", ssid.getBssid());
        assertFalse(ssid.secure());
        assertTrue(SSID.isValidSsidString(open));

        // A hex SSID ("0x" form) and a pre-shared key.
        WifiConfiguration secure = new WifiConfiguration();
        secure.SSID = "0x43616665";
        secure.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // Security here comes from the pre-shared key, though key management says none.
        secure.preSharedKey = "\"passphrase\"";
        ssid = new SSID(secure);
        assertEquals("Cafe", ssid.toString());
        assertNull(ssid.getBssid());
        assertTrue(ssid.secure());

        WifiConfiguration unknown = new WifiConfiguration();
        unknown.SSID = "<unknown ssid>";
        assertFalse(SSID.isValidSsidString(unknown));
    }

    @Test
    public void parseScanResult() {
        ScanResult secure = new ScanResult();
        // The spaces around the name are expected to be trimmed.
        secure.SSID = " Cafe ";
        secure.BSSID = "00:11:22:AA:BB:CC";
        // The WPA2-PSK flag is what marks this network as secured.
        secure.capabilities = "[WPA2-PSK-CCMP][ESS]";
        SSID ssid = SSID.parse(secure);
        assertEquals("Cafe", ssid.toString());
        assertEquals("001122aabbcc", ssid.getBssid());
        assertTrue(ssid.secure());

        // The placeholder BSSID Android gives when it hides the real one.
        ScanResult open = new ScanResult();
        open.SSID = "Cafe";
        open.BSSID = "02:00:00:00:00:00";
        open.capabilities = "[ESS]";
        ssid = SSID.parse(open);
        assertNull(ssid.getBssid());
        assertFalse(ssid.secure());

        ScanResult hidden = new ScanResult();
        // An empty name gives no SSID at all, rather than one with an empty name.
        hidden.SSID = "";
        assertNull(SSID.parse(hidden));
    }
}
