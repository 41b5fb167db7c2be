/*
 * Runs a ScanList directly on hand-built scan results to check the rules it ranks by. The first
 * test writes a server configuration naming a partner network and saves two networks in the
 * WifiManager shadow, then reads the managed flag that each scanned access point gets. The second
 * test keeps the default policy, checks which BSSIDs pass the RSSI floor into the active list, and
 * then steps the blacklist through its backoff, its clearing and its permanent entries. Each test
 * builds its own Policy and ScanList on the shared Application, and the helpers turn readable
 * names into the hex SSID keys the scan list stores.
 */
package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Job 15: the scan list's rules the network manager ranks by: managed flags, the RSSI floor of the
 * active list, and blacklisting with its backoff.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanListRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the hex form that SSID keys on, which is also the form the partner list in the
     * configuration takes.
     */
    private static String hex(String name) {
        return SSID.fromSsidString(name).getHexSsid();
    }

    /**
     * ScanResult.timestamp counts microseconds since boot, so elapsedRealtime in milliseconds
     * times 1000 marks the result as seen just now; the 2412 MHz frequency stays fixed.
     */
    private static ScanResult seen(String name, String bssid, String capabilities, int level) {
        ScanResult result = ShadowScanResult.newInstance(name, bssid, capabilities, level, 2412);
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    /**
     * The BSSID is passed without colons, the form in which the scan list keys its entries.
     */
    private int flag(ScanList sl, String name, String bssid) {
        return sl.entry(app, new SSID(hex(name), bssid)).getManagedFlag();
    }

    /**
     * A TreeSet makes the comparison with the expected sets ignore order and duplicates.
     */
    private static Set<String> bssids(ScanList sl, Application app) {
        Set<String> found = new TreeSet<>();
        for (ScanEntry e : sl.getActive(app)) {
            found.add(e.bssid);
        }
        return found;
    }

    /**
     * The expiry must land between the start time plus the wait and the present time plus the
     * wait, which tolerates clock movement during the call; for 2 minutes, 120000 ms is added to
     * both bounds.
     */
    private static void assertBlacklistedFor(long minutes, long before, ScanEntry entry) {
        long until = entry.getBlacklistedUntil();
        assertTrue("until " + until, until >= before + minutes * 60000
                && until <= System.currentTimeMillis() + minutes * 60000);
    }

    @Test
    public void managedFlagsFollowPartnerListThenSpecialNetworksThenSavedNetworks() throws Exception {
        // The file is written before the Policy and ScanList are created below, so its partner
        // list is the one they rank by.
        File dir = app.getFileStreamPath("ixvirio");
        dir.mkdirs();
        Files.write(new File(dir, "config").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">"
                + "<dict><key>default</key><dict><key>preferred-partners-networks</key><string>" + hex("CafeNet")
                + "</string></dict></dict></plist>").getBytes(StandardCharsets.UTF_8));
        WifiManager wm = app.getSystemService(WifiManager.class);
        // Home is saved as WPA-PSK and attwifi as open, so a saved secured network can be told
        // apart from a saved open one.
        for (String saved : new String[] {"Home", "attwifi"}) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration holds a plain-text SSID in quotes.
            config.SSID = "\"" + saved + "\"";
            config.allowedKeyManagement.set(saved.equals("Home") ? WifiConfiguration.KeyMgmt.WPA_PSK
                    : WifiConfiguration.KeyMgmt.NONE);
            wm.addNetwork(config);
        }

        Policy policy = new Policy(app);
        ScanList sl = new ScanList(app, policy);
        sl.update(app, policy, Arrays.asList(
                seen("CafeNet", "02:00:00:00:00:01", "[ESS]", -55),
                seen("CafeNet", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -55),
                seen("attwifi", "02:00:00:00:00:03", "[ESS]", -55),
                seen("HP-Print-42", "02:00:00:00:00:04", "[ESS]", -55),
                seen("Home", "02:00:00:00:00:05", "[WPA2-PSK-CCMP][ESS]", -55),
                seen("Street", "02:00:00:00:00:06", "[ESS]", -55)));

        assertEquals(ScanList.PREFERRED, flag(sl, "CafeNet", "020000000001"));
        // The partner list names open networks only.
        assertEquals(ScanList.UNKNOWN, flag(sl, "CafeNet", "020000000002"));
        // A known good network stays managed even when saved; a known bad one is excluded.
        assertEquals(ScanList.ACTIVE, flag(sl, "attwifi", "020000000003"));
        assertEquals(ScanList.EXCLUDED, flag(sl, "HP-Print-42", "020000000004"));
        // Home is saved and secured, so it ranks PRIVATE, while Street is neither listed nor saved
        // and stays UNKNOWN.
        assertEquals(ScanList.PRIVATE, flag(sl, "Home", "020000000005"));
        assertEquals(ScanList.UNKNOWN, flag(sl, "Street", "020000000006"));
    }

    @Test
    public void blacklistingBacksOffPerSsidAndKeepsNetworksOutOfTheActiveList() throws Exception {
        Policy policy = new Policy(app);
        ScanList sl = new ScanList(app, policy);
        sl.policyUpdated(app, policy); // the defaults: RSSI floor -70
        // Weak sits exactly at -70, so it is left out of the active list: a network must be
        // strictly above the floor.
        sl.update(app, policy, Arrays.asList(
                seen("CafeNet", "02:00:00:00:00:01", "[ESS]", -55),
                seen("CafeNet", "02:00:00:00:00:02", "[ESS]", -60),
                seen("Street", "02:00:00:00:00:06", "[ESS]", -50),
                seen("Weak", "02:00:00:00:00:07", "[ESS]", -70)));
        // Only access points above the floor are active.
        assertEquals(new TreeSet<>(Arrays.asList("020000000001", "020000000002", "020000000006")), bssids(sl, app));

        SSID cafe = new SSID(hex("CafeNet"), "020000000001");
        long before = System.currentTimeMillis();
        // Blacklisting one BSSID of CafeNet and then reading the other BSSID checks that the
        // blacklisting spreads across the SSID.
        assertTrue(sl.setBlacklisted(app, cafe, "020000000001", policy, false));
        // Blacklisting covers every active access point of the SSID, first for 2 minutes.
        assertBlacklistedFor(2, before, sl.entry(app, new SSID(hex("CafeNet"), "020000000002")));
        assertEquals(new TreeSet<>(Arrays.asList("020000000006")), bssids(sl, app));
        // Each further blacklisting multiplies the wait by 4.
        assertTrue(sl.setBlacklisted(app, cafe, "020000000001", policy, false));
        // The second call gives 2 × 4 = 8 minutes, still measured from the same start time.
        assertBlacklistedFor(8, before, sl.entry(app, cafe));
        // An access point of the SSID seen later inherits the blacklisting.
        sl.update(app, policy, Arrays.asList(seen("CafeNet", "02:00:00:00:00:08", "[ESS]", -50)));
        assertTrue(sl.entry(app, new SSID(hex("CafeNet"), "020000000008")).isBlacklisted());

        // Clearing keeps permanent blacklistings and restarts the backoff.
        SSID street = new SSID(hex("Street"), "020000000006");
        assertTrue(sl.setBlacklistedPermanently(street, "020000000006"));
        assertTrue(sl.clearBlacklist());
        assertFalse(sl.isBlacklisted(cafe, "020000000001"));
        assertTrue(sl.isPermanentlyBlacklisted(street, "020000000006"));
        // The start time is taken again because clearing restarted the backoff at 2 minutes.
        before = System.currentTimeMillis();
        assertTrue(sl.setBlacklisted(app, cafe, "020000000001", policy, false));
        assertBlacklistedFor(2, before, sl.entry(app, cafe));
        // However often it has been blacklisted, the wait stays at the 120-minute cap.
        for (int i = 0; i < 16; i++) {
            // Seventeen calls are made in all since the clearing; without the cap the wait would
            // grow to 2 × 4^16 minutes.
            assertTrue(sl.setBlacklisted(app, cafe, "020000000001", policy, false));
        }
        assertBlacklistedFor(120, before, sl.entry(app, cafe));
        // Clearing with activesOnly (a server grey-shade change) lifts permanent ones too.
        assertTrue(sl.clearBlacklist(true));
        // Street was blacklisted permanently before the first clearing, so this shows that the
        // activesOnly clear removes it as well.
        assertFalse(sl.isBlacklisted(street, "020000000006"));
    }
}
