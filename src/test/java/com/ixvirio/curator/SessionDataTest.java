/*
 * Sends Connect's WifiSessionStatus broadcast to the app and checks the data page's summary and
 * session list. sessionStatus fills the extras (a hex SSID, start, last update, duration and byte
 * count), sends the intent only to this package and drains the looper. The receiver updates the
 * page from a worker thread, so each test polls with idleUntil before it asserts. The page comes
 * from CuratorTestSupport.host, which shows the named page in a host activity.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvirio.curator.fragments.DataScreenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Session data (job 4): Connect's WifiSessionStatus broadcast reaches the data page. */
@RunWith(RobolectricTestRunner.class)
public class SessionDataTest {
    /**
     * The hex SSID bytes as they travel in the broadcast's ssid extra.
     */
    private static final String CAFE_HEX = "436166654e6574"; // "CafeNet"

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void sessionStatus(String ssidHex, long startTs, int duration, long data) {
        Intent status = new Intent("com.ixvirio.connectsdk.WifiSessionStatus");
        // setPackage keeps delivery to this app's receivers.
        status.setPackage(app.getPackageName());
        // duration is in seconds, so lastUpdateTs is startTs plus duration × 1000 ms; for example,
        // 125 s gives startTs + 125000.
        status.putExtra("ssid", ssidHex).putExtra("secure", true).putExtra("startTs", startTs)
                .putExtra("lastUpdateTs", startTs + duration * 1000L).putExtra("duration", duration)
                .putExtra("data", data);
        app.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionStatusLandsInTheDataPage() throws Exception {
        FragmentActivity host = CuratorTestSupport.host("data-page");
        RecyclerView list = (RecyclerView) host.findViewById(R.id.session_detail_view);

        // This session started 600000 ms (10 minutes) ago, lasted 125 s and used 3 × 1024 × 1024 =
        // 3145728 bytes, which the page must show as "3 MB" and "2m".
        sessionStatus(CAFE_HEX, System.currentTimeMillis() - 600000, 125, 3 * 1024 * 1024);

        // The receiver writes SessionDB and updates the page from a worker thread.
        View page = host.findViewById(android.R.id.content);
        // The count label starts with "1 " once one session is shown; startsWith ignores the words
        // after the number.
        CuratorTestSupport.idleUntil(() -> text(page, R.id.session_summary_count).startsWith("1 "));
        assertEquals("3 MB", text(page, R.id.session_summary_data));
        assertEquals(1, list.getAdapter().getItemCount());

        // The RecyclerView binds rows only after measure and layout, so without them
        // findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("CafeNet", text(row, R.id.network_name_text));
        assertEquals("2m", text(row, R.id.network_stats_duration));
        assertEquals("3 MB", text(row, R.id.network_stats_data));
    }

    @Test
    public void sessionsOlderThanTheCutoffLeaveTheList() throws Exception {
        FragmentActivity host = CuratorTestSupport.host("data-page");
        View page = host.findViewById(android.R.id.content);
        RecyclerView list = (RecyclerView) host.findViewById(R.id.session_detail_view);
        // One day in milliseconds.
        long day = 24L * 3600 * 1000;

        // This session started one day ago and used 2048 bytes.
        sessionStatus("486f6d65", System.currentTimeMillis() - day, 60, 2048); // "Home"
        CuratorTestSupport.idleUntil(() -> text(page, R.id.session_summary_count).startsWith("1 "));
        // Cleared, so the next update from the receiver shows.
        DataScreenFragment.getInstance().update(new ArrayList<SessionItem>());
        // Draining the looper applies the cleared list before the next broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // This session started 31 days ago; after it is stored, the page must still count one
        // session, and its 2048 bytes show as "2 KB".
        sessionStatus(CAFE_HEX, System.currentTimeMillis() - 31 * day, 60, 2048);
        CuratorTestSupport.idleUntil(() -> text(page, R.id.session_summary_count).startsWith("1 "));

        assertEquals("2 KB", text(page, R.id.session_summary_data));
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
