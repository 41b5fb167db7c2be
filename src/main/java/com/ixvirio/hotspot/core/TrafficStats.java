/*
 * Reads a one-time snapshot of cumulative mobile and Wi-Fi byte counters at construction. The
 * source is chosen by a mode constant: parsing /proc/net/dev, the android.net.TrafficStats
 * counters, or NetworkStatsManager summaries since boot. init stores the mode, interface list and
 * subscriber id, then calls getMobileStats and getWifiStats, which each dispatch on the mode to a
 * source-specific reader. In /proc/net/dev mode both readers share a lazily filled per-interface
 * map, so the file is read once per instance. The public getters only return the stored values, so
 * fresh numbers need a new instance.
 */
package com.ixvirio.hotspot.core;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class TrafficStats {
	private static final String TAG = "TrafficStats";

	/**
	 * Mode values accepted by the constructors and getNegativeCorrectionThreshold; any other value
	 * is treated as TRAFFIC_STATS_MODE_PROC_NET_DEV.
	 */
	public static final int TRAFFIC_STATS_MODE_PROC_NET_DEV = 0;
	public static final int TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS = 1;
	public static final int TRAFFIC_STATS_MODE_NETWORK_STATS_MANAGER = 2;

	/**
	 * Interface names summed as mobile traffic when a constructor gets no list or a null string;
	 * only names present in /proc/net/dev contribute, and only in that mode.
	 */
	public static final String[] MOBILE_INTERFACES_DEFAULT = {"rmnet0", "pdp0", "rmnet_sdio0", "rmnet_usb0",
		"rmnet_usb1", "ccinet0", "ppp0", "vsnet0", "ccmni0", "qmi0", "lte0", "rmnet_data0", "rmnet_data1",
		"rmnet_data2", "rmnet_data3", "rmnet_data4", "rmnet_data5", "rmnet_data6", "rmnet_data7", "wimax0",
		"rmnet1", "rmnet2", "rmnet3", "cdma_rmnet0", "cdma_rmnet4"};
	/**
	 * Checked in this order for Wi-Fi in /proc/net/dev mode; the first one present supplies the
	 * counters and any later ones are ignored.
	 */
	private static final String[] WIFI_INTERFACES = {"wlan0", "eth0", "tiwlan0"};
	private static final String[] IGNORED_INTERFACES = {"lo", "sit0", "dummy0", "usb0", "usb1", "svnet0", "vip0",
		"ifb0", "ifb1", "ip6tnl0", "gre0", "tunl0", "ipddp0", "gannet0", "muxtest_net", "tun", "p2p0",
		"m.wlan0"};
	
	/**
	 * Filled from IGNORED_INTERFACES and looked up while parsing, so those interfaces never enter
	 * mProcNetDevStats.
	 */
	private static final Set<String> sIgnoredInterfaces;
	
	static {
		sIgnoredInterfaces = new HashSet<String>();
		for (int i = 0; i < IGNORED_INTERFACES.length; i++) {
			sIgnoredInterfaces.add(IGNORED_INTERFACES[i]);
		}
	}
	
	public static final String DO_PERIODIC_MOBILE_STATS_POLL = "com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL";

	private static final String STATS_POLLING_FILE = "/proc/net/dev";
	private static final long NEGATIVE_CORRECTION_DEFAULT = 0;
	private static final long NEGATIVE_CORRECTION_NETWORK_STATS_MANAGER = 100;
	

	/**
	 * Joins the names with commas, e.g. {"rmnet0", "ppp0"} gives "rmnet0,ppp0"; null or an empty
	 * array gives null.
	 */
	public static String convertMobileInterfaces(String[] mobileInterfaces) {
		String ret = null;
		
		if (mobileInterfaces != null && mobileInterfaces.length > 0) {
			StringBuilder interfacesBuilder = new StringBuilder();
			interfacesBuilder.append(mobileInterfaces[0]);
			
			for (int i = 1; i < mobileInterfaces.length; i++) {
				interfacesBuilder.append(',');
				interfacesBuilder.append(mobileInterfaces[i]);
			}
			
			ret = interfacesBuilder.toString();
		}
		
		return(ret);
	}

	/**
	 * Reverse of the array overload: splits on commas, and returns null for null so that init
	 * falls back to MOBILE_INTERFACES_DEFAULT.
	 */
	public static String[] convertMobileInterfaces(String mobileInterfaces) {
		String[] ret = null;
		
		if (mobileInterfaces != null) {
			ret = mobileInterfaces.split(",");
		}

		return(ret);
	}

	
	/**
	 * Cumulative received and transmitted byte counts for one interface or for an aggregate of
	 * several.
	 */
	private static class Stats {
		long mReceived;
		long mTransmitted;

		Stats(long received, long transmitted) {
			mReceived = received;
			mTransmitted = transmitted;
		}
		
		/**
		 * Copies other's counts; a null other leaves both counts at zero.
		 */
		Stats(Stats other) {
			if (other != null) {
				mReceived = other.mReceived;
				mTransmitted = other.mTransmitted;			
			}
		}
	}
	
	/**
	 * Snapshots taken in init and never refreshed; read only by the four public getters.
	 */
	private Stats mMobileStats;
	private Stats mWifiStats;
	private String[] mMobileInterfaces;
	/**
	 * Per-interface counters parsed from /proc/net/dev, null until loadProcNetDevStats first runs;
	 * set to null in init so each instance reads the file afresh.
	 */
	private HashMap<String, Stats> mProcNetDevStats;
	private String mMobileSubscriberId;
	private int mTrafficStatsMode;
	
	/**
	 * The fields must be set before the two get...Stats calls, because those read the mode, the
	 * interface list and the subscriber id; an unknown mode value falls back to /proc/net/dev.
	 */
	private void init(Context context, int trafficStatsModeDefaultValue, String[] mobileInterfaces, String mobileSubscriberId) {

		switch (trafficStatsModeDefaultValue) {
			case TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS:
				mTrafficStatsMode = TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS;
				break;
			case TRAFFIC_STATS_MODE_NETWORK_STATS_MANAGER:
				mTrafficStatsMode = TRAFFIC_STATS_MODE_NETWORK_STATS_MANAGER;
				break;
			case TRAFFIC_STATS_MODE_PROC_NET_DEV:
			default:
				mTrafficStatsMode = TRAFFIC_STATS_MODE_PROC_NET_DEV;
				break;
		}

		if (mobileInterfaces == null) {
			mobileInterfaces = MOBILE_INTERFACES_DEFAULT;
		}
	
		mMobileInterfaces = mobileInterfaces;
		mMobileSubscriberId = mobileSubscriberId;
		mProcNetDevStats = null;
		
		// In /proc/net/dev mode this first read fills mProcNetDevStats, and the Wi-Fi read then
		// reuses it.
		mMobileStats = getMobileStats(context);
		mWifiStats = getWifiStats(context);
	}

	public TrafficStats(Context context, int trafficStatsModeDefaultValue) {

		init(context, trafficStatsModeDefaultValue, null, null);
	}
	
	public TrafficStats(Context context, int trafficStatsModeDefaultValue, String mobileInterfaces, String mobileSubscriberId) {

		init(context, trafficStatsModeDefaultValue, convertMobileInterfaces(mobileInterfaces), mobileSubscriberId);
	}

	public TrafficStats(Context context, int trafficStatsModeDefaultValue, String[] mobileInterfaces, String mobileSubscriberId) {

		init(context, trafficStatsModeDefaultValue, mobileInterfaces, mobileSubscriberId);
	}

	
	/**
	 * A missing snapshot or a negative stored value is reported as 0; the same rule applies to the
	 * other three getters.
	 */
	public long getMobileRxBytes() {

		return (mMobileStats != null && mMobileStats.mReceived >= 0 ? mMobileStats.mReceived : 0);
	}

	public long getMobileTxBytes() {

		return (mMobileStats != null && mMobileStats.mTransmitted >= 0 ? mMobileStats.mTransmitted : 0);
	}

	public long getWifiRxBytes() {

		return (mWifiStats != null && mWifiStats.mReceived >=0 ? mWifiStats.mReceived : 0);
	}

	public long getWifiTxBytes() {
		
		return (mWifiStats != null && mWifiStats.mTransmitted >= 0 ? mWifiStats.mTransmitted : 0);
	}
	
	
	/**
	 * Sums the counters of every configured mobile interface found in the parsed map, and absent
	 * interfaces add nothing. Any exception gives a zero Stats instead of propagating.
	 */
	private Stats getMobileStatsFromProcNetDev() {
		Stats ret;

		try {
			long received = 0;
			long transmitted = 0;

			loadProcNetDevStats();

			for (String interfaceName : mMobileInterfaces) {
				Stats stats = mProcNetDevStats.get(interfaceName);
				if (stats != null) {
					if (stats.mReceived != 0) {
						received += stats.mReceived;
					}
					if (stats.mTransmitted != 0) {
						transmitted += stats.mTransmitted;
					}
				}
			}
			
			ret = new Stats(received, transmitted);
		} catch (Exception e) {
			hotspotLog(TAG, Log.WARN, "getMobileStatsFromProcNetDev - error: " + e.toString());
			hotspotLogStackTrace(TAG, e);
			ret = new Stats(0, 0);
		}
		
		return (ret);
	}

	/**
	 * If either counter is UNSUPPORTED, both values become 0, so a half-valid pair is never
	 * returned.
	 */
	private Stats getMobileStatsFromAndroidNetTrafficStats() {
		
		long rxBytes = android.net.TrafficStats.getMobileRxBytes();
		long txBytes = android.net.TrafficStats.getMobileTxBytes();

		if (rxBytes == android.net.TrafficStats.UNSUPPORTED || txBytes == android.net.TrafficStats.UNSUPPORTED) {
			hotspotLog(TAG, Log.WARN, "getMobileStatsFromAndroidNetTrafficStats - unsupported");
			rxBytes = 0;
			txBytes = 0;
		}
		
		return (new Stats(rxBytes, txBytes));
	}

	/**
	 * Below Android N or without the usage-stats permission, this returns zeros, and a failing
	 * query also gives zeros.
	 */
	private Stats getMobileStatsFromNetworkStatsManager(Context context) {
		long rxBytes = 0;
		long txBytes = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        	if (CoreUtils.havePackageUsageStatsPermission(context)) {
        		try {
            		long stopTime   = System.currentTimeMillis();
            		long sinceBoot  = SystemClock.elapsedRealtime();
            		// Wall-clock time minus time since boot gives the boot instant, so the summary
            		// covers traffic since boot. For example, now = 1,000,000 ms and 250,000 ms
            		// since boot give startTime 750,000.
            		long startTime  = stopTime - sinceBoot;
            		NetworkStatsManager 		networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            		// The mobile summary is filtered by the configured subscriber id, which is
            		// null when the short constructor is used.
            		NetworkStats.Bucket 		statsBucket 		= networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, mMobileSubscriberId, startTime, stopTime);
            		rxBytes = statsBucket.getRxBytes();
            		txBytes = statsBucket.getTxBytes();
        		} catch (Exception e) {
        			hotspotLog(TAG, Log.ERROR, "getMobileStatsFromNetworkStatsManager - error");
        			hotspotLogStackTrace(TAG, e);
        			rxBytes = 0;
        			txBytes = 0;
        		}
        	} else {
        		hotspotLog(TAG, Log.WARN, "getMobileStatsFromNetworkStatsManager - no usage stats permission");
        	}
        }

		return (new Stats(rxBytes, txBytes));
	}

	private Stats getMobileStats(Context context) {
		Stats ret;
		
		switch (mTrafficStatsMode) {
			
			case TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS:
				ret = getMobileStatsFromAndroidNetTrafficStats();
				break;
			case TRAFFIC_STATS_MODE_NETWORK_STATS_MANAGER:
				ret = getMobileStatsFromNetworkStatsManager(context);
				break;
			case TRAFFIC_STATS_MODE_PROC_NET_DEV:
			default:
				ret = getMobileStatsFromProcNetDev();
				break;
		}
		
		return(ret);
	}

	/**
	 * Returns the map entry of the first WIFI_INTERFACES name present, which is the same object
	 * held in the map. If none is present or an exception occurs, it returns a zero Stats.
	 */
	private Stats getWifiStatsFromProcNetDev() {
		Stats ret = null;

		try {
			loadProcNetDevStats();

			for (String wifiInterface : WIFI_INTERFACES) {
				ret = mProcNetDevStats.get(wifiInterface);
				if (ret != null) {
					break;
				}
			}
		} catch (Exception e) {
			hotspotLog(TAG, Log.ERROR, "getWifiStatsFromProcNetDev - error");
			hotspotLogStackTrace(TAG, e);
		}
	
		if (ret == null) {
			ret = new Stats(0,0);
		}
		
		return (ret);
	}

	/**
	 * Derives Wi-Fi as total minus mobile, so any other non-mobile interface is counted too. For
	 * example, total rx 10,000 and mobile rx 4,000 give 6,000. Any UNSUPPORTED counter gives
	 * zeros.
	 */
	private Stats getWifiStatsFromAndroidNetTrafficStats() {
		Stats ret;
		
		long mobileRxBytes = android.net.TrafficStats.getMobileRxBytes();
		long mobileTxBytes = android.net.TrafficStats.getMobileTxBytes();
		long totalRxBytes = android.net.TrafficStats.getTotalRxBytes();
		long totalTxBytes = android.net.TrafficStats.getTotalTxBytes();

		if (mobileRxBytes == android.net.TrafficStats.UNSUPPORTED || mobileTxBytes == android.net.TrafficStats.UNSUPPORTED || totalRxBytes == android.net.TrafficStats.UNSUPPORTED || totalTxBytes == android.net.TrafficStats.UNSUPPORTED) {
			hotspotLog(TAG, Log.WARN, "getWifiStatsFromAndroidNetTrafficStats - unsupported");
			ret = new Stats(0,0);
		} else {
			ret = new Stats(totalRxBytes - mobileRxBytes, totalTxBytes - mobileTxBytes);
		}
		
		return (ret);
	}
	
	private Stats getWifiStatsFromNetworkStatsManager(Context context) {
		long rxBytes = 0;
		long txBytes = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        	if (CoreUtils.havePackageUsageStatsPermission(context)) {
        		try {
            		long stopTime   = System.currentTimeMillis();
            		long sinceBoot  = SystemClock.elapsedRealtime();
            		long startTime  = stopTime - sinceBoot;
            		NetworkStatsManager 		networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            		// The Wi-Fi summary is queried without a subscriber id, unlike the mobile
            		// query.
            		NetworkStats.Bucket 		statsBucket 		= networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, null, startTime, stopTime);
            		rxBytes = statsBucket.getRxBytes();
            		txBytes = statsBucket.getTxBytes();
        		} catch (Exception e) {
        			hotspotLog(TAG, Log.ERROR, "getWifiStatsFromNetworkStatsManager - error");
        			hotspotLogStackTrace(TAG, e);
        			rxBytes = 0;
        			txBytes = 0;
        		}
        	} else {
        		hotspotLog(TAG, Log.WARN, "getWifiStatsFromNetworkStatsManager - no usage stats permission");
        	}
        }

		return (new Stats(rxBytes, txBytes));
	}

	private Stats getWifiStats(Context context) {
		Stats ret;
		
		switch (mTrafficStatsMode) {
		
			case TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS:
				ret = getWifiStatsFromAndroidNetTrafficStats();
				break;
			case TRAFFIC_STATS_MODE_NETWORK_STATS_MANAGER:
				ret = getWifiStatsFromNetworkStatsManager(context);
				break;
			case TRAFFIC_STATS_MODE_PROC_NET_DEV:
			default:
				ret = getWifiStatsFromProcNetDev();
				break;
		}
		
		return(ret);
	}
	
	/**
	 * Fills mProcNetDevStats only on the first call per instance, and later calls return at once.
	 * A read error is logged, and the lines read before it are still parsed.
	 */
	private void loadProcNetDevStats() {
		if (mProcNetDevStats == null) {
			mProcNetDevStats = new HashMap<String, Stats>();
			
			ArrayList<String> dumpText = new ArrayList<String>();
			FileInputStream fis = null;
			BufferedReader bufreader = null;
			
			try {
				fis = new FileInputStream(STATS_POLLING_FILE);
				bufreader = new BufferedReader(new InputStreamReader(fis));
				
				String line;
				while ((line = bufreader.readLine()) != null) {
					dumpText.add(line);
				}				
			} catch (IOException e) {

				hotspotLog(TAG, "Exception in loadLatestInfo while reading command results");
				hotspotLogStackTrace(TAG, e);
			} finally {
		        if (bufreader != null) 
		            try {
		            	bufreader.close();
				    } catch (IOException e) {/* swallow */}
		        
		        if (fis != null) 
		            try {
		                fis.close();
		            } catch (IOException e) {/* swallow */}
			}
			
			String currentInterface;
			
			for (String line : dumpText) {
				// Only lines that split into exactly a name part and a data part around a colon
				// are parsed; the header lines of /proc/net/dev contain no colon and are skipped.
				StringTokenizer st = new StringTokenizer(line.trim(), ":");
				if (st.countTokens() == 2) {
					currentInterface = st.nextToken().trim();
					if (sIgnoredInterfaces.contains(currentInterface) == false) {
						int startOfWord;
						int spaceIndex;
						
						char[] dataLine = st.nextToken().trim().toCharArray();
						startOfWord = 0;
						// Finds the end of the first word, which is the received-bytes field.
						for (spaceIndex = 0; dataLine[spaceIndex] != ' '; ++spaceIndex) {
						}
						
						long localReceived=0;
						long localTransmitted=0;
						// An unparsable field leaves the count at 0 instead of dropping the
						// interface.
						try {
							 localReceived=Long.parseLong((new String(dataLine, startOfWord, spaceIndex - startOfWord)));
						}catch( NumberFormatException e)
						{}
						
						// skip the remaining receive fields; the eighth word after received bytes is transmitted bytes
						for(int i=0; i<8; ++i){
							//advance to start of next word
							for (startOfWord = spaceIndex; dataLine[startOfWord] == ' '; ++startOfWord) {
							}
							for (spaceIndex = startOfWord; dataLine[spaceIndex] != ' '; ++spaceIndex) {
							}
						}
						
						// For example, the data "1234 5 0 0 0 0 0 0 5678 9" gives received 1234
						// and transmitted 5678.
						try {
							localTransmitted=Long.parseLong((new String(dataLine, startOfWord, spaceIndex - startOfWord)));
						}catch( NumberFormatException e)
						{}
						
						// A repeated interface name replaces the earlier entry.
						mProcNetDevStats.put(currentInterface, new Stats(localReceived, localTransmitted));
					}
				}
			}
		}
	}
	
	/**
	 * Static, so callers can get the threshold for a mode without an instance; only
	 * NetworkStatsManager mode gets a nonzero value (100).
	 */
	public static long getNegativeCorrectionThreshold(int trafficStatsModeDefaultValue) {
		long ret = NEGATIVE_CORRECTION_DEFAULT;
		
		switch (trafficStatsModeDefaultValue) {
			case TRAFFIC_STATS_MODE_NETWORK_STATS_MANAGER:
				ret = NEGATIVE_CORRECTION_NETWORK_STATS_MANAGER;
				break;
			case TRAFFIC_STATS_MODE_ANDROID_NET_TRAFFICSTATS:
			case TRAFFIC_STATS_MODE_PROC_NET_DEV:
			default:
				// stick with default
				break ;
		}
		
		return(ret);
	}
}
