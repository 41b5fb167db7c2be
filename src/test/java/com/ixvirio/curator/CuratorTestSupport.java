package com.ixvirio.curator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ixvirio.connectsdk.Connect;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the curator tests: first start, page hosting and waiting for worker threads.
 * WorkManager is the one TestOffloaderApplication initialised.
 */
final class CuratorTestSupport {
    private CuratorTestSupport() {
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
