/*
 * Shows a one-button screen that opens a system Wi-Fi screen so the user can choose a network,
 * then closes itself.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * HotspotHomeNetworkActivity.java - Sends the user to the Wi-Fi settings to pick a home network.
 */
public class HotspotHomeNetworkActivity extends Activity 
{
    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        // The feature is requested before setContentView, as window features must be; the icon is
        // applied after the layout, below Honeycomb only.
        if (this.getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) ) {
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                requestWindowFeature( Window.FEATURE_LEFT_ICON );
            }
        }
        setContentView( R.layout.home_network_wizard );

        if( this.getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) ) {
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon );
            }
        }
        final Button button = ( Button )findViewById( R.id.home_network_button );
        button.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                Intent intent;
                // Devices whose model string contains the checked text get the general Wi-Fi
                // settings screen; all others get the PICK_WIFI_NETWORK action.
                if( Build.MODEL.contains( "Motorola" ) ){
                    intent = new Intent( Settings.ACTION_WIFI_SETTINGS );
                }
                else{
            	    intent = new Intent ("android.net.wifi.PICK_WIFI_NETWORK");
                }
        	    startActivity(intent);
                // Finishing right after the launch takes this screen off the back stack, so
                // returning from the Wi-Fi screen does not show it again.
                finish();
            }
        } );
    }
}
