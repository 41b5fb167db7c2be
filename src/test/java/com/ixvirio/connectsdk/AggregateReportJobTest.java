/*
 * Makes the aggregate report job due at once after bootstrap, then waits for DataTrackingService's
 * prefs to hold a last-report timestamp taken during the test.
 */
package com.ixvirio.connectsdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

/** Job 17: the aggregate report goes to the core and is recorded as sent. */
public class AggregateReportJobTest extends SdkTestBase {

    private static final String REPORT_JOB = constant(DataTrackingService.class, "AGGREGATE_REPORT_JOB_TAG");

    @Test
    public void aggregateReportIsSent() throws Exception {
        bootstrap();
        // Taken before the job is made due, so a timestamp from this run is at least this value;
        // the later check also keeps it from lying in the future.
        long before = System.currentTimeMillis();
        dueNow(REPORT_JOB);

        waitFor("report sent", () -> app.getSharedPreferences("datatrackingservice-prefs", Context.MODE_PRIVATE)
                .getLong("last-aggregate-report-ts", 0) >= before);
        assertTrue(app.getSharedPreferences("datatrackingservice-prefs", Context.MODE_PRIVATE)
                .getLong("last-aggregate-report-ts", 0) <= System.currentTimeMillis());
    }
}
