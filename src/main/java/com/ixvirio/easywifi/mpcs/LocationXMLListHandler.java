/*
 * Parses a location XML stream with SAX into a list of maps, one per location element.
 * startElement on a location element reads the type, lat, long and extended attributes, and on a
 * venue element reads the venue attributes. The text-bearing children open a buffer that
 * characters() fills and endElement copies into the current location fields. Closing a location
 * element packs those fields, plus an OverlayItem at its point, into a HashMap appended to points,
 * which getData returns.
 */
package com.ixvirio.easywifi.mpcs;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// This class supports the parsing of a XML file containing
// longitude, latitud, and descriptive information.
// The getData() method returns a list of points.
public class LocationXMLListHandler extends DefaultHandler{
	
	// This is the point list read from the XML file
	List<HashMap> points = new ArrayList<HashMap>();
	StringBuilder text;
	String type;
	double latitude;
	double longitude;
	String locName;
	String locTitle;
	String locSsid;
	String locScore;
	boolean locExtended;
	
	/**
	 * Venue fields are set only by a venue element and are reset at the start of each location,
	 * so locations without one carry no venue values.
	 */
	Integer venue_id = null;
	String venue_name = null;
	String venue_address = null;
	String venue_location = null;
	List<String> venue_tags = null;
	String venue_rating = null;
	String venue_user_rating = null;
	
	// Purge the list of previously loaded points
	public void clear() {
	// Replaces the list rather than emptying it, so a list already returned by getData keeps its
	// entries.
	points = new ArrayList<HashMap>();
	}
	
	public List<HashMap> getData() {
	return points;
	}
	@Override
	public void startElement(String uri, String name,
	String qName, Attributes atts) {
		if(name.trim().equals("location")){
			// Point data
			type = atts.getValue("type");
			latitude = Double.parseDouble(atts.getValue("lat"));
			longitude = Double.parseDouble(atts.getValue("long"));
			
			locExtended = false;
			
			venue_id = null;
			venue_name = null;
			venue_address = null;
			venue_location = null;
			venue_tags = null;
			venue_rating = null;
			venue_user_rating = null;
			
			// Extended hotspot
			String exVal = atts.getValue("extended");
			if (exVal != null) {
				int iVal = Integer.parseInt(atts.getValue("extended"));
				if (iVal == 1) {
					locExtended = true;
				}
			}
			}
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
		
		if (name.trim().equals("venue")) {
			String venue_id_str = atts.getValue("venue_id");
			if (venue_id_str != null) {
				// A non-numeric venue_id makes parseInt throw out of startElement; a missing one
				// leaves venue_id null.
				venue_id = Integer.parseInt(venue_id_str);
			}
			venue_name = atts.getValue("venue_name");
			venue_address = atts.getValue("venue_address");
			venue_location = atts.getValue("venue_location");
			
			// Venue tags
			venue_id_str = atts.getValue("venue_tags");
			if (venue_id_str != null) {
				// Tags are split on commas without trimming, so "cafe, bar" yields "cafe" and "
				// bar".
				String[] tags = venue_id_str.split(",");
				venue_tags = new ArrayList<String>();
				for (int i = 0; i < tags.length; i++) {
					venue_tags.add((String) tags[i]);
				}
			}
			
			venue_rating = atts.getValue("venue_rating");			
			venue_user_rating = atts.getValue("venue_user_rating");			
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
		if(name.trim().equals("score")) {
			// Score stays a string here and is never parsed, so non-numeric text is stored as is.
			locScore = text.toString();
			text = null;
		}
		if(name.trim().equals("location")) {
			HashMap<String, Object> a = new HashMap<String, Object>();
			// The map keeps lat and long in degrees, while the OverlayItem's GeoPoint uses
			// microdegrees; for example, 51.5074 becomes 51507400.
			GeoPoint gp = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
			OverlayItem overlayitem = new OverlayItem(gp, locTitle, locName);
			a.put("type", type);
			a.put("lat", latitude);
			a.put("long", longitude);
			// Title, subtitle, ssid and score are not reset per location, so a location without
			// one of those children carries the previous location's value into its map.
			a.put("title", locTitle);
			a.put("subtitle", locName);
			a.put("score", locScore);
			// extended is stored as the string "true" or "false", not as a Boolean.
			if (locExtended == true) {
				a.put("extended", "true");
			}
			else {
				a.put("extended", "false");
			}
			a.put("ssid", locSsid);
			a.put("overlayitem",overlayitem);
			
			// Venue keys are added only when set, so a location without a venue element has none
			// of them in its map.
			if (venue_id != null) {
				a.put("venue_id",venue_id);
			}
			if (venue_name != null) {
				a.put("venue_name",venue_name);
			}
			
			if (venue_address != null) {
				a.put("venue_address",venue_address);
			}
			
			if (venue_location != null) {
				a.put("venue_location",venue_location);
			}
			
			if (venue_tags != null) {
				a.put("venue_tags",venue_tags);
			}
			
			if (venue_rating != null) {
				a.put("venue_rating",venue_rating);
			}
			
			if (venue_user_rating != null) {
				a.put("venue_user_rating",venue_user_rating);
			}
			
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
