package com.ixvirio.connectsdk;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Map;

import org.junit.Test;

/**
 * Job 14: a configuration update the server announces during an aggregate report is handled
 * (DataTrackingService's handle-notifications job) and its page list is broadcast to the app.
 */
public class PolicyUpdateJobTest extends SdkTestBase {

    private static final String REPORT_JOB = constant(DataTrackingService.class, "AGGREGATE_REPORT_JOB_TAG");

    @Test
    public void configUpdateDuringReportBroadcastsPages() throws Exception {
        bootstrap();
        serverConfig("<key>ewfn-cpid</key><integer>1</integer><key>view-pager-pages</key><dict>"
                + "<key>normal-pages</key><array><string>Slider</string><string>Data</string></array></dict>");

        // Holding the core's lock keeps the report from finishing while the core announces the
        // configuration update, as it does in the middle of a report.
        synchronized (Hotspot.syncObject()) {
            dueNow(REPORT_JOB);
            waitFor("report waiting for the core", PolicyUpdateJobTest::reportBlocked);
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(Hotspot.ACTION_CONFIG_UPDATE));
        }

        waitFor("page list broadcast", () -> !broadcasts(Connect.UPDATE_UI_VIEWPAGES).isEmpty());
        assertArrayEquals(new String[] {"Slider", "Data"}, broadcasts(Connect.UPDATE_UI_VIEWPAGES).get(0)
                .getStringArrayExtra(Connect.EXTRA_VIEW_PAGER_PAGES));
    }

    /** The report's thread is blocked on the core's lock (its receiver is registered by then). */
    private static boolean reportBlocked() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.BLOCKED) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(DataTrackingService.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
