package com.ixvirio.easywifi.mpcs;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// Parses a profile update XML file and applies the profile
// adds and deletes to the database.
public class ProfileXMLHandler extends DefaultHandler{
	// The current list of profiles
	List<HotspotProfile> profiles = new ArrayList<HotspotProfile>();
	StringBuilder text = null;
	String profileSsid = null;
	String profileWepKey = null;
	String profilePsk = null;
	int profilePriority = 0;
	int profileCpid = 0;
	int profileWildcard = 0;
	int profileHidden = 0;
	
	// Database
	Context mContext = null;
	HotspotDB mDB = null;
	boolean mProfilesCleared = false;
	int mProfileCount = 0;
	int mProfileTotal = 0;
	String mProfileUpdateId = null;
	boolean mInProfile = false;
	boolean mError = false;
	
	// For progress update
	int mTotalExpectedProfiles = 0;
	int mTotalProcessedProfiles = 0;
	int mTotalProgress = 0;
	int mProgressIncrement = 0;
	
	public static class HotspotProfile {
		String ssid;
		String bssid;
		int wildcard;
		boolean rsn;
		String wepkey;
		String psk;
		int priority;
	}
	
	// This is used to initialize the class when
	// we dont know ahead of time how many profiles
	// are in the file
	public ProfileXMLHandler(Context c, HotspotDB db) {
		// Database commands - new handler
		mContext = c;
		mDB = db;
		mProfileCount = 0;
		mProfileTotal = 0;
		mProfileUpdateId = null;
		mError = false;
		
		// For progress display
		mTotalExpectedProfiles = 0;
		mTotalProcessedProfiles = 0;
		mTotalProgress = 0;
		mProgressIncrement = 0;
	} // end of ProfileXMLHandler default constructor
	
	// This is used to initialize the class when
	// we know how many profiles to expect in a file
	public ProfileXMLHandler(Context c, HotspotDB db, int profileCount) {
		// Database commands - new handler
		mContext = c;
		mDB = db;
		mProfileCount = 0;
		mProfileTotal = 0;
		mProfileUpdateId = null;
		mError = false;
		
		// For progress display
		mTotalExpectedProfiles = profileCount;
		// Progress rises one percent every profileCount/100 adds or deletes: 2500 profiles means
		// every 25th. Under 100 profiles this gives 0, which turns off progress notices.
		mProgressIncrement = profileCount / 100;
		mTotalProcessedProfiles = 0;
		mTotalProgress = 0;
	} // end of ProfileXMLHandler constructor for known profile count
	 
	// Purge the list of previously loaded profiles
	public void clear() {
		profiles = new ArrayList<HotspotProfile>();
	}
	
	// Reset current profile to empty values
	private void resetCurrentProfile() {
		profileSsid = null;
		profileWepKey = null;
		profilePsk = null;
		profilePriority = 0;
		profileCpid = 0;
		profileWildcard = 0;
		profileHidden = 0;
	}

	// We have our list of known profiles
	public List<HotspotProfile> getData() {
		return profiles;
	} // end of getData
	
	@Override
	public void startElement(String uri, String name,
		String qName, Attributes atts) {
		
		// After a failed database call every later start tag is ignored, but endElement still
		// closes the transaction.
		try {
			// If error encountered, just bail until we get to endElement
			if (mError)
				return;
			
			// Opens the transaction that covers all adds and deletes until the matching end tag.
			// count and total must be integers, or the exception skips the rest of this tag,
			// transStart included.
			if (name.trim().equals("profile")) {
				// Profile update, walk elements
				mProfileCount = Integer.parseInt(atts.getValue("count"));
				mProfileTotal = Integer.parseInt(atts.getValue("total"));
				mProfileUpdateId = atts.getValue("id");
				
				// Start transaction that will include the profile updates
				mDB.transStart();
				
				mInProfile = true;
			}
			
			if (name.trim().equals("deleteall")) {
				// Delete all current profiles
				if (mDB.clearProfiles() == false) {
					mError = true;
					return;
				}
			}
			
			if (name.trim().equals("add")) {
				// Add a profile
				
				if (mProgressIncrement > 0) {
					mTotalProcessedProfiles++;				
					if ((mTotalProcessedProfiles % mProgressIncrement) == 0) {
						mTotalProgress++;
						if (mTotalProgress <= 100) {
							HotspotService.postProgressNotification("Network update " + mTotalProgress + 
																	"% complete", 
																	R.drawable.status_online,
																	HotspotService.NOTICE_ACTION_NOTHING);
						} // end of total progress ok
					} // end of progress increment met
				} // end of progress increment is set
				// Clears values from the previous add or delete so none carry over.
				resetCurrentProfile();
				profilePriority = Integer.parseInt(atts.getValue("priority"));
				profileCpid = Integer.parseInt(atts.getValue("cpid"));
				profileSsid = atts.getValue("ssid");
				profileWepKey = atts.getValue("wep");
				profilePsk = atts.getValue("psk");
				String w_flg = atts.getValue("wildcard");
				// Any value of the wildcard attribute, or a % in the SSID, turns on wildcard
				// matching. A missing ssid throws here and the add is skipped.
				if ((w_flg != null) || (profileSsid.contains("%"))) {
					profileWildcard = 1;
				}
				else {
					profileWildcard = 0;
				} // end of wildcard
				w_flg = atts.getValue("hidden");
				if (w_flg != null) {
					profileHidden = 1;
				}
				else {
					profileHidden = 0;
				} // end of hidden
				// SSIDs are stored lowercased.
				if (mDB.addProfile(profileSsid.toLowerCase(), 
									profilePriority,
									profileWildcard, // Enable support for SSID wildcard (wild card=%abc%, 1.2.3.4.%.5.6) 
									profilePsk,
									profileWepKey,
									profileCpid) == false) {
					mError = true;
					return;
				} // end of add profile error	
			} // end of add profile
			
			if (name.trim().equals("delete")) {
				// Delete a profile
				if (mProgressIncrement > 0) {
					mTotalProcessedProfiles++;				
					if ((mTotalProcessedProfiles % mProgressIncrement) == 0) {
						mTotalProgress++;
						if (mTotalProgress <= 100) {
							HotspotService.postProgressNotification("Network update " + mTotalProgress + 
																	"% complete", 
																	R.drawable.status_online,
																	HotspotService.NOTICE_ACTION_NOTHING);
						} // end of total progress ok
					} // end of progress increment met
				} // end of progress increment is set
				resetCurrentProfile();
				String cpid = atts.getValue("cpid");
				// cpid is optional on delete and stays 0 when absent.
				if (cpid != null) {
					profileCpid = Integer.parseInt(atts.getValue("cpid"));
				}
				profileSsid = atts.getValue("ssid");
				if (mDB.deleteProfile(profileSsid,
									profileCpid) == false) {
					mError = true;
					return;
				}
			}
		}
		catch (Exception e) {
			// Exceptions are logged and swallowed without setting mError, so a malformed add or
			// delete is skipped while the transaction can still be marked successful.
			Hotspot.hotspotLog("HotspotProfileXML","startElement " + e);
		}
	} // end of startElement
	
	@Override
	public void endElement(String uri, String name, String qName) {
		
		try {
			// Only a failed deleteall, add or delete withholds the success mark. transEnd always
			// runs.
			if(name.trim().equals("profile")) {
				// If error do not mark the transaction successful
				if (mError == false) {
					mDB.transSuccessful();
				}
				mDB.transEnd();
				mInProfile = false;
			} // end of end profile element
		} // end of end element profile
		catch (Exception e) {
			Hotspot.hotspotLog("HotspotProfileXML","endElement " + e);
		}
	} // end of endElement
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		try {
			if (text!=null)
				text.append(ch, start, length);
		} // end of chars try
		catch (Exception e) {
			Log.d("HotspotDB","Exception in chars " + e);
		} // end of chars catch
	} // end of characters
} // end of ProfileXMLHandler
