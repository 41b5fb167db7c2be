package com.ixvirio.easywifi.mpcs;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// ***************************************************************************
// History list SAX parser class
// Handles parsing XML for network history connection list responses from 
// the web service
// ***************************************************************************
public class HistoryXMLHandler extends DefaultHandler {

	// Main list of history entries
	ArrayList<HistoryEntry> historyEntries = new ArrayList<HistoryEntry>();
	// String builder objects and error flag
	StringBuilder text = null;
	HistoryEntry hist = null;
	boolean mError = false;
	/**
	 * True between device start and end tags. It separates the device name from name elements
	 * elsewhere.
	 */
	boolean inDevice = false;

	// Method for use by parser to return the parsed data
	public ArrayList<HistoryEntry> getData() {
		return historyEntries;
	}

	// startElement() called whenever new XML tag starts
	@Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
		// After an error status, every callback is ignored and getData returns null.
		if (mError) return;
		
		//Check for an error in the response
		if (name.trim().equals("rsp"))  {
			String stat = atts.getValue("status");
			// A rsp element without a status attribute throws here. Any status value containing
			// "ok" counts as success.
			if (stat.contains("ok") == false) {
				mError = true;
				historyEntries = null;
				return;
			}
		}
		
		//Determine what new XML element (if any) we're starting
		if (name.trim().equals("name"))
			text = new StringBuilder(); //lower-case "name" is device name for
		                                //connections from multiple devices
		if (name.trim().equals("ssidAscii"))
			text = new StringBuilder(); //SSID
		// Starts the entry that device and location write into, so both must be nested inside
		// connection_data.
		if (name.trim().equals("connection_data")) {
			hist = new HistoryEntry();
			hist.timestamp = atts.getValue("timestamp"); //timestamp			
			String a = atts.getValue("attempt"); //# of connection attempts
			if (a != null)
				hist.attempt = Integer.parseInt(a);
		}
		if (name.trim().equals("device")) {
			hist.uuid = atts.getValue("uuid"); //device UUID  for multi-device
			hist.devicetype = atts.getValue("type"); //device type for multi-device
			inDevice = true;
		}
		if (name.trim().equals("location")) {
			hist.bssid = atts.getValue("bssid"); //BSS ID
			hist.title = atts.getValue("title"); //network title
			hist.subtitle = atts.getValue("subtitle"); //network subtitle
			String a = atts.getValue("score"); //network score
			// The server may send the text "null" for a missing number. Such values are skipped,
			// leaving the field at 0 or 0.0.
			if (a != null && a.contains("null") == false)
				hist.score = Integer.parseInt(a);
			a = atts.getValue("lat"); //network GPS latitude
			if (a != null && a.contains("null") == false)
				hist.lat = Double.parseDouble(a);
			a = atts.getValue("long"); //network GPS longitude
			if (a != null && a.contains("null") == false)
				hist.lon = Double.parseDouble(a);
			a = atts.getValue("alt"); //network GPS altitude
			if (a != null && a.contains("null") == false)
				hist.alt = Double.parseDouble(a);
		}
		
		return;
    }
   
	// endElement() called whenever XML tag ends
    @Override
    public void endElement(String uri, String name, String qName) {
		if (mError) return;

        // Clears the flag, so a later name element is not taken as the device name.
        if (name != null && name.trim().equals("device"))
           	inDevice = false;
        if (name != null && name.trim().equals("ssidAscii"))
        	hist.ssid = text.toString();
        if (name != null && name.trim().equals("name") && inDevice)
        	hist.devicename = text.toString();
        // Added at the end tag, after all nested values are set. Entries keep document order.
        if (name != null && name.trim().equals("connection_data"))
       		historyEntries.add(hist);
    }

    // chatacters() called whenever XML tag has contents
	@Override
    public void characters(char[] ch, int start, int length) {
		if (mError) return;
		try {
		    if ( text != null ) {  
		    	text.append(ch, start, length);
		    }
		} catch(Exception ex) {
		    Hotspot.hotspotLog("HotspotHistory", "Exception in characters() " + ex);
		}
    }

	//History entry array object
	public static class HistoryEntry  {
	   	String title; //network title
	   	String subtitle; //network subtitle
	   	String ssid; //network SSID
	   	String bssid; //network BSS ID
	   	String devicetype; //device type for multi-device
	   	String devicename; //device name for multiple devices
	   	String uuid; //device UUID for multiple devices
	   	int score; //network quality score
	   	double lat; //network GPS latitude
	   	double lon; //network GPS longitude
	   	double alt; //network GPS alititude
	   	String timestamp; //network event timestamp 
	   	int attempt; //network connection attempts    
	   	@Override
	   	public String toString() {
	   		// Not used for row text, since the history adapter builds its own views.
	   		return title+" "+subtitle+" "+ssid+" @ "+timestamp;
	   	}
	 }

}
