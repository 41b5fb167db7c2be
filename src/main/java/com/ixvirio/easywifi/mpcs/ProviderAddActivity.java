/*
 * Shows one provider's details, collects whatever credentials it needs, and then adds, edits or
 * deletes that credential through a Hotspot instance. onCreate copies the launching intent's
 * extras into a ProviderEntry and maps authType to whether a username field, a password field or
 * both are needed. It then builds the views in code inside the inflated layout. In add mode, Save
 * opens a terms dialog whose Accept calls hotspotCredentialAdd. In edit mode, Save runs
 * hotspotCredentialEdit on a worker thread, and Delete goes through a confirmation dialog. Each
 * outcome ends in a result dialog, and only the success dialogs finish the activity when their Ok
 * button is pressed.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvirio.easywifi.mpcs.ProviderXMLHandler.ProviderEntry;

public class ProviderAddActivity extends Activity {
	Context mContext = null;
	ProviderEntry mProvider = null;
	TextView mProviderName = null;
	TextView mProviderDesc = null;
	TextView mProviderHelp = null;
	EditText mProviderUsername = null;
	EditText mProviderPassword = null;
	Button mButton = null;
	Button mButtonDelete = null;
	/**
	 * Every credential call goes through this one instance, and the edit path uses it from a
	 * worker thread.
	 */
	Hotspot mHotspot = new Hotspot();
	/**
	 * Set from the "editing" extra; it decides whether Save edits directly and whether a Delete
	 * button exists.
	 */
	boolean mEditing = false;
	/**
	 * Derived from authType in onCreate; when false, the matching input field stays null, which
	 * every click handler checks before reading text.
	 */
	boolean mNeedsUsername = false;
	boolean mNeedsPassword = false;
	// Credentials read on the UI thread when saving an edit, so the
	// worker thread can pass them on
	String mUsername = null;
	String mPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mContext = this;
	    /** Called when the activity is first created. */
	    super.onCreate(savedInstanceState);
	    
	    //Get the intent that started this activity and find out data for
	    //our provider
	    Intent intent = getIntent();
	    // Starts from a fresh entry, so an extra that is missing or empty leaves that field at the
	    // ProviderEntry starting value instead of an empty string.
	    mProvider = new ProviderEntry();
	    String value = intent.getStringExtra("name");
	    if (value != null && value.length() > 0) {
	    	mProvider.name = value;
	    }
	    value = intent.getStringExtra("description");
	    if (value != null && value.length() > 0) {
	    	mProvider.description = value;
	    }
	    value = intent.getStringExtra("type");
	    if (value != null && value.length() > 0) {
	    	mProvider.type = value;
	    }
	    value = intent.getStringExtra("help");
	    if (value != null && value.length() > 0) {
	    	mProvider.help = value;
	    }
	    value = intent.getStringExtra("usernameLabel");
	    if (value != null && value.length() > 0) {
	    	mProvider.usernameLabel = value;
	    }
	    value = intent.getStringExtra("tncLabel");
	    if (value != null && value.length() > 0) {
	    	mProvider.tncLabel = value;
	    }
	    value = intent.getStringExtra("tncUrl");
	    if (value != null && value.length() > 0) {
	    	mProvider.tncUrl = value;
	    }

	    // A missing authType falls back to 0, which shows no input fields; a missing provId falls
	    // back to 0.
	    mProvider.authType = intent.getIntExtra("authType", 0);
	    mProvider.provId = intent.getIntExtra("provId", 0);
	    mProvider.hasCredential = intent.getBooleanExtra("hasCredential", false);
	    mEditing = intent.getBooleanExtra("editing", false);
	    
	    // authType 0 needs nothing, 1 only a username, 2 both and 3 only a password; any other
	    // value leaves both flags false, so no fields are shown.
	    if (mProvider.authType == 0) {
	    	mNeedsUsername = false;
	    	mNeedsPassword = false;
	    } else if (mProvider.authType == 1) {
	    	mNeedsUsername = true;
	    	mNeedsPassword = false;
	    } else if (mProvider.authType == 2) {
	    	mNeedsUsername = true;
	    	mNeedsPassword = true;
	    } else if (mProvider.authType == 3) {
	    	mNeedsUsername = false;
	    	mNeedsPassword = true;
	    }
		    
        // Every view below is added to provider_add_layout in turn, so the order of addView calls
        // is the on-screen order: name, description, username, password, Save, Delete, help.
        setContentView(R.layout.provider_add_with_credential);

	    LinearLayout layout = (LinearLayout) findViewById(R.id.provider_add_layout);

	    mProviderName = new TextView(mContext);
	    mProviderName.setText("Provider name: " + mProvider.name);
	    layout.addView(mProviderName);

	    if (mProvider.description != null) {
		    mProviderDesc = new TextView(mContext);
		    mProviderDesc.setText("Description: " + mProvider.description);
		    layout.addView(mProviderDesc);
	    }
	    
	    if (mNeedsUsername) {
	    	mProviderUsername = new EditText(mContext);
	    	mProviderUsername.setSingleLine(true);
	    	// A label sent by the provider replaces the generic hint.
	    	if (mProvider.usernameLabel != null) {
	    		mProviderUsername.setHint(mProvider.usernameLabel);
	    	} else {
	    		mProviderUsername.setHint("Username");
	    	}
		    layout.addView(mProviderUsername);
	    }

	    if (mNeedsPassword) {
	    	mProviderPassword = new EditText(mContext);
	    	mProviderPassword.setSingleLine(true);
	    	mProviderPassword.setHint("Password");
	    	// Only the display is masked; getText still returns the plain string.
	    	mProviderPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    layout.addView(mProviderPassword);
	    }

	    
	    mButton = new Button(mContext);
	    // Delete is created only here, so the null check further down is what decides whether it
	    // is shown.
	    if (mEditing) {
	    	mButtonDelete = new Button(mContext);
	    	mButton.setText("Save");
	    	mButtonDelete.setText("Delete");
	    } else {
	    	mButton.setText("Save");
	    }
	    mButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (mEditing) {
	    			// If we are editing, we want to change the username/password
	    			if (mProviderUsername != null && mProviderUsername.getText() != null) {
	    				// A field that was never created leaves its value null, and the edit call
	    				// then receives null for it.
	    				mUsername = mProviderUsername.getText().toString();
	    			}
	    			if (mProviderPassword != null && mProviderPassword.getText() != null) {
	    				mPassword = mProviderPassword.getText().toString();
	    			}
	    			
	    			Thread thread = new Thread(new Runnable() {
	    				public void run() {
	    		    	    //Edit the credential off the UI thread
	    					if (mHotspot.hotspotCredentialEdit(mProvider.provId, mUsername, mPassword)) {
			    	    	 	// The result dialogs must be shown on the UI thread, so the worker
			    	    	 	// posts them back with runOnUiThread.
			    	    	 	runOnUiThread (new Runnable() {
		    	    	 			public void run () {
			    	    	 			credentialEditSuccess();
			    	    	 		}
			    	    	 	});
	    					} else {
			    	    	 	runOnUiThread (new Runnable() {
		    	    	 			public void run () {
			    	    	 			credentialEditFailed();
			    	    	 		}
			    	    	 	});
	    					}
			    	    }
			    	});
	    			thread.start();
	    		} else {
	    			// If we are adding, we want to show TOS first
		    		showTosMessage();
		    	}
	    	}
	    });
	    layout.addView(mButton);
	    
	    if (mButtonDelete != null) {
	    	mButtonDelete.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		showDeleteConfirmation();
		    	}
		    });
		    
		    layout.addView(mButtonDelete);
	    }
	    
	    if (mProvider.help != null) {
		    mProviderHelp = new TextView(mContext);
		    mProviderHelp.setText(mProvider.help);
		    layout.addView(mProviderHelp);
	    }
    }
    
    /**
     * Failure dialogs give Ok no action, so the user stays on the form and can try again; success
     * dialogs finish the activity from their Ok handler.
     */
    public void credentialAddFailed() {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
    	dlgAlert.setMessage("Failed to add the credential to your account");
    	dlgAlert.setTitle("Error");
    	dlgAlert.setPositiveButton("Ok", null);
    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
    }
    /**
     * The dialog is cancelable, and cancelling it with Back closes only the dialog, because finish
     * is called only from the Ok listener.
     */
    public void credentialAddSuccess() {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
    	dlgAlert.setMessage("Credential added successfully to your account");
    	dlgAlert.setTitle("Added");
    	dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			ProviderAddActivity.this.finish();
    		}
    	});

    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
    }
    public void credentialDeleteFailed() {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
    	dlgAlert.setMessage("Failed to delete the credential from your account");
    	dlgAlert.setTitle("Error");
    	dlgAlert.setPositiveButton("Ok", null);
    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
    }
    public void credentialDeleteSuccess() {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
    	dlgAlert.setMessage("Credential removed from your account");
    	dlgAlert.setTitle("Removed");
    	dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			ProviderAddActivity.this.finish();
    		}
    	});

    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
    }
    public void credentialEditFailed() {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
    	dlgAlert.setMessage("Failed to edit the credential in your account");
    	dlgAlert.setTitle("Error");
    	dlgAlert.setPositiveButton("Ok", null);
    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
    }
    public void credentialEditSuccess() {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
    	dlgAlert.setMessage("Credential edited successfully");
    	dlgAlert.setTitle("Edited");
    	dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			ProviderAddActivity.this.finish();
    		}
    	});

    	dlgAlert.setCancelable(true);
    	dlgAlert.create().show();
    }

    /**
     * Asks the user to accept the provider's terms before the credential is added. When present,
     * tncLabel replaces the default acknowledgement text, and only then is a View button offered.
     * Accept reads whichever input fields exist, passing null for absent ones, calls
     * hotspotCredentialAdd inside the click handler and shows the matching result dialog. The
     * method always returns false, and the caller ignores it.
     */
    private boolean showTosMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String msg = "I acknowledge there may be roaming charges associated with use of the selected network.  I " +
		"accept the Terms and Conditions for this provider and roaming charges if applicable.";
		if (mProvider.tncLabel != null) {
			msg = mProvider.tncLabel;
		}
		// Pad the message with spaces
		builder.setMessage("     " + msg + "     ");
		// Not cancelable, so the dialog closes only through one of its buttons.
		builder.setCancelable(false);
		// In order: Accept, Decline, View
	    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int id) {
		   			String username = null;
		   			String password = null;
	    			if (mProviderUsername != null && mProviderUsername.getText() != null) {
	    				username = mProviderUsername.getText().toString();
	    			}
	    			if (mProviderPassword != null && mProviderPassword.getText() != null) {
	    				password = mProviderPassword.getText().toString();
	    			}
	    			if (mHotspot.hotspotCredentialAdd(mProvider.provId, username, password)) {
	    				credentialAddSuccess();
	    			} else {
	    				credentialAddFailed();
	    			}
		   		}
	   		});
	   	builder.setNeutralButton("Decline", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int id) {
	   				dialog.cancel();
	   			}
	   		});
	   	if (mProvider.tncLabel != null) {
		   	// Pressing View also dismisses this dialog, so after reading the terms the user comes
		   	// back to the form and must press Save again to reach Accept.
		   	builder.setNegativeButton("View", new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int id) {
			   	        Intent intent = new Intent();
			   	     	// ProviderTncActivity reads this "url" extra and loads it in its WebView.
			   	     	intent.putExtra("url", mProvider.tncUrl);
			            intent.setClassName("com.ixvirio.easywifi.mpcs",
			            "com.ixvirio.easywifi.mpcs.ProviderTncActivity");
			            startActivity(intent);
			   		}
		   		});
	   	}

		AlertDialog alert = builder.create();
		alert.show();

	   	return false;
    }

    /**
     * Confirms deletion and cannot be cancelled with Back. Yes calls hotspotCredentialDelete for
     * this provId inside the click handler and shows the result dialog, while No only closes it.
     * The method returns false, and the result is unused.
     */
    private boolean showDeleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String msg = "This network will be removed from your account.  Are you sure you want to proceed?";
		builder.setMessage(msg);
		builder.setCancelable(false);
		// In order: Yes, No
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int id) {
	    			if (mHotspot.hotspotCredentialDelete(mProvider.provId)) {
	    				credentialDeleteSuccess();
	    			} else {
	    				credentialDeleteFailed();
	    			}
		   		}
	   		});
	   	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog, int id) {
	   				dialog.cancel();
	   			}
	   		});

		AlertDialog alert = builder.create();
		alert.show();

	   	return false;
    }
}
