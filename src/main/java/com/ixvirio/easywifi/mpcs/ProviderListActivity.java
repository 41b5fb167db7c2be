/*
 * Lets the user search a remote provider directory and pick a provider to add. The search button,
 * or releasing Enter in the search box, starts a new thread. That thread fetches the query text
 * from the UI thread and waits for it, then sends a signed HTTP GET. It parses the XML reply into
 * ProviderEntry objects and posts them to the list adapter on the UI thread. Tapping a row starts
 * ProviderAddActivity in add mode with that provider's fields as intent extras. The worker thread
 * fills the providers field, and the UI thread later copies it into the adapter.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.ixvirio.easywifi.mpcs.ProviderXMLHandler.ProviderEntry;

public class ProviderListActivity extends ListActivity {
	private static final int ADD_ACCOUNT_PROV_ID = 999999;
	  
	/**
	 * These fields belong to this instance and hold its own views and context.
	 */
	private EditText mSearchBox = null;
	private Button mSearchButton = null;
	private String mSearchQuery = null;
	private ListView mListView = null;
	private Context mContext = null;
	private Filter mFilter = null;
	private Hotspot mHotspot = new Hotspot();
	    
	/**
	 * Replaced by each successful parse and left as it was when a request or parse fails, so a
	 * failed search shows the previous results again.
	 */
	ArrayList<ProviderEntry> providers = null;
	ProviderEntry selectedProvider = null;
	ArrayAdapter<ProviderEntry> mArrayAdapter = null;
	/**
	 * Lock used only to hand the search text from the UI thread to the worker thread in
	 * _doListUpdate.
	 */
	Object waitObj = new Object();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mContext = this;
        setContentView(R.layout.provider_list);
        
        mListView = this.getListView();
        
        mSearchButton = (Button) findViewById(R.id.provider_list_search_button);
        mSearchBox = (EditText) findViewById(R.id.provider_list_search_box);
        mSearchBox.setHint("Enter search query");
        mSearchBox.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	boolean ret = false;
        		// Only the key-up of Enter starts a search, so one press runs it once; returning
        		// true consumes that event, and other keys pass through.
        		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
	        		// Hide the keyboard
	        		InputMethodManager iman = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
	        		iman.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 	
	               	doListUpdate();
	           		ret = true;
	        	}
	        	return ret;
	        }
	    });
        
        mSearchButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    	      // Perform action on click   
	    	      doListUpdate(); 
	    	}
        });
    }
    
    private void doListUpdate() {
    	// Run the query on a background thread
        Thread thread = new Thread(new Runnable() {
    		public void run() {
    		    	_doListUpdate();
	    	}
        });
        thread.start();
    }
    
    /**
     * Runs on the worker thread. The EditText must be read on the UI thread, so the read is posted
     * there, and this thread waits on waitObj until the one-element ready flag is set.
     */
    private void _doListUpdate() {
    	// We need to get data from the main thread (in order to get the input string)
    	final boolean[] ready = new boolean[1];
    	runOnUiThread (new Runnable ()
    	{
        	public void run ()
        	{
        		mSearchQuery = mSearchBox.getText().toString();
    			// The flag is set and notified under the same lock the waiter holds, and the
    			// waiter loops on the flag, so a notify that comes before the wait starts is not
    			// lost.
    			synchronized (waitObj) {
    				ready[0] = true;
        			waitObj.notifyAll();
        		}
        	}
    	});

	    try {
			synchronized (waitObj) {
				while (!ready[0]) {
					waitObj.wait();
				}
			}
	    } catch (Exception e) {
	    		// If the wait is interrupted, the search goes on with the previous mSearchQuery,
	    		// which is null before the first search.
	    		Hotspot.hotspotLog ("HotspotProviderList", "Exception " + e);
	    }
	    
    	// Fills in providers
    	parseProviderList(mSearchQuery);
    	
    	if (providers != null) {
    		// Got results.  Prepare them
	    	runOnUiThread (new Runnable ()
	    	{
	        	public void run ()
	        	{
	        		if (mArrayAdapter != null) {
	        			// An ArrayAdapter built from a List uses that list as its storage, so when
	        			// providers is still that same list, clear() would empty it; copying first
	        			// keeps the items to add back.
	        			ArrayList<ProviderEntry> items = new ArrayList<ProviderEntry>(providers);
	        	    	mArrayAdapter.clear();
	        	    	for (int i = 0; i < items.size(); i++) {
	        	    		mArrayAdapter.add(items.get(i));
	        	    	}
	        	    	mArrayAdapter.notifyDataSetChanged();	        	    	
	        		} else {
	    	   			// simple_list_item_1 shows each ProviderEntry's toString() as the row
	    	   			// text.
	    	   			mArrayAdapter = new ArrayAdapter<ProviderEntry>(mContext, 
	    	   					android.R.layout.simple_list_item_1, 
	    	   					providers);
	    	   			setListAdapter(mArrayAdapter);
	    	    	}
	        	}
	    	});
    	}
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	ProviderEntry prov = (ProviderEntry) l.getItemAtPosition(position);
    	
    	Log.d("HotspotListView", "Selected position " + position + " id " + id + prov);

    	selectedProvider = prov;

        // Bring up display activity
        Intent intent = new Intent();
        intent.setClassName("com.ixvirio.easywifi.mpcs",
            "com.ixvirio.easywifi.mpcs.ProviderAddActivity");
        
        // Send down info about this provider.  We have to send down the correct auth type too
        if (prov.name != null) {
        	intent.putExtra("name", prov.name);
        }
        if (prov.description != null) {
        	intent.putExtra("description", prov.description);
        }
        if (prov.type != null) {
        	intent.putExtra("type", prov.type);
        }
        if (prov.help != null) {
        	intent.putExtra("help", prov.help);
        }
        if (prov.usernameLabel != null) {
        	intent.putExtra("usernameLabel", prov.usernameLabel);
        }
        if (prov.tncLabel != null) {
        	intent.putExtra("tncLabel", prov.tncLabel);
        }
        if (prov.tncUrl != null) {
        	intent.putExtra("tncUrl", prov.tncUrl);
        }
        intent.putExtra("authType", prov.authType);
        intent.putExtra("provId", prov.provId);
        intent.putExtra("hasCredential", prov.hasCredential);
        // Always add mode, so the next screen leads through the terms dialog and shows no Delete
        // button.
        intent.putExtra("editing", false);

        Hotspot.hotspotLog ("HotspotProviderList", "prov has cred = " + prov.hasCredential);
        startActivity(intent);
    }
    
    public ProviderEntry getSelectedProvider() {
    	return selectedProvider;
    }
    
    /**
     * Builds the request URL from the URL-encoded query plus the Hotspot uuid and signature, then
     * parses the response with ProviderXMLHandler and stores its list in providers. A null query,
     * or one that fails to encode, is sent as an empty query parameter. Any network or parse
     * exception is logged and leaves providers unchanged, and the finally block shuts down the
     * connection manager in every case.
     */
    private void parseProviderList (String query) {
    	String queryStr = "&query=";

    	if (query != null) {
    		try {
    			String encQuery = URLEncoder.encode (query, "UTF-8");
    			queryStr += encQuery;
    		} catch (Exception e) {
    			Hotspot.hotspotLog ("HotspotProviderList", "Failed to encode URL " + e);
    		}
    	}
	
		/*
		 * Create a http request to retrieve the provider list
		 */
    	String url = "https://api.provider-directory.example/ws/rest?method=ds.providers.query&format=short" + 
    	queryStr + "&uuid=" + mHotspot.hotspotUuid() + "&sig=" +
    	mHotspot.hotspotGetSig();
    	// Log the URL without the signature
    	Hotspot.hotspotLog ("HotspotProviderList", "URL = " + url.substring(0, url.lastIndexOf("&sig=")));
    	HttpClient client = new DefaultHttpClient();
    	HttpGet request = new HttpGet(url);
    	ProviderXMLHandler handler = new ProviderXMLHandler();
    	// build the request
    	request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
    	request.setHeader("X-DS-DSNET", "YES");
    	request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());
    	try{
    		// make http request to get the provider list
    		HttpResponse response = client.execute(request);
    		InputStream data = response.getEntity().getContent();
    		// parse the response
    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		SAXParser sp = spf.newSAXParser();
    		XMLReader xr = sp.getXMLReader();
    		// Do not resolve external entities
    		try {
    			// A parser that does not support one of these features throws; that is logged, and
    			// parsing continues with the parser's defaults.
    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		} catch (Exception e) {
    			Hotspot.hotspotLog ("HotspotProviderList", "Failed to disable external entities " + e);
    		}
    		xr.setContentHandler(handler);
    		InputSource source = new InputSource(data);
    		if (source == null) {
    			Hotspot.hotspotLog ("HotspotProviderList", "Failed to get input source");
    		}
    		xr.parse(source);

    		// getData's list replaces providers as a whole, and the UI thread reads it afterwards.
    		providers = handler.getData();
    	} catch (Exception e) {
    		Hotspot.hotspotLog ("HotspotProviderList", "Exception in getProfileUpdate " + e);
    	} finally {
    		client.getConnectionManager().shutdown();
    	}
    }
}
