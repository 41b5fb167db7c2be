package com.ixvirio.connectsdk;

import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Classifies open networks by hex SSID against the good and bad lists. Each list is split once, at
 * class load, into an exact-match set and a map from a 4-character key to the wildcard prefixes
 * that share that key.
 */
class SpecialNetworks {
	static final int NOT_FOUND = 0;
	static final int GOOD_NETWORK = 1;
	static final int BAD_NETWORK = 2;
	
	private static final int KEY_LENGTH = 4; // 2 bytes			
	
    /* (Order Doesn't Matter) - SSIDs that we never want to associate with
     * All of these are specifically in hex so we don't see funky encoding.
     * A trailing "%" marks an entry that matches any SSID starting with it.
     */
	private static String BAD_NETWORKS[] = {
		"48502d5072696e74%",
		"48502d5365747570%",
		"48502d6e6f6d6f64656c%",
		"48504232313061%",
		"48504333313061%",
		"48504334313061%",
		"4850434d31343135%",
		"4850435031303235%",
		"4850435031353235%",
		"48504431313061%",
		"4850453731306e%",
		"485045393130%",
		"48504837313167%",
		"4850483731316e%",
		"48504a33313061%",
		"48504a36313061%",
		"48504d31323137%",
		"48504e38313161%",
		"48504e39313161%",
		"48504e3931316e%",
		"48507365747570%",
		"4850433641334141",
		"48504352414853",
		"48505f53455455505f57495a415244"
	};

	/**
	 * In this array, the network names are in a) hex and b) case sensitive, so if there are any 
	 * specific rules, they must be followed. (For clarification, this array is -lowercase-)
	 * 
	 * A trailing "%" matches any SSID that begins with the preceding hex string.
	 */
	private static String GOOD_NETWORKS[] = {
		"476f6f676c6520537461726275636b73",
		"61747477696669",
		"5461726765742047756573742057692d4669"
	};
			

	// Exact-match set for bad networks, plus a map from key to the wildcarded prefixes
	private static HashSet<String> mBadNetworks = new HashSet<String>();
	private static HashMap<String, SortedSet<String>> mBadWCNetworks = new HashMap<String, SortedSet<String>>();
	static {
		// Go through the bad networks and separate out the ones we're looking for
		for (String n : BAD_NETWORKS) {
			// A wildcard entry needs at least 4 hex characters before the "%". With fewer, the "%"
			// stays in its key, so the entry is never found.
			if (n.endsWith("%")) {
				String key = createKey(n);
				
				SortedSet<String> set = mBadWCNetworks.get(key);
				if (set == null) {
					set = new TreeSet<String>();
					mBadWCNetworks.put(key, set);
				}
				
				set.add(n.substring(0, n.length() - 1));  // Take off the %
			} else {
				mBadNetworks.add(n);
			}
		}
	}

	// Same as above, only for good networks
	private static HashSet<String> mGoodNetworks = new HashSet<String>();
	private static HashMap<String, SortedSet<String>> mGoodWCNetworks = new HashMap<String, SortedSet<String>>();
	static {
		// Go through the good networks and separate out the ones we're looking for
		for (String n : GOOD_NETWORKS) {
			if (n.endsWith("%")) {
				String key = createKey(n);
				
				SortedSet<String> set = mGoodWCNetworks.get(key);
				if (set == null) {
					set = new TreeSet<String>();
					mGoodWCNetworks.put(key, set);
				}
				
				set.add(n.substring(0, n.length() - 1));  // Take off the %
			} else {
				mGoodNetworks.add(n);
			}
		}
	}
	
	/**
	 * Create a key from an SSID to use in the hash map
	 */
	private static String createKey(String str) {
		// TODO: This is totally hacky, but does work, but better would be to make
		// a small state machine where we can actually validate that the % only shows
		// up last
		
		// Take at most the first 4 characters
		return str.length() > KEY_LENGTH ? str.substring(0, KEY_LENGTH) : str;
	}
	
	/** 
	 * Determine if an SSID is GOOD, BAD, or NONE.  All will only test
	 * SSIDs that are marked as open.
	 * 
	 * @param ssid SSID we're testing for
	 * @return NONE (not found), GOOD, of BAD
	 */
	static int find(SSID ssid) {
		// Right off the bat, get out of here if the thing's secure
		Boolean isSecure = ssid.secure(); 
		// A null security state is treated as secure, so a network of unknown security is never
		// classified.
		if ((isSecure == null) || isSecure) {
			return NOT_FOUND;
		}
		
		// The hex string that we're checking
		String hex = ssid.getHexSsid();
		
		// Do the easy / fast check first
		if (mBadNetworks.contains(hex)) {
			return BAD_NETWORK;
		}

		// Exact bad is tested first, so an SSID in both exact sets is BAD. Exact matches also win
		// over any wildcard below.
		if (mGoodNetworks.contains(hex)) {
			return GOOD_NETWORK;
		}
		
		// Look through the wildcarded networks
		String key = createKey(hex);

		// Check the bad networks
		SortedSet<String> set = mBadWCNetworks.get(key);
		// Only prefixes filed under the SSID's own first 4 hex characters are scanned. For
		// example, an SSID whose hex starts "abcd" checks only the "abcd" bucket. Bad wildcards
		// are tried before good ones.
		if (set != null) {
			for (String n : set) {
				if (hex.startsWith(n)) {
					return BAD_NETWORK;
				}
			}
		}

		// Check the good networks
		set = mGoodWCNetworks.get(key);
		if (set != null) {
			for (String n : set) {
				if (hex.startsWith(n)) {
					return GOOD_NETWORK;
				}
			}
		}
		
		// Not found!
		return NOT_FOUND;
	}
}
