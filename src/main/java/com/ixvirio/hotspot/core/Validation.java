/*
 * Counts failed validation checks per Id in one static map shared by the whole process. perform
 * records nothing for a passed check and adds one for a failed check. getValidationMap returns the
 * live map itself, while getStringValidationMap builds a new copy keyed by the enum names.
 */
package com.ixvirio.hotspot.core;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import java.util.HashMap;
import java.util.Map;

public class Validation {
	private static final String TAG = "Validation";
	    
	public enum Id {
		NULL_IMEI,
		WIFI_RX_EXCESSIVE,
		WIFI_TX_EXCESSIVE,
		MOBILE_INTERFACE_NOT_PRESENT,
		MOBILE_INTERFACE_ALL_ZEROS,
	};
	
	private static Map<Id, Long> mValidationMap = new HashMap<Id, Long>();
	
	private Validation() {
		// cannot instantiate
	}
	
	public static void perform(Id id, boolean validated) {
		if (!validated) {
			incrementCounter(id);
		}	
	}
	
	public static Map<Id, Long> getValidationMap() {
		return(mValidationMap);
	}
	
	public static Map<String, Long> getStringValidationMap() {
		
		Map<String, Long> ret = new HashMap<String, Long>();
		
		for (Map.Entry<Id, Long> m : mValidationMap.entrySet()) {
			ret.put(m.getKey().toString(), m.getValue());
		}
		
		return(ret);
	}
	
	private static void incrementCounter(Id id) {
		Long count = mValidationMap.get(id);
		
		// On the first failure for an id, count is still null, so the log shows null before the
		// entry is created with 1.
		hotspotLog(TAG, "Validation FAILED for " + id + " - occured " + count + " time(s) before.");
		
		if (count == null) {
			
			mValidationMap.put(id, (long) 1);
		} else {
			
			mValidationMap.put(id, count + 1);
		}
	}
}
