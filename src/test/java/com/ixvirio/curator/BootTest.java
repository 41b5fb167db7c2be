/*
 * Sends the boot-completed and package-replaced broadcasts in turn. After each one, the test
 * expects exactly one enqueued WorkManager request tagged with DeviceIdentifiersService's class
 * name. The second pass shows that scheduling again keeps the one request instead of adding
 * another.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Boot / package replaced (job 7): OffloaderIntentReceiver schedules DeviceIdentifiersService. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootAndPackageReplacedScheduleTheIdentifiersUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager tags each request with its worker's class name.
        String worker = DeviceIdentifiersService.class.getName();
        // Nothing may be scheduled before the first broadcast, or the counts below could not show
        // that the receiver scheduled it.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(worker).get().isEmpty());

        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
            // setPackage limits the broadcast to this app. Idling the main looper then delivers it
            // to the receiver.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();

            // One periodic update, kept as it is when scheduled again.
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(worker).get();
            // The action is the assertion message, so a failure names the broadcast that broke it.
            assertEquals(action, 1, work.size());
            assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        }
    }
}
