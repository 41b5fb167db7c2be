package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: how Policy layers the client-policy asset (ewfn-cpid 1 and the user-configurable list),
 * the user policy and the server config, and what a server config update changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyLayersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes the server config (files/ixvirio/config): one dictionary per policy name. */
    private void serverConfig(String policies) throws Exception {
        File dir = app.getFileStreamPath("ixvirio");
        dir.mkdirs();
        Files.write(new File(dir, "config").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<plist version=\"1.0\"><dict>" + policies + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void selectedPolicyThenServerDefaultThenAssetAndUserOnlyForListedKeys() throws Exception {
        serverConfig("<key>default</key><dict><key>rssi-floor</key><integer>-80</integer>"
                + "<key>passive</key><integer>3</integer><key>cvn-disabled</key><false/></dict>"
                + "<key>gold</key><dict><key>rssi-floor</key><integer>-75</integer></dict>");
        Policy policy = new Policy(app);
        assertEquals(-80, policy.getValueInteger(app, "rssi-floor", 0));
        // Only the asset holds ewfn-cpid.
        assertEquals(1, policy.getValueInteger(app, "ewfn-cpid", -1));

        // A selected policy wins for its own keys; the server's "default" fills the others.
        policy.setPolicyName(app, "gold");
        assertEquals(-75, policy.getValueInteger(app, "rssi-floor", 0));
        assertEquals(3, policy.getValueInteger(app, "passive", -1));

        // The user layer beats the server, but only for keys the asset lists as user configurable.
        assertTrue(policy.setValueBoolean(app, "cvn-disabled", true));
        assertTrue(policy.getValueBoolean(app, "cvn-disabled", false));
        assertFalse(policy.setValueInteger(app, "rssi-floor", -50));
        assertEquals(-75, policy.getValueInteger(app, "rssi-floor", 0));
    }

    @Test
    public void configUpdateKeepsUserValuesAndLocalOverrideLetsTheAssetWin() throws Exception {
        serverConfig("<key>default</key><dict><key>ewfn-cpid</key><integer>7</integer>"
                + "<key>cvn-disabled</key><false/></dict>");
        Policy policy = new Policy(app);
        assertEquals(7, policy.getValueInteger(app, "ewfn-cpid", -1));
        assertTrue(policy.setValueBoolean(app, "cvn-disabled", true));

        // The server sends a new config that turns the local override on.
        serverConfig("<key>default</key><dict><key>ewfn-cpid</key><integer>9</integer>"
                + "<key>rssi-floor</key><integer>-80</integer><key>cvn-disabled</key><false/>"
                + "<key>local-policy-override-enabled</key><true/></dict>");
        assertTrue(policy.reloadPolicy(app));
        assertEquals(-80, policy.getValueInteger(app, "rssi-floor", 0));
        // With the override on, the asset outranks the server for a key both hold.
        assertEquals(1, policy.getValueInteger(app, "ewfn-cpid", -1));
        // The user's value survives the update, read back from user-policy.plist by a new Policy too.
        assertTrue(policy.getValueBoolean(app, "cvn-disabled", false));
        assertTrue(new Policy(app).getValueBoolean(app, "cvn-disabled", false));
    }
}
