/*
 * Shows a dialog asking the user to accept or decline terms for a WiFi network, built from a
 * bundle in the launching intent that carries url, msg and ssid. onStart builds and shows the
 * dialog each time the activity becomes visible, and onStop cancels it. The cancel listener then
 * finishes the activity. onResume clears the two flags that onPause checks. If the activity is
 * paused before the user picks a button or opens the full terms, it hands the same bundle back to
 * Connect.displayTerms and finishes. The read-terms link opens TCTextActivity with the url and the
 * bundle.
 */
package com.ixvirio.connectsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.CoreUtils;

public class DisplayTCActivity extends Activity
{
    private static final String TAG = "DisplayTCActivity";
    
    private Bundle mBundle = null;
    private AlertDialog mAlert = null;
    /**
     * Set when the full-terms link is clicked, so the pause caused by opening TCTextActivity does
     * not repost the terms.
     */
    private boolean readingTerms = false;
    /**
     * Holds the value Connect.acceptTerms returns when either dialog button is pressed.
     */
    private boolean choiceMade = false;
    private String mUrl = null;
    private String mMsg = null;
    private String mSsid = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Logger.init(getApplicationContext());
        
        mBundle = getIntent().getBundleExtra("bundle");
        // Without the bundle there is nothing to show, so the activity ends at once.
        if (mBundle == null) {
            Log.e(TAG, "onCreate - Empty bundle");
            finish();
            return;
        }
        
        mUrl = mBundle.getString("url");
        mMsg = mBundle.getString("msg");
        mSsid = mBundle.getString("ssid");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Portrait orientation is only locked below API 26.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.d(TAG, "onCreate - Instantiating actions for " + mSsid);
    }

    /**
     * Finishes unless finishing is already under way. The dialog's cancel listener uses it.
     */
    public void onFinishActivity()
    {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is rebuilt on every start, because onStop cancels the previous one.
        showTCMessage();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Both flags are cleared on each resume, so only a choice or link click made during this
        // visible period stops onPause from reposting.
        readingTerms = false;
        choiceMade = false;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // For example, if the user leaves without touching the dialog, both flags are false.
        // displayTerms then gets the bundle and this instance finishes.
        if (!readingTerms && !choiceMade) {
            Connect.displayTerms(this, mBundle);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAlert != null) {
            mAlert.cancel();
        }
    }
    
    /**
     * Walks the view tree depth first and logs each view id, recursing into every ViewGroup child.
     * It changes nothing.
     */
    private void recurseGroup(View v)
    {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup)v;
            int count = g.getChildCount();
            Log.d(TAG, "recurseGroup - child count = " + count);
            for (int i = 0; i < count; ++i) {
                View child = g.getChildAt(i);
                Log.d(TAG, "recurseGroup - found (" + i + ") = " + Integer.toHexString(child.getId()));
                recurseGroup(child);
            }
            
        } else {
            Log.d(TAG, "recurseGroup - No children for " + Integer.toHexString(v.getId()) + " in dialog " + Integer.toHexString(R.layout.connect_tc_dialog));
        }
    }
    
    /**
     * Always returns false.
     */
    private boolean showTCMessage() 
    {
        Log.i(TAG, "showTCMessage");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                   .setIcon(R.drawable.ds_app_icon);
        // A typed null root tells inflate to attach the layout to no parent.
        final ViewGroup nullParent = null;
        
        View lo = LayoutInflater.from(getBaseContext()).inflate(R.layout.connect_tc_ssid_dialog, nullParent);
        if (lo != null) {
            recurseGroup(lo);
            
            TextView ssidTextView = (TextView)lo.findViewById(R.id.connect_tc_ssid_msg);
            TextView acceptMsgView = (TextView)lo.findViewById(R.id.connect_tc_ssid_accept_msg);
            TextView readTermsMsgView = (TextView)lo.findViewById(R.id.connect_tc_ssid_read_terms_msg);
            
            if (readTermsMsgView == null) {
                Log.w(TAG, "showTCMessage - bad view, read terms");
            } else {
                readTermsMsgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readingTerms = true;
                        Intent i = new Intent();
                        i.setClassName(getPackageName(), TCTextActivity.class.getCanonicalName());
                        i.putExtra("url", mUrl);
                        i.putExtra("bundle", mBundle);
                        startActivity(i);
                    }
                });
            }
            
            if (ssidTextView == null) {
                Log.w(TAG, "showTCMessage - bad view, ssid");
            } else {
                // The ssid from the bundle is passed through CoreUtils.unhexString before it is
                // displayed.
                ssidTextView.setText(CoreUtils.unhexString(mSsid));
            }
            
            if (acceptMsgView == null) {
                Log.w(TAG, "showTCMessage - bad view, accept msg");
            } else {
                // When the bundle has no msg, the layout's own text stays.
                if (mMsg != null) {
                    acceptMsgView.setText(mMsg);
                }
            }
            final Context context = getApplicationContext();
            builder.setTitle(getString(R.string.ds_wifi_available_here))
                   .setView(lo)
                   .setCancelable(true)
                   .setPositiveButton(context.getString(R.string.ds_accept), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // choiceMade takes the result of acceptTerms, so a false return
                               // still lets onPause repost the terms.
                               choiceMade = Connect.acceptTerms(DisplayTCActivity.this, mBundle, true);
                           }
                       })
                   .setNegativeButton(context.getString(R.string.ds_decline), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               choiceMade = Connect.acceptTerms(DisplayTCActivity.this, mBundle, false);
                           }
                       })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           public void onCancel(DialogInterface dialog) {
                               // Any cancel of the dialog finishes the activity, including the
                               // cancel made in onStop.
                               onFinishActivity();
                           }
                       });

            try {
                mAlert = builder.create();
                mAlert.show();
            } catch (Exception e) {
                Log.e(TAG, "showTCMessage - error", e);
                // If creating or showing the dialog throws, the activity ends.
                if (!isFinishing()) {
                    finish();
                }
            }
            
        } else {
            Log.w(TAG, "showTCMessage - bad view");
        }
        
        return false;
    }
}
