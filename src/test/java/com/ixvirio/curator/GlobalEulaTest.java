/*
 * Drives the global EULA screen under Robolectric by clicking its bottom-row buttons and the
 * decline confirm dialog, then checks the activity's result and Connect's stored EULA state. setUp
 * builds a fresh activity for each test. Every click is followed by a drain of the main looper, so
 * posted work has run before the asserts. Accepting, whether from the screen or from the dialog,
 * goes through grantRequestedPermissions before the result is checked. Declining first shows a
 * confirm dialog whose three buttons decline, accept or go back to the terms.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.standardDialogs.eula.DisplayGlobalEULAActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The global EULA (job 1): accept, which hands the device identifiers to Connect, and decline
 * through the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalEulaTest {
    private Application app;
    private DisplayGlobalEULAActivity eula;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the launcher starts it, for a result.
        eula = Robolectric.buildActivity(DisplayGlobalEULAActivity.class,
                new Intent(app, DisplayGlobalEULAActivity.class)).setup().get();
    }

    /** The bottom row holds Decline, then Accept. */
    private void press(int button) {
        // Index 0 is Decline and 1 is Accept; idling the looper lets the click's posted work run,
        // so the dialog or the result exists when the caller asserts.
        eula.getBottomView().getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog declineAndConfirmDialog() {
        press(0);
        // Checking the message ties the latest dialog to the confirm text rather than to any other
        // dialog shown in the test.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(app.getString(R.string.global_tc_confirm_msg), shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    /** The user grants whatever the screen asks for. */
    private void grantRequestedPermissions() {
        shadowOf(Looper.getMainLooper()).idle();
        // The value is null when the screen asked for nothing, and then the method only drains the
        // looper.
        ShadowActivity.PermissionsRequest request = shadowOf(eula).getLastRequestedPermission();
        if (request != null) {
            // Granting on the shadow application makes later permission checks report granted; the
            // callback below then delivers the answer as the system would.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            // One PERMISSION_GRANTED for each requested permission, so the lengths match.
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            eula.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Work posted from the permission callback, such as setting the result, runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertResult(boolean accepted) {
        assertTrue(eula.isFinishing());
        // Both accept and decline end with RESULT_OK; the user's choice travels only in the
        // "accepted" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        Intent result = shadowOf(eula).getResultIntent();
        assertTrue(result.hasExtra("accepted"));
        // The default is the opposite of the expected value, so a wrong or non-boolean extra
        // cannot pass by falling back to it.
        assertEquals(accepted, result.getBooleanExtra("accepted", !accepted));
    }

    @Test
    public void acceptEndsInAcceptedEulaAndStartedServices() throws Exception {
        // A device always has one; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c6b2a9d8e7f00");
        // A fresh application starts each test with the EULA not yet accepted.
        assertFalse(Connect.isEulaAccepted(app));

        press(1);
        grantRequestedPermissions();

        assertTrue(Connect.isEulaAccepted(app));
        assertResult(true);
        // DeviceIdentifiersService -> AndroidId -> Connect.startServicesWithAndroidId (on a
        // thread); Connect's bootstrap jobs take the identifiers to the core, which gives the uuid.
        CuratorTestSupport.idleUntil(() -> Connect.getUuid(app) != null);
        // Connect records that its services were started.
        assertTrue(app.getSharedPreferences("connect-prefs", 0).getBoolean("service-started", false));
        // The stored identifiers hold the ANDROID_ID set above, which shows that the value
        // travelled from Settings.Secure into Connect's bootstrap.
        assertTrue(app.getSharedPreferences("boostrap-prefs", 0).getString("last-device-identifiers", "")
                .contains("3f1c6b2a9d8e7f00"));
    }

    @Test
    public void declineIsConfirmedThenEndsInDeclinedEula() {
        AlertDialog confirm = declineAndConfirmDialog();
        // The dialog alone does not end the screen; only a choice in it does.
        assertFalse(eula.isFinishing());

        // The negative button confirms the decline.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Connect.isEulaAccepted(app));
        // Connect.declineEula stores the declined state (-1) where Connect reads the EULA state.
        assertEquals(-1, app.getSharedPreferences("boostrap-prefs", 0).getInt("eula-accepted", 0));
        assertResult(false);
    }

    @Test
    public void confirmDialogCanStillAccept() {
        // The positive button accepts from inside the dialog and then needs the same permission
        // step as the screen's Accept button.
        declineAndConfirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        grantRequestedPermissions();

        assertTrue(Connect.isEulaAccepted(app));
        assertResult(true);
    }

    @Test
    public void confirmDialogLeadsBackToTheTerms() {
        AlertDialog confirm = declineAndConfirmDialog();

        // The neutral button closes the dialog and leaves the screen open with nothing stored.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(confirm.isShowing());
        assertFalse(eula.isFinishing());
        assertFalse(Connect.isEulaAccepted(app));
    }
}
