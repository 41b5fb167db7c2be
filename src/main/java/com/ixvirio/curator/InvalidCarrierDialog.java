/*
 * Shows a single alert with the invalid-carrier message, built either from a template or from a
 * fixed string resource. Pressing OK or leaving the activity finishes it.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

public class InvalidCarrierDialog extends Activity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );


        AlertDialog myAlert;
        AlertDialog.Builder myBuilder = new AlertDialog.Builder( this );
        myBuilder.setIcon( R.drawable.ds_app_icon );
        myBuilder.setTitle( getResources().getString( R.string.app_name ) );
        
        String msg = null;
        // Template mode builds the text from the app name and carrier name resources; otherwise
        // the whole message comes from one string.
        if( getResources().getBoolean( R.bool.invalid_carrier_dialog_uses_template ) ) { 
            // <app_name> application will only work with <carrier_name> phones
            msg = getResources().getString( R.string.app_name ) + " application will only work with "
                + getResources().getString( R.string.carrier_name ) + " phones";
        }
        else {
            msg = getResources().getString( R.string.invalid_carrier_msg );
        }
        myBuilder.setPositiveButton( getResources().getString( R.string.ds_ok ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) 
            {
                finish();
            }
        });

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        if( msg.contains( "http://" ) ) {
            final TextView tv1 = new TextView( this );
            tv1.setText( msg );
            Linkify.addLinks( tv1, Linkify.WEB_URLS );
            myAlert = myBuilder.create();
            myAlert.setView( tv1, 15, 10, 10, 10 );
        }
        else {
            myBuilder.setMessage( msg );
            myAlert = myBuilder.create();
        }

        myAlert.show();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen without pressing OK still ends the activity, so it is not returned to
        // from the back stack.
        if( !isFinishing() ) {
            finish();
        }
    }
}
