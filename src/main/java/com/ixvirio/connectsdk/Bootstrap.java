/*
 * Registers this device with the core hotspot layer through a chain of WorkManager jobs: adopt
 * device identifiers, set up an account, register the device, enable credentials, finish a VPN
 * step and claim the "active app" role. Every job is this worker class, told apart by a tag in its
 * input data, and startWork dispatches on that tag to a handler that runs the body on its own
 * JobThread. Progress flags in one shared preferences file decide which job a prime job schedules
 * next. A fair one-permit semaphore, paired with an atomic current-job id, lets one job body run
 * at a time. Registration and property-update jobs stay open until BootstrapReceiver gets the core
 * layer's local broadcast, while onStopped unwinds the shared state and schedules a deferred prime
 * job.
 */
package com.ixvirio.connectsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles bootstrapping operations for the Connect SDK.
 * It manages a series of Android Jobs and manages interactions with the core
 * layer API.
 *
 */
public class Bootstrap extends ListenableWorker
{
	private static final String TAG = "Bootstrap";

	/**
	 * Action of the sticky broadcast that checkAndUpdateActiveApp sends to name the chosen active
	 * app. handleActiveAppIntent reads the same intent back through the two extras below.
	 */
	public static final String ACTIVE_APP = "com.ixvirio.hotspot.ACTIVE_APP";

	/**
	 * Extra keys carried on the ACTIVE_APP broadcast: the package name as a String and its
	 * activation time as a long.
	 */
	private static final String EXTRA_APP_PACKAGE_NAME = "appPackageName";
	private static final String EXTRA_APP_ACTIVATION_TIME = "appActivationTime";

	/**
	 * Activation-time sentinels. -1 means no time is known, and 0 marks an app taken from the
	 * policy "legacy-apps" list. Real times come from PackageInfo.firstInstallTime. When no legacy
	 * app is installed, either sentinel makes checkAndUpdateActiveApp take over as active app.
	 */
	private static final long UNKNOWN_APP_ACTIVATION_TIME = -1;
	private static final long LEGACY_APP_ACTIVATION_TIME = 0;

	/**
	 * Process-wide and never reset. Any constructor call sets it, and aliveHint reads it.
	 */
	private static boolean sStartedOnce = false;

	/**
	 * Policy auto-add entries count only when their "capability" string is in this set.
	 * getConfiguredAutoAddCredentials skips all other entries.
	 */
	private static final Set<String> CAPABILITIES =
		new HashSet<>(Arrays.asList("LoginScriptsV2"));

	/**
	 * Name of the preferences file that holds every key below. It is passed to each PrefsHelper in
	 * this class.
	 */
	private static final String PREFERENCES = "boostrap-prefs";

	/**
	 * Progress flags that prime and checkDeviceIdentifiers read to pick the next job, in the order
	 * registration started, account setup, device registration, credential management, VPN
	 * registration, active app verified, then bootstrap completed. EULA_ACCEPTED holds one of the
	 * int EULA_STATE_* values, not a boolean.
	 */
	private static final String EULA_ACCEPTED = "eula-accepted";
	private static final String BOOTSTRAP_COMPLETED = "bootstrap-completed";
	private static final String DEVICE_REGISTRATION_STARTED = "device-registration-started";
	private static final String ACCOUNT_SETUP_COMPLETED = "account-setup-completed";
	private static final String DEVICE_REGISTRATION_COMPLETED = "device-registration-completed";
	private static final String CREDENTIAL_MANAGEMENT_COMPLETED = "credential-management-completed";
	private static final String VPN_REGISTRATION_COMPLETED = "vpn-registration-completed";
	private static final String ACTIVE_APP_VERIFIED = "active-app-verified";
	private static final String DEVICE_PROPERTIES_NEEDS_UPDATE = "device-properties-needs-update";

	/**
	 * Two identifier sets, each stored as a JSON string plus a TYPE_* int. LAST_* holds the latest
	 * set written by the saveIdentifiers calls. DEVICE_IDENTIFIERS and DEVICEID_TYPE hold the set
	 * that checkDeviceIdentifiers adopted, which getUsername and getIdentifiers read.
	 */
	private static final String LAST_DEVICE_IDENTIFIERS = "last-device-identifiers";
	private static final String LAST_DEVICEID_TYPE = "last-device-id-type";
	private static final String DEVICE_IDENTIFIERS = "device-identifiers";
	private static final String DEVICEID_TYPE = "device-id-type";

	/**
	 * CURRENT_UUID caches the core layer's uuid once getUuid has fetched it. REGISTRATION_STATE
	 * holds the last Hotspot.DS_CONNECT_REG_* value the core layer reported.
	 */
	private static final String CURRENT_UUID= "current-uuid";
	private static final String REGISTRATION_STATE = "registration-state";

	/**
	 * Comma-separated cpIds that updateAutoAddCredentials last added, such as "12,40".
	 */
	private static final String SETTINGS_AUTO_ADDED_CREDENTIALS = "auto-added-credentials-string";

	/**
	 * Last known active app and its activation time, written only through setActiveAppDetail.
	 */
	private static final String SETTINGS_LAST_ACTIVE_APP_PACKAGE_NAME = "last-active-app-package-name";
	private static final String SETTINGS_LAST_ACTIVE_APP_ACTIVATION_TIME = "last-active-app-activation-time";

	/**
	 * An active-app notice waiting to be handled. handleActiveAppIntent stores it, and the
	 * checkActiveApp job consumes it and then removes it.
	 */
	private static final String NEW_ACTIVE_APP_PACKAGE_NAME = "new-active-app-package-name";
	private static final String NEW_ACTIVE_APP_ACTIVATION_TIME = "new-active-app-activation-time";

	/**
	 * getEulaState matches legacy values against these same constants, so a legacy value is
	 * imported only when it equals one of them.
	 */
	static final int EULA_STATE_UNKNOWN = 0;
	static final int EULA_STATE_ACCEPTED = 1;
	static final int EULA_STATE_DECLINED = -1;

	/**
	 * Input-data key carrying the job tag. Every schedule* method sets it, and startWork and
	 * onStopped read it to find which job this worker instance is.
	 */
	private static final String INPUT_TAG = "tag";

	/**
	 * Identifier types stored with each identifier set, which meldDeviceIdentifiers and
	 * getUsername switch on. TYPE_EMPTY means no set has been saved yet.
	 */
	private static final int TYPE_EMPTY = 0x00;
	private static final int TYPE_ANDROID_ID = 0x01;
	private static final int TYPE_ADVERT_ID = 0x02;
	private static final int TYPE_PHONE = 0x03;
	private static final int TYPE_RANDOM = 0x04;

	/**
	 * Initial delay in seconds for FUTURE_PRIME_JOB_TAG requests, so a deferred prime runs three
	 * minutes after it is queued.
	 */
	private static final int DEFERRED_JOB_BASE = 180;
	private static final int DEFERRED_JOB_WINDOW_DELTA = 10;
	/**
	 * Each job has a unique-work name, the tag, and a numeric id. jobTagToId turns the tag into
	 * the id that sJobTag records for the job holding sJobLock. NULL_JOB_ID, 0, means no job holds
	 * it.
	 */
	private static final String NULL_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.null-job";
	private static final int NULL_JOB_ID = 0;
	private static final String PRIME_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.prime-job";
	private static final int PRIME_JOB_ID = 1;
	private static final String FUTURE_PRIME_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.future-prime-job";
	private static final int FUTURE_PRIME_JOB_ID = 2;
	private static final String DEVICE_IDENTIFIERS_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.device-identifiers-job";
	private static final int DEVICE_IDENTIFIERS_JOB_ID = 3;
	private static final String DEVICE_REGISTRATION_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.device-registration-job";
	private static final int DEVICE_REGISTRATION_JOB_ID = 4;
	private static final String ACCOUNT_SETUP_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.account-setup-job";
	private static final int ACCOUNT_SETUP_JOB_ID = 5;
	private static final String CREDENTIAL_MANAGEMENT_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.credential-management-job";
	private static final int CREDENTIAL_MANAGEMENT_JOB_ID = 6;
	private static final String VPN_REGISTRATION_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.vpn-registration-job";
	private static final int VPN_REGISTRATION_JOB_ID = 7;
	private static final String ACTIVE_APP_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.active-app-job";
	private static final int ACTIVE_APP_JOB_ID = 8;
	private static final String DEVICE_PROPERTIES_UPDATE_JOB_TAG = "com.ixvirio.connectsdk.bootstrap.device-properties-update-job";
	private static final int DEVICE_PROPERTIES_UPDATE_JOB_ID = 9;

	/**
	 * Results of saveIdentifiers and meldDeviceIdentifiers. The values mean no change, a change
	 * that needs a new registration, or a change that needs only a device-properties push, which
	 * only the advert limit-tracking flag can cause.
	 */
	static final int SAVE_IDENTIFIERS_NO_ACTION = 0;
	static final int SAVE_IDENTIFIERS_REGISTRATION = 1;
	static final int SAVE_IDENTIFIERS_PROPERTIES_UPDATE = 2;

	/**
	 * The single fair permit lets one job body run at a time. The holder stores its id in sJobTag,
	 * and every release path first does compareAndSet(id, NULL_JOB_ID) and releases only if that
	 * succeeds. So when a job's own finally and onStopped race, only one of them releases the
	 * permit.
	 */
	private static Semaphore sJobLock = new Semaphore(1, true);
	private static AtomicInteger sJobTag = new AtomicInteger(NULL_JOB_ID);
	/**
	 * Maps a tag to the thread running that job. startWork puts NO_THREAD as a placeholder before
	 * the thread exists, and prime and checkDeviceIdentifiers use the map's size to detect other
	 * running jobs.
	 */
	private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<>();
	private static JobThread NO_THREAD = new JobThread();
	/**
	 * Core handles kept open while an async job waits for its broadcast. The receiver, the job's
	 * failure path or onStopped removes each one and calls removeRef on it.
	 */
	private static ConcurrentHashMap<String, Core.Handle> sCoreHandles = new ConcurrentHashMap<>();

	/**
	 * WorkManager constructs one worker per run, so the flag and Logger initialisation happen
	 * before each job body runs.
	 */
	public Bootstrap(@NonNull Context context, @NonNull WorkerParameters params)
	{
		super(context, params);
		sStartedOnce = true;
		Logger.init(context);
		Log.d(TAG, "Bootstrap");
	}

	/**
	 * Hint that Bootstrap has been run. Check with this function before trying
	 * to access Bootstrap chared preferences since Bootstrap may not have been
	 * initialized and first and that will create the shared preferences file
	 * assuming they might not exist.
	 *
	 * @return true if an instance of Bootstrap has been run.
	 */
	static boolean aliveHint()
	{
		// Static, so after a process restart this is false until a worker is constructed again.
		return sStartedOnce;
	}

	/**
	 * Primes the bootstrap system to run if needed.  This is not simply a check
	 * to see if it is needed, but actually check and start the jobs if they
	 * aren't stalled.
	 *
	 * @param ctx
	 */
	static void prime(@NonNull Context ctx)
	{
		// Enqueues an immediate prime job. ExistingWorkPolicy.KEEP in schedulePrimeJob drops the
		// request if one with the same name is already pending.
		schedulePrimeJob(ctx, PRIME_JOB_TAG);
	}

	/**
	 * Called when a user has accepted the eula.  This will cause the system
	 * to move into the normal registration processing.
	 *
	 * @param ctx
	 */
	static void acceptEula(@NonNull Context ctx)
	{
		// Only the first move to accepted has effects. It records an analytics "tos" time in
		// milliseconds and queues a prime job, which then sees the accepted state and schedules
		// the first incomplete registration step.
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES);
		if (prefs.get(EULA_ACCEPTED, EULA_STATE_UNKNOWN) != EULA_STATE_ACCEPTED)
		{
			prefs.put(EULA_ACCEPTED, EULA_STATE_ACCEPTED);

			AnalyticsReporter reporter = new AnalyticsReporter(ctx);
			reporter.setValue("tos", System.currentTimeMillis());

			schedulePrimeJob(ctx, PRIME_JOB_TAG);
			Log.i(TAG, "acceptEula - done");
		}
		else
		{
			Log.i(TAG, "acceptEula - already accepted, taking no action.");
		}
	}

	/**
	 * Called when a user refuses the EULA.  Records the declined state and
	 * cancels the pending bootstrap jobs.
	 *
	 * @param ctx
	 */
	static void declineEula(@NonNull Context ctx)
	{
		// Cancels only the jobs that follow the EULA, leaving the identifier and
		// device-registration jobs queued. A WorkManager exception is logged, and the declined
		// state stays stored.
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES);
		if (prefs.get(EULA_ACCEPTED, EULA_STATE_UNKNOWN) != EULA_STATE_DECLINED)
		{
			prefs.put(EULA_ACCEPTED, EULA_STATE_DECLINED);

			try
			{
				WorkManager jobManager = WorkManager.getInstance();
				jobManager.cancelUniqueWork(ACCOUNT_SETUP_JOB_TAG);
				jobManager.cancelUniqueWork(CREDENTIAL_MANAGEMENT_JOB_TAG);
				jobManager.cancelUniqueWork(VPN_REGISTRATION_JOB_TAG);
				jobManager.cancelUniqueWork(ACTIVE_APP_JOB_TAG);
				jobManager.cancelUniqueWork(DEVICE_PROPERTIES_UPDATE_JOB_TAG);
			}
			catch (Exception e)
			{
				Log.e(TAG, "declineEula - error: " + e.toString());
			}

			Log.i(TAG, "declineEula - done");
		}
		else
		{
			Log.i(TAG, "declineEula - already declined, taking no action.");
		}
	}

	/**
	 * Gets the current EULA acceptance state.
	 *
	 * @param ctx
	 *
	 * @return EULA_STATE_UNKNOWN, EULA_STATE_ACCEPTED or EULA_STATE_DECLINED
	 */
	static int getEulaState(@NonNull Context ctx)
	{
		// When the resource says terms are not required, the state is reported as accepted without
		// reading preferences.
		if (!ctx.getResources().getBoolean(R.bool.ds_global_tc_required))
		{
			return EULA_STATE_ACCEPTED;
		}

		// The first call imports the legacy state and stores it, so later calls find the key and
		// never consult the legacy settings again. Any legacy value other than accepted or
		// declined is stored as unknown.
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES);
		if (prefs.contains(EULA_ACCEPTED))
		{
			return prefs.get(EULA_ACCEPTED, EULA_STATE_UNKNOWN);
		}
		else
		{
			// Get legacy state and set our own
			int eulaState = LegacySettings.getEulaState(ctx);
			Log.i(TAG, "getEulaState - imported legacy eula state: " + eulaState);

			switch (eulaState)
			{
				case EULA_STATE_ACCEPTED:
					prefs.put(EULA_ACCEPTED, EULA_STATE_ACCEPTED);
					return EULA_STATE_ACCEPTED;

				case EULA_STATE_DECLINED:
					prefs.put(EULA_ACCEPTED, EULA_STATE_DECLINED);
					return EULA_STATE_DECLINED;

				default:
					prefs.put(EULA_ACCEPTED, EULA_STATE_UNKNOWN);
					return EULA_STATE_UNKNOWN;
			}
		}
	}

	/**
	 * Determine whether passive mode is turned on or off, from the policy
	 * "passive" value or, when that is not set, from the resource default.
	 *
	 * @param ctx -
	 *            Context
	 * @param policy -
	 *            Policy from Bootstrap
	 *
	 * @returns true for passive mode
	 *
	 */
	static boolean getPassiveMode(@NonNull Context ctx, @NonNull Policy policy)
	{
		// -1 stands for "not set in policy". For example, passive 0 gives false, 2 gives true, and
		// a missing value gives the resource default.
		int passiveFlag = policy.getValueInteger(ctx, "passive", -1);
		boolean defaultPassiveMode = ctx.getResources().getBoolean(R.bool.ds_passive_mode_default);

		if (passiveFlag >= 0)
		{
			return passiveFlag > 0;
		}
		else
		{
			return defaultPassiveMode;
		}
	}

	/**
	 * Gets whether the normal bootstrap process has been completed successfully
	 *
	 * @param ctx
	 *
	 * @return true if Bootstrap is done and false otherwise.
	 */
	static boolean getBootstrapCompleted(@NonNull Context ctx)
	{
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES, true);
		return prefs.get(BOOTSTRAP_COMPLETED, false);
	}

	/**
	 * Clears the registration such that the next device-identifier job will bootstrap
	 * a fully new identity.
	 *
	 * @param ctx
	 */
	static void clearRegistration(@NonNull Context ctx, @NonNull Core.Handle core)
	{
		// Resets the progress flags so prime starts again from the identifier job. Earlier puts
		// pass false and the last passes true, the same pattern used wherever this class writes
		// several keys together. EULA state, CREDENTIAL_MANAGEMENT_COMPLETED and both identifier
		// sets are left unchanged. The core layer is then told that the registration is unknown.
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES);
		prefs.put(BOOTSTRAP_COMPLETED, false, false);
		prefs.put(DEVICE_REGISTRATION_STARTED, false, false);
		prefs.put(ACCOUNT_SETUP_COMPLETED, false, false);
		prefs.put(DEVICE_REGISTRATION_COMPLETED, false, false);
		prefs.put(VPN_REGISTRATION_COMPLETED, false, false);
		prefs.put(ACTIVE_APP_VERIFIED, false, false);
		prefs.put(DEVICE_PROPERTIES_NEEDS_UPDATE, false, true);

		core.get().hotspotSetRegistration(ctx, Hotspot.DS_CONNECT_REG_UNKNOWN);
	}

	/**
	 * Imports the legacy username style, identifiers and device id into the
	 * new prefs file, unless identifiers have already been saved.
	 *
	 * @param ctx
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	static int importIdentifiers(@NonNull Context ctx)
	{
		// Returns early once any identifier type is saved, so a legacy import succeeds at most
		// once and never overwrites identifiers saved by the newer calls.
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES, true);

		if (prefs.get(LAST_DEVICEID_TYPE, TYPE_EMPTY) != TYPE_EMPTY)
		{
			return SAVE_IDENTIFIERS_NO_ACTION;
		}

		int legacyUsernameStyle = LegacySettings.getUsernameStyle(ctx);
		int usernameStyleType;
		// Maps each legacy username style to a TYPE_* value. The hashed style and unknown styles
		// import nothing.
		switch (legacyUsernameStyle)
		{
			case LegacySettings.MDN_RANDOM:
				usernameStyleType = TYPE_RANDOM;
				break;
			case LegacySettings.MDN_ADVERT_ID:
				usernameStyleType = TYPE_ADVERT_ID;
				break;
			case LegacySettings.MDN_PLAIN_TEXT:
				usernameStyleType = TYPE_PHONE;
				break;
			case LegacySettings.MDN_NEVER:
				usernameStyleType = TYPE_ANDROID_ID;
				break;
			case LegacySettings.MDN_HASHED:
				Log.e(TAG, "importIdentifiers - found mdn hashed option which is supposed to be unused.  Aborting.");
				return SAVE_IDENTIFIERS_NO_ACTION;
			default:
				Log.d(TAG, "importIdentifiers - nothing found.  Exiting.");
				return SAVE_IDENTIFIERS_NO_ACTION;
		}

		Log.i(TAG, "importIdentifiers - imported legacy username style: " + legacyUsernameStyle);

		Hotspot.DeviceIdentifiers identifiers = LegacySettings.getIdentifiers(ctx);
		Log.i(TAG, "importIdentifiers - imported legacy identifiers: " + identifiers.toString());

		String deviceId = LegacySettings.getDeviceId(ctx);
		// Sets the legacy device id on the received set. Because the saved type is still
		// TYPE_EMPTY, melding keeps this id for random and phone types where it is non-null.
		identifiers.deviceId = deviceId;
		Log.i(TAG, "importIdentifiers - imported legacy deviceId: " + identifiers.deviceId);

		return Bootstrap.saveIdentifiers(ctx, usernameStyleType, identifiers);
	}

	/**
	 * Saves identifiers for the random user type, optionally with a newly
	 * generated device id.
	 *
	 * @param ctx
	 * @param withDeviceId - true to generate a device id
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	static int useRandomIdentifiers(@NonNull Context ctx, boolean withDeviceId)
	{
		Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();
		// The generated id is a random UUID string. When no id is passed and none was saved
		// before, meldDeviceIdentifiers generates one itself.
		identifiers.deviceId = withDeviceId ? UUID.randomUUID().toString() : null;
		return saveIdentifiers(ctx, TYPE_RANDOM, identifiers);
	}

	/**
	 * Saves Identifiers for User Type Android ID
	 *
	 * @param ctx
	 * @param androidId
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	static int saveIdentifiers(@NonNull Context ctx, String androidId)
	{
		Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();
		identifiers.androidId = androidId;
		return saveIdentifiers(ctx, TYPE_ANDROID_ID, identifiers);
	}

	/**
	 * Saves Identifiers for User Type Advert ID
	 *
	 * @param ctx
	 * @param advertId
	 * @param limitTrackingFlag
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	static int saveIdentifiers(@NonNull Context ctx, String advertId, boolean limitTrackingFlag)
	{
		Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();
		identifiers.advertId = advertId;
		identifiers.limitTracking = limitTrackingFlag;
		return saveIdentifiers(ctx, TYPE_ADVERT_ID, identifiers);
	}

	/**
	 * Saves Identifiers for User Type Phone
	 *
	 *
	 * @param ctx
	 * @param imei
	 * @param meid
	 * @param wifiMac
	 * @param iccid
	 * @param phoneNumber
	 * @param subscriberId
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	static int saveIdentifiers(@NonNull Context ctx, String imei,
							   String meid,
	                           String wifiMac,
	                           String iccid,
	                           String phoneNumber,
	                           String subscriberId)
	{
		Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();
		identifiers.imei = imei;
		identifiers.meid = meid;
		identifiers.wifiMac = wifiMac;
		identifiers.iccid = iccid;
		identifiers.phoneNumber = phoneNumber;
		identifiers.subscriberId = subscriberId;
		return saveIdentifiers(ctx, TYPE_PHONE, identifiers);
	}

	/**
	 * Does most of the work for saveIdentifiers.  Normalizes the received
	 * identifiers, melds them with the previously saved set and saves the
	 * result when something changed.
	 *
	 * @param ctx
	 * @param uuidType
	 * @param receivedIdents
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	private static int saveIdentifiers(@NonNull Context ctx, int uuidType, Hotspot.DeviceIdentifiers receivedIdents)
	{
		// Normalises the input before melding. Empty strings become null, and an imei or meid of
		// "0" becomes null. substring(0, 1) below is therefore never called on an empty string.
		if (receivedIdents == null || receivedIdents.isEmpty())
		{
			return SAVE_IDENTIFIERS_NO_ACTION;
		}
		if (receivedIdents.imei != null && (receivedIdents.imei.equals("0") || receivedIdents.imei.length() == 0))
		{
			receivedIdents.imei = null;
		}
		if (receivedIdents.meid != null && (receivedIdents.meid.equals("0") || receivedIdents.meid.length() == 0))
		{
			receivedIdents.meid = null;
		}
		// An imei that starts with a hex letter A-F, or that is longer than 16 characters, is
		// moved to meid. For example, "A1000012345678" becomes the meid.
		if (receivedIdents.imei != null)
		{
			if (receivedIdents.imei.substring(0, 1).matches("[A-Fa-f]"))
			{
				receivedIdents.meid = receivedIdents.imei;
				receivedIdents.imei = null;
			}
			else if (receivedIdents.imei.length() > 16)
			{
				receivedIdents.meid = receivedIdents.imei;
				receivedIdents.imei = null;
			}
		}
		// Conversely, an meid that starts with anything other than A-F and has at most 16
		// characters is moved to imei, overwriting any imei already there. A digit-led value over
		// 16 characters moved above stays in meid because of the length test.
		if (receivedIdents.meid != null)
		{
			if (!receivedIdents.meid.substring(0, 1).matches("[A-Fa-f]")) //is not a hex
			{
				if (receivedIdents.meid.length() <= 16)
				{
					receivedIdents.imei = receivedIdents.meid;
					receivedIdents.meid = null;
				}
			}
		}
		if (receivedIdents.iccid != null)
		{
			if (receivedIdents.iccid.isEmpty())
			{
				receivedIdents.iccid = null;
			}
		}
		if (receivedIdents.wifiMac != null)
		{
			// Colons are stripped and the letters lowercased, so "AA:BB:CC:00:11:22" becomes
			// "aabbcc001122".
			receivedIdents.wifiMac = receivedIdents.wifiMac.replaceAll(":", "").toLowerCase();
			if (receivedIdents.wifiMac.isEmpty())
			{
				receivedIdents.wifiMac = null;
			}
		}
		if (receivedIdents.operatorName != null)
		{
			if (receivedIdents.operatorName.isEmpty())
			{
				receivedIdents.operatorName = null;
			}
		}
		if (receivedIdents.phoneNumber != null)
		{
			if (receivedIdents.phoneNumber.isEmpty())
			{
				receivedIdents.phoneNumber = null;
			}
		}
		if (receivedIdents.androidId != null)
		{
			if (receivedIdents.androidId.isEmpty())
			{
				receivedIdents.androidId = null;
			}
		}
		if (receivedIdents.advertId != null)
		{
			if (receivedIdents.advertId.isEmpty())
			{
				receivedIdents.advertId = null;
			}
		}
		// A missing tracking flag becomes false, so for advert ids the new flag is never null when
		// melding.
		if (receivedIdents.limitTracking == null)
		{
			receivedIdents.limitTracking = false;
		}
		if (receivedIdents.subscriberId != null)
		{
			if (receivedIdents.subscriberId.isEmpty())
			{
				receivedIdents.subscriberId = null;
			}
		}

		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES);

		// Get the previous set of identifiers and meld the received ones into it.
		String savedJSON = prefs.get(LAST_DEVICE_IDENTIFIERS, null);
		Hotspot.DeviceIdentifiers savedIdents = Hotspot.DeviceIdentifiers.fromJsonString(savedJSON);
		int savedUUIDType = prefs.get(LAST_DEVICEID_TYPE, TYPE_EMPTY);
		// A device id saved under another identifier type is dropped so the melded set derives a
		// fresh one. For example, switching from random to Android ID makes the Android ID the new
		// device id and returns a registration result.
		if (savedUUIDType != uuidType)
		{
			// The saved device id belongs to another identifier type
			savedIdents.deviceId = null;
		}
		Hotspot.DeviceIdentifiers newIdents = new Hotspot.DeviceIdentifiers();

		int identifiersState = meldDeviceIdentifiers(uuidType, savedIdents, receivedIdents, newIdents);

		// Writes the LAST_* keys only when melding reports a change. checkDeviceIdentifiers later
		// compares them with the adopted set.
		if (identifiersState != SAVE_IDENTIFIERS_NO_ACTION)
		{
			//Save the current identifier set and uuid type back for next use
			String newJSONIdentifierStr = newIdents.toJsonString();
			prefs.put(LAST_DEVICE_IDENTIFIERS, newJSONIdentifierStr, false);
			prefs.put(LAST_DEVICEID_TYPE, uuidType, true);
		}

		return identifiersState;
	}

	/**
	 * Helper function for saveIdentifiers
	 *
	 * Takes in infomation and returns the "melded" information for Identifiers
	 * and UUIDType
	 *
	 * @param uuidType
	 * @param oldIdentifiers
	 * @param newIdentifiers
	 * @param goodIdentifiers
	 *
	 * @return the state of the identifiers.  One of the SAVE_IDENTIFIERS_*
	 * values.
	 */
	private static int meldDeviceIdentifiers(int uuidType,
			Hotspot.DeviceIdentifiers oldIdentifiers,
			Hotspot.DeviceIdentifiers newIdentifiers,
			Hotspot.DeviceIdentifiers goodIdentifiers)
	{
		// Builds goodIdentifiers from the old and new sets, filling only the fields that the given
		// type handles. For example, the Android ID type copies just androidId and deviceId. An
		// unlisted type such as TYPE_EMPTY leaves goodIdentifiers blank and returns no action.
		int aResult = SAVE_IDENTIFIERS_NO_ACTION;

		switch (uuidType)
		{
			// A new or changed Android ID is adopted, but it becomes the device id, and needs
			// registration, only when there is no old device id. For example, old {androidId
			// "abc", deviceId "abc"} with new "def" gives androidId "def", deviceId "abc" and no
			// action.
			case TYPE_ANDROID_ID:
				if (oldIdentifiers.androidId == null)
				{
					if (newIdentifiers.androidId != null)
					{
						//Previous ID empty and current not empty
						goodIdentifiers.androidId = newIdentifiers.androidId;
						if (oldIdentifiers.deviceId == null)
							//Sets deviceID
						{
							aResult = SAVE_IDENTIFIERS_REGISTRATION;
							goodIdentifiers.deviceId = newIdentifiers.androidId;
						} else
						{
							goodIdentifiers.deviceId = oldIdentifiers.deviceId;
						}
					} else
					{
						//Use old since both are null
						goodIdentifiers.androidId = oldIdentifiers.androidId;
						goodIdentifiers.deviceId = oldIdentifiers.deviceId;
					}

				} else if (!oldIdentifiers.androidId.equals(newIdentifiers.androidId)
						   && (newIdentifiers.androidId != null))
				{
					//Current id does not equal new id
					goodIdentifiers.androidId = newIdentifiers.androidId;
					if (oldIdentifiers.deviceId == null)
					{
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
						goodIdentifiers.deviceId = newIdentifiers.androidId;
					} else
					{
						goodIdentifiers.deviceId = oldIdentifiers.deviceId;
					}

				} else
				{
					//Use current since new id equals old id
					goodIdentifiers.androidId = oldIdentifiers.androidId;
					goodIdentifiers.deviceId = oldIdentifiers.deviceId;
				}
				break;
			// A new or changed advert id replaces the device id too and always needs registration.
			// A changed tracking flag alone gives a properties update. When both flags are null,
			// goodIdentifiers.limitTracking stays unset.
			case TYPE_ADVERT_ID:
				if (oldIdentifiers.advertId == null)
				{
					if (newIdentifiers.advertId != null)
					{
						//Previous ID empty and current not empty
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
						goodIdentifiers.advertId = newIdentifiers.advertId;
						goodIdentifiers.deviceId = newIdentifiers.advertId;
					} else
					{
						//Use old since both are null
						goodIdentifiers.advertId = oldIdentifiers.advertId;
						goodIdentifiers.deviceId = oldIdentifiers.deviceId;
					}

				} else if (!oldIdentifiers.advertId.equals(newIdentifiers.advertId)
						   && (newIdentifiers.advertId != null))
				{
					//Current id does not equal new id
					aResult = SAVE_IDENTIFIERS_REGISTRATION;
					goodIdentifiers.advertId = newIdentifiers.advertId;
					goodIdentifiers.deviceId = newIdentifiers.advertId;
				} else
				{
					//Use current since new id equals old id
					goodIdentifiers.advertId = oldIdentifiers.advertId;
					goodIdentifiers.deviceId = oldIdentifiers.deviceId;
				}

				if (oldIdentifiers.limitTracking == null)
				{
					if (newIdentifiers.limitTracking != null)
					{
						//Previous tacking flag is empty and current is not empty
						goodIdentifiers.limitTracking = newIdentifiers.limitTracking;
						if (aResult == SAVE_IDENTIFIERS_NO_ACTION)
						{
							//No change to registration or core.  Need to push tracking flag.
							aResult = SAVE_IDENTIFIERS_PROPERTIES_UPDATE;
						}
					}
					//No else case needed since no items changed
				} else if (!oldIdentifiers.limitTracking.equals(newIdentifiers.limitTracking)
						   && (newIdentifiers.limitTracking != null))
				{
					//Current id does not equal new id
					goodIdentifiers.limitTracking = newIdentifiers.limitTracking;
					if (aResult == SAVE_IDENTIFIERS_NO_ACTION)
					{
						//No change to registration or core.  Need to push tracking flag.
						aResult = SAVE_IDENTIFIERS_PROPERTIES_UPDATE;
					}
				} else
				{
					//Use current since new id equals old id
					goodIdentifiers.limitTracking = oldIdentifiers.limitTracking;
				}
				break;

			// Needs registration when no id was saved, generating a UUID if the new set has none,
			// or when a non-null new id differs from the saved one.
			case TYPE_RANDOM:
				if (oldIdentifiers.deviceId == null)
				{
					if (newIdentifiers.deviceId == null)
					{
						//Both values are null
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
						goodIdentifiers.deviceId = UUID.randomUUID().toString();
					} else
					{
						//Old is null Other is not
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
						goodIdentifiers.deviceId = newIdentifiers.deviceId;
					}
				} else if (!oldIdentifiers.deviceId.equals(newIdentifiers.deviceId)
						   && (newIdentifiers.deviceId != null))
				{
					//Strings do not match and new is not null
					aResult = SAVE_IDENTIFIERS_REGISTRATION;
					goodIdentifiers.deviceId = newIdentifiers.deviceId;
				} else
				{
					//Strings do match so nothing changed
					goodIdentifiers.deviceId = oldIdentifiers.deviceId;
				}
				break;

			// A saved device id is kept. Otherwise each new or changed value among deviceId, imei,
			// meid and wifiMac overwrites the device id in that order, so the last one wins. For
			// example, with nothing saved, new imei "x" and wifiMac "y" give deviceId "y" and a
			// registration result.
			case TYPE_PHONE:

				if (oldIdentifiers.deviceId == null)
				{
					if (newIdentifiers.deviceId != null)
					{
						goodIdentifiers.deviceId = newIdentifiers.deviceId;
						aResult = SAVE_IDENTIFIERS_REGISTRATION;

					}
				} else
				{
					goodIdentifiers.deviceId = oldIdentifiers.deviceId;
				}

				if (oldIdentifiers.imei == null)
				{
					if (newIdentifiers.imei != null)
					{
						goodIdentifiers.imei = newIdentifiers.imei;

						//Use the new imei as device id when there is none yet
						if (oldIdentifiers.deviceId == null)
						{
							goodIdentifiers.deviceId = newIdentifiers.imei;
							aResult = SAVE_IDENTIFIERS_REGISTRATION;
						}
					}
				}
				else if (!oldIdentifiers.imei.equals(newIdentifiers.imei)
						 && (newIdentifiers.imei != null))
				{
					goodIdentifiers.imei = newIdentifiers.imei;
					//Use the new imei as device id when there is none yet
					if (oldIdentifiers.deviceId == null)
					{
						goodIdentifiers.deviceId = newIdentifiers.imei;
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
					}
				}
				else
				{
					goodIdentifiers.imei = oldIdentifiers.imei;
				}

				if (oldIdentifiers.meid == null)
				{
					if (newIdentifiers.meid != null)
					{
						goodIdentifiers.meid = newIdentifiers.meid;

						//Use the new meid as device id when there is none yet
						if (oldIdentifiers.deviceId == null)
						{
							goodIdentifiers.deviceId = newIdentifiers.meid;
							aResult = SAVE_IDENTIFIERS_REGISTRATION;
						}
					}
				}
				else if (!oldIdentifiers.meid.equals(newIdentifiers.meid)
						 && (newIdentifiers.meid != null))
				{
					goodIdentifiers.meid = newIdentifiers.meid;

					//Use the new meid as device id when there is none yet
					if (oldIdentifiers.deviceId == null)
					{
						goodIdentifiers.deviceId = newIdentifiers.meid;
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
					}
				} else
				{
					goodIdentifiers.meid = oldIdentifiers.meid;
				}

				if (oldIdentifiers.wifiMac == null)
				{
					if (newIdentifiers.wifiMac != null)
					{
						goodIdentifiers.wifiMac = newIdentifiers.wifiMac ;

						//Use the new mac as device id when there is none yet
						if (oldIdentifiers.deviceId == null)
						{
							goodIdentifiers.deviceId = newIdentifiers.wifiMac;
							aResult = SAVE_IDENTIFIERS_REGISTRATION;
						}
					}
				}
				else if (!oldIdentifiers.wifiMac.equals(newIdentifiers.wifiMac)
						 && (newIdentifiers.wifiMac != null))
				{
					goodIdentifiers.wifiMac = newIdentifiers.wifiMac;

					//Use the new mac as device id when there is none yet
					if (oldIdentifiers.deviceId == null)
					{
						goodIdentifiers.deviceId = newIdentifiers.wifiMac;
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
					}
				} else
				{
					goodIdentifiers.wifiMac = oldIdentifiers.wifiMac;
				}

				// A new or changed phone number always needs registration, because getUsername
				// uses the phone number as the username for this type.
				if (oldIdentifiers.phoneNumber == null)
				{
					if (newIdentifiers.phoneNumber != null)
					{
						goodIdentifiers.phoneNumber = newIdentifiers.phoneNumber;
						aResult = SAVE_IDENTIFIERS_REGISTRATION;
					}
				} else if (!oldIdentifiers.phoneNumber.equals(newIdentifiers.phoneNumber)
						   && (newIdentifiers.phoneNumber != null))
				{
					goodIdentifiers.phoneNumber = newIdentifiers.phoneNumber;
					aResult = SAVE_IDENTIFIERS_REGISTRATION;

				} else
				{
					goodIdentifiers.phoneNumber = oldIdentifiers.phoneNumber;
				}

				//Always take the new iccid
				goodIdentifiers.iccid = newIdentifiers.iccid;

				//Subscriber id changes do not require registration.
				if (oldIdentifiers.subscriberId == null)
				{
					if (newIdentifiers.subscriberId != null)
					{
						goodIdentifiers.subscriberId = newIdentifiers.subscriberId;
					}
				}
				else if (!oldIdentifiers.subscriberId.equals(newIdentifiers.subscriberId)
						&& (newIdentifiers.subscriberId != null))
				{
					goodIdentifiers.subscriberId=  newIdentifiers.subscriberId;
				}
				else
				{
					goodIdentifiers.subscriberId = oldIdentifiers.subscriberId;
				}

				break;
		}
		return aResult;
	}

	/**
	 * Gets the current subscriber ID (aka imsi).
	 *
	 * @param ctx
	 *
	 * @return the subscriber id or null if there is none
	 */
	static String getSubscriberId(@NonNull Context ctx)
	{
		// Reads the adopted set, not the LAST_* one, so a newly saved subscriber id shows up only
		// after checkDeviceIdentifiers has run.
		Hotspot.DeviceIdentifiers currentIdentifiers = getIdentifiers(ctx);

		if (currentIdentifiers == null)
		{
			return null;
		}

		return currentIdentifiers.subscriberId;
	}

	/**
	 * Gets the current identifiers
	 *
	 * @param ctx
	 *
	 * @return the identifiers
	 */
	static Hotspot.DeviceIdentifiers getIdentifiers(@NonNull Context ctx)
	{
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES, true);
		String currentIdsJSONStr = prefs.get(DEVICE_IDENTIFIERS, null);
		return Hotspot.DeviceIdentifiers.fromJsonString(currentIdsJSONStr);
	}

	/**
	 * Gets the current uuid or null if there is none
	 *
	 * @param ctx
	 *
	 * @return the current uuid
	 */
	static String getUuid(@NonNull Context ctx)
	{
		PrefsHelper prefs = new PrefsHelper (ctx, PREFERENCES);
		String currentUuid = prefs.get(CURRENT_UUID, null);
		// On a cache miss, a temporary core handle is opened and its reference dropped in finally,
		// and whatever value came back is cached.
		if (currentUuid == null)
		{
			//Don't have a uuid yet so get it from the core layer
			Core.Handle hotspot = Core.createHandle(ctx);
			try
			{
				if (hotspot != null)
				{
					currentUuid = hotspot.get().hotspotUuid();
				}
			}
			finally
			{
				if (hotspot != null) hotspot.removeRef();
			}
			prefs.put(CURRENT_UUID, currentUuid);
		}
		return currentUuid;
	}

	/**
	 * Tells Bootstrap to start relevant services.
	 *
	 * @param ctx
	 */
	static void startServices(@NonNull Context ctx)
	{
		// Schedules only the identifier check. Every later step is chained from that job.
		scheduleDeviceIdentifiersJob(ctx);
	}

	/**
	 * Tells Bootstrap to stop its jobs.
	 *
	 * @param ctx
	 */
	static void stopServices(@NonNull Context ctx)
	{
		// Cancels every job in the chain, but not the prime jobs, so a pending prime can still
		// restart it.
		try
		{
			WorkManager jobManager = WorkManager.getInstance();
			jobManager.cancelUniqueWork(DEVICE_IDENTIFIERS_JOB_TAG);
			jobManager.cancelUniqueWork(DEVICE_REGISTRATION_JOB_TAG);
			jobManager.cancelUniqueWork(ACCOUNT_SETUP_JOB_TAG);
			jobManager.cancelUniqueWork(CREDENTIAL_MANAGEMENT_JOB_TAG);
			jobManager.cancelUniqueWork(VPN_REGISTRATION_JOB_TAG);
			jobManager.cancelUniqueWork(ACTIVE_APP_JOB_TAG);
			jobManager.cancelUniqueWork(DEVICE_PROPERTIES_UPDATE_JOB_TAG);
		}
		catch (Exception e)
		{
			Log.e(TAG, "stopServices - error: " + e.toString());
		}
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork()
	{
		// startWork dispatches on the tag, and each handler returns the future that its thread
		// completes later. The NO_THREAD placeholder makes this job count in sRunningJobs at once
		// and lets onStopped find an entry. An unknown tag or a thrown exception falls through,
		// removes the entry and reports success so WorkManager does not retry.
		String tag = getInputData().getString(INPUT_TAG);
		SettableFuture<Result> future = SettableFuture.create();
		Log.d(TAG, "startWork - " + tag);
		try
		{
			sRunningJobs.put(tag, NO_THREAD);
			switch (tag)
			{
			case PRIME_JOB_TAG:
			case FUTURE_PRIME_JOB_TAG:
				return prime(future);
			case DEVICE_IDENTIFIERS_JOB_TAG:
				return checkDeviceIdentifiers(future);
			case DEVICE_REGISTRATION_JOB_TAG:
				return deviceRegistration(future);
			case ACCOUNT_SETUP_JOB_TAG:
				return accountSetup(future);
			case CREDENTIAL_MANAGEMENT_JOB_TAG:
				return credentialManagement(future);
			case VPN_REGISTRATION_JOB_TAG:
				return vpnRegistration(future);
			case ACTIVE_APP_JOB_TAG:
				return checkActiveApp(future);
			case DEVICE_PROPERTIES_UPDATE_JOB_TAG:
				return devicePropertiesUpdate(future);
			default:
				Log.e(TAG, "startWork - Unexpected job tag: " + tag);
				break;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "startWork - error", e);
		}
		sRunningJobs.remove(tag);
		future.set(Result.success());
		return future;
	}

	/**
	 * WorkManager calls this when it stops the work. It marks the thread stopped, releases the
	 * lock only if this job's id is still in sJobTag, and drops any core handle. The two async
	 * jobs also unregister their receiver, and a deferred prime is scheduled to pick the chain up
	 * again.
	 */
	@Override
	public void onStopped()
	{
		Context ctx = getApplicationContext();
		String tag = getInputData().getString(INPUT_TAG);
		Log.w(TAG, "onStopped - " + tag);
		try
		{
			JobThread thread = sRunningJobs.get(tag);
			boolean hasRunner = (thread != null);
			if (hasRunner)
			{
				thread.markStopped();
			}
			boolean currentJob = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
			if (currentJob)
			{
				Log.w(TAG, "onStopped - still current job, releasing lock");
				sJobLock.release();
			}
			Core.Handle core = sCoreHandles.remove(tag);
			if (core != null)
			{
				core.removeRef();
			}
			switch (tag)
			{
			case PRIME_JOB_TAG:
			case FUTURE_PRIME_JOB_TAG:
				break;
			case DEVICE_IDENTIFIERS_JOB_TAG:
				break;
			case DEVICE_REGISTRATION_JOB_TAG:
				if (mBootstrapReceiver != null)
				{
					mBootstrapReceiver.unregister(ctx);
					mBootstrapReceiver = null;
				}
				break;
			case ACCOUNT_SETUP_JOB_TAG:
				break;
			case CREDENTIAL_MANAGEMENT_JOB_TAG:
				break;
			case VPN_REGISTRATION_JOB_TAG:
				break;
			case ACTIVE_APP_JOB_TAG:
				break;
			case DEVICE_PROPERTIES_UPDATE_JOB_TAG:
				if (mBootstrapReceiver != null)
				{
					mBootstrapReceiver.unregister(ctx);
					mBootstrapReceiver = null;
				}
				break;
			default:
				Log.e(TAG, "onStopped - Unexpected job tag: " + tag);
			}
			// Reschedules only when this job held the lock or had a map entry. A job that never
			// got that far needs no restart.
			if (currentJob || hasRunner)
			{
				schedulePrimeJob(ctx, FUTURE_PRIME_JOB_TAG);
			}
			else
			{
				Log.w(TAG, "onStopped - job is not current job nor does it have a thread.  Taking no action for " + tag);
			}
			// Logs the live thread's state and stack trace. The NO_THREAD placeholder is skipped
			// because it was never started.
			if ((thread != null) && (thread != NO_THREAD))
			{
				boolean isAlive = thread.isAlive();
				boolean isInterrupted = thread.isInterrupted();
				Thread.State state = thread.getState();
				StringBuilder msg = new StringBuilder();
				msg.append("onStopped - ")
						.append(currentJob ? "current" : "other")
						.append(" job stopped.  Thread is ")
						.append(isAlive ? "alive" : "not alive")
						.append(" and ")
						.append(isInterrupted ? "interrupted." : "not interrupted, ")
						.append("state = ")
						.append(state);
				msg.append('\n');
				for (StackTraceElement element : thread.getStackTrace())
				{
					msg.append(element);
					msg.append('\n');
				}
				Log.w(TAG, msg.toString());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,  "onStopped - error: " + e);
		}
		finally
		{
			// The map entry is removed on every path, so a stale entry cannot block prime's
			// job-count check.
			sRunningJobs.remove(tag);
		}
	}

	/**
	 * Both prime tags share one request shape, and only the future tag gets the DEFERRED_JOB_BASE
	 * delay. KEEP collapses repeated calls into the one pending request. Prime jobs have no
	 * network constraint, unlike the registration steps.
	 */
	private static void schedulePrimeJob(@NonNull Context ctx, @NonNull String tag)
	{
		Log.d(TAG, "schedulePrimeJob - " + tag);
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, tag).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(tag);
			builder.setInputData(input);
			if (tag.equals(FUTURE_PRIME_JOB_TAG))
			{
				builder.setInitialDelay(DEFERRED_JOB_BASE, TimeUnit.SECONDS);
			}

			WorkManager.getInstance().enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "schedulePrimeJob - error " + e.toString());
		}
	}

	/**
	 * No constraints, so the identifier check runs as soon as WorkManager allows it.
	 */
	private static void scheduleDeviceIdentifiersJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleDeviceIdentifiersJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, DEVICE_IDENTIFIERS_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(DEVICE_IDENTIFIERS_JOB_TAG);
			builder.setInputData(input);

			WorkManager.getInstance().enqueueUniqueWork(DEVICE_IDENTIFIERS_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleDeviceIdentifiersJob - error " + e.toString());
		}
	}

	/**
	 * Requires a connected network because the job waits on a reply from the core layer. KEEP
	 * ignores the request while one with the same name is queued or running.
	 */
	private static void scheduleDeviceRegistrationJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleDeviceRegistrationJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, DEVICE_REGISTRATION_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(DEVICE_REGISTRATION_JOB_TAG);
			builder.setInputData(input);

			Constraints constraints = new Constraints.Builder()
											  .setRequiredNetworkType(NetworkType.CONNECTED)
											  .build();
			builder.setConstraints(constraints);

			WorkManager.getInstance().enqueueUniqueWork(DEVICE_REGISTRATION_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleDeviceRegistrationJob - error " + e.toString());
		}
	}

	/**
	 * Requires a connected network for the core layer account calls. KEEP avoids duplicates.
	 */
	private static void scheduleAccountSetupJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleAccountSetupJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, ACCOUNT_SETUP_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(ACCOUNT_SETUP_JOB_TAG);
			builder.setInputData(input);

			Constraints constraints = new Constraints.Builder()
											  .setRequiredNetworkType(NetworkType.CONNECTED)
											  .build();
			builder.setConstraints(constraints);

			WorkManager.getInstance().enqueueUniqueWork(ACCOUNT_SETUP_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleAccountSetupJob - error " + e.toString());
		}
	}

	/**
	 * Requires a connected network for the credential calls. KEEP avoids duplicates.
	 */
	private static void scheduleCredentialManagementJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleCredentialManagementJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, CREDENTIAL_MANAGEMENT_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(CREDENTIAL_MANAGEMENT_JOB_TAG);
			builder.setInputData(input);

			Constraints constraints = new Constraints.Builder()
											  .setRequiredNetworkType(NetworkType.CONNECTED)
											  .build();
			builder.setConstraints(constraints);

			WorkManager.getInstance().enqueueUniqueWork(CREDENTIAL_MANAGEMENT_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleCredentialManagementJob - error " + e.toString());
		}
	}

	/**
	 * Requires a connected network. KEEP avoids duplicates.
	 */
	private static void scheduleVpnRegistrationJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleVpnRegistrationJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, VPN_REGISTRATION_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(VPN_REGISTRATION_JOB_TAG);
			builder.setInputData(input);

			Constraints constraints = new Constraints.Builder()
											  .setRequiredNetworkType(NetworkType.CONNECTED)
											  .build();
			builder.setConstraints(constraints);

			WorkManager.getInstance().enqueueUniqueWork(VPN_REGISTRATION_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleVpnRegistrationJob - error " + e.toString());
		}
	}

	/**
	 * No network constraint. The active-app check only reads package data and local preferences.
	 */
	private static void scheduleActiveAppJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleActiveAppJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, ACTIVE_APP_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(ACTIVE_APP_JOB_TAG);
			builder.setInputData(input);

			WorkManager.getInstance().enqueueUniqueWork(ACTIVE_APP_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleActiveAppJob - error " + e.toString());
		}
	}

	/**
	 * Requires a connected network for the properties push that the receiver waits on.
	 */
	private static void scheduleDevicePropertiesUpdateJob(@NonNull Context ctx)
	{
		Log.d(TAG, "scheduleDevicePropertiesUpdateJob");
		try
		{
			Data input = new Data.Builder().putString(INPUT_TAG, DEVICE_PROPERTIES_UPDATE_JOB_TAG).build();

			OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(Bootstrap.class);
			builder.addTag(DEVICE_PROPERTIES_UPDATE_JOB_TAG);
			builder.setInputData(input);

			Constraints constraints = new Constraints.Builder()
											  .setRequiredNetworkType(NetworkType.CONNECTED)
											  .build();
			builder.setConstraints(constraints);

			WorkManager.getInstance().enqueueUniqueWork(DEVICE_PROPERTIES_UPDATE_JOB_TAG, ExistingWorkPolicy.KEEP, builder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleDevicePropertiesUpdateJob - error " + e.toString());
		}
	}

	/**
	 * prime only decides and schedules the next job. It gives up when any other job is in
	 * sRunningJobs, meaning a size over 1 since its own entry is there, and it checks this both
	 * before and inside the thread. It uses tryAcquire rather than acquire, so it abandons instead
	 * of waiting, and an exception gives a retry result.
	 */
	private ListenableFuture<Result> prime(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		if (sRunningJobs.size() > 1)
		{
			Log.i(TAG, "prime - already another job running.  Abort.");
			sRunningJobs.remove(tag);
			result.set(Result.success());
			return result;
		}
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					boolean retry = false;
					try
					{
						Log.d(TAG, "prime - wait");
						if (sRunningJobs.size() > 1)
						{
							Log.i(TAG, "prime - already another job running.  Abort.");
						}
						else
						{
							// Non-blocking, so a prime never queues behind a long async
							// registration that still holds the permit.
							boolean gotLock = sJobLock.tryAcquire();
							if (gotLock)
							{
								sJobTag.set(jobTagToId(tag));
								try
								{
									Log.d(TAG, "prime - start");
									// Cancel the other prime job so only one of them runs.
									try
									{
										WorkManager.getInstance().cancelUniqueWork((tag.equals(FUTURE_PRIME_JOB_TAG) ? PRIME_JOB_TAG : FUTURE_PRIME_JOB_TAG));
									}
									catch (Throwable t)
									{
										Log.e(TAG, "prime - couldn't cancel job: " + t.toString());
									}
									// The order of checks mirrors the flag order. Once bootstrap
									// is complete, a pending properties push or a stuck
									// WAITINGFORBOOTSTRAP state is handled. Before registration
									// has started, only the identifier job is scheduled. After
									// that, the first incomplete step runs, but only once the EULA
									// is accepted.
									Policy policy = Connect.getPolicy(ctx);
									// Carrier policy
									if (!Connect.isCarrierAllowed(ctx, policy))
									{
										Log.i(TAG, "prime - carrier not allowed, aborting.");
										// Returning here still runs the inner finally, which
										// releases the lock, and the outer finally, which
										// completes the future with success.
										return;
									}
									PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
									if (prefs.get(BOOTSTRAP_COMPLETED, false))
									{
										// Need device properties update
										if (prefs.get(DEVICE_PROPERTIES_NEEDS_UPDATE, false))
										{
											Log.i(TAG, "prime - device properties needs update");
											scheduleDevicePropertiesUpdateJob(ctx);
										}
										// Check if we got stuck waiting for
										// bootstrap to finish
										else if (Connect.State.WAITINGFORBOOTSTRAP == Connect.getCurrentState(ctx))
										{
											Log.w(TAG, "prime - appear stuck in WaitingForBootstrap, attempt transition");
											Connect.signalBootstrapComplete(ctx);
										}
										else
										{
											Log.i(TAG, "prime - perhaps we got primed right before bootstrap was finished, taking no action");
										}
									}
									else if (!prefs.get(DEVICE_REGISTRATION_STARTED, false))
									{
										scheduleDeviceIdentifiersJob(ctx);
									}
									else if (prefs.get(EULA_ACCEPTED, EULA_STATE_UNKNOWN) == EULA_STATE_ACCEPTED)
									{
										// Enter or re-enter normal registration
										// processing
										if (!prefs.get(ACCOUNT_SETUP_COMPLETED, false))
										{
											scheduleAccountSetupJob(ctx);
										}
										else if (!prefs.get(DEVICE_REGISTRATION_COMPLETED, false))
										{
											scheduleDeviceRegistrationJob(ctx);
										}
										else if (!prefs.get(CREDENTIAL_MANAGEMENT_COMPLETED, false))
										{
											scheduleCredentialManagementJob(ctx);
										}
										else if (!prefs.get(VPN_REGISTRATION_COMPLETED, false))
										{
											scheduleVpnRegistrationJob(ctx);
										}
										else if (!prefs.get(ACTIVE_APP_VERIFIED, false))
										{
											scheduleActiveAppJob(ctx);
										}
										// Check if we got stuck waiting for
										// bootstrap to finish
										else if (Connect.State.WAITINGFORBOOTSTRAP == Connect.getCurrentState(ctx))
										{
											Log.w(TAG, "prime - appear stuck in WaitingForBootstrap, attempt transition");
											Connect.signalBootstrapComplete(ctx);
										}
										else
										{
											Log.i(TAG, "prime - perhaps we got primed right before bootstrap was finished, taking no action");
										}
									}
									else
									{
										Log.i(TAG, "prime - Eula not accepted.  Aborting.");
									}
									Log.d(TAG, "prime - success");
								}
								catch (Exception e)
								{
									Log.e(TAG, "prime - failed: " + e.toString());
									retry = true;
								}
								finally
								{
									// Releases only if sJobTag still holds this job's id. If
									// onStopped already reset it and released the permit, the
									// permit is not released twice.
									boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
									if (released)
									{
										sJobLock.release();
									}
								}
							}
							else
							{
								Log.d(TAG, "prime - Another job appears to be running. Abandoning: " + tag);
							}
						}
					}
					finally
					{
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			// Replaces the NO_THREAD placeholder before start, so onStopped can mark this thread
			// stopped.
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			// Thread creation or start failed. The lock is released only if this job's id was
			// recorded.
			boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
			if (released)
			{
				sJobLock.release();
			}
			Log.e(TAG, "prime - can't start prime job", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	/**
	 * Unlike the later steps, this job tolerates a prime job running beside it, because prime
	 * schedules it while prime still holds its entry. It abandons when more than two jobs run, or
	 * two run without the prime tag, and then defers through a future prime.
	 */
	private ListenableFuture<Result> checkDeviceIdentifiers(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		int jobCount = sRunningJobs.size();
		if ((jobCount > 2) || ((jobCount > 1) && !sRunningJobs.containsKey(PRIME_JOB_TAG)))
		{
			Log.d(TAG, "checkDeviceIdentifiers - Another job appears to be running. Abandoning: " + tag);
			schedulePrimeJob(ctx, FUTURE_PRIME_JOB_TAG);
			sRunningJobs.remove(tag);
			result.set(Result.success());
			return result;
		}
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					boolean retry = false;
					try
					{
						Log.d(TAG, "checkDeviceIdentifiers - wait");
						int jobCount = sRunningJobs.size();
						if ((jobCount > 2) || ((jobCount > 1) && !sRunningJobs.containsKey(PRIME_JOB_TAG)))
						{
							Log.d(TAG, "checkDeviceIdentifiers - Another job appears to be running. Abandoning: " + tag);
							schedulePrimeJob(ctx, FUTURE_PRIME_JOB_TAG);
						}
						else
						{
							boolean gotLock = sJobLock.tryAcquire();
							if (gotLock)
							{
								sJobTag.set(jobTagToId(tag));
								try
								{
									Log.d(TAG, "checkDeviceIdentifiers - start");

									//Determine state of the identifiers
									PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);

									// Melds with the input set as "new" and the adopted set as
									// "old", under the input's type. A registration result
									// therefore means the freshly saved identifiers differ from
									// the adopted ones in a way that changes the identity.
									String savedIdsJSONStr = prefs.get(LAST_DEVICE_IDENTIFIERS, null);
									Hotspot.DeviceIdentifiers savedIdsObj = Hotspot.DeviceIdentifiers.fromJsonString(savedIdsJSONStr);
									int savedUUIDType = prefs.get(LAST_DEVICEID_TYPE, TYPE_EMPTY);

									String currentIdsJSONStr = prefs.get(DEVICE_IDENTIFIERS, null);
									Hotspot.DeviceIdentifiers currentIdsObj = Hotspot.DeviceIdentifiers.fromJsonString(currentIdsJSONStr);
									int currentUUIDType = prefs.get(DEVICEID_TYPE, TYPE_EMPTY);

									// When the type changed, the adopted device id is dropped so
									// melding derives one that fits the new type.
									if (currentUUIDType != savedUUIDType)
									{
										currentIdsObj.deviceId = null;
									}

									Hotspot.DeviceIdentifiers possibleNewIdsObj = new Hotspot.DeviceIdentifiers();

									int aResult = meldDeviceIdentifiers(savedUUIDType, currentIdsObj, savedIdsObj, possibleNewIdsObj);
									if (possibleNewIdsObj.isEmpty())
									{
										Log.i(TAG, "checkDeviceIdentifiers - no identifiers.");
									}
									else
									{
										// The melded set is adopted whenever it is non-empty, even
										// when melding reported no change.
										String jsonStr = possibleNewIdsObj.toJsonString();
										prefs.put(DEVICE_IDENTIFIERS, jsonStr, false);
										prefs.put(DEVICEID_TYPE, savedUUIDType, true);

										Policy policy = Connect.getPolicy(ctx);
										Connect.State currentState = Connect.getCurrentState(ctx);

										// Legacy migration runs only while no registration state
										// has been stored. A completed legacy registration with an
										// accepted EULA marks every step done except the
										// active-app check and jumps there. Storing
										// REGISTRATION_STATE keeps this from running again.
										if (!prefs.contains(REGISTRATION_STATE)
												&& LegacySettings.getRegState(ctx) == Hotspot.DS_CONNECT_REG_COMPLETE
												&& LegacySettings.getEulaState(ctx) == EULA_STATE_ACCEPTED)
										{
											prefs.put(REGISTRATION_STATE, Hotspot.DS_CONNECT_REG_COMPLETE, false);
											prefs.put(BOOTSTRAP_COMPLETED, false, false);
											prefs.put(DEVICE_REGISTRATION_STARTED, true, false);
											prefs.put(ACCOUNT_SETUP_COMPLETED, true, false);
											prefs.put(DEVICE_REGISTRATION_COMPLETED, true, false);
											prefs.put(CREDENTIAL_MANAGEMENT_COMPLETED, true, false);
											prefs.put(VPN_REGISTRATION_COMPLETED, true, false);
											prefs.put(ACTIVE_APP_VERIFIED, false, false);
											prefs.put(DEVICE_PROPERTIES_NEEDS_UPDATE, false, true);
											Log.i(TAG, "checkDeviceIdentifiers - imported a completed registration.  Fast-forward to active app check.");
											scheduleActiveAppJob(ctx);
										}
										else if (aResult == SAVE_IDENTIFIERS_REGISTRATION)
										{
											prefs.put(DEVICE_IDENTIFIERS, jsonStr, false);
											prefs.put(DEVICEID_TYPE, savedUUIDType, false);
											prefs.put(BOOTSTRAP_COMPLETED, false, false);
											prefs.put(DEVICE_REGISTRATION_STARTED, false, false);
											prefs.put(ACCOUNT_SETUP_COMPLETED, false, false);
											prefs.put(DEVICE_REGISTRATION_COMPLETED, false, false);
											prefs.put(VPN_REGISTRATION_COMPLETED, false, false);
											prefs.put(ACTIVE_APP_VERIFIED, false, false);
											prefs.put(DEVICE_PROPERTIES_NEEDS_UPDATE, false, true);
											try
											{
												WorkManager jobManager = WorkManager.getInstance();
												jobManager.cancelUniqueWork(DEVICE_REGISTRATION_JOB_TAG);
												jobManager.cancelUniqueWork(ACCOUNT_SETUP_JOB_TAG);
												jobManager.cancelUniqueWork(CREDENTIAL_MANAGEMENT_JOB_TAG);
												jobManager.cancelUniqueWork(VPN_REGISTRATION_JOB_TAG);
												jobManager.cancelUniqueWork(ACTIVE_APP_JOB_TAG);
												jobManager.cancelUniqueWork(DEVICE_PROPERTIES_UPDATE_JOB_TAG);
											}
											catch (Exception e)
											{
												Log.e(TAG, "checkDeviceIdentifiers - error: " + e.toString());
											}

											if (currentState != Connect.State.WAITINGFORBOOTSTRAP)
											{
												Connect.signalBootstrapRequired(ctx, true);
												Core.releaseHandle();
											}
											Connect.setPassiveMode(ctx, Connect.checkPassiveMode(ctx, policy));
											if (Connect.isCarrierAllowed(ctx, policy))
											{
												Log.i(TAG, "checkDeviceIdentifiers - new identifiers.  Need registration.");
												scheduleDeviceRegistrationJob(ctx);
											}
											else
											{
												Log.i(TAG, "checkDeviceIdentifiers - carrier not allowed, aborting.");
											}
										}
										else if (aResult == SAVE_IDENTIFIERS_PROPERTIES_UPDATE)
										{
											// Only the tracking flag changed. The needs-update
											// flag stays true until the receiver clears it, so a
											// later prime retries the push if this job fails.
											prefs.put(DEVICE_IDENTIFIERS, jsonStr, false);
											prefs.put(DEVICEID_TYPE, savedUUIDType, false);
											prefs.put(DEVICE_PROPERTIES_NEEDS_UPDATE, true, true);
											Core.releaseHandle();

											if (Connect.isCarrierAllowed(ctx, policy))
											{
												Log.i(TAG, "checkDeviceIdentifiers - limit tracking flag changed.  Need properties update.");
												scheduleDevicePropertiesUpdateJob(ctx);
											}
											else
											{
												Log.i(TAG, "checkDeviceIdentifiers - carrier not allowed, aborting.");
											}
										}
										else if (!prefs.get(BOOTSTRAP_COMPLETED, false))
										{
											// Nothing changed but bootstrap is unfinished, so the
											// next needed step is resumed in the same order prime
											// uses. Before registration starts, registration
											// itself is scheduled here, while prime would schedule
											// this identifier job. The last branch falls to the
											// active-app check.
											Log.d(TAG,
											        "checkDeviceIdentifiers - no identifier changes but boostrap not complete.  Will fast-forward to next needed step.");
											if (currentState != Connect.State.WAITINGFORBOOTSTRAP)
											{
												Connect.signalBootstrapRequired(ctx);
												Core.releaseHandle();
											}
											if (Connect.isCarrierAllowed(ctx, policy))
											{
												// Registration has not started yet
												if (!prefs.get(DEVICE_REGISTRATION_STARTED, false))
												{
													scheduleDeviceRegistrationJob(ctx);
												}
												// Registration has started, need to
												// check eula
												else if (prefs.get(EULA_ACCEPTED, EULA_STATE_UNKNOWN) == EULA_STATE_ACCEPTED)
												{
													if (!prefs.get(ACCOUNT_SETUP_COMPLETED, false))
													{
														scheduleAccountSetupJob(ctx);
													}
													else if (!prefs.get(DEVICE_REGISTRATION_COMPLETED, false))
													{
														scheduleDeviceRegistrationJob(ctx);
													}
													else if (!prefs.get(CREDENTIAL_MANAGEMENT_COMPLETED, false))
													{
														scheduleCredentialManagementJob(ctx);
													}
													else if (!prefs.get(VPN_REGISTRATION_COMPLETED, false))
													{
														scheduleVpnRegistrationJob(ctx);
													}
													else
													{
														scheduleActiveAppJob(ctx);
													}
												}
												else
												{
													Log.i(TAG, "checkDeviceIdentifiers - Eula not accepted.  Aborting.");
												}
											}
											else
											{
												Log.i(TAG, "checkDeviceIdentifiers - carrier not allowed, aborting.");
											}
										}
										else
										{
											// Even when all steps are done, the active-app check
											// runs again so that a pending active-app notice is
											// consumed.
											Log.d(TAG, "checkDeviceIdentifiers - all looks good.  Fast-forward to active app check.");
											scheduleActiveAppJob(ctx);
										}
									}
									Log.d(TAG, "checkDeviceIdentifiers - end");
								}
								catch (Exception e)
								{
									Log.e(TAG, "checkDeviceIdentifiers - failed: " + e.toString());
									// Any exception turns into a retry result, so WorkManager
									// reruns this identifier job.
									retry = true;
								}
								finally
								{
									boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
									if (released)
									{
										sJobLock.release();
									}
								}
							}
							else
							{
								Log.d(TAG, "checkDeviceIdentifiers - Another job appears to be running. Abandoning: " + tag);
								// Another job holds the lock, so instead of waiting this job
								// defers through a future prime, which re-evaluates everything
								// later.
								schedulePrimeJob(ctx, FUTURE_PRIME_JOB_TAG);
							}
						}
					}
					finally
					{
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "checkDeviceIdentifiers - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	/**
	 * Waits for the lock with a blocking acquire. It then registers the receiver, keeps a core
	 * handle in sCoreHandles and asks the core layer to register. On success nothing is released
	 * here: the lock, the handle and the future stay open until BootstrapReceiver gets
	 * REGISTRATION_CHANGE or onStopped runs.
	 */
	private ListenableFuture<Result> deviceRegistration(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					Log.d(TAG, "deviceRegistration - wait");
					try
					{
						sJobLock.acquire();
					}
					catch (InterruptedException e)
					{
						// The permit was not obtained, so only the map entry and the future need
						// handling.
						Log.e(TAG, "deviceRegistration - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.retry());

						return;
					}
					try
					{
						sJobTag.set(jobTagToId(tag));
						Log.d(TAG, "deviceRegistration - start");
						PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, true);
						// The last reported state, unknown on the first run, goes to
						// hotspotRegister. The receiver stores each new state.
						int currentRegState = prefs.get(REGISTRATION_STATE, Hotspot.DS_CONNECT_REG_UNKNOWN);
						Log.i(TAG, "deviceRegistration - calling register for " + Bootstrap.getUuid(ctx) + " with registration state: " + currentRegState);
						// This field belongs to this worker instance, so the check only sees a
						// receiver left over from this same run.
						if (mBootstrapReceiver == null)
						{
							mBootstrapReceiver = new BootstrapReceiver(tag, result);
							mBootstrapReceiver.register(ctx);
						}
						else
						{
							Log.e(TAG, "deviceRegistration - attempting to create a receiver for " + tag + " but we already have one for " + mBootstrapReceiver.getOwner());
						}
						Core.Handle hotspot = Core.createHandle(ctx, Connect.getPolicy(ctx));
						sCoreHandles.put(tag, hotspot);
						// Registration finishes asynchronously. The result arrives as a local
						// broadcast handled by BootstrapReceiver.onReceive.
						hotspot.get().hotspotRegister(currentRegState);
						Log.d(TAG, "deviceRegistration - end, waiting on result intent from core layer.");
					}
					catch (Exception e)
					{
						// Undoes everything this run set up: receiver, core handle, lock by id and
						// map entry. It then asks WorkManager to retry.
						Log.e(TAG, "deviceRegistration - failed: " + e.toString());
						if (mBootstrapReceiver != null)
						{
							mBootstrapReceiver.unregister(ctx);
							mBootstrapReceiver = null;
						}
						Core.Handle core = sCoreHandles.remove(tag);
						if (core != null)
						{
							core.removeRef();
						}
						boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(Result.retry());
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "deviceRegistration - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	private ListenableFuture<Result> accountSetup(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					// retry starts true. Only full success and the EULA-not-accepted case clear
					// it, so a missing username or password, a failed create or add-device call,
					// or an exception all end in a retry.
					boolean retry = true;
					Log.d(TAG, "accountSetup - wait");
					try
					{
						sJobLock.acquire();
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "accountSetup - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.retry());
						return;
					}
					try
					{
						sJobTag.set(jobTagToId(tag));
						Log.d(TAG, "accountSetup - start");
						PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, false);
						if (prefs.get(EULA_ACCEPTED, EULA_STATE_UNKNOWN) == EULA_STATE_ACCEPTED)
						{
							String username = getUsername(ctx);
							if (username != null)
							{
								// The account name is the username plus a resource suffix. The
								// password is the first eight characters of CoreUtils.md5 of the
								// username, so reruns produce the same credentials and the exists
								// check can find the account.
								String accountName = username + ctx.getString(R.string.connect_username_suffix);
								String password = getPasswordFromUsername(username);
								if (password != null)
								{
									Core.Handle core = Core.createHandle(ctx, Connect.getPolicy(ctx));
									try
									{
										Hotspot hotspot = core.get();
										// A non-zero exists result leads to creating the account,
										// and a non-zero create result is a failure. Returning
										// still runs both finally blocks, so the core reference is
										// dropped, the lock released and a retry reported.
										if (hotspot.hotspotAccountExists(accountName, password) != 0)
										{
											if (hotspot.hotspotAccountCreate(accountName, password, false) != 0)
											{
												Log.e(TAG, "accountSetup - create account failed.");
												return;
											}
											else
											{
												Log.i(TAG, "accountSetup - successfully created user");
											}
										}
										else
										{
											Log.i(TAG, "accountSetup - found existing user");
										}
										if (!hotspot.hotspotAccountAddDevice())
										{
											Log.e(TAG, "accountSetup - add device failure");
											return;
										}
									}
									finally
									{
										core.removeRef();
									}
									retry = false;
									Log.d(TAG, "accountSetup - success");
									// Once the account is ready, device registration follows. Its
									// receiver then drives the chain on the state the core layer
									// reports.
									prefs.put(ACCOUNT_SETUP_COMPLETED, true);
									scheduleDeviceRegistrationJob(ctx);
								}
								else
								{
									Log.e(TAG, "accountSetup - password is null.");
								}
							}
							else
							{
								Log.e(TAG, "accountSetup - username is null.");
							}
						}
						else
						{
							retry = false;
							Log.w(TAG, "accountSetup - eula not accepted.");
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "accountSetup - failed: " + e.toString());
					}
					finally
					{
						boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "accountSetup - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	private ListenableFuture<Result> credentialManagement(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					// A missing "ewfn-cpid" value leaves retry true, so the job reruns until the
					// policy supplies one.
					boolean retry = true;
					Log.d(TAG, "credentialManagement - wait");
					try
					{
						sJobLock.acquire();
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "credentialManagement - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.retry());
						return;
					}
					try
					{
						sJobTag.set(jobTagToId(tag));
						Log.d(TAG, "credentialManagement - start");

						Policy policy = Connect.getPolicy(ctx);

						// Ensure the CVN client is enabled before proceeding
						int cpId = policy.getValueInteger(ctx, "ewfn-cpid", -1);

						if (cpId != -1)
						{
							Core.Handle core = Core.createHandle(ctx, policy);

							try
							{
								Hotspot hotspot = core.get();
								// If enabling the network fails, retry stays true. A failure
								// inside updateAutoAddCredentials is only logged there, so this
								// job still marks the step complete.
								if (hotspot.hotspotEasywifiNetworkEnable(cpId, false))
								{
									Log.i(TAG, "credentialManagement - successfully added cvn cpId " + cpId);
								}
								else
								{
									Log.e(TAG, "credentialManagement - unable to add cvn cpId " + cpId);
									return;
								}
								updateAutoAddCredentials(ctx, policy, core);
							}
							finally
							{
								core.removeRef();
							}
							retry = false;
							Log.d(TAG, "credentialManagement - success");
							PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
							prefs.put(CREDENTIAL_MANAGEMENT_COMPLETED, true);
							scheduleVpnRegistrationJob(ctx);
						}
						else
						{
							Log.e(TAG, "credentialManagement - no CVP cpId configured!!!");
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "credentialManagement - failed: " + e.toString());
					}
					finally
					{
						boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "credentialManagement - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	private ListenableFuture<Result> vpnRegistration(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					// Takes the lock like the other steps but makes no core call. It only marks
					// the step done and schedules the active-app check.
					boolean retry = true;
					Log.d(TAG, "vpnRegistration - wait");
					try
					{
						sJobLock.acquire();
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "vpnRegistration - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.retry());
						return;
					}
					try
					{
						sJobTag.set(jobTagToId(tag));
						Log.d(TAG, "vpnRegistration - start");

						retry = false;
						Log.i(TAG, "vpnRegistration - success");
						PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
						prefs.put(VPN_REGISTRATION_COMPLETED, true);
						scheduleActiveAppJob(ctx);
					}
					catch (Exception e)
					{
						Log.e(TAG, "vpnRegistration - failed: " + e.toString());
					}
					finally
					{
						boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "vpnRegistration - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	private ListenableFuture<Result> checkActiveApp(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					// There are four outcomes. Still active does nothing. Newly active sets
					// ACTIVE_APP_VERIFIED and BOOTSTRAP_COMPLETED and signals completion. No
					// longer active clears ACTIVE_APP_VERIFIED and signals that bootstrap is
					// required. Still not active changes nothing else.
					boolean retry = true;
					Log.d(TAG, "checkActiveApp - wait");
					try
					{
						sJobLock.acquire();
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "checkActiveApp - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.retry());
						return;
					}
					try
					{
						sJobTag.set(jobTagToId(tag));
						Log.d(TAG, "checkActiveApp - start");
						PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
						boolean activeAppVerified = prefs.get(ACTIVE_APP_VERIFIED, false);
						String newPackageName = prefs.get(NEW_ACTIVE_APP_PACKAGE_NAME, null);
						long newActivationTime = prefs.get(NEW_ACTIVE_APP_ACTIVATION_TIME, Bootstrap.UNKNOWN_APP_ACTIVATION_TIME);
						// A pending notice from handleActiveAppIntent takes priority over the
						// saved active-app detail, and a missing notice falls back to the saved
						// one.
						if (checkAndUpdateActiveApp(ctx, Connect.getPolicy(ctx), newPackageName, newActivationTime))
						{
							// still active, nothing to do
							if (activeAppVerified)
							{
								Log.i(TAG, "checkActiveApp - still active SDK.  Nothing to do.");
							}
							// claimed self as active verified this
							else
							{
								Log.i(TAG, "checkActiveApp - Claimed self as active SDK.");
								prefs.put(ACTIVE_APP_VERIFIED, true, false);
								prefs.put(BOOTSTRAP_COMPLETED, true, true);
								Connect.signalBootstrapComplete(ctx);
							}
						}
						else
						{
							prefs.put(ACTIVE_APP_VERIFIED, false, false);
							// lost active app, need to enter bootstrap again
							if (activeAppVerified)
							{
								Log.i(TAG, "checkActiveApp - We are no longer active SDK.  Go back to needing bootstrap.");
								Connect.signalBootstrapRequired(ctx);
							}
							// still not active app
							else
							{
								Log.i(TAG, "checkActiveApp - still not active SDK.  Nothing to do.");
							}
						}
						// The pending notice is removed after any decision, so each notice is used
						// at most once.
						prefs.remove(NEW_ACTIVE_APP_PACKAGE_NAME, false);
						prefs.remove(NEW_ACTIVE_APP_ACTIVATION_TIME, true);
						retry = false;
						Log.d(TAG, "checkActiveApp - success");
					}
					catch (Exception e)
					{
						Log.e(TAG, "checkActiveApp - failed: " + e.toString());
					}
					finally
					{
						boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "checkActiveApp - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	/**
	 * Follows the deviceRegistration pattern. The receiver completes the future on a
	 * DEVICE_PROPERTIES_UPDATE reply, or on a REGISTRATION_CHANGE reply, which it treats as done.
	 * Any failure here always reports a retry.
	 */
	private ListenableFuture<Result> devicePropertiesUpdate(final SettableFuture<Result> result)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		try
		{
			JobThread runner = new JobThread(new Runnable() {
				@Override
				public void run()
				{
					Log.d(TAG, "devicePropertiesUpdate - wait");
					try
					{
						sJobLock.acquire();
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "devicePropertiesUpdate - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.retry());
						return;
					}
					try
					{
						sJobTag.set(jobTagToId(tag));
						Log.d(TAG, "devicePropertiesUpdate - start");
						if (mBootstrapReceiver == null)
						{
							mBootstrapReceiver = new BootstrapReceiver(tag, result);
							mBootstrapReceiver.register(ctx);
						}
						else
						{
							Log.e(TAG, "devicePropertiesUpdate - attempting to create a receiver for " + tag + " but we already have one for " + mBootstrapReceiver.getOwner());
						}
						Core.Handle hotspot = Core.createHandle(ctx, Connect.getPolicy(ctx));
						sCoreHandles.put(tag, hotspot);
						hotspot.get().updateDeviceProperties();
						Log.d(TAG, "devicePropertiesUpdate - end, waiting on result intent from core layer.");
					}
					catch (Exception e)
					{
						// The nested finally releases the handle, the lock and the future even if
						// unregistering the receiver throws.
						try
						{
							Log.e(TAG, "devicePropertiesUpdate - failed: " + e.toString());
							if (mBootstrapReceiver != null)
							{
								mBootstrapReceiver.unregister(ctx);
								mBootstrapReceiver = null;
							}
						}
						finally
						{
							Core.Handle core = sCoreHandles.remove(tag);
							if (core != null)
							{
								core.removeRef();
							}
							boolean released = sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID);
							if (released)
							{
								sJobLock.release();
							}
							sRunningJobs.remove(tag);
							result.set(Result.retry());
						}
					}
				}
			});
			sRunningJobs.put(tag, runner);
			runner.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "devicePropertiesUpdate - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}
		return result;
	}

	/**
	 * Returns the username to pass to the registration call. The username is
	 * taken from the saved identifiers according to the saved identifier type.
	 *
	 * @return the username or null if one can't be determined
	 */
	private static String getUsername(@NonNull Context ctx)
	{
		// The username comes from the adopted identifier set, choosing the field by the adopted
		// type: phone number, device id, Android ID or advert id. TYPE_EMPTY or a null field
		// yields null, which makes accountSetup retry.
		String username = null;

		PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, true);
		String savedIdsJSONStr = prefs.get(DEVICE_IDENTIFIERS, null);
		Hotspot.DeviceIdentifiers savedIdsObj = Hotspot.DeviceIdentifiers.fromJsonString(savedIdsJSONStr);
		int savedUUIDType = prefs.get(DEVICEID_TYPE, TYPE_EMPTY);

		switch (savedUUIDType)
		{
		case TYPE_PHONE:
			username = savedIdsObj.phoneNumber;
			break;
		case TYPE_RANDOM:
			username = savedIdsObj.deviceId;
			break;
		case TYPE_ANDROID_ID:
			username = savedIdsObj.androidId;
			break;
		case TYPE_ADVERT_ID:
			username = savedIdsObj.advertId;
			break;
		default:
			Log.e(TAG, "getUsername - unknown device id type: " + savedUUIDType);
			return null;
		}
		return username;
	}

	private static String getPasswordFromUsername(String username)
	{
		return CoreUtils.md5(username).substring(0, 8);
	}

	/**
	 * Gets the registration state int value based on the string you receive in
	 * intent from core layer.
	 *
	 * @param regStateString
	 *
	 * @return the registration state value
	 */
	private int parseRegistrationState(String regStateString)
	{
		// Maps the core layer's "registered" extra to a state. Any other string becomes unknown,
		// which the receiver answers with a retry.
		switch (regStateString)
		{
		case "unknown":
			return Hotspot.DS_CONNECT_REG_UNKNOWN;
		case "pending":
			return Hotspot.DS_CONNECT_REG_PENDING;
		case "complete":
			return Hotspot.DS_CONNECT_REG_COMPLETE;
		default:
			return Hotspot.DS_CONNECT_REG_UNKNOWN;
		}
	}

	/**
	 * Gets the current list of autoadd credentials
	 * @param ctx
	 * @return a Set containing all autoadd credentials.  May be empty but is
	 * never null.
	 */
	private static Set<Integer> getAutoAddCredentials(Context ctx)
	{
		// Parses the stored CSV. A non-numeric entry throws, and the exception is caught, so the
		// set keeps only the ids parsed before it. For example, "12,x,40" gives {12}.
		Set<Integer> result = new HashSet<>();
		try
		{
			String savedCredentialsStr;
			// Compare with currently added credentials
			PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, true);
			savedCredentialsStr = prefs.get(SETTINGS_AUTO_ADDED_CREDENTIALS, null);
			if ((savedCredentialsStr != null) && !savedCredentialsStr.isEmpty())
			{
				String[] cpids = savedCredentialsStr.split(",");
				if (cpids != null)
				{
					for (int i = 0 ; i < cpids.length ; i++)
					{
						String str = cpids[i];
						int id = new Integer(str).intValue();
						result.add(id);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getAutoAddedCredentials - error: " + e.toString());
		}
		return result;
	}

	/**
	 * Updates the list of auto add credentials.
	 * @param ctx
	 * @param newAddedCreds the new list of autoadd credentials.  Can be empty but
	 *                      should not be null.
	 */
	private static void setAutoAddCredentials(Context ctx, Set<Integer> newAddedCreds)
	{
		try
		{
			// Joins the ids with commas and no trailing comma. An empty set stores "", which
			// getAutoAddCredentials reads back as empty. HashSet iteration means the stored order
			// can vary.
			StringBuilder csv = new StringBuilder();
			for (Integer cpid : newAddedCreds)
			{
				if (csv.length() > 0)
				{
					csv.append(',');
				}
				csv.append(cpid.toString());
			}
			PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, false);
			prefs.put(SETTINGS_AUTO_ADDED_CREDENTIALS, csv.toString());
		}
		catch (Exception e)
		{
			Log.e(TAG, "setAutoAddCredentials - error: " + e.toString());
		}
	}

	/**
	 * Only reads the valid cpIds that the device should have registered.
	 *
	 * @param policy
	 * @return a Set containing all autoadd credentials.  May be empty but is
	 * never null.
	 */
	private static Set<Integer> getConfiguredAutoAddCredentials(Context ctx, Policy policy)
	{
		// Each array entry is cast to NSDictionary, and only entries whose "capability" is in
		// CAPABILITIES contribute their "cpid". For example, [{capability "LoginScriptsV2", cpid
		// 12}, {capability "Other", cpid 40}] gives {12}. A missing array gives an empty set.
		NSObject[] autoAddArray = policy.getValueArray(ctx, "auto-add-credentials");

		Set<Integer> newAddedCreds = new HashSet<>();

		if (autoAddArray != null)
		{
			for (int i = 0; i < autoAddArray.length; i++)
			{
				NSDictionary ai = (NSDictionary) autoAddArray[i];
				NSString capability = (NSString) ai.objectForKey("capability");
				if (CAPABILITIES.contains(capability.toString()))
				{
					NSNumber cpidNum = (NSNumber) ai.objectForKey("cpid");
					newAddedCreds.add(cpidNum.intValue());
				}
			}
		}
		return newAddedCreds;
	}

	/**
	 * Helper to persist the package name and activation time to shared
	 * preferences.
	 *
	 * @param ctx
	 * @param packageName
	 * @param activationTime
	 */
	private static void setActiveAppDetail(Context ctx, String packageName, long activationTime)
	{
		PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, false);
		// Writes both keys together, with only the second put passing true. Legacy apps are stored
		// with LEGACY_APP_ACTIVATION_TIME.
		prefs.put(SETTINGS_LAST_ACTIVE_APP_PACKAGE_NAME, packageName, false);
		prefs.put(SETTINGS_LAST_ACTIVE_APP_ACTIVATION_TIME, activationTime, true);
	}

	/**
	 * Helper to read the package name and activation time from shared
	 * preferences.
	 *
	 * @param ctx
	 *
	 * @return a Pair containing the package name and activation time or null if
	 * not set
	 */
	private static Pair<String, Long> getActiveAppDetail(Context ctx)
	{
		PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, true);
		String packageName = prefs.get(SETTINGS_LAST_ACTIVE_APP_PACKAGE_NAME, null);
		long activationTime = prefs.get(SETTINGS_LAST_ACTIVE_APP_ACTIVATION_TIME, UNKNOWN_APP_ACTIVATION_TIME);

		// A missing package or an unknown time counts as no saved detail, so callers see null.
		if ((packageName == null) || (activationTime == UNKNOWN_APP_ACTIVATION_TIME))
		{
			return null;
		}
		return Pair.create(packageName, activationTime);
	}

	/**
	 * @param pm
	 * @param pkgInfo
	 * @param pkg
	 * @return true if the app is enabled and false otherwise
	 */
	private static boolean isAppEnabled(PackageManager pm, PackageInfo pkgInfo, String pkg)
	{
		// An explicit enabled or disabled setting wins. The default setting falls back to the
		// manifest's enabled flag, or true without ApplicationInfo. Any unlisted setting value
		// also counts as enabled.
		ApplicationInfo info = pkgInfo.applicationInfo;
		Boolean enabledInManifest = null;
		if (info != null)
		{
			enabledInManifest = info.enabled;
		}

		switch (pm.getApplicationEnabledSetting(pkg))
		{
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				return true;
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				return enabledInManifest == null ? true : enabledInManifest;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
				return false;
		}
		return true;
	}

	/**
	 * Looks for an installed and enabled legacy app listed in the policy.
	 * @param ctx
	 * @return the package name found or null if not present.
	 */
	private static String findLegacyApp(Context ctx, Policy policy, PackageManager pm)
	{
		// Collects the policy's "legacy-apps" names and returns the first enabled match in
		// getInstalledPackages order. It returns null when the policy has no such list.
		String legacyAppPkgName = null;

		NSObject[] legacyAppsNSArray = policy.getValueArray(ctx, "legacy-apps");

		if (legacyAppsNSArray != null)
		{
			Set<String> legacyApps = new HashSet<>();

			for (int iApp = 0; iApp < legacyAppsNSArray.length; iApp++)
			{
				NSString app = (NSString) legacyAppsNSArray[iApp];
				if (app != null)
				{
					legacyApps.add(app.toString());
				}
			}

			List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
			for (PackageInfo pkgInfo : installedPackages)
			{
				String pkg = pkgInfo.packageName;
				if (legacyApps.contains(pkg) && isAppEnabled(pm, pkgInfo, pkg))
				{
					legacyAppPkgName = pkg;
					break;
				}
			}
		}
		return legacyAppPkgName;
	}

	/**
	 * Determines if we are the active app.
	 *
	 * @param ctx
	 * @return true if this app is the active app and false otherwise
	 */
	private static boolean checkAndUpdateActiveApp(Context ctx, Policy policy)
	{
		// With no notice, only the saved active-app detail is considered.
		return Bootstrap.checkAndUpdateActiveApp(ctx, policy, Bootstrap.getActiveAppDetail(ctx), null);
	}

	/**
	 * This is used by the checkActiveApp bootstrap job to let app activity come
	 * in late.
	 *
	 * @param ctx
	 * @param pkgName - passed in when a new active app notification has come
	 *                  in.
	 * @param activationTime
	 * @return true if this app is the active app and false otherwise
	 */
	private static boolean checkAndUpdateActiveApp(Context ctx, Policy policy, String pkgName, long activationTime)
	{
		// A notice without a package, or with an unknown time, counts as no notice.
		if ((pkgName == null) || (activationTime == Bootstrap.UNKNOWN_APP_ACTIVATION_TIME))
		{
			return Bootstrap.checkAndUpdateActiveApp(ctx, policy, Bootstrap.getActiveAppDetail(ctx), null);
		}
		else
		{
			return Bootstrap.checkAndUpdateActiveApp(ctx, policy, Bootstrap.getActiveAppDetail(ctx), Pair.create(pkgName, activationTime));
		}
	}

	/**
	 * Helper for checkAndUpdateActiveApp with the saved and new app details.
	 *
	 * @param ctx
	 * @param savedAppDetail
	 * @param newAppDetail - can be null
	 * @return true if this app is the active package and false otherwise.
	 */
	private static boolean checkAndUpdateActiveApp(Context ctx, Policy policy,
			Pair<String, Long> savedAppDetail,
	        Pair<String, Long> newAppDetail)
	{
		// The candidate is the new notice if there is one, otherwise the saved detail. An
		// installed legacy app means this app never takes over. Without one, a candidate with a
		// real time is replaced only if it is another app that is missing, disabled or installed
		// after this one. A candidate with time -1 or 0 is always replaced.
		String currentPackage = null;
		long currentActivationTime = UNKNOWN_APP_ACTIVATION_TIME;

		if ((savedAppDetail == null) && (newAppDetail == null))
		{
			//Do nothing
		}
		else if (newAppDetail == null)
		{
			currentPackage = savedAppDetail.first;
			currentActivationTime = savedAppDetail.second;
		}
		else
		{
			currentPackage = newAppDetail.first;
			currentActivationTime = newAppDetail.second;
		}

		String myPkgName = ctx.getPackageName();

		PackageManager pm = ctx.getPackageManager();

		PackageInfo myPkgInfo = null;
		try
		{
			myPkgInfo = pm.getPackageInfo(myPkgName, 0);
		}
		catch (Exception e) { /* ignore */ }
		// This app's first install time is its activation time. Because takeover needs
		// myActivationTime < currentActivationTime, the earliest installed app keeps the role. For
		// example, this app at 1000 and the other at 2000 means this app takes over.
		long myActivationTime = myPkgInfo.firstInstallTime;

		boolean savedAppIsUs = myPkgName.equals(currentPackage);
		boolean isActive = savedAppIsUs;

		PackageInfo currentPackageInfo = null;
		if (!savedAppIsUs && (currentPackage != null))
		{
			try
			{
				currentPackageInfo = pm.getPackageInfo(currentPackage, 0);
				// A disabled candidate is treated like an uninstalled one, so this app may take
				// over from it.
				if ((currentPackageInfo != null) && !isAppEnabled(pm, currentPackageInfo, currentPackage))
				{
					currentPackageInfo = null;
				}
			}
			catch (Exception e) { /* ignore */ }
		}

		//Look for Legacy App.  Return name of app if Found
		String legacyPackage = findLegacyApp(ctx, policy, pm);

		//Determine if we become the active App
		boolean useCurrentApp = false;

		if (legacyPackage == null)
		{
			if ((currentActivationTime != UNKNOWN_APP_ACTIVATION_TIME)
					&& (currentActivationTime != LEGACY_APP_ACTIVATION_TIME))
			{
				// Take over when the other app is gone, disabled or was installed later
				if (!savedAppIsUs && ((currentPackageInfo == null)
						|| (myActivationTime < currentActivationTime)))
				{
					useCurrentApp = true;
				}
			}
			else
			{
				useCurrentApp = true;
			}
		}

		// Taking over saves this app and broadcasts it sticky, so receivers registered later still
		// get the latest value. This also happens when the candidate is this app with an unknown
		// time.
		if (useCurrentApp)
		{
			//appropriate active app
			Bootstrap.setActiveAppDetail(ctx, myPkgName, myActivationTime);

			Intent intent = new Intent(Bootstrap.ACTIVE_APP);
			intent.putExtra(Bootstrap.EXTRA_APP_PACKAGE_NAME, myPkgName);
			intent.putExtra(Bootstrap.EXTRA_APP_ACTIVATION_TIME, myActivationTime);
			ctx.sendStickyBroadcast(intent);

			isActive = true;

			Log.d(TAG, "checkAndUpdateActiveApp - Setting self (" + myPkgName + ") to be active. Replacing " + ((currentPackage == null) ? "null" : currentPackage) + " with activation = " + currentActivationTime);

		}
		else if ((legacyPackage != null) && ((savedAppDetail == null) || !savedAppDetail.first.equals(legacyPackage)))
		{
			Bootstrap.setActiveAppDetail(ctx, legacyPackage, Bootstrap.LEGACY_APP_ACTIVATION_TIME);

			Intent intent = new Intent(Bootstrap.ACTIVE_APP);
			intent.putExtra(Bootstrap.EXTRA_APP_PACKAGE_NAME, legacyPackage);
			intent.putExtra(Bootstrap.EXTRA_APP_ACTIVATION_TIME, Bootstrap.LEGACY_APP_ACTIVATION_TIME);
			ctx.sendStickyBroadcast(intent);

			isActive = false;

			Log.d(TAG, "checkAndUpdateActiveApp - Setting legacy app " + legacyPackage + " to be active. Replacing " + ((currentPackage == null) ? "null" : currentPackage) + " with activation = " + currentActivationTime);

		}
		else if ((savedAppDetail == null) || !savedAppDetail.first.equals(currentPackage))
		{
			Bootstrap.setActiveAppDetail(ctx, currentPackage, currentActivationTime);
			Log.d(TAG, "checkAndUpdateActiveApp - Saving active app details: " + ((currentPackage == null) ? "null" : currentPackage) + " with activation = " + currentActivationTime);
		}
		return isActive;
	}

	/**
	 * Handles an intent from the system that the active app has changed. The
	 * new app details are stored and the device identifiers job is scheduled.
	 *
	 * @param ctx
	 *
	 * @param intent
	 */
	static void handleActiveAppIntent(Context ctx, Intent intent)
	{
		// A missing time extra becomes -1, which the active-app check treats as no notice. The
		// identifier job is scheduled because its success paths lead to checkActiveApp, which
		// consumes the stored notice.
		String newPackageName = intent.getStringExtra(EXTRA_APP_PACKAGE_NAME);
		long newActivationTime = intent.getLongExtra(EXTRA_APP_ACTIVATION_TIME, UNKNOWN_APP_ACTIVATION_TIME);
		Log.i(TAG, "handleActiveAppIntent - received new active app: " + newPackageName + ", " + newActivationTime);
		PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
		prefs.put(NEW_ACTIVE_APP_PACKAGE_NAME, newPackageName);
		prefs.put(NEW_ACTIVE_APP_ACTIVATION_TIME, newActivationTime);
		// May not have active app, let speed things up
		scheduleDeviceIdentifiersJob(ctx);
	}

	/**
	 * Helper to add and remove credentials when the autoadd credentials list
	 * changes.
	 *
	 * @param ctx
	 * @param policy
	 * @param core - the active core layer to use
	 */
	static void updateAutoAddCredentials(Context ctx, Policy policy, Core.Handle core)
	{
		// Syncs with the policy by set difference. Ids added before but no longer configured are
		// deleted, and newly configured ids are added. For example, stored {12,40} and configured
		// {40,55} delete 12, add 55 and store {40,55}.
		Hotspot hotspot = core.get();
		Set<Integer> deviceCredentials = getAutoAddCredentials(ctx);
		Set<Integer> configuredCredentials = getConfiguredAutoAddCredentials(ctx, policy);

		// Delete credentials
		Set<Integer> toDelete = new HashSet<>(deviceCredentials);
		toDelete.removeAll(configuredCredentials);

		for (Integer cpidToDelete : toDelete)
		{
			if (!hotspot.hotspotCredentialDelete(cpidToDelete))
			{
				Log.e(TAG, "updateAutoAddCredentials - unable to remove cpId " + cpidToDelete);
				// Stops at the first failure without storing, so the old list stays and the next
				// run recomputes the difference. An earlier delete that did succeed is then
				// attempted again.
				return;
			}
			else
			{
				Log.i(TAG, "updateAutoAddCredentials - successfully removed autoadd cpId " + cpidToDelete);
			}
		}

		// Add credentials
		Set<Integer> toAdd = new HashSet<>(configuredCredentials);
		toAdd.removeAll(deviceCredentials);

		for (Integer cpidToAdd : toAdd)
		{
			if (!hotspot.hotspotCredentialAdd(cpidToAdd, null, null))
			{
				Log.e(TAG, "updateAutoAddCredentials - unable to add cpId " + cpidToAdd);
				return;
			}
			else
			{
				Log.i(TAG, "updateAutoAddCredentials - successfully added autoadd cpId " + cpidToAdd);
			}
		}

		setAutoAddCredentials(ctx, configuredCredentials);
	}

	/**
	 * Unknown tags map to NULL_JOB_ID, the same id that means "no holder" in sJobTag.
	 */
	private static int jobTagToId(String tag)
	{
		switch (tag)
		{
		case NULL_JOB_TAG:
			return NULL_JOB_ID;
		case PRIME_JOB_TAG:
			return PRIME_JOB_ID;
		case FUTURE_PRIME_JOB_TAG:
			return FUTURE_PRIME_JOB_ID;
		case DEVICE_IDENTIFIERS_JOB_TAG:
			return DEVICE_IDENTIFIERS_JOB_ID;
		case DEVICE_REGISTRATION_JOB_TAG:
			return DEVICE_REGISTRATION_JOB_ID;
		case ACCOUNT_SETUP_JOB_TAG:
			return ACCOUNT_SETUP_JOB_ID;
		case CREDENTIAL_MANAGEMENT_JOB_TAG:
			return CREDENTIAL_MANAGEMENT_JOB_ID;
		case VPN_REGISTRATION_JOB_TAG:
			return VPN_REGISTRATION_JOB_ID;
		case ACTIVE_APP_JOB_TAG:
			return ACTIVE_APP_JOB_ID;
		case DEVICE_PROPERTIES_UPDATE_JOB_TAG:
			return DEVICE_PROPERTIES_UPDATE_JOB_ID;
		default:
			return NULL_JOB_ID;
		}
	}

	/**
	 * Inverse of jobTagToId. Unknown ids map to NULL_JOB_TAG.
	 */
	private static String jobIdToTag(int jobId)
	{
		switch (jobId)
		{
		case NULL_JOB_ID:
			return NULL_JOB_TAG;
		case PRIME_JOB_ID:
			return PRIME_JOB_TAG;
		case FUTURE_PRIME_JOB_ID:
			return FUTURE_PRIME_JOB_TAG;
		case DEVICE_IDENTIFIERS_JOB_ID:
			return DEVICE_IDENTIFIERS_JOB_TAG;
		case DEVICE_REGISTRATION_JOB_ID:
			return DEVICE_REGISTRATION_JOB_TAG;
		case ACCOUNT_SETUP_JOB_ID:
			return ACCOUNT_SETUP_JOB_TAG;
		case CREDENTIAL_MANAGEMENT_JOB_ID:
			return CREDENTIAL_MANAGEMENT_JOB_TAG;
		case VPN_REGISTRATION_JOB_ID:
			return VPN_REGISTRATION_JOB_TAG;
		case ACTIVE_APP_JOB_ID:
			return ACTIVE_APP_JOB_TAG;
		case DEVICE_PROPERTIES_UPDATE_JOB_ID:
			return DEVICE_PROPERTIES_UPDATE_JOB_TAG;
		default:
			return NULL_JOB_TAG;
		}
	}

	/**
	 * Per-worker-instance receiver, set by deviceRegistration or devicePropertiesUpdate. The
	 * receiver, those jobs' failure paths or onStopped clear it.
	 */
	private BootstrapReceiver mBootstrapReceiver = null;

	/**
	 * Tied to one job tag and its future. On a matching reply it finishes the job that the thread
	 * left open: it unregisters, drops the core handle, releases the lock by id, removes the map
	 * entry and sets the result.
	 */
	private class BootstrapReceiver extends BroadcastReceiver
	{
		private String mTag;
		private SettableFuture<Result> mResult;

		public BootstrapReceiver(String tag, SettableFuture<Result> result)
		{
			mTag = tag;
			mResult = result;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String owner = getOwner();
			Context ctx = context.getApplicationContext();
			PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, false);
			switch (action)
			{
			case "com.ixvirio.hotspot.REGISTRATION_CHANGE":
			{
				String regStringState = intent.getStringExtra("registered");
				int newState = parseRegistrationState(regStringState);
				Log.i(TAG, "onReceive - reg change.  state: " + regStringState);
				// The reported state is stored whichever job owns the receiver. deviceRegistration
				// passes it to the next hotspotRegister call.
				prefs.put(REGISTRATION_STATE, newState);
				// For the registration job, the state is passed to the core layer. Complete marks
				// registration done and schedules credential management, pending marks it started
				// and schedules account setup, and unknown schedules nothing and reports a retry.
				if (DEVICE_REGISTRATION_JOB_TAG.equals(owner))
				{
					try
					{
						Connect.getPolicy(ctx);
						Core.Handle core = sCoreHandles.get(owner);
						core.get().hotspotSetRegistration(ctx, newState);
						if (mBootstrapReceiver != null)
						{
							mBootstrapReceiver.unregister(ctx);
							mBootstrapReceiver = null;
						}
						switch (newState)
						{
						case Hotspot.DS_CONNECT_REG_COMPLETE:
							prefs.put(DEVICE_REGISTRATION_COMPLETED, true);
							scheduleCredentialManagementJob(ctx);
							break;
						case Hotspot.DS_CONNECT_REG_PENDING:
							prefs.put(DEVICE_REGISTRATION_STARTED, true);
							scheduleAccountSetupJob(ctx);
							break;
						}
					}
					finally
					{
						Core.Handle core = sCoreHandles.remove(owner);
						core.removeRef();
						boolean released = sJobTag.compareAndSet(jobTagToId(owner), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(owner);
						mResult.set(newState == Hotspot.DS_CONNECT_REG_UNKNOWN ? Result.retry() : Result.success());
					}
				}
				else if (DEVICE_PROPERTIES_UPDATE_JOB_TAG.equals(owner))
				{
					try
					{
						if (mBootstrapReceiver != null)
						{
							mBootstrapReceiver.unregister(ctx);
							mBootstrapReceiver = null;
						}
						prefs.put(DEVICE_PROPERTIES_NEEDS_UPDATE, false);
					}
					finally
					{
						Core.Handle core = sCoreHandles.remove(owner);
						core.removeRef();
						boolean released = sJobTag.compareAndSet(jobTagToId(owner), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(owner);
						mResult.set(Result.success());
					}
				}
				break;
			}
			case "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE":
			{
				boolean success = intent.getBooleanExtra("success", false);
				Log.i(TAG, "onReceive - properties update success: " + success);
				// Only the properties-update job reacts. The needs-update flag is cleared only on
				// success, and a failure reports a retry so the push runs again.
				if (DEVICE_PROPERTIES_UPDATE_JOB_TAG.equals(getOwner()))
				{
					try
					{
						if (mBootstrapReceiver != null)
						{
							mBootstrapReceiver.unregister(ctx);
							mBootstrapReceiver = null;
						}
						if (success)
						{
							prefs.put(DEVICE_PROPERTIES_NEEDS_UPDATE, false);
						}
					}
					finally
					{
						Core.Handle core = sCoreHandles.remove(owner);
						core.removeRef();
						boolean released = sJobTag.compareAndSet(jobTagToId(owner), NULL_JOB_ID);
						if (released)
						{
							sJobLock.release();
						}
						sRunningJobs.remove(owner);
						mResult.set(success ? Result.success() : Result.retry());
					}
				}
				break;
			}
			}
		}

		String getOwner()
		{
			return mTag;
		}

		/**
		 * Listens for both replies through LocalBroadcastManager, so only broadcasts sent inside
		 * this process reach it.
		 */
		void register(Context ctx)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
			filter.addAction("com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE");
			LocalBroadcastManager.getInstance(ctx).registerReceiver(this, filter);
		}

		void unregister(Context ctx)
		{
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
		}
	}

}
