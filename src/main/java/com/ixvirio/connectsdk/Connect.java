package com.ixvirio.connectsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The primary point of entry and control for the Connect SDK.  Clients are free to use this class as necessary in their
 * own implementations.
 */
public class Connect {

  /**
   * Transitions nest while holding this lock: startingBackgroundJobFlows calls running, which
   * calls onWiFi or onCellular, all on the same thread. This works only because a ReentrantLock
   * lets its holder acquire it again; a non-reentrant lock would deadlock that chain.
   */
  private static final Lock sTransitionLock = new ReentrantLock();
  /**
   * This one instance is shared by all callers. Only getPolicy replaces it, either on first use or
   * on a forced call.
   */
  private static volatile Policy mPolicy;
  private static final Object mPolicyLock = new Object();


  private static final String TAG = "Connect";

  // The Connect SDK can broadcast wifi events.  The payload will be a bundle with these parameters:
  public static final String EXTRA_SSID = "ssid";
  public static final String EXTRA_DURATION = "duration"; // Long
  public static final String EXTRA_START_TS = "startTs"; // Long
  public static final String EXTRA_LAST_UPDATE_TS = "lastUpdateTs"; // Long
  public static final String EXTRA_SECURE = "secure"; // Boolean
  public static final String EXTRA_DATA = "data"; // Long, total bytes transmitted during session
  static final String ACTION_WIFI_EVENT = "com.ixvirio.connectsdk.ACTION_WIFI_EVENT";

  public static final String WIFI_SESSION_STATUS = "com.ixvirio.connectsdk.WifiSessionStatus";
  static final String EULA_NOTICE_CLEARED = "com.ixvirio.connectsdk.EULA_NOTICE_CLEARED";

  /**
   * Call this when the sdk first starts, typically from the onCreate() method of your Application subclass.
   *
   * @param context
   */
  public static void wakeServices(Context context) {

    Context appContext = context.getApplicationContext();
    Logger.init(appContext);

    // Unconditionally import any legacy identifiers to the integrator prefs.
    if (Bootstrap.importIdentifiers(appContext) != Bootstrap.SAVE_IDENTIFIERS_NO_ACTION) {
      // A nonzero result means legacy identifiers were imported. Only in that case is the service
      // marked started; otherwise the started flag keeps its previous value, so waking alone never
      // sets it.
      Log.d(TAG, "wakeServices - imported device identifiers.  Consider this as an implicit service start.");
      // Not technically a service start, but importing identifiers is treated the same as a startService() call.
      setIdentifiersHint(context, true);
      setServiceStarted(context, true);
    } else {
      Log.d(TAG, "wakeServices");
    }

    // Re-wake overdrive services if the current state allows it.
    safeStartOverdrive(context);
    // Also make sure we are scheduled for maintenance
    ConnectService.schedulePrimeJob(context);
  }

  /**
   * When the integrator wishes to operate the SDK without an advertising id or natural identifiers, they may use
   * random identifiers.
   *
   * @param context
   */
  public static void startServicesWithRandomId(Context context, boolean provisioningActive) {

    Context appContext = context.getApplicationContext();
    Logger.init(appContext);

    if (Bootstrap.useRandomIdentifiers(appContext, provisioningActive) != Bootstrap.SAVE_IDENTIFIERS_NO_ACTION) {
      Log.d(TAG, "startServicesWithRandomId - with changed params");
      // Changing identifiers is the same as calling startServices.
      setIdentifiersHint(context, true);
    } else {
      Log.d(TAG, "startServicesWithRandomId");
    }

    // Unlike wakeServices, this marks services started whether or not the identifiers changed.
    setServiceStarted(context, true);
    // Overdrive starts only if the persisted state is already ONWIFI or ONCELLULAR.
    safeStartOverdrive(context);
    ConnectService.schedulePrimeJob(context);
  }

  /**
   * Start Connect SDK services.  Identifiers are saved to preferences if they’ve changed.
   * @param advertId, the advertising identifier provisioned by Google.
   * @param optOut, specifies whether the user has opted out of being tracked by google
   *      for personalized ads.
   */
  public static void startServicesWithAdvertId(Context context, String advertId, boolean optOut) {

    Context appContext = context.getApplicationContext();
    Logger.init(appContext);

    if (Bootstrap.saveIdentifiers(appContext, advertId, optOut) != Bootstrap.SAVE_IDENTIFIERS_NO_ACTION) {
      Log.d(TAG, "startServices - with changed params");
      setIdentifiersHint(context, true);
    } else {
      Log.d(TAG, "startServices - with unchanged params");
    }

    setServiceStarted(context, true);
    safeStartOverdrive(context);
    ConnectService.schedulePrimeJob(context);
  }

  /**
   * Start Connect SDK services, providing the android id
   */
  public static void startServicesWithAndroidId(Context context, String androidId) {

    Context appContext = context.getApplicationContext();
    Logger.init(appContext);

    if (Bootstrap.saveIdentifiers(appContext, androidId) != Bootstrap.SAVE_IDENTIFIERS_NO_ACTION) {
      Log.d(TAG, "startServices - with changed params");
      setIdentifiersHint(context, true);
    } else {
      Log.d(TAG, "startServices - with unchanged params");
    }

    setServiceStarted(context, true);
    safeStartOverdrive(context);
    ConnectService.schedulePrimeJob(context);
  }

  /**
   * Start Connect SDK services, providing the device id from the phone.
   */
  public static void startServicesWithPhoneId(Context context, String imei, String meid, String imsi, String iccid,
                                              String serial, String mdn) {

    Context appContext = context.getApplicationContext();
    Logger.init(appContext);

    if (Bootstrap.saveIdentifiers(appContext, imei, meid, imsi, iccid, serial, mdn) != Bootstrap.SAVE_IDENTIFIERS_NO_ACTION) {
      Log.d(TAG, "startServices - with changed params");
      setIdentifiersHint(context, true);
    } else {
      Log.d(TAG, "startServices - with unchanged params");
    }

    setServiceStarted(context, true);
    safeStartOverdrive(context);
    ConnectService.schedulePrimeJob(context);
  }

  /**
   * Stop Connect SDK services.
   */
  public static void stopServices(Context context) {

    Logger.init(context.getApplicationContext());

    Log.d(TAG, "stopServices");
    // The started flag is cleared first, and overdrive stops immediately. The remaining teardown
    // is left to a scheduled job.
    setServiceStarted(context, false);
    Overdrive.stop(context);
    ConnectService.scheduleStopServiceJob(context);
  }

  /**
   * Obtain a unique id for the SDK installation.
   */
  public static String getUuid(Context context) {

    context = context.getApplicationContext();
    Logger.init(context);

    return Bootstrap.getUuid(context);
  }

  /**
   * Retrieve Hotspot core SDK version.  This is the underlying SDK; its version number does *not* indicate the version
   * of the integrator-facing Connect SDK.
   */
  public static String getVersion() {
    return Hotspot.hotspotVersion();
  }

  /**
   * Indicates whether the end user has accepted the EULA.
   */
  public static boolean isEulaAccepted(Context context) {
    context = context.getApplicationContext();
    Logger.init(context);

    // Only a stored EULA state of 1 counts as accepted; any other value reads as not accepted.
    return Bootstrap.getEulaState(context) == Bootstrap.EULA_STATE_ACCEPTED;
  }

  /**
   * Call to mark the EULA accepted by the end user.
   */
  public static void acceptEula(Context context) {

    context = context.getApplicationContext();
    Logger.init(context);

    Log.d(TAG, "acceptEula");
    Bootstrap.acceptEula(context);
    ConnectService.eulaEngaged(context);
  }

  /**
   * Call to signal that the end user declined the EULA, meaning that they do *not* agree to the EULA terms.
   */
  public static void declineEula(Context context) {

    context = context.getApplicationContext();
    Logger.init(context);

    Log.d(TAG, "declineEula");
    Bootstrap.declineEula(context);
    ConnectService.eulaEngaged(context);
  }

  /**
   * After posting a notification through the displayTerms call, the integrator may call this method to signal that the
   * end-user has accepted terms.
   * @param context
   * @param bundle - the original bundle from the displayTerms call.
   * @param clear - if true, the hotspot engine will remove the captive portal condition and the user will be able to use data.
   * @return always true.
   */
  public static boolean acceptTerms(Context context, Bundle bundle, boolean clear) {
    Context appContext = context.getApplicationContext();

    Logger.init(appContext);
    Log.d(TAG, "acceptTerms");

    // The notification is hidden before the job is scheduled, whatever the value of clear. An
    // Activity context is passed to the job as given; any other context is replaced by the
    // application context.
    NotificationManager.getInstance().hideTCNotification(appContext);
    // Terms are handled in a scheduled background job.
    if (context instanceof Activity) {
      ConnectService.scheduleHandleTermsJob(context, bundle, clear);
    } else {
      ConnectService.scheduleHandleTermsJob(appContext, bundle, clear);
    }
    return true;
  }

  /**
   * Display a notification to the end user offering them terms and conditions.
   *
   * @param context
   * @param state - the bundle describing the hotspot, including its hex encoded ssid.
   * @return always true.
   */
  public static boolean displayTerms(Context context, Bundle state) {

    Logger.init(context.getApplicationContext());
    Log.d(TAG, "displayTerms");

    // The SSID arrives hex encoded and is decoded only for display. The bundle itself is passed on
    // as given.
    String ssid = CoreUtils.unhexString(state.getString("ssid"));
    String message = context.getString(R.string.ds_hotspot_tc_notification);
    NotificationManager.getInstance().displayTCNotification(context, message, ssid, R.drawable.ds_status_alert, state);
    return true;
  }

  /**
   * Determines if the carrier is allowed to collect data.  If no carrier codes are configured, this method always
   * returns true.
   *  @return true if the device is allowed to collect data based on wireless carrier.
   */
  public static boolean isCarrierAllowed(Context context) {

    context = context.getApplicationContext();
    Logger.init(context);

    return isCarrierAllowed(context, getPolicy(context));
  }

  /**
   * Enable or disable connectivity (i.e. EasyWiFi) for sessions after the invocation of the method until a different
   * value is specified here.
   */
  public static void setAutoConnectEnabled(Context context, boolean value) {

    context = context.getApplicationContext();
    Logger.init(context);

    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
    prefs.put(AUTO_CONNECT, value);
  }

  /**
   * Indicates whether connectivity (i.e. EasyWiFi) is enabled for sessions.
   */
  public static boolean getAutoConnectEnabled(Context context) {

    Context appContext = context.getApplicationContext();
    Logger.init(appContext);

    PrefsHelper prefs = new PrefsHelper(appContext, PREFERENCES);
    // The first read migrates the legacy value, or the resource default if there is none, into
    // PREFERENCES. Later reads use only the stored value.
    if (prefs.contains(AUTO_CONNECT)) {
      return prefs.get(AUTO_CONNECT, true);
    } else {
      // Migrate value of auto-connect over to the new settings section.
      Boolean autoConnect = LegacySettings.getAutoConnectEnabled(context);
      if (autoConnect == null) {
        autoConnect = appContext.getResources().getBoolean(R.bool.ds_auto_connect_default);
      }
      prefs.put(AUTO_CONNECT, autoConnect);
      return autoConnect;
    }
  }

  /**
   * Obtain the Hotspot Connectivity Engine's connectivity preference.  Value is in the range {@code [0,1]}.
   *
   * @see #setConnectivityPreference(android.content.Context, double)
   */
  public static double getConnectivityPreference(Context context) {

    context = context.getApplicationContext();
    Logger.init(context);

    return IntelligentNetworkManager.connectivityPreference(context, getPolicy(context));
  }

  /**
   * Set the Hotspot Connectivity Engine's connectivity preference.  Value must be in the range [0,1].  The value should
   * NOT be set based on in-app user interaction.
   */
  public static void setConnectivityPreference(Context context, double value) {

    context = context.getApplicationContext();
    Logger.init(context);

    IntelligentNetworkManager.setConnectivityPreference(context, value);
  }

  /**
   * Obtain the current Hotspot Connectivity Engine policy.  The end user has no direct knowledge of the policy;
   * this method is intended for integrator's to obtain knowledge of Connect SDK behavior.
   */
  public static Policy getPolicy(Context context) {
    return getPolicy(context, false);
  }

  /**
   * Queries the network subsystem for an indication of whether the active radio is on LTE.
   *
   * @return a boolean indicating if the current session is reported by the network subsystem to be on LTE.
   */
  public static boolean isLte(Context context) {
    return Util.isLte(context);
  }

  /**
   * Passive Mode represents a mode where the SDK does not attempt to acquire the Wi-Fi radio or engage in high power
   * activity.
   *
   * @return true if the SDK is in Passive Mode.
   */
  public static boolean getPassiveMode(Context context) {
    return getPassiveMode(context, getPolicy(context));
  }

  public static boolean getNotificationsEnabled(Context context) {
    return NotificationManager.getInstance().notificationsEnabled(context, getPolicy(context));
  }

  public static void setNotificationsEnabled(Context context, boolean value) {
    NotificationManager.getInstance().setNotificationsEnabled(context, getPolicy(context), value);
  }


  /**
   * Radio Access Control provides the capability for the device to intelligently turn off and on its
   * radios based on signaling from the hotspot engine.
   *
   * @return true if the Connect SDK is allowed to turn of the wifi radio.
   */
  public static boolean isRadioControlEnabled(Context context) {
    return IntelligentNetworkManager.isRadioControlEnabled(context, getPolicy(context));
  }

  /**
   * Enable or disable radio access control for sessions after the invocation of the method until a different
   * value is specified here.
   * @param context
   */
  public static void setRadioControlEnabled(Context context, boolean value) {
    IntelligentNetworkManager.setRadioControlEnabled(context, getPolicy(context), value);
  }

  /**
   * Is the connectivity provider disabled in the policy?
   */
  public static boolean getCvnDisabled(Context context) {
    return getCvnDisabled(context, getPolicy(context));
  }

  public static void setCvnDisabled(Context context, boolean disabled) {
    setCvnDisabled(context, getPolicy(context), disabled);
  }

  /**
   * @param context
   * @return true if location reports are enabled.
   */
  public static boolean getLocationReportsEnabled(Context context) {
    return LocationService.getReportsEnabled(context);
  }

  public static void setLocationReportsEnabled(Context context, boolean value) {
    LocationService.setReportsEnabled(context, value);
  }

  /**
   * Returns a general flag indicating whether messages are gloabl enabled or disabled.
   *
   * @return true if venue messages are enabled.
   */
  public static boolean getVenueMessageEnabled(Context context) {
    return VenueMessage.featureEnabled(context, getPolicy(context));
  }

  public static void setVenueMessageEnabled(Context context, boolean value) {
    VenueMessage.setFeatureEnabled(context, getPolicy(context), value);
  }

  public static String getVenueMessageSound(Context context) {
    return VenueMessage.getMessageSound(context, getPolicy(context));
  }

  public static void setVenueMessegeSound(Context context, String soundFile) {
    VenueMessage.setMessageSound(context, getPolicy(context), soundFile);
  }

  /**
   * @return an approximate value of the current Wifi link quality.
   */
  public static double getCurrentWifiQos(Context context) {
    return new QoE().getCurrentWifiQos(context);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Package private and internal methods
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Called on boot to clear fields in prefs that assume persistence.
   */
  static void cleanseStateOnBoot(Context context) {

    // The notification displayed flag must not survive a reboot.
    ConnectService.setEulaNotificationDisplayedSinceStart(context, false);
  }

  /**
   * Retrieve the state that indicates whether the Connect SDK (wake, start) methods
   * were invoked with enough information to do full bootstrap.
   */
  static boolean getIdentifiersHint(Context context) {
    // This defaults to false when never set.
    return new PrefsHelper(context, PREFERENCES, true).get(IDENTIFIERS_HINT, false);
  }

  /**
   * Set the hint for whether identifiers may be available for full bootstrap.  This method is called when the
   * integrator has passed identifiers to start/wakeServices.
   */
  static void setIdentifiersHint(Context context, boolean value) {
    new PrefsHelper(context, PREFERENCES).put(IDENTIFIERS_HINT, value);
  }

  /**
   * One-stop shopping for state.  Use the returned state carefully, there is no guarantee that the state hasn't
   * immediately changed.
   */
  static State getCurrentState(Context context) {
    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
    String stateName = prefs.get(CURRENT_STATE, State.UNKNOWN.name());
    // A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored name that
    // matches no constant, so renaming or removing a State constant breaks reading a state that is
    // already persisted.
    return State.valueOf(stateName);
  }

  /**
   * This returns 0 if no state has ever been written.
   */
  static long getCurrentStateTs(Context context) {
    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
    return prefs.get(CURRENT_STATE_TS, 0L);
  }

  private static void setCurrentState(Context context, State state) {
    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
    prefs.put(CURRENT_STATE, state.name(), false);
    // State and timestamp are written together, so CURRENT_STATE_TS holds the wall-clock
    // milliseconds at which the current state was entered.
    prefs.put(CURRENT_STATE_TS, System.currentTimeMillis(), true);
  }

  /**
   * Queries Android to find out if the device has cell data or wifi and sets the dns servers in the SDK
   * accordingly.
   */
  static void setDnsServers(Context context) {

    Core.Handle handle = Core.createHandle(context);
    // Without a core handle, no DNS servers are set. The reference is always released, even if
    // setting the servers throws.
    if (handle == null) return;
    try {
      setDnsServers(context, handle);
    } finally {
      handle.removeRef();
    }
  }

  static void setDnsServers(Context context, Core.Handle handle) {

    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Below Lollipop this method does nothing.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      Network activeNetwork = null;
      NetworkInfo activeInfo = null;
      LinkProperties linkProperties;
      boolean bound = false;
      // A network bound to this process takes precedence over the system's active network. The
      // bound flag only affects the log line.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        activeNetwork = connectivityManager.getBoundNetworkForProcess();
        if (activeNetwork != null) {
          bound = true;
          activeInfo = connectivityManager.getNetworkInfo(activeNetwork);
        } else {
          activeNetwork = connectivityManager.getActiveNetwork();
          activeInfo = connectivityManager.getActiveNetworkInfo();
        }
      } else {
        // This is the Lollipop counterpart of getBoundNetworkForProcess.
        activeNetwork = ConnectivityManager.getProcessDefaultNetwork();
        if (activeNetwork != null) {
          bound = true;
          activeInfo = connectivityManager.getNetworkInfo(activeNetwork);
        } else {
          // LOLLIPOP
          // it looks like we do not have a default network ...
          activeInfo = connectivityManager.getActiveNetworkInfo();
          if (activeInfo != null) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            // The loop has no break. When several networks match the active type, are connected
            // and have internet capability, the last one in the list wins.
            for (Network network : allNetworks) {
              NetworkInfo ni = connectivityManager.getNetworkInfo(network);
              NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
              if (ni != null && networkCapabilities != null) {
                if (activeInfo.getType() == ni.getType() && ni.isConnected() && networkCapabilities
                    .hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                  activeNetwork = network;
                }
              }
            }
          }
        }
      }
      if (activeNetwork != null) {
        linkProperties = connectivityManager.getLinkProperties(activeNetwork);
        if (linkProperties == null) {
          Log.w(TAG, "setDnsServers - no link properties for network " + activeNetwork.toString());
          return;
        }
        List<InetAddress> dnsServers = linkProperties.getDnsServers();
        Log.i(
            TAG, "setDnsServers - " + (bound ? "bound" : "active") + " network = " + activeNetwork.toString() +
                ", link props = " + linkProperties.toString() + ", network info =  " +
                (activeInfo == null ? "null" :activeInfo.toString())+", setting dns servers to " + dnsServers
                .toString());
        handle.get().hotspotSetDnsServers(dnsServers);
      } else {
        Log.w(TAG, "setDnsServers - no active network found.");
      }
    }
  }


  /**
   * @return true if application has location permission granted to is need for wifi scanning.
   */
  static boolean haveLocationPermission(Context context) {

    // Any exception from the permission check is reported as not granted.
    try {
      int permission;
      permission = ContextCompat.checkSelfPermission(context,
          android.Manifest.permission.ACCESS_FINE_LOCATION);

      return permission == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) {
      // If the permission check fails, report that we don't have the permission.
      return false;
    }
  }

  /**
   * @return true if application has location permission granted to is need for wifi scanning.
   */
  static boolean haveScanPermission(Context context) {
    return haveLocationPermission(context);
  }

  /**
   * Populates the mPolicy attribute if it's not already populated.
   * Thread safe.  Named differently from %new Policy(context) to differentiate the intent.
   */
  static Policy getPolicy(Context context, boolean forceCreate) {
    // The unlocked check lets the common cached case skip the lock. The check repeated inside the
    // lock keeps two threads from both building a Policy. forceCreate bypasses both checks, so a
    // forced call always replaces the cached instance.
    if (mPolicy == null || forceCreate) {
      synchronized (mPolicyLock) {
        if (mPolicy == null || forceCreate) {
          mPolicy = new Policy(context);
        }
      }
    }
    return mPolicy;
  }

  /**
   * Determine if passive mode should be engaged by the system.  A policy "passive" value above zero enables
   * passive mode, zero or below disables it, and if no value is set the app default is used.
   */
  static boolean checkPassiveMode(Context context, Policy policy) {

    try {
      int passiveFlag = policy.getValueInteger(context, "passive", -1);

      // If no policy value is set, then resort to the app defaults.
      boolean packagePassiveMode = context.getResources().getBoolean(R.bool.ds_passive_mode_default);
      // -1 is the "unset" sentinel, so a policy that explicitly holds -1 behaves as if it had no
      // value. For example, passive=3 gives true, 0 or -5 give false, and an absent value gives
      // the resource default.
      boolean explicitPassiveMode = passiveFlag == -1 ? packagePassiveMode : passiveFlag > 0;

      return explicitPassiveMode;

    } catch (Exception e) {
      // On an error, we must assume the system is in passive mode because it is the safest state.
      Log.e(TAG, "checkPassiveMode - Error.  Assume it is on.", e);
      return true;
    }
  }

  /**
   * Use this method to obtain the cases where auto-connect is enabled.  In auto-connect, the connectivity
   * provider will connect automatically to paid hotspots.
   */
  static boolean evaluateAutoConnectEnabled(Context context, Policy policy) {

    // An unset auto-connect preference counts as enabled here.
    PrefsHelper prefs = new PrefsHelper(context, Connect.PREFERENCES, true);
    boolean autoConnect = prefs.get(Connect.AUTO_CONNECT, true);

    // Both policy flags default to true. By default, auto-connect therefore needs neither location
    // permission nor user-allowed messages.
    boolean withoutNotifications = policy.getValueBoolean(context, "autoconnect-without-notifications", true);
    boolean withoutLocation = policy.getValueBoolean(context, "autoconnect-without-location", true);

    // 1. The user hasn't turned off auto-connect via the setAutoConnectEnabled call.
    return autoConnect &&
                     // 2. Make sure we have permission to scan by checking location permission.  And if auto connect
                     // *without* location is disallowed, make sure the user has enabled location for the system before
                     // allowing auto-connect.
                     (haveLocationPermission(context) || withoutLocation) &&
                     // 3. Also, to enable auto-connect without notifications, make sure the user has enabled notifications
                     // *before* allowing auto-connect.
                     (VenueMessage.messagesAllowedByUser(context, policy) || withoutNotifications);
  }

  /**
   * Convenience calls for getting and setting the serviceStarted state.
   * @return True if service have been started with one of the start or wake methods.  Service remain in a started
   * state until the stopServices method is called.
   */
  static boolean isServiceStarted(Context context) {

    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
    // This defaults to false, so services count as stopped until a start method or an identifier
    // import sets it.
    return prefs.get(SERVICE_STARTED, false);
  }

  private static void setServiceStarted(Context context, boolean value) {
    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
    prefs.put(SERVICE_STARTED, value);
  }

  ////////////////////////////
  // Passive mode methods
  ////////////////////////////

  /**
   * Obtain the persisted value of passive mode.  This represents the state that the SDK is
   * operating in currently.
   */
  static boolean getPassiveMode(Context context, Policy fromPolicy) {

    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
    // The persisted value wins over the policy. The first read seeds it from the policy, but
    // setPassiveMode writes nothing without a core handle. Until a handle exists, every call
    // therefore recomputes the value from the policy.
    if (prefs.contains(PASSIVE_MODE)) {
      return prefs.get(PASSIVE_MODE, false);
    } else {
      Log.w(TAG, "getPassiveMode - populating passive mode.");
      boolean value = checkPassiveMode(context, fromPolicy);
      setPassiveMode(context, value);
      return value;
    }
  }

  /**
   * Persist the value for passive mode.  This method does not trigger any state transitions it
   * only persists the value.
   */
  static void setPassiveMode(Context context, boolean value) {

    Core.Handle handle = Core.createHandle(context);

    // If we can't set the value in the core (i.e. no handle) then we must not set prefs either.
    // Otherwise we will go out of sync.
    if (handle != null) {
      try {
        handle.get().hotspotSetPassiveMode(value);
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(PASSIVE_MODE, value);
      } catch (Exception e) {
        Log.e(TAG, "setPassiveMode - error.  Leaving last value.", e);
      } finally {
        handle.removeRef();
      }

    } else {
      Log.w(TAG, "setPassiveMode - no core handle, don't update the value");
    }
  }

  ////////////////////////////
  // CVN methods
  ////////////////////////////

  static boolean getCvnDisabled(Context context, Policy policy) {
    return policy.getValueBoolean(context, "cvn-disabled", false);
  }

  static void setCvnDisabled(Context context, Policy policy, boolean disabled) {

    try {
      // The policy value is written before the hotspot calls, so getCvnDisabled reflects it even
      // if a call below throws. Such errors are only logged.
      policy.setValueBoolean(context, "cvn-disabled", disabled);

      int ewfnCpid = policy.getValueInteger(context, "ewfn-cpid", -1);
      if (disabled) {
        Hotspot.hotspotEasywifiNetworkDisable(context);
      } else {
        Core.Handle handle = Core.createHandle(context);
        // The handle reference is released in finally, even if enabling throws.
        if (handle != null) {
          try {
            handle.get().hotspotEasywifiNetworkEnable(ewfnCpid, false);
          } finally {
            handle.removeRef();
          }
        } else {
          // Without a core handle, use this handle free way of marking ewfn as enabled.
          Hotspot.hotspotEasywifiNetworkEnableLocally(context);
        }
      }

    } catch (Exception e) {
      Log.e(TAG, "setCvnDisabled - error", e);
    }
  }

  ////////////////////////////
  // Opt-In methods
  ////////////////////////////

  static boolean getOptInEnabled(Context context) {
    return context.getResources().getBoolean(R.bool.ds_optin_enabled);
  }

  // Policy overrideable default attribute value
  private static boolean getOptInAdsEnabledDefault(Context context, Policy policy) {

    return policy.getValueBoolean(context, "ads-enabled-default",
        context.getResources().getBoolean(R.bool.ds_optin_ads_enabled_default));
  }

  private static void setOptInAdsEnabled(Context context, boolean value) {
    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
    prefs.put(ADS_ENABLED, value);
  }

  static boolean getOptInAdsEnabled(Context context, Policy policy) {

    // When the opt-in feature is off, ads are always reported enabled, whatever choice is stored.
    // Otherwise a stored choice beats the policy default, which in turn beats the resource
    // default.
    if (!getOptInEnabled(context)) return true;

    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);

    if (prefs.contains(ADS_ENABLED)) {
      return prefs.get(ADS_ENABLED, true);
    }
    else {
      return getOptInAdsEnabledDefault(context, policy);
    }
  }

  // Policy overrideable default attribute value
  private static boolean getOptInConnectivityEnabledDefault(Context context, Policy policy) {

    return policy.getValueBoolean(context, "connectivity-enabled-default",
        context.getResources().getBoolean(R.bool.ds_optin_connectivity_enabled_default));
  }

  private static void setOptInConnectivityEnabled(Context context, boolean value) {
    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
    prefs.put(CONNECTIVITY_ENABLED, value);
  }

  static boolean getOptInConnectivityEnabled(Context context, Policy policy) {

    // The same precedence as for ads applies: feature off means enabled; otherwise stored choice,
    // then policy default, then resource default.
    if (!getOptInEnabled(context)) return true;

    PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);

    if (prefs.contains(CONNECTIVITY_ENABLED)) {
      return prefs.get(CONNECTIVITY_ENABLED, true);
    }
    else {
      return getOptInConnectivityEnabledDefault(context, policy);
    }
  }

  ////////////////////////////
  // Carrier check methods
  ////////////////////////////

  /**
   * Get the set of carrier codes that are allowed to collect data on this device.
   */
  static Set<String> getConfiguredCarrierCodes(Context context, Policy policy) {

    Set<String> codes = new HashSet<String>();
    // Use Policy value if found, or fallback to the res string value.
    String value = policy.getValueString(context, "sim-lock-carrier-codes", null);
    // The resource is used only when the policy has no value at all. A policy value that is
    // present but blank yields an empty set, and an empty set allows every carrier.
    if (value == null) {
      value = context.getResources().getString(R.string.connect_carrier_codes);
    }
    if (value != null) {
      value = value.trim();
      if (!value.isEmpty()) {
        Log.d(TAG, "getConfiguredCarrierCodes - found " + value);
        // Items are trimmed, so " A , B " gives {"A", "B"}.
        for (String code : value.split(",")) {
          codes.add(code.trim());
        }
      }
    }
    return codes;
  }

  static Set<String> getConfiguredNetworkNames(Context context) {

    Set<String> names = new HashSet<String>();
    String simNetworks = context.getResources().getString(R.string.connect_network_names);
    if (simNetworks != null) {
      simNetworks = simNetworks.trim();
      if (!simNetworks.isEmpty()) {
        Log.d(TAG, "getConfiguredNetworkNames - found " + simNetworks);
        for (String name : simNetworks.split(",")) {
          names.add(name.trim());
        }
      }
    }
    return names;
  }

  /**
   * Validate the current carrier code and network names against what's valid in this policy.
   */
  static boolean isCarrierAllowed(Context context, Policy policy) {

    Set<String> configuredCarrierCodes = Connect.getConfiguredCarrierCodes(context, policy);
    // Checks run in this order. No codes configured allows everything. Airplane mode defers to
    // bootstrap completion. A carrier code must match. Roaming skips the name check. Missing
    // configured names, or no current name, allows. Otherwise the network name must match.
    if (configuredCarrierCodes.isEmpty()) {
      Log.d(TAG, "isCarrierAllowed - no carrier codes configured.");
      return true;
    }

    if (Util.isAirplaneMode(context)) {
      // In airplane mode, rely on whether bootstrap has completed.
      Log.d(TAG, "isCarrierAllowed - airplane mode is on so check if bootstrap completed.");
      return Bootstrap.getBootstrapCompleted(context);
    }

    boolean matched = false;
    // A match on any one of the device's codes is enough.
    for (String code : Util.getCarrierCode(context)) {
      Log.d(TAG, "isCarrierAllowed - code: " + code);
      if (configuredCarrierCodes.contains(code)) {
        matched = true;
        break;
      }
    }

    if (!matched) {
      Log.d(TAG, "isCarrierAllowed - carrier code mismatch.");
      return false;
    }

    // We know the carrier code matches, but now if we're roaming don't check network name.
    if (Util.getRoaming(context)) {
      Log.d(TAG, "isCarrierAllowed - in roaming.");
      return true;
    }

    // If network names haven't been configured, or no network name is available, don't check the network name.
    Set<String> configuredSimNetworks = getConfiguredNetworkNames(context);
    if (configuredSimNetworks.isEmpty()) {
      Log.d(TAG, "isCarrierAllowed - no network names configured.");
      return true;
    }

    String networkName = Util.getNetworkName(context);
    if (networkName == null) {
      Log.d(TAG, "isCarrierAllowed - no network name found.");
      return true;
    }

    Log.d(TAG, "isCarrierAllowed - network name: " + networkName);
    if (!configuredSimNetworks.contains(networkName)) {
      Log.d(TAG, "isCarrierAllowed - network name mismatch.");
      return false;
    }


    Log.d(TAG, "isCarrierAllowed - successful match.");
    return true;
  }


  ///////////////////////////////////////
  // Traffic Statistics related methods
  ///////////////////////////////////////

  /**
   * Picks the traffic stats mode whose Android version range in the policy matches this device:
   * 0 = proc net dev, 1 = android net traffic stats, 2 = network stats manager.
   */
  static int getTrafficStatsMode(Context context, Policy policy) {

    try {
      NSDictionary modes = policy.getValueDictionary(context, "traffic-stats");
      NSDictionary mode;

      if (modes != null) {
        mode = (NSDictionary) modes.objectForKey("proc-net-dev");
        if (mode != null) {
          NSNumber from = (NSNumber) mode.objectForKey("from-android-version");
          NSNumber to = (NSNumber) mode.objectForKey("to-android-version");
          // Ranges are inclusive at both ends. Modes are tried in a fixed order, so when ranges
          // overlap the earlier mode wins. For example, proc-net-dev set to 21 through 23 on SDK
          // 23 gives 0.
          if (from != null && to != null && from.intValue() <= android.os.Build.VERSION.SDK_INT &&
              android.os.Build.VERSION.SDK_INT <= to.intValue()) {
            Log.d(TAG, "getTrafficStatsMode - matched proc net dev");
            return 0;
          }
        }
        mode = (NSDictionary) modes.objectForKey("android-net-trafficstats");
        if (mode != null) {
          NSNumber from = (NSNumber) mode.objectForKey("from-android-version");
          NSNumber to = (NSNumber) mode.objectForKey("to-android-version");
          if (from != null && to != null && from.intValue() <= android.os.Build.VERSION.SDK_INT &&
              android.os.Build.VERSION.SDK_INT <= to.intValue()) {
            Log.d(TAG, "getTrafficStatsMode - android net traffic stats");
            return 1;
          }
        }
        mode = (NSDictionary) modes.objectForKey("network-stats-manager");
        if (mode != null) {
          NSNumber from = (NSNumber) mode.objectForKey("from-android-version");
          NSNumber to = (NSNumber) mode.objectForKey("to-android-version");
          if (from != null && to != null && from.intValue() <= android.os.Build.VERSION.SDK_INT &&
                               android.os.Build.VERSION.SDK_INT <= to.intValue()) {
            Log.d(TAG, "getTrafficStatsMode - network stats manager");
            return 2;
          }
        }
      }
    } catch (Exception e) {
      // A missing bound, a value of the wrong type (ClassCastException) or any other error falls
      // through to the default 0, which is the same as proc-net-dev.
      Log.e(TAG, "getTrafficStatsMode - error", e);
    }

    Log.d(TAG, "getTrafficStatsMode - no match, using default");
    return 0;
  }

  static String getTrafficStatsMobileInterfaces(Context context, Policy policy) {

    return policy.getValueString(context, "mobile-interfaces", null);
  }

  static String getTrafficStatsMobileSubscriberId(Context context) {

    // Take the subscriber id known to bootstrap as the expected mobile subscriber id.
    return Bootstrap.getSubscriberId(context);
  }


  ///////////////////////////////////////
  //
  // State methods
  //
  ///////////////////////////////////////

  /**
   * Start overdrive services only when already in a wifi or cellular state.
   */
  private static void safeStartOverdrive(Context context) {

    State state = Connect.getCurrentState(context);
    switch (state) {
      case WAITINGFORBOOTSTRAP:
      case UNKNOWN:
      case STARTINGBACKGROUNDJOBFLOWS:
      case RUNNING:
      case PASSIVE:
      case STOPPED:
        break;

      // Every current constant is listed above, so default only catches a constant added later,
      // and that constant would then start overdrive. A new state that must not start overdrive
      // has to be added to the no-op list.
      default:
      case ONWIFI:
      case ONCELLULAR:
        Overdrive.start(context, getPolicy(context));
        break;
    }
  }

  /**
   * This is the logical version of waitingForBootstrap.  Does nothing if we are already waiting for bootstrap.
   */
  static void signalBootstrapRequired(Context context) {
    signalBootstrapRequired(context, false);
  }

  static void signalBootstrapRequired(Context context, boolean manual) {

    // State is read without the transition lock, so this check only skips the obvious repeat.
    // waitingForBootstrap takes the lock itself.
    State state = Connect.getCurrentState(context);
    switch (state) {
      case WAITINGFORBOOTSTRAP:
        // no-op
        break;

      default:
        waitingForBootstrap(context, manual);
        break;
    }
  }

  static void waitingForBootstrap(Context context) {
    waitingForBootstrap(context, false);
  }

  /**
   * Turn off all services and, unless manual, trigger bootstrap.
   */
  static void waitingForBootstrap(Context context, boolean manual) {
    Log.d(TAG, "waitingForBootstrap - transition start.");

    sTransitionLock.lock();
    try {
      Overdrive.stop(context);
      DataTrackingService.stopServices(context);
      NetworkService.stopServices(context);
      IntelligentNetworkManager.stopServices(context);
      LocationService.stopServices(context);
      Sentinel.stopServices(context);
      // This transition passes false here, where stopped and the other transitions pass true.
      DataTrackingService.resetAllData(context, getPolicy(context), false);

      // With manual set, bootstrap is not started; only the teardown and the state change happen.
      if (!manual) {
        Bootstrap.startServices(context);
      }
      // The state is written last, after all service changes. If anything above throws, the
      // previous state stays recorded, and finally still releases the lock.
      setCurrentState(context, State.WAITINGFORBOOTSTRAP);

      Log.d(TAG, "waitingForBoostrap - transition success.");
    } finally {
      sTransitionLock.unlock();
    }
  }

  /**
   * Signals that bootstrap has completed; moves on to stopped, passive or running depending on settings.
   */
  static void signalBootstrapComplete(Context context) {

    State state = Connect.getCurrentState(context);
    switch (state) {
      // Only these two states proceed. Priority: services never started go to STOPPED; otherwise
      // passive mode goes to PASSIVE; otherwise the background job flows start.
      case WAITINGFORBOOTSTRAP:
      case UNKNOWN:
        // If services haven't been started, let's simply stop.
        if (!Connect.isServiceStarted(context)) {
          Connect.stopped(context);
        }
        else if (Connect.getPassiveMode(context, Connect.getPolicy(context))) {
          Connect.passive(context);
        } else {
          Connect.startingBackgroundJobFlows(context);
        }
        break;

      default:
        Log.w(TAG, "signalBootstrapComplete - Got here in unexpected state: " + state);
        break;
    }
  }

  /**
   * Stop all services and reset tracked data.
   */
  static void stopped(Context context) {
    Log.d(TAG, "stopped - transition start.");

    sTransitionLock.lock();
    try {
      Overdrive.stop(context);
      DataTrackingService.stopServices(context);
      NetworkService.stopServices(context);
      IntelligentNetworkManager.stopServices(context);
      LocationService.stopServices(context);
      Sentinel.stopServices(context);
      DataTrackingService.resetAllData(context, getPolicy(context), true);
      setCurrentState(context, State.STOPPED);

      Log.d(TAG, "stopped - transition success.");
    } finally {
      sTransitionLock.unlock();
    }
  }

  /**
   * Turn off bootstrap, overdrive and network management; keep only data tracking, network and sentinel services.
   */
  static void passive(Context context) {
    Log.d(TAG, "passive - transition start.");

    sTransitionLock.lock();
    try {
      State state = Connect.getCurrentState(context);
      switch (state) {
        case WAITINGFORBOOTSTRAP:
        case STOPPED:
          // Tracked data is reset only when entering from WAITINGFORBOOTSTRAP or STOPPED. From a
          // running state the data is kept.
          DataTrackingService.resetAllData(context, getPolicy(context), true);
          break;

        default:
          break;
      }

      // The same stop and start calls run whatever the prior state was: bootstrap, overdrive and
      // network management go off, while data tracking, network and sentinel services are started.
      Bootstrap.stopServices(context);
      Overdrive.stop(context);
      IntelligentNetworkManager.stopServices(context);
      DataTrackingService.startServices(context, getPolicy(context));
      NetworkService.startServices(context);
      Sentinel.startServices(context);
      setCurrentState(context, State.PASSIVE);

      Log.d(TAG, "passive - transition success.");
    } finally {
      sTransitionLock.unlock();
    }
  }

  /**
   * Start all necessary services to run the Connect SDK, including services that require job contexts.
   */
  static void startingBackgroundJobFlows(Context context) {
    Log.d(TAG, "startingBackgroundJobFlows - transition start.");

    sTransitionLock.lock();
    try {
      State state = Connect.getCurrentState(context);

      // Data is reset only when coming from a stopped or bootstrap-waiting state. From PASSIVE the
      // tracked data carries over.
      switch (state) {
        case WAITINGFORBOOTSTRAP:
        case STOPPED:
          DataTrackingService.resetAllData(context, getPolicy(context), true);
          break;

        case PASSIVE:
          break;

        default:
          Log.i(TAG, "startingBackgroundJobFlows - current state is unexpected: " + state + ", proceed anyway as we should be able to recover.");
          break;
      }

      Bootstrap.stopServices(context);
      NetworkService.startServices(context);
      DataTrackingService.startServices(context, getPolicy(context));
      Sentinel.startServices(context);

      // Overdrive and IntelligentNetworkManager are not started in this method; running starts
      // them through onWiFi or onCellular.
      setCurrentState(context, State.STARTINGBACKGROUNDJOBFLOWS);

      Log.d(TAG, "startingBackgroundJobFlows - transition success.");

      // This thread still holds sTransitionLock here, and running takes it again. The state must
      // already be STARTINGBACKGROUNDJOBFLOWS before this call, or running aborts.
      Connect.running(context);

    } finally {

      sTransitionLock.unlock();
    }
  }

  // Default entry from "start" states
  static void running(Context context) {
    Log.d(TAG, "running - transition start.");

    sTransitionLock.lock();
    try {
      State state = Connect.getCurrentState(context);
      // Running is only entered from STARTINGBACKGROUNDJOBFLOWS. The early return still releases
      // the lock through the finally block.
      if (state != State.STARTINGBACKGROUNDJOBFLOWS) {
        Log.e(TAG, "running - last state not StartingBackgroundJobFlows.  Abort transition.");
        return;
      }

      Connect.setCurrentState(context, State.RUNNING);
      Log.d(TAG, "running - transition success.");

      // A non-null current SSID is taken to mean wifi; anything else is treated as cellular.
      if (SSID.getCurrentSSID(context) != null) {
        Connect.onWiFi(context);
      } else {
        Connect.onCellular(context);
      }

    } finally {

      sTransitionLock.unlock();
    }
  }

  /**
   * State entry into wifi, this method should be called in response to network subsystem entering a
   * wifi state.
   */
  static void onWiFi(Context context) {
    Log.d(TAG, "onWiFi - transition start.");
    sTransitionLock.lock();
    try {
      State state = Connect.getCurrentState(context);
      // onWiFi accepts RUNNING, ONCELLULAR or ONWIFI. A repeat from ONWIFI still restarts
      // overdrive and rewrites the state timestamp. Any other state leaves everything untouched.
      switch (state) {
        case RUNNING:
        case ONCELLULAR:
          // We can go directly from ONCELLULAR to ONWIFI.
          break;

        case ONWIFI:
          Log.i(TAG, "onWiFi - already on wifi.  Did we connect to something new without a disconnect?");
          break;

        default:
          Log.e(TAG, "onWiFi - attempt to transition from wrong state: " + state + ", abandoning the attempt.");
          return;
      }

      // Network management runs only on cellular: it is stopped on wifi and started in onCellular.
      IntelligentNetworkManager.stopServices(context);
      Overdrive.start(context, getPolicy(context));
      setCurrentState(context, State.ONWIFI);
      Log.d(TAG, "onWiFi - transition success.");
    } finally {
      sTransitionLock.unlock();
    }
  }

  static void signalOnWiFi(Context context) {

    // This only filters out the repeated ONWIFI case. Other unexpected states are passed on, and
    // onWiFi refuses anything outside RUNNING, ONCELLULAR and ONWIFI.
    State state = Connect.getCurrentState(context);
    switch (state) {
      case RUNNING:
        break;

      case ONWIFI:
        Log.w(TAG, "signalOnWiFi - already OnWiFi.  Did we get a wifi connect with no disconnect?");
        return;

      case ONCELLULAR:
        // This is the expected case, signal system has moved onto wifi.
        break;

      default:
        Log.w(TAG, "signalOnWiFi - Got here from unexpected state: " + state);
        break;
    }

    Connect.onWiFi(context);
  }

  /**
   * State entry into cellular, this method should be called in response to network subsystem entering a
   * cellular state.
   */
  static void onCellular(Context context) {
    Log.d(TAG, "onCellular - transition start.");
    sTransitionLock.lock();
    try {
      State state = Connect.getCurrentState(context);
      switch (state) {
        case RUNNING:
        case ONWIFI:
          break;

        case ONCELLULAR:
          Log.i(TAG, "onCellular - already on cellular.  What gives?");
          break;

        default:
          Log.e(TAG, "onCellular - attempt to transition from wrong state: " + state + ", abandoning the attempt.");
          return;
      }

      IntelligentNetworkManager.startServices(context);
      Overdrive.start(context, getPolicy(context));
      setCurrentState(context, State.ONCELLULAR);
      Log.d(TAG, "onCellular - transition success.");
    } finally {
      sTransitionLock.unlock();
    }
  }

  static void signalOnCellular(Context context) {

    State state = Connect.getCurrentState(context);
    // Every state except ONCELLULAR is forwarded, and onCellular decides whether the transition is
    // allowed.
    switch (state) {
      case RUNNING:
        onCellular(context);
        break;

      case ONCELLULAR:
        Log.w(TAG, "signalOnCellular - already OnCellular.  Did we get a wifi disconnect with no connect?");
        return;

      case ONWIFI:
        // This is the expected case, just transition onto cell.
        onCellular(context);
        break;

      default:
        Log.w(TAG, "signalOnCellular - Got here from unexpected state: " + state);
        onCellular(context);
        break;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  // Policy exchange methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Apply a freshly loaded policy to the core and react to changes relative to the previous policy.
   */
  static void handlePolicyUpdates(Context context, Core.Handle handle) {
    try {
      Hotspot hotspot = handle.get();
      // Get a fresh reference to the current policy found in disk.
      Policy policy = Connect.getPolicy(context, true);
      // State is read once, up front. The passive-mode branch below acts on this snapshot, even if
      // a bootstrap transition earlier in this method has changed the state since.
      State state = Connect.getCurrentState(context);

      // Engage the newly imported configuration into the core.
      Log.d(TAG, "handlePolicyUpdates - new config: " + policy.toString());
      // The core is reloaded before any comparison with the old policy, so each step below reacts
      // to a change the core already holds.
      hotspot.reloadHotspotPolicy(Core.createConfig(context, policy));

      // Fetch the old configuration so that we can determine the state of the policy change.
      Policy oldPolicy = new Policy(context, true);
      Log.d(TAG, "handlePolicyUpdates - old config: " + oldPolicy.toString());

      // Handle CPID changes.
      int oldCpid = oldPolicy.getValueInteger(context, "ewfn-cpid", -1);
      int newCpid = policy.getValueInteger(context, "ewfn-cpid", -1);

      // A missing ewfn-cpid only logs; this block then makes no credential changes.
      if (newCpid == -1) {
        Log.e(TAG, "handlePolicyUpdates - no cpid found, we're in big trouble!");
      } else if (oldCpid != newCpid) {
        // The && short-circuits, so the new CPID is not enabled if deleting the old credential
        // fails. Either failure sends the SDK back to bootstrap.
        if (hotspot.hotspotCredentialDelete(oldCpid) && hotspot.hotspotEasywifiNetworkEnable(newCpid, false)) {
          Log.i(TAG, "handlePolicyUpdates - EWFN CPID changed "+oldCpid+" -> "+newCpid);
        } else {
          // If this fails, go back to bootstrap to make sure we're always in a known state.
          Log.e(TAG, "handlePolicyUpdates - Couldn't process cpid update.  To be safe, going back to bootstrap.");
          Connect.signalBootstrapRequired(context);
        }
      }

      // Handle max grey shade update
      int greyShadeLevel = policy.getValueInteger(context, "max-grey-shade", 14);
      // Both lookups use the same default (14), so a policy without the key counts as 14. Only a
      // change in the effective level sets the core and clears the permanent blacklist.
      if (oldPolicy.getValueInteger(context, "max-grey-shade", 14) != greyShadeLevel) {
        hotspot.hotspotSetMaxGreyShade(greyShadeLevel);
        Log.i(TAG, "handlePolicyUpdates - Grey shade from server changed; clear permanent blacklist");
        ScanList scanList = new ScanList(context, policy);
        scanList.clearBlacklist(true);
      }

      // Handle passive mode changes
      boolean passiveMode = Connect.checkPassiveMode(context, policy);
      // If passive mode was never persisted, this call seeds it from the new policy. Both values
      // are then equal, and no transition happens.
      boolean oldPassiveMode = Connect.getPassiveMode(context, policy);
      if (oldPassiveMode != passiveMode) {
        Connect.setPassiveMode(context, passiveMode);
        if (passiveMode) {
          Log.i(TAG, "handlePolicyUpdates - passive mode is now enabled");
          // In WAITINGFORBOOTSTRAP no transition is needed here, because signalBootstrapComplete
          // reads the persisted flag written above and enters passive then.
          switch (state) {
            case WAITINGFORBOOTSTRAP:
            case STOPPED:
              break;

            default:
              Connect.passive(context);
              break;
          }
        } else {
          Log.i(TAG, "handlePolicyUpdates - passive mode is now disabled");

          switch (state) {
            case WAITINGFORBOOTSTRAP:
            case STOPPED:
              // no-op for this case.
              break;

            case PASSIVE:
              // Expected case, start the background flows again.
              Connect.startingBackgroundJobFlows(context);
              break;

            default:
              Log.e(TAG, "handlePolicyUpdates - unexpected state: " + state + ", not transition out of passive.");
              break;
          }
        }
      }

      // Handle CVN changes.  Note this code occurs after the passive mode check.
      boolean newCvnDisabled = policy.getValueBoolean(context, "cvn-disabled", false);
      boolean oldCvnDisabled = oldPolicy.getValueBoolean(context, "cvn-disabled", false);
      // The CVN block must run after setPassiveMode: updateUI reads the persisted passive flag to
      // choose its pager key.
      if (oldCvnDisabled != newCvnDisabled) {
        if (newCvnDisabled) {
          Log.i(TAG, "handlePolicyUpdates - CVN now disabled by policy");
          updateUI(context, policy, oldPolicy);
          hotspot.hotspotCredentialDelete(newCpid);
        } else {
          Log.i(TAG, "handlePolicyUpdates - CVN now enabled by policy");
          updateUI(context, policy, oldPolicy);
          if (!hotspot.hotspotEasywifiNetworkEnable(newCpid, false)) {
            // If this fails, go back to bootstrap to make sure we're always in a known state.
            Log.e(TAG, "handlePolicyUpdates - unable to add CVN cpid.  Go back to bootstrap state to be safe.");
            Connect.signalBootstrapRequired(context);
          }
        }
      }

      // Handle any UI updates
      updateUI(context, policy, oldPolicy);

      // Handle auto add credential syncup
      Bootstrap.updateAutoAddCredentials(context, policy, handle);
    }
    catch (Exception e) {
      // Any exception stops the remaining steps. Steps already applied, such as the core reload
      // and any state transitions, are not undone.
      Log.e(TAG, "handlePolicyUpdates - update config error", e);
      return;
    }

  }

  private static void updateUI(Context context, Policy policy, Policy oldPolicy) {
    String pager = "normal-pages";

    // getCvnDisabled(context) reads the cached policy, which the forced reload in
    // handlePolicyUpdates has already replaced with the new one.
    if (getCvnDisabled(context) || getPassiveMode(context, policy)) {
      pager = "passive-pages";
    }

    updateUI(context, policy, oldPolicy, pager);
  }

  private static void updateUI(Context context, Policy policy, Policy oldPolicy, String pager) {
    Log.d(TAG, "updateUI - Pager = "+pager);

    ArrayList<String> oldViewPagesList = null;
    if (oldPolicy != null) {
      // The same pager key is looked up in both policies, so the comparison uses the current
      // mode's pages. A missing list counts as empty.
      oldViewPagesList = oldPolicy.getArrayOfStringsFromDict(context, Connect.EXTRA_VIEW_PAGER_PAGES, pager);
      if (oldViewPagesList == null) {
        oldViewPagesList = new ArrayList<String>();
      }
    } else {
      oldViewPagesList = new ArrayList<String>();
    }

    Log.d(TAG, "updateUI - KEY_VIEW_PAGER for oldPolicy contains " + oldViewPagesList.size());

    ArrayList<String> viewPagesList = policy.getArrayOfStringsFromDict(context, Connect.EXTRA_VIEW_PAGER_PAGES, pager);
    if (viewPagesList == null) {
      viewPagesList = new ArrayList<String>();
    }

    Log.d(TAG, "updateUI - KEY_VIEW_PAGER for policy contains " + viewPagesList.size());

    // ArrayList.equals is order-sensitive, so reordering the same pages also triggers a broadcast.
    if (!oldViewPagesList.equals(viewPagesList)) {
      String[] viewPagesArray = viewPagesList.toArray(new String[viewPagesList.size()]);
      Intent intent = new Intent(Connect.UPDATE_UI_VIEWPAGES);
      // Delivery is limited to receivers in this app's own package.
      intent.setPackage(context.getPackageName());
      intent.putExtra(Connect.EXTRA_VIEW_PAGER_PAGES, viewPagesArray);
      context.sendBroadcast(intent);
      Log.i(TAG, "Config update - sent UPDATE_UI_VIEWPAGES");
    } else {
      Log.i(TAG, "Config update - KEY_VIEW_PAGER remains unchanged");
    }
  }

  public static boolean isHndEnabled(Context context) {
      return false;
  }

  /**
   * The integration layer can choose to enable/disable HND.  Currently has no effect.
   */
  public static void setHndEnabled(Context context, boolean enable) {
  }

  /**
   * Constant names are persisted as strings under CURRENT_STATE and read back with valueOf.
   * Renaming one makes stored values unreadable.
   */
  enum State {
    UNKNOWN,
    WAITINGFORBOOTSTRAP,
    STARTINGBACKGROUNDJOBFLOWS,
    RUNNING,
    ONWIFI,
    ONCELLULAR,
    PASSIVE,
    STOPPED
  }

  // Identifiers
  private static final String PASSIVE_MODE = "passive-mode";
  /**
   * These keys name stored preferences. Changing one orphans the values already saved under the
   * old name.
   */
  private static final String CURRENT_STATE = "current-state";
  private static final String CURRENT_STATE_TS = "current-state-ts";

  // Auto connect
  private static final String AUTO_CONNECT = "auto-connect";
  private static final String IDENTIFIERS_HINT = "identifiers-hint";
  private static final String SERVICE_STARTED = "service-started";

  // Opt-in
  private static final String ADS_ENABLED = "ads-enabled"; // Persist it here to store user's opt in choice.
  private static final String CONNECTIVITY_ENABLED = "connectivity-enabled"; // Persist it here to store user's opt in choice.

  public static final String UPDATE_UI_VIEWPAGES = "com.ixvirio.connectsdk.UpdateUIViewPages";

  // Extra HS data
  public static final String EXTRA_VIEW_PAGER_PAGES = "view-pager-pages";

  // User preferences
  private static final String PREFERENCES = "connect-prefs";
}
