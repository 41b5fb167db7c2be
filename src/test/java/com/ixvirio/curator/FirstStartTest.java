/*
 * Drives the launcher, OffloaderActivity, through the app's start. With no accepted EULA, it
 * starts DisplayGlobalEULAActivity for a result; answerEula plays the user's answer and hands the
 * result back. Accepting leaves the launcher on the slider page and, after a swipe, on the data
 * page, while backing out finishes it. A page list broadcast while the launcher is paused replaces
 * the pager's pages on resume. A SIM whose operator code the config does not list sends the
 * launcher to InvalidCarrierDialog.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.fragments.DataScreenFragment;
import com.ixvirio.curator.fragments.SliderScreenFragment;
import com.ixvirio.curator.fragments.StaticScreenFragment;
import com.ixvirio.curator.standardDialogs.eula.DisplayGlobalEULAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's start (jobs 1 and 2): carrier gate, launcher, EULA, then the pages in the pager. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs queued main-thread work, such as delivered broadcasts, posted callbacks and fragment
     * transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The EULA screen the launcher opened; the user presses Back or Accept, then allows what is asked. */
    private void answerEula(OffloaderActivity launcher, boolean accept) {
        // The launcher started the EULA for a result; building the screen from that same Intent
        // gives the one the launcher asked for.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(DisplayGlobalEULAActivity.class.getName(), started.intent.getComponent().getClassName());
        DisplayGlobalEULAActivity eula = Robolectric.buildActivity(DisplayGlobalEULAActivity.class, started.intent).setup().get();
        if (accept) {
            // The second child of the bottom view is the Accept button.
            eula.getBottomView().getChildAt(1).performClick();
            // Accepting asks for permissions. The test grants every requested one, both in the
            // shadow app and in the result callback, as a user allowing each prompt would.
            ShadowActivity.PermissionsRequest request = shadowOf(eula).getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            eula.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        } else {
            eula.onBackPressed();
        }
        // Either answer must close the EULA screen before its result is passed on.
        assertTrue(eula.isFinishing());
        // Passes the EULA's result code and data to the launcher's onActivityResult; idling then
        // lets the launcher act on them.
        shadowOf(launcher).receiveResult(started.intent, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
        idle();
    }

    /** The pager marks the page in view as visible to the user, and only that page. */
    private static Fragment shownPage(OffloaderActivity launcher) {
        Fragment shown = null;
        for (Fragment page : launcher.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                // A second page with the visible hint fails the test at once.
                assertNull(shown);
                shown = page;
            }
        }
        // Null when no page is marked visible.
        return shown;
    }

    @Test
    public void firstStartShowsTheEulaThenSliderAndDataPages() {
        OffloaderActivity launcher = Robolectric.buildActivity(OffloaderActivity.class).setup().get();
        answerEula(launcher, true);

        assertTrue(Connect.isEulaAccepted(app));
        assertFalse(launcher.isFinishing());
        assertTrue(shownPage(launcher) instanceof SliderScreenFragment);
        // isShown needs the view and all its parents to be visible, so it proves the seekbar is
        // really on screen and not only inflated.
        assertTrue(launcher.findViewById(R.id.slider_seekbar).isShown());
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the pager finish the page change and move the visible hint to the second
        // page.
        idle();
        assertTrue(shownPage(launcher) instanceof DataScreenFragment);
        assertTrue(launcher.findViewById(R.id.session_detail_view).isShown());
    }

    @Test
    public void backOutOfTheEulaEndsTheApp() {
        OffloaderActivity launcher = Robolectric.buildActivity(OffloaderActivity.class).setup().get();
        answerEula(launcher, false);

        assertFalse(Connect.isEulaAccepted(app));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aNewPageListIsShownOnResume() {
        // The EULA is accepted beforehand, so the launcher goes straight to the pager.
        Connect.acceptEula(app);
        ActivityController<OffloaderActivity> controller = Robolectric.buildActivity(OffloaderActivity.class).setup();
        assertTrue(shownPage(controller.get()) instanceof SliderScreenFragment);

        controller.pause();
        // The broadcast is sent while the launcher is paused, so the test checks that the new list
        // takes effect at resume.
        Intent update = new Intent(Connect.UPDATE_UI_VIEWPAGES).setPackage(app.getPackageName());
        app.sendBroadcast(update.putExtra(Connect.EXTRA_VIEW_PAGER_PAGES, new String[] { "static-page" }));
        idle();
        controller.resume();
        idle();

        // The one-name list replaces the earlier pages, so only the static page is left.
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(shownPage(controller.get()) instanceof StaticScreenFragment);
        assertTrue(controller.get().findViewById(R.id.offloader_static_screen_text).isShown());
    }

    @Test
    public void aRefusedCarrierGetsTheInvalidCarrierDialog() throws Exception {
        // The server's config (files/ixvirio/config) locks the app to one carrier; the SIM is another's.
        File config = new File(app.getFileStreamPath("ixvirio"), "config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<plist version=\"1.0\"><dict><key>default</key><dict>"
                + "<key>sim-lock-carrier-codes</key><string>00101</string></dict></dict></plist>").getBytes("UTF-8"));
        // The policy is reloaded so that it reads the file just written, not one loaded earlier.
        Connect.getPolicy(app).reloadPolicy(app);
        // The SIM's operator code differs from the one code the config lists.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        try {
            OffloaderActivity launcher = Robolectric.buildActivity(OffloaderActivity.class).setup().get();

            assertEquals(InvalidCarrierDialog.class.getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
            // The launcher finishes as soon as it has started the dialog.
            assertTrue(launcher.isFinishing());
        } finally {
            // Workers of this test still running in the next one may load a policy from this folder.
            config.delete();
        }
    }
}
