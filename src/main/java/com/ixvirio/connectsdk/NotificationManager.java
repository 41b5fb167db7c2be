/*
 * Builds Android notifications and posts or cancels them for the status, post-login, TC, global
 * TC, HND and scan cases, all through one shared instance. Every posting path ends in
 * processDisplay, which checks allowDisplay on the low 16 bits of the id. For the status id it
 * first offers the notification to Overdrive when that is enabled, and otherwise calls the system
 * notify; clearing goes through processClear in the same way. Notification objects come from the
 * getNotification overloads, which choose the Builder or a reflective pre-Honeycomb path and, on
 * API 26+, one of two channels depending on whether a sound is given. The status message, icon and
 * action are stored in a preferences file so getStatusNotification can rebuild the notification,
 * while mLastDisplayedNotification keeps the last one built in memory for showStatusNotification.
 */
package com.ixvirio.connectsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.CoreUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 *  Handles creation and management of notifications
 */
class NotificationManager {

	private static final String TAG = "NotificationManager";

	/**
	 * Action codes for status notifications. Only NOTICE_ACTION_ENABLE_WIFI changes the tap intent
	 * in buildStatusNotification. postStatusNotification holds back the first four codes while
	 * notifications are disabled.
	 */
	public static final int NOTICE_ACTION_NOTHING = 0;
	public static final int NOTICE_ACTION_LOGIN = 1;
	public static final int NOTICE_ACTION_LOGOUT = 2;
	public static final int NOTICE_ACTION_MANUAL_LOGIN = 3;
	public static final int NOTICE_ACTION_ENABLE_WIFI = 4;

	/**
	 * Ids passed to the system notification manager. INVALID_NOTIFICATION_ID makes processDisplay
	 * and processClear return at once, and only STATUS_NOTIFICATION_ID is routed through
	 * Overdrive.
	 */
	public static final int INVALID_NOTIFICATION_ID = -1;
	public static final int STATUS_NOTIFICATION_ID = 100;
	public static final int POST_LOGIN_NOTIFICATION_ID = 101;
	public static final int TC_NOTIFICATION_ID = 102;
	public static final int GLOBAL_TC_NOTIFICATION_ID = 103;
	public static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;
	public static final int HND_NOTIFICATION_ID = 106;
	public static final int SCAN_NOTIFICATION_ID = 200;

	/**
	 * Broadcast action for the status tap intent when the action is NOTICE_ACTION_ENABLE_WIFI; the
	 * broadcast is limited to this app's package.
	 */
	public static final String ENABLE_WIFI_ACTION = "com.ixvirio.connectsdk.ENABLE_WIFI_ACTION";

	private static final String SCAN_ACTION = "com.ixvirio.connectsdk.SCAN_ACTION";
	/**
	 * Preferences file holding the last status message, icon and action under the three keys
	 * below, read back by checkStatusNotification and getStatusNotification.
	 */
	private static final String PREFERENCES = "notificationmanager-prefs";
	static final String NOTIFICATION_MESSAGE = "notification-message";
	static final String NOTIFICATION_ICON = "notification-icon";
	static final String NOTIFICATION_ACTION = "notification-action";
	/**
	 * Action of the package-limited broadcast used when no activity or URL is set up for a tap.
	 */
	private static final String NO_ACTION = "com.ixvirio.connectsdk.dev.null";
	/**
	 * The default channel (IMPORTANCE_LOW) is used when no sound URI is given; the elevated
	 * channel (IMPORTANCE_DEFAULT) is used for notifications that carry a sound.
	 */
	private static final String NOTIFICATION_DEFAULT_CHANNEL_ID="defaultChannel";
	private static final String NOTIFICATION_DEFAULT_CHANNEL_NAME="defaultName";
	private static final int NOTIFICATION_DEFAULT_CHANNEL_IMPORTANCE= android.app.NotificationManager.IMPORTANCE_LOW;
	private static final String NOTIFICATION_ELEVATED_CHANNEL_ID="elevatedChannel";
	private static final String NOTIFICATION_ELEVATED_CHANNEL_NAME="elevatedName";
	private static final int NOTIFICATION_ELEVATED_CHANNEL_IMPORTANCE= android.app.NotificationManager.IMPORTANCE_DEFAULT;
	/**
	 * Channel objects cached after the first lookup or creation on API 26+, so later builds skip
	 * querying the system for them.
	 */
	private NotificationChannel mNotificationDefaultChannel = null;
	private NotificationChannel mNotificationElevatedChannel = null;
	/**
	 * Last status notification built, whether or not it was shown; showStatusNotification reposts
	 * it. It is set to null only by hideStatusNotification with resetStatusInfo true.
	 */
	private static Notification mLastDisplayedNotification;

	/**
	 * Marker value for imageType meaning that no large icon is loaded.
	 */
	private static final int INVALID = -1;

	/**
	 * Created eagerly; together with the private constructor, this makes every caller share the
	 * same cached channels.
	 */
	private static NotificationManager sInstance = new NotificationManager();

	private NotificationManager() {
	}

	public static NotificationManager getInstance() {
		return sInstance;
	}

	public boolean notificationsEnabled(Context context, Policy policy) {
		// The value defaults to true when the policy has never stored the flag.
		return policy.getValueBoolean(context, "notifications-enabled", true);
	}

	public void setNotificationsEnabled(Context context, Policy policy, boolean enable) {
		// The old value is read before the write so the status notification is only shown or
		// hidden when the flag really flips; writing the same value again changes nothing else.
		boolean current = notificationsEnabled(context, policy);
		policy.setValueBoolean(context, "notifications-enabled", enable);
		if(current != enable) {
			if(enable) {
				// Currently disabled, now enabling
				showStatusNotification(context);
			} else {
				// Currently enabled, now disabling
				hideStatusNotification(context, false);
			}
		}
	}

	// **********************************************************************
	
	void displayPostLoginNotification(Context context, int notificationId, String msg, String title, String mediaurl, int icon, String sound) {
		// Shows a post-login message. With mediaurl set, a tap opens a VIEW activity for that URL;
		// otherwise it sends the package-limited NO_ACTION broadcast. A null title falls back to
		// the app name.
		PendingIntent pi;

		if (mediaurl != null) {
			Intent notificationIntent = new Intent("android.intent.action.VIEW", Uri.parse( mediaurl )); 
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		} else {
			Intent notificationIntent = new Intent(NO_ACTION);
			notificationIntent.setPackage(context.getPackageName());
			pi = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
		}
		if(title == null) {
			title = context.getString(R.string.app_name);
		}
		// Passes autoCancel true, ongoing false and imageType INVALID, so no large icon is loaded;
		// the sound is forwarded to pick the channel or set n.sound.
		Notification notification = getNotification(context, title, icon, msg, mediaurl, 0, pi, null, false, true, null, sound, INVALID, null);
		Log.d(TAG, "displayPostLoginNotification - " + msg);

		// The rule in allowDisplay depends only on the low 16 bits of the notification id.
		processDisplay(context, notificationId, notification);
	}

	protected void hideTCNotification(Context context) {
		Log.d(TAG, "hideTCNotification");
		// Goes through processClear, so allowClear is honoured; Overdrive only handles the status
		// id.
		processClear(context, TC_NOTIFICATION_ID);
	}

	protected void hidePostLoginNotification(Context context) {
		Log.d(TAG, "hidePostLoginNotification");
		processClear(context, POST_LOGIN_NOTIFICATION_ID);
	}

	protected void hideHNDNotification(Context context) {
		Log.d(TAG, "hideHNDNotification");
		processClear(context, HND_NOTIFICATION_ID);
	}

	public void hideStatusNotification(Context context, boolean resetStatusInfo) {
		hideStatusNotification(context, resetStatusInfo, false);
	}
	/**
	 * While Overdrive is running, only calls with calledByOverdrive true get through;
	 * postStatusNotification passes true. A reset also stores null/0/0, so afterwards
	 * getStatusNotification returns null and showStatusNotification does nothing.
	 */
	public void hideStatusNotification(Context context, boolean resetStatusInfo, boolean calledByOverdrive) {

		if(Overdrive.isRunning() && !calledByOverdrive) {
			Log.d(TAG,"hideStatusNotification - skipped");
			return;
		}

		if (resetStatusInfo) {
			mLastDisplayedNotification = null;
			setStatusNotificationInfo(context, null, 0, 0);
		}
		Log.d(TAG, "hideStatusNotification");
		processClear(context, STATUS_NOTIFICATION_ID);
	}

	public void showStatusNotification(Context context) {
		// Does nothing if no status notification was built since the last reset. Enabled flags are
		// not checked here; processDisplay's allowDisplay checks them for id 100.
		if (mLastDisplayedNotification != null) {
			processDisplay(context, STATUS_NOTIFICATION_ID, mLastDisplayedNotification);
		}
	}

	private void displayStatusNotification(Context context, String msg, int icon, int action) {

		// Cached before the gate below, so a status built while hidden can still be reposted later
		// by showStatusNotification.
		mLastDisplayedNotification = buildStatusNotification(context, msg, icon, action);

		if(Connect.getNotificationsEnabled(context) && Connect.isEulaAccepted(context)) {
			Log.d(TAG, "displayStatusNotification - " + msg);
			processDisplay(context, STATUS_NOTIFICATION_ID, mLastDisplayedNotification);
		}else {
			Log.d(TAG, "displayStatusNotification - hiding notification" + msg);
			hideStatusNotification(context, false);
		}
	}

	/**
	 * Builds the global TC notice from fixed string and drawable resources, with no extras.
	 */
	public void showGlobalEULA(Context context) {
		String title = context.getString(R.string.ds_global_tc_app_name);
		String message = context.getString(R.string.ds_global_tc_notify_text);
		int icon = R.drawable.ds_hotspot_terms_icon;

		displayGlobalTCNotification(context, message, title, icon, null);
	}

	public boolean hideNotification(Context context, int id) {
		// Cancels directly, bypassing processClear, allowClear and Overdrive. Returns false only
		// when the notification service is unavailable.
		android.app.NotificationManager nm = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm != null) {
			nm.cancel(id);
			return true;
		}
		return false;
	}

	/**
	 * Only builds the notification and does not post it; it is ongoing and not auto-cancelled, and
	 * a tap sends the package-limited SCAN_ACTION broadcast.
	 */
	Notification getScanNotification(Context context) {
		Intent notificationIntent = new Intent(SCAN_ACTION);
		notificationIntent.setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);

		String app_name = context.getString(R.string.app_name);
		String msg = context.getString(R.string.connect_scan_message);
		int icon = R.drawable.ds_hotspot_post_login_icon;

		return getNotification(context, app_name, icon, msg, null, 0, pi, null, true, false, null);
	}

	void hideGlobalTCNotification(Context context) {
		// Uses hideNotification, so this id is cancelled without the allowClear check.
		hideNotification(context, GLOBAL_TC_NOTIFICATION_ID);
	}

	boolean checkStatusNotification(Context context, String msg, int icon, int action) {
		// Returns true when the stored values equal the arguments, where a null message matches
		// only a null stored message. Example: stored ("A", 5, 0) against ("A", 5, 4) gives false
		// because the actions differ. Before anything is stored, the defaults are null/0/0, so
		// (null, 0, 0) gives true.
		PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);

		String old_msg = prefs.get(NOTIFICATION_MESSAGE, null);
		int old_icon = prefs.get(NOTIFICATION_ICON, 0);
		int old_action = prefs.get(NOTIFICATION_ACTION, 0);

		if( ((msg != null && msg.equals(old_msg))
				|| (msg == null && old_msg == null)) &&
				icon == old_icon &&
				action == old_action) {
			return true;
		}
		return false;
	}

	void setStatusNotificationInfo(Context context, String future_msg, int future_icon, int future_action) {
		// Storing null/0/0, as a reset does, makes getStatusNotification return null afterwards.
		PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);

		prefs.put(NOTIFICATION_MESSAGE, future_msg, false);
		prefs.put(NOTIFICATION_ICON, future_icon, false);
		prefs.put(NOTIFICATION_ACTION, future_action, true);
	}

	Notification getStatusNotification(Context context) {
		// Rebuilds the status notification from the stored values, or returns null when no message
		// is stored.
		PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);

		String msg = prefs.get(NOTIFICATION_MESSAGE, null);
		int icon = prefs.get(NOTIFICATION_ICON, 0);
		int action = prefs.get(NOTIFICATION_ACTION, 0);

		Notification n = null;
		if(msg != null) {
			n = buildStatusNotification(context, msg, icon, action);
		}

		return n;
	}

	Notification buildStatusNotification(Context context, String msg, int icon, int action) {

		// The tap intent is chosen in this order. ENABLE_WIFI gives the ENABLE_WIFI_ACTION
		// broadcast. Otherwise a non-empty override string starts that activity class. Otherwise a
		// non-empty ds_notification_activity_nothing class is started as an activity. Otherwise
		// the NO_ACTION broadcast is used. The result is ongoing and not auto-cancelled.
		String activity_override = context.getString(R.string.ds_notification_activity_override);
		PendingIntent pi = null;
		Intent notificationIntent = null;

		if(action == NOTICE_ACTION_ENABLE_WIFI) {
			notificationIntent = new Intent(ENABLE_WIFI_ACTION);
			// Setting the override to null stops the override branch below from replacing the
			// Wi-Fi broadcast.
			activity_override = null;
		}
		else if(activity_override == null || activity_override.length() == 0) {

			String class_name = context.getString(R.string.ds_notification_activity_nothing);
			if (class_name != null && class_name.length() > 0) {
				Log.d(TAG, "buildStatusNotfication - Setting pending intent to " + context.getPackageName() + "/" + class_name);

				notificationIntent = new Intent();
				notificationIntent.setClassName(context.getPackageName(), class_name);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			} else {
				Log.d(TAG, "buildStatusNotification - Setting pending intent to NO_ACTION");
				notificationIntent = new Intent(NO_ACTION);
			}
		}
		// A non-empty ds_notification_activity_override string is used as an activity class name and takes precedence over
		// everything built above.
		if (activity_override != null && activity_override.length() > 0) {
			Log.d(TAG, "buildStatusNotification - Using override method: " + context.getPackageName() + "/" + activity_override);

			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), activity_override);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(context, 0, intent, 0);
		} else if(notificationIntent != null && pi == null) {
			// Reached only for the ENABLE_WIFI_ACTION and NO_ACTION intents, which have no
			// PendingIntent yet; setPackage limits delivery to this app.
			notificationIntent.setPackage(context.getPackageName());
			pi = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
		}
		String app_name = context.getString(R.string.app_name);

		return getNotification(context, app_name, icon, msg, null, 0, pi, null, true, false, null);
	}

	public synchronized void postStatusNotification(Context context, Policy policy, final String msg, int icon, int action) {
		// A null message returns without touching any state.
		if(msg == null) {
			return;
		}
		// In these modes the status is hidden with a reset. calledByOverdrive is true so the hide
		// is not skipped while Overdrive runs.
		if (Connect.getCvnDisabled(context) || Connect.getPassiveMode(context) || !Connect.getAutoConnectEnabled(context)) {
			hideStatusNotification(context, true, true);
			return;
		}

		Log.d(TAG, "postStatusNotification - message: " + msg);

		// Stored before the enabled check, so getStatusNotification reflects the newest message
		// even when it is not shown.
		setStatusNotificationInfo(context, msg, icon, action);

		if(!notificationsEnabled(context, policy)) {
			Log.d(TAG, "postStatusNotification - notifications disabled, for message " + msg);
			// With notifications disabled, actions 0 to 3 are only cached.
			// NOTICE_ACTION_ENABLE_WIFI and any other value still reach displayStatusNotification,
			// which then checks Connect's notification and EULA settings.
			switch(action) {
				case NOTICE_ACTION_NOTHING:
				case NOTICE_ACTION_LOGIN:
				case NOTICE_ACTION_LOGOUT:
				case NOTICE_ACTION_MANUAL_LOGIN:
					// do not post a notification if the user has disabled notifications unless the action requires it
					mLastDisplayedNotification = buildStatusNotification(context, msg, icon, action);
					return;
			}
		}

		displayStatusNotification(context, msg, icon, action);
	}

	void displayGlobalTCNotification(Context context, String msg, String title, int icon, Bundle extras) {
		// With ds_eula_display_activity_class empty, the activity falls back to
		// ds_display_global_tc_class started with NEW_TASK and MULTIPLE_TASK; a configured class
		// gets CLEAR_TOP instead.
		Intent notificationIntent = null;
		String class_name = null;
		class_name = context.getString(R.string.ds_eula_display_activity_class);
		notificationIntent = new Intent();
        if (class_name == null || class_name.length() == 0) {
            class_name = context.getString(R.string.ds_display_global_tc_class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }else {
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		notificationIntent.setClassName(context.getPackageName(), class_name);
		notificationIntent.putExtra("bundle", extras);
		notificationIntent.putExtra("started-by-notification", true);

		boolean userClearable = context.getResources().getBoolean(R.bool.ds_eula_notification_clearable);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// newest bundle reaches the activity.
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent deleteIntent = null;
		// When the notice can be cleared, dismissing it sends the EULA_NOTICE_CLEARED broadcast,
		// using request code 105. ongoing is the inverse of userClearable, so a notice that cannot
		// be cleared is pinned.
		if(userClearable) {
			Intent deleteNotificationIntent = new Intent("com.ixvirio.connectsdk.EULA_NOTICE_CLEARED");
			deleteNotificationIntent.setPackage(context.getPackageName());
			deleteIntent = PendingIntent.getBroadcast(context, GLOBAL_TC_DELETE_NOTIFICATION_ID, deleteNotificationIntent, 0);
		}
		Notification notification = getNotification(context, title, icon, msg, null, 0, pi, deleteIntent, !userClearable, true, null);

		processDisplay(context, GLOBAL_TC_NOTIFICATION_ID, notification);
	}

	/**
	 * Uses the short getNotification overload, so the TC notice is neither ongoing nor
	 * auto-cancelled and has no delete intent. FLAG_UPDATE_CURRENT refreshes the bundle on an
	 * existing PendingIntent.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected void displayTCNotification(Context context, String msg, String title, int icon, Bundle extras) {
		String class_name = context.getString(R.string.ds_display_tc_class);
		Log.d(TAG, "displayTCNotification - Setting up: " + class_name + ", with bundle " + extras);

		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context.getPackageName(), class_name);
		notificationIntent.putExtra("bundle", extras);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = getNotification(context, title, icon, msg, null, pi);

		processDisplay(context, TC_NOTIFICATION_ID, notification);
	}

	public void displayHNDNotification(Context context, Intent intent, final String ssid /*hex encoded*/) {
		// A "cancelled" extra cancels directly, bypassing processClear, and nothing is posted.
		if(intent.getBooleanExtra("cancelled", false)) {
			android.app.NotificationManager nm = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null) {
				nm.cancel(HND_NOTIFICATION_ID);
			}
			Log.d(TAG, "displayHNDNotification - Cancelling HND notification");
			return;
		}

		if(ssid == null || ssid.equals("")) {
			return;
		}

		String app_name = context.getString(R.string.ds_home_network_wifi_found);
		// The ssid arrives hex encoded and is passed through CoreUtils.unhexString only for the
		// visible text.
		String msg = context.getString(R.string.ds_tap_to_connect_to) + " " + CoreUtils.unhexString(ssid);
		int icon = R.drawable.ds_status_alert;

		Log.d(TAG, "displayHNDNotification - posting for ssid " + CoreUtils.unhexString(ssid));

		Intent notificationIntent = new Intent("com.ixvirio.connectsdk.OFT_SEEN_HOTSPOT_FLOW");
		// Copies every extra of the incoming intent into the tap broadcast. The request code
		// equals HND_NOTIFICATION_ID, and FLAG_UPDATE_CURRENT keeps the extras current.
		notificationIntent.putExtras(intent);
		notificationIntent.setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, HND_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = getNotification(context, app_name, icon, msg, null, 0, pi, null, true, false, null);

		processDisplay(context, HND_NOTIFICATION_ID, notification);
	}

	protected void processClear(Context context, int id) {
		if (id == INVALID_NOTIFICATION_ID) {
			return;
		}

		// When Overdrive is enabled, the status id is handed to Overdrive.stop first; only a false
		// result falls through to the system cancel.
		if (allowClear(context, id)) {
			Log.i(TAG, "processClear - " + id);
			if(id == STATUS_NOTIFICATION_ID && Overdrive.isEnabled(context, Connect.getPolicy(context))) {
				if(Overdrive.stop(context)) return; // if OverDrive stop fails, try to stop as regular notification
			}
			android.app.NotificationManager nm = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null) {
				nm.cancel(id);
			}
		}
	}
	
	protected boolean allowDisplay(Context context, int id) {

		boolean allow = false;
		// Only the low 16 bits pick the rule. Example: 0x10065 masks to 0x65 = 101, so it is gated
		// by the venue-message setting.
		id = id & 0xFFFF;
		try {
		switch (id) {
			case POST_LOGIN_NOTIFICATION_ID:
				allow = Connect.getVenueMessageEnabled(context);
				break;
			case TC_NOTIFICATION_ID:
			case GLOBAL_TC_NOTIFICATION_ID:
				allow = true;
				break;
			default:
				allow = Connect.getNotificationsEnabled(context);
				break;
		}
		} catch (Exception e) {
			Log.e(TAG, "allowDisplay - error: "+e.toString());
			// A failure while reading the settings allows display rather than blocking it.
			allow = true;
		}
		return allow;
	}

	protected boolean allowClear(Context context, int id) {
		// Every id may be cleared; processClear still skips INVALID_NOTIFICATION_ID itself.
		return true;
	}

	/**
	 * Uses the Overdrive feature to display notification or treats normally
	 */
	protected void processDisplay(Context context, int id, Notification notification) {
		if (id == INVALID_NOTIFICATION_ID) {
			return;
		}

		if (allowDisplay(context, id)) {
			Policy policy = Connect.getPolicy(context);
			// Overdrive.start returning true means it took the notification; false falls through
			// to the ordinary notify with the same id.
			if(id == STATUS_NOTIFICATION_ID && Overdrive.isEnabled(context, Connect.getPolicy(context))) {
				if(Overdrive.start(context, policy, notification)) return; // if OverDrive start fails, try to launch as regular notification
			}
			android.app.NotificationManager nm = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null) {
				Log.i(TAG, "processDisplay - launching notification " + id);
				nm.notify(id, notification);
			}
		}
	}

	/**
	 * Wrapper for function of the same name
	 */
	public Notification getNotification(Context context, String title, int iconId, String snippet, String uri, PendingIntent pi) {
		// Passes when 0, no delete intent, not ongoing and not auto-cancelled.
		return getNotification(context, title, iconId, snippet, uri, 0, pi, null, false, false, null);
	}

	/**
	 * Returns a Notification with the supplied arguments set; may dispatch to new or pre-Honeycomb API
	 */
	public Notification getNotification(Context context, String title, int iconId, String snippet, String uri, long when, PendingIntent pi,
			PendingIntent deleteIntent, boolean ongoing, boolean autoCancel, String tickerText) {
		// Passes null for sound, imageType and imageCacheFile, so no large icon is loaded and the
		// default channel is used.
		return getNotification(context, title, iconId, snippet, uri, when, pi, deleteIntent, ongoing, autoCancel, tickerText, null, null, null);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public Notification getNotification(Context context, String title, int iconId, String snippet, String uri, long when, PendingIntent pi,
			PendingIntent deleteIntent, boolean ongoing, boolean autoCancel, String tickerText, String sound, Integer imageType,
			String imageCacheFile) {

		Notification n = null;
		Bitmap icon = null;

		// A null or INVALID imageType loads no bitmap. A value of 2 with a path decodes that file.
		// Any other value decodes the iconId resource as the large icon.
		if (imageType != null && imageType.intValue() != INVALID) {
			if (imageType.intValue() == 2 && imageCacheFile != null) {
				//file -> load from the given path
				icon = ((BitmapDrawable)Drawable.createFromPath(imageCacheFile)).getBitmap();
			}else {
				//resID -> load from app resources (drawables dir)
				icon = BitmapFactory.decodeResource(context.getResources(), iconId);
			}
		}


		if (isNotificationBuilderSupported() == true) {
			Log.d(TAG, "getNotification - Using builder path");

			n = buildNotificationWithBuilder(context, icon, title, snippet, pi, iconId, when, ongoing, autoCancel, sound);
		} else {
			Log.d(TAG, "getNotification - Using pre-honeycomb path");

			n = buildNotificationPreHoneycomb(context, iconId, when, title, snippet, pi, autoCancel, ongoing);
		}

		// The delete intent and ticker are applied after building, so both build paths get them.
		if(deleteIntent != null) {
			n.deleteIntent = deleteIntent;
		}

		if(tickerText != null) {
			n.tickerText = tickerText;
		}
		// From API 26 the sound is carried by the channel chosen in buildNotificationWithBuilder;
		// only older versions set it on the notification.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (sound != null && sound.length() > 0) {
				try {
					n.sound = Uri.parse(sound);
				} catch (Exception e) {
					Log.e(TAG, "getNotification - error with sound handling", e);
				}
			}
		}

		return n;
	}

	private boolean isNotificationBuilderSupported() {
		boolean is_builder = false;
		try {
			// Requires both API level 11 or higher and the Notification$Builder class being
			// loadable; a missing class leaves the result false.
			is_builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Class.forName("android.app.Notification$Builder") != null);
		} catch (ClassNotFoundException e) {
		}

		return is_builder;
	}

	private Notification buildNotificationPreHoneycomb(Context context, int iconId, long when, String title, String text,
			PendingIntent pi, boolean autocancel, boolean ongoing) {
		// The constructor's timestamp is replaced by the caller's when value. The content is set
		// through setLatestEventInfo by reflection. Any exception is swallowed, and the
		// notification is returned as far as it was built.
		Notification n = new Notification(iconId, "", System.currentTimeMillis());
		try {
			n.when = when;
			// Called through reflection
			Method m = n.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
			m.invoke(n, context, title, text, pi);

			if (autocancel) {
				n.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (ongoing) {
				// Ongoing also adds FLAG_NO_CLEAR, so the user cannot swipe the notification away.
				n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			}
		} catch (Exception e) {
		}
		return n;
	}

	@TargetApi(11)
	@SuppressLint({ "NewApi", "Override" })
	@SuppressWarnings("deprecation")
	private Notification buildNotificationWithBuilder(Context context, Bitmap icon, String title, String text,
			PendingIntent pi, int iconId, long when, boolean ongoing, boolean autocancel, String soundString) {
		Notification.Builder b = null;
		// On API 26+ a non-empty sound that parses selects the elevated channel; otherwise the
		// default channel is used. If the notification service is missing, the builder is created
		// without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				String channelId = null;
				Uri sound = null;
				if (soundString != null && !soundString.isEmpty()) {
					try {
						sound = Uri.parse(soundString);
					} catch (Exception e) {
						Log.e(TAG, "buildNotificationWithBuilder - error with sound handling", e);
					}
				}

				if (sound == null) {
					// Create default channel
					if (mNotificationDefaultChannel == null) {
						mNotificationDefaultChannel = notificationManager.getNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID);
						if (mNotificationDefaultChannel == null) {
							mNotificationDefaultChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID,
									NOTIFICATION_DEFAULT_CHANNEL_NAME, NOTIFICATION_DEFAULT_CHANNEL_IMPORTANCE);
							notificationManager.createNotificationChannel(mNotificationDefaultChannel);
						}
					}
					channelId = NOTIFICATION_DEFAULT_CHANNEL_ID;
				} else {
					// Create elevated channel
					if (mNotificationElevatedChannel == null) {
						mNotificationElevatedChannel = notificationManager.getNotificationChannel(NOTIFICATION_ELEVATED_CHANNEL_ID);
						if (mNotificationElevatedChannel == null) {
							mNotificationElevatedChannel = new NotificationChannel(NOTIFICATION_ELEVATED_CHANNEL_ID,
									NOTIFICATION_ELEVATED_CHANNEL_NAME, NOTIFICATION_ELEVATED_CHANNEL_IMPORTANCE);

							AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
							audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION);
							audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
							// The sound is set only when the elevated channel is first created.
							// Later notifications with a different sound still use this channel,
							// which keeps the first sound.
							mNotificationElevatedChannel.setSound(sound, audioAttributes.build());

							notificationManager.createNotificationChannel(mNotificationElevatedChannel);
						}
					}
					channelId = NOTIFICATION_ELEVATED_CHANNEL_ID;
				}
				b = new Notification.Builder(context, channelId);
			} else {
				b = new Notification.Builder(context);
			}
		} else {
			b = new Notification.Builder(context);
		}

		b.setContentTitle(title);
		b.setContentText(text);
		b.setContentIntent(pi);
		b.setSmallIcon(iconId);
		b.setWhen(when);

		if (icon != null) {
			b.setLargeIcon(icon);
		}
		if (ongoing) {
			b.setOngoing(ongoing);
		}
		if (autocancel) {
			b.setAutoCancel(autocancel);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			// Each notification gets its own group key from the build time in hex (255 ms would
			// give "ff"), so notifications built in different milliseconds never share a group.
			String hexTimeStamp = String.format(Locale.US,"%x", System.currentTimeMillis());
			b.setGroup(hexTimeStamp);
		}

		Notification n;
		// Below Jelly Bean, the older getNotification method produces the object instead of build.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n = b.build();
		} else {
			n = b.getNotification();
		}
		return n;
	}
}
