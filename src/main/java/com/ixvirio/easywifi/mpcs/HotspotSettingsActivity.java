/*
 * Builds the hotspot settings screen from R.xml.hotspot_menu: device uuid, version, toggles for
 * extended network, location reporting, auto-connect and the Wi-Fi radio, and links to help,
 * credentials and the home network wizard. Each resume rewires and resyncs the entries. The
 * network-dependent entries are enabled only while the screen is online, a state taken from the
 * launching intent and set by a login-complete broadcast. Clicks are dispatched by preference key
 * in onPreferenceClick. Static helpers read and write a notifications flag in the easywifi
 * preferences file.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

public class HotspotSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Each key must match a preference in R.xml.hotspot_menu, since the refresh methods look them
     * up with findPreference.
     */
    private static final String KEY_IXVIRIO_VERSION = "ixvirio_version";
    private static final String KEY_IXVIRIO_UUID = "ixvirio_uuid";
    private static final String KEY_HOME_NETWORK = "home_network_wizard";
    private static final String KEY_PERSONAL_ACCOUNTS = "wifi_hotspot_personal_accounts";
    private static final String KEY_EXTENDED_ENABLE = "wifi_hotspot_enable_extended";
    private static final String KEY_REPORT_LOCATION_ENABLE = "wifi_hotspot_report_locations";
    private static final String KEY_HELP = "ixvirio_help";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_WIFI_ON = "wifi_on";

    private boolean mHotspotInitted = false;
	private Hotspot mHotspot = new Hotspot();
	private Context mContext = null;
    /**
     * Online flag: seeded from the launching intent's alive extra and set true by the
     * login-complete broadcast; it gates the network-dependent preferences.
     */
    private boolean mNetworkStatus = false;
	private static Dialog mWizardDialog = null;
	private IntentFilter mIntentFilter;
    /**
     * Set by SecurityChangeListener: false when spinner position 1 is chosen, true for any other
     * position.
     */
    private boolean mWpaSecurity = true;
    private EditText mNetworkName = null;
    private EditText mNetworkKey = null;

	@Override
    public void onCreate(Bundle icicle)
    {
        mContext = this;
        super.onCreate(icicle);
        
        Intent intent = getIntent();
        // A missing extra reads as false, so the screen starts offline.
        mNetworkStatus = intent.getBooleanExtra("alive", false);
        
        addPreferencesFromResource(R.xml.hotspot_menu);
        mIntentFilter = new IntentFilter();
        // Listened for by mReceiver while the activity is resumed.
        mIntentFilter.addAction("ixvirio.hotspot.HOTSPOT_LOGIN_COMPLETE");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts reach the screen only while
        // it is in the foreground.
        registerReceiver(mReceiver, mIntentFilter);

        refreshIxvirioUuid();
        refreshHomeNetwork();
        refreshIxvirioVersion();
        refreshPersonalAccounts();
        refreshHelp();
        refreshExtendedEnable();
        refreshReportLocationEnable();
        refreshAutoConnectEnable();
        refreshWifiOn();
        
        // The title shows an offline marker until a login-complete broadcast arrives; otherwise
        // the plain title is set.
        if (!mNetworkStatus)
        	badConnectionMessage();
        else {
        	((Activity)mContext).getWindow().setTitle("MetroPCS Easy WiFi");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterReceiver(mReceiver);
    }

    private void badConnectionMessage()
    {
    	((Activity)mContext).getWindow().setTitle("MetroPCS Easy WiFi [Offline]");
    }

    /**
     * A null listener on the positive button just dismisses the dialog; it can also be cancelled
     * with back.
     */
    private void alertMessage(String title, String msg)
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mContext);
        dlgAlert.setMessage(msg);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton("Ok", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

	/**
	 * For the two network toggles it asks Hotspot for the current state and calls the opposite
	 * enable or disable. The cached flag changes only when that call returns true, and the
	 * checkbox is then set from the flag, so a failed call shows the flag's old value. Help and
	 * personal accounts launch their activities. Returning true accepts every change.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		if (key != null) {

			if (key.equals(KEY_REPORT_LOCATION_ENABLE)) {
				CheckBoxPreference cbPref = (CheckBoxPreference) preference;

				if (mHotspot.hotspotReportLocationIsEnabled()) {

					if (mHotspot.hotspotReportLocationDisable()) {
						mHotspot.mReportLocationEnabled = false;
					}

				} else {

					if (mHotspot.hotspotReportLocationEnable()) {
						mHotspot.mReportLocationEnabled = true;
					}
				}

				cbPref.setChecked(mHotspot.mReportLocationEnabled);
			}

			if (key.equals(KEY_EXTENDED_ENABLE)) {
				CheckBoxPreference cbPref = (CheckBoxPreference) preference;

				if (mHotspot.hotspotExtendedNetworkIsEnabled()) {

					if (mHotspot.hotspotExtendedNetworkDisable()) {
						mHotspot.mExtendedEnabled = false;
					}

				} else {

					if (mHotspot.hotspotExtendedNetworkEnable()) {
						mHotspot.mExtendedEnabled = true;
					}

				}

				cbPref.setChecked(mHotspot.mExtendedEnabled);

			}

			if (key.equals(KEY_HELP)) {
				Intent myIntent = new Intent();
				myIntent.setClassName("com.ixvirio.easywifi.mpcs",
						"com.ixvirio.easywifi.mpcs.HotspotHelpActivity");
				startActivity(myIntent);
			}

			if (key.equals(KEY_PERSONAL_ACCOUNTS)) {
				Hotspot.hotspotLog("HotspotSettings",
						"Credential settings launch");
				Intent i = new Intent();
				i.setClassName("com.ixvirio.easywifi.mpcs",
						"com.ixvirio.easywifi.mpcs.CredentialListActivity");
				startActivity(i);
			}

		}
		return true;
	}

	/**
	 * Dispatches on the preference key; the checks are separate ifs, but only one key can match.
	 * Returning true marks the click as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (key != null) {

			if (key.equals(KEY_REPORT_LOCATION_ENABLE)) {

				CheckBoxPreference cbPref = (CheckBoxPreference) preference;

				if (mHotspot.hotspotReportLocationIsEnabled()) {

					if (mHotspot.hotspotReportLocationDisable()) {
						mHotspot.mReportLocationEnabled = false;
					}

				} else {

					if (mHotspot.hotspotReportLocationEnable()) {
						mHotspot.mReportLocationEnabled = true;
					}
				}

				// Setting the box from the cached flag overrides whatever state the click left it
				// in. Example: with the flag true and hotspotReportLocationDisable returning
				// false, the flag stays true and the box is shown checked.
				cbPref.setChecked(mHotspot.mReportLocationEnabled);
			}

			if (key.equals(KEY_EXTENDED_ENABLE)) {

				CheckBoxPreference cbPref = (CheckBoxPreference) preference;

				if (mHotspot.hotspotExtendedNetworkIsEnabled()) {

					if (mHotspot.hotspotExtendedNetworkDisable()) {
						mHotspot.mExtendedEnabled = false;
					}

				} else {

					if (mHotspot.hotspotExtendedNetworkEnable()) {
						mHotspot.mExtendedEnabled = true;
					}
				}

				cbPref.setChecked(mHotspot.mExtendedEnabled);
			}

			if (key.equals(KEY_HELP)) {
				Intent myIntent = new Intent();
				myIntent.setClassName("com.ixvirio.easywifi.mpcs",
						"com.ixvirio.easywifi.mpcs.HotspotHelpActivity");
				startActivity(myIntent);
			}

			if (key.equals(KEY_PERSONAL_ACCOUNTS)) {
				Hotspot.hotspotLog("HotspotSettings",
						"Credential settings launch");
				Intent i = new Intent();
				i.setClassName("com.ixvirio.easywifi.mpcs",
						"com.ixvirio.easywifi.mpcs.CredentialListActivity");
				startActivity(i);
			}

			// Copies the device uuid to the clipboard; the uuid preference's summary shows the
			// same value.
			if (key.equals(KEY_IXVIRIO_UUID)) {

				ClipboardManager cm = (ClipboardManager) this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(mHotspot.hotspotUuid());

			}

			if (key.equals(KEY_AUTO_CONNECT)) {
				CheckBoxPreference autoConnectPref = (CheckBoxPreference) preference;

				// Unlike the toggles above, the box is not reset here; refreshAutoConnectEnable
				// reads hotspotAutoConnectIsEnabled again on the next resume or login broadcast.
				if (mHotspot.hotspotAutoConnectIsEnabled()) {
					mHotspot.hotspotAutoConnectDisable();
				} else {
					mHotspot.hotspotAutoConnectEnable();
				}
			}

			if (key.equals(KEY_WIFI_ON)) {
				CheckBoxPreference wifiOnPref = (CheckBoxPreference) preference;

				WifiManager wm = (WifiManager) this
						.getSystemService(Context.WIFI_SERVICE);
				// Flips the radio from its current state; refreshWifiOn resyncs the box from
				// isWifiEnabled on the next resume or login broadcast.
				if (wm != null) {
					if (wm.isWifiEnabled()) {
						wm.setWifiEnabled(false);
					} else {
						wm.setWifiEnabled(true);
					}
				}
			}

			if (key.equals(KEY_HOME_NETWORK)) {
				Intent myIntent = new Intent();
				myIntent
						.setClassName("com.ixvirio.easywifi.mpcs",
								"com.ixvirio.easywifi.mpcs.HotspotHomeNetworkActivity");
				startActivity(myIntent);
			}

		}
		return true;
	}

    /**
     * On login complete, logs the status extra (0 when absent), marks the screen online whatever
     * that status is, reruns every refresh so the network-gated preferences become enabled, and
     * restores the plain title.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Hotspot hotspot = mHotspot;

            if (action.equals("ixvirio.hotspot.HOTSPOT_LOGIN_COMPLETE")) {
            	int status = intent.getIntExtra("HOTSPOT_LOGIN_STATUS", 0);
                mHotspot.hotspotLog("HotspotSettingsActivity", "Received " + action + " - status = " + status);

               	mNetworkStatus = true;
            	refreshIxvirioUuid();
            	refreshHomeNetwork();
            	refreshPersonalAccounts();
            	refreshIxvirioVersion();
            	refreshHelp();
            	refreshExtendedEnable();
            	refreshReportLocationEnable();
                refreshAutoConnectEnable();
                refreshWifiOn();

                runOnUiThread(new Runnable() {
                    public void run() {
                        ((Activity)mContext).getWindow().setTitle("MetroPCS Easy WiFi");
                    }
                });
            }
        }
    };

    // Refresh device ID
    private void refreshIxvirioUuid()
    {
    	// TextUtils.isEmpty covers both null and empty, so either one shows the unavailable
    	// string; the preference stays clickable so the uuid can be copied.
    	Preference wifiIxvirioUuidPref = findPreference(KEY_IXVIRIO_UUID);
    	String uuid = mHotspot.hotspotUuid();

        wifiIxvirioUuidPref.setSummary(!TextUtils.isEmpty(uuid) ? uuid : getString(R.string.status_unavailable));

        wifiIxvirioUuidPref.setEnabled(true);
        wifiIxvirioUuidPref.setOnPreferenceClickListener(this);
    }

    private void refreshIxvirioVersion() {

		Preference p = findPreference(KEY_IXVIRIO_VERSION);
		// The summary is whatever hotspotVersion returns for this context.
		p.setSummary(mHotspot.hotspotVersion(mContext));

	}
    
    private void refreshHelp() {

		// Help, like the home network entry below, is always enabled and routed to
		// onPreferenceClick.
		Preference helpPref = findPreference(KEY_HELP);
        
        helpPref.setEnabled(true);
		helpPref.setOnPreferenceClickListener(this);

	}

    private void refreshHomeNetwork() {

		Preference p = findPreference(KEY_HOME_NETWORK);
        
        p.setEnabled(true);
		p.setOnPreferenceClickListener(this);

	}
    
    private void refreshExtendedEnable()
    {
        CheckBoxPreference wifiExtendedEnablePref = (CheckBoxPreference) findPreference(KEY_EXTENDED_ENABLE);

        // Offline, the box is greyed out and its click listener removed; in both cases its checked
        // state comes from Hotspot.
        if (mNetworkStatus) {
        	wifiExtendedEnablePref.setEnabled(true);
        	wifiExtendedEnablePref.setOnPreferenceClickListener(this);
        } else {
        	wifiExtendedEnablePref.setEnabled(false);
        	wifiExtendedEnablePref.setOnPreferenceClickListener(null);
        }

        wifiExtendedEnablePref.setChecked(mHotspot.hotspotExtendedNetworkIsEnabled());
	}

    private void refreshReportLocationEnable()
    {
        CheckBoxPreference wifiReportLocationPref = (CheckBoxPreference) findPreference(KEY_REPORT_LOCATION_ENABLE);

        if (mNetworkStatus) {
        	wifiReportLocationPref.setEnabled(true);
        	wifiReportLocationPref.setOnPreferenceClickListener(this);
        } else {
        	wifiReportLocationPref.setEnabled(false);
        	wifiReportLocationPref.setOnPreferenceClickListener(null);
        }

        // Unlike the extended toggle, the checked state comes from the cached
        // mReportLocationEnabled flag rather than from a query to Hotspot.
        wifiReportLocationPref.setChecked(mHotspot.mReportLocationEnabled);
	}

    private void refreshPersonalAccounts()
    {
        Preference pref = findPreference(KEY_PERSONAL_ACCOUNTS);

        // Usable only while mNetworkStatus is true.
        if (mNetworkStatus) {
        	pref.setEnabled(true);
        	pref.setOnPreferenceClickListener(this);
        } else {
        	pref.setEnabled(false);
        	pref.setOnPreferenceClickListener(null);
        }
	}

    private void refreshAutoConnectEnable()
    {
        CheckBoxPreference p = (CheckBoxPreference) findPreference(KEY_AUTO_CONNECT);
        
        // Always enabled, whatever mNetworkStatus is.
        p.setEnabled(true);
		p.setOnPreferenceClickListener(this);

		p.setChecked(mHotspot.hotspotAutoConnectIsEnabled());
	}

    private void refreshWifiOn()
    {
        WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager the preference is left untouched; otherwise the box mirrors the
        // radio state.
        if (wm != null) {
	        CheckBoxPreference p = (CheckBoxPreference) findPreference(KEY_WIFI_ON);
	        
	        p.setEnabled(true);
			p.setOnPreferenceClickListener(this);
	
			p.setChecked(wm.isWifiEnabled());
        }
	}

    /**
     * Reads the notifications flag from the easywifi preferences file; it is true when the flag
     * was never written.
     */
    public static boolean getNotificationsEnabled(Context c)
    {
    	SharedPreferences prefs = c.getSharedPreferences("easywifi", Context.MODE_PRIVATE);
    	boolean enabled = prefs.getBoolean("notifications_enabled", true);
    	return enabled;
    }

    public static void setNotificationsEnabled(Context c, boolean enabled)
    {
    	SharedPreferences prefs = c.getSharedPreferences("easywifi", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
    	
    	prefedit.putBoolean("notifications_enabled", enabled);
    	
    	// commit writes synchronously, so the value is stored when this returns.
    	prefedit.commit();
    }

    public class SecurityChangeListener implements AdapterView.OnItemSelectedListener 
    {
    	public void onItemSelected(AdapterView<?> parent,
    			View view, int pos, long id) {

    		// Example: position 0 or 2 keeps WPA (true); only position 1 turns it off.
    		if (pos == 1)
    			mWpaSecurity = false;
    		else
    			mWpaSecurity = true;
    	}

    	public void onNothingSelected(AdapterView parent) {
    		// Do nothing.
    	}
    }
}
