/*
 * Starts each screen of the app under Robolectric with the Intent it is opened with, mostly built
 * from a class-name string resource, and checks the views it shows, the pages it loads and the
 * screens it starts next. The settings test first needs a completed first start, so that the uuid
 * and version summaries have values. Tests that depend on delayed or worker-thread work poll the
 * main looper through CuratorTestSupport.idleUntil until the result appears.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.standardDialogs.eula.DisplayGlobalEULAActivity;
import com.ixvirio.curator.standardDialogs.settings.VenueMessageSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each screen of the app opens from the Intent the app starts it with and shows its views. */
@RunWith(RobolectricTestRunner.class)
public class CuratorScreensTest {
    /**
     * Assigned in setUp, so each test uses the application Robolectric gives that test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The Intent a screen builds from a class-name string resource. */
    private Intent byName(int classNameRes) {
        Intent intent = new Intent();
        // The class comes from the resource as a string with the app's package, as the app itself
        // names these screens, instead of as a class literal.
        intent.setClassName(app.getPackageName(), app.getString(classNameRes));
        return intent;
    }

    @Test
    public void eulaShowsTheTermsAndItsButtons() throws Exception {
        DisplayGlobalEULAActivity eula = Robolectric.buildActivity(DisplayGlobalEULAActivity.class,
                byName(R.string.display_global_eula_class)).setup().get();

        assertEquals(View.VISIBLE, eula.getBottomView().getVisibility());
        // The bottom view holds the two EULA buttons; FirstStartTest presses the second one to
        // accept.
        assertEquals(2, eula.getBottomView().getChildCount());
        // The page is loaded 500 ms after the screen opens.
        CuratorTestSupport.idleUntil(() -> shadowOf(eula.getWebView()).getLastLoadedUrl() != null);
        // The loaded page is the global terms file bundled in the app's assets.
        assertEquals("file:///android_asset/global_tc.html", shadowOf(eula.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void settingsShowTheVisibleEntries() throws Exception {
        // Accepts the EULA, hands over the identifiers and waits until the core gives a uuid, so
        // the uuid summary below is compared with a real value.
        CuratorTestSupport.firstStartDone(app);
        Intent intent = byName(R.string.settings_activity_class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PreferenceActivity settings = Robolectric.buildActivity(OffloaderSettingsActivity.class, intent)
                .setup().get();

        assertFalse(settings.isFinishing());
        // The uuid and version summaries show what Connect reports for this device and for the SDK
        // build.
        assertEquals(Connect.getUuid(app), settings.findPreference("ixvirio_uuid").getSummary());
        assertEquals(Connect.getVersion(), settings.findPreference("ixvirio_version").getSummary());
        // These entries must stay visible and be checkboxes, since the user toggles them.
        assertTrue(settings.findPreference("auto_connect") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("wifi_hotspot_enable_easywifi") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("notifications_enabled") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("radio_control") instanceof CheckBoxPreference);
        assertNotNull(settings.findPreference("ixvirio_help"));
        // Hidden by CuratorSettingsVisibility.
        assertNull(settings.findPreference("hnd_enabled"));
        assertNull(settings.findPreference("wifi_hotspot_personal_accounts"));
        assertNull(settings.findPreference("terms_of_service"));
    }

    @Test
    public void helpShowsTheHelpPage() {
        HotspotHelpActivity help = Robolectric.buildActivity(HotspotHelpActivity.class,
                byName(R.string.help_activity_class)).setup().get();

        WebView webView = (WebView) help.findViewById(R.id.webview);
        // The help screen's WebView loads the bundled help page during setup, with no wait needed.
        assertEquals("file:///android_asset/help_text.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void venueMessageSettingsShowWhatThePolicyLetsTheUserChange() {
        Intent intent = new Intent().setClass(app, VenueMessageSettingsActivity.class);
        PreferenceActivity venue = Robolectric.buildActivity(VenueMessageSettingsActivity.class, intent)
                .setup().get();

        // Each preference is present exactly when the policy lets the user set its key, so the
        // test holds whatever the loaded policy says.
        assertEquals(Connect.getPolicy(app).isUserSettable(app, "venue-feature-enabled"),
                venue.findPreference("venue_message_enabled") != null);
        assertEquals(Connect.getPolicy(app).isUserSettable(app, "venue-message-quiet"),
                venue.findPreference("venue_message_sound") != null);
    }

    @Test
    public void homeNetworkButtonOpensTheWifiPicker() {
        HotspotHomeNetworkActivity home = Robolectric.buildActivity(HotspotHomeNetworkActivity.class,
                byName(R.string.home_network_activity_class)).setup().get();

        ((Button) home.findViewById(R.id.home_network_button)).performClick();

        // The button starts the system Wi-Fi picker and closes the screen in the same click.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK",
                shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(home.isFinishing());
    }

    @Test
    public void personalAccountsLeadToTheProviderSearch() throws Exception {
        CredentialListActivity accounts = Robolectric.buildActivity(CredentialListActivity.class,
                byName(R.string.personal_accounts_activity_class)).setup().get();
        ((Button) accounts.findViewById(R.id.credential_list_layout_add_button)).performClick();
        // The add button opens the provider list. The Intent it started is reused to build that
        // screen, so its extras reach it unchanged.
        Intent next = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ProviderListActivity.class.getName(), next.getComponent().getClassName());

        ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class, next)
                .setup().get();
        EditText searchBox = (EditText) providers.findViewById(R.id.provider_list_search_box);
        // The search box hint and button are set up in onCreate, before the list loads.
        assertEquals(app.getString(R.string.enter_search_query), searchBox.getHint().toString());
        assertNotNull(providers.findViewById(R.id.provider_list_search_button));
        // onCreate loads the list on a worker thread.
        ListView list = providers.getListView();
        CuratorTestSupport.idleUntil(() -> list.getAdapter() != null);
        // Nothing matched, so the adapter holds a single row that carries the no-results text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.no_results_found), list.getAdapter().getItem(0).toString());
    }

    @Test
    public void providerFormAndItsTermsPage() {
        Intent intent = new Intent().setClassName(app.getPackageName(), ProviderAddActivity.class.getName());
        // The form reads these extras. The terms screen below is started with an Intent that
        // carries no URL, yet it loads this tncUrl, so the URL reaches it through the form opened
        // first.
        intent.putExtra("name", "CafeNet").putExtra("authType", 2).putExtra("provId", 7)
                .putExtra("tncUrl", "http://localhost/terms").putExtra("editing", false);
        ProviderAddActivity add = Robolectric.buildActivity(ProviderAddActivity.class, intent).setup().get();

        LinearLayout form = (LinearLayout) add.findViewById(R.id.provider_add_layout);
        // name, username, password, save
        assertEquals(4, form.getChildCount());
        assertTrue(form.getChildAt(1) instanceof EditText);
        assertTrue(form.getChildAt(2) instanceof EditText);

        ProviderTncActivity tnc = Robolectric.buildActivity(ProviderTncActivity.class,
                new Intent().setClassName(app.getPackageName(), ProviderTncActivity.class.getName()))
                .setup().get();
        RelativeLayout main = (RelativeLayout) tnc.findViewById(R.id.mainlayout);
        // The terms layout holds only the WebView that shows the provider's terms page.
        assertEquals(1, main.getChildCount());
        assertEquals("http://localhost/terms", shadowOf((WebView) main.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void invalidCarrierScreensShowTheMessage() {
        InvalidCarrierDialog dialog = Robolectric.buildActivity(InvalidCarrierDialog.class,
                new Intent(app, InvalidCarrierDialog.class)).setup().get();
        // The activity shows its message in an AlertDialog, and getLatestAlertDialog takes the one
        // it opened.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.invalid_carrier_msg),
                shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's handling before the test checks that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());

        InvalidCarrierSplashScreen splash = Robolectric.buildActivity(InvalidCarrierSplashScreen.class,
                new Intent(app, InvalidCarrierSplashScreen.class)).setup().get();
        // The splash screen has no dialog; its message is the first child of the content view.
        android.view.ViewGroup content = (android.view.ViewGroup) splash.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.invalid_carrier_msg),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void staticPageShowsItsText() {
        // Adds the static-page fragment to a plain FragmentActivity, as the launcher's pager
        // would, so the page is tested without the launcher.
        FragmentActivity host = CuratorTestSupport.host("static-page");

        assertTrue(host.findViewById(R.id.offloader_image_view) instanceof ImageView);
        // The page shows the static screen message next to its image.
        assertEquals(app.getString(R.string.offloader_static_screen_msg),
                ((TextView) host.findViewById(R.id.offloader_static_screen_text)).getText().toString());
    }
}
