package com.ixvirio.easywifi.mpcs;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// ***************************************************************************
// Credential list class
// Displays the user's current credentials and has option to add new account
// ***************************************************************************
public class CredentialListActivity extends ListActivity {

	// Objects shared by everything in this class
	private ProgressDialog mProgress = null;
	/**
	 * Static, so it holds whichever instance ran onCreate last; showProgress and the list adapter
	 * read it instead of this.
	 */
	private static Context mContext = null;
	private Hotspot mHotspot = new Hotspot();
	// Array of credentials
	ArrayList<CredentialXMLHandler.CredentialEntry> credentials = null;
	// MNO ID for adding a new account
	private static final int ADD_ACCOUNT_PROV_ID = 999999;

	// onCreate() called when this activity is activated
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must be set before showProgress, which builds its dialog from mContext.
		mContext = this;
		showProgress(null);
	}

	// onResume() called when this activity is actually set visible
	@Override
	public void onResume(){
		super.onResume();
		// The fetch is a blocking network call, so it runs off the UI thread. It repeats on every
		// resume, so the list is reloaded after returning from the add or edit screens.
		Thread t = new Thread(new Runnable() {
			public void run() {
				doListUpdate();
			}
		});
		t.start();
	}

	// onDestroy() dismisses this instance's dialog before its window goes away
	@Override
	public void onDestroy(){
		hideProgress();
		super.onDestroy();
	}

	// Handles updating the ListActivity's list (must be done in UI thread)
	private void doListUpdate() {
		// Parse the returned XML
		parseCredentialList();
		
		// Update the list
		final ArrayAdapter<CredentialXMLHandler.CredentialEntry> arrayAdapter = 
			new ArrayAdapter<CredentialXMLHandler.CredentialEntry>(mContext,
					android.R.layout.simple_list_item_1, credentials);

		// credentials is null when the request or parse failed or the status was not ok; the
		// previous adapter is then left in place.
		if (credentials != null)
			this.runOnUiThread(new Runnable() {
				public void run() {					
					setListAdapter(arrayAdapter);
				}
			});
		// Runs on success and failure alike, so the dialog shown in onCreate is always dismissed.
		this.runOnUiThread(new Runnable() {
			public void run() {					
				hideProgress();
			}
		});
	}
	
	// onListItemClick() invoked when user selects an item in the list
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		CredentialXMLHandler.CredentialEntry cred = (CredentialXMLHandler.CredentialEntry)l.getItemAtPosition(position);
		Log.d("HotspotListView", "Selected position "+position+" id "+id+cred);
		
		// Matches the entry appended last by parseCredentialList; any server entry with this
		// prov_id is treated the same way.
		if (cred.provId == ADD_ACCOUNT_PROV_ID) { //Add account
			Hotspot.hotspotLog("HotspotCredentialList","Provider list launch");
			Intent i = new Intent();
			i.setClassName("com.ixvirio.easywifi.mpcs", "com.ixvirio.easywifi.mpcs.ProviderListActivity");
			startActivity(i);			
		} else { //Launch into provider add activity w/ provider detail
			Intent i = new Intent();
			i.setClassName("com.ixvirio.easywifi.mpcs", "com.ixvirio.easywifi.mpcs.ProviderAddActivity");		
			// Only non-null strings are passed, so the receiving activity finds the extra absent
			// rather than null.
			if (cred.name != null)
				i.putExtra("name", cred.name); 
			if (cred.description != null)
				i.putExtra("description", cred.description); 
			if (cred.type != null)
				i.putExtra("type", cred.type);
			if (cred.help != null)
				i.putExtra("help", cred.help);
			if (cred.usernameLabel != null)
				i.putExtra("usernameLabel", cred.usernameLabel);
			if (cred.tncLabel != null)
				i.putExtra("tncLabel", cred.tncLabel); 
			if (cred.tncUrl != null)
				i.putExtra("tncUrl", cred.tncUrl);
			// authType and provId are 0 when the XML omitted the attribute.
			i.putExtra("authType", cred.authType);
			i.putExtra("provId", cred.provId); 
			i.putExtra("editing", true); //Attempting to edit existing account
			startActivity(i);
		}
	}

	// Parse XML, using our XML SAX parser to return an array of credentials
	private void parseCredentialList() {
		String url;
        url = "https://api.wifi-service.example/ws/rest?method=ds.credential.list&uuid="+
        	mHotspot.hotspotUuid()+"&sig="+mHotspot.hotspotGetSig();

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);                
		CredentialXMLHandler ch = new CredentialXMLHandler();

		//Headers 
		get.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
		get.setHeader("X-DS-DSNET", "YES");
		get.setHeader("User-Agent",mHotspot.hotspotGetUserAgent());

		try {			       
			HttpResponse resp = client.execute(get);

			InputStream data = resp.getEntity().getContent();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();		    
			XMLReader xr = sp.getXMLReader();		    
			// Do not resolve external entities from the server response
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(ch);
			InputSource isrc = new InputSource(data);
			if (isrc == null)
				Hotspot.hotspotLog("HotspotCredentialList", "Failed to get input source");
			xr.parse(isrc);
			// getData returns null when the rsp status was not ok. The add below then throws and
			// is caught, so credentials stays null and no list is set.
			credentials = ch.getData(); //build the credential list

			//Add add account item to credential list
			CredentialXMLHandler.CredentialEntry addNewEntry = new CredentialXMLHandler.CredentialEntry();
			// Appended after the parsed entries, so the add item is always the last row.
			addNewEntry.provId = ADD_ACCOUNT_PROV_ID;
			addNewEntry.name = "Add new account";
			credentials.add(addNewEntry);

		} catch (Exception ex) { 
			Hotspot.hotspotLog("HotspotCredentialList", "Exception in getProfileUpdate " + ex);
		} finally {
			client.getConnectionManager().shutdown();
		}	       
	}

	// Show progress dialog
	private void showProgress(String msg) {
		// A call while a dialog is already showing does nothing, and any msg is ignored.
		if (mProgress == null) {
			String defmsg = "Loading. Please wait...";
			// With a message, cancelling the dialog closes the activity. The default dialog's
			// cancel only dismisses it.
			if (msg != null) {
				Context c = mContext;
				DialogInterface.OnCancelListener o = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						finish();
					}
				};
				defmsg = msg; //msg parameter used only when progress dialog not initially created
				mProgress = ProgressDialog.show(c,"",defmsg,true,true,o);
			} else {
				mProgress = ProgressDialog.show(mContext,"",defmsg,true,true,
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
		}
	}

	// Hide progress dialog
	private void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			// Reset so the next showProgress creates a fresh dialog.
			mProgress = null;
		}
	}
}
