/*
 * Wraps the Connect SDK settings behind one object: the on/off setters first record the change
 * with AnalyticsReporter under their key constant, then write the value through Connect, and the
 * getters read values straight back from Connect. Several calls catch exceptions, log them through
 * Hotspot.hotspotLog and turn them into false or a no-op instead of passing them to the caller.
 * HotspotSettingsVisibility uses the same key constants to decide which settings are shown. The
 * class holds no state of its own, so every instance behaves the same.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.standardDialogs.settings.VenueMessageSettingsActivity;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;

public class HotspotSettings 
{
    private static final String TAG = "HotspotSettings";

    /**
     * Preference keys for the settings; the same strings are passed to AnalyticsReporter as event
     * keys and used as keys in HotspotSettingsVisibility.
     */
    public static final String KEY_AUTO_CONNECT = "auto_connect";
    public static final String KEY_EASYWIFI_ENABLE = "wifi_hotspot_enable_easywifi";
    public static final String KEY_HOME_NETWORK = "home_network_wizard";
    public static final String KEY_REPORT_LOCATION_ENABLE = "wifi_hotspot_report_locations";
    public static final String KEY_PERSONAL_ACCOUNTS = "wifi_hotspot_personal_accounts";
    public static final String KEY_VENUE_MESSAGE = "venue_message_pref";
    public static final String KEY_HYSTERESIS = "hysteresis";
    
    public static final String KEY_IXVIRIO_VERSION = "ixvirio_version";
    public static final String KEY_IXVIRIO_UUID = "ixvirio_uuid";
    public static final String KEY_IXVIRIO_TNCS = "terms_of_service";
    public static final String KEY_HELP = "ixvirio_help";
    public static final String KEY_ABOUT = "ixvirio_about";
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String KEY_HND_ENABLED = "hnd_enabled";
    public static final String KEY_RADIO_CONTROL = "radio_control";

    public static final String DISABLED_BY_PEER = "disabled-by-peer";
    public static final String AUTO_CONNECT_SHUTDOWNS = "auto_connect_shutdowns";
    public static final String SETTINGS_BUNDLE             = "settings-bundle";

    public HotspotSettings() {
        
    }

    /**
     * Turns off six settings in a fixed order, auto-connect last; each call also reports its
     * change to analytics, so six events are sent.
     */
    public void disableAllSettings( Context context ) 
    {
        Hotspot.hotspotLog( TAG, "disabled all settings" );

        setCvnEnabled( context, false );
        setLocationReportingEnabled( context, false );
        setNotificationsEnabled( context, false );
        setHndEnabled( context, false );
        setRadioControlEnabled( context, false );
        setAutoConnectEnabled( context, false );
    }

    public void settingsChanged()
    {
    }
  
    /**
     * Returns false only when an exception is thrown anywhere in the block, including the
     * analytics call; otherwise the change is reported and stored.
     */
    public boolean setCvnEnabled( Context context, boolean enabled ) 
    {
        boolean ok = true;
        try {
            AnalyticsReporter analytics = new AnalyticsReporter( context );
            analytics.settingPressed( KEY_EASYWIFI_ENABLE, enabled );
                
            Hotspot.hotspotLog( TAG, "cvn enabled: " + enabled );
            
            // Connect keeps a disabled flag, so the value is inverted on write here and on read in
            // isCvnEnabled: passing enabled true stores disabled false.
            Connect.setCvnDisabled( context, !enabled );
        }
        catch( Exception e ) {
            ok = false;
            Hotspot.hotspotLog( TAG, "Exception in setCvnEnabled(): " + e.toString() );    
        }
        return ok;
    }
    public boolean isCvnEnabled( Context context ){
        return !Connect.getCvnDisabled( context );
    }
    /**
     * Unlike the other setters, this one sends no analytics event; the flag goes directly to
     * HysteresisHelper.
     */
    public void setHysteresisType( Context context, boolean powerSave ){
        com.ixvirio.connectsdk.HysteresisHelper.setUserEnabled( context, powerSave );
    }
    
    public boolean isAutoConnectEnabled( Context context ){
        return Connect.getAutoConnectEnabled( context );
    }
    /**
     * There is no exception handling here, so a failure in AnalyticsReporter or Connect reaches
     * the caller, disableAllSettings included.
     */
    public void setAutoConnectEnabled( Context context, boolean enabled ){
        AnalyticsReporter analytics = new AnalyticsReporter( context );
        analytics.settingPressed( KEY_AUTO_CONNECT, enabled );

        Connect.setAutoConnectEnabled( context, enabled );
    }
    public void setLocationReportingEnabled( Context context, boolean enabled ){
        AnalyticsReporter analytics = new AnalyticsReporter( context );
        analytics.settingPressed( KEY_REPORT_LOCATION_ENABLE, enabled );

        Connect.setLocationReportsEnabled( context, enabled );
    }
    public boolean isLocationReportingEnabled( Context context ){
        return Connect.getLocationReportsEnabled( context );
    }
    public void copyUuidToClipboard( Context context ){
        try {
            // Uses the android.text ClipboardManager; any failure, including one in the toast, is
            // only logged, and the user then sees no confirmation.
            ClipboardManager clipboard = ( ClipboardManager )context.getSystemService( Context.CLIPBOARD_SERVICE );
            clipboard.setText( Connect.getUuid( context ) );
            CharSequence text = context.getString( R.string.ds_uuid_copied_to_clipboard );
            Toast.makeText( context, text, Toast.LENGTH_SHORT ).show();
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in copyUuidToClipboard(): " + e.toString() );    
        }
    }

    public boolean isNotificationsEnabled( Context context ){
        // The default is false, so a failed read reports notifications as off.
        boolean ret = false;
        try{
            ret = Connect.getNotificationsEnabled( context );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in isNotificationsEnabled(): " + e.toString() );    
        }
        return ret;
    }
    public void setNotificationsEnabled( Context context, boolean enabled ){
        // The analytics event is sent outside the try, so it is recorded even if storing the value
        // then fails.
        AnalyticsReporter analytics = new AnalyticsReporter( context );
        analytics.settingPressed( KEY_NOTIFICATIONS_ENABLED, enabled );
        try{ 
            Connect.setNotificationsEnabled( context, enabled );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in setNotificationsEnabled(): " + e.toString() );    
        }
    }

    public boolean isHndEnabled( Context context ){
        try{
            return Connect.isHndEnabled( context );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in isHndEnabled(): " + e.toString() );    
        }
        return false;
    }
    public void setHndEnabled( Context context, boolean enabled ){
        AnalyticsReporter analytics = new AnalyticsReporter( context );
        analytics.settingPressed( KEY_HND_ENABLED, enabled );
        try{ 
            Connect.setHndEnabled( context, enabled );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in setHndEnabled(): " + e.toString() );    
        }
    }

    public boolean isRadioControlEnabled( Context context ){
        boolean ret = false;
        try{
            ret = Connect.isRadioControlEnabled( context );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in isRadioControlEnabled(): " + e.toString() );    
        }
        return ret;
    }
    public void setRadioControlEnabled( Context context, boolean enabled ){
        AnalyticsReporter analytics = new AnalyticsReporter( context );
        analytics.settingPressed( KEY_RADIO_CONTROL, enabled );
        try{ 
            Connect.setRadioControlEnabled( context, enabled );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in setRadioControlEnabled(): " + e.toString() );    
        }
    }
    
    public void showVenueMessagePrefActivity( Context context ) {

        Intent intent = new Intent().setClass( context, VenueMessageSettingsActivity.class );
        context.startActivity( intent );
    }
    /**
     * Builds the UUID text for display: a non-empty UUID is returned as is, while an empty one
     * becomes the unavailable string, with the word passive appended directly when Connect is in
     * passive mode.
     */
    public String getUuidPrefString( Context context ){
        String uuid = Connect.getUuid( context );
        boolean passive_mode = Connect.getPassiveMode( context );
        if( uuid.length() == 0 ) {
            uuid = context.getString( R.string.ds_status_unavailable );
            if( passive_mode ){
                uuid = uuid + "passive";
            }
        }
        return uuid;
    }
    public String getVersion(){
        return Connect.getVersion();
    }
    /**
     * Asks the current Connect policy whether the user may change the given key; any exception
     * reads as not settable.
     */
    public boolean isUserSettable( Context context, String key ){
        boolean ret = false;
        try{
            ret = Connect.getPolicy( context ).isUserSettable( context, key );
        }
        catch( Exception e ) {
            Hotspot.hotspotLog( TAG, "Exception in isUserSettable(): " + e.toString() );    
        }
        return ret;
    }
}
