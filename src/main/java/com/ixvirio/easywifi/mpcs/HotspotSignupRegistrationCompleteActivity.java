/*
 * Shows the screen that confirms a finished sign-up or sign-in, then hands off to the next step.
 * onCreate reads the boolean "signup" extra to choose one of two completion messages. It also
 * wires the continue button to start the add-WiFi-account question activity with request code 100.
 * Whatever that activity returns, onActivityResult finishes this screen, so it does not stay on
 * the back stack once the next step ends.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HotspotSignupRegistrationCompleteActivity extends Activity {
	private static Button mContinueButton = null;
	private static TextView mSignupRegistrationCompletedMessage = null;
	
	private static String mEmailAddress = null;
	private static String mPassword = null;
	private static boolean mEasywifiEnabled = false;
	private static Context mContext = null;
	private static TextView mStatusLine = null;
	private static TextView mUuidLine = null;
	private static boolean mNewAccount = false; // Assume existing account (login as default)
	
	private static boolean mProgressShowing = false;
	private static final Object mConnectionTestSync = 0;
	private static boolean mConnectionValid = false;
	private static LinearLayout mLayout = null;
	
	private IntentFilter mIntentFilter;
	
	private boolean mHotspotInitted = false;
	private Hotspot mHotspot = null;
	
	private ProgressDialog mProgress = null;
    
	// Show Alert Dialog
    private AlertDialog.Builder mdlgAlert = null;
    private Dialog mOpenDialog = null;
    
    private boolean mGpsConfirmed = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		// mContext is static, so after onCreate it refers to this instance until another instance
		// overwrites it.
		mContext = this;

		// See if there are any passed parameter to let out know what we are doing (existing login/new account)...
		Intent i = getIntent();
		if (i != null) {
			// A missing extra defaults to false, which selects the sign-in message below.
			mNewAccount = i.getBooleanExtra("signup",false);
		}
		
		setContentView(R.layout.signup_registration_completed);
		
	    mSignupRegistrationCompletedMessage = (TextView) findViewById(R.id.signup_registration_completed_message);
	    
	    if (mNewAccount == true) {
			mSignupRegistrationCompletedMessage.setText(R.string.signup_registration_completed_msg);
		}
		else {
			mSignupRegistrationCompletedMessage.setText(R.string.signin_registration_completed_msg);
		}
	    
	    // Continue button
	    mContinueButton = (Button) findViewById(R.id.signup_registration_completed_continue_button);
	    mContinueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent();	

				// The target class is named by a string, so renaming or moving it breaks this
				// launch only at run time.
				myIntent.setClassName(HotspotSignupRegistrationCompleteActivity.this.getPackageName(), "com.ixvirio.easywifi.mpcs.HotspotSignupAddWiFiAccountQuestionActivity");

				startActivityForResult(myIntent, 100);
			}
		});
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
	    
		// Runs for every request and result code, including cancellation, so backing out of the
		// next step also closes this screen.
		finish();
    }
}
