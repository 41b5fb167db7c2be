package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hotspot built the way connectsdk's Core.createHandle builds it, answering through the native
 * stand-in (stubs/native/ixvirio-jni.c).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

    /** As Core.createHandle: identifiers from Bootstrap, license, endpoints, policy config. */
    private static Hotspot createLikeCore(Context context, String deviceId) {
        Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();
        identifiers.androidId = deviceId;
        identifiers.deviceId = deviceId;
        identifiers.operatorName = "unknown/unknown [0/0]";

        // connect_license is an empty string in this project; the endpoints point at this machine.
        String license = "";
        String endpoints = "https|localhost|localhost|localhost|localhost";

        Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
        config.logUploadMode = 0;
        config.maxGreyShade = 14;

        return new Hotspot(context, license, identifiers, config, endpoints, false, 0, null);
    }

    @Test
    public void createdAsCoreDoesItAnswersUuidAndLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Hotspot hotspot = createLikeCore(context, "9774d56d682e549c");

        String uuid = hotspot.hotspotUuid();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // The core keeps its files (the credential keystore among them) in this directory.
        assertTrue(context.getFileStreamPath("ixvirio").isDirectory());

        final List<Intent> received = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(Hotspot.LOGIN_STARTED);
        filter.addAction(Hotspot.LOGIN_NONE_REQUIRED);
        filter.addAction(Hotspot.LOGIN_FAILED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        SSID ssid = SSID.fromSsidString("\"Cafe\"");
        hotspot.hotspotLogin(ssid, "001122aabbcc");

        // The login runs on its own thread; its broadcasts are delivered on the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (received.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, received.size());
        assertEquals(Hotspot.LOGIN_STARTED, received.get(0).getAction());
        Intent outcome = received.get(1);
        assertEquals(Hotspot.LOGIN_NONE_REQUIRED, outcome.getAction());
        assertEquals(ssid.getHexSsid(), outcome.getStringExtra("ssid"));
        assertEquals("001122aabbcc", outcome.getStringExtra("bssid"));

        hotspot.hotspotDeinit();
    }
}
