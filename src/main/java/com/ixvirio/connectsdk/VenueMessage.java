package com.ixvirio.connectsdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

class VenueMessage
{
    private static final String TAG = "VenueMessage";

    public static final String PREFERENCES = "venuemessage-prefs";

    // Last post-login message in case we need to replay it.
    private static final String LAST_POSTLOGIN_MESSAGE = "last-postlogin-msg";
    private static final String LAST_POSTLOGIN_TITLE = "last-postlogin-title";
    private static final String LAST_POSTLOGIN_URL = "last-postlogin-url";

    private static final String KEY_VENUE_LAST_SSID = "venue_last_ssid";
    private static final String KEY_VENUE_LAST_BSSID = "venue_last_bssid";
    private static final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";
    private static final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";
    private static final String KEY_VENUE_MESSAGE_LAST_SUCCESSFUL_CHECK =
            "venue_message_last_successful_check";
    private static final String KEY_VENUE_SCAN_INTERVAL = "venue_last_scan_interval";
    private static final String KEY_VENUE_LAST_SCAN_CHECK = "venue_last_scan_check";

    /** The venue message check period, in seconds. */
    private static final int VENUE_MESSAGE_CHECK_PERIOD = 0;
    /**
     * The minimum RSSI required for a scan, and all following scans, to be considered as candidiates
     * for a venue message check. Signal strengths are negative: by default no minimum applies.
     */
    private static final int VENUE_MESSAGE_RSSI_MIN_DEFAULT = Integer.MIN_VALUE;
    private static final int ACCESSPOINT_LOCATION_MAX_AGE_DEFAULT = 70;  // seconds

    private static final int VENUE_SCAN_BASE_INTERVAL = 1 * 60 * 1000;
    private static final int VENUE_SCAN_MAX_INTERVAL = 5 * 60 * 1000;
    private static final int VENUE_SCAN_MULTIPLIER = 2;

    /**
     * The Setting that tracks the locations that have persistent post-login venue messages, and their
     * associated notification IDs.
     */
    private static final String SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES =
            "proximity-persistent-venue-messages";
    /**
     * Clear out information about the last post-login venue message, as an aid in preventing replay
     * of an old venue message.
     */
    static void clearLastPostLoginInfo(Context context)
    {
        setLastPostLoginInfo(context, null, null, null);
    }

    /** Set the last-received post-login message. */
    private static void setLastPostLoginInfo(Context context, String message, String msgTitle,
            String msgUrl)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(LAST_POSTLOGIN_MESSAGE, message, false);
        prefs.put(LAST_POSTLOGIN_TITLE, msgTitle, false);
        prefs.put(LAST_POSTLOGIN_URL, msgUrl, true);
    }

    /** Get the last-received post-login message. */
    private static String[] getLastPostLoginInfo(Context context)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        String message = prefs.get(LAST_POSTLOGIN_MESSAGE, null);
        String title = prefs.get(LAST_POSTLOGIN_TITLE, null);
        String url = prefs.get(LAST_POSTLOGIN_URL, null);
        if (message == null || title == null || url == null) {
            return null;
        }
        return new String[] { message, title, url };
    }

    /** Get the last-received SSID. */
    private static String getLastSsid(Context context)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        return prefs.get(KEY_VENUE_LAST_SSID, null);
    }

    /** Get the last-received BSSID. */
    private static String getLastBssid(Context context)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        return prefs.get(KEY_VENUE_LAST_BSSID, null);
    }

    /** Set the last-received SSID and BSSID. */
    private static void setLastSsidBssid(Context context, String ssid, String bssid)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(KEY_VENUE_LAST_SSID, ssid, false);
        prefs.put(KEY_VENUE_LAST_BSSID, bssid, true);
    }

    /** Return whether or not the venue message feature is enabled. */
    static boolean featureEnabled(Context context, Policy policy)
    {
        boolean result = false;
        try {
            if (policy.isUserSettable(context, "venue-feature-enabled")) {
                // Use a default setting if the preference has never been set. We'll assume "true" here.
                PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
                if (prefs.contains(KEY_VENUE_MESSAGE_ENABLED)) {
                    result = prefs.get(KEY_VENUE_MESSAGE_ENABLED, true);
                } else {
                    // Get a value from legacy settings data storage if available.
                    Boolean bValue = LegacySettings.getVenueMessageEnabled(context);
                    if (bValue == null) {
                        result = true;
                    } else {
                        result = bValue.booleanValue();
                    }
                    prefs.put(KEY_VENUE_MESSAGE_ENABLED, result);
                }
            } else {
                result = policy.getValueBoolean(context, "venue-feature-enabled", true);
            }
        } catch (Exception e) {
            // Treated as disabled.
        }
        return result;
    }

    /**
     * Set whether or not the venue message feature is enabled. This is a no-op if the setting is not
     * user-settable in policy.
     */
    static void setFeatureEnabled(Context context, Policy policy, boolean enable)
    {
        if (policy.isUserSettable(context, "venue-feature-enabled")) {
            PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
            boolean oldValue = featureEnabled(context, policy);
            prefs.put(KEY_VENUE_MESSAGE_ENABLED, enable);
            if (oldValue != enable) {
                if (enable) {
                    replayLastPostLoginInfo(context, policy);
                } else {
                    hideNotificationIcon(context);
                }
            }
        }
    }

    /**
     * Get the Ad Notification soundfile that is currently set.
     * 
     * @return The resource pathname of the sound.
     */
    static String getMessageSound(Context context, Policy policy)
    {
        String result = null;
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        if (prefs.contains(KEY_VENUE_MESSAGE_SOUND)) {
            result = prefs.get(KEY_VENUE_MESSAGE_SOUND, null);
        } else {
            // Try to grab a default value from legacy settings storage.
            String sValue = LegacySettings.getVenueMessageSound(context);
            if (sValue == null) {
                sValue = context.getString(R.string.connect_venue_message_sound_default);
            }
            result = sValue;
            prefs.put(KEY_VENUE_MESSAGE_SOUND, result);
        }
        return result;
    }

    /** Set the Ad Notification soundfile pathname for notifications sounds. */
    static void setMessageSound(Context context, Policy policy, String soundfile)
    {
        String soundName = soundfile;
        if (soundName == null || soundName.isEmpty()) {
            soundName = context.getString(R.string.connect_venue_message_sound_default);
        }
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(KEY_VENUE_MESSAGE_SOUND, soundName);
    }

    /** Play an alert sound for a post-login notification. */
    static void playNotification(Context context, Policy policy)
    {
        try {
            if (!featureEnabled(context, policy)) {
                return;
            }
            String soundfile = getMessageSound(context, policy);
            Log.i(TAG, "playNotification - " + soundfile);
            if (soundfile.length() > 0) {
                Uri soundUri = Uri.parse(soundfile);
                Ringtone r = RingtoneManager.getRingtone(context, soundUri);
                r.play();
            }
        } catch (Exception e) {
            Log.e(TAG, "playNotification - " + e);
        }
    }

    /** Replay the last post-login message, if possible. */
    private static void replayLastPostLoginInfo(Context context, Policy policy)
    {
        try {
            String[] postLoginInfo = getLastPostLoginInfo(context);
            if (postLoginInfo != null) {
                String ssid = null;
                String bssid = null;
                SSID currentSSID = SSID.getCurrentSSID(context);
                if (currentSSID != null) {
                    ssid = currentSSID.getHexSsid();
                    bssid = currentSSID.getBssid();
                }
                if (ssid != null && ssid.equals(getLastSsid(context)) && bssid != null
                        && bssid.equals(getLastBssid(context))) {
                    showNotification(context, policy, postLoginInfo[0], postLoginInfo[1],
                            postLoginInfo[2], R.drawable.ds_hotspot_post_login_icon, true,
                            ssid, bssid);
                }
            }
        } catch (Exception e) {
            // Shouldn't happen.
        }
    }

    static boolean notificationsAllowed(Context context)
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            // TODO -- Figure out how to determine if notifications are enabled in older Android
            // versions.

            // For now, just play it safe and fail closed.
            result = false;
        }
        return result;
    }

    /**
     * @return Whether or not ad messages can be requested or shown.
     */
    private static boolean adsEnabled(Context context, Policy policy)
    {
        return messagesAllowedByUser(context, policy);
    }

    /**
     * @return Whether or not ad messages can be requested or shown on a network the user is connected
     *         to.
     */
    static boolean messagesAllowedByUser(Context context, Policy policy)
    {
        // Don't do anything venue-message-related if notifications are disabled at the system level.
        return (notificationsAllowed(context) && featureEnabled(context, policy));
    }

    /** Convenience method with default argument value. */
    static String refreshPostLoginMessage(Context context, Policy policy, SSID ssid, String bssid,
            boolean deltaOnly, boolean notify, Core.Handle dbHandle)
    {
        return refreshPostLoginMessage(context, policy, ssid, bssid, deltaOnly, notify, false,
                dbHandle);
    }

    /**
     * Refreshes the current post-login message and shows the notification; if deltaOnly is set, a
     * previously stored message is only shown again when it has changed.
     * 
     * @return The raw message returned by the lookup, or null if no message was obtained or an error
     *         occurred.
     */
    static String refreshPostLoginMessage(Context context, Policy policy, SSID ssid, String bssid,
            boolean deltaOnly, boolean notify, boolean lookup, Core.Handle dbHandle)
    {
        String refreshedMsg = null;
        try {
            if (adsEnabled(context, policy)) {
                Log.d(TAG, "refreshPostLoginMessage - attempting lookup.");
                String result;
                if (lookup) {
                    result =
                            dbHandle.get().hotspotGetPostLoginMessageAlways(ssid.getBytes(), bssid);
                } else {
                    result = dbHandle.get().hotspotGetPostLoginMessage(ssid.getBytes(), bssid);
                }

                if ((result != null) && (result.length() > 0)) {
                    try {
                        // The message and the URL are separated by \u0001.
                        String[] parts = result.split("\u0001");
                        String b64Msg = (parts.length > 0) ? parts[0] : null;
                        String urlMsg = (parts.length > 1) ? parts[1] : null;
                        if (b64Msg != null) {
                            // Get title out of message. If none provided, use SSID
                            String msgSubject;
                            String msgBody;
                            String lastMsgSubject = null;
                            String lastMsgBody = null;
                            String lastMsgUrl = null;

                            int msgDelimIndex = b64Msg.indexOf(": ");
                            if (msgDelimIndex >= 0) {
                                msgSubject = b64Msg.substring(0, msgDelimIndex);
                                msgBody = b64Msg.substring(msgDelimIndex + 2);
                            } else {
                                msgSubject = ssid.toString();
                                msgBody = b64Msg;
                            }
                            String[] postLoginInfo = getLastPostLoginInfo(context);
                            if (postLoginInfo != null) {
                                lastMsgBody = postLoginInfo[0];
                                lastMsgSubject = postLoginInfo[1];
                                lastMsgUrl = postLoginInfo[2];
                            }

                            String hexSsid = ssid.getHexSsid();
                            if (!notify
                                    || (lastMsgBody == null && lastMsgSubject == null && lastMsgUrl == null)) {
                                showNotification(context, policy, msgBody, msgSubject, urlMsg,
                                        R.drawable.ds_hotspot_post_login_icon, notify, hexSsid,
                                        bssid);
                            } else {
                                // Update SSID to compare against next time.
                                setLastSsidBssid(context, hexSsid, bssid);

                                if (deltaOnly) {
                                    if (((lastMsgBody != null) && !lastMsgBody.equals(msgBody))
                                            || (lastMsgSubject != null && !lastMsgSubject
                                                    .equals(msgSubject))
                                            || (lastMsgUrl != null && !lastMsgUrl.equals(urlMsg))) {
                                        showNotification(context, policy, msgBody, msgSubject, urlMsg,
                                                R.drawable.ds_hotspot_post_login_icon, notify,
                                                hexSsid, bssid);
                                    }
                                } else {
                                    showNotification(context, policy, msgBody, msgSubject, urlMsg,
                                            R.drawable.ds_hotspot_post_login_icon, notify,
                                            hexSsid, bssid);
                                }
                            }
                        }
                        refreshedMsg = result;
                    } catch (Exception e) {
                        Log.e(TAG,
                                "refreshPostLoginMessage - error processing DNS message: " + result
                                        + " => " + e.toString());
                    }
                } else {
                    Log.i(TAG, "refreshPostLoginMessage - "
                            + "Null/zero length venue message from server");
                }
            } else {
                Log.i(TAG, "refreshPostLoginMessage - "
                        + "Notifications disabled: not requesting a venue message");
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshPostLoginMessage - error refreshing venue message: " + e.toString());
        }
        return refreshedMsg;
    }

    /**
     * Create a unique key for an VenueMessage. We construct it from the ssid hex representation and
     * the bssid, delimited by "_". This creates a key that is specific to an access point in case
     * there are multiple access points for the same venue.
     * 
     * @param ssid The SSID hex string.
     * @param bssid The bssid.
     * @return The key used to store the VenueMessagePreference.
     */
    private static String constructVenueMessageKey(String ssid, String bssid)
    {
        return ssid + "_" + bssid;
    }

    /** Add the given notificationId to the set of age-based notification ids. */
    private static void addProximityPersistentVenueMessage(Context context, String key,
            int notificationId)
    {
        try {
            PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
            JSONObject ids = new JSONObject(prefs.get(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES,
                    "{}"));
            ids.put(key, notificationId);
            prefs.put(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, ids.toString());

            Log.i(TAG, "addProximityPersistentVenueMessages - added key: " + key
                    + ", notificationId: " + notificationId);
        } catch (Exception e) {
            Log.e(TAG, "addProximityPersistentVenueMessage - unable to add key: " + key
                    + ", notificationId: " + notificationId, e);
        }
    }

    private static Integer removeProximityPersistentVenueMessage(Context context, String key)
    {
        Integer result = null;
        try {
            PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
            JSONObject ids = new JSONObject(prefs.get(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES,
                    "{}"));
            result = (Integer) ids.remove(key);
            prefs.put(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES, ids.toString());

            Log.i(TAG, "removeProximityPersistentVenueMessage - removed key: " + key
                    + ", notificationId: " + result);
        } catch (Exception e) {
            Log.e(TAG, "removeProximityPersistentVenueMessage - unable to remove key: " + key, e);
        }
        return result;
    }

    static void clearProximityPersistentVenueMessages(Context context, List<ScanEntry> scanList)
    {
        // Construct the set of all proximity-based notifications that currently exist.
        Set<String> notificationIds = new HashSet<>();
        try {
            PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
            JSONObject ids = new JSONObject(prefs.get(SETTINGS_PROXIMITY_PERSISTENT_VENUE_MESSAGES,
                    "{}"));
            Iterator<String> keyIter = ids.keys();
            while (keyIter.hasNext()) {
                notificationIds.add(keyIter.next());
            }
        } catch (Exception e) {
            Log.e(TAG, "clearProximityPersistentVenueMessage - unable to fetch message list", e);
            return;
        }

        // Remove those currently represented by scanlist from it.
        try {
            if (scanList != null) {
                for (ScanEntry scanEntry : scanList) {
                    String key =
                            constructVenueMessageKey(scanEntry.ssid.getHexSsid(), scanEntry.bssid);
                    notificationIds.remove(key);
                }
            }

            if (!notificationIds.isEmpty()) {
                // The rest of the keys are not near any AP in the scan list - hide any
                // associated notification.
                for (String key : notificationIds) {
                    Integer id = removeProximityPersistentVenueMessage(context, key);
                    if (id != null) {
                        Log.i(TAG, "clearProximityPersistentVenueMessages - hiding key: " + key
                                + ", notificationId: " + id);
                        hideNotificationIcon(context, id);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "clearProximityPersistentVenueMessages[2] - error: " + e.toString());
        }
    }

    private static void showNotification(Context context, Policy policy, String message,
            String subject, String msgUrl, int iconId, boolean persist, String ssid, String bssid)
    {
        try {
            if (persist) {
                setLastPostLoginInfo(context, message, subject, msgUrl);
            }
            String soundfile = null;
            boolean featureEnabled = VenueMessage.featureEnabled(context, policy);
            Log.d(TAG, "showNotificationIcon" + "feature enabled = " + featureEnabled);
            if (featureEnabled) {
                try {
                    // allow for suppression of sound for scripted test purposes
                    boolean quiet;
                    if (policy.isUserSettable(context, "venue-message-quiet")) {
                        quiet = false;
                    } else {
                        quiet = policy.getValueBoolean(context, "venue-message-quiet", false);
                    }
                    if (!quiet) {
                        soundfile = VenueMessage.getMessageSound(context, policy);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showNotificationIcon - error: " + e.toString());
                }
            }

            int key = NotificationManager.POST_LOGIN_NOTIFICATION_ID;
            String ssidBssidKey = null;
            if (msgUrl != null && policy.getValueBoolean(context, "persistent-post-login-message", true)) {
                VenueMessageUrl parsedUrl = VenueMessageUrl.parse(msgUrl);
                if (parsedUrl == null) {
                    key = msgUrl.hashCode();
                } else {
                    // If we have a wall or target venue message, we generate the notificationId
                    // to be the hash code of the venueId. That way, if a user keeps receiving
                    // venue messages from the same venue, we won't display multiple notifications
                    // from the same venue.
                    if (parsedUrl.isAd() && parsedUrl.hasCampaignId()) {
                        key = parsedUrl.mCampaignId.hashCode();
                    } else if (parsedUrl.isWall() && parsedUrl.hasVenueId()) {
                        key = parsedUrl.mVenueId.hashCode();
                        ssidBssidKey = constructVenueMessageKey(ssid, bssid);
                    } else if (parsedUrl.isTarget() && parsedUrl.hasTargetId()) {
                        key = parsedUrl.mTargetId.hashCode();
                        ssidBssidKey = constructVenueMessageKey(ssid, bssid);
                    } else {
                        // Unknown URL.
                        key = msgUrl.hashCode();
                    }
                }

                // The high order 2 bytes contain the hashcode of the important
                // part of the |msgUrl| and the low order 2 bytes contain the
                // static id we use for this notification type.
                key = (key << 16) | NotificationManager.POST_LOGIN_NOTIFICATION_ID;

                if (ssidBssidKey != null) {
                    addProximityPersistentVenueMessage(context, ssidBssidKey, key);
                }

                Log.i(TAG,
                        String.format("showNotificationIcon - url: %s, parsed url: %s"
                                + ", notificationId: 0x%s", msgUrl, (parsedUrl == null ? "null"
                                : parsedUrl), Integer.toHexString(key)));
            }

            NotificationManager.getInstance().displayPostLoginNotification(context, key, message,
                    subject, msgUrl, iconId, soundfile);
        } catch (Exception e) {
            Log.e(TAG, "showNotificationIcon - error: " + e.toString());
        }
    }

    static void hideNotificationIcon(Context context)
    {
        hideNotificationIcon(context, NotificationManager.POST_LOGIN_NOTIFICATION_ID);
    }

    private static void hideNotificationIcon(Context context, int id)
    {
        try {
            NotificationManager.getInstance().hideNotification(context, id);
        } catch (Exception e) {
            // Ignored.
        }
    }

    private static void setLastSuccessfulCheck(Context context, long timeStamp)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        prefs.put(KEY_VENUE_MESSAGE_LAST_SUCCESSFUL_CHECK, timeStamp);
    }

    /*
     * The timestamp of the last successful venue message check. 0 if none has been recorded.
     */
    private static long getLastSuccessfulCheck(Context context)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        return prefs.get(KEY_VENUE_MESSAGE_LAST_SUCCESSFUL_CHECK, 0L);
    }

    private static int getVenueMessageRssiMin(Context context, Policy policy)
    {
        try {
            return policy.getValueInteger(context, "venue-message-rssi-min",
                    VENUE_MESSAGE_RSSI_MIN_DEFAULT);
        } catch (Exception e) {
            return VENUE_MESSAGE_RSSI_MIN_DEFAULT;
        }
    }

    private static List<ScanEntry> selectVenueMessageEligibleScanEntries(List<ScanEntry> scanList,
            final int minRssi)
    {
        List<ScanEntry> result = new ArrayList<>();
        try {
            if (scanList != null && scanList.size() > 0) {
                // Sort by strongest signal strength first, making the most likely critera for future
                // processing lookups most likely to be selected early on.
                Collections.sort(scanList, new Comparator<ScanEntry>() {
                    @Override
                    public int compare(ScanEntry a, ScanEntry b)
                    {
                        // Higher rank for higher RSSI values
                        return b.rssi - a.rssi;
                    }
                });

                // Walk the list until we reach the edge of eligibility.  We're counting on the 
                // sort above to
                // put them in the correct order such that this will suffice.
                for (ScanEntry s : scanList) {
                    if (s.rssi < minRssi) {
                        break;
                    }
                    result.add(s);
                }

                Log.d(TAG, "selectVenueMessageEligibleScanEntries - " + result.size()
                        + " APs for venue message check");
            }

        } catch (Exception e) {
            Log.e(TAG, "selectVenueMessageEligibleScanEntries - error, " + e.toString());
        }
        return result;
    }

    // requested is true if the entry was due for a check, successful if a non-empty message came back
    private static Result processScanEntry(Context context, Policy policy, AccessPointDB db,
            ArrayList<AccessPointItem> updates, ScanEntry scanEntry, long timestamp,
            boolean canRequest, long venueMessageCheckPeriod, Location location, Core.Handle dbHandle)
    {
        Result result = new Result();
        result.successful = false;
        result.requested = false;
        String newMsg = null;
        boolean expired = false;
        try {
            final String ssid = scanEntry.ssid.getHexSsid();
            final String bssid = scanEntry.bssid;
            final int rssi = scanEntry.rssi;
            Boolean isSecurity = null;
            try {
                isSecurity = scanEntry.isSecure();
            } catch (Exception e) {
                // It's not fatal. Just a notification that maybe the ScanResult is not as complete as it
                // could/should be.
                Log.w(TAG, String.format("processScanEntry - no security found for (%s, %s)."
                        + " Missing capabilities?", ssid, bssid));
            }

            AccessPointItem ap = db.get(ssid, bssid);
            expired = (ap == null)
                    || ((timestamp - ap.getLastCheck()) >= venueMessageCheckPeriod);
            boolean needMsg = expired && canRequest;
            if (needMsg) {
                // always lookup message
                newMsg = refreshPostLoginMessage(context, policy, scanEntry.ssid,
                        scanEntry.bssid, false, false, true, dbHandle);
            }
            AccessPointItem item = null;
            if (ap == null) {
                if (needMsg) {
                    if (location != null && isSecurity != null) {
                        item = new AccessPointItem(ssid, bssid, rssi, isSecurity, location, newMsg,
                                timestamp);
                    } else {
                        item = new AccessPointItem(ssid, bssid, newMsg, timestamp);
                    }
                } else {
                    if (location != null && isSecurity != null) {
                        item = new AccessPointItem(ssid, bssid, rssi, isSecurity, location, null, 0);
                    }
                }

                if (item != null) {
                    updates.add(item);
                }
            } else {
                // See if we need to update the ap entry
                int dbRssi = ap.getComparableRssi();
                if ((location != null && rssi > dbRssi) || needMsg) {
                    // Update lowest RSSI / geolocation
                    if (location != null && rssi > dbRssi) {
                        ap.setRssi(rssi);
                        if (isSecurity != null) {
                            ap.setSecure(isSecurity.booleanValue());
                        }
                        ap.setLocation(location);
                    }
                    // Update msg
                    if (needMsg) {
                        ap.setMsg(newMsg);
                        ap.setLastCheck(timestamp);
                    }
                    updates.add(ap);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "processScanEntry - error: " + e.toString());
        }
        // the message is valid if it is non-null and non-zero length
        result.successful = !((newMsg == null) || newMsg.isEmpty());
        result.requested = expired;
        return result;
    }

    /**
     * Returns true if the the entire post login process should be skipped because the current scan
     * interval has not yet elapsed since the last check.
     */
    private static boolean tooSoonToRun(Context context, Policy policy)
    {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);

        // Budget a minute if we have no reference to an external policy object.
        int policyInterval = VENUE_SCAN_BASE_INTERVAL;
        if (policy != null) {
            policyInterval =
                    policy.getValueInteger(context, "venue-scan-interval-base",
                            policyInterval);
        }

        final long now = System.currentTimeMillis();
        final int interval = prefs.get(KEY_VENUE_SCAN_INTERVAL, policyInterval);
        final long last = prefs.get(KEY_VENUE_LAST_SCAN_CHECK, 0L);
        Log.d(TAG, String.format(Locale.US, "tooSoonToRun - Last: %d; Interval: %d; Now: %d", last,
                interval, now));
        return last + interval > now;
    }

    /**
     * Check access points and potentially request post-login messages for new or expired access
     * point entries
     */
    static void processScanList(Context context, Policy policy, List<ScanEntry> scanList,
            Core.Handle dbHandle)
    {
        try {
            if (!tooSoonToRun(context, policy)) {
                _processScanList(context, policy, scanList, dbHandle);
            } else {
                Log.d(TAG, "processScanList[1] - Not checking scan list (too soon after last check)");
            }
        } catch (Exception e) {
            Log.e(TAG, "processScanList[1] - error " + e.toString());
        }
    }

    private static void _processScanList(Context context, Policy policy, List<ScanEntry> scanList,
            Core.Handle dbHandle)
    {
        try {
            Log.d(TAG, "_processScanList - start");

            // Calculate our venue message check RSSI threshold.
            int minRssi = getVenueMessageRssiMin(context, policy);
            List<ScanEntry> eligibleList =
                    selectVenueMessageEligibleScanEntries(scanList, minRssi);
            if (eligibleList.size() > 0) {
                processAccessPoints(context, policy, eligibleList, true, dbHandle);
            } else {
                Log.i(TAG, "_processScanList - Scanlist is empty; nothing to do.");
            }
            Log.d(TAG, "_processScanList - end");
        } catch (Exception e) {
            Log.e(TAG, "_processScanList - error ", e);
        }
    }

    /**
     * Check the connected access point and potentially request its post-login message.
     */
    static void processConnectedAccessPoint(Context context, Policy policy, SSID connectedSsid,
            Core.Handle dbHandle)
    {
        try {
            // We'll assume the incoming SSID is strong enough to try for a message check.
            ScanEntry entry =
                    new ScanEntry(connectedSsid, null, null, 0, System.currentTimeMillis(), -1);
            processConnectedAccessPoint(context, policy, entry, dbHandle);
        } catch (Exception e) {
            Log.e(TAG, "processConnectedAccessPoint[1] - error", e);
        }
    }

    /**
     * Check the connected access point and potentially request its post-login message.
     */
    static void processConnectedAccessPoint(Context context, Policy policy, ScanEntry connectedEntry,
            Core.Handle dbHandle)
    {
        try {
            Log.d(TAG, "processConnectedAccessPoint - start");
            ArrayList<ScanEntry> scanList = new ArrayList<>(1);
            scanList.add(connectedEntry);
            processAccessPoints(context, policy, scanList, false, dbHandle);

            Log.d(TAG, "processConnectedAccessPoint - end");
        } catch (Exception e) {
            Log.e(TAG, "processConnectedAccessPoint[2] - error", e);
        }
    }

    private static Location getLastKnownBestLocation(Context context)
    {
        Location result = null;
        try {
            if (Connect.haveLocationPermission(context)) {
                Log.d(TAG, "getLastKnownBestLocation - Have location permission");
                LocationManager lm =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                List<String> availProviders = lm.getAllProviders();
                for (String provider : availProviders) {
                    Location loc = lm.getLastKnownLocation(provider);
                    if (loc != null) {
                        if (result == null) {
                            result = loc;
                        } else {
                            if (loc.getTime() > result.getTime()) {
                                result = loc;
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "getLastKnownBestLocation - No location permission");
            }
        } catch (Exception e) {
            Log.e(TAG, "getLastKnownBestLocation - error", e);
        }
        return result;
    }

    private static void processAccessPoints(Context context, Policy policy,
            List<ScanEntry> scanList, boolean dbScan, Core.Handle dbHandle)
    {
        try {
            long now = System.currentTimeMillis();
            long venueMessageCheckPeriod =
                    (1000 * policy.getValueInteger(context,
                            "venue-message-check-period", VENUE_MESSAGE_CHECK_PERIOD));
            long locationMaxAgeMs =
                    policy.getValueInteger(context,
                            "accesspoint-location-max-age",
                            ACCESSPOINT_LOCATION_MAX_AGE_DEFAULT) * 1000;

            // Get the best location data we can
            Location loc = getLastKnownBestLocation(context);
            // But don't accept location data too old
            if (loc != null) {
                long age = now - loc.getTime();
                if (age > locationMaxAgeMs) {
                    Log.w(TAG, "processAccessPoints - Location data too old: " + age + "ms.");
                    loc = null;
                } else {
                    Log.i(TAG, "processAccessPoints - Using location: " + loc.toString());
                }
            } else {
                Log.i(TAG, "processAccessPoints - Location data not available.");
            }

            int msgRequests = 0;
            if (scanList != null && scanList.size() > 0) {
                AccessPointDB db = new AccessPointDB();
                if (db.dbOpen(context, true)) {
                    try {
                        ArrayList<AccessPointItem> updates = new ArrayList<>();
                        boolean canRequest = true;
                        for (ScanEntry scanEntry : scanList) {
                            Result result =
                                    processScanEntry(context, policy, db, updates, scanEntry, now,
                                            canRequest, venueMessageCheckPeriod, loc, dbHandle);
                            if (result.requested) {
                                ++msgRequests;
                            }
                            if (result.successful) {
                                setLastSuccessfulCheck(context, now);
                                // once we've received a message, we don't need to get it again
                                canRequest = false;
                            }
                        }
                        if (!updates.isEmpty()) {
                            db.update(updates);
                        }
                    } finally {
                        db.dbClose();
                    }
                } else {
                    Log.w(TAG, "processAccessPoints - Unable to open access point DB");
                }
            }

            Log.i(TAG, "processAccessPoints - Found " + msgRequests + " new AP(s)");

            if (dbScan) {
                PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);

                int policyInterval = VENUE_SCAN_BASE_INTERVAL;
                policyInterval =
                        policy.getValueInteger(context, "venue-scan-interval-base",
                                policyInterval);

                int policyMultiplier = VENUE_SCAN_MULTIPLIER;
                policyMultiplier =
                        policy.getValueInteger(context, "venue-scan-interval-multiplier",
                                policyMultiplier);

                int policyMaxInterval = VENUE_SCAN_MAX_INTERVAL;
                policyMaxInterval =
                        policy.getValueInteger(context, "venue-scan-interval-max",
                                policyMaxInterval);

                if (msgRequests > 0) {
                    prefs.put(KEY_VENUE_SCAN_INTERVAL, policyInterval, false);
                } else {
                    int interval = prefs.get(KEY_VENUE_SCAN_INTERVAL, policyInterval);
                    interval = Math.min(interval * policyMultiplier, policyMaxInterval);
                    prefs.put(KEY_VENUE_SCAN_INTERVAL, interval, false);
                }
                prefs.put(KEY_VENUE_LAST_SCAN_CHECK, System.currentTimeMillis(), true);
            }

        } catch (Throwable t) {
            Log.e(TAG, "processAccessPoints - throwable", t);
        }
    }

    private static class VenueMessageUrl
    {
        private static final String VENUE_ID = "v";
        private static final String DEVICE_ID = "d";
        private static final String CAMPAIGN_ID = "c";
        private static final String TARGET_ID = "t";
        private static final String WALL = "/w";
        private static final String AD = "/a";
        private static final String TARGET = "/t";

        /**
         * The content of the url indicated that is should be displayed on the wall of the venue
         * specified by VENUE_ID.
         */
        public static final int TYPE_WALL = 0;
        /**
         * The content of the url indicates that is is displaying an ad for the venue specified by
         * VENUE_ID.
         */
        public static final int TYPE_AD = 2;
        /**
         * The content of the url indicates that is is displaying a target message for the venue specified
         * by VENUE_ID.
         */
        public static final int TYPE_TARGET = 1;

        // The type of this url. Maybe this is an ad, wall or target url.
        public int mType;
        // The venue ID. Used for wall urls.
        public String mVenueId;
        // The device ID.
        public String mDeviceId;
        // The campaign ID. Used for ad urls.
        public String mCampaignId;
        // The target ID. Used for target urls.
        public String mTargetId;

        private VenueMessageUrl(int type, String venueId, String deviceId, String campaignId,
                String targetId)
        {
            mType = type;
            mVenueId = venueId;
            mDeviceId = deviceId;
            mCampaignId = campaignId;
            mTargetId = targetId;
        }

        /**
         * Parse the venue message URL.
         * 
         * @param url The url
         * @return The VenueMessageUrl, or null if there's an error.
         */
        static VenueMessageUrl parse(String url)
        {
            VenueMessageUrl result = null;

            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    int type = -1;
                    String path = uri.getPath();
                    if (WALL.equals(path)) {
                        type = VenueMessageUrl.TYPE_WALL;
                    } else if (AD.equals(path)) {
                        type = VenueMessageUrl.TYPE_AD;
                    } else if (TARGET.equals(path)) {
                        type = VenueMessageUrl.TYPE_TARGET;
                    }
                    if (type != -1) {
                        String venueId = uri.getQueryParameter(VENUE_ID);
                        String deviceId = uri.getQueryParameter(DEVICE_ID);
                        String campaignId = uri.getQueryParameter(CAMPAIGN_ID);
                        String targetId = uri.getQueryParameter(TARGET_ID);
                        result = new VenueMessageUrl(type, venueId, deviceId, campaignId, targetId);
                    }
                }
            } catch (Exception e) {
                // Ignore the error and return null.
            }

            return result;
        }

        boolean isAd()
        {
            return mType == TYPE_AD;
        }

        boolean isWall()
        {
            return mType == TYPE_WALL;
        }

        boolean isTarget()
        {
            return mType == TYPE_TARGET;
        }

        boolean hasVenueId()
        {
            return mVenueId != null;
        }

        boolean hasDeviceId()
        {
            return mDeviceId != null;
        }

        boolean hasCampaignId()
        {
            return mCampaignId != null;
        }

        boolean hasTargetId()
        {
            return mTargetId != null;
        }

        @Override
        public String toString()
        {
            return "{ " + mType + ", " + mVenueId + ", " + mDeviceId + ", " + mCampaignId + ", "
                    + mTargetId + " }";
        }
    }

    private static class Result
    {
        boolean requested;
        boolean successful;
    }
}
