package com.ixvirio.connectsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import java.util.List;

/**
 * TelephonyManagerAPI17 class use public API added in SDK17
 * It must be on a separate class file because otherwise the VM will perform check on all elements of the class
 * That can cause a java.lang.verifyerror on previous VM
 */
class TelephonyManagerAPI17 {
	private Context mContext;

	TelephonyManagerAPI17(Context c) {
		mContext = c;
	}

	
	/**
	 * @return the CI (Cell id) of the current cell location (virtually doubling as the 
	 * unique identifier for the current basestation). For CDMA this is the base station id.
	 * 
	 * If any error or if the value is unknown, {@literal Integer.MAX_VALUE} is returned.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	int getCi_API17() {	
		// Integer.MAX_VALUE stays when no usable registered cell is found. TelephonyManager.getCid
		// checks for exactly that value to fall back.
		int ci = Integer.MAX_VALUE;

		CellInfo cellInfo = getCellInfo();

    	if (cellInfo instanceof CellInfoLte) {
    		ci = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
    	} else if (cellInfo instanceof CellInfoGsm) {
    		ci = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
    	} else if (cellInfo instanceof CellInfoCdma) {
    		ci = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
    	} else if (cellInfo instanceof CellInfoWcdma) {
    		// WCDMA identities are read only from API 18 on, matching getCellInfo, which ignores
    		// WCDMA cells below that level. Otherwise MAX_VALUE is kept.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    			ci = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
    		}
    	}

    	return ci;
	}

	
	/**
	 * @return the LAC (Local area Code) of the current cell location. 
	 * For LTE this is the TAC; for CDMA 0 is returned.
	 * 
	 * If any error or if the value is unknown, {@link Integer#MAX_VALUE} is returned.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	int getLac_API17() {
    	// Same sentinel as getCi_API17: MAX_VALUE tells TelephonyManager.getLac to fall back. CDMA
    	// returns 0 rather than MAX_VALUE, so it does not trigger the fallback.
    	int lac = Integer.MAX_VALUE;
    	CellInfo ci = getCellInfo();
     	
    	if (ci instanceof CellInfoLte) {
    		// Note that LTE has TACs (Tracking Area Codes)
    		lac = ((CellInfoLte) ci).getCellIdentity().getTac();
    	} else if (ci instanceof CellInfoGsm) {
    		lac = ((CellInfoGsm) ci).getCellIdentity().getLac();
   		} else if (ci instanceof CellInfoCdma) {
    		// No LAC for CDMA
    		lac = 0;
    	} else if (ci instanceof CellInfoWcdma) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    			lac = ((CellInfoWcdma) ci).getCellIdentity().getLac();
    		}
    	}
    	return lac;
	}
	
    /** 
     * Get a valid cell info interface
     * 
     * A registered CellInfoLte is returned first; otherwise the last registered supported cell.
     * @return a CellInfo instance, or null if none was found
     */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	CellInfo getCellInfo() {
		android.telephony.TelephonyManager tm;
		tm = (android.telephony.TelephonyManager) mContext.getSystemService(
				Context.TELEPHONY_SERVICE);
		// A null list yields a null cell, which both getters turn into MAX_VALUE.
		List<CellInfo> cellList = tm.getAllCellInfo();
		CellInfo lastCell = null;
		
		if (cellList != null) {
			for (CellInfo cell : cellList) {
				if (cell.isRegistered() == false) {
					// The cell has to be registered
					continue;
				}
				
				// A registered LTE cell is returned at once. Otherwise the last registered GSM,
				// CDMA or (API 18+) WCDMA cell in list order wins. Unregistered cells and other
				// cell types are skipped.
				if (cell instanceof CellInfoLte) {
					return cell;
				} else if (cell instanceof CellInfoGsm) {
            		lastCell = cell;
            	} else if (cell instanceof CellInfoCdma) {
            		lastCell = cell;
            	} else if (cell instanceof CellInfoWcdma) {
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            			lastCell = cell;
            		}
            	}
			}	
		}
		
		return lastCell;
	}
    
}
