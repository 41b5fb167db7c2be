/*
 * Pins CoreUtils helpers: MD5 as zero-padded lowercase hex, hex SSIDs decoded as UTF-8, BSSIDs
 * with only the colons removed, and which scan capability strings count as secure.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    @Test
    public void md5IsLowercaseZeroPaddedHex() {
        // The digest of "" holds the bytes 0x00 and 0x04, which must keep their leading zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CoreUtils.md5(""));
        // A second known digest pins the lowercase output.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CoreUtils.md5("abc"));
    }

    @Test
    public void unhexStringDecodesHexSsids() {
        assertEquals("Cafe", CoreUtils.unhexString("43616665"));
        // c3 a9 is one UTF-8 character, so the bytes are decoded as UTF-8, not one character per
        // byte.
        assertEquals("caf\u00e9", CoreUtils.unhexString("636166c3a9"));
        // The round trip strips the surrounding quotes: the hex holds only the name's bytes.
        assertEquals("Cafe", CoreUtils.unhexString(SSID.fromSsidString("\"Cafe\"").getHexSsid()));
    }

    @Test
    public void stripBssidDropsOnlyColons() {
        // Letter case is kept as given.
        assertEquals("001122AAbbcc", CoreUtils.stripBssid("00:11:22:AA:bb:cc"));
    }

    @Test
    public void secureCapabilities() {
        assertTrue(CoreUtils.hasSecureCapability("[WPA2-PSK-CCMP][ESS]"));
        assertTrue(CoreUtils.hasSecureCapability("[WEP][ESS]"));
        assertTrue(CoreUtils.hasSecureCapability("[WPA2-EAP-CCMP][ESS]"));
        assertTrue(CoreUtils.hasSecureCapability("[RSN-SAE-CCMP][ESS]"));
        // A PSK marker counts as secure even after an unknown prefix.
        assertTrue(CoreUtils.hasSecureCapability("[UNKNOWN-PSK]"));

        assertFalse(CoreUtils.hasSecureCapability("[ESS]"));
        // Neither ESS nor WPS marks a network as secure, and an empty string is not secure either.
        assertFalse(CoreUtils.hasSecureCapability("[ESS][WPS]"));
        assertFalse(CoreUtils.hasSecureCapability(""));
    }
}
