package com.ixvirio.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;

import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Job 18: the location update job takes a fix and a scan and schedules a report, whose run hands
 * both to the core; a later fix that has not moved far enough reports nothing. The core is the
 * native stand-in, which keeps each location update as a line of its location log.
 */
public class LocationServiceTest extends SdkTestBase {

    private static final String UPDATE_JOB_TAG =
        constant(LocationService.class, "LOCATION_UPDATE_JOB_TAG");
    private static final String REPORT_JOB_TAG =
        constant(LocationService.class, "LOCATION_REPORT_JOB_TAG");

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(12.0);
        location.setAccuracy(8.0f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static ScanResult seen(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    /** The core's location log: one tab-separated line per location update it was given. */
    private List<String> locationLog() throws Exception {
        File log = new File(app.getFileStreamPath("ixvirio"), "location.log");
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)
                            : Collections.<String>emptyList();
    }

    private Set<UUID> ids(String tag) throws Exception {
        Set<UUID> ids = new HashSet<>();
        for (WorkInfo info : work(tag)) {
            ids.add(info.getId());
        }
        return ids;
    }

    /** True once a job with this tag, other than the ones given, has finished. */
    private boolean anotherFinished(String tag, Set<UUID> earlier) throws Exception {
        for (WorkInfo info : work(tag)) {
            if (!earlier.contains(info.getId()) && info.getState().isFinished())
                return true;
        }
        return false;
    }

    /**
     * As waitFor, for 40 s: long enough for the update job's 30 s wait for the last known fix,
     * which runs in full when the fix is handed over just before that wait begins (a race that
     * LocationService accepts).
     */
    private void waitForUpdateJob(String what, Callable<Boolean> condition) throws Exception {
        try {
            waitFor(what, condition);
        } catch (AssertionError e) {
            waitFor(what, condition);
        }
    }

    @Test
    public void updateJobReportsFixAndScanToTheCoreThenNotAFixCloseBy() throws Exception {
        bootstrap();
        joinWifi("Cafe", "00:11:22:aa:bb:cc");
        SSID network = SSID.getCurrentSSID(app);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));

        // No recent fix is known, so the job asks for one and for a scan; the fix comes first.
        LocationService.startServices(app, network.getHexSsid(), network.getBssid());
        waitForUpdateJob("location request", () -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        locations.simulateLocation(fix(47.6062, -122.3321));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
            seen("Cafe", "00:11:22:aa:bb:cc", "[ESS]", -50),
            seen("Office", "00:11:22:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -60)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor("location report", () -> hasWork(REPORT_JOB_TAG, WorkInfo.State.SUCCEEDED));

        List<String> log = locationLog();
        assertEquals(1, log.size());
        String[] update = log.get(0).split("\t", -1);
        assertEquals(47.6062, Double.parseDouble(update[0]), 1e-6);
        assertEquals(-122.3321, Double.parseDouble(update[1]), 1e-6);
        // The scan summary: hex SSID, BSSID, RSSI and secure flag of each network seen.
        List<String> scans = Arrays.asList(update[4].split(":"));
        assertEquals(2, scans.size());
        assertTrue(update[4], scans.contains("43616665,001122aabbcc,-50,0"));
        assertTrue(update[4], scans.contains("4f6666696365,001122ddeeff,-60,1"));
        // The network the job was started for: its SSID bytes and BSSID.
        assertEquals("43616665", update[5]);
        assertEquals(network.getBssid(), update[6]);

        // About 4 m north of the reported fix, and recent, so the next job takes it at once.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.6062 + 0.000036, -122.3321));
        Set<UUID> firstUpdate = ids(UPDATE_JOB_TAG);
        Set<UUID> firstReport = ids(REPORT_JOB_TAG);
        LocationService.startServices(app, network.getHexSsid(), network.getBssid());
        waitForUpdateJob("second update job", () -> anotherFinished(UPDATE_JOB_TAG, firstUpdate));

        assertEquals(47.6062 + 0.000036,
            new PrefsHelper(app, "locationservice-prefs").get("last-fix-lat", 0.0), 1e-9);
        // No other report was scheduled, and the core got no other update.
        assertEquals(firstReport, ids(REPORT_JOB_TAG));
        assertEquals(1, locationLog().size());
    }
}
