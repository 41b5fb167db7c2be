package com.ixvirio.easywifi.mpcs;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// ***************************************************************************
// History list class
// Displays the user's historical WiFi network connections
// ***************************************************************************
public class HistoryListActivity extends ListActivity  {

	private static final int ADD_ACCOUNT_PROV_ID = 999999;
	// Objects shared by everything in this class
	private static ArrayList<HistoryXMLHandler.HistoryEntry> historyEntries = null;
	private static EditText mSearchBox = null;
	private static Button mSearchButton = null;
	private static String mSearchQuery = null;
	private static Context mContext = null;
	/**
	 * Instance field, so every new activity starts without an adapter.
	 */
	ArrayAdapter<HistoryXMLHandler.HistoryEntry> mArrayAdapter = null;
	private static Filter mFilter = null;
	private static ProgressDialog mProgress = null;
	private Hotspot mHotspot = new Hotspot();

	// onCreate() called when this activity is activated
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.history_list);
        // mProgress is static and may still hold a dialog from an earlier instance. showProgress
        // does nothing while it is non-null, so it is cleared first.
        hideProgress(); //Hide progress dialog, if showing
        showProgress(null); //Show progress dialog        
   		// The fetch is a blocking network call and runs off the UI thread, once per onCreate.
   		Thread t = new Thread(new Runnable() {
			public void run() {
				doListUpdate();
			}
		});
		t.start();
	}

	// onDestroy() called when this activity is destroyed
	@Override
	public void onDestroy(){
		super.onDestroy();
        // Dismissed here so the static mProgress does not keep this activity's dialog past its
        // lifetime.
        hideProgress(); //Hide progress dialog, if showing
	}

	// Handles updating the ListActivity's list (must be done in UI thread)
	private void doListUpdate() {
		// The network is used only when there is no cached list, for example on first launch or
		// after the back key.
		if (historyEntries == null)
			parseHistoryList(); //Connect to web service and fetch the list
		if (mArrayAdapter != null) {
			mArrayAdapter.clear();
			for (int i=0;i<historyEntries.size();i++)
				mArrayAdapter.add(historyEntries.get(i));
			mArrayAdapter.notifyDataSetChanged();
		} else {
			if (historyEntries == null) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
					}
				});
				return;
			}
			mArrayAdapter = new HistoryListAdapter(this,R.layout.history_list_item,historyEntries);
			this.runOnUiThread(new Runnable() {
				public void run() {			
					setListAdapter(mArrayAdapter);
				}
			});
		}
		// Dismisses the dialog shown in onCreate once the list has been set.
		this.runOnUiThread(new Runnable() {
			public void run() {					
				hideProgress();
			}
		});
	}

	// onListItemClick() invoked when user selects an item in the list
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		HistoryXMLHandler.HistoryEntry hist = (HistoryXMLHandler.HistoryEntry)l.getItemAtPosition(position);
	}

	// getSelectedHistory() returns the currently-selected history entry
	public HistoryXMLHandler.HistoryEntry getSelectedHistory() {
		return selectedHistory;
	}

	// Objects shared by this activity
	HistoryXMLHandler.HistoryEntry selectedHistory = null;

	// Parse XML, using our XML SAX parser to return an array of history objects
	private void parseHistoryList() {
		//Build query URL
		String url;
        url = "https://api.wifi-service.example/location/rest?method=ds.location.history&uuid="+mHotspot.hotspotUuid()+"&sig="+mHotspot.hotspotGetSig();
    	// Logs only the part before "&sig=" so the signature stays out of the log. The URL built
    	// above always contains that marker.
    	Hotspot.hotspotLog("HotspotHistoryList","URL = "+url.substring(0, url.indexOf("&sig="))); //signature left out of the log
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);                
		HistoryXMLHandler hxh = new HistoryXMLHandler();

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
			xr.setContentHandler(hxh);
			InputSource isrc = new InputSource(data);
			if (isrc == null)
				Hotspot.hotspotLog("HotspotHistoryList", "Failed to get input source");
			xr.parse(isrc);
			data.close();
			// null when the rsp status was not ok. It is also left unchanged when the request or
			// parse throws.
			historyEntries = hxh.getData(); //put results in global array

		} catch (Exception ex) { 
			// All failures are only logged, and the cache stays null for the next attempt.
			Hotspot.hotspotLog("HotspotHistoryList", "Exception in getProfileUpdate " + ex);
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

    // onKeyDown() used here to catch the back key to destroy list
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back clears the static cache, so the next time this screen opens it fetches again.
    	// Leaving any other way keeps the cached list.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		historyEntries = null;
    	}	    	
    	return super.onKeyDown(keyCode,event);
    }


    // ArrayAdapter that renders history entries in the list
    class HistoryListAdapter extends ArrayAdapter<HistoryXMLHandler.HistoryEntry> {
    	
    	Context mContext = null;
    	private ArrayList<HistoryXMLHandler.HistoryEntry> items;    
   	
    	public HistoryListAdapter(Context context, int textViewResourceId, ArrayList<HistoryXMLHandler.HistoryEntry> items) {
    		super(context, textViewResourceId, items);
    		mContext = context;
    		this.items = items;
    	}
    	
    	// getView() called to fill list content; sets up display parameters
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		// Reuses the recycled row when the list passes one and inflates only when needed.
    		if (v == null) {
    			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(R.layout.history_list_item, null);
    		}
    		HistoryXMLHandler.HistoryEntry e = items.get(position);
    		if (e != null) {
    			TextView tt = (TextView)v.findViewById(R.id.history_item_title);
    			TextView dn = (TextView)v.findViewById(R.id.history_item_devname);
    			TextView dd = (TextView)v.findViewById(R.id.history_item_devdesc);
    		    // The server timestamp is 14 digits, yyyyMMddHHmmss, with no zone. Appending
    		    // "+0000" lets the trailing Z pattern parse it as UTC.
    		    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
    		    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM); 			
    			String s = e.timestamp+"+0000"; //Coerce to Java date format and force UTC time
    			String dateStr = null;
    			try {
    				Date date = f.parse(s);
    				// Formats the UTC instant in the device's current time zone.
    				df.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone())); //Convert to local time
    				dateStr = df.format(date);
    			} catch(Exception ex) {
    				Hotspot.hotspotLog("HotspotHistory","Date eception "+ex);
    				dateStr = "";
    			}
    			TextView dt = (TextView)v.findViewById(R.id.history_item_date);
    			// Each view is null-checked, so the item layout may leave any of them out.
    			if (tt != null)
     				tt.setText(e.ssid);
    			if (dt != null && dateStr != null)
    				dt.setText(" "+dateStr);
    			if (dn != null && e.devicename != null)
    				dn.setText(e.devicename);
    			if (dd != null && e.devicetype != null)
    				dd.setText(e.devicetype);
    		}
    		return v;
    	}
    }

}
