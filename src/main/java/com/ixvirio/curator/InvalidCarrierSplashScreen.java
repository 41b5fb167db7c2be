/*
 * Shows the invalid-carrier layout, with the app icon in the title on pre-Honeycomb devices, and
 * closes as soon as it is paused.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

public class InvalidCarrierSplashScreen extends Activity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The feature must be requested before setContentView, and the drawable is set only once
        // the layout exists.
        if( this.getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) ) {
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                requestWindowFeature( Window.FEATURE_LEFT_ICON );
            }
        }
        
        setContentView( R.layout.invalid_carrier_splash );

        if( this.getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) ) {
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon );
            }
        }

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Finishing on pause means the splash is not resumed later; leaving it ends it.
        if( !isFinishing() ) {
            finish();
        }
    }
}
