package com.ixvirio.connectsdk;

import android.content.Context;
import android.os.Build;

import com.ixvirio.common.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * TelephonyManager implements the necessary functions to determine certain connectivity info
 * We need this in order to support earlier versions of Android
 * The state methods throw an exception if the state could not be determined for some reason
 */
class TelephonyManager {
	private static final String TAG = "TelephonyManager";
	
	private Class<?> mClass = null;
	private Object mTelephonyManager = null;
	private Context mContext;
	
	/**
	 * Each exception means the query could not be answered. Callers must treat it as unknown, not
	 * as false.
	 */
	public class RoamingStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	};
	public class SimStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	};
	public class PhoneTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	};
	public class NetworkTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	};

	/*
	 * Network types
	 * We need to gather all of these just in case future platforms decide to change their definitions
	 */
	static final int NETWORK_TYPE_UNKNOWN = 0;
	/**
	 * getNetworkType returns the raw platform code. A code above 15 therefore maps to unknown
	 * class, unknown radio technology and the name "Unknown".
	 */
	static final int NETWORK_TYPE_GPRS = 1;
	static final int NETWORK_TYPE_EDGE = 2;
	static final int NETWORK_TYPE_UMTS = 3;
	static final int NETWORK_TYPE_CDMA = 4;
	static final int NETWORK_TYPE_EVDO_0 = 5;
	static final int NETWORK_TYPE_EVDO_A = 6;
	static final int NETWORK_TYPE_1xRTT = 7;
	static final int NETWORK_TYPE_HSDPA = 8;
	static final int NETWORK_TYPE_HSUPA = 9;
	static final int NETWORK_TYPE_HSPA = 10;
	static final int NETWORK_TYPE_IDEN = 11;
	static final int NETWORK_TYPE_EVDO_B = 12;
	static final int NETWORK_TYPE_LTE = 13;
	static final int NETWORK_TYPE_EHRPD = 14;
	static final int NETWORK_TYPE_HSPAP = 15;
	
	/*
	 *  Network class definitions
	 */
	static final int NETWORK_CLASS_UNKNOWN = 0;
	static final int NETWORK_CLASS_2_G = 1;
	static final int NETWORK_CLASS_3_G = 2;
	static final int NETWORK_CLASS_4_G = 3;
	
	/*
	 * Radio technology definitions
	 */
	static final int RADIO_TECHNOLOGY_UNKNOWN = 0;
	static final int RADIO_TECHNOLOGY_GSM = 1;
	static final int RADIO_TECHNOLOGY_CDMA = 2;
	
	/**
	 * Constructor of this class
	 * @param context
	 * @throws ClassNotFoundException - telephony class not found exception
	 */
	public TelephonyManager(Context context) throws ClassNotFoundException {
    	// Only ClassNotFoundException reaches the caller. Any other failure leaves
    	// mTelephonyManager null, after which the reflective string getters return null and the
    	// state queries throw their Unknown exceptions.
    	try {
	        mClass = Class.forName("android.telephony.TelephonyManager");
			mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
			mContext = context;
    	} catch (ClassNotFoundException ex) {
    		throw ex;
    	} catch (Exception e) {
    		// TODO: log here?
    	}
	}

	
	/**
	 * getNetworkOperatorName Get the SIM operator name, followed by network and SIM operator details
	 * @return String representation of the operator name or null on error
	 */
	public String getNetworkOperatorName() {
		String network = null;
		if (null != mTelephonyManager) {
			try {
				Method method = mClass.getMethod("getSimOperatorName");
				network =  (String) method.invoke(mTelephonyManager);
				
				// append the network operator name just to log because for some roaming 
				// subscription the SIM MNC and SIM Operator Name mayn't match the 
				// actual network operator.
				method = mClass.getMethod("getNetworkOperatorName");
				// The result has the form "simName/networkName [simOperator/networkOperator]". If
				// a later call throws, the part built so far is logged and returned.
				network +=  "/" + (String) method.invoke(mTelephonyManager);
				method = mClass.getMethod("getSimOperator");
				network += " [" + (String) method.invoke(mTelephonyManager);
				method = mClass.getMethod("getNetworkOperator");
				network += "/" + (String) method.invoke(mTelephonyManager) +"]";

			} catch (Exception e) {
				// Nothing needed.
			}
		}
		Log.d(TAG, "operator name = " + network);
		return network;
	}

	/**
	 * getNetworkOperator Get numeric name of the network operator
	 * @return String representation of the operator numeric name or null on error
	 */
	public String getNetworkOperator() {
		String operator = null;
		if (null != mTelephonyManager) {
			try {
				Method method;
				method = mClass.getMethod("getNetworkOperator");
				operator = (String) method.invoke(mTelephonyManager);
			} catch (Exception e) {
				// Nothing needed.
			}
		}
		return operator;
	}

	
	/**
	 * Get the LAC (Local Area Code) of the device
	 * @return -1 is returned is the LAC was not indeterminate
	 */
	public int getLac() {
		int lac = -1;
		int lacApi17 = -1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			lacApi17 = (new TelephonyManagerAPI17(mContext)).getLac_API17();
		}
		// Check to make sure we have a valid value before setting
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (lacApi17 != Integer.MAX_VALUE)) {
			lac = lacApi17;
		} else if (null != mTelephonyManager) {
			try {
				Method method;
				method = mClass.getMethod("getCellLocation");
				Object cellLoc = method.invoke(mTelephonyManager);
				// if we are GSM phone type, fill in LAC, otherwise we leave
				// it at -1
				if ((cellLoc.getClass().getName())
						.equals("android.telephony.gsm.GsmCellLocation")) {
					method = cellLoc.getClass().getMethod("getLac");
					lac = (Integer) method.invoke(cellLoc);
				}
			} catch (Exception e) {
				// nothing needed.
			}
		}

		return lac;
	}
	
	
	/**
	 * Get the Ci (cell ID really) of the device
	 * @return -1 is returned is the Ci was not indeterminate
	 */
	public int getCid() {
		int cid = -1;
		int cidApi17 = -1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// TelephonyManagerAPI17 class is an API level specific, We don't want to verify on earlier levels, 
			// Only after we reach API17
			cidApi17 = (new TelephonyManagerAPI17(mContext)).getCi_API17();
		}

		// Same fallback rule as getLac: MAX_VALUE from the API 17 path means use getCellLocation
		// instead.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (cidApi17 != Integer.MAX_VALUE)) {
			cid = cidApi17;
		} else if (null != mTelephonyManager) {
			try {
				Method method;
				method = mClass.getMethod("getCellLocation");
				Object cellLoc = method.invoke(mTelephonyManager);
				// if we are GSM phone type, fill in CID, otherwise we leave
				// it at -1
				if ((cellLoc.getClass().getName())
						.equals("android.telephony.gsm.GsmCellLocation")) {
					method = cellLoc.getClass().getMethod("getCid");
					cid = (Integer) method.invoke(cellLoc);
				}
			} catch (Exception e) {
				// nothing needed.
			}
		}

		return cid;
	}

	
	/**
	 * Is this SIM card absent?
	 * @return true if the SIM is absent.
	 * @throws SimStateUnknownException
	 */
	public boolean isSimAbsent() throws SimStateUnknownException {
		int simState = -1;
		int absent = -1;

		if (null == mTelephonyManager) {
			throw new SimStateUnknownException();
		}
		Method method = null;
		try {
			method = mClass.getMethod("getSimState");
		} catch (SecurityException e) {
			Log.e(TAG, "isSimAbsent: SecurityException: getMethod");
			throw new SimStateUnknownException();
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "isSimAbsent: NoSuchMethodException: getMethod");
			throw new SimStateUnknownException();
		}

		try {
			simState = (Integer) method.invoke(mTelephonyManager);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "isSimAbsent: IllegalArgumentException: invoke");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "isSimAbsent: IllegalAccessException: invoke");
			throw new SimStateUnknownException();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "isSimAbsent: InvocationTargetException: invoke");
			throw new SimStateUnknownException();
		}

		Field field = null;
		try {
			// The constant is read from the platform class at run time, not hard-coded, so the
			// comparison uses whatever value the running platform defines.
			field = mClass.getField("SIM_STATE_ABSENT");
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT");
			throw new SimStateUnknownException();
		}

		try {
			// The field is static, so the object passed to getInt is not used for the lookup.
			absent = field.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "isSimAbsent: IllegalArgumentException: getInt");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "isSimAbsent: IllegalAccessException: getInt");
			throw new SimStateUnknownException();
		}

		boolean isAbsent = (simState == absent);
		Log.d(TAG, "isSimAbsent = " + isAbsent);

		return isAbsent;
	}

	
	/**
	 * Is this network currently roaming?
	 * @exception RoamingStateUnknownException - Could not determine roaming state
	 */
	public boolean isNetworkRoaming() throws RoamingStateUnknownException {
		boolean ret = false;
		
		if (null == mTelephonyManager) {
			throw new RoamingStateUnknownException();
		}
		
		try {
			Method method = null;
			method = mClass.getMethod("isNetworkRoaming");
			// Any failure, including a null result that cannot be unboxed, is reported as unknown
			// roaming state rather than as false.
			ret = (Boolean) method.invoke(mTelephonyManager);
		} catch (Exception e) {
			Log.e(TAG, "isNetworkRoaming Exception " + e);
			throw new RoamingStateUnknownException();
		}

		Log.d(TAG, "isNetworkRoaming = " + ret);
		return ret;
	}

	
	
	/**
	 * Are we using a GSM phone?
	 * @exception PhoneTypeUnknownException - Could not determine the phone type
	 */
	public boolean isPhoneTypeGSM() throws PhoneTypeUnknownException {
		if (null == mTelephonyManager) {
			throw new PhoneTypeUnknownException();
		}
		int type_current = -1;
		int type_gsm = -1;

		Method method = null;
		try {
			method = mClass.getMethod("getPhoneType");
		} catch (SecurityException e) {
			Log.e(TAG, "isPhoneTypeGSM: SecurityException: getMethod");
			throw new PhoneTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod");
			throw new PhoneTypeUnknownException();
		}

		try {
			type_current = (Integer) method.invoke(mTelephonyManager);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke");
			throw new PhoneTypeUnknownException();
		}

		Field field = null;
		try {
			field = mClass.getField("PHONE_TYPE_GSM");
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM");
			throw new PhoneTypeUnknownException();
		}

		try {
			type_gsm = field.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt");
			throw new PhoneTypeUnknownException();
		}

		boolean isGsm = (type_current == type_gsm);

		Log.d(TAG, "isPhoneTypeGSM = " + isGsm);
		return isGsm;
	}

	
	/**
	 * get the carrier code
	 * @return the carrier code (SIM operator), or null on error.
	 */
	public String getCarrierCode() {
		// Returns only the SIM operator code, without the network details that
		// getNetworkOperatorName appends.
		if (null != mTelephonyManager) {
			try {
				Method method;
				method = mClass.getMethod("getSimOperator");
				return (String) method.invoke(mTelephonyManager);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Get the name of the CARRIER operating the device
	 */
	String getNetworkName() {
		String name = null;
		if (null != mTelephonyManager) {
			try {
				Method method;
				method = mClass.getMethod("getNetworkOperatorName");
				name = (String) method.invoke(mTelephonyManager);
			} catch (Exception e) {
				// Nothing needed.
			}
		}
		return name;
	}
	
	
	/**
	 * Get network type (integer based on current network)
	 * @throws NetworkTypeUnknownException -- Failed to determine network type
	 */
	public int getNetworkType() throws NetworkTypeUnknownException {
		if (null == mTelephonyManager) {
			throw new NetworkTypeUnknownException();
		}
		
		Method method = null;
		try {
			method = mClass.getMethod("getNetworkType");
		} catch (SecurityException e) {
			Log.e(TAG, "getNetworkType: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "getNetworkType: NoSuchMethodException: getMethod");
			throw new NetworkTypeUnknownException();
		}

		int type;
		try {
			type = (Integer) method.invoke(mTelephonyManager);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "getNetworkType: IllegalArgumentException: invoke");
			throw new NetworkTypeUnknownException();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "getNetworkType: IllegalAccessException: invoke");
			throw new NetworkTypeUnknownException();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "getNetworkType: InvocationTargetException: invoke");
			throw new NetworkTypeUnknownException();
		}

		return type;
	}
	
	
	/**
	 * Is the current network mode LTE?
	 * 
	 * @throws NetworkTypeUnknownException -- Failed to determine the network type
	 */
	public boolean isNetworkTypeLTE() throws NetworkTypeUnknownException {
		int network_type = NETWORK_TYPE_UNKNOWN;
		boolean isLTE = false;
		try {
			// Determine the network type
			network_type = getNetworkType();
			
			// Only NETWORK_TYPE_LTE (13) counts. eHRPD (14) and HSPA+ (15) are not LTE here.
			isLTE = (network_type == NETWORK_TYPE_LTE) ? true : false;
		} catch (NetworkTypeUnknownException e) {
			Log.e(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}
		return isLTE;
	}
	
	/**
	 * Is the current network type GSM or not (i.e. CDMA).
	 * 
	 * @throws NetworkTypeUnknownException -- Failed to determine the network type
	 */
	public boolean isNetworkTypeGSM() throws NetworkTypeUnknownException {
		int network_type = NETWORK_TYPE_UNKNOWN;
		try {
			// Determine the network type
			network_type = getNetworkType();
		} catch (NetworkTypeUnknownException e) {
			Log.e(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}

		// UNKNOWN throws instead of returning false, so callers can tell "not GSM" from "cannot
		// tell". Any other unlisted value falls through default into the CDMA case and returns
		// false.
		switch(getRadioTechnology(network_type)) {
		case RADIO_TECHNOLOGY_UNKNOWN:
			// If we can't determine the radio technology, the network type is unknown
			throw new NetworkTypeUnknownException();
		case RADIO_TECHNOLOGY_GSM:
			// If we know it's 'GSM' (for some definition of GSM that seems to include UMTS
			// and LTE), return true
			return true;
		default:
		case RADIO_TECHNOLOGY_CDMA:
			// If we ever find out it is CDMA or something else, return false
			return false;
		}
	}
	
	
	/**
	 * Given a network type, return its class (2G, 3G, 4G)
	 * 
	 * @param networkType The current network type returned by getNetworkType()
	 * @return NETWORK_CLASS_2_G, NETWORK_CLASS_3_G or NETWORK_CLASS_4_G depending on the result. NETWORK_CLASS_UNKNOWN
	 * 		is returned if the network type is unsupported.
	 */
	public static int getNetworkClass(int networkType) {
		// Example: NETWORK_TYPE_LTE (13) gives NETWORK_CLASS_4_G (3). NETWORK_TYPE_UNKNOWN (0), or
		// any code above 15, gives NETWORK_CLASS_UNKNOWN (0).
		switch (networkType) {
			// 2G Network Types
			case NETWORK_TYPE_GPRS:
		    case NETWORK_TYPE_EDGE:
		    case NETWORK_TYPE_CDMA:
		    case NETWORK_TYPE_1xRTT:
		    case NETWORK_TYPE_IDEN:
		        return NETWORK_CLASS_2_G;
		    // 3G Network Types
		    case NETWORK_TYPE_UMTS:
		    case NETWORK_TYPE_EVDO_0:
		    case NETWORK_TYPE_EVDO_A:
		    case NETWORK_TYPE_HSDPA:
		    case NETWORK_TYPE_HSUPA:
		    case NETWORK_TYPE_HSPA:
		    case NETWORK_TYPE_EVDO_B:
		    case NETWORK_TYPE_EHRPD:
		    case NETWORK_TYPE_HSPAP:
		        return NETWORK_CLASS_3_G;
		    // 4G Network Types
		    case NETWORK_TYPE_LTE:
		        return NETWORK_CLASS_4_G;
		    default:
		    	return NETWORK_CLASS_UNKNOWN;
		}
	}
	
	
	/**
	 * Given a network type as returned by getNetworkType(), return the underlying radio technology for that
	 * network.
	 * 
	 * @param networkType The network type returned by getNetworkType()
	 */
	public static int getRadioTechnology(int networkType) {
		// IDEN is grouped with CDMA here but counts as 2G in getNetworkClass. LTE is grouped with
		// GSM, so isNetworkTypeGSM returns true on LTE.
		switch (networkType) {
			// CDMA family network types
		    case NETWORK_TYPE_CDMA:
		    case NETWORK_TYPE_1xRTT:
		    case NETWORK_TYPE_IDEN:
		    case NETWORK_TYPE_EVDO_0:
		    case NETWORK_TYPE_EVDO_A:
		    case NETWORK_TYPE_EVDO_B:
		    case NETWORK_TYPE_EHRPD:
		        return RADIO_TECHNOLOGY_CDMA;
		    // GSM family network types
		    case NETWORK_TYPE_GPRS:
		    case NETWORK_TYPE_EDGE:
		    case NETWORK_TYPE_UMTS:
		    case NETWORK_TYPE_HSDPA:
		    case NETWORK_TYPE_HSUPA:
		    case NETWORK_TYPE_HSPA:
		    case NETWORK_TYPE_HSPAP:
		    case NETWORK_TYPE_LTE:
		        return RADIO_TECHNOLOGY_GSM;
		    default:
		    	return RADIO_TECHNOLOGY_UNKNOWN;
		}	
	}
	
	
	/**
	 * Convert a network type to a capitalized human-friend string
	 * 
	 * @param networkType The network type,  as returned by getNetworkType()
	 * @return A human-friendly string for the network type
	 */
	public static String networkTypeToName(int networkType) {
		// Any code without a case, including NETWORK_TYPE_UNKNOWN, keeps the "Unknown" default.
		String networkTypeName = "Unknown";
		
		switch (networkType) {
		case NETWORK_TYPE_GPRS:
			networkTypeName = "GPRS";
			break;
		case NETWORK_TYPE_EDGE:
			networkTypeName = "EDGE";
			break;
		case NETWORK_TYPE_UMTS:
			networkTypeName = "UMTS";
			break;
		case NETWORK_TYPE_CDMA:
			networkTypeName = "CDMA";
			break;
		case NETWORK_TYPE_EVDO_0:
			networkTypeName = "EVDO rev. 0";
			break;
		case NETWORK_TYPE_EVDO_A:
			networkTypeName = "EVDO rev. A";
			break;
		case NETWORK_TYPE_EVDO_B:
			networkTypeName = "EVDO rev. B";
			break;
		case NETWORK_TYPE_1xRTT:
			networkTypeName = "1xRTT";
			break;
		case NETWORK_TYPE_HSDPA:
			networkTypeName = "HSDPA";
			break;
		case NETWORK_TYPE_HSUPA:
			networkTypeName = "HSUPA";
			break;
		case NETWORK_TYPE_HSPA:
			networkTypeName = "HSPA";
			break;
		case NETWORK_TYPE_HSPAP:
			networkTypeName = "HSPA+";
			break;
		case NETWORK_TYPE_IDEN:
			networkTypeName = "iDen";
			break;
		case NETWORK_TYPE_LTE:
			networkTypeName = "LTE";
			break;
		case NETWORK_TYPE_EHRPD:
			networkTypeName = "eHRPD";
			break;		
		}

		return networkTypeName;
	}
}
