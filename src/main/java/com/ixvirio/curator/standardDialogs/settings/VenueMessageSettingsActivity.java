/*
 * Shows the venue message settings screen and forwards each change to Connect. onCreate inflates
 * the preference XML, then removes any entry the policy does not let the user change. It then
 * registers for change events on whichever entries remain.
 */
package com.ixvirio.curator.standardDialogs.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.Window;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.connectsdk.Policy;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * <code>VenueMessageSettingsActivity</code> is an activity that is used to present
 * Venue Message settings to the user.
 *
 */
@SuppressWarnings("deprecation")
public class VenueMessageSettingsActivity extends PreferenceActivity
							implements Preference.OnPreferenceChangeListener {

    /**
     * Both keys must match the keys in the ds_venue_message_menu XML, or findPreference returns
     * null.
     */
    private static final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";
    private static final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";
    private static final String TAG = "VenueMessageSettingsActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enable the preference framework
		super.onCreate(savedInstanceState);
		final boolean showLogoInTitle = getResources().getBoolean(
				R.bool.ds_display_app_logo_in_title_all_platforms);
		// The window feature is requested before the preferences are added.
		if (showLogoInTitle && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		// Attach a layout resource to the Activity
		addPreferencesFromResource(R.xml.ds_venue_message_menu);

		// Hide the preferences that the policy does not let the user change.
		adjustLayout();

		CheckBoxPreference vmEnabledPref = (CheckBoxPreference) findPreference(KEY_VENUE_MESSAGE_ENABLED);
		// Null checks cover entries adjustLayout removed when the policy does not allow them.
		if (vmEnabledPref != null) {
		    vmEnabledPref.setOnPreferenceChangeListener(this);
		}
		RingtonePreference vmSoundPref = (RingtonePreference) findPreference(KEY_VENUE_MESSAGE_SOUND);
		if (vmSoundPref != null) {
		    vmSoundPref.setOnPreferenceChangeListener(this);
		}
	}

	private void adjustLayout() {
        // Any exception, including a null policy, is logged, and the layout is left as far as it
        // got.
        try {
            Policy policy = Connect.getPolicy(this);
    
            boolean Vm_enabledSettable = false;
            boolean Vm_QuietModeSettable = false;
            if (policy.isUserSettable(this, "venue-feature-enabled")) {
                Vm_enabledSettable = true;
            }
            if (policy.isUserSettable(this,  "venue-message-quiet") ) {
                Vm_QuietModeSettable = true;
            }
            
            if (!Vm_enabledSettable) {
                Preference enabledPref = findPreference(KEY_VENUE_MESSAGE_ENABLED);
                // The sound preference below is removed under the venue-message-quiet key, so that
                // policy entry controls it.
                getPreferenceScreen().removePreference(enabledPref);
            }
            if (!Vm_QuietModeSettable) {
                Preference quietModePref = findPreference(KEY_VENUE_MESSAGE_SOUND);
                getPreferenceScreen().removePreference(quietModePref);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in adjustLayout: "+e.toString());
        }
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String prefName = preference.getKey();
        // newValue is unboxed by toString here; a null would throw before any branch runs.
        String strValue = newValue.toString();
        Hotspot.hotspotLog(TAG,"onPreferenceChange: "+prefName+",value="+strValue);
        if (prefName.equals(KEY_VENUE_MESSAGE_ENABLED)) {
            // The enabled checkbox delivers a Boolean; it is reported to analytics before being
            // passed to Connect.
            boolean enabled = ((Boolean) newValue).booleanValue();
            (new AnalyticsReporter(this)).settingPressed(prefName, enabled);
            Connect.setVenueMessageEnabled(this, enabled);
        } else if (prefName.equals(KEY_VENUE_MESSAGE_SOUND)) {
            // The ringtone preference delivers its selection as a string, forwarded unchanged.
            Connect.setVenueMessegeSound(this, newValue.toString());
        }
            
        // Returning true lets the framework store the new value in the preference as well.
        return true;
    }
}
