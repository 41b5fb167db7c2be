/*
 * Opens the settings screen from the class name the app stores as a string, taps its entries
 * through the list view as a user would, and checks what Connect reports afterwards. tap finds the
 * row that holds the very Preference object, clicks it and drains the looper. Some settings are
 * written on worker threads, so those tests poll with idleUntil. nextStarted reads the activity
 * launches that Robolectric records, one per call.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.standardDialogs.settings.VenueMessageSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (job 5): the visible toggles change what Connect reports; the entries act. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private PreferenceActivity settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first-start state is stored before the activity is built.
        CuratorTestSupport.firstStartDone(app);
        // The intent names the class held in the string resource; the activity built is
        // OffloaderSettingsActivity.
        Intent intent = new Intent().setClassName(app.getPackageName(), app.getString(R.string.settings_activity_class));
        settings = Robolectric.buildActivity(OffloaderSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry in the settings list, as the user does. */
    private void tap(String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter items are the Preference objects themselves, so a reference match gives
            // the row position that performItemClick needs.
            if (adapter.getItem(i) == preference) {
                // The position and id decide which entry handles the click; no row view is needed.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An entry that is missing from the list fails here rather than being skipped.
        throw new AssertionError(key + " is not on the screen");
    }

    private boolean checked(String key) {
        // The key must name a CheckBoxPreference, or the cast throws.
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    private String nextStarted() {
        // Each call takes the next recorded launch, so calls must follow the order of the taps.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void notificationsToggle() {
        boolean before = Connect.getNotificationsEnabled(app);
        // Before the tap, the checkbox and Connect must agree.
        assertEquals(before, checked("notifications_enabled"));

        tap("notifications_enabled");

        assertEquals(!before, Connect.getNotificationsEnabled(app));
        assertEquals(!before, checked("notifications_enabled"));
    }

    @Test
    public void radioControlToggle() {
        boolean before = Connect.isRadioControlEnabled(app);
        assertEquals(before, checked("radio_control"));

        tap("radio_control");

        assertEquals(!before, Connect.isRadioControlEnabled(app));
    }

    @Test
    public void easyWifiToggle() throws Exception {
        // On start, EasyWifi is not disabled and its box is checked, so the box shows the inverse
        // of getCvnDisabled.
        assertFalse(Connect.getCvnDisabled(app));
        assertTrue(checked("wifi_hotspot_enable_easywifi"));

        tap("wifi_hotspot_enable_easywifi");

        assertFalse(checked("wifi_hotspot_enable_easywifi"));
        // Written on a worker thread.
        CuratorTestSupport.idleUntil(() -> Connect.getCvnDisabled(app));
    }

    @Test
    public void autoConnectOffTurnsTheOthersOffAndOnRestoresThem() throws Exception {
        assertTrue(Connect.getAutoConnectEnabled(app));
        // The values before the tap are kept so the restore on the second tap can be compared
        // against them.
        boolean notifications = Connect.getNotificationsEnabled(app);
        boolean radio = Connect.isRadioControlEnabled(app);

        tap("auto_connect");
        // The poll waits both for the stored setting and for the dependent entry to turn disabled.
        CuratorTestSupport.idleUntil(() -> !Connect.getAutoConnectEnabled(app)
                && !settings.findPreference("notifications_enabled").isEnabled());
        // Turning auto-connect off also turns notifications and radio control off in Connect.
        assertFalse(Connect.getNotificationsEnabled(app));
        assertFalse(Connect.isRadioControlEnabled(app));

        tap("auto_connect");
        CuratorTestSupport.idleUntil(() -> Connect.getAutoConnectEnabled(app)
                && settings.findPreference("notifications_enabled").isEnabled());
        // Turning it back on restores the earlier values, not simply true.
        assertEquals(notifications, Connect.getNotificationsEnabled(app));
        assertEquals(radio, Connect.isRadioControlEnabled(app));
    }

    @Test
    public void uuidIsCopiedAndHelpAndVenueMessagesOpen() {
        tap("ixvirio_uuid");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The uuid entry puts Connect.getUuid into the first item of the primary clip.
        assertEquals(Connect.getUuid(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap("ixvirio_help");
        // The help entry launches HotspotHelpActivity, and then the venue entry launches
        // VenueMessageSettingsActivity.
        assertEquals(HotspotHelpActivity.class.getName(), nextStarted());
        tap("venue_message_pref");
        assertEquals(VenueMessageSettingsActivity.class.getName(), nextStarted());
    }
}
