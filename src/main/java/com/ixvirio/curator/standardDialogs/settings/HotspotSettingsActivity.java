/*
 * Shows and edits the hotspot settings as an Android preference screen, writing every change
 * through a HotspotSettings object. onStart creates that object and runs refreshVisibility, which
 * reloads the preference XML and removes hidden entries, then refreshSettings, which binds click
 * listeners and checked states. The object's settingsChanged callback reruns both steps on the UI
 * thread. Turning auto-connect off saves five values into a private SharedPreferences file and
 * disables the settings. Turning it back on restores those values and clears the file. While the
 * file holds the easywifi key, the listed settings stay greyed out.
 */
package com.ixvirio.curator.standardDialogs.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.connectsdk.HysteresisHelper;
import com.ixvirio.connectsdk.Policy;
import com.ixvirio.curator.HotspotSettings;
import com.ixvirio.curator.HotspotSettingsVisibility;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

/**
 * Handles clicks for every preference it binds through onPreferenceClick, which dispatches on the
 * preference key.
 */
public class HotspotSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final String TAG = "HotspotSettingsActivity";
		/**
		 * Name of the private SharedPreferences file that holds the snapshot taken when
		 * auto-connect is switched off.
		 */
		private static final String SAVED_SETTINGS_BUNDLE = "saved_settings_bundle";
		/**
		 * Replaced with a fresh anonymous subclass on each onStart, so it is null before the first
		 * onStart.
		 */
		private HotspotSettings mSettings;
		/**
		 * Can be supplied through setSettingsVisibility before onStart; otherwise
		 * refreshVisibility creates a default. refreshVisibility also overwrites its hysteresis
		 * and easywifi flags.
		 */
		protected HotspotSettingsVisibility mSettingsVisibility;
		/**
		 * Opened in onCreate, so every method that touches the snapshot needs onCreate to have run
		 * first.
		 */
		private SharedPreferences mSavedSettingsSP;

		/**
		 * Acts as a gate: with no usable uuid the activity finishes, and nothing is refreshed or
		 * greyed.
		 */
		private void refreshSettings() {
			try {
				// Use the uuid as a signal. If it is available, refresh settings.
				// If not, then close the settings page because we can't talk to
				// Hotspot properly.
				String uuid = mSettings.getUuidPrefString(this);
				// The uuid must be non-null, non-empty and not the literal placeholder text; any
				// of those three closes the screen.
				if (uuid != null && !uuid.isEmpty() && !uuid.equals("<uuid unavailable>"))
					Hotspot.hotspotLog(TAG, Log.INFO, "found uuid: " + uuid);
				else {
					Hotspot.hotspotLog(
							TAG,
							Log.WARN,
							"Unable to get uuid from HotspotSettings: "
									+ (uuid == null ? "null" : uuid));
					// Finish this activity. Evidently, hotspot isn't up.
					finish();
					return;
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, Log.WARN,
						"Unable to get uuid from HotspotSettings: null");
				finish();
				return;
			}
			// This method is also reached from worker threads, through disableAllSettings and
			// reenableSettings, so the preference updates are posted to the UI thread.
			this.runOnUiThread(new Runnable() {
				public void run() {
					refreshConnectivityRelatedSettings();
					refreshIxvirioUuid();
					refreshIxvirioVersion();
					refreshIxvirioAbout();
					refreshIxvirioTnCs();
					refreshHelp();
					refreshAutoConnectEnable();
					refreshNotificationsEnabled();
					refreshHNDEnabled();
					refreshHomeNetwork();
					refreshRadioControl();
					refreshVenueMenu();
					refreshHysteresisEnabled();
				}
			});
			// Runs after the refreshes are posted, and greyOutSetting posts its own work, so
			// greying lands after the refresh. Without that order, refreshEasywifiEnable could
			// re-enable a setting that should stay greyed.
			greyOutSettings(globalSwitchDisabled());
		}

		/**
		 * Lists the keys greyed out while the snapshot exists. auto_connect is not in the list, so
		 * that toggle stays usable to bring the others back.
		 */
		private ArrayList<String> getSettingsList() {
			ArrayList<String> settingsList = new ArrayList<String>();
			settingsList.add("wifi_hotspot_enable_easywifi");
			settingsList.add("wifi_hotspot_report_locations");
			settingsList.add("hysteresis");
			settingsList.add("notifications_enabled");
			settingsList.add("hnd_enabled");
			settingsList.add("radio_control");
			settingsList.add("venue_message_pref");
			return settingsList;
		}

		/**
		 * Looks the preference up on the calling thread and posts only the setEnabled call. Keys
		 * already removed by adjustLayout come back null and are skipped.
		 */
		private void greyOutSetting(String settingName, final boolean disable) {
			final Preference preference = findPreference(settingName);

			if (preference != null) {
				runOnUiThread(new Runnable() {

					public void run() {
						preference.setEnabled(!disable);
					}
				});
			}
		}

		/**
		 * Applies the same enabled state to each key from getSettingsList, one posted update per
		 * preference.
		 */
		private void greyOutSettings(boolean disable) {
			ArrayList<String> settingsList = getSettingsList();

			for (String settingName : settingsList) {
				greyOutSetting(settingName, disable);
			}
		}

		/*
		 * This method performs three functions in a synchronized fashion.
		 * 	1) It stores the current setting values.
		 * 	2) It disables the various settings.
		 * 	3) It refreshes those settings to show them greyed out.
		 */
		private synchronized void disableAllSettings() {
			/*
			 *  Save the current settings.
			 */
			Hotspot.hotspotLog(TAG, "save settings to sp");
			// Snapshots five values. Hysteresis and venue messages are greyed but not saved here.
			// The synchronized modifier shares the activity's lock with reenableSettings, so a
			// save and a restore cannot interleave across threads.
			SharedPreferences.Editor editor = mSavedSettingsSP.edit();
			editor.putBoolean("wifi_hotspot_enable_easywifi", mSettings.isCvnEnabled(this));
			editor.putBoolean("wifi_hotspot_report_locations", mSettings.isLocationReportingEnabled(this));
			editor.putBoolean("notifications_enabled", mSettings.isNotificationsEnabled(this));
			editor.putBoolean("hnd_enabled", mSettings.isHndEnabled(this));
			editor.putBoolean("radio_control", mSettings.isRadioControlEnabled(this));
			// apply() writes asynchronously, but the in-memory SharedPreferences sees the keys at
			// once. That means globalSwitchDisabled returns true for the refreshSettings call
			// below.
			editor.apply();
			/*
			 *  Disable all the settings.
			 */
			mSettings.disableAllSettings(this);
			// Greys out immediately. refreshSettings below greys again, because the snapshot now
			// contains the easywifi key.
			greyOutSettings(true);
			refreshSettings();
		}


		/*
		 * This method performs four functions in a synchronized fashion.
		 * 	1) It retrieves the settings from a persistent store.
		 * 	2) It restores the previous values of the various settings.
		 * 	3) It clears the persistent store.
		 * 	4) It refreshes those settings.
		 */
		private synchronized void reenableSettings() {
			/*
			 * Get the previous values of the various settings and restore them.
			 */
			mSettings.setCvnEnabled(this, mSavedSettingsSP.getBoolean("wifi_hotspot_enable_easywifi", true));
			// Each getBoolean defaults to true, so a missing snapshot restores every setting as
			// enabled.
			mSettings.setLocationReportingEnabled(this, mSavedSettingsSP.getBoolean("wifi_hotspot_report_locations", true));
			mSettings.setNotificationsEnabled(this, mSavedSettingsSP.getBoolean("notifications_enabled", true));
			mSettings.setHndEnabled(this, mSavedSettingsSP.getBoolean("hnd_enabled", true));
			mSettings.setRadioControlEnabled(this, mSavedSettingsSP.getBoolean("radio_control", true));
			// Re-enabling here matters because clearing the snapshot only changes what later
			// refreshSettings calls decide.
			greyOutSettings(false);
			/*
			 *  Clear the persistent settings.
			 */
			SharedPreferences.Editor editor = mSavedSettingsSP.edit();
			// Clearing removes the easywifi key, which is what makes globalSwitchDisabled return
			// false in the refresh that follows.
			editor.clear();
			editor.apply();		
			refreshSettings();
		}

		/* 
		 * If a preference with the "wifi_hotspot_enable_easywifi" key has been stored in the
		 * persistent store, then the global switch is disabled.
		 */
		private boolean globalSwitchDisabled() {
			// Only the key's presence counts, not its stored value. A snapshot with easywifi saved
			// as false still reports the switch as disabled.
			return mSavedSettingsSP.contains("wifi_hotspot_enable_easywifi");
		}

		/**
		 * These three preferences depend on the auto-connect state, so they are refreshed
		 * together.
		 */
		private void refreshConnectivityRelatedSettings() {
			refreshEasywifiEnable();
			refreshPersonalAccounts();
			refreshReportLocationEnable();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// When the carrier check fails the activity is asked to finish; onCreate still
			// continues to the line below.
			if (!Connect.isCarrierAllowed(this)) {
				finish();
			}
			// MODE_PRIVATE keeps the snapshot file readable only by this app.
			mSavedSettingsSP = getSharedPreferences(SAVED_SETTINGS_BUNDLE, MODE_PRIVATE);
		}

		/**
		 * Runs after the XML is inflated in refreshVisibility. It removes from the screen each
		 * preference whose visibility flag is false. Later refresh methods check the same flags
		 * before calling findPreference, since removed keys come back null.
		 */
		private void adjustLayout() {
			// If any of the visibilities are false, then the associated preference
			// should be removed from the preference screen.

			if (!mSettingsVisibility.get("wifi_hotspot_enable_easywifi")) {
				Preference wifiEasyWiFiPref = findPreference("wifi_hotspot_enable_easywifi");
				getPreferenceScreen().removePreference(wifiEasyWiFiPref);
			}

			if (!mSettingsVisibility.get("home_network_wizard")) {
				Preference homeNetworkPref = findPreference("home_network_wizard");
				getPreferenceScreen().removePreference(homeNetworkPref);
			}

			if (!mSettingsVisibility.get("wifi_hotspot_report_locations")) {
				Preference wifiReportLocationPref = findPreference("wifi_hotspot_report_locations");
				getPreferenceScreen().removePreference(wifiReportLocationPref);
			}

			if (!mSettingsVisibility.get("auto_connect")) {
				Preference autoConnectPref = findPreference("auto_connect");
				getPreferenceScreen().removePreference(autoConnectPref);
			}

			if (!mSettingsVisibility.get("notifications_enabled")) {
				Preference notificationsPref = findPreference("notifications_enabled");
				getPreferenceScreen().removePreference(notificationsPref);
			}

			if (!mSettingsVisibility.get("hnd_enabled")) {
				Preference hndPref = findPreference("hnd_enabled");
				getPreferenceScreen().removePreference(hndPref);
			}

			if (!mSettingsVisibility.get("terms_of_service")) {
				Preference HotspotTnCPref = findPreference("terms_of_service");
				getPreferenceScreen().removePreference(HotspotTnCPref);
			}

			if (!mSettingsVisibility.get("wifi_hotspot_personal_accounts")) {
				Preference personalAccountsPref = findPreference("wifi_hotspot_personal_accounts");
				getPreferenceScreen().removePreference(personalAccountsPref);
			}

			if (!mSettingsVisibility.get("ixvirio_help")) {
				Preference ixvirioHelpPref = findPreference("ixvirio_help");
				getPreferenceScreen().removePreference(ixvirioHelpPref);
			}

			if (!mSettingsVisibility.get("ixvirio_about")) {
				Preference aboutHotspotPref = findPreference("ixvirio_about");
				getPreferenceScreen().removePreference(aboutHotspotPref);
			}

			if (!mSettingsVisibility.get("radio_control")) {
				Preference radioControlPref = findPreference("radio_control");
				getPreferenceScreen().removePreference(radioControlPref);
			}

			// Fetched here only for the venue-message check below; the hysteresis flag was already
			// folded in by refreshVisibility.
			Policy policy = Connect.getPolicy(this);
			// Removing hysteresis if the policy says not to show it or not to allow
			// changing this setting
			if (!mSettingsVisibility.get("hysteresis")) {
				Preference enableHysteresisPref = findPreference("hysteresis");
				getPreferenceScreen().removePreference(enableHysteresisPref);
				Hotspot.hotspotLog(TAG, "removing hysteresis");
			}

		    // Removing Venue Message Menu if both Venue Messages and 
			// Quiet Mode are set to not be user changable
			if ((!policy.isUserSettable(this, "venue-feature-enabled")) && 
					(!policy.isUserSettable(this,  "venue-message-quiet")) ) {
				// Removed only when neither venue setting is user-settable. refreshVenueMenu uses
				// the opposite test to attach its listener, so the two always agree.
				Preference enableVenuePref = findPreference("venue_message_pref");
				getPreferenceScreen().removePreference(enableVenuePref);
				Hotspot.hotspotLog (TAG, "removing Venue Message");
			}
		}
		
		/**
		 * Must be called before onStart to affect the first layout; a later call takes effect on
		 * the next settingsChanged or onStart.
		 */
		public void setSettingsVisibility(HotspotSettingsVisibility settingsVisibility) {
			mSettingsVisibility = settingsVisibility;
		}

		@Override
		protected void onStart() {
			super.onStart();
			
			// Overrides settingsChanged so that any change reported by the settings object
			// rebuilds the layout and refreshes the values on the UI thread.
			this.mSettings = new HotspotSettings() {
				@Override
				public void settingsChanged() {
					HotspotSettingsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							refreshVisibility();
							refreshSettings();
						}
					});
				}
				
			};
			
			// Visibility must run first. It inflates the preference XML, and refreshSettings
			// dereferences preferences such as ixvirio_uuid without a null check.
			this.refreshVisibility();
			this.refreshSettings();
		}

		/**
		 * Can run several times over the activity's life, because settingsChanged calls it again.
		 * Each run rebuilds the whole preference screen.
		 */
		private void refreshVisibility() {
			// Check to see if the key visibility flags have been set. If not, then
			// they are assumed to be set to true.

			if (mSettingsVisibility == null) {
				setSettingsVisibility(new HotspotSettingsVisibility());
			}

			// Unboxed by the negation below, so a null from get would throw here.
			Boolean hysteresisVisible = mSettingsVisibility.get("hysteresis");

			// Example: if hysteresis is visible but HysteresisHelper says it is not configurable,
			// the flag is stored as false. adjustLayout then removes the checkbox.
			Boolean configurable = false;
			
			if (!hysteresisVisible) {
				configurable = false;
				Hotspot.hotspotLog(TAG, "Creating settings menu - Hysteresis not to be presented to user");
			} else {
				Policy policy = Connect.getPolicy(this);
				configurable = HysteresisHelper.isConfigurable(this, policy, hysteresisVisible);
				Hotspot.hotspotLog(TAG, "Creating settings menu" + configurable + "," + hysteresisVisible);
			}
			mSettingsVisibility.set("hysteresis", configurable);
			// Runs against the screen as it stands before the reload below. Its null check on the
			// checkbox covers the first run, when no preference exists yet.
			refreshHysteresisEnabled();

			// The easywifi toggle is shown only if the policy lets the user change the
			// cvn-disabled setting.
			Boolean cvnSettingModifiable = mSettings.isUserSettable(this, "cvn-disabled");

			mSettingsVisibility.set("wifi_hotspot_enable_easywifi", cvnSettingModifiable);

			// Enable Custom Backgrounds on all API/SDK versions
			final boolean showLogoInTitle = getResources().getBoolean(
			        R.bool.ds_display_app_logo_in_title_all_platforms);
			// Both this check and the icon step below apply only below Honeycomb and only when the
			// resource flag is on.
			if (showLogoInTitle && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
			}

			// ---------------------------------------------------------------------
			// Remove any existing preferences from the preferences screen. This
			// is required since we might actually perform this operation several
			// times as the underlying carrier changes.
			// ---------------------------------------------------------------------
			PreferenceScreen prefScreen = getPreferenceScreen();
			if (null != prefScreen) {
				// Without removeAll, a second run would add the XML preferences again on top of
				// the existing ones.
				prefScreen.removeAll();
			}

			addPreferencesFromResource(R.xml.hotspot_menu);

			if (showLogoInTitle && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Sets the icon after inflation, which is only possible because FEATURE_LEFT_ICON
				// was requested above.
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				        R.drawable.ds_app_icon);
			}

			// Hide the preferences whose visibility flags are off.
			adjustLayout();
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			Hotspot.hotspotLog(TAG, "On pref click");
			String prefName = preference.getKey();
			// The new value comes from mSettings rather than the checkbox. The checkbox is set to
			// match afterwards, on the UI thread.
			if (prefName.equals("wifi_hotspot_enable_easywifi")) {
				final boolean new_enabled = !mSettings.isCvnEnabled(HotspotSettingsActivity.this);
				final Context ctx = this;
				// Greys the toggle until the worker thread finishes setCvnEnabled, so a second tap
				// cannot start another write in the meantime.
				greyOutSetting("wifi_hotspot_enable_easywifi", true);
				new Thread() {
					public void run() {
						mSettings.setCvnEnabled(ctx, new_enabled);
						greyOutSetting("wifi_hotspot_enable_easywifi", false);
					}
				}.start();
				CheckBoxPreference check = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
				check.setChecked(new_enabled);
			} else if (prefName.equals("auto_connect")) {
				final CheckBoxPreference autoConnectPreference = (CheckBoxPreference) findPreference("auto_connect");
				final boolean new_enabled = !mSettings.isAutoConnectEnabled(HotspotSettingsActivity.this);
				final Context ctx = this;

				// The whole auto-connect toggle runs off the UI thread. disableAllSettings and
				// reenableSettings then reach refreshSettings from this worker thread.
				new Thread() {
					public void run() {
						greyOutSetting("auto_connect", true);
						mSettings.setAutoConnectEnabled(ctx, new_enabled);
						if (!new_enabled) {
							disableAllSettings();
						} else {
							reenableSettings();
						}
						greyOutSetting("auto_connect", false);
					}
				}.start();
				/*
				 *  Final state is that AutoConnect is enabled and other
				 *  settings are restored.
				 */
				if (new_enabled) {
					// The toast is shown only when enabling, and it appears before the worker
					// thread has finished restoring the settings.
					Toast.makeText(this, getString(R.string.app_name) + " is being enabled...", Toast.LENGTH_SHORT).show();
				}

			} else if (prefName.equals("wifi_hotspot_report_locations")) {
				// Location reporting is written synchronously on the UI thread, unlike easywifi
				// and auto-connect.
				CheckBoxPreference wifiReportLocationsPreference = (CheckBoxPreference) preference;
				boolean new_enabled = !mSettings.isLocationReportingEnabled(HotspotSettingsActivity.this);
				mSettings.setLocationReportingEnabled(HotspotSettingsActivity.this, new_enabled);
				wifiReportLocationsPreference.setChecked(new_enabled);
			} else if (prefName.equals("hysteresis")) {
				Hotspot.hotspotLog(TAG, "on preference click for hysteresis for preference key=" + preference.getKey());
				CheckBoxPreference checkBox = (CheckBoxPreference) preference;
				// The checkbox has already toggled when this listener runs. Because
				// refreshHysteresisEnabled shows the inverse of hasHysteresis, unchecking passes
				// true and checking passes false.
				if (!checkBox.isChecked()) {
					Hotspot.hotspotLog(TAG, "Set None, we have hysteresis, motion detection is enabled");
					mSettings.setHysteresisType(this, true); // None
				} else {
					Hotspot.hotspotLog(TAG, "Set Agressive, we do not have hysteresis, motion detection is disabled");
					mSettings.setHysteresisType(this, false); // agressive
				}
			} else if (prefName.equals("ixvirio_help")) {
				try {
					Intent intent = new Intent();
					String cls = getString(R.string.help_activity_class);
					// An empty class-name resource means there is nothing to launch; a failure to
					// start the activity is only logged.
					if (cls.length() > 0) {
						intent.setClassName(getPackageName(), cls);
						startActivity(intent);
					}
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG, "Exception in trying to show help activity: " + e.toString());
				}
			} else if (prefName.equals("wifi_hotspot_personal_accounts")) {
				try {
					Intent intent = new Intent();
					String cls = getString(R.string.personal_accounts_activity_class);
					if (cls.length() > 0) {
						intent.setClassName(getPackageName(), cls);
						startActivity(intent);
					}
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG, "Exception in showPersonalAccounts(): " + e.toString());
				}
			} else if (prefName.equals("ixvirio_uuid")) {
				mSettings.copyUuidToClipboard(this);
			} else if (prefName.equals("notifications_enabled")) {
				CheckBoxPreference notificationsPreference = (CheckBoxPreference) preference;
				boolean new_enabled = !mSettings.isNotificationsEnabled(HotspotSettingsActivity.this);
				mSettings.setNotificationsEnabled(HotspotSettingsActivity.this, new_enabled);
				notificationsPreference.setChecked(new_enabled);
				// This branch returns early, but it gives the same true that the shared return
				// gives to the other branches.
				return true;
			} else if (prefName.equals("hnd_enabled")) {
				CheckBoxPreference hndPreference = (CheckBoxPreference) preference;
				boolean enabled = mSettings.isHndEnabled(this);
				// Here the checkbox is updated before the setting is persisted, the reverse of the
				// other toggles.
				hndPreference.setChecked(!enabled);
				mSettings.setHndEnabled(this, !enabled);
				return true;
			} else if (prefName.equals("home_network_wizard")) {
				Intent intent = new Intent();
				String cls = getString(R.string.home_network_activity_class);
				// As with help, an empty class-name resource skips the launch.
				if (cls.length() > 0) {
					intent.setClassName(getPackageName(), cls);
					startActivity(intent);
				}
			} else if (prefName.equals("terms_of_service")) {
				Intent intent = new Intent();
				String cls = getString(R.string.display_global_eula_class);
				if (cls.length() > 0) {
					intent.setClassName(getPackageName(), cls);
					startActivity(intent);
				}
			} else if (prefName.equals("ixvirio_about")) {
				Intent intent = new Intent();
				String cls = getString(R.string.intro_sequence_activity_class);
				if (cls.length() > 0) {
					// The fromAbout extra tells the started activity where it was opened from.
					intent.putExtra("fromAbout", true);
					intent.setClassName(getPackageName(), cls);
					startActivity(intent);
				}
			} else if (prefName.equals("radio_control")) {
				CheckBoxPreference radioControlPref = (CheckBoxPreference) preference;
				boolean new_enabled = !mSettings.isRadioControlEnabled(HotspotSettingsActivity.this);
				mSettings.setRadioControlEnabled(HotspotSettingsActivity.this, new_enabled);
				radioControlPref.setChecked(new_enabled);
			} else if (prefName.equals("venue_message_pref")) {
				mSettings.showVenueMessagePrefActivity (this);
			}
			// Returning true marks every click as handled, including clicks on keys not matched
			// above.
			return true;
		}

		/**
		 * Shows the same uuid string that refreshSettings checked, so a reachable service is a
		 * precondition here.
		 */
		private void refreshIxvirioUuid() {
			Preference uuidPref = findPreference("ixvirio_uuid");

			uuidPref.setSummary(mSettings.getUuidPrefString(this));
			uuidPref.setOnPreferenceClickListener(this);
		}

		private void refreshIxvirioVersion() {
			Preference versionPref = findPreference("ixvirio_version");

			// The version is display-only, so no click listener is bound.
			versionPref.setSummary(mSettings.getVersion());
		}

		private void refreshIxvirioAbout() {
			// Binds the listener only when visible, because adjustLayout has removed hidden
			// preferences and findPreference would return null.
			if (mSettingsVisibility.get("ixvirio_about")) {
				Preference aboutPref = findPreference("ixvirio_about");
				aboutPref.setOnPreferenceClickListener(this);
			}
		}

		private void refreshIxvirioTnCs() {
			if (mSettingsVisibility.get("terms_of_service")) {
				Preference termsPref = findPreference("terms_of_service");
				termsPref.setOnPreferenceClickListener(this);
			}
		}

		private void refreshHelp() {
			if (mSettingsVisibility.get("ixvirio_help")) {
				Preference helpPref = findPreference("ixvirio_help");
				helpPref.setOnPreferenceClickListener(this);
			}
		}

		private void refreshEasywifiEnable() {
			if (mSettingsVisibility.get("wifi_hotspot_enable_easywifi")) {
				CheckBoxPreference enableWifiPref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");

				// While auto-connect is off, the toggle is disabled and its listener cleared. The
				// checked state below still mirrors the stored value.
				if (mSettings.isAutoConnectEnabled(HotspotSettingsActivity.this)) {
					enableWifiPref.setEnabled(true);
					enableWifiPref.setOnPreferenceClickListener(this);
				} else {
					enableWifiPref.setEnabled(false);
					enableWifiPref.setOnPreferenceClickListener(null);
				}

				enableWifiPref.setChecked(mSettings.isCvnEnabled(HotspotSettingsActivity.this));
			}
		}

		private void refreshReportLocationEnable() {
			// ---------------------------------------------------------
			// Refresh the wifi report locations preference. The following
			// must be true in order for this preference to be enabled:
			// -- auto connect is enabled
			// ---------------------------------------------------------
			Hotspot.hotspotLog(TAG, "refresh report locations");
			if (mSettingsVisibility.get("wifi_hotspot_report_locations")) {
				CheckBoxPreference reportLocPref = (CheckBoxPreference) findPreference("wifi_hotspot_report_locations");

				// Same gating as easywifi: location reporting is clickable only while auto-connect
				// is enabled.
				if (mSettings.isAutoConnectEnabled(HotspotSettingsActivity.this)) {
					reportLocPref.setEnabled(true);
					reportLocPref.setOnPreferenceClickListener(this);
				} else {
					reportLocPref.setEnabled(false);
					reportLocPref.setOnPreferenceClickListener(null);
				}

				reportLocPref.setChecked(mSettings.isLocationReportingEnabled(HotspotSettingsActivity.this));
			}
		}

		private void refreshPersonalAccounts() {
			if (mSettingsVisibility.get("wifi_hotspot_personal_accounts")) {
				findPreference("wifi_hotspot_personal_accounts").setOnPreferenceClickListener(this);
			}
		}

		private void refreshAutoConnectEnable() {
			// Auto-connect has no policy gate; when visible it is always bound and clickable.
			if (mSettingsVisibility.get("auto_connect")) {
				CheckBoxPreference autoConnectPref = (CheckBoxPreference) findPreference("auto_connect");
				autoConnectPref.setOnPreferenceClickListener(this);
				autoConnectPref.setChecked(mSettings.isAutoConnectEnabled(HotspotSettingsActivity.this));
			}
		}

		private void refreshNotificationsEnabled() {
			// Both the visibility flag and the notifications-enabled policy key must allow it.
			// Otherwise the checkbox keeps no listener and no refreshed state.
			if (mSettingsVisibility.get("notifications_enabled") &&
				(Connect.getPolicy(this).isUserSettable(this, "notifications-enabled"))) {

				CheckBoxPreference notificationsPref = (CheckBoxPreference) findPreference("notifications_enabled");
				notificationsPref.setOnPreferenceClickListener(this);
				notificationsPref.setChecked(mSettings.isNotificationsEnabled(HotspotSettingsActivity.this));
			}
		}

		private void refreshHysteresisEnabled() {
			if (mSettingsVisibility.get("hysteresis")) {
				CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("hysteresis");
				Hotspot.hotspotLog(TAG, "refresh hysteresis");
				// Inside the outer check, the inner visibility test always holds, so the box is
				// enabled and bound. Its checked state is the negation of hasHysteresis, given the
				// policy and the current state.
				if (checkBox != null) {
					if (mSettingsVisibility.get("hysteresis")) {
						Hotspot.hotspotLog(TAG, "refresh hysteresis ENABLED");
						checkBox.setEnabled(true);
						checkBox.setChecked(!HysteresisHelper.hasHysteresis(this, Connect.getPolicy(this), checkBox.isChecked()));
						checkBox.setOnPreferenceClickListener(this);
					} else {
						Hotspot.hotspotLog(TAG, "refresh hysteresis DISABLED");
						checkBox.setEnabled(false);
					}
				}
			}
		}

		private void refreshHNDEnabled() {
			if (mSettingsVisibility.get("hnd_enabled")) {
				Policy policy = Connect.getPolicy(this);
				// Home network detection needs the net-detect-enabled policy key to be
				// user-settable before it gets a listener.
				if (policy.isUserSettable(this, "net-detect-enabled")) {

					CheckBoxPreference hndPref = (CheckBoxPreference) findPreference("hnd_enabled");
					hndPref.setOnPreferenceClickListener(this);
					hndPref.setChecked(mSettings.isHndEnabled(HotspotSettingsActivity.this));
				}
			}
		}

		private void refreshHomeNetwork() {
			if (mSettingsVisibility.get("home_network_wizard")) {
				Preference homeNetwork = findPreference("home_network_wizard");
				homeNetwork.setOnPreferenceClickListener(this);
			}
		}

		private void refreshRadioControl() {

			if (mSettingsVisibility.get("radio_control")) {
				Policy policy = Connect.getPolicy(this);
				// Radio control is gated on the notifications-enabled policy key, the same key
				// refreshNotificationsEnabled checks.
				if (policy.isUserSettable(this, "notifications-enabled")) {
					CheckBoxPreference radioPref = (CheckBoxPreference) findPreference("radio_control");
					radioPref.setOnPreferenceClickListener(this);
					radioPref.setChecked(mSettings.isRadioControlEnabled(HotspotSettingsActivity.this));
				}
			}
		}

		private void refreshVenueMenu () {
		    Preference venueMessagesPreference = findPreference("venue_message_pref");
		    Policy policy = Connect.getPolicy(this);
            // There is no visibility check. When neither key is settable, adjustLayout has removed
            // the preference, and this branch never dereferences the null.
            if (policy.isUserSettable(this, "venue-feature-enabled") ||
                policy.isUserSettable(this, "venue-message-quiet")) {
                venueMessagesPreference.setOnPreferenceClickListener(this);
             }
		}
	}
