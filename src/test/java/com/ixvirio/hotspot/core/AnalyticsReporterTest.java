/*
 * Checks that AnalyticsReporter instances built on one context share their values, so writes from
 * short-lived instances add up in one JSON report, and that clear empties it for every instance.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesFromSeparateInstancesMeetInOneReport() throws Exception {
        // Each write uses a new instance; the totals meet only because the values are shared.
        new AnalyticsReporter(context).setValue("sequence", 42L);
        new AnalyticsReporter(context).incValue("rccloc");
        new AnalyticsReporter(context).incValue("rccloc");
        // incValue with an amount adds it, giving 5 + 3 = 8, while the plain incValue adds one
        // each time, so rccloc reaches 2.
        new AnalyticsReporter(context).incValue("qosw", 5L);
        new AnalyticsReporter(context).incValue("qosw", 3L);

        AnalyticsReporter report = new AnalyticsReporter(context);
        // setValue overwrites 42 with 43.
        report.setValue("sequence", 43L);
        // rccloc already exists and keeps 2; ndnts is absent and becomes 0, giving four keys in
        // all.
        report.setToZeroIfNotPresent("rccloc", "ndnts");

        JSONObject json = new JSONObject(report.getJSON());
        assertEquals(4, json.length());
        assertEquals(43L, json.getLong("sequence"));
        assertEquals(2L, json.getLong("rccloc"));
        assertEquals(8L, json.getLong("qosw"));
        assertEquals(0L, json.getLong("ndnts"));
    }

    @Test
    public void clearEmptiesTheReportForEveryInstance() throws Exception {
        new AnalyticsReporter(context).incValue("rcccvg");
        // A clear on one instance empties the report for every other instance.
        new AnalyticsReporter(context).clear();

        JSONObject json = new JSONObject(new AnalyticsReporter(context).getJSON());
        assertEquals(0, json.length());

        // After the clear, the counter starts over at 1.
        new AnalyticsReporter(context).incValue("rcccvg");
        assertEquals(1L, new JSONObject(new AnalyticsReporter(context).getJSON()).getLong("rcccvg"));
    }
}
