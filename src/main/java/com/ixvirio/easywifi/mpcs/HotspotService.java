/*
 * Keeps the device signed in to known Wi-Fi hotspots and reports Wi-Fi scans. It matches visible
 * networks against a local profile database, adds or re-enables a matching network configuration,
 * and runs hotspot login through Hotspot. It also drives a one-time account signup keyed on the
 * phone number, sends location reports that carry the scan list, and keeps a time-limited
 * blacklist of networks. Static flags, raised by setters or callbacks and followed by
 * signalWaitObject, wake one service thread that hands each pending job to a worker thread.
 * Profile database access is serialized on mDatabaseSyncObj and blacklist access on mBlacklist.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HotspotService extends Service
{
	/**
	 * Returning null means no client can bind, so the service only does work through start
	 * requests.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	/**
	 * doInitialDbSetup unpacks the bundled asset into dbfile and creates dbdir first when that
	 * directory is missing.
	 */
	private static final String dbdir = "/data/data/com.ixvirio.easywifi.mpcs/databases";
	private static final String dbfile = "/data/data/com.ixvirio.easywifi.mpcs/databases/profile.db";

	/**
	 * Built in serviceThread from the telephony device ID. It stays null until then, so
	 * displayNotification and startProfileUpdate check it before use.
	 */
	private static Hotspot mHotspot = null;
	/**
	 * The application context, set at the start of serviceThread. The static blacklist, database
	 * and notification helpers use it and depend on the thread having run.
	 */
	private static Context mContext = null;
	private WifiManager mWifiManager;
	/**
	 * Work flags for the service thread. Setters or callbacks raise them, and serviceThread clears
	 * each one as it handles it. The thread only sleeps while every flag in its wait condition is
	 * false.
	 */
	private static boolean mDoHotspotLogin = false;
	private static boolean mDoReapplyBlacklist = false;
	private static boolean mScanResultsAvail = false;
	private static boolean mLocationAvail = false;

	private static ArrayList mHotspotList = new ArrayList();

	/**
	 * The monitor that serviceThread waits on and signalWaitObject notifies.
	 */
	private static Object mThreadWaitObj = new Object();
	/**
	 * The scan snapshot that doProcessScanResults takes for building the location report.
	 * parseScanList fetches its own copy from mWm.
	 */
	private static ArrayList<ScanResult> mScanResults = null;
	/**
	 * Profiles whose SSID is visible in the current scan. parseScanList fills it and
	 * parseFoundHotspots reads it; doProcessScanResults clears it before each pass.
	 */
	private static ArrayList mFoundHotspots = new ArrayList();
	/**
	 * The WifiManager shared by every static helper. serviceThread sets it, and doHotspotLogin and
	 * needToLogin assign it again.
	 */
	private static WifiManager mWm = null;
	/**
	 * addNetworkEntry sets this on success so doProcessScanResults knows to call
	 * saveConfiguration.
	 */
	private static boolean mNetworksAdded = false;
	private static LocationManager mLm = null;
	/**
	 * In milliseconds; processFix discards any fix whose timestamp is more than one minute old.
	 */
	static final int MAX_FIX_AGE = 60 * 1000;
	private static long lastFixTime = 0;
	/**
	 * The time of the last hotspotLocationUpdate. It limits reports to one per 300000 ms from
	 * doProcessScanResults and one per 10000 ms from processFix.
	 */
	private static long lastUpdateTime = 0;
	private static long lastScanlistParseTime = 0;
	/**
	 * The newest location. It is cleared after each report, when the provider is disabled, and
	 * just before GPS updates are requested after a login.
	 */
	private static Location lastFix = null;

	/**
	 * True from onStart until onDestroy runs or the service thread returns.
	 */
	public static boolean mServiceStarted = false;
	/**
	 * Recomputed on every trySignup call; a phone-number change forces it to false.
	 */
	public static boolean mServiceSigninComplete = false;
	/**
	 * Checked at the top of the service loop and in its wait condition, so setting it and then
	 * notifying ends the loop.
	 */
	private static boolean mServiceStopRequested = false;
	/**
	 * doProfileUpdate sets this when profiles were downloaded; parseScanList clears it after each
	 * scan pass.
	 */
	private static boolean mDatabaseUpdated = false;
	private static boolean mDisconnectOccurred = false;
	private Thread mServiceThread;
	private Thread mScanResultsThread = null;

	/**
	 * Each fix is stored, flagged and signalled, so the service thread starts processFix on a
	 * worker. The listener is registered for GPS in doHotspotLogin and removed 100 s later.
	 */
	LocationListener mLocListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location l)
		{
			setFix(l);
			setLocationAvail();
			// The flags are set before the notify so the woken thread sees mLocationAvail when it
			// checks its conditions again.
			signalWaitObject();
			if (l != null)
				Log.d("HotspotGps", "Location[" + timeNow() + "] accuracy=" + l.getAccuracy() + " altitude=" + l.getAltitude() + " lat=" + l.getLatitude() + " lon=" + l.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			Log.d("HotspotGps", "onProviderDisabled " + provider);
			// Dropping the fix keeps a position that can no longer be refreshed from being
			// reported.
			lastFix = null;
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Log.d("HotspotGps", "onProviderEnabled " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	/**
	 * The fields are static and outlive a service instance within the process, so each new
	 * instance resets the start and stop flags.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		mServiceStarted = false;
		mServiceStopRequested = false;
	}

	/**
	 * Asks the loop to stop and wakes it so it sees the request at once. The thread is not joined,
	 * so it may still be finishing when this returns.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mServiceThread != null)
		{
			mServiceStopRequested = true;
			signalWaitObject();
		}
		mServiceStarted = false;
	}

	/**
	 * Every start request creates and starts a new service thread.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		mServiceStarted = true;
		createServiceThread();
		runServiceThread();
	}

	public static Location getLastFix()
	{
		return lastFix;
	}

	/**
	 * The action passed to displayNotification picks the broadcast that the notification tap
	 * sends.
	 */
	static final int NOTICE_ACTION_NOTHING = 0;
	static final int NOTICE_ACTION_LOGIN = 1;
	static final int NOTICE_ACTION_LOGOUT = 2;
	private static final int NOTIFICATION_ID = 100;
	private static final int UPDATE_NOTIFICATION_ID = 101;

	/**
	 * Serializes all access to the profile database: scan parsing, profile updates, lookups and
	 * rebuilds.
	 */
	private static Object mDatabaseSyncObj = new Object();

	/**
	 * For each scan result with an SSID, looks up a profile, marking the lookup secure when the
	 * capabilities mention WEP or WPA. Each match is stamped with that result's stripped BSSID and
	 * appended to mFoundHotspots. Lookup exceptions stop the loop but the database is still
	 * closed, and HotspotDB's error flag can trigger a rebuild.
	 */
	private void parseScanList()
	{
		synchronized (mDatabaseSyncObj)
		{
			ArrayList<ScanResult> scanlist = (ArrayList<ScanResult>) mWm.getScanResults();

			if (scanlist == null)
				return;

			HotspotDB myDb = new HotspotDB(mContext);

			if (!myDb.dbOpen())
				return;

			try
			{
				for (int i = 0; i < scanlist.size(); i++)
				{
					ScanResult res = scanlist.get(i);

					if (res.SSID == null)
						continue;

					ProfileXMLHandler.HotspotProfile prof = myDb.getProfile(res.SSID, res.capabilities.contains("WEP") || res.capabilities.contains("WPA"));
					if (prof != null)
					{
						prof.bssid = Hotspot.stripBssid(res.BSSID);
						// rsn makes addNetworkEntry use RSN with CCMP and TKIP instead of plain
						// WPA with TKIP.
						if (res.capabilities.contains("WPA2-PSK"))
							prof.rsn = true;
						Hotspot.hotspotLog("HotspotService", "Adding candidate " + res);
						mFoundHotspots.add(prof);
					}
				}
			}
			catch (Exception e)
			{
				Hotspot.hotspotLog("HotspotService", "parseScanList exception: " + e);
			}

			myDb.dbClose();

			// If the database is corrupt, rebuild it

			if (myDb.mErrors && !mInitialDbCorrupt)
			{
				// The rebuild uses force, so the file is deleted and copied fresh from the asset.
				// If it fails, mInitialDbCorrupt latches true and stops further rebuild attempts;
				// mErrors is reset only after a successful rebuild.
				Hotspot.hotspotLog("HotspotService", "Database corrupt, rebuilding");
				mInitialDbCorrupt = !doInitialDbSetup(true);
				if (!mInitialDbCorrupt)
					myDb.mErrors = false;
			}

			mDatabaseUpdated = false;

			lastScanlistParseTime = timeNow();
		}
	}

	private boolean ssidInList(String ssid, ArrayList list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			String listSsid = (String) list.get(i);
			if (listSsid.equals(ssid))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns each pair of hex digits into one byte and builds a string with the platform default
	 * charset. For example, "4869" becomes bytes 0x48 and 0x69, which gives "Hi". The input must
	 * have an even length: with an odd length the last substring runs past the end and throws.
	 */
	public static String deHexString(String s)
	{
		byte bytes[] = new byte[s.length() / 2];
		int pos = 0;
		int index;

		for (index = 0; pos < s.length(); index++, pos += 2)
		{
			String code = s.substring(pos, pos + 2);
			bytes[index] = (byte) (Integer.parseInt(code, 16) & 0xFF);
		}

		return new String(bytes);
	}

	/**
	 * Starts with an open configuration (key management NONE). A usable PSK switches it to
	 * WPA-PSK, and a usable WEP key then clears everything and sets up WEP, so WEP wins when both
	 * are present. A key that is empty or contains "null" counts as absent. The profile SSID is
	 * set as given, in its hex form.
	 */
	private void addNetworkEntry(ProfileXMLHandler.HotspotProfile prof)
	{
		String ssid = prof.ssid;

		WifiConfiguration cfg = new WifiConfiguration();
		cfg.allowedAuthAlgorithms.clear();
		cfg.allowedGroupCiphers.clear();
		cfg.allowedKeyManagement.clear();
		cfg.allowedPairwiseCiphers.clear();
		cfg.allowedProtocols.clear();

		cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		cfg.SSID = ssid;

		if (prof.psk != null && prof.psk.length() > 0 && !prof.psk.contains("null"))
		{
			cfg.allowedKeyManagement.clear();
			cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			if (prof.rsn)
			{
				cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				cfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			}
			else
			{
				cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				cfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			}
			// The stored PSK is hex, so it is decoded and wrapped in quotes, which marks it as a
			// passphrase rather than a raw key.
			cfg.preSharedKey = "\"" + deHexString(prof.psk) + "\"";
		}

		if (prof.wepkey != null && prof.wepkey.length() > 0 && !prof.wepkey.contains("null"))
		{
			cfg.allowedAuthAlgorithms.clear();
			cfg.allowedGroupCiphers.clear();
			cfg.allowedKeyManagement.clear();
			cfg.allowedPairwiseCiphers.clear();
			cfg.allowedProtocols.clear();

			cfg.wepKeys[0] = prof.wepkey;
			cfg.wepTxKeyIndex = 0;

			cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

			cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		}

		int networkId = mWm.addNetwork(cfg);
		// Passing false to enableNetwork leaves the other saved networks enabled. The
		// configuration is only persisted later, in doProcessScanResults.
		if (networkId != -1 && mWm.enableNetwork(networkId, false))
		{
			Hotspot.hotspotLog("HotspotService", "addNetworkEntry: ssid=" + deHexString(ssid) + " networkId=" + networkId);
			mNetworksAdded = true;
		}
		else
		{
			Hotspot.hotspotLog("HotspotService", "addNetworkEntry: failed to enable " + networkId + " for ssid " + deHexString(ssid));
		}

	}

	/**
	 * Does nothing unless auto-connect is enabled. Candidates are walked in scan order, skipping
	 * any already enabled or blacklisted. The first remaining one is re-enabled if it is saved but
	 * disabled, or added otherwise, so each scan changes at most one network.
	 */
	private void parseFoundHotspots()
	{
		if (!mHotspot.mAutoConnectEnabled)
			return;

		for (int i = 0; i < mFoundHotspots.size(); i++)
		{
			ProfileXMLHandler.HotspotProfile prof = (ProfileXMLHandler.HotspotProfile) mFoundHotspots.get(i);

			Hotspot.hotspotLog("HotspotService", "ssid = " + prof.ssid + " bssid = " + prof.bssid + isNetworkAlreadyEnabled(prof.ssid) + " " + isInBlacklist(deHexString(prof.ssid), prof.bssid));

			if (isNetworkAlreadyEnabled(prof.ssid) || isInBlacklist(HotspotService.deHexString(prof.ssid), prof.bssid))
			{
				continue;
			}

			if (isNetworkDisabled(prof.ssid))
			{
				enableNetworkEntry(prof.ssid);
				return;
			}

			addNetworkEntry(prof);
			return;
		}
	}

	/**
	 * Returns true only when the current number and the stored one are both known and differ. An
	 * unknown number on either side counts as unchanged.
	 */
	private boolean hasNumberChanged()
	{
		String pn = getPhoneNumber();

		if (pn == null || pn.length() == 0)
			return false;

		String pncmp = getStoredPhoneNumber();
		if (pncmp == null)
			return false;

		if (pncmp.equals(pn))
			return false;

		return true;
	}

	private static String mEmailAddress = null;
	private static String mPassword = null;
	private Thread mSignupThread = null;

	/**
	 * Returns false once signup is complete. Otherwise it returns true and starts a background
	 * signup, unless one is already running or the phone number is unavailable. The result is
	 * broadcast with a boolean status extra, and a successful signup triggers a rescan. It is
	 * synchronized on the instance, so two callers cannot both start a thread.
	 */
	private synchronized boolean trySignup()
	{
		// Returns true while the signup is still pending

		if (hasNumberChanged())
		{
			Hotspot.hotspotLog("HotspotService", "Number changed");
			mServiceSigninComplete = false;
		}
		else
			mServiceSigninComplete = mHotspot.hotspotSignupIsComplete();

		if (!mServiceSigninComplete)
		{
			if (mSignupThread != null && mSignupThread.isAlive())
				return true;

			String pn = getPhoneNumber();
			if (pn == null || pn.length() == 0)
				return true;

			// The username is the phone number with a fixed domain appended. The password is the
			// first eight hex characters of the number's MD5.
			mEmailAddress = getUsernameFromPhoneNumber(pn) + "@mobile-carrier.example";
			mPassword = getPasswordFromPhoneNumber(pn);

			// Kick off this whole maneuver...

			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					Hotspot.hotspotLog("HotspotService", "Begin signup");

					// Runs on its own thread, so the whole account sequence stays off the service
					// loop.
					if (doAccountSetup())
					{
						Hotspot.hotspotLog("HotspotService", "signup success");

						Intent intent = new Intent("ixvirio.hotspot.HOTSPOT_SIGNUP_COMPLETE");
						intent.putExtra("status", true);
						mContext.sendBroadcast(intent);

						// Rescan after signing up
						mWm.startScan();
					}
					else
					{
						Intent intent = new Intent("ixvirio.hotspot.HOTSPOT_SIGNUP_COMPLETE");
						intent.putExtra("status", false);
						mContext.sendBroadcast(intent);
						Hotspot.hotspotLog("HotspotService", "signup fail");
					}
				}
			});
			t.start();
			mSignupThread = t;

			return true;
		}

		return false;
	}

	/**
	 * Returns false without trying to log in when Wi-Fi info is missing, the supplicant is not
	 * COMPLETED, or the network is blacklisted and no bypass is pending. Otherwise it logs in,
	 * broadcasts the status and returns true whatever that status was. The service loop then
	 * starts a profile update.
	 */
	private boolean doHotspotLogin()
	{
		mWm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWm == null)
			return false;

		WifiInfo mWifiInfo = mWm.getConnectionInfo();

		if (mWifiInfo == null)
			return false;

		if (mWifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
			return false;

		// If the hotspot is on the blacklist then don't sign in

		String bssid = mWifiInfo.getBSSID();
		String ssid = mWifiInfo.getSSID();
		String stripped_bssid = Hotspot.stripBssid(bssid);

		// mBypassBlacklist is set when displayNotification posts a tap-to-login notice. It allows
		// one login to a blacklisted network and is cleared right after this check.
		if (isInBlacklist(ssid, stripped_bssid) && !mBypassBlacklist)
			return false;

		// The user may have hit the 'login' button explicitly, so reset the flag
		mBypassBlacklist = false;

		int status;

		// Attempt to log in based on current network.

		int loginMode = 0;
		String loginSsid = null;

		if (loginMode == 0)
			status = mHotspot.hotspotLogin(mWm);
		else
			status = mHotspot.hotspotLogin(mWm, loginSsid);

		Intent intent = new Intent("ixvirio.hotspot.HOTSPOT_LOGIN_COMPLETE");
		intent.putExtra("HOTSPOT_LOGIN_STATUS", status);
		this.sendBroadcast(intent);

		// For these login statuses, get a fresh location in the background
		// and rerun the sign-up process.

		if (status == Hotspot.DS_CONNECT_OK || status == Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE
				|| status == Hotspot.DS_CONNECT_OK_NO_LOGIN || status == Hotspot.DS_CONNECT_OK_NOTICE
				|| status == Hotspot.DS_CONNECT_NOTICE)
		{

			// Dump the current location and request GPS updates; they are
			// stopped again after 100s, followed by a new scan.

			lastFix = null;

			// Asks for GPS fixes at most every 10000 ms or every 10 m of movement. Callbacks
			// arrive on the main looper, so this works from the service thread, which has no
			// looper.
			mLm.requestLocationUpdates("gps", 10000, 10, mLocListener, getMainLooper());
			// A one-shot timer after 100000 ms stops GPS and starts a scan. The timer is cancelled
			// inside its own task so its thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					timer.cancel();
					mLm.removeUpdates(mLocListener);

					mWm.startScan();
				}
			}, 100000);

			// trySignup only spawns its worker, so this call returns quickly.
			trySignup();
		}

		return true;
	}

	/**
	 * A re-entry guard: while one scan pass is running, another call returns at once.
	 */
	private static boolean mProcessingScanlist = false;
	private static long nextScanlistParseTime = 0;

	/**
	 * Runs on the scan worker thread. It rebuilds the candidate list and applies at most one
	 * network change. When a fresh, accurate fix exists and five minutes have passed since the
	 * last report, it sends the location with the scan list. It saves the Wi-Fi configuration only
	 * if a network was added. Finally it rechecks a blacklisted connection while the screen is
	 * off.
	 */
	private void doProcessScanResults()
	{
		if (mProcessingScanlist)
			return;

		mProcessingScanlist = true;

		// Reset first so that only additions made in this pass lead to saveConfiguration.
		mNetworksAdded = false;
		mScanResults = (ArrayList<ScanResult>) mWm.getScanResults();
		if (mScanResults == null)
		{
			mProcessingScanlist = false;

			Hotspot.hotspotLog("HotspotService", "no scan results to process");
			return;
		}

		mHotspotList.clear();
		mFoundHotspots.clear();

		parseScanList();
		parseFoundHotspots();

		// A report needs location reporting enabled and a fix whose accuracy is within the minimum
		// that Hotspot supplies.
		if (lastFix != null && mHotspot.mReportLocationEnabled && lastFix.hasAccuracy() && lastFix.getAccuracy() <= mHotspot.nativeHotspotGetGpsMinAccuracy())
		{
			String scanlist = "";

			for (int i = 0; i < mScanResults.size(); i++)
			{
				ScanResult r = mScanResults.get(i);
				boolean secure;

				boolean isLast = (i + 1) == mScanResults.size();

				String last = isLast ? "" : ":";

				if (r.capabilities.contains("WEP") || r.capabilities.contains("WPA"))
					secure = true;
				else
					secure = false;

				// Entries are "ssid,bssid,level,secure" joined by ':' with no trailing separator.
				// For example, two results give "ssid1,bssid1,-60,1:ssid2,bssid2,-75,0".
				scanlist += r.SSID + "," + Hotspot.stripBssid(r.BSSID) + "," + r.level + "," + (secure ? "1" : "0") + last;
			}

			// 300000 ms is five minutes. With the last report at time T, the next one can go out
			// only after T+300000, or at once when no report has been sent yet.
			if (lastUpdateTime == 0 || timeNow() > (lastUpdateTime + 300000))
			{
				String cur_ssid = null;
				String cur_bssid = null;

				WifiInfo inf = mWm.getConnectionInfo();
				if (inf != null)
				{
					cur_bssid = inf.getBSSID();
					cur_ssid = inf.getSSID();
					if (cur_bssid != null)
					{
						cur_bssid = Hotspot.stripBssid(cur_bssid);
						// A stripped BSSID made of all f or all 0 digits is sent as null rather
						// than as a real access point.
						if (cur_bssid.equals("ffffffffffff") || cur_bssid.equals("000000000000"))
							cur_bssid = null;
					}
				}

				mHotspot.hotspotLocationUpdate(lastFix.getLatitude(), lastFix.getLongitude(), lastFix.getAltitude(), lastFix.getAccuracy(), scanlist, cur_ssid, cur_bssid);

				// Clearing the fix means the same position is never reported twice.
				lastFix = null;
				lastUpdateTime = timeNow();
			}
		}

		if (mNetworksAdded && !mWm.saveConfiguration())
		{
			Hotspot.hotspotLog("HotspotService", "saveConfiguration failed");
		}

		mProcessingScanlist = false;

		// If we have a blacklisted connection while the screen is off then do a
		// network test - if it fails then reapply the blacklist.

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Only with the screen off: a live network has its SSID entries removed from the blacklist
		// (bssid passed as null), and a dead one has the blacklist reapplied.
		if (pm != null && isCurrentConnectionBlacklisted(mContext) && !pm.isScreenOn())
		{
			Hotspot.hotspotLog("HotspotService", "Have a blacklisted connection while the screen is off - do an alive check");
			if (mHotspot.hotspotTestNetwork())
			{
				Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
				WifiInfo inf = mWm.getConnectionInfo();
				HotspotService.deleteFromBlacklist(inf.getSSID(), null);
			}
			else
			{
				Hotspot.hotspotLog("HotspotService", "Network is not alive - reapply blacklist");
				reapplyBlacklist();
			}
		}
	}

	/**
	 * Compares each saved SSID, with surrounding quotes removed, against the hex-decoded argument.
	 * Disabled entries are skipped, so a saved but disabled match returns false.
	 */
	private boolean isNetworkAlreadyEnabled(String cmpSsid)
	{
		ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();

		if (mConfiguredNets == null)
			return false;

		for (int i = 0; i < mConfiguredNets.size(); i++)
		{
			WifiConfiguration cfg = mConfiguredNets.get(i);

			if (cfg == null)
				continue;

			if (cfg.SSID == null)
				continue;

			if (cfg.status == WifiConfiguration.Status.DISABLED)
				continue;

			String ssid;

			// Expects a non-empty SSID; a quoted value such as "\"net\"" is compared as net.
			if (cfg.SSID.substring(0, 1).equals("\""))
				ssid = cfg.SSID.substring(1, cfg.SSID.length() - 1);
			else
				ssid = cfg.SSID;

			if (ssid.equals(deHexString(cmpSsid)))
				return true;
		}
		return false;
	}

	/**
	 * True only when a saved entry whose unquoted SSID equals the hex-decoded argument has
	 * DISABLED status.
	 */
	private boolean isNetworkDisabled(String cmpSsid)
	{
		ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();

		if (mConfiguredNets == null)
			return false;

		for (int i = 0; i < mConfiguredNets.size(); i++)
		{
			WifiConfiguration cfg = mConfiguredNets.get(i);

			if (cfg == null)
				continue;

			if (cfg.SSID == null)
				continue;

			String ssid;

			if (cfg.SSID.substring(0, 1).equals("\""))
				ssid = cfg.SSID.substring(1, cfg.SSID.length() - 1);
			else
				ssid = cfg.SSID;

			if (ssid.equals(deHexString(cmpSsid)))
				if (cfg.status == WifiConfiguration.Status.DISABLED)
					return true;
		}
		return false;
	}

	/**
	 * Unlike the enable helpers, this compares against the argument as given, because
	 * reapplyBlacklist passes plain scan SSIDs. It disables and saves the first matching entry
	 * that is not already disabled. It returns false when there is none.
	 */
	private boolean disableNetworkEntry(String cmpSsid)
	{
		ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();

		if (mConfiguredNets == null)
			return false;

		for (int i = 0; i < mConfiguredNets.size(); i++)
		{
			WifiConfiguration cfg = mConfiguredNets.get(i);

			if (cfg == null)
				continue;

			if (cfg.SSID == null)
				continue;

			String ssid;

			if (cfg.SSID.substring(0, 1).equals("\""))
				ssid = cfg.SSID.substring(1, cfg.SSID.length() - 1);
			else
				ssid = cfg.SSID;

			if (ssid.equals(cmpSsid))
				if (cfg.status != WifiConfiguration.Status.DISABLED)
				{
					mWm.disableNetwork(cfg.networkId);
					mWm.saveConfiguration();
					return true;
				}
		}
		return false;
	}

	/**
	 * Re-enables and saves the first disabled entry whose SSID matches the hex-decoded argument.
	 * It returns false when no disabled match exists.
	 */
	private boolean enableNetworkEntry(String cmpSsid)
	{
		ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();

		if (mConfiguredNets == null)
			return false;

		for (int i = 0; i < mConfiguredNets.size(); i++)
		{
			WifiConfiguration cfg = mConfiguredNets.get(i);

			if (cfg == null)
				continue;

			if (cfg.SSID == null)
				continue;

			String ssid;

			if (cfg.SSID.substring(0, 1).equals("\""))
				ssid = cfg.SSID.substring(1, cfg.SSID.length() - 1);
			else
				ssid = cfg.SSID;

			if (ssid.equals(deHexString(cmpSsid)))
				if (cfg.status == WifiConfiguration.Status.DISABLED)
				{
					mWm.enableNetwork(cfg.networkId, false);
					mWm.saveConfiguration();
					return true;
				}
		}
		return false;
	}

	/**
	 * Enables every saved configuration with DISABLED status, whatever disabled it, and saves once
	 * only if anything changed.
	 */
	private static void enableAllNetworkEntries(Context c)
	{
		if (c == null)
			return;
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		if (wm == null)
			return;
		ArrayList<WifiConfiguration> mConfiguredNets = (ArrayList<WifiConfiguration>) wm.getConfiguredNetworks();

		boolean updateNetworks = false;

		if (mConfiguredNets == null)
			return;

		for (int i = 0; i < mConfiguredNets.size(); i++)
		{
			WifiConfiguration cfg = mConfiguredNets.get(i);

			if (cfg.status == WifiConfiguration.Status.DISABLED)
			{
				wm.enableNetwork(cfg.networkId, false);
				updateNetworks = true;
			}
		}

		if (updateNetworks)
			wm.saveConfiguration();
	}

	/**
	 * Requests profiles from the given update id, up to max entries, with the personal and dsnet
	 * filters added as query flags. The request is signed with Hotspot's signature and user agent.
	 * ProfileXMLHandler writes the parsed profiles into db as it goes. The method returns the
	 * handler's new update id, or null on any exception. The progress notification is cleared
	 * either way.
	 */
	private static String getProfileUpdate(HotspotDB db, String id, int max, boolean personal, boolean dsnet)
	{
		String ret = null;

		String url = "https://profiles.wifi-service.example/profile?start=" + id + "&max=" + max;

		if (personal)
			url += "&personal=1";
		if (dsnet)
			url += "&dsnet=1";

		Hotspot.hotspotLog("HotspotService", "Profile update " + url + " " + mHotspot.hotspotGetUserAgent());

		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		ProfileXMLHandler handler = new ProfileXMLHandler(mContext, db, max);

		request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
		request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());

		try
		{
			HttpResponse response = client.execute(request);
			InputStream data = response.getEntity().getContent();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});

			handler.clear();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);

			if (isrc == null)
				Hotspot.hotspotLog("HotspotMap", "Failed to get input source");
			xr.parse(isrc);
			data.close();

			clearProgressNotification();

			// A null result tells doProfileUpdate that the download failed.
			ret = handler.mProfileUpdateId;
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdate " + e);
			clearProgressNotification();
		}
		// Shutting down the connection manager releases the client's connections whether or not
		// parsing succeeded.
		client.getConnectionManager().shutdown();

		return ret;
	}

	/**
	 * Sends the same request as getProfileUpdate and returns the total the handler reports, or -1
	 * on any exception. doProfileUpdate calls it with max 0 and uses the result as the max for the
	 * real fetch.
	 */
	private static int getProfileCount(HotspotDB db, String id, int max, boolean personal, boolean dsnet)
	{
		int ret = -1;

		String url = "https://profiles.wifi-service.example/profile?start=" + id + "&max=" + max;

		if (personal)
			url += "&personal=1";
		if (dsnet)
			url += "&dsnet=1";

		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		ProfileXMLHandler handler = new ProfileXMLHandler(mContext, db);

		request.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
		request.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());

		try
		{
			HttpResponse response = client.execute(request);
			InputStream data = response.getEntity().getContent();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});

			handler.clear();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);

			if (isrc == null)
				Hotspot.hotspotLog("HotspotMap", "Failed to get input source");
			xr.parse(isrc);
			data.close();

			// mProfileTotal is read after a complete parse; an exception skips this line and the
			// method returns -1.
			ret = handler.mProfileTotal;
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdateCount " + e);
			ret = -1;
		}
		client.getConnectionManager().shutdown();

		return ret;
	}

	private static boolean doInitialDbSetup(boolean force)
	{
		// Delete the database when forced; otherwise keep an existing non-empty one

		File f = new File(dbfile);
		// Without force, an existing non-empty file is kept and counts as success. With force, the
		// old file is removed before copying.
		if (force)
			f.delete();
		else if (f.exists() && f.length() > 0)
			return true;

		// Attempt to create the database location

		f = new File(dbdir);
		// A failed mkdirs is only logged; the FileOutputStream below then throws and the method
		// returns false.
		if (!f.exists())
		{
			f.mkdirs();
			if (!f.exists())
				Hotspot.hotspotLog("HotspotService", "Failed to prepare db directory");
		}

		try
		{
			InputStream inStream = mContext.getAssets().open("profile.db");
			ZipInputStream zipInStream = new ZipInputStream(inStream);
			OutputStream outStream = new FileOutputStream(dbfile);
			byte[] buf = new byte[1024];
			// Only the first entry of the zipped asset is copied, in 1024-byte chunks; read
			// returns -1 at the end of that entry, which ends the loop.
			zipInStream.getNextEntry();

			int len = 0;
			while ((len = zipInStream.read(buf, 0, 1024)) > 0)
			{
				outStream.write(buf, 0, len);
			}

			outStream.flush();
			outStream.close();
			zipInStream.close();
			inStream.close();
		}
		catch (IOException e)
		{
			Hotspot.hotspotLog("HotspotService", "doInitialDbSetup exception: " + e);
			return false;
		}

		return true;
	}

	/**
	 * Holds the database lock for the whole update. For the initial database it counts and then
	 * fetches personal and dsnet profiles inside one transaction, storing only the dsnet update
	 * id. Otherwise it fetches all profiles after the stored id, and returns early when the count
	 * is zero or below. transSuccessful is reached only after every fetch returned an id, and a
	 * scan follows each update that completes.
	 */
	private static void doProfileUpdate()
	{
		synchronized (mDatabaseSyncObj)
		{
			HotspotDB db = new HotspotDB(mContext);
			if (!db.dbOpen())
				return;

			String id = db.getLastUpdateId();

			if (db.getIsInitialDb())
			{
				int personalProfiles = getProfileCount(db, id, 0, true, false);
				int dsnetProfiles = getProfileCount(db, id, 0, false, true);
				String updateId;

				db.transStart();
				if (getProfileUpdate(db, id, personalProfiles, true, false) == null)
				{
					Hotspot.hotspotLog("HotspotService", "Profile update failed");
					db.transEnd();
					db.dbClose();
					return;
				}

				try
				{
					updateId = getProfileUpdate(db, id, dsnetProfiles, false, true);
					if (updateId == null)
					{
						Hotspot.hotspotLog("HotspotService", "Profile update failed");
						db.transEnd();
						db.dbClose();
						return;
					}
					db.setLastUpdateId(updateId);
				}
				catch (Exception e)
				{
					Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception: " + e);
					db.transEnd();
					db.dbClose();
					return;
				}

				// Both fetches returned an id, so the transaction is marked successful before it
				// ends.
				db.transSuccessful();
				db.transEnd();

				// Flags new data only when the server reported profiles to fetch.
				if (personalProfiles > 0 || dsnetProfiles > 0)
				{
					mDatabaseUpdated = true;
				}

				Hotspot.hotspotLog("HotspotService", "Successful database update (" + updateId + ") personalProfiles=" + personalProfiles + " dsnetProfiles=" + dsnetProfiles);
			}
			else
			{
				String updateId;

				int nprofiles = getProfileCount(db, id, 0, false, false);
				if (nprofiles <= 0)
				{
					db.dbClose();
					return;
				}

				db.transStart();
				try
				{
					updateId = getProfileUpdate(db, id, nprofiles, false, false);
					if (updateId == null)
					{
						Hotspot.hotspotLog("HotspotService", "Profile update failed");
						db.transEnd();
						db.dbClose();
						return;
					}
					db.setLastUpdateId(updateId);
				}
				catch (Exception e)
				{
					Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + e);
					db.transEnd();
					db.dbClose();
					return;
				}
				db.transSuccessful();
				db.transEnd();

				if (nprofiles > 0)
				{
					mDatabaseUpdated = true;
				}

				Hotspot.hotspotLog("HotspotService", "Successful database update (" + updateId + ") nprofiles=" + nprofiles);
			}
			// Closing here covers both branches; the early returns above close the database
			// themselves.
			db.dbClose();
		}

		// Scan again to pick up the networks we just got.
		mWm.startScan();
	}

	/**
	 * In milliseconds: the blacklist expiry check first runs after one minute, then every hour.
	 */
	static final int BLACKLIST_INITIAL_RUN_DELAY = 1 * 60 * 1000;
	static final int BLACKLIST_RUN_INTERVAL = 60 * 60 * 1000;

	/**
	 * Guards only the creation of the update thread; the database work itself is serialized on
	 * mDatabaseSyncObj.
	 */
	private static Object mProfileUpdateSyncObj = new Object();

	/**
	 * Proceeds when signup is complete or mHotspot is still null. The spawned thread takes the
	 * database lock and runs doProfileUpdate only if mHotspot is set by then. The method returns
	 * immediately.
	 */
	public static void startProfileUpdate()
	{
		if (mHotspot == null || mHotspot.hotspotSignupIsComplete())
		{
			synchronized (mProfileUpdateSyncObj)
			{
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{

						synchronized (mDatabaseSyncObj)
						{
							if (mHotspot != null)
								doProfileUpdate();
						}
					}
				});
				t.start();
			}
		}
	}

	private static boolean mInitialDbCorrupt = false;

	/**
	 * Sets the context, prepares the database, and quits if no device ID is available. Otherwise
	 * it builds Hotspot, decides between signup and login from the current Wi-Fi state, starts a
	 * scan and the blacklist timer, then loops. Each wake handles every raised flag, then checks
	 * for a software update URL.
	 */
	private void serviceThread()
	{
		boolean firstTime = true;

		mContext = getApplicationContext();

		if (!mInitialDbCorrupt)
			mInitialDbCorrupt = !doInitialDbSetup(false);

		mWm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		mLm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		String id = getTelephonyDeviceId();

		if (id != null)
		{
			Hotspot.hotspotLog("HotspotService", "Set device ID " + id);
			mHotspot = new Hotspot(id);
			mHotspot.hotspotSetDeviceId(id);

			// If we have wifi connectivity then attempt to connect to the
			// hotspot. If not then go through the signup procedure.

			WifiInfo inf = mWm.getConnectionInfo();
			// Wi-Fi counts as not connected when it is off or there is no BSSID, no COMPLETED
			// supplicant state or no IP address (0). That case takes the signup path. A usable,
			// non-blacklisted connection with auto-connect on flags a login instead.
			if (!mWm.isWifiEnabled() || inf.getBSSID() == null || inf.getSupplicantState() != SupplicantState.COMPLETED || inf.getIpAddress() == 0)
			{
				if (mWm.isWifiEnabled())
					postNotification("Wi-Fi is not connected", R.drawable.status_offline, NOTICE_ACTION_NOTHING);
				trySignup();
			}
			else if (!isCurrentConnectionBlacklisted(mContext) && mHotspot.mAutoConnectEnabled)
			{
				setHotspotLogin();
			}

			mWm.startScan();

			// The timer is static, so it is created once per process. addToBlacklist may already
			// have created it.
			if (mBlacklistTimer == null)
			{
				mBlacklistTimer = new Timer();

				mBlacklistTimer.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						runBlacklistTimer();
					}
				}, BLACKLIST_INITIAL_RUN_DELAY, BLACKLIST_RUN_INTERVAL);
			}

			while (true)
			{
				if (mServiceStopRequested)
					break;

				try
				{
					int processed = 0;

					if (!firstTime)
					{
						synchronized (mThreadWaitObj)
						{
							// Every flag is checked while holding the monitor, and the thread
							// waits only if all are clear. The first pass skips waiting and starts
							// a profile update instead.
							if (!mScanResultsAvail && !mDisconnectOccurred && !mDoHotspotLogin && !mCellDataConnected && !mLocationAvail && !mDoReapplyBlacklist && !mServiceStopRequested)
								mThreadWaitObj.wait();
						}
					}
					else
					{
						firstTime = false;
						startProfileUpdate();
					}

					if (mScanResultsAvail)
					{
						mScanResultsAvail = false;
						processed++;

						nextScanlistParseTime = timeNow() + 30000;

						// Only one scan-processing thread runs at a time. If the previous one is
						// still alive, this flag is consumed without a new pass.
						if (mScanResultsThread == null || !mScanResultsThread.isAlive())
						{
							mScanResultsThread = new Thread(new Runnable()
							{
								public void run()
								{
									doProcessScanResults();
								}
							});
							mScanResultsThread.start();
						}
					}

					if (mDisconnectOccurred)
					{
						// If a disconnect occurred then reset the login flag
						// so a login attempt
						// will occur if we can connect again.

						mDisconnectOccurred = false;
						Hotspot.mLoginInProgress = false;
						Hotspot.mLoginComplete = false;
						processed++;
					}

					// needToLogin is evaluated on every wake when no explicit login was requested.
					// It returns true at most once while triedLoginOnce stays set.
					if (mDoHotspotLogin || needToLogin())
					{
						mDoHotspotLogin = false;
						if (doHotspotLogin())
						{
							startProfileUpdate();
						}
						processed++;
					}

					if (mCellDataConnected)
					{
						mCellDataConnected = false;
						trySignup();
						processed++;
					}

					if (mLocationAvail)
					{
						mLocationAvail = false;
						Thread t = new Thread(new Runnable()
						{
							public void run()
							{
								processFix();
							}
						});
						t.start();
						processed++;
					}

					if (mDoReapplyBlacklist)
					{
						mDoReapplyBlacklist = false;
						reapplyBlacklist();
						processed++;
					}

					Hotspot.hotspotLog("HotspotService", "serviceThread: update URL " + mHotspot.hotspotGetSoftwareUpdateUrl());

					// Checked on every wake; while an update URL exists, the update notification
					// is posted again under the same ID.
					if (mHotspot.hotspotGetSoftwareUpdateUrl() != null)
						displayUpdateNotification(R.drawable.status_alert);
				}
				catch (Exception e)
				{
					Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
					break;
				}
			}

			return;
		}

		Hotspot.hotspotLog("HotspotService", "Failed to set device ID");
	}

	/**
	 * Once set, needToLogin returns false on every later call.
	 */
	static boolean triedLoginOnce = false;

	/**
	 * True only when the active network is Wi-Fi with a BSSID and a COMPLETED supplicant, login is
	 * not complete, no attempt was made yet, the network is not blacklisted and auto-connect is
	 * on. When auto-connect is off it posts a tap-to-login notification instead.
	 */
	private boolean needToLogin()
	{
		mWm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo inf = mWm.getConnectionInfo();

		boolean connected = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
			return false;

		NetworkInfo ninf = cm.getActiveNetworkInfo();
		if (ninf == null)
			return false;

		if (ninf.getType() == ConnectivityManager.TYPE_WIFI)
		{
			if (inf.getBSSID() != null && inf.getSupplicantState() == SupplicantState.COMPLETED)
				connected = true;
		}

		if (!connected || mHotspot.mLoginComplete || triedLoginOnce || isCurrentConnectionBlacklisted(mContext))
			return false;

		if (!mHotspot.mAutoConnectEnabled)
		{
			postNotification("Tap to login to hotspot network", R.drawable.status_offline, NOTICE_ACTION_LOGIN);
			return false;
		}

		triedLoginOnce = true;
		Hotspot.hotspotLog("HotspotService", "Need to login");

		return true;
	}

	/**
	 * Wall-clock milliseconds; every interval in this class is compared against this value.
	 */
	private static long timeNow()
	{
		return (System.currentTimeMillis() / 1);
	}

	/**
	 * Wraps serviceThread so mServiceStarted is cleared when the loop returns, whether by a stop
	 * request, an exception or a missing device ID.
	 */
	private void createServiceThread()
	{
		mServiceThread = new Thread()
		{
			public void run()
			{
				serviceThread();
				mServiceStarted = false;
			}
		};
	}

	private void runServiceThread()
	{
		mServiceThread.start();
	}

	/**
	 * notify wakes one waiter, which is the service thread, the only code here that waits on this
	 * monitor.
	 */
	public static void signalWaitObject()
	{
		synchronized (mThreadWaitObj)
		{
			mThreadWaitObj.notify();
		}
	}

	/**
	 * Needs mHotspot to exist. Clearing mLoginComplete makes the next login attempt run fresh.
	 */
	public static void setHotspotLogin()
	{
		mHotspot.mLoginComplete = false;
		mDoHotspotLogin = true;
	}

	/**
	 * Like the other setters below, this only raises a flag; signalWaitObject must follow for a
	 * sleeping service thread to notice it.
	 */
	public static void setReapplyBlacklist()
	{
		mDoReapplyBlacklist = true;
	}

	private static boolean mCellDataConnected = false;

	public static void setCellDataConnected()
	{
		mCellDataConnected = true;
	}

	public static void setDisconnectOccurred()
	{
		mDisconnectOccurred = true;
	}

	public static boolean getDisconnectOccurred()
	{
		return mDisconnectOccurred;
	}

	public static void setScanResultsAvail()
	{
		mScanResultsAvail = true;
	}

	/**
	 * Used here as the lock around blacklist database work; the entries themselves live in the
	 * HotspotBlacklist database.
	 */
	public static ArrayList mBlacklist = new ArrayList();
	private static Timer mBlacklistTimer = null;

	private static class BlacklistedHotspot
	{
		BlacklistedHotspot(String ssid)
		{
			this.ssid = ssid;
		}

		public String ssid;
		public long expiration = timeNow() + 60 * 60 * 1000; // 1h from now
	}

	public static void setFix(Location l)
	{
		Hotspot.hotspotLog("HotspotService", "set fix " + l);
		lastFix = l;
	}

	private static void setLocationAvail()
	{
		mLocationAvail = true;
	}

	/**
	 * Synchronized on the instance. It reports a fix no older than MAX_FIX_AGE together with the
	 * current scan list, at most once every 10000 ms. For example, a fix stamped 45000 ms ago
	 * passes, and one stamped 61000 ms ago is discarded.
	 */
	private synchronized void processFix()
	{
		// Report a recent fix together with the current scan list.

		Location l = lastFix;
		if (l == null)
			return;

		long age = timeNow() - l.getTime();

		if (age > MAX_FIX_AGE)
		{
			Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
			return;
		}
		else
			Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");

		lastFix = l;

		ArrayList<ScanResult> results = (ArrayList<ScanResult>) mWm.getScanResults();
		// The same reporting and accuracy conditions as doProcessScanResults apply before any scan
		// list is built.
		if (results == null || lastFix == null || !mHotspot.mReportLocationEnabled || !lastFix.hasAccuracy() || lastFix.getAccuracy() > mHotspot.nativeHotspotGetGpsMinAccuracy())
			return;

		String scanlist = "";

		for (int i = 0; i < results.size(); i++)
		{
			ScanResult r = results.get(i);
			boolean secure;

			boolean isLast = (i + 1) == results.size();

			String last = isLast ? "" : ":";

			if (r.capabilities.contains("WEP") || r.capabilities.contains("WPA"))
				secure = true;
			else
				secure = false;

			scanlist += r.SSID + "," + Hotspot.stripBssid(r.BSSID) + "," + r.level + "," + (secure ? "1" : "0") + last;
		}

		// A shorter limit than the five-minute limit in doProcessScanResults; both share
		// lastUpdateTime.
		if (lastUpdateTime == 0 || timeNow() > (lastUpdateTime + 10000))
		{
			String cur_ssid = null;
			String cur_bssid = null;

			WifiInfo inf = mWm.getConnectionInfo();
			if (inf != null)
			{
				cur_bssid = inf.getBSSID();
				cur_ssid = inf.getSSID();
				if (cur_bssid != null)
				{
					cur_bssid = Hotspot.stripBssid(cur_bssid);
					if (cur_bssid.equals("ffffffffffff") || cur_bssid.equals("000000000000"))
						cur_bssid = null;
				}
			}

			mHotspot.hotspotLocationUpdate(lastFix.getLatitude(), lastFix.getLongitude(), lastFix.getAltitude(), lastFix.getAccuracy(), scanlist, cur_ssid, cur_bssid);

			lastFix = null;
			lastUpdateTime = timeNow();
		}
	}

	public static void clearHotspotList()
	{
		mHotspotList.clear();
	}

	/**
	 * The last regular notification is kept so clearProgressNotification can restore it once
	 * progress ends.
	 */
	private static boolean mProgressNotificationActive = false;
	private static String mNotificationMsg = null;
	private static int mNotificationIcon = 0;
	private static int mNotificationAction = 0;

	/**
	 * Ends progress mode and shows the stored regular notification again.
	 */
	public synchronized static void clearProgressNotification()
	{
		mProgressNotificationActive = false;
		displayNotification(mNotificationMsg, mNotificationIcon, mNotificationAction);
	}

	/**
	 * While progress is active, postNotification only records its message and does not display it.
	 */
	public synchronized static void postProgressNotification(String msg, int icon, int action)
	{
		mProgressNotificationActive = true;
		displayNotification(msg, icon, action);
	}

	/**
	 * When false, only notifications with the offline icon are posted.
	 */
	static boolean mWifiEnabled = true;

	public synchronized static void postNotification(String msg, int icon, int action)
	{
		if (icon == R.drawable.status_offline || mWifiEnabled)
		{
			mNotificationMsg = msg;
			mNotificationIcon = icon;
			mNotificationAction = action;
			if (!mProgressNotificationActive)
				displayNotification(msg, icon, action);
		}
	}

	/**
	 * Does nothing until mContext and mHotspot exist, and cancels the notification when
	 * notifications are turned off in settings. Otherwise it replaces the single ongoing,
	 * non-clearable notification under NOTIFICATION_ID. Tapping it sends the broadcast chosen by
	 * the action.
	 */
	private static void displayNotification(String msg, int icon, int action)
	{
		if (mContext == null || mHotspot == null)
			return;

		if (!HotspotSettingsActivity.getNotificationsEnabled(mContext))
		{
			hideNotification(mContext);
		}
		else
		{
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null)
			{
				Notification n = new Notification();
				PendingIntent pi;
				n.icon = icon;
				n.when = System.currentTimeMillis();

				switch (action)
				{
					case NOTICE_ACTION_LOGIN:
					{
						// Posting a login notification sets the one-shot bypass, so the next
						// doHotspotLogin ignores the blacklist.
						mBypassBlacklist = true;
						Intent ni = new Intent("ixvirio.hotspot.HOTSPOT_DO_LOGIN");
						pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
						break;
					}

					case NOTICE_ACTION_LOGOUT:
					{
						Intent ni;
						if (!mHotspot.hotspotCanLogout())
							ni = new Intent("ixvirio.hotspot.HOTSPOT_DO_NOTHING");
						else
							ni = new Intent("ixvirio.hotspot.HOTSPOT_DO_LOGOUT");
						pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
						break;
					}

					// Unknown action values fall through to the do-nothing broadcast.
					default:
					case NOTICE_ACTION_NOTHING:
					{
						Intent ni = new Intent("ixvirio.hotspot.HOTSPOT_DO_NOTHING");
						pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
						break;
					}
				}

				n.setLatestEventInfo(mContext, "MetroPCS Easy WiFi", "" + msg, pi);
				n.flags |= Notification.FLAG_NO_CLEAR;
				n.flags |= Notification.FLAG_ONGOING_EVENT;
				nm.notify(NOTIFICATION_ID, n);
			}
		}
	}

	/**
	 * Uses its own ID and no ongoing flags, so it sits beside the status notification and can be
	 * dismissed.
	 */
	private static void displayUpdateNotification(int icon)
	{
		if (mContext == null || mHotspot == null)
			return;

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
		{
			Notification n = new Notification();
			PendingIntent pi;
			n.icon = icon;
			n.when = System.currentTimeMillis();

			Intent ni = new Intent("ixvirio.hotspot.HOTSPOT_DO_UPDATE");
			pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);

			n.setLatestEventInfo(mContext, "MetroPCS Easy WiFi", "Software Update Available", pi);
			nm.notify(UPDATE_NOTIFICATION_ID, n);
		}
	}

	/**
	 * Location reporting is enabled first, and the network enable is tried only if that succeeded.
	 * Each local flag is set as its step succeeds, so a later failure leaves reporting on.
	 */
	private boolean enableEasywifiForAccount()
	{
		if (mHotspot.hotspotReportLocationEnable())
		{
			mHotspot.mReportLocationEnabled = true;
			if (mHotspot.hotspotEasywifiNetworkEnable())
			{
				mHotspot.mEasywifiEnabled = true;
				return true;
			}
		}
		return false;
	}

	private boolean addDeviceToAccount()
	{
		boolean added;

		if (mHotspot.hotspotAccountAddDevice())
			added = true;
		else
			added = false;

		return added;
	}

	private boolean createNewAccount()
	{
		boolean created;

		created = mHotspot.hotspotAccountCreate(mEmailAddress, mPassword, true, true, true, true, true, true);

		return created;
	}

	/**
	 * Failures in account creation and device registration are only logged. The result depends on
	 * enabling the account. On success it marks signup complete, enables community messages, and
	 * stores the phone number that hasNumberChanged compares against.
	 */
	private boolean doAccountSetup()
	{
		if (!createNewAccount())
			Hotspot.hotspotLog("HotspotSignupActivity", "createNewAccount failure");
		if (!addDeviceToAccount())
			Hotspot.hotspotLog("HotspotSignupActivity", "addDeviceToAccount failure");

		if (enableEasywifiForAccount())
		{
			// The number stored after this line is what hasNumberChanged later compares the live
			// number against.
			mHotspot.hotspotSignupComplete();
			mHotspot.hotspotCommunityMessageEnable();
			mHotspot.mCommunityMessageEnabled = true;

			// Set the stored phone number now

			setStoredPhoneNumber(getPhoneNumber());
		}
		else
		{
			Hotspot.hotspotLog("HotspotSignupActivity", "Failed to enable easywifi network");
			return false;
		}

		return true;
	}

	/**
	 * Returns null when telephony is unavailable; the line number itself may also be null or
	 * empty.
	 */
	private String getPhoneNumber()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			return tm.getLine1Number();
		}
		return null;
	}

	private String getTelephonyDeviceId()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			return tm.getDeviceId();
		}
		return null;
	}

	private String getUsernameFromPhoneNumber(String pn)
	{
		return pn;
	}

	private String getPasswordFromPhoneNumber(String pn)
	{
		return md5(pn).substring(0, 8);
	}

	/**
	 * Lowercase hex MD5 of the string's bytes in the default charset, two characters per byte with
	 * zero padding: byte 0x0a becomes "0a", giving 32 characters. Returns null if hashing throws.
	 */
	public String md5(String s)
	{
		String hex = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] digest = md.digest();
			StringBuffer outstr = new StringBuffer();

			for (int i = 0; i < digest.length; i++)
			{
				String pad = Integer.toHexString(digest[i] & 0xFF);
				if (pad.length() == 1)
					pad = "0" + pad;
				outstr.append(pad);
			}

			hex = outstr.toString();
		}
		catch (Exception e)
		{
		}

		return hex;
	}

	/**
	 * Returns null until a number has been stored, and hasNumberChanged treats that as unchanged.
	 */
	public String getStoredPhoneNumber()
	{
		SharedPreferences prefs = mContext.getSharedPreferences("easywifi", MODE_PRIVATE);
		return prefs.getString("phonenumber", null);
	}

	public void setStoredPhoneNumber(String pn)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("easywifi", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putString("phonenumber", pn);
		prefedit.commit();
	}

	/**
	 * Ignores SSIDs missing from the profile database and entries already listed. It writes the
	 * entry, removes every saved configuration with that unquoted SSID, and starts the hourly
	 * expiry timer if none exists. The database lock is taken while the blacklist lock is held.
	 */
	public static void addToBlacklist(String ssid, String bssid)
	{
		synchronized (mBlacklist)
		{
			HotspotBlacklist bl = new HotspotBlacklist(mContext);
			Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid + " " + bssid);

			if (!isInProfileDb(ssid))
			{
				Hotspot.hotspotLog("HotspotService", "Not blacklisting unknown sssid " + ssid);
				return;
			}

			if (isInBlacklist(ssid, bssid))
				return;

			bl.dbOpen();
			bl.addBlacklistEntry(ssid, bssid);
			bl.dbClose();

			ArrayList<WifiConfiguration> nets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();
			if (nets != null)
			{
				for (int i = 0; i < nets.size(); i++)
				{
					WifiConfiguration cfg = nets.get(i);
					String cmpssid;

					if (cfg.SSID.substring(0, 1).equals("\""))
					{
						cmpssid = cfg.SSID.substring(1, cfg.SSID.length() - 1);
					}
					else
					{
						cmpssid = cfg.SSID;
					}

					if (cmpssid.equals(ssid))
					{
						// Disconnects before removing the network. Each removal schedules a
						// reconnect 1000 ms later so the device can pick another network.
						mWm.disconnect();
						mWm.removeNetwork(cfg.networkId);
						mWm.saveConfiguration();
						Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId + " " + cmpssid);

						Timer timer = new Timer();
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
								mWm.reconnect();
							}
						}, 1000);
					}
				}

				// Created here only when the configured-network list was available; the first run
				// comes after a full hour.
				if (mBlacklistTimer == null)
				{
					mBlacklistTimer = new Timer();

					mBlacklistTimer.scheduleAtFixedRate(new TimerTask()
					{
						@Override
						public void run()
						{
							runBlacklistTimer();
						}
					}, BLACKLIST_RUN_INTERVAL, BLACKLIST_RUN_INTERVAL);
				}
			}
		}
	}

	private static boolean mBypassBlacklist = false;

	/**
	 * Disables the saved configuration of every scanned network that is on the blacklist. It
	 * disconnects when that network is the one the device is connected to. A scan follows when any
	 * configuration changed.
	 */
	private void reapplyBlacklist()
	{
		String ssid = null;
		String bssid = null;
		boolean changedConfig = false;

		WifiInfo mWifiInfo = mWm.getConnectionInfo();
		if (mWifiInfo != null && mWifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
		{
			bssid = mWifiInfo.getBSSID();
			ssid = mWifiInfo.getSSID();
		}

		synchronized (mBlacklist)
		{
			ArrayList<ScanResult> scanlist = (ArrayList<ScanResult>) mWm.getScanResults();
			if (scanlist == null)
				return;

			for (int i = 0; i < scanlist.size(); i++)
			{
				ScanResult res = scanlist.get(i);
				String cmpssid;

				if (res.SSID.startsWith("\""))
					cmpssid = res.SSID.substring(1, res.SSID.length() - 1);
				else
					cmpssid = res.SSID;

				if (isInBlacklist(cmpssid, Hotspot.stripBssid(res.BSSID)))
				{
					Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + cmpssid);
					if (disableNetworkEntry(cmpssid))
						changedConfig = true;
					if (ssid != null && bssid != null)
					{
						// Compares the raw BSSID strings; the stripped form is used only for the
						// blacklist lookup.
						if (res.BSSID.equals(bssid) && ssid.equals(cmpssid))
						{
							Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
							mWm.disconnect();
						}
					}
				}
			}

			if (changedConfig)
				mWm.startScan();
		}
	}

	public static void deleteFromBlacklist(String ssid, String bssid)
	{
		synchronized (mBlacklist)
		{
			Hotspot.hotspotLog("HotspotService", "deleteFromBlacklist " + ssid + " " + bssid);
			HotspotBlacklist bl = new HotspotBlacklist(mContext);

			bl.dbOpen();
			bl.deleteBlacklistEntry(ssid, bssid);
			bl.dbClose();
		}
	}

	/**
	 * Uses a non-secure lookup and returns false when the database cannot be opened or the lookup
	 * throws.
	 */
	public static boolean isInProfileDb(String ssid)
	{
		synchronized (mDatabaseSyncObj)
		{
			boolean res = false;

			HotspotDB db = new HotspotDB(mContext);
			if (!db.dbOpen())
				return res;

			try
			{
				if (db.getProfile(ssid, false) != null)
					res = true;
			}
			catch (Exception e)
			{
				Hotspot.hotspotLog("HotspotService", "isInProfileDb " + e);
			}

			db.dbClose();

			return res;
		}
	}

	/**
	 * Each call opens the blacklist database, queries it and closes it again while holding the
	 * mBlacklist lock.
	 */
	public static boolean isInBlacklist(String ssid)
	{
		synchronized (mBlacklist)
		{
			HotspotBlacklist bl = new HotspotBlacklist(mContext);
			bl.dbOpen();
			boolean res = bl.isBlacklisted(ssid);
			bl.dbClose();
			return res;
		}
	}

	public static boolean isInBlacklist(String ssid, String bssid)
	{
		synchronized (mBlacklist)
		{
			HotspotBlacklist bl = new HotspotBlacklist(mContext);
			bl.dbOpen();
			boolean res = bl.isBlacklisted(ssid, bssid);
			bl.dbClose();
			return res;
		}
	}

	/**
	 * Runs on the timer thread. For each expired entry it deletes the entry and re-enables and
	 * saves every configured network with that SSID.
	 */
	private static void runBlacklistTimer()
	{
		synchronized (mBlacklist)
		{
			HotspotBlacklist bl = new HotspotBlacklist(mContext);
			bl.dbOpen();
			ArrayList<HashMap> expired = bl.getExpiredEntries();
			if (expired == null)
			{
				bl.dbClose();
				return;
			}

			for (int i = 0; i < expired.size(); i++)
			{
				HashMap h = expired.get(i);

				bl.deleteBlacklistEntry((String) h.get("ssid"), (String) h.get("bssid"));

				ArrayList<WifiConfiguration> nets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();
				if (nets == null)
					continue;

				for (int n = 0; n < nets.size(); n++)
				{
					WifiConfiguration cfg = nets.get(n);
					String cmpssid;

					if (cfg.SSID.substring(0, 1).equals("\""))
						cmpssid = cfg.SSID.substring(1, cfg.SSID.length() - 1);
					else
						cmpssid = cfg.SSID;

					if (cmpssid.equals(h.get("ssid")))
					{
						mWm.enableNetwork(cfg.networkId, false);
						mWm.saveConfiguration();
					}
				}
			}

			bl.dbClose();
		}
	}

	/**
	 * Clears the blacklist table, then enables every disabled saved network, including ones
	 * disabled for other reasons.
	 */
	public static boolean clearBlacklist(Context c)
	{
		boolean res;

		synchronized (mBlacklist)
		{
			Hotspot.hotspotLog("HotspotService", "clearBlacklist");
			HotspotBlacklist bl = new HotspotBlacklist(c);
			bl.dbOpen();
			res = bl.clearBlacklist();
			bl.dbClose();
		}
		enableAllNetworkEntries(c);

		return res;
	}

	public static void hideNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(NOTIFICATION_ID);
	}

	public static void hideUpdateNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(UPDATE_NOTIFICATION_ID);
	}

	/**
	 * Returns false unless the device is in the COMPLETED state with a known SSID and BSSID. It
	 * uses the caller's context rather than mContext and ignores the one-shot login bypass.
	 */
	public static boolean isCurrentConnectionBlacklisted(Context context)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm == null)
			return false;

		WifiInfo wifiInfo = wm.getConnectionInfo();
		if (wifiInfo == null)
			return false;

		if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
			return false;

		String bssid = wifiInfo.getBSSID();
		String ssid = wifiInfo.getSSID();

		if (ssid == null || bssid == null)
			return false;

		String stripped_bssid = Hotspot.stripBssid(bssid);

		boolean res = false;

		synchronized (mBlacklist)
		{
			HotspotBlacklist bl = new HotspotBlacklist(context);
			bl.dbOpen();
			res = bl.isBlacklisted(ssid, stripped_bssid);
			bl.dbClose();
		}

		return res;
	}
}
