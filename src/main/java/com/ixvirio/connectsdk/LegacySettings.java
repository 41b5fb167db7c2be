package com.ixvirio.connectsdk;

import android.content.Context;

import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * Utility class for accessing legacy SDK settings.
 */
class LegacySettings {
    /**
     * Every method opens a fresh PrefsHelper per call and only reads. Nothing is cached between
     * calls, and this class never changes the stored values.
     */
    private static final String TAG = "LegacySettings";
    private static final String HOTSPOTSERVICE_SETTINGS_BUNDLE = "hotspotservice";
    private static final String VENUEMESSAGE_SETTINGS_BUNDLE = "venuemessagesettings";
    private static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";
    private static final String SETTINGS_DEVICE_ID = "device-id";
    private static final String SETTINGS_DEVICE_IDENTIFIER_NEW = "device-identifier-new";
    private static final String SETTINGS_AUTO_CONNECT = "auto-connect";
    private static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
    private static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";

    private static final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";
    private static final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";

    private static final int RADIO_CONTROL_STATE_OUT_SERVICE_FLAG = 0x0001;
    private static final int RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG = 0x0002;
    private static final int RADIO_CONTROL_ROAMING_CHECK_FLAG = 0x0004;
    private static final int RADIO_CONTROL_USER_DISABLING_CHECK_FLAG = 0x0008;
    private static final int RADIO_CONTROL_USB_CHARGER_CHECK_FLAG = 0x0010;
    private static final int RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG = 0x0020;
    private static final int RADIO_CONTROL_LOCATION_HISTORY_FLAG = 0x0040;
    private static final int RADIO_CONTROL_ENTERPRISE_FLAG = 0x0080;

    static final int GLOBAL_TC_DECLINED = -1;
    static final int GLOBAL_TC_UNKNOWN = 0;
    static final int GLOBAL_TC_ACCEPTED = 1;

    static final int MDN_EMPTY = -1;
    static final int MDN_PLAIN_TEXT = 0;
    static final int MDN_HASHED = 1;
    static final int MDN_ADVERT_ID = 2;
    static final int MDN_RANDOM = 3;
    static final int MDN_NEVER = 999;
    
    /**
     * Get the Terms & Conditions (EULA) state, one of the GLOBAL_TC_* values.
     */
    static int getEulaState(final Context ctx) {
        // A missing key yields GLOBAL_TC_UNKNOWN (0), so a device with no stored record counts as
        // neither accepted nor declined.
        final PrefsHelper prefs = new PrefsHelper(ctx, HOTSPOTSERVICE_SETTINGS_BUNDLE, true);
        return prefs.get(SETTINGS_GLOBAL_TC_ACCEPTED, GLOBAL_TC_UNKNOWN);
    }

    /**
     * Get the username (MSISDN/MDN).
     * 
     * @return the username if available, <code>null</code> otherwise.
     */
    static String getDeviceId(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, HOTSPOTSERVICE_SETTINGS_BUNDLE, true);
        // With the null default, callers get null when no id has been stored.
        return prefs.get(SETTINGS_DEVICE_ID, null);
    }

    /**
     * Get the user's identifiers.
     * 
     * @return the identifiers parsed from the stored JSON string.
     */
    static Hotspot.DeviceIdentifiers getIdentifiers(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, HOTSPOTSERVICE_SETTINGS_BUNDLE, true);
        // When the key is absent, the null read here is passed to fromJsonString as it is.
        return Hotspot.DeviceIdentifiers.fromJsonString(prefs.get(SETTINGS_DEVICE_IDENTIFIER_NEW, null));
    }

    /**
     * Get the style used for username encoding.
     * 
     * @return the value of the username encoding style, one of {@link #MDN_HASHED}
     *         , {@link #MDN_PLAIN_TEXT}, {@link #MDN_ADVERT_ID},
     *         {@link #MDN_RANDOM}, {@link #MDN_NEVER}, or {@link #MDN_EMPTY}.
     */
    static int getUsernameStyle(final Context ctx) {
        // This comes from the build's integer resource, not from preferences, so no stored setting
        // overrides it.
        return ctx.getResources().getInteger(R.integer.ds_msisdn_encoding);
    }

    /**
     * Get the registration status of the user.
     * 
     * @return 151 if pending, 150 if complete, 153 otherwise.
     */
    static int getRegState(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, "hotspot", true);
        // This uses its own bundle and literal key rather than the constants above. A missing key
        // reads as "unknown" and falls through to 153, like any other unmatched string. Matching
        // is case-sensitive.
        String state = prefs.get("registration-status", "unknown");
        if (state.equals("pending")) {
            return Hotspot.DS_CONNECT_REG_PENDING;
        }
        else if (state.equals("complete")) {
            return Hotspot.DS_CONNECT_REG_COMPLETE;
        }
        else {
            return Hotspot.DS_CONNECT_REG_UNKNOWN;
        }
    }

    /**
     * Get the stored status of the "Automatically connect" option.
     * <p>
     * Note that this does not check if the preference is managed.
     * 
     * @return {@code true} if enabled, {@code false} if not, or {@code null} if
     *         the value isn't set yet.
     */
    static Boolean getAutoConnectEnabled(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, HOTSPOTSERVICE_SETTINGS_BUNDLE, true);
        // Checking contains first lets a never-set option return null instead of the true default,
        // so callers can tell an unset option from a stored one.
        if (prefs.contains(SETTINGS_AUTO_CONNECT)) {
            return prefs.get(SETTINGS_AUTO_CONNECT, true);
        }
        else {
            return null;
        }
    }

    /**
     * Get the stored status of the "Report locations" option.
     * <p>
     * Note that this does not check if the preference is managed.
     * 
     * @return {@code true} if enabled, {@code false} if not, or {@code null} if
     *         the value isn't set yet.
     */
    static Boolean getLocationReportsEnabled(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, HOTSPOTSERVICE_SETTINGS_BUNDLE, true);
        // This uses the same contains-then-get pattern as getAutoConnectEnabled, so null means the
        // value was never stored.
        if (prefs.contains(SETTINGS_REPORT_LOCATIONS)) {
            return prefs.get(SETTINGS_REPORT_LOCATIONS, true);
        }
        else {
            return null;
        }
    }

    /**
     * Get the stored status of the "WiFi Radio Control" option. Note that this
     * does not check any additional status.
     * 
     * @return {@code true} if enabled, {@code false} if not, or {@code null} if
     *         the value isn't set yet.
     */
    static Boolean isRadioControlEnabled(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, HOTSPOTSERVICE_SETTINGS_BUNDLE, true);
        // This uses the same contains-then-get pattern, so null means the value was never stored.
        if (prefs.contains(SETTINGS_RADIO_CONTROL)) {
            return prefs.get(SETTINGS_RADIO_CONTROL, true);
        }
        else {
            return null;
        }
    }

    /**
     * Check for unmanaged state of the "Receive Venue Messages" option.
     * 
     * @return {@code true} if enabled, {@code false} if not, or {@code null} if
     *         the value isn't set yet.
     */
    static Boolean getVenueMessageEnabled(final Context ctx) {
        // This reads the separate venue-message bundle, not hotspotservice. Null means the value
        // was never stored.
        final PrefsHelper prefs = new PrefsHelper(ctx, VENUEMESSAGE_SETTINGS_BUNDLE, true);
        if (prefs.contains(KEY_VENUE_MESSAGE_ENABLED)) {
            return prefs.get(KEY_VENUE_MESSAGE_ENABLED, true);
        }
        else {
            return null;
        }
    }

    /**
     * Check for the unmanaged value for the Venue Message sound.
     * 
     * @return the value if set, otherwise <code>null</code>.
     */
    static String getVenueMessageSound(final Context ctx) {
        final PrefsHelper prefs = new PrefsHelper(ctx, VENUEMESSAGE_SETTINGS_BUNDLE, true);
        // No contains check is needed here, because the null default already marks an unset sound.
        return prefs.get(KEY_VENUE_MESSAGE_SOUND, null);
    }

}
