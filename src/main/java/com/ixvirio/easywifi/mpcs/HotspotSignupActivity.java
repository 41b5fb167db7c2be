/*
 * Runs the signup step on each resume: it switches Wi-Fi on and reads the telephony device id,
 * doing nothing more without one. If Hotspot reports signup incomplete, it starts HotspotService
 * or signals the running one, shows a progress dialog and waits for the signup-complete broadcast,
 * whose success opens the registration-complete screen. If signup is already complete, that screen
 * is shown once, governed by a flag in the easywifi preferences, and later resumes open the map
 * and finish. Pausing unregisters the receiver and dismisses the dialog.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Handle new signups.
 */
public class HotspotSignupActivity extends Activity
{
	/**
	 * Key in the easywifi preferences; true means the confirmation screen still has to be shown
	 * once.
	 */
	private static final String SIGNUP_CONFIRM_NEEDED = "signup-confirm-needed";
    /**
     * Static, so one dialog is shared; showProgress does nothing while it is non-null.
     */
    private static ProgressDialog mProgress = null;
    private static Context mContext = null;
    /**
     * Non-null only while mReceiver is registered; onPause checks it to decide whether to
     * unregister.
     */
    private static IntentFilter mIntentFilter = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ixvirio.hotspot.HOTSPOT_SIGNUP_COMPLETE")) {
                // A missing extra reads as false and takes the failure path.
                boolean status = intent.getBooleanExtra("status", false);

                if (status) {
                	hideProgress();
                	setSignupConfirmNeeded(context, false);
                	showSignInConfirmation();
                } else {
                	// On failure the dialog stays up and the service is signalled again instead.
                	HotspotService.setCellDataConnected();
                	HotspotService.signalWaitObject();
                }
            }
        }
    };
	
	@Override
	public void onResume()
	{
		super.onResume();
		mContext = this;

        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on at every resume, before the device id check.
        wm.setWifiEnabled(true);

		// Only allow signup if we successfully grab our device ID from the
		// telephony stack...
        String id = getTelephonyDeviceId();
        
        // With no id nothing else happens: no service start, no dialog and no receiver.
        if (id != null) {
        	Hotspot mHotspot = new Hotspot(id);
            mHotspot.hotspotSetDeviceId(id);

            if (!mHotspot.hotspotSignupIsComplete()) {
                startService();

                showProgress("Please wait, signup in progress...");
                mIntentFilter = new IntentFilter();
                mIntentFilter.addAction("ixvirio.hotspot.HOTSPOT_SIGNUP_COMPLETE");
                registerReceiver(mReceiver, mIntentFilter);
            } else {
            	// Check for signup-confirm-complete...
            	if (getSignupConfirmNeeded(mContext)) {
            		setSignupConfirmNeeded(mContext, false);
            		showSignInConfirmation();
            	} else {
            		startMap();
            		finish();
            	}
            }
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (mIntentFilter != null) {
            // unregisterReceiver throws if the receiver is not registered; that is ignored here.
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                // non fatal...
            }
            mIntentFilter = null;
		}
		// The dialog is dismissed on pause; a resume with signup still pending shows a fresh one.
		hideProgress();
	}

	private void startMap() {
        Intent myIntent = new Intent();

        myIntent.setClassName("com.ixvirio.easywifi.mpcs",
                        "com.ixvirio.easywifi.mpcs.HotspotMapActivity");
        startActivity(myIntent);
	}

	private void startService() {
        // A running service is signalled through its static methods; otherwise it is started by
        // action name.
        if (HotspotService.mServiceStarted) {
			HotspotService.setCellDataConnected();
			HotspotService.signalWaitObject();
        } else {
        	Intent i = new Intent();
            i.setAction("com.ixvirio.easywifi.mpcs.HotspotService");

            // Go launch the service.
            startService(i); 
        }
	}

	private String getTelephonyDeviceId()
	{
		String id = null;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Stays null when the telephony service is unavailable or reports no id.
        if (tm != null)
        	id = tm.getDeviceId();

        return id;
	}
	
	/**
     * This method shows a cancelable progress dialog.
     * When a message is given, cancelling the dialog finishes this activity.
     *
     * @param msg
     */
    private void showProgress(final String msg) {
        // Both dialogs are indeterminate and cancelable; the only caller passes a message, so
        // backing out of it finishes the activity.
        if (mProgress == null) {
            String defmsg = "Please wait...";

            if (msg != null)
                defmsg = msg;
            
            if (msg != null)
                mProgress = ProgressDialog.show(mContext, "", defmsg, true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	finish();
                    }
                });
            else
                mProgress = ProgressDialog.show(mContext, "", defmsg, true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        }
    }

    private void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            // Clearing the reference lets the next showProgress create a new dialog.
            mProgress = null;
        }
    }

    public static boolean getSignupConfirmNeeded(Context context)
    {
    	SharedPreferences prefs = context.getSharedPreferences("easywifi", Context.MODE_PRIVATE);
    	boolean complete = prefs.getBoolean(SIGNUP_CONFIRM_NEEDED, true);
    	return complete;
    }

    public static void setSignupConfirmNeeded(Context context, boolean complete)
    {
    	SharedPreferences sp = context.getSharedPreferences("easywifi", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
    	
    	spe.putBoolean(SIGNUP_CONFIRM_NEEDED, complete);
    	
    	spe.commit();
    }
    
    private void showSignInConfirmation() {
        Intent myIntent = new Intent();

        myIntent.putExtra("signup", false);
        myIntent.setClassName(getPackageName(),
                        "com.ixvirio.easywifi.mpcs.HotspotSignupRegistrationCompleteActivity");
        startActivity(myIntent);
        // Finishing keeps the back key from returning to this screen.
        finish();
    }
}
