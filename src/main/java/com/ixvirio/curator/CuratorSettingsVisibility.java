package com.ixvirio.curator;

/**
 * Fills the inherited mVisibility map with this build's flag for each settings key.
 */
public class CuratorSettingsVisibility extends HotspotSettingsVisibility
{
	/**
	 * Each key is put once. A second put of the same key would overwrite the first.
	 */
	protected void populateData()
	{
		mVisibility.put("ixvirio_help", true);

        //This is Enable Notification.
		mVisibility.put("notifications_enabled", true);
        //This is Radio Control.
        mVisibility.put("radio_control", true);
		mVisibility.put("hnd_enabled", false);
		mVisibility.put("wifi_hotspot_personal_accounts", false);  
		mVisibility.put("wifi_hotspot_enable_easywifi", true);
        //This is Auto Connect.
		mVisibility.put("auto_connect", true);
        //This is Terms of service.
		mVisibility.put("terms_of_service", false);
        //This is About segment.
		mVisibility.put("ixvirio_about", false);  
		mVisibility.put("home_network_wizard", false);
        //This is for Location Service.
        mVisibility.put("wifi_hotspot_report_locations", false);
        //This is for Hysteresis
        mVisibility.put("hysteresis", false);
        
	}
}
