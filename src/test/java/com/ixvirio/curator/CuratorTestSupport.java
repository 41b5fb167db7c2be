package com.ixvirio.curator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.ixvirio.connectsdk.Connect;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Shared set-up of the curator tests: WorkManager, page hosting and waiting for worker threads. */
final class CuratorTestSupport {
    private CuratorTestSupport() {
    }

    /**
     * Robolectric starts no ContentProvider, so WorkManager gets a fresh instance of its own for
     * each test (with an in-memory database).
     */
    static void startWorkManager(Context context) {
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // The core's native library loads with the first core handle; the pages log through
        // Hotspot.hotspotLog, a native call that does not load it.
        Connect.getUuid(context);
    }

    /**
     * The state after a first start: the EULA accepted and the device identifiers handed to
     * Connect by the class that device_identifiers_class names (as DeviceIdentifiersService does).
     */
    static void firstStartDone(Context context) throws Exception {
        // A device always has one; Robolectric leaves it unset.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c6b2a9d8e7f00");
        Connect.acceptEula(context);
        ((IDeviceIdentifiers) Class.forName(context.getString(R.string.device_identifiers_class))
                .newInstance()).update(context);
        // Connect's bootstrap jobs take the identifiers to the core, which gives the uuid.
        idleUntil(() -> Connect.getUuid(context) != null);
    }

    static void stopWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Adds a page to a support activity, as the launcher's pager does. */
    static FragmentActivity host(String pageName) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String className = OffloaderUtils.getClassNameStringFromResource(activity, pageName);
        Fragment page = Fragment.instantiate(activity, className);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page, pageName).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }
}
