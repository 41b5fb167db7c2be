/*
 * Shows the stored credential entries in a list and lets the user open one for editing or add a
 * new provider. onStart starts a background thread that fills credentials, builds an adapter and
 * posts it to the UI thread. A progress dialog appears in onResume while loadRunning is set.
 * Cancelling the dialog sets queryInterrupted, so the thread discards its results. The worker's
 * final posted runnable clears loadRunning and hides the dialog.
 */
package com.ixvirio.curator;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixvirio.curator.standardDialogs.SimpleProgressDialog;

import java.util.ArrayList;

public class CredentialListActivity extends ListActivity{

    /**
     * Written and read by the loader thread. When it is null or empty, no adapter is installed and
     * the list stays blank.
     */
    ArrayList<CredentialEntry> credentials = null;
    private SimpleProgressDialog mProgress = null;
    
    /**
     * Set by the dialog's cancel listener on the UI thread. The loader thread reads it and resets
     * it to false when it finishes.
     */
    private boolean queryInterrupted = false;
    
    // Read and written only on the UI thread.
    private boolean loadRunning = false;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        // FEATURE_LEFT_ICON must be requested before setContentView, and its drawable can only be
        // set afterwards, hence the same check on both sides of that call.
        if ((getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        setContentView(R.layout.credential_list);
        if ((getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)) {
               getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
        }
        
        Button addAccountButton = (Button) findViewById(R.id.credential_list_layout_add_button);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAccountActivity();
            }});
    }
    
    @Override
    public void onStart() {
    
        super.onStart();
        
        queryInterrupted = false;
        // Set here because onStart always runs before onResume, which then shows the dialog for
        // this load.
        loadRunning = true;
        
        // Clears the previous list so stale entries are not shown while reloading.
        setListAdapter(null);
        
        try {
            Thread queryThread = new Thread() {
                @Override
                public void run() {
                    if (queryInterrupted == false) {
                        
                        parseCredentialList();
                        
                        // Checked again after parsing, so a cancel that arrives during the parse
                        // still prevents the adapter from being installed.
                        if (queryInterrupted == false) { 
                        
                            if (credentials != null && credentials.size() > 0 ) {
                                
                                final ArrayAdapter<CredentialEntry> adapter = 
                                        new ArrayAdapter<CredentialEntry>(
                                                CredentialListActivity.this, 
                                                android.R.layout.simple_list_item_1, 
                                                credentials);
                                          
                                // The adapter is built on the worker thread but applied on the UI
                                // thread, because views may only be changed there.
                                runOnUiThread(
                                        new Runnable() {
                                                 @Override
                                                 public void run() {                                                    
                                                     setListAdapter(adapter);                                     
                                                 }
                                             }
                                        );
                            }
                        }
                    }
                    // Reset so that the next onStart begins without a stale cancel flag.
                    queryInterrupted = false;
                    // Posted after the adapter runnable, so the UI thread queue installs the list
                    // before the dialog is hidden.
                    runOnUiThread(
                            new Runnable() {
                                     @Override
                                     public void run() {
                                         loadRunning = false;
                                         hideProgress();
                                     }
                                 }
                            );
                }
            };
            queryThread.start();
        } catch (Exception ex) {
            
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is shown on resume while a load is running. It is hidden when the load finishes or on pause.
        if (loadRunning) {
            showProgress();
        }
    }

    @Override 
    protected void onPause() {
        super.onPause();
        // If the load is still running when the activity resumes, onResume creates a new dialog.
        hideProgress();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    
        // The item comes from the adapter, so it is one of the CredentialEntry objects taken from
        // credentials.
        CredentialEntry credentialEntry = (CredentialEntry) l.getItemAtPosition(position);
        Intent addProvAccountIntent = new Intent();
        addProvAccountIntent.setClassName(this.getPackageName(), ProviderAddActivity.class.getName());
        
        /* Populate Intent with provisioning details */
        if (credentialEntry.name != null) {
            addProvAccountIntent.putExtra("name", credentialEntry.name);
        }
        if (credentialEntry.description != null) {
            addProvAccountIntent.putExtra("description", credentialEntry.description);
        }
        if (credentialEntry.type != null) {
            addProvAccountIntent.putExtra("type", credentialEntry.type);
        }
        if (credentialEntry.help != null) {
            addProvAccountIntent.putExtra("help", credentialEntry.help);
        }
        if (credentialEntry.usernameLabel != null) {
            addProvAccountIntent.putExtra("usernameLabel", credentialEntry.usernameLabel);
        }
        if (credentialEntry.tncLabel != null) {
            addProvAccountIntent.putExtra("tncLabel", credentialEntry.tncLabel);
        }
        if (credentialEntry.tncUrl != null) {
            addProvAccountIntent.putExtra("tncUrl", credentialEntry.tncUrl);
        }
        // The int fields are always put, so they are present even when unset (0). Only the String
        // fields are skipped when null. From this list, editing is always true.
        addProvAccountIntent.putExtra("authType", credentialEntry.authType);
        addProvAccountIntent.putExtra("provId", credentialEntry.provId);
        addProvAccountIntent.putExtra("editing", true);

        startActivity(addProvAccountIntent);
    }

    private void showAddAccountActivity() {
        Intent addProviderIntent = new Intent(this, ProviderListActivity.class);
        startActivity(addProviderIntent);
    }

    private void parseCredentialList() {
        credentials = null;
    }

    /**
     * Holder whose fields are copied into ProviderAddActivity extras under the same names when an
     * item is clicked.
     */
    private static class CredentialEntry {
        String name;
        String description;
        String type;
        int authType;
        int provId;
        String help;
        String usernameLabel;
        String tncLabel;
        String tncUrl;
        
        /**
         * The name is what the ArrayAdapter displays in the ListView.
         */
        @Override
        public String toString() {
            return name;
        }
    }
    
    private void showProgress() {
        // The null guard stops a second dialog from being stacked when onResume runs again during
        // one load.
        if (mProgress == null) {
            mProgress = SimpleProgressDialog.show(this, null, null, true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clearing the reference lets a later showProgress build a new dialog,
                            // and the flag tells the loader thread to drop its results.
                            mProgress = null;
                            queryInterrupted = true;
                        }
                    });
        }
    }
    
    private void hideProgress() {
        // Does nothing when no dialog is showing, so onPause and the loader's final runnable can
        // both call it.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

}
