/*
 * Scores the quality of the current Wi-Fi and mobile connections and keeps every value that must
 * outlive a call in one preferences store. Keys are built from a prefix, with "wifi" or "mobile"
 * appended when the prefix ends in a dash. On the Wi-Fi path, runWiFiQosChecks calls
 * doWiFiQosCheck. That method can reset state, skip the test under heavy traffic, and run an echo
 * ping burst through the core handle, smoothing the result against the stored ping score. It then
 * combines RSSI with the scan list's history, stores the score, updates the scan list and builds
 * the report that getReport returns. The mobile path scores either RSRQ on LTE or signal bars
 * weighted by network class.
 */
package com.ixvirio.connectsdk;

import android.content.Context;
import android.os.Build;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.SSID;

import java.net.InetAddress;
import java.util.Locale;

class QoE {
	private static final String TAG = "QoE";
	
	/**
	 * Ping averages at or above this are reported as 0 in the quality report.
	 */
	static final double MAX_PING					= 10000.0;
	/**
	 * Ping counts at or above this are reported as 0 in the quality report.
	 */
	static final int MAX_PINGS						= 20;
	/**
	 * Result codes returned by doWiFiQosCheck; SUPPRESSED also comes back as the double -1.0 from
	 * doLteQosCheck, and SKIPPED means an exception aborted the check.
	 */
	static final int OK								= 0;
	static final int NOT_ONLINE						= 2;
	static final int NETWORK_DOWN					= 3;
	static final int SUPPRESSED						= -1;
	static final int SKIPPED						= 1;
	/**
	 * Appended to the dash-terminated key prefixes below, so Wi-Fi and mobile keep separate values
	 * under the same prefix.
	 */
	static final String TYPE_MOBILE					= "mobile";
	static final String TYPE_WIFI					= "wifi";
	
	/**
	 * Name of the single preferences store that holds every value this class persists.
	 */
	private static final String PREFERENCES			= "qoe-prefs";
	
	/**
	 * Keys without a trailing dash hold one shared value not split by connection type.
	 */
	private static final String PREV_RSRQ_SCORE		= "prev_rsrq_score";
	private static final String PREV_CONGESTION_SCORE 	= "prev_congestion_score";
	private static final String PREV_BANDWIDTH_SCORE	= "prev_bandwidth_score";
	private static final String PREV_LINK_SCORE 	= "prev_link_score";
	/**
	 * Holds the smoothed ping score; -1.0 (or absence) marks the next ping test as the first.
	 */
	private static final String PREV_PING_SCORE 	= "prev_ping_score-";
	private static final String QOS_FAILURES		= "qos-failures-";
	private static final String QOS_TEST_COUNT		= "qos-test-count-";
	private static final String QOS_BLOCKED			= "qos-blocked-";
	private static final String CURRENT_QOS_SCORE	= "current-qos-score-";
	private static final String CURRENT_QOS_SKIPPED	= "current-qos-skipped-";
	private static final String CURRENT_QOS_SUPPRESSED	= "current-qos-suppressed-";
	private static final String QOS_CALCULATED_DATA_TRAFFIC	= "qos-calculated-data-traffic-";
	private static final String LAST_SUPPRESSED_DATA_RATE = "last-suppressed-data-rate-";
	
	private static final double DEFAULT_RSRQ_SCORE_DEFAULT	= 0.5;
	private static final double DEFAULT_PING_SCORE_DEFAULT	= 1.0;
	private static final int NUMBER_OF_BARS					= 4;
	private static final double MIN_MOBILE_SCORE_DEFAULT		= 0.25;
	/**
	 * Indexed directly by network class; class 0 weighs 0.0, so a mobile score for it relies on
	 * the minimum floor.
	 */
	private static final double[] NETWORK_CLASS_WEIGHTS_DEFAULT			= { 0.0, 0.3, 0.6, 0.8 };
	
    /*
     * QOS_PING_BURST and QOS_PING_AVERAGING_CONSTANT control the burst size of the echo test
     * and the decay of historic knowledge of the network: each new result moves the averaged
     * ping score by 1/AVERAGING_CONSTANT of the difference towards the new value.
     */
    private static final int QOS_PING_BURST_DEFAULT						= 10;
	private static final int QOS_PING_AVERAGING_CONSTANT_DEFAULT		= 10;
	                                                  // Kbps
	private static final int QOS_LOW_DATA_TRAFFIC_THRESHOLD_DEFAULT 	= 40;
    
	/**
	 * Static, so it serialises the test-count read-modify-write across every instance in the
	 * process.
	 */
	private static final Object mLock = new Object();
	
	/**
	 * Written only by a Wi-Fi check that reaches the end; stays null before that, or if building
	 * the report fails.
	 */
	private String mReport;

	String getReport() {
		return mReport;
	}
	
	
	// --------------------------------------------------------------------------------------------------------------
	
	
	double qosScore(Context context, Policy policy, ScanList scan_list, ScanEntry current)
	{
		// Averages an exponential RSSI score with the scan list's historic estimate; returns 0.0
		// on an invalid entry or any exception.
		double score = 0.0;
		int drop_off = 0;
		double historic = -1.0;
		double rssi_score = 0.5;
		
		try 
		{
			if (current == null || current.ssid == null || !current.ssid.isValid())
			{
				Log.e(TAG, "qosScore - Bad parameters");
				return 0.0;
			}	
			
			int floor = ScanList.getRssiFloor(context, policy);
			Log.d(TAG, "qosScore - Using " + floor + " as RSSI floor");

			if (scan_list != null)
				historic = scan_list.estimatedScore(current.ssid, current.bssid);
			
			// Determine the weighted rssi score
			drop_off = current.rssi - floor;
			// Example: RSSI -60 against a floor of -90 gives drop_off 30 and d = 1 - e^-3 ≈ 0.950;
			// at the floor d is 0, and below it d goes negative.
			double d = 1.0 - java.lang.Math.exp(-0.1 * drop_off);
			// Clamps the negative values that come from an RSSI below the floor.
			rssi_score = Math.max(d, 0.0);
			
			// A null scan list leaves historic at -1.0, so only RSSI counts; otherwise, e.g., RSSI
			// 0.95 and historic 0.55 average to 0.75.
			if (historic < 0.0) 
			{
				score = rssi_score; // No historical value
			}
			else
			{
				score = (rssi_score + historic)/2.0;
			}
			
			Log.i(TAG,
					String.format(Locale.US, "qosScore - Calculated Wi-Fi Score as %.3f (Historic: %.3f, RSSI: %.3f)",
							score, historic, rssi_score));
		}
		catch (Exception e) 
		{
			Log.e(TAG, "qosScore - error", e);
			score = 0.0;
		} 
		
		return score;
	}
	
	
    /**
     * Pairs raw echo results with the smoothed ping score and whether no previous score existed.
     */
    private static class PingTestResults
    {
    	private boolean first;
    	EchoResults echo_results;
    	double ping_score;
    	
    	public PingTestResults(EchoResults echo_results, double ping_score, boolean first)
    	{
    		super();
    		this.echo_results = echo_results;
    		this.first = first;
    		this.ping_score = ping_score;
    	}
    	
    	/**
    	 * Used when no echo test could run: echo_results is null and first is false, so callers
    	 * must null-check echo_results.
    	 */
    	public PingTestResults(double default_ping)
    	{
    		ping_score = default_ping;
    		this.echo_results = null;
    	}
    	
    	public boolean isFirst() {
			return this.first;
		}
    }
    
    
	private PingTestResults runPingTest(Context context, Policy policy, String type, InetAddress endpoint,
											boolean initial, int traffic_pattern, Core.Handle core_handle)
	{
		// Returns null on any exception, which doWiFiQosCheck treats as a failed test.
		EchoResults echo_results = null;
		double ping_score = 0.0;
		double previous_score = 0.0;
		boolean is_first = false;
		int averaging_constant;
		
		try 
		{
			Log.d(TAG, "runPingTest - Echo server IP: " + endpoint.getHostAddress());
			
	        // Get number of pings from policy
	        int ping_burst = policy.getValueInteger(context, "qos-ping-burst", QOS_PING_BURST_DEFAULT);
			
            // Calculate QoS
			echo_results = core_handle.get().hotspotPingTest(endpoint.getHostAddress(), ping_burst, 1, initial, traffic_pattern);

			// Calculate raw score
			ping_score = echo_results.congestionScore() * echo_results.bandwidthScore();
			
			// Only Wi-Fi runs save the component scores, and they go to shared keys without a type
			// suffix.
			if (type.equals(QoE.TYPE_WIFI))
			{
				setPreviousCongestionScore(context, echo_results.congestionScore());
				setPreviousBandwidthScore(context, echo_results.bandwidthScore());
			}
			
			Log.d(TAG, String.format(Locale.US, "runPingTest - Congestion: %.3f, Bandwidth: %.3f: (%.1f Kbps)",
									 echo_results.congestionScore(),
									 echo_results.bandwidthScore(),
									 echo_results.bandwidth() / 1024.0));
			
			// The -1.0 default, also written by resetQos, means no earlier score exists.
			previous_score = getPreviousPingScore(context, type, -1.0);
			
			is_first = (previous_score < 0.0);
			
			// Using the raw score as the previous one makes the smoothing step return it unchanged
			// on a first run.
			if (is_first)
			{
				previous_score = ping_score;
				Log.d(TAG, "runPingTest - First ping");
			}

			// Averaging Constant is how much to use previous value
			averaging_constant = policy.getValueInteger(context, "qos-ping-averaging-constant", QOS_PING_AVERAGING_CONSTANT_DEFAULT);

			Log.d(TAG, String.format(Locale.US, "runPingTest - ping_score = %.3f + (%.3f - %.3f) / %d",
									 previous_score, ping_score, previous_score, averaging_constant));
			
            // Example: previous 0.8, raw 0.3 and constant 10 give 0.8 + (0.3 - 0.8) / 10 = 0.75.
            ping_score = previous_score + (ping_score - previous_score) / averaging_constant;
            
            // Keeps the smoothed score from going below zero.
            if (ping_score < 0.0) ping_score = 0.0;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "runPingTest - error", e);
			return null;
		}
		
		
		return new PingTestResults(echo_results, ping_score, is_first);
	}
	
	
	private double doLteQosCheck(Context context, Policy policy)
	{
		// No ping test runs here; the score is the policy default ping score times an RSRQ score.
		double rsrq_score = 0.0;
		double ping_score = 0.0;
		double score = 0.0;
		final double default_rsrq_score = policy.getValueDouble(context,
																"default-rsrq-score",
																DEFAULT_RSRQ_SCORE_DEFAULT);
		final double default_ping = policy.getValueDouble(context,
														  "default-ping-score",
														  DEFAULT_PING_SCORE_DEFAULT);
		final double current_qos_data_traffic = getQosCalcDataTraffic(context, TYPE_MOBILE);
		int QosLowDataTrafficThresh = policy.getValueInteger(context,
															 "qos-low-data-traffic-threshold",
															 QOS_LOW_DATA_TRAFFIC_THRESHOLD_DEFAULT);
		
		Log.d(TAG, String.format(Locale.US,
								 "doLteQosCheck - validating if traffic data rate value %.3f Kbps is above %d",
								 current_qos_data_traffic, QosLowDataTrafficThresh));

		// When traffic is at or above the threshold, the stored mobile score is rewritten (still
		// subject to the minimum) with the suppressed flag, and -1.0 is returned instead of a
		// score.
		if (current_qos_data_traffic >= QosLowDataTrafficThresh) 
		{
			setCurrentMobileQos(context, policy, getCurrentQos(context, TYPE_MOBILE), true);

			Log.i(TAG, "doLteQosCheck - skipping: current traffic data rate = " + current_qos_data_traffic +
					" is above suppression threshold");
			
			setLastSuppressedMobileDataRate(context, current_qos_data_traffic);
			
			return QoE.SUPPRESSED;
		}
		
		int rsrq = CellularStrengthMonitor.getLteRsrq();
		
		// Only RSRQ from -20 to -3 is scored. For example, -10 gives 1 - e^(-0.3 * 9) ≈ 0.933, -19
		// gives 0, and -20 gives a negative value that the clamp lifts to 0.
		if (rsrq <= -3 && rsrq >= -20)
		{
			rsrq_score = Math.min(Math.max(1.0 - java.lang.Math.exp(-0.3 * (rsrq + 19)), 0.0), 1.0);
			setPreviousRsrqScore(context, rsrq_score);
		}
		else
		{
			Log.d(TAG, "doLteQosCheck: bad RSRQ value: " + rsrq);
			// An out-of-range reading reuses the last stored RSRQ score, or the policy default if
			// none was stored.
			rsrq_score = getPreviousRsrqScore(context, default_rsrq_score);
		}
		
		Log.i(TAG, String.format(Locale.US, "doLteQosCheck - RSRQ Score = %.3f for RSRQ = %d",
								 rsrq_score, rsrq));
		
		ping_score = default_ping * rsrq_score;
		score = ping_score;

		// The stored value may be raised to min-mobile-score, but the caller receives the unraised
		// score.
		setCurrentMobileQos(context, policy, score, false);
		
		Log.i(TAG, String.format(Locale.US, "doLteQosCheck - LTE Score: %.3f", score));
		
		return score;
	}
	

	double runMobileQosChecks(Context context, Policy policy)
    {
		double score = 0.0;

		// Refreshes the signal strength first, because both scoring paths read RSRQ or bars from
		// the monitor.
		CellularStrengthMonitor.updateSignalStrength(context);
		
		// The RSRQ-based path is used only on API 26 or later with LTE; all other cases use the
		// bars-and-class score.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
			Util.isLte(context))
		{
			score = doLteQosCheck(context, policy);
			Log.i(TAG, "runMobileQosChecks - lte score set to " + score);
		}
		else
		{
			score = getMobileScore(context, policy);
			Log.i(TAG, "runMobileQosChecks - mobile score set to " + score);
		}
		
		return score;
    }

	
	private double networkClassToWeight(Context context, Policy policy, int network_class)
	{
        // Reads weights from a comma-separated policy string with at least as many entries as the
        // defaults; a shorter list or a parse failure falls back to the defaults.
        double[] weights = null;
        
        try
        {
        	String values = policy.getValueString(context, "qos-network-class-weights", null);
        	
        	if (values != null && !values.isEmpty())
        	{
	        	String[] split = values.split(",");
	    		
	    		if (split != null && split.length >= NETWORK_CLASS_WEIGHTS_DEFAULT.length)
	    		{
	    			weights = new double[split.length];
	    			
	    			for (int pos = 0; pos < split.length; ++pos)
	    			{
	    				weights[pos] = Double.valueOf(split[pos]);
	    			}
	    		}
        	}
        }
        catch (Exception e)
        {
        	weights = null;
        }
        
        if (weights == null)
        {
        	weights = NETWORK_CLASS_WEIGHTS_DEFAULT;
        }

        // Indexed directly by network class, so class 2 gives 0.6 with the defaults.
        return weights[network_class];
	}
	
	
	private double getMobileScore(Context context, Policy policy)
	{
		double score = 0.0;
		
		try 
		{
			TelephonyManager telephony = new TelephonyManager(context);
			int network_type = telephony.getNetworkType();
			int network_class = TelephonyManager.getNetworkClass(network_type);
			double weight = networkClassToWeight(context, policy, network_class);
			int num_bars = CellularStrengthMonitor.getMobileSignalBars();
			
			// Example: 3 of 4 bars at weight 0.6 give 0.45; 1 bar at weight 0.3 gives 0.075, which
			// the next line raises to 0.25.
			score = ((double)num_bars/NUMBER_OF_BARS) * weight;
			
			// Set the mobile quality to a minimum env
			score = Math.max(score, MIN_MOBILE_SCORE_DEFAULT);
			
			Log.i(TAG, "getMobileScore - type: " + TelephonyManager.networkTypeToName(network_type) +
									 ", weight: " + weight + ", score: " + score);
		}
		catch (Exception e) 
		{
			Log.e(TAG, "getMobileScore - error", e);
			score = 0.0;
		} 
		
		return score;
	}

	
	int runWiFiQosChecks(Context context, Policy policy, ScanList scan_list,
						 SSID ssid, boolean initial, int traffic_pattern, Core.Handle core_handle)
	{
		// The log shows "OK" for every result other than NETWORK_DOWN and SUPPRESSED, including
		// NOT_ONLINE and SKIPPED.
		int result = doWiFiQosCheck(context, policy, scan_list, ssid, initial, traffic_pattern, core_handle);
		
		Log.i(TAG, "runWiFiQosChecks - wifi qos: " +
											(result == QoE.NETWORK_DOWN ? "Network Down" :
												(result == QoE.SUPPRESSED) ? "SUPPRESSED" : "OK"));

		return result;
	}
	
	
	private int doWiFiQosCheck(Context context, Policy policy, ScanList scan_list,
							   SSID ssid, boolean initial, int traffic_pattern, Core.Handle core_handle)
	{
		try {
			// Clears failures, the blocked flag and the ping score, so the ping test that follows
			// counts as the first.
			if (initial) resetQos(context);
			
			long n = System.currentTimeMillis();

			final double current_qos_data_traffic = getQosCalcDataTraffic(context, TYPE_WIFI);
			int QosLowDataTrafficThresh = policy.getValueInteger(context,
																 "qos-low-data-traffic-threshold",
																 QOS_LOW_DATA_TRAFFIC_THRESHOLD_DEFAULT);

			Log.d(TAG, String.format(Locale.US,
							"doWiFiQosCheck - validating traffic data rate value %.3f Kbps is above %d",
									 current_qos_data_traffic, QosLowDataTrafficThresh));

			// Skipping under heavy traffic re-stores the current Wi-Fi score with suppressed true
			// and skipped false, and records the rate that caused it.
			if (current_qos_data_traffic >= QosLowDataTrafficThresh) 
			{
				setCurrentWifiQos(context, getCurrentQos(context, TYPE_WIFI), true, false);
				Log.i(TAG, String.format(Locale.US,
						"doWiFiQosCheck - skipping, current traffic data rate = %.3f is above suppression threshold",
										 current_qos_data_traffic));
				setLastSuppressedWifiDataRate(context, current_qos_data_traffic);
				return QoE.SUPPRESSED;
			}
			
			// Run the ping test
			InetAddress ping_endpoint = getIpAddress(context.getString(R.string.connect_echo_endpoint));
			
			PingTestResults ping_results = null;
			if (ping_endpoint != null)
			{
				ping_results = runPingTest(context, policy, TYPE_WIFI, ping_endpoint, initial, traffic_pattern, core_handle);
				
				if (ping_results != null)
				{
					Log.d(TAG, "doWiFiQosCheck - Ping test ran " + (ping_results.isFirst() ? "First time" : "Again"));

					boolean set_score = true;
					
					// For invalid echo results, an initial run marks QoS as blocked and keeps its
					// score. A later run with the blocked flag forces the score to 1.0. A later
					// run that is not first returns NETWORK_DOWN. A first run that is not initial
					// stores nothing but goes on.
					if (!ping_results.echo_results.valid())
					{
						set_score = false;
						incQosFailures(context, TYPE_WIFI);
						if (initial)
						{
							Log.d(TAG, "doWiFiQosCheck - Assuming QoS blocked");
							setQosBlocked(context, TYPE_WIFI, true);
							set_score = true;
						}
						else
						{
		            		if (qosBlocked(context,  TYPE_WIFI))
		            		{
		            			// QoS is blocked so set ping score to max to renable quality
		            			Log.d(TAG, "doWiFiQosCheck - Assuming wifi blocked");
		        				ping_results.ping_score = 1.0;
		        				set_score = true;
		            		}
		            		else if (!ping_results.isFirst())
		            		{
	            				ping_results.ping_score = 0.0;
	            				return QoE.NETWORK_DOWN;
		            		}
		            	}
	            	}
					
					if (set_score)
					{
						Log.d(TAG, "doWiFiQosCheck - Setting previous ping score");
						setPreviousPingScore(context, TYPE_WIFI, ping_results.ping_score);
					}
					else
					{
						Log.d(TAG, "doWiFiQosCheck - Not setting previous ping score - as they were not valid & first");
					}
				}
				else
				{
					// The ping test threw: an initial run continues with a default score of 1.0
					// and no echo results, and any other run reports the network down.
					incQosFailures(context, TYPE_WIFI);
					            	
					if (initial)
					{
						ping_results = new PingTestResults(1.00); // Set to default ping
					}
					else
					{
						return QoE.NETWORK_DOWN;
					}
				}
			}
			else 
			{
				// The echo endpoint did not resolve; this is handled the same way as a failed ping
				// test.
				incQosFailures(context, TYPE_WIFI);
				
				if (initial)
				{
					ping_results = new PingTestResults(1.00); // Set to default ping
				}
				else
				{
					return QoE.NETWORK_DOWN;
				}
			}
			
            // Calculate speed score
			int speed = Util.getWifiLinkSpeed(context);
			double speed_score;
			// A non-positive link speed is treated as unknown and given the neutral score 1.0.
			if (speed <= 0)
			{
				Log.d(TAG, String.format(Locale.US,
							"doWiFiQosCheck - Invalid link speed (%d) - ignoring link speed score", speed));
				speed_score = 1.0;
			}
			else
			{
				speed_score = core_handle.get().hotspotGetQosLinkScore(speed);
				Log.d(TAG, String.format(Locale.US, "doWiFiQosCheck - Link score %.3f for speed %d",
										 speed_score, speed));
			}
		
			//Save link speed score in preferences
			setPreviousLinkScore(context, speed_score);

			// The scan list is dereferenced here, so this path needs a non-null scan list even
			// though qosScore accepts null.
			double score = qosScore(context, policy, scan_list, scan_list.entry(context, ssid, ssid.getBssid()));
	        	
			SSID current = SSID.getCurrentSSID(context);
			
			// When no current SSID is found, the stored score is set to 0.0 and the test count is
			// not incremented.
			if (current == null || current.getHexSsid() == null)
			{
				Log.i(TAG, "doWiFiQoSCheck - not online, exciting");
				setCurrentWifiQos(context, 0.0);
				return NOT_ONLINE;
			}

			// Set current qos score
			setCurrentWifiQos(context, score);
			// Counts only checks that reach a stored score; consumeQosTestCount reads the count
			// and resets it to zero.
			incQosTestCount(context, TYPE_WIFI);
			
			if (ping_results.echo_results != null)
			{
				double congestion = ping_results.echo_results.congestionScore();
				double speed_bytes = ping_results.echo_results.bandwidth();
				double bandwidth = ping_results.echo_results.bandwidthScore();
				
				// Update scan list with speed scores
				scan_list.updateScores(ssid, ssid.getBssid(), congestion, speed_bytes, bandwidth, score);
			}
        	
            Log.i(TAG, String.format(Locale.US, "doWiFiQoSCheck - qos_report = %s, %.3f, %.3f, %.3f",
            									ssid.toString(), ping_results.ping_score, speed_score, score));
            mReport = createQualityReport(ping_results.echo_results, score, speed);
		
            Log.i(TAG, String.format(Locale.US, "doWiFiQoSCheck - WiFi Score: %.3f", score));
            
            return QoE.OK;
	     }
	     catch (Exception e) 
	     {
	    	 Log.e(TAG, "doWiFiQoSCheck - error", e);
	    	 // Any exception leaves the stored score untouched and reports SKIPPED.
	    	 return QoE.SKIPPED;
	     }
	}
	
	
	private String createQualityReport(EchoResults results, double wifi_score, int link_speed)
	{
		try 
		{
	        // The report has six space-separated fields: average ping, standard deviation, ping
	        // count, success count, link speed and score; they start at zero when there are no
	        // echo results.
	        double avg = 0.0, dev = 0.0;
	        int pings = 0, success = 0;
	        
			if (results != null)
			{
				avg = results.getLegacyAvg();
				dev = results.getLegacyStddev();
				pings = results.getLegacyPings();
				success = results.getLegacySuccess();
			}
			
			// An average outside the range (0, MAX_PING) is reported as 0.
			if (avg >= QoE.MAX_PING || avg <= 0.0)
			{
				avg = 0.0;
			}
			
			//Sanity Checks to avoid bogus values
	        if (pings <= 0 || pings >= QoE.MAX_PINGS)
	        {
	        	// A ping count outside 1 to MAX_PINGS - 1 is reported as 0; the success count is
	        	// not checked.
	        	pings = 0;
	        }
	        
			return String.format(Locale.US,
					"%.3f %.3f %d %d %d %.3f", avg, dev, pings, success, link_speed, wifi_score);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "createQualityReport - error, " + e);
			return null;
		}
	}
	
	
	/**
	 * Construct the lte quality string to report back to server
	 */
	String buildLteQualityString(Context context)
	{
		// Returns null if any step throws; otherwise the string has twelve comma-separated fields,
		// several of them fixed at zero.
		String lte_quality = null;

		try 
		{
			int lte_rsrq = CellularStrengthMonitor.getLteRsrq();
			// 1 while the screen is on, 0 otherwise.
			int sleep = Util.isScreenOn(context) ? 1 : 0; // Opposite of sleep period
			double score = getCurrentQos(context, QoE.TYPE_MOBILE); // Score (using lte if necessary)
			double wifi_score = getCurrentQos(context, QoE.TYPE_WIFI);
			TelephonyManager telephony = new TelephonyManager(context);
			int lte_lac = telephony.getLac();
			int lte_cid = telephony.getCid();
			String lte_carrier = telephony.getNetworkOperator();

			// A null operator becomes an empty field, so the field count stays fixed.
			if (lte_carrier == null)
			{
				lte_carrier = "";
			}
			
			//TODO: Remove score, exclude SNR, CQI, RSSI and fill in with real values
			lte_quality = String.format(Locale.US, "%d,%d,%.3f,%d,%.3f,%.3f,%d,%d,%d,%s,%d,%d",
										0,
										lte_rsrq,
										0.0,
										0,
										score,
										wifi_score,
										sleep,
										lte_lac,
										lte_cid,
										lte_carrier,
										0l,
										0l);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "buildLteQualityString - Exception: "  + e.toString());
		}
		
		return lte_quality;
	}
	
	
	private InetAddress getIpAddress(String host)
	{
		// Returns null when the host cannot be resolved; InetAddress.getByName may perform a DNS
		// lookup.
		InetAddress ip_address = null;
		
		try 
		{
			ip_address = InetAddress.getByName(host);
		}
		catch (Exception e) 
		{
			Log.e(TAG, "getIpAdress - could not resolve " + host);
			ip_address = null;
		}
		
		return ip_address;
	}
	
	
	private double getCurrentQos(Context context, String type)
	{
    	// Returns 0.0 when no score has been stored for the type.
    	return new PrefsHelper(context, PREFERENCES, true).get(CURRENT_QOS_SCORE + type, 0.0);
	}
	
	
	double getCurrentWifiQos(Context context)
	{
    	return getCurrentQos(context, QoE.TYPE_WIFI);
	}

	
	int consumeQosTestCount(Context context, String type)
	{
		// The read and the reset happen under mLock, so an increment through incQosTestCount
		// cannot land between them in this process.
		int count = 0;
		
		synchronized (mLock)
		{
			PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
			String key = QOS_TEST_COUNT + type;
					
			count = prefs.get(key, 0);
			prefs.put(key, 0);
		}
		
		return count;
	}
	
	
	private int incQosTestCount(Context context, String type)
	{
		int count = 0;
		
		synchronized (mLock)
		{
			PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
			String key = QOS_TEST_COUNT + type;
					
			count = 1 + prefs.get(key, 0);
			prefs.put(key, count);
		}
		
		return count;
	}
	
	
	private void setQosFailures(Context context, String type, int failures)
	{
		new PrefsHelper(context, PREFERENCES).put(QOS_FAILURES + type, failures);
	}
	
	
	private int incQosFailures(Context context, String type)
	{
		PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
		String key = QOS_FAILURES + type;				
		// Missing keys start at 0, so the first failure stores 1.
		int failures = 1 + prefs.get(key, 0);
		
		prefs.put(key, failures);
		
		return failures;
	}
	
	
	private void setCurrentWifiQos(Context context, double score)
	{
		setCurrentWifiQos(context, score, false, false);
	}
	
	
	private void setCurrentWifiQos(Context context, double score, boolean suppressed, boolean skipped) 
    {
		Log.i(TAG, String.format(Locale.US, "setCurrentWifiQoS - set to %.3f (%ssuppressed)",
								 score, suppressed ? "" : "not "));
		
		PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
		
		// Score, suppressed flag and skipped flag are written as a group; the one-argument
		// overload clears both flags.
		prefs.put(CURRENT_QOS_SCORE + TYPE_WIFI, score, false);
		prefs.put(CURRENT_QOS_SUPPRESSED + TYPE_WIFI, suppressed, false);
		prefs.put(CURRENT_QOS_SKIPPED + TYPE_WIFI, skipped, true);
    }
	
	
	private void setCurrentMobileQos(Context context, Policy policy, double score, boolean suppressed)
    {
		double min_mobile_score = policy.getValueDouble(context, "min-mobile-score", MIN_MOBILE_SCORE_DEFAULT);
		
		// Example: with the default minimum of 0.25, a score of 0.1 is stored as 0.25, while 0.4
		// is stored unchanged.
		if (score >= min_mobile_score)
		{
	    	Log.d(TAG, String.format(Locale.US, "setCurrentMobileQoS - set to %.3f", score));
		}
		else
		{
			Log.d(TAG, String.format(Locale.US, "setCurrentMobileQoS - force to %.3f", min_mobile_score));
	        
			// Filter quality
			score = min_mobile_score;
		}
		
		PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);

		prefs.put(CURRENT_QOS_SCORE + TYPE_MOBILE, score, false);
		prefs.put(CURRENT_QOS_SUPPRESSED + TYPE_MOBILE, suppressed, true);
    }
	
	// ------------------------------------------------------------------------------------
	
	private double getQosCalcDataTraffic(Context context, String type) 
    {
    	// A missing rate reads as 0.0, which is below the default threshold of 40 Kbps.
    	return new PrefsHelper(context, PREFERENCES, true).get(QOS_CALCULATED_DATA_TRAFFIC+type, 0.0);
    }
	
	
	private void setLastSuppressedWifiDataRate(Context context, double rate_kbps)
	{
		new PrefsHelper(context, PREFERENCES).put(LAST_SUPPRESSED_DATA_RATE + QoE.TYPE_WIFI, rate_kbps);
	}
	
	
	private void setLastSuppressedMobileDataRate(Context context, double rate_kbps)
	{
		new PrefsHelper(context, PREFERENCES).put(LAST_SUPPRESSED_DATA_RATE + QoE.TYPE_MOBILE, rate_kbps);
	}
	
	
	private void setPreviousRsrqScore(Context context, double rsrq)
	{
		new PrefsHelper(context, PREFERENCES).put(PREV_RSRQ_SCORE, rsrq);
	}
	
	
	private double getPreviousRsrqScore(Context context, double default_rsrq)
	{
		return new PrefsHelper(context, PREFERENCES, true).get(PREV_RSRQ_SCORE, default_rsrq);
	}
	
	
	private void resetQos(Context context)
	{
		// Puts the Wi-Fi state back to its starting point: no failures, no previous ping score
		// (-1.0) and not blocked.
		setQosFailures(context, TYPE_WIFI, 0);
        setPreviousPingScore(context, TYPE_WIFI, -1.0);
		setQosBlocked(context, TYPE_WIFI, false);
	}
	
	
	private void setPreviousCongestionScore(Context context, double score)
	{
		new PrefsHelper(context, PREFERENCES).put(PREV_CONGESTION_SCORE, score);
	}
	
	
	private void setPreviousBandwidthScore(Context context, double score)
	{
		new PrefsHelper(context, PREFERENCES).put(PREV_BANDWIDTH_SCORE, score);
	}
	
	
	private void setPreviousLinkScore(Context context, double score)
	{
		new PrefsHelper(context, PREFERENCES).put(PREV_LINK_SCORE, score);
	}
	
	
	private void setPreviousPingScore(Context context, String type, double score)
	{
		new PrefsHelper(context, PREFERENCES).put(PREV_PING_SCORE + type, score);
	}
	
	
	private double getPreviousPingScore(Context context, String type, double default_score)
	{
		return new PrefsHelper(context, PREFERENCES, true).get(PREV_PING_SCORE + type, default_score);
	}
	
	
	private void setQosBlocked(Context context, String type, boolean blocked)
	{
		new PrefsHelper(context, PREFERENCES).put(QOS_BLOCKED + type, blocked);
	}
	
	
	private boolean qosBlocked(Context context, String type)
	{
		// Defaults to false, so a check runs as unblocked until an initial run with invalid echo
		// results sets the flag.
		return new PrefsHelper(context, PREFERENCES, true).get(QOS_BLOCKED + type, false);
	}
}
