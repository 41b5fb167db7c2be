/*
 * Shows the home network wizard screen, whose single button opens the system Wi-Fi settings and
 * then closes the wizard.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

public class HotspotHomeNetworkActivity extends Activity
{
	public static Context mContext = null;

	    @Override
	    public void onCreate(Bundle icicle)
	    {
	    	mContext = this;
	        super.onCreate(icicle);

	        setContentView(R.layout.home_network_wizard);
	        
	    	Button wifiSettingsButton = (Button) findViewById(R.id.home_network_button);
	    	wifiSettingsButton.setOnClickListener(new View.OnClickListener()
	    	{
	            public void onClick(View v) {
					startWifiSettings();
	                // Finishing right away removes the wizard from the back stack, so returning
	                // from settings skips it.
	                finish();
	            }
	        });
	    }

        private void startWifiSettings()
        {
            Intent myIntent = new Intent();

            myIntent.setClassName("com.android.settings",
                            		"com.android.settings.wifi.WifiSettings");

            // If the explicit settings component cannot be started, the RuntimeException leads to
            // the generic Wi-Fi settings action instead.
            try {
                startActivity(myIntent);
            } catch (RuntimeException e) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
}
