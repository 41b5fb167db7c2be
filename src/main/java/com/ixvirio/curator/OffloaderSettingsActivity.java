/*
 * Settings screen that reuses HotspotSettingsActivity and swaps in CuratorSettingsVisibility after
 * the base setup.
 */
package com.ixvirio.curator;

import android.os.Bundle;

import com.ixvirio.curator.standardDialogs.settings.HotspotSettingsActivity;

public class OffloaderSettingsActivity extends HotspotSettingsActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setSettingsVisibility(new CuratorSettingsVisibility());
    }
}
