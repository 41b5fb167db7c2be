/*
 * Parses a location XML stream with SAX into a list of OverlayList entries for map markers.
 * startElement on a location element reads the lat, long and extended attributes into the current
 * point. Each text child opens a fresh buffer that characters() fills and endElement copies into a
 * matching loc field. Closing a location element combines the point and those fields into an
 * OverlayList with its OverlayItem, appended to points in document order; getData returns that
 * list.
 */
package com.ixvirio.easywifi.mpcs;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// This class supports the parsing of a XML file containing
// longitude, latitud, and descriptive information.
// The getData() method returns a list of points.
public class LocationXMLHandler extends DefaultHandler{
	// Used to store longitud and latitud info and name of location
	public class OverlayList {
		MapOverlays overlay;
	    OverlayItem overlayItem;
	    String title;
	    String subtitle;
	    int score;
	    boolean extended;
	    String ssid;
	    String bssid;
	    
		@Override
		public String toString() {
		return "OverlayList: " + title + " " + subtitle + 
				" " + ssid + " " + bssid + " " + overlayItem;
		}
	}
	// This is the point list read from the XML file
	List<OverlayList> points = new ArrayList<OverlayList>();
	private boolean inTitle;
	StringBuilder text;
	GeoPoint point;
	String locName;
	String locTitle;
	String locSsid;
	String locBssid;
	int locScore;
	boolean locExtended;
	OverlayItem overlayitem;
	private static final String OVERLAY_TITLE = "Easy WiFi Network";
	
	// Purge the list of previously loaded points
	public void clear() {
	// Replaces the list instead of emptying it, so a list already returned by getData keeps its
	// entries.
	points = new ArrayList<OverlayList>();
	}
	
	public List<OverlayList> getData() {
	return points;
	}
	@Override
	public void startElement(String uri, String name,
	String qName, Attributes atts) {
		if(name.trim().equals("location")){
			// Point data
			String locType = atts.getValue("type");
			// A missing or non-numeric lat or long makes parseDouble throw out of startElement.
			double locLat = Double.parseDouble(atts.getValue("lat"));
			double locLong = Double.parseDouble(atts.getValue("long"));
			
			locExtended = false;
			
			// Extended hotspot
			String exVal = atts.getValue("extended");
			if (exVal != null) {
				// Only the value 1 sets the flag; any other number leaves it false.
				int iVal = Integer.parseInt(atts.getValue("extended"));
				if (iVal == 1) {
					locExtended = true;
				}
			}
			
			// GeoPoint takes microdegrees: a lat of 51.5074 becomes 51507400, with the cast
			// truncating any fraction.
			point = new GeoPoint((int)(locLat*1E6), (int)(locLong*1E6));
			}
			// Title, subtitle, score, ssid and bssid are not reset per location, so a location
			// lacking one of those children keeps the previous location's value.
			if(name.trim().equals("subtitle")){
			text = new StringBuilder();
		}
		if(name.trim().equals("title")){
			text = new StringBuilder();
		}
		if(name.trim().equals("score")){
			text = new StringBuilder();
		}
		if(name.trim().equals("ssid")){
			text = new StringBuilder();
		}
		if(name.trim().equals("bssid")){
			text = new StringBuilder();
		}
	}
	@Override
	public void endElement(String uri, String name, String qName) {
		if(name.trim().equals("subtitle")) {
			// snippet
			locName = text.toString();
			text = null;
		}	
		if(name.trim().equals("title")) {
			locTitle = text.toString();
			text = null;
		}
		if(name.trim().equals("ssid")) {
			locSsid = HotspotService.deHexString(text.toString());
			text = null;
		}
		if(name.trim().equals("bssid")) {
			locBssid = text.toString();
			text = null;
		}
		if(name.trim().equals("score")) {
			String numStr = text.toString();
			// A non-numeric score makes parseInt throw out of endElement.
			locScore = Integer.parseInt(numStr);
			text = null;
		}
		if(name.trim().equals("location")) {
			OverlayList a = new OverlayList();
			// The title becomes the OverlayItem's title and the subtitle its snippet.
			a.overlayItem = new OverlayItem(point, locTitle, locName);
			a.title = locTitle;
			a.subtitle = locName;
			a.score = locScore;
			a.extended = locExtended;
			a.ssid = locSsid;
			a.bssid = locBssid;
			points.add(a);
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (text!=null)
			text.append(ch, start, length);
	}
}
