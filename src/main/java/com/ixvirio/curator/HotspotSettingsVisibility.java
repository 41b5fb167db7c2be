/*
 * Keeps a map from settings key to whether that setting is shown, filled with defaults at
 * construction and changeable at runtime through set. Keys that are absent from the map read as
 * hidden.
 */
package com.ixvirio.curator;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.ConcurrentHashMap;

public class HotspotSettingsVisibility 
{
    private static final String TAG = "HotspotSettingsVisibility";

    // Visibility of each settings key
    protected final ConcurrentHashMap<String,Boolean> mVisibility = new ConcurrentHashMap<String,Boolean>();

    public HotspotSettingsVisibility() 
    {
        populateData();
    }

    /**
     * Every listed key is visible by default except the terms of service and about entries. The
     * method is protected so a subclass can supply other defaults, and it runs from the
     * constructor.
     */
    protected void populateData()
    {
        mVisibility.put( HotspotSettings.KEY_EASYWIFI_ENABLE, true );
        mVisibility.put( HotspotSettings.KEY_HOME_NETWORK, true );
        mVisibility.put( HotspotSettings.KEY_REPORT_LOCATION_ENABLE, true );
        mVisibility.put( HotspotSettings.KEY_AUTO_CONNECT, true );
        mVisibility.put( HotspotSettings.KEY_NOTIFICATIONS_ENABLED, true );
        mVisibility.put( HotspotSettings.KEY_HND_ENABLED, true );
        mVisibility.put( HotspotSettings.KEY_IXVIRIO_TNCS, false );
        mVisibility.put( HotspotSettings.KEY_PERSONAL_ACCOUNTS, true );
        mVisibility.put( HotspotSettings.KEY_HELP, true );
        mVisibility.put( HotspotSettings.KEY_ABOUT, false );
        mVisibility.put( HotspotSettings.KEY_RADIO_CONTROL, true );
        mVisibility.put( HotspotSettings.KEY_HYSTERESIS, true );
    }

    /**
     * Returns false for an unknown or removed key, so callers never receive a null.
     */
    public boolean get( String key ) 
    {
        boolean ret = false;
        
        Boolean isVisible = mVisibility.get( key );
        if( isVisible != null ) {
            ret = isVisible.booleanValue();
        }

        return ret;
    }

    public void set( String key, Boolean visibility)
    {
        if( key == null )
        {
            Hotspot.hotspotLog( TAG, "set - null key" );
        }
        else if( visibility == null)
        {
            // ConcurrentHashMap cannot store null values, so a null visibility removes the key,
            // after which get reports it as hidden.
            mVisibility.remove( key );           
        }
        else
        {
            mVisibility.put( key, visibility );           
        }
    }
}
