package com.ixvirio.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.ixvirio.common.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Layered policy store built from property lists. The sources are the bundled client-policy.plist
 * asset, the config under files/ixvirio holding one dictionary per policy name, a per-user
 * user-policy.plist, and in-memory PolicyOverride sources. The selected policy name lives in
 * shared preferences and defaults to "default". The typed getters, setters and reloads are
 * synchronized on this instance.
 */
public class Policy {
    private static final String TAG = "Policy";

    // -----------------
    // Default policy config file
    private static final String DEFAULT_POLICY_FILE = "client-policy.plist";
    /**
     * Held under files/ixvirio and written by saveUserPolicy.
     */
    private static final String USER_POLICY_FILE = "user-policy.plist";

    // Default Policy Name
    public static final String DEFAULT_POLICY = "default";

    // -----------------
    // Keys
    // -----------------

    /* Notification Manager */

    // Enable Android notifications
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications-enabled";

    // Enable Usage Summary notifications
    public static final String KEY_USAGE_SUMMARY_ENABLED = "summary-notifications-enabled";

    // Show eula before first scan
    public static final String KEY_SHOW_EULA_ON_FIRST_SCAN = "show-eula-on-first-scan";

    // Pages in view pager
    public static final String KEY_VIEW_PAGER = "view-pager-pages";

    public static final String KEY_VIEW_PAGER_PASSIVE_PAGES = "passive-pages";

    public static final String KEY_VIEW_PAGER_NORMAL_PAGES = "normal-pages";

    public static final String KEY_PASSIVE = "passive";

    // Notifications for passive mode
    public static final String KEY_INM_NOTIFICATIONS_ENABLED = "inm-notifications-enabled";

    /* Logging - Client only */

    // Enable logging to SD card
    public static final String KEY_LOGGING_ENABLED = "logging-enabled";

    /* Wifi Manager */

    // Wifi rssi floor - below the floor APs are considered non-connectable
    public static final String KEY_RSSI_FLOOR = "rssi-floor";

    // Additional hysteresis applied to current connection's selection score
    public static final String KEY_CURRENT_CONN_PAD = "current-conn-pad";

    // Add credentials directly
    public static final String KEY_AUTO_ADD_CREDENTIALS = "auto-add-credentials";

    // Rssi range limits - determines score limit for rssi component
    public static final String KEY_RSSI_LIMIT_MAX = "rssi-limit-max";

    public static final String KEY_RSSI_LIMIT_MIN = "rssi-limit-min";

    public static final String KEY_RSSI_LIMIT_PERCENT = "rssi-limit-percent";

    // Minimum value to consider a network for selection
    public static final String KEY_MIN_WIFI_SCORE = "min-wifi-score";

    public static final String KEY_MIN_MOBILE_SCORE = "min-mobile-score";

    // Include legacy apps
    public static final String KEY_LEGACY_APPS = "legacy-apps";

    // Failure threshhold before a network is marked as not-connectable
    public static final String KEY_QOS_MAX_FAILURES_BEFORE_BLACKLIST = "qos-max-failures-before-blacklist";

    // maximum for black list
    public static final String KEY_QOS_MAX_FAILURES_AFTER_BLACKLIST = "qos-max-failures-after-blacklist";

    // Hard limit for failure retries
    public static final String KEY_QOS_MAX_FAILURES = "qos-max-failures";

    // Qos score threshhold for blacklisting APs
    public static final String KEY_QOS_THRESHOLD = "qos-threshold";

    public static final String KEY_QOS_PING_BURST = "qos-ping-burst";

    public static final String KEY_QOS_PING_AVERAGING_CONSTANT = "qos-ping-averaging-constant";

    // Enable/define selection of the algorithm version
    public static final String KEY_QOS_ALGORITHM_VERSION = "qos-algorithm-version";

    public static final String KEY_QOS_ALGORITHM_PARAMETERS = "qos-algorithm-parameters";

    // Timeout for qos tests
    public static final String KEY_QOS_TEST_INTERVAL = "qos-test-interval";

    public static final String KEY_QOS_PING_WEIGHT = "qos-ping-weight";

    public static final String KEY_QOS_LINK_WEIGHT = "qos-link-weight";

    public static final String KEY_QOS_LINK_MAX = "qos-link-max";

    public static final String KEY_QOS_NETWORK_CLASS_WEIGHTS = "qos-network-class-weights";

    public static final String KEY_QOS_LOW_DATA_TRAFFIC_THRESHOLD = "qos-low-data-traffic-threshold";

    public static final String KEY_QOS_HIGH_DATA_TRAFFIC_THRESHOLD = "qos-high-data-traffic-threshold";

    // Scoring coefficients
    public static final String KEY_DEFAULT_PING_SCORE = "default-ping-score";

    public static final String KEY_DEFAULT_RSRQ_SCORE = "default-rsrq-score";

    public static final String KEY_SHADE_MAX_AGE = "shade-max-age";

    public static final String KEY_GPS_MIN_ACCURACY = "gps-min-accuracy";

    public static final String KEY_GPS_TIMEOUT = "gps-timeout";

    public static final String KEY_MAX_GREY_SHADE = "max-grey-shade";

    public static final String KEY_SCORE_MAX_AGE = "score-max-age";

    public static final String KEY_MANAGED_MAX_AGE = "managed-max-age";

    // Maximum age of scan list entries. Use to forget seen networks.
    public static final String KEY_SCAN_ENTRY_MAX_AGE = "scan-entry-max-age";

    public static final String KEY_ACCESSPOINT_LOCATION_MAX_AGE = "accesspoint-location-max-age";

    public static final String KEY_PASSIVE_LOCATION_MAX_AGE = "passive-location-max-age";

    public static final String KEY_SAVED_NETWORKS_PERIOD = "saved-networks-period";

    // Default scan/connect hysteresis times
    public static final String KEY_SCAN_LIST_SCHEDULE_INTERVAL = "scan-list-schedule-interval";

    public static final String KEY_SCAN_LIST_HYSTERESIS_VALID_LIMIT = "scan-list-hysteresis-valid-limit";

    public static final String KEY_SCAN_LIST_HYSTERESIS_MISSED_LIMIT = "scan-list-hysteresis-missed-limit";

    public static final String KEY_WIFI_HYSTERESIS = "wifi-hysteresis";

    // --------------------------------
    // OLD algorithm hysteresis
    public static final String KEY_MIN_SCAN_ENTRY_AGE = "min-scan-entry-age";

    public static final String KEY_SCAN_INTERVAL_MAX = "scan-interval-max";

    // --------------------------------
    // NEW algorithm hysteresis
    // Base value
    public static final String KEY_VENUE_SCAN_INTERVAL_BASE = "venue-scan-interval-base";

    // Base power - raised to this value
    public static final String KEY_VENUE_SCAN_INTERVAL_MULTIPLIER = "venue-scan-interval-multiplier";

    // Max interval
    public static final String KEY_VENUE_SCAN_INTERVAL_MAX = "venue-scan-interval-max";

    // Venue messaging - constant set outright
    public static final String KEY_VENUE_MESSAGE_QUIET = "venue-message-quiet";

    // Venue messaging - running check time when connected
    public static final String KEY_VENUE_MESSAGE_CHECK_PERIOD = "venue-message-check-period";

    // Venue messaging - rssi threshold before advertising presence
    public static final String KEY_VENUE_MESSAGE_RSSI_MIN = "venue-message-rssi-min";

    // minimum hotspot connections before it is rated
    public static final String KEY_RATING_MIN_HOTSPOT_CONNECTIONS = "rating-min-hotspot-connections";

    // Hotspot aggregation - Minimum amount of wifi offload (% of data being offloaded to wifi) for the hotspot to qualify for averaging
    public static final String KEY_RATING_MIN_OFFLOAD = "rating-hotspot-min-offload";

    // The probability of the phone connecting to non-preferred networks when the connection manager detects better networks.
    public static final String KEY_PREFS_TRY_NEW_NETWORKS_DEFAULT_VALUE = "prefs-try-new-networks-default-value";

    // Add fully managed networks to preferred list which have never been connected to.
    // The list should have at least one of the networks from each security context to which the user wants connections.
    public static final String KEY_PREFERRED_PARTNERS_NETWORKS = "preferred-partners-networks";

    // Turn off auto-connect for the user after repeated failed attempts to connect
    public static final String KEY_ADAPTIVE_AUTO_CONNECT_SETTING_MAX_DISABLING = "adaptive-auto-connect-setting-max-disabling";

    public static final String KEY_LOCAL_POLICY_OVERRIDE_ENABLED = "local-policy-override-enabled";

    // User configurable client settings
    public static final String KEY_USER_CONFIGURABLE_POLICY = "user-configurable-policy";

    public static final String KEY_ADS_ENABLED_DEFAULT = "ads-enabled-default";

    public static final String KEY_CONNECTIVITY_ENABLED_DEFAULT = "connectivity-enabled-default";

    public static final String KEY_HYSTERESIS_DEFAULT = "hysteresis-default";

    // Client to choose a hysteresis value
    public static final String KEY_HYSTERESIS_CHOICE = "hysteresis-choice";

    // Man in the middle detection
    public static final String KEY_CVN_DISABLED = "cvn-disabled";

    // safetynet

    /* Safetynet object settings */
    public static final String KEY_SAFETYNET_ENABLED = "safetynet-enabled";

    public static final String KEY_SAFETYNET_PERMISSIONS_RETRY_PERIOD = "safetynet-permissions-retry-period";

    public static final String KEY_SAFETYNET_NETWORK_TYPE = "safetynet-network-type";

    public static final String KEY_SAFETYNET_SSIDS = "safetynet-ssids";

    public static final String KEY_SAFETYNET_ACTIVE_LIST = "active-list";

    public static final String KEY_SAFETYNET_DENY_LIST = "deny-list";

    /* Enterprise encryption type */
    public static final String KEY_ENTERPRISE_SECURITY_STRING = "enterprise-security-string";

    // Intelligent network selection

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE = "intelligent-network-selection-mode";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_WIFI_STRENGTH = "intelligent-network-selection-wifi-strength";
    
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRP_INCLUDE = "lte-rsrp-include";
    
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRQ_INCLUDE = "lte-rsrq-include";
    
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_CQI_INCLUDE = "lte-cqi-include";
    
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_STRENGTH = "intelligent-network-selection-lte-strength";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_SIGNAL_FAILED_CHECKS_BEFORE_INVALID = "intelligent-network-selection-lte-signal-failed-checks-before-invalid";
    
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_QOE_WHEN_UNKNOWN = "intelligent-network-selection-lte-qoe-when-unknown";
    
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_ENABLED = "intelligent-network-selection-enabled";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT = "intelligent-network-selection-mode-default";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_CHOICE = "intelligent-network-selection-mode-choice";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LOG_CONTEXT = "intelligent-network-selection-log-context";

    public static final String KEY_EWFN_CPID = "ewfn-cpid";

    // Client wide carrier provider identifier
    public static final String KEY_CPID = "cpid";

    public static final String KEY_CAPABILITY = "capability";

    /* True/False - Allow the phone to control SnT performance management */
    public static final String KEY_OVERDRIVE_ENABLED = "overdrive-enabled";

    /* True/False - Allow the phone to control the behaviour of the wifi radio for Connectivity Manager */
    public static final String KEY_WIFI_CONNECTIVITY_OVERRIDE_DEFAULT = "wifi-connectivity-override-default";

    // Retry intervals
    public static final String KEY_RETRY_OFFLOAD_INITIAL = "retry-offload-initial";

    public static final String KEY_RETRY_OFFLOAD_MAXIMUM = "retry-offload-maximum";

    public static final String KEY_RETRY_OFFLOAD_MULTIPLIER = "retry-offload-multiplier";

    public static final String KEY_RETRY_WIFI_INITIAL = "retry-wifi-initial";

    public static final String KEY_RETRY_WIFI_MAXIMUM = "retry-wifi-maximum";

    public static final String KEY_RETRY_WIFI_MULTIPLIER = "retry-wifi-multiplier";

    // Retry interval for unknown ap responses from the coordinator
    public static final String KEY_RETRY_UNKNOWN_AP = "retry-unknown-ap";

    // Mobile QOS
    public static final String KEY_MOBILE_QOS_ALLOWED = "mobile-qos-allowed";

    // Interfaces
    public static final String KEY_MOBILE_INTERFACES = "mobile-interfaces";

    // Candidate selection record lifetime
    public static final String KEY_CONNECTION_HISTORY_LOCATION_LIFETIME = "connection-history-location-lifetime";

    // Candidate selection maximum size - holds th number of ssids the client will consider selecting
    public static final String KEY_CONNECTION_HISTORY_CAPACITY = "connection-history-capacity";

    // Candidate selection only records connections up to this maximum age
    public static final String KEY_CONNECTION_HISTORY_MAX_LIFETIME_SINCE_LAST_CONNECT = "connection-history-maximum-lifetime-since-last-connect";

    public static final String KEY_CONNECTION_HISTORY_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD = "connection-history-unacceptable-location-backoff-period";

    // decides the backoff time for trying wifi connect after user disables wifi
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_BACKOFF_PERIOD = "connection-history-wifi-enable-backoff-period";

    // decides the window of time to try wifi connect after user disables wifi
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_ATTEMPT_PERIOD = "connection-history-wifi-enable-attempt-period";

    // Schedule interval for enabling wifi after user disables wifi
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_TASK_SCHEDULE_INTERVAL = "connection-history-wifi-enable-task-schedule-interval";

    // decides the backoff time for trying wifi connect after wifi is connected to it
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_BACKOFF_PERIOD = "connection-history-wifi-disable-backoff-period";

    // decides the window of time to disable wifi if it is connected to set
    // unacceptable location
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_ATTEMPT_PERIOD = "connection-history-wifi-disable-attempt-period";

    // Schedule interval for disabling wifi after wifi is connected to unacceptable location
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_TASK_SCHEDULE_INTERVAL = "connection-history-wifi-disable-task-schedule-interval";

    // Maximum age since location used for candidate selection
    public static final String KEY_CONNECTION_HISTORY_LOCATION_REFRESH_RATE = "connection-history-location-refresh-rate";

    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_NETWORK = "connection-history-location-accuracy-network";

    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_GPS = "connection-history-location-accuracy-gps";

    // Turn gps updates on for use by the wifi manager to improve location accuracy
    public static final String KEY_CONNECTION_HISTORY_LOCATION_USE_GPS = "connection-history-location-use-gps";

    // Set the minimum accuracy for locations to be trusted for recording
    // network information
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_MINIMUM = "connection-history-location-accuracy-minimum";

    // Set the additional error radius added to network radius. Error radius =
    // network radius + additional error radius
    public static final String KEY_CONNECTION_HISTORY_ADDITIONAL_ERROR_RADIUS = "connection-history-additional-error-radius";

    // Regional profile selector
    public static final String KEY_REGIONAL_PROFILE_SELECTOR = "regional-profile-selector";

    public static final String KEY_STATS_UPDATE_INTERVAL = "stats-update-interval";

    // .................................................................
    // black hole avoidance
    public static final String KEY_BLACK_HOLE_AVOIDANCE = "blackhole-avoidance";

    // .................................................................
    // proactive qos
    public static final String KEY_PERIODIC_QOS_MODE = "periodic-qos-mode";

    public static final String KEY_AUTOCONNECT_WITHOUT_LOCATION = "autoconnect-without-location";
    public static final String KEY_AUTOCONNECT_WITHOUT_NOTIFICATIONS = "autoconnect-without-notifications";

    // WiFi session stats
    // cutoff at which WiFi session stats gets recorded and displayed on UI
    public static final String KEY_WIFI_SESSION_STATS_CUTOFF = "wifi-session-stats-cutoff";

    // .................................................................
    // New network detection
    public static final String KEY_NET_DETECT_ENABLED = "net-detect-enabled";
    public static final String KEY_NET_DETECT_DIRECT_POPUP = "net-detect-direct-popup";
    public static final String KEY_NET_DETECT_EVALUATION_INTERVAL = "net-detect-evaluation-interval";
    public static final String KEY_NET_DETECT_MIN_UNIQUE_DAYS = "net-detect-min-unique-days";
    public static final String KEY_NET_DETECT_IGNORE_NOT_SEEN_DAYS = "net-detect-ignore-not-seen-days";
    public static final String KEY_NET_DETECT_DAYS_LIMIT = "net-detect-days-limit";
    public static final String KEY_NET_DETECT_NO_CONNECT_DAYS = "net-detect-no-connect-days";
    public static final String KEY_NET_DETECT_DO_WHEN_SECURE_SAVED = "net-detect-do-when-secure-saved";
    public static final String KEY_NET_DETECT_MAX_NOTICE_NUMBER = "net-detect-max-notice-number";
    public static final String KEY_NET_DETECT_MAX_NOTICE_FREQUENCY = "net-detect-max-notice-frequency";
    // .................................................................
    // upload system logs
    public static final String KEY_UPLOAD_LOGS_SERVER_MODE = "upload-logs-server-mode";

    // low cost mode for profile update
    public static final String KEY_LOW_COST_MODE = "low-cost-mode";
    public static final String KEY_LOW_COST_MODE_ENABLED = "enabled";
    public static final String KEY_LOW_COST_MODE_PROFILE_UPDATE_PERIOD = "profile-update-period";
    public static final String KEY_LOW_COST_MODE_LITE_PROFILE_UPDATE_ENABLED = "lite-profile-update-enabled";
    public static final String KEY_LOW_COST_MODE_LITE_NETWORK_HEALTHCHECK_ENABLED = "lite-network-healthcheck-enabled";
    public static final String KEY_LOW_COST_MODE_LITE_NETWORK_HEALTHCHECK_TIMEOUT = "lite-network-healthcheck-timeout";
    public static final String KEY_LOW_COST_MODE_LITE_NETWORK_HEALTHCHECK_URL = "lite-network-healthcheck-url";
    public static final String KEY_LOW_COST_MODE_ONE_QOS_PER_SESSION_ENABLED = "one-qos-per-session-enabled";
    public static final String KEY_LOW_COST_MODE_LOGIN_FOR_NONMANAGED_DISABLED = "login-for-nonmanaged-disabled";
    public static final String KEY_LOW_COST_MODE_QOS_FOR_NONMANAGED_DISABLED = "qos-for-nonmanaged-disabled";

    public static final String KEY_WIFI_OFF_PERIOD = "wifi-off-period";
    public static final String KEY_CONNECTIVITY_PREFER_WIFI = "connectivity-prefer-wifi";
    public static final String KEY_CONNECTIVITY_PREFER_MOBILE = "connectivity-prefer-mobile";
    public static final String KEY_CONNECTIVITY_PREFER_BALANCED = "connectivity-prefer-balanced";
    public static final String KEY_CONNECTIVITY_ROAMING = "connectivity-roaming";
    public static final String KEY_CONNECTIVITY_ROAMING_ONLY = "connectivity-roaming-only";
    public static final String KEY_CONNECTIVITY_ROAMING_OVERRIDE = "connectivity-roaming-override";
    public static final String KEY_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";

    public static final String KEY_NETWORK_THROUGHPUT_TEST_URL = "network-throughput-test-url";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_ENABLED = "network-throughput-test-enabled";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_CELLULAR = "network-throughput-test-cellular";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_LTE = "network-throughput-test-max-download-lte";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_CELLULAR = "network-throughput-test-max-download-cellular";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_WIFI = "network-throughput-test-max-download-wifi";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_PERIOD = "network-throughput-test-period";

    public static final String KEY_WIFI_CONNECTIVITY_OVERRIDE = "wifi-connectivity-override";
    public static final String KEY_INITIAL_DB_DOWNLOAD_ON_CELLULAR = "initial-db-download-on-cellular";
    public static final String KEY_FROM_ANDROID_VERSION = "from-android-version";
    public static final String KEY_TO_ANDROID_VERSION = "to-android-version";
    /**
     * Spelled with underscores, unlike the other keys, and must be matched exactly in policy
     * files.
     */
    public static final String KEY_STATICALLY_BLACKLISTED_SSIDS = "statically_blacklisted_ssids";
    public static final String KEY_PRIORITIZE_SECURE_WIFI_NETWORKS = "prioritize-secure-wifi-networks";

    public static final String KEY_EVAL_MODE_ON = "eval-mode-on";
    public static final String KEY_EVAL_LEARNING_MODE = "eval-learning-mode";

    public static final String KEY_REPORTING_INTERVAL = "reporting-interval";
    public static final String KEY_REPORTING_RETRIES = "reporting-retries";
    public static final String KEY_REPORTING_FAILURE_DELAY = "reporting-failure-delay";

    public static final String KEY_KEEPALIVE_PERIOD = "keepalive-period";

    public static final String KEY_SCHEDULER_USE_EXTERNAL_DB = "scheduler-use-external-db";
    public static final String KEY_SCHEDULER_ALARM_PERIOD = "scheduler-alarm-period";

    public static final String KEY_VENUE_FEATURE_ENABLED = "venue-feature-enabled";

    public static final String KEY_WIFI_ENABLE_AT_ALLOWED_CARRIER = "wifi-enable-at-allowed-carrier";

    public static final String KEY_RADIO_CONTROL_BATTERY_LEVEL_THRESHOLD = "radio-control-battery-level-threshold";
    public static final String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_THRESHOLD = "radio-control-signal-strength-threshold";
    public static final String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_DURATION = "radio-control-signal-strength-duration";
    public static final String KEY_RADIO_CONTROL_POLICY_WAIT_TIME = "radio-control-policy-wait-time";
    public static final String KEY_RADIO_CONTROL_POLICY_POLL_PERIOD = "radio-control-policy-poll-period";
    public static final String KEY_RADIO_CONTROL_ENABLE_DISABLE = "radio-control-enable-disable";
    public static final String KEY_RADIO_CONTROL_DISABLE_CONNECTION_WIFI_TIMEOUT = "radio-control-app-disable-wifi-connection-timeout";
    public static final String KEY_RADIO_CONTROL_ENABLE_CONNECTION_WIFI_TIMEOUT = "radio-control-app-enable-wifi-connection-timeout";
    public static final String KEY_RADIO_CONTROL_USER_DISABLED_BACKOFF = "radio-control-user-disabled-backoff";
    public static final String KEY_RADIO_CONTROL_APP_DISABLED_BACKOFF = "radio-control-app-disabled-backoff";
    public static final String KEY_RADIO_CONTROL_GSM_SIGNAL_THRESHOLD = "radio-control-gsm-signal-threshold";
    public static final String KEY_RADIO_CONTROL_CDMA_ECIO_THRESHOLD = "radio-control-cdma-ecio-threshold";
    public static final String KEY_RADIO_CONTROL_CDMA_RSSI_THRESHOLD = "radio-control-cdma-rssi-threshold";
    public static final String KEY_RADIO_CONTROL_LTE_RSRP_SIGNAL_THRESHOLD = "radio-control-lte-rsrp-signal-threshold";
    public static final String KEY_RADIO_CONTROL_EVDO_ECIO_THRESHOLD = "radio-control-evdo-ecio-threshold";
    public static final String KEY_RADIO_CONTROL_EVDO_RSSI_THRESHOLD = "radio-control-evdo-rssi-threshold";

    public static final String KEY_PERSISTENT_POST_LOGIN_MESSAGE = "persistent-post-login-message";

    public static final String KEY_WIFI_MANUAL_LOGIN_URL = "wifi-manual-login-url";
    public static final String KEY_WIFI_MANUAL_LOGIN_FOR_NO_ACCOUNT = "wifi-manual-login-for-no-account";

    public static final String KEY_SERVICE_HEALTHCHECK_SCHEDULE_INTERVAL = "service-healthcheck-interval";
    public static final String KEY_SERVICE_HEALTHCHECK_FDCOUNTER_HIGH_THRESHOLD = "service-healthcheck-fdcounter-high-threshold";

    public static final String KEY_TRAFFIC_STATS = "traffic-stats";
    public static final String KEY_TRAFFIC_STATS_ANDROID_NET_TRAFFICSTATS = "android-net-trafficstats";
    public static final String KEY_TRAFFIC_STATS_NETWORK_STATS_MANAGER = "network-stats-manager";
    public static final String KEY_TRAFFIC_STATS_PROC_NET_DEV = "proc-net-dev";
    public static final String KEY_TRAFFIC_STATS_POLLING_PERIOD = "traffic-stats-polling-period";

    public static final String KEY_WIFI_CONTROL_ENABLE_AT_REBOOT = "wifi-control-enable-at-reboot";
    public static final String KEY_WIFI_CONTROL_CHECK_BATTERY_LEVEL_ON_POWER_DISCONNECT = "wifi-control-check-battery-level-on-power-disconnect";
    public static final String KEY_WIFI_CONTROL_MANUAL_DISABLING_FILTERS_ALL = "wifi-control-manual-disabling-filters-all";
    public static final String KEY_WIFI_CONTROL_TRIGGER_NO_SERVICE = "wifi-control-trigger-no-service";
    public static final String KEY_WIFI_CONTROL_TRIGGER_LOW_SIGNAL = "wifi-control-trigger-low-signal";
    public static final String KEY_WIFI_CONTROL_TRIGGER_DISABLE_BATTERY_LOW = "wifi-control-trigger-disable-battery-low";

    public static final String KEY_WIFI_CONTROL_USE_CONNECTION_TIMEOUT_AT_POWER_CONNECT_DISCONNECT = "wifi-control-use-connection-timeout-at-power-connect-disconnect";
    public static final String KEY_WIFI_CONTROL_ENABLE_MONITOR_MODE = "wifi-control-enable-monitor-mode";

    // ---------------------------------------------------------------------
    // Private members
    // ---------------------------------------------------------------------

    // The collection of every configuration from the policy file
    private NSDictionary mAllPolicy = null;

    // The currently selected policy
    private NSDictionary mCurrentPolicy = null;

    // Current Policy
    private String mCurrentPolicyName = null;

    // Client wide default. Supplies attributes missing from the loaded
    // policy
    private NSDictionary mClientDefaultPolicy = null;

    // user specific policy variations
    private NSDictionary mUserPolicy = null;

    // Load the old policy config file
    private boolean mOldPolicy = false;

    // local store of policy overrides
    private ArrayList<PolicyOverride> mPolicyOverride = null;

    // ---------------------------------------------------------------------
    // Policy source
    // ---------------------------------------------------------------------
    private static final String SETTINGS_BUNDLE = "policy-settings";
    /**
     * Preference key in the policy-settings file that holds the selected policy name.
     */
    private static final String SETTINGS_POLICY_NAME = "policy-name";

    /**
     * Constructor.
     * 
     * @param context
     */
    public Policy(final Context context) {
        // Exceptions from loading are logged, not thrown, so a Policy can exist without a loaded
        // root policy. The typed getters then return their defaults, while keyExists and
        // isUserSettable can throw NullPointerException.
        try {
            // The override list is created before loading, so addOverride and reloadPolicy work
            // even when loading fails.
            mPolicyOverride = new ArrayList<PolicyOverride>();

            // Load the policy config file
            loadPolicy(context);
        } catch (Exception e) {
            Log.e(TAG, "Constructor failed", e);
        }
    }

    /**
     * Constructor
     * 
     * @param context
     * @param oldPolicy
     * @throws FileNotFoundException
     */
    public Policy(final Context context, final boolean oldPolicy)
            throws FileNotFoundException {
        try {
            // Must be set before loadPolicy, because getConfigFileName reads it to choose
            // config.old.
            mOldPolicy = oldPolicy;

            mPolicyOverride = new ArrayList<PolicyOverride>();

            // Load the policy config file
            loadPolicy(context);
        } catch (Exception e) {
            Log.e(TAG, "Constructor failed.", e);
        }
    }

    /**
     * Add a local policy override
     */
    public synchronized void addOverride(final PolicyOverride policyOverride) {
        if (policyOverride != null) mPolicyOverride.add(policyOverride);
    }

    /**
     * Clear all local overrides
     */
    public synchronized void clearOverride() {
        mPolicyOverride.clear();
    }

    /**
     * Reload the policy.
     */
    public synchronized boolean reloadPolicy(final Context context) {
        // Clearing the loaded state first means a failure partway through loadPolicy leaves
        // mCurrentPolicy null, which the finally block reports as failure. Overrides registered
        // with addOverride are kept across reloads.
        if (mAllPolicy != null) mAllPolicy = null;
        if (mClientDefaultPolicy != null) mClientDefaultPolicy = null;
        if (mUserPolicy != null) mUserPolicy = null;
        if (mCurrentPolicy != null) {
            mCurrentPolicy = null;
            mCurrentPolicyName = null;
        }

        boolean status = false;
        try {

            // Reload policy
            loadPolicy(context);
            refreshCurrentPolicy(context);

            // Reload all policy overrides
            for (int i = 0, n = mPolicyOverride.size(); i < n; i++) {
                final PolicyOverride p = mPolicyOverride.get(i);
                // Overrides are reloaded only when the file layers loaded without an exception. If
                // loading throws, they keep their previous state.
                p.reloadPolicy();
            }

            status = true;
        } catch (Exception e) {
            status = false;
            Log.e(TAG, "reloadPolicy - failed", e);
        } finally {
            if (mCurrentPolicy == null) {
                status = false;
            } else {
                // An empty selected policy counts as failure, even though lookups still fall back
                // to the client default policy. This happens when the config file is missing, or
                // has neither the selected nor a "default" entry.
                if (mCurrentPolicy.count() == 0) status = false;
            }
        }

        if (status == false) {
            Log.w(TAG, "reloadPolicy - failed");
        } else {
            Log.i(TAG, "reloadPolicy");
        }
        return status;
    }

    /**
     * Method to load the ClientPolicy file from assets
     */
    private synchronized void loadClientDefaultPolicy(final Context context)
            throws Exception {
        // Reads client-policy.plist from the app assets. Only the entry for the selected policy
        // name is kept, else the "default" entry, else an empty dictionary. Parse or asset errors
        // also leave an empty dictionary, so mClientDefaultPolicy is never null after this. Only a
        // failure to close the stream propagates.
        InputStream in = null;
        try {
            final AssetManager assets = context.getAssets();
            in = assets.open(DEFAULT_POLICY_FILE);
            final NSDictionary dict = (NSDictionary) PropertyListParser
                    .parse(in);
            mClientDefaultPolicy = (NSDictionary) dict
                    .objectForKey(getPolicyName(context));

            if (mClientDefaultPolicy == null) {
                mClientDefaultPolicy = (NSDictionary) dict
                        .objectForKey(DEFAULT_POLICY);
                if (mClientDefaultPolicy == null) {
                    mClientDefaultPolicy = new NSDictionary();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadClientDefaultPolicy - error", e);
            mClientDefaultPolicy = new NSDictionary();
        } finally {
            if (in != null) in.close();
        }

    }

    /**
     * Load the user's specific policy variations file
     * 
     * @param context
     * @throws Exception
     */
    private synchronized void loadUserPolicy(final Context context)
            throws Exception {

        // Starts with an empty dictionary so a read failure still leaves a non-null user layer.
        // Errors are logged, not thrown.
        mUserPolicy = new NSDictionary();

        try {

            final File fd = new File(getUserPolicyFileName(context));
            // A missing file is created holding an empty "default" dictionary, the same shape
            // saveUserPolicy writes.
            if (!fd.exists()) {
                // Create the default file
                final NSDictionary temp = new NSDictionary();
                final NSDictionary dict = new NSDictionary();
                temp.put(DEFAULT_POLICY, dict);
                PropertyListParser.saveAsXML(temp, fd);
            }

            final NSDictionary dict = (NSDictionary) PropertyListParser
                    .parse(fd);
            // Only the "default" entry is read, whatever policy is selected, so user values apply
            // to every policy.
            mUserPolicy = (NSDictionary) dict.objectForKey(DEFAULT_POLICY);

            if (mUserPolicy == null) {
                mUserPolicy = new NSDictionary();
            }
        } catch (Exception e) {
            Log.e(TAG, "loadUserPolicy - error", e);
        }
    }

    /**
     * Picks the named policy from the loaded root, then the root "default" entry, and otherwise an
     * empty dictionary with a null name. mCurrentPolicy is therefore never null afterwards. A null
     * name makes later lookups skip the separate root "default" step. Requires mAllPolicy to have
     * been set by loadPolicy; otherwise this throws NullPointerException.
     */
    private synchronized void refreshCurrentPolicy(final Context context) {
        // Retrieve the current policy selection
        mCurrentPolicyName = getPolicyName(context);
        mCurrentPolicy = (NSDictionary) mAllPolicy
                .objectForKey(mCurrentPolicyName);

        // If not found then attempt to revert to default policy
        if (mCurrentPolicy == null) {
            // This literal must stay equal to DEFAULT_POLICY, which the name assigned on the next
            // line assumes.
            mCurrentPolicy = (NSDictionary) mAllPolicy.objectForKey("default");
            mCurrentPolicyName = DEFAULT_POLICY;
            if (mCurrentPolicy == null) {
                mCurrentPolicyName = null;
                mCurrentPolicy = new NSDictionary();
            }
        }
    }

    /**
     * Save the user's current policy selection
     * 
     * @param context
     * @throws Exception
     */
    private synchronized void saveUserPolicy(final Context context)
            throws Exception {

        // Rewrites the whole file on every change, wrapping the user layer under "default" so
        // loadUserPolicy reads it back. Write errors propagate to the caller.
        final File fd = new File(getUserPolicyFileName(context));

        if (mUserPolicy != null) {
            final NSDictionary dict = new NSDictionary();
            dict.put(DEFAULT_POLICY, mUserPolicy);
            PropertyListParser.saveAsXML(dict, fd);
        }

    }

    /**
     * The client default and user layers load first and never leave their fields null. The root
     * config comes from files/ixvirio/config, or config.old in old-policy mode. A parse
     * failure, or a root that is not a dictionary, propagates and leaves mAllPolicy and
     * mCurrentPolicy unchanged.
     */
    public synchronized void loadPolicy(final Context context)
            throws Exception {

        // Load client-policy
        loadClientDefaultPolicy(context);

        // Load user-policy
        loadUserPolicy(context);

        // Load config from user writable dir
        // Policy file is written to /data/data/xxxxx/files/ixvirio
        final File f = new File(getConfigFileName(context));

        // If file exists then parse and load policy
        if (f.exists()) {
            Log.i(TAG, "loadPolicy - loading " + f.getAbsolutePath());

            // Load the policy
            mAllPolicy = (NSDictionary) PropertyListParser.parse(f);

            // Retrieve the current policy selection
            mCurrentPolicyName = getPolicyName(context);
            // Same fallback as refreshCurrentPolicy: the named entry, then "default", then an
            // empty dictionary with a null name.
            mCurrentPolicy = (NSDictionary) mAllPolicy
                    .objectForKey(mCurrentPolicyName);

            // If not found then attempt to revert to default policy
            if (mCurrentPolicy == null) {
                mCurrentPolicy = (NSDictionary) mAllPolicy
                        .objectForKey(DEFAULT_POLICY);
                mCurrentPolicyName = DEFAULT_POLICY;
                if (mCurrentPolicy == null) {
                    mCurrentPolicyName = null;
                    mCurrentPolicy = new NSDictionary();
                }
            }
        } else {
            Log.w(TAG, "loadPolicy - unable to load " + f.getAbsolutePath());

            // Without a config file, both dictionaries are empty, so lookups fall through to the
            // user and client default layers. mCurrentPolicyName is left unchanged here.
            mAllPolicy = new NSDictionary();
            mCurrentPolicy = new NSDictionary();
        }
    }

    /**
     * Dumps an NSDictionary.
     * 
     * @param dict
     * @param s
     */
    private void dumpPolicyDictionary(final NSDictionary dict,
            final StringBuilder s) {
        // Nested dictionaries and arrays are dumped recursively. Keys come from allKeys, so every
        // fetched value is non-null.
        s.append("Dictionary:\n[\n");

        // Loop through each key and value
        final String[] keys = dict.allKeys();
        for (String key : keys) {
            s.append("\n  key = ");
            s.append(key);
            s.append(" value = ");

            // Retrieve the value object
            final NSObject nsobj = dict.objectForKey(key);

            // Dump each policy object by type
            if (nsobj instanceof NSDictionary) {
                dumpPolicyDictionary((NSDictionary) nsobj, s);
            } else if (nsobj instanceof NSArray) {
                dumpPolicyArray((NSArray) nsobj, s);
            } else {
                s.append(nsobj.toString());
            }
        }

        s.append("\n]\n");
    }

    private void dumpPolicyArray(final NSArray array, final StringBuilder s) {
        s.append("Array:\n[\n");

        // Loop through each element
        if (array != null) {
            // A null array prints *empty*. Nested containers recurse.
            NSObject nsobj[] = array.getArray();
            for (int i = 0; i < nsobj.length; i++) {
                // Dump each policy object by type
                if (nsobj[i] instanceof NSDictionary) {
                    dumpPolicyDictionary((NSDictionary) nsobj[i], s);
                } else if (nsobj[i] instanceof NSArray) {
                    dumpPolicyArray((NSArray) nsobj[i], s);
                } else {
                    s.append(nsobj[i].toString());
                }

                s.append('\n');
            }
        } else {
            s.append("*empty*");
        }

        s.append("\n]\n");
    }

    /**
     * Dump the loaded policy to the given string builder.
     * 
     * @param s
     */
    public synchronized void dumpDefaultClientPolicy(final StringBuilder s) {
        s.append("Default Client Policy:\n");
        dumpPolicyDictionary(mClientDefaultPolicy, s);
    }

    /**
     * Dump the loaded policy to a string
     * 
     * @return
     */
    @Override
    public String toString() {
        synchronized (this) {
            // Assumes every top-level entry is a dictionary. Entries of all named policies are
            // listed one after another without the policy name.
            final NSDictionary masterDict = mAllPolicy;

            final StringBuilder s = new StringBuilder();
            s.append("Policy:\n");

            if (masterDict != null) {
                // Loop through the collection of policies
                final String[] masterKeys = masterDict.allKeys();
                for (String masterKey : masterKeys) {
                    // Retrieve the policy identified by this name
                    final NSDictionary dict = (NSDictionary) masterDict
                            .objectForKey(masterKey);

                    // Loop through each key and value
                    final String[] keys = dict.allKeys();
                    for (String key : keys) {
                        s.append("\n  key = ");
                        s.append(key);
                        s.append(" value = ");

                        // Retrieve the value object
                        final NSObject nsobj = dict.objectForKey(key);

                        // Dump each policy object by type
                        if (nsobj instanceof NSDictionary) {
                            dumpPolicyDictionary((NSDictionary) nsobj, s);
                        } else if (nsobj instanceof NSArray) {
                            dumpPolicyArray((NSArray) nsobj, s);
                        } else {
                            s.append(nsobj.toString());
                        }
                    }
                }
            }

            return s.toString();
        }
    }

    // ---------------------------------------------------------------------
    // General purpose Accessors
    // ---------------------------------------------------------------------

    /**
     * Return the root policy object
     */
    public NSDictionary getRootPolicy() {
        // Returns the loaded root dictionary itself. A reload replaces the field, so a reference
        // held from before a reload no longer reflects lookups.
        return mAllPolicy;
    }

    /**
     * Return the client installed default policy
     */
    public NSDictionary getClientDefaultPolicy() {
        return mClientDefaultPolicy;
    }

    /**
     * Check if this key exists in the policy
     * 
     * @param key
     */
    public boolean keyExists(final String key) {
        // Does not consult the client default policy.
        return keyExists(key, false);
    }

    /**
     * Check if this key exists in the policy
     * 
     * @param key
     */
    public boolean keyExists(final String key, boolean checkDefault) {
        // Checks only the user and selected policy dictionaries, plus the client default one when
        // checkDefault is set. Registered overrides and the root "default" entry are not
        // consulted. A user value counts whether or not the key is user settable. The selection
        // used is the one from the last refresh.
        if (mUserPolicy.objectForKey(key) != null) return true;
        if (mCurrentPolicy.objectForKey(key) != null) return true;
        if (checkDefault) {
            return (mClientDefaultPolicy.objectForKey(key) != null);
        }
        return false;
    }

    /**
     * Load a list of policy elements that are user configurable
     * 
     * @param dict
     * @param key
     */
    private String[] getUserConfigPolicy(final NSDictionary dict,
            final String key) {

        // Reads user-configurable-policy either as a comma-separated string or as a plist array of
        // strings. For example, "ads-enabled-default , hysteresis-choice" gives two trimmed
        // entries. Returns null only when the key is absent. A value that is neither string nor
        // array gives an empty array. Any failure returns what was collected so far, so an array
        // holding a non-string element yields only the entries before it.
        final ArrayList<String> elist = new ArrayList<String>();
        try {
            //
            // get list of user settable data
            //
            NSObject obj = dict.objectForKey(key);
            if (obj == null) return null;

            // Turn the comma delimited list into an array.
            // If the .plist array format was
            // used then get the data as an object array.
            if (obj instanceof NSString) {
                final String temp[] = ((NSString) obj).toString().trim()
                        .split(",");
                for (int i = 0; i < temp.length; i++) {
                    elist.add(temp[i].trim());
                }
            } else if (obj instanceof NSArray) {
                final NSObject temp[] = ((NSArray) obj).getArray();
                if (temp != null) {
                    for (int i = 0; i < temp.length; i++) {
                        final String pn = ((NSString) temp[i]).toString()
                                .trim();
                        elist.add(pn);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserConfigPolicy - error", e);
        }

        return elist.toArray(new String[0]);
    }

    /**
     * Test if the given key is a user/client settable key in the given context
     * @param context
     * @param key
     */
    public synchronized boolean isUserSettable(final Context context, final String key) {
        // Returns true only when the key appears in the resolved user-configurable-policy list.
        // The choice of list follows the same local-policy-override-enabled flag as
        // getValueObject, resolved the same way. Unlike getValueObject, a non-number flag or an
        // unloaded root policy throws out of this method.
        if (key == null) return false;

        // Refresh the current policy
        refreshCurrentPolicy(context);

        // get list of user settable data
        String[] elist = null;
        boolean localPolicyOverrideEnabled = false;

        // get local override key
        NSObject obj = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
        if (obj == null) {
            if (mCurrentPolicyName != null && !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                final NSDictionary dict = (NSDictionary) mAllPolicy.objectForKey(Policy.DEFAULT_POLICY);
                if (dict != null) {
                    obj = dict.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                }
            }
            if (obj == null) {
                obj = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
            }
        }

        if (obj != null) {
            localPolicyOverrideEnabled = ((NSNumber) obj).boolValue();
        }

        if (localPolicyOverrideEnabled) {
            // Check if user-configurable-policy key is specified in the client default policy
            // If yes, process the elist according to this list
            // If the key is not present there, use mCurrentPolicy for
            // processing
            elist = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
            // getUserConfigPolicy returns null only when a dictionary lacks the key. A list that
            // is present but empty therefore stops the fallback here, and nothing is user
            // settable.
            if (elist == null) {
                elist = getUserConfigPolicy(mCurrentPolicy, KEY_USER_CONFIGURABLE_POLICY);

                if (elist == null) {
                    if (mCurrentPolicyName != null
                            && !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                        final NSDictionary dict = (NSDictionary) mAllPolicy
                                .objectForKey(Policy.DEFAULT_POLICY);
                        if (dict != null) {
                            elist = getUserConfigPolicy(dict, KEY_USER_CONFIGURABLE_POLICY);
                        }
                    }
                }
            }
        } else {
            // Local override disabled: check the selected policy first,
            // then the default policies
            elist = getUserConfigPolicy(mCurrentPolicy, KEY_USER_CONFIGURABLE_POLICY);

            if (elist == null) {
                // With a non-default policy selected, the client default list is consulted only if
                // the root also has a "default" entry. Without that entry, the search ends with no
                // list.
                if (mCurrentPolicyName != null
                        && !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                    final NSDictionary dict = (NSDictionary) mAllPolicy
                            .objectForKey(Policy.DEFAULT_POLICY);
                    if (dict != null) {
                        elist = getUserConfigPolicy(dict, KEY_USER_CONFIGURABLE_POLICY);

                        if (elist == null) {
                            elist = getUserConfigPolicy(mClientDefaultPolicy,
                                    KEY_USER_CONFIGURABLE_POLICY);
                        }
                    }
                } else {
                    // When "default" itself is selected or no name is set, the root "default"
                    // entry was already checked as the current policy, so the client default list
                    // comes next.
                    elist = getUserConfigPolicy(mClientDefaultPolicy, KEY_USER_CONFIGURABLE_POLICY);
                }
            }
        }

        // check if passed key is in allowable list
        if (elist != null) {
            // Matching is exact and case sensitive. Entries were trimmed when the list was read.
            for (int i = 0; i < elist.length; i++) {
                if (key.equals(elist[i])) return true;
            }
        }

        return false;
    }

    /**
     * Get a value by key
     * 
     * @param key
     */
    private NSObject getValueObject(final Context context, final String key) {
        // Resolves a key through the layers in this order: registered overrides, then the user
        // policy (only for keys isUserSettable accepts), then either the client default policy or
        // the selected policy and root "default" entry, depending on
        // local-policy-override-enabled, and finally the client default policy. The selection is
        // re-read from preferences first, so a changed policy name takes effect without a reload.
        // Any exception returns null, so the typed getters fall back to their defaults. This
        // includes a root policy that was never loaded, or an override flag that is not a number.
        try {
            NSObject nsVal = null;
            // first check the local overrides for value of this key
            int s = mPolicyOverride.size();
            // Overrides are asked in registration order, ahead of every file layer, and the first
            // non-null answer wins. An override returns null to defer.
            for (int i = 0; i < s; i++) {
                final PolicyOverride p = mPolicyOverride.get(i);
                nsVal = p.objectForKey(key);
                if (nsVal != null) break;
            }
            if (nsVal != null) return nsVal;
            // if not found in the local overrides then continue
            // Refresh the current policy
            refreshCurrentPolicy(context);
            boolean localPolicyOverrideEnabled = false;

            // get local override key
            NSObject obj = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
            // The override flag is resolved without the user layer. The order is the selected
            // policy, then the root "default" entry, then the client default policy. The root
            // "default" step is skipped when "default" is already selected or no name is set.
            if (obj == null) {
                if (mCurrentPolicyName != null && !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                    final NSDictionary dict = (NSDictionary) mAllPolicy.objectForKey(Policy.DEFAULT_POLICY);
                    if (dict != null) {
                        obj = dict.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                    }
                }
                if (obj == null) {
                    obj = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                }
            }

            if (obj != null) {
                // The flag must be stored as a plist boolean or number. Any other type throws
                // here, and the whole lookup returns null.
                localPolicyOverrideEnabled = ((NSNumber) obj).boolValue();
            }

            // Lookup the key in the user collection first.
            // The user always takes precedence override.
            if (isUserSettable(context, key)) {
                // check to see if any user override exists or not
                nsVal = mUserPolicy.objectForKey(key);
                // A user value is returned only while the key is listed as user configurable. A
                // value saved earlier for a key since dropped from the list stays in the file but
                // is ignored.
                if (nsVal != null) return nsVal;
            }
            // If localPolicyOverride is turned on
            // then give preference to the client default policy
            if (localPolicyOverrideEnabled) {

                // check the key in the client default policy and if not found
                // then check from current and default policies
                nsVal = mClientDefaultPolicy.objectForKey(key);

                // With the flag on, the bundled client default policy outranks the downloaded
                // config. The selected policy and the root "default" entry only fill keys it
                // lacks.
                if (nsVal == null) {
                    nsVal = mCurrentPolicy.objectForKey(key);
                    if (nsVal == null && mCurrentPolicyName != null
                            && !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                        final NSDictionary dict = (NSDictionary) mAllPolicy.objectForKey(Policy.DEFAULT_POLICY);
                        if (dict != null) {
                            nsVal = dict.objectForKey(key);
                        }
                    }
                }
            } else {
                // The client default policy is the lowest in descending order
                // of preference. Search for the selected policy first.
                nsVal = mCurrentPolicy.objectForKey(key);
                // With the flag off, the selected policy wins, then the root "default" entry. The
                // client default policy is reached only by the final fallback below.
                if (nsVal == null && mCurrentPolicyName != null
                        && !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                    final NSDictionary dict = (NSDictionary) mAllPolicy.objectForKey(Policy.DEFAULT_POLICY);
                    if (dict != null) {
                        nsVal = dict.objectForKey(key);
                    }
                }
            }

            // Finally check to see if the key exists in the default policy
            if (nsVal == null) {
                // Reached in both modes. In the enabled mode this repeats the first lookup, so the
                // result stays null when no layer has the key.
                nsVal = mClientDefaultPolicy.objectForKey(key);
            }

            return nsVal;
        } catch (Exception e) {
            Log.e(TAG, "getValueObject - Error fetching " + key, e);
        }

        return null;
    }

    /**
     * Get a value by key from client default plist
     * 
     * @param key
     */
    private NSObject getValueObjectDefault(final String key) {
        // Reads only the client default policy, bypassing overrides, user values and the selected
        // policy.
        try {
            // check if value exists in the client default policy
            return mClientDefaultPolicy.objectForKey(key);

        } catch (Exception e) {
            Log.e(TAG, "getValueObjectDefault - exception: ", e);
            return null;
        }
    }

    /* Public get methods */

    /**
     * Get a value dictionary by key
     * 
     * @param key
     */
    public synchronized NSDictionary getValueDictionary(final Context context,
            final String key) {
        try {
            // A stored value of another type makes the cast fail and returns null, the same as a
            // missing key.
            return (NSDictionary) getValueObject(context, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get a value array by key
     * @param key
     */
    public synchronized NSObject[] getValueArray(final Context context,
            final String key) {
        try {
            final NSArray nsArr = (NSArray) getValueObject(context, key);
            // A missing key returns null. A value that is not an array also returns null through
            // the failed cast.
            return nsArr != null ? nsArr.getArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get a value string by key
     * 
     * @param key
     * @param defaultReturn
     */
    public synchronized String getValueString(final Context context,
            final String key, final String defaultReturn) {
        try {
            // A value stored under another plist type returns defaultReturn, like a missing key.
            // Only the missing case is logged. The other typed getters below follow the same rule.
            final NSString obj = (NSString) getValueObject(context, key);

            if (obj != null) {
                return obj.toString();
            } else {
                Log.d(TAG, "getValueString - key not found: " + key);
            }
        } catch (Exception e) {
        }

        return defaultReturn;
    }

    /**
     * Get a value integer by key
     * 
     * @param key
     * @param defaultReturn
     */
    public synchronized int getValueInteger(final Context context,
            final String key, final int defaultReturn) {
        try {
            final NSNumber obj = (NSNumber) getValueObject(context, key);

            if (obj != null) {
                return obj.intValue();
            } else {
                Log.d(TAG, "getValueInteger - key not found: " + key);
            }
        } catch (Exception e) {
        }

        return defaultReturn;
    }

    /**
     * Get a value long by key
     * 
     * @param key
     * @param defaultReturn
     */
    public synchronized long getValueLong(final Context context,
            final String key, final long defaultReturn) {
        try {
            final NSNumber obj = (NSNumber) getValueObject(context, key);

            if (obj != null) {
                return obj.longValue();
            } else {
                Log.d(TAG, "getValueLong - key not found: " + key);
            }
        } catch (Exception e) {
        }

        return defaultReturn;
    }

    /**
     * Get a value double by key
     * 
     * @param key
     * @param defaultReturn
     */
    public synchronized double getValueDouble(final Context context,
            final String key, final double defaultReturn) {
        try {
            final NSNumber obj = (NSNumber) getValueObject(context, key);

            if (obj != null) {
                return obj.doubleValue();
            } else {
                Log.d(TAG, "getValueDouble - key not found: " + key);
            }
        } catch (Exception e) {
        }

        return defaultReturn;
    }

    /**
     * Get a value boolean by key
     * 
     * @param key
     */
    public synchronized boolean getValueBoolean(final Context context,
            final String key, final boolean defaultReturn) {
        try {
            final NSNumber obj = (NSNumber) getValueObject(context, key);

            if (obj != null) {
                return obj.boolValue();
            } else {
                Log.d(TAG, "getValueBoolean - key not found: " + key);
            }
        } catch (Exception e) {
        }

        return defaultReturn;
    }

    /* Public set methods */

    /**
     * Clear the user settable policy
     */
    public synchronized void clearUserPolicy(final Context context) {
        // Reset the user policy.
        mUserPolicy = new NSDictionary();

        // Write it out
        try {
            // The cleared layer is written as an empty "default" dictionary. A write failure is
            // only logged, and the in-memory layer stays cleared.
            saveUserPolicy(context);
        } catch (Exception e) {
            Log.e(TAG, "clearUserPolicy - error", e);
        }
    }

    /**
     * Remove a typed value by key from the user settable policy.
     * 
     * @param context
     * @param key
     * @return
     */
    public synchronized boolean removeValue(final Context context,
            final String key) {
        try {
            if (isUserSettable(context, key)) {
                // Removing a key that was never set still rewrites the file and returns true.
                mUserPolicy.remove(key);
                saveUserPolicy(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "removeValue - error", e);
        }

        return false;
    }

    /**
     * Set a typed value by key in the user settable policy.
     * 
     * @param context
     * @param key
     * @param value
     * @return
     */
    public synchronized boolean setValueString(final Context context,
            final String key, final String value) {
        try {
            // Keys not listed as user configurable are refused with false and nothing is stored.
            // The value is put before saving, so if the write fails it is still used in memory
            // although the call returns false. The other setters follow the same rule.
            if (isUserSettable(context, key)) {
                mUserPolicy.put(key, value);
                saveUserPolicy(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setValueString - error", e);
        }

        return false;
    }

    public synchronized boolean setValueBoolean(final Context context,
            final String key, final boolean value) {
        try {
            if (isUserSettable(context, key)) {
                mUserPolicy.put(key, value);
                saveUserPolicy(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setValueBoolean - error", e);
        }

        return false;
    }

    public synchronized boolean setValueDouble(final Context context,
            final String key, final double value) {
        try {
            if (isUserSettable(context, key)) {
                mUserPolicy.put(key, value);
                saveUserPolicy(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setValueDouble - error", e);
        }

        return false;
    }

    public synchronized boolean setValueInteger(final Context context,
            final String key, final int value) {
        try {
            if (isUserSettable(context, key)) {
                mUserPolicy.put(key, value);
                saveUserPolicy(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setValueInteger - error", e);
        }

        return false;
    }

    public synchronized boolean setValueLong(final Context context,
            final String key, final long value) {
        try {
            if (isUserSettable(context, key)) {
                mUserPolicy.put(key, value);
                saveUserPolicy(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setValueLong - error", e);
        }

        return false;
    }

    // ---------------------------------------------------------------------
    // Config files and policy selection
    // ---------------------------------------------------------------------

    public String getConfigFileName(final Context context) {
        // mOldPolicy chooses config.old over config, both under files/ixvirio.
        if (mOldPolicy) {
            return context.getFileStreamPath("ixvirio").toString()
                    + "/config.old";
        } else {
            return context.getFileStreamPath("ixvirio").toString()
                    + "/config";
        }
    }

    /**
     * Returns the user policy file name
     * 
     * @param context
     * @return
     */
    public String getUserPolicyFileName(final Context context) {

        // Make sure the directory exists
        final File fd = new File(context.getFileStreamPath("ixvirio")
                .toString());
        // Creating the directory here lets loadUserPolicy and saveUserPolicy write the file. A
        // failed mkdirs is only logged, and the later write then fails.
        if (!fd.exists()) {
            if (!fd.mkdirs()) {
                Log.e(TAG,
                        "failed to create directory: "
                                + fd.toString());
            }
        }

        // Return the file path
        return context.getFileStreamPath("ixvirio").toString()
                + File.separator + USER_POLICY_FILE;
    }

    /**
     * Static method to verify config file.
     * 
     * @param configFile
     * @return
     */
    public static boolean testConfig(final String configFile) {
        // Only checks that the file parses as a property list. A root that is not a dictionary
        // still passes, although loadPolicy would throw on it.
        try {
            final NSObject dict = PropertyListParser
                    .parse(new File(configFile));

            if (dict != null) return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Retrieve the current policy name from the preference store.
     * 
     * @param context
     * @return
     */
    public String getPolicyName(final Context context) {
        // Falls back to "default" when no selection has been saved.
        final SharedPreferences uiPrefs = context.getSharedPreferences(
                SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return uiPrefs.getString(SETTINGS_POLICY_NAME, DEFAULT_POLICY);
    }

    /**
     * Set the current policy name
     * 
     * @param context
     * @param name
     */
    public void setPolicyName(final Context context, final String name) {
        // Stores the selection in the policy-settings preferences. Only mCurrentPolicy follows the
        // new name. The client default policy keeps the entry chosen at the last load until
        // reloadPolicy runs.
        final SharedPreferences uiPrefs = context.getSharedPreferences(
                SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = uiPrefs.edit();
        editor.putString(SETTINGS_POLICY_NAME, name);
        // commit blocks until the new name is written to disk.
        editor.commit();

        // Reload this policy selection
        refreshCurrentPolicy(context);
    }

    /**
     * Get a dictionary of dictionary from policy.
     * 
     * @param context
     * @param key
     * @return
     */
    public synchronized HashMap<String, HashMap<String, Object>> getDictOfDicts(
            final Context context, final String key) {
        // Only values that are themselves dictionaries are kept; other entries of the outer
        // dictionary are dropped. For example, {"a": {"x": 1, "y": 2.5, "z": true}, "b": 3} gives
        // {"a": {"x": Integer 1, "y": Double 2.5, "z": Boolean true}}. A missing or non-dictionary
        // key gives an empty map. Null is returned only on an exception.
        try {
            // Create a HashMap to store all inner dictionaries
            final HashMap<String, HashMap<String, Object>> result = new HashMap<String, HashMap<String, Object>>();
            // Load a dictionary object
            final NSObject nsObj = getValueObject(context, key);

            if (nsObj instanceof NSDictionary) {
                // Convert NSObject to NSDictionary
                final NSDictionary nsDict = (NSDictionary) nsObj;
                for (String outerKey : nsDict.allKeys()) {
                    NSObject obj = nsDict.objectForKey(outerKey);

                    if (obj instanceof NSDictionary) {
                        // Convert NSObject to NSDictionary
                        final NSDictionary value = (NSDictionary) obj;
                        final HashMap<String, Object> valueMap = new HashMap<String, Object>();

                        // Convert each of the NSNumber objects to their corresponding wrapped type
                        for (String innerKey : value.allKeys()) {
                            final NSObject objInner = value
                                    .objectForKey(innerKey);

                            if (objInner instanceof NSString) {
                                valueMap.put(innerKey, objInner.toString());
                            } else if (objInner instanceof NSNumber) {
                                final NSNumber objNumber = (NSNumber) objInner;

                                // Insert the NSNumber type into the map
                                if (objNumber.isReal()) {
                                    valueMap.put(innerKey,
                                            objNumber.doubleValue());
                                } else {
                                    if (objNumber.isInteger()) {
                                        // Integers are narrowed with intValue, so values outside
                                        // the int range are not kept as stored.
                                        valueMap.put(innerKey,
                                                objNumber.intValue());
                                    } else {
                                        // A number of none of the three kinds is left out of this
                                        // map. getDictionaryValues keeps such a number as an
                                        // NSNumber.
                                        if (objNumber.isBoolean()) {
                                            valueMap.put(innerKey,
                                                    objNumber.boolValue());
                                        }
                                    }
                                }
                            } else {
                                // Any other plist object, including nested arrays and
                                // dictionaries, is stored unconverted.
                                valueMap.put(innerKey, objInner);
                            }
                        }

                        if (outerKey != null) {
                            result.put(outerKey, valueMap);
                        }
                    }
                }
            } else {
                Log.d(TAG, "getDictOfDicts - Cant load " + key);
            }

            return result;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Get a dictionary of values from policy.
     * 
     * @param context
     * @param key
     * @return
     */
    public Map<String, Object> getDictionaryValues(final Context context,
            final String key) {
        // Same conversion as getDictOfDicts, but one level deep. A missing key or a non-dictionary
        // value gives an empty map, since getValueDictionary returns null for both.
        try {
            // Create a HashMap to store values from the dictionary
            final HashMap<String, Object> result = new HashMap<String, Object>();

            // Retrieve the dictionary.
            final NSDictionary dict = getValueDictionary(context, key);

            if (dict != null) {
                for (String outerKey : dict.allKeys()) {
                    final NSObject obj = dict.objectForKey(outerKey);

                    if (obj instanceof NSString) {
                        result.put(outerKey, ((NSString) obj).toString());
                    } else if (obj instanceof NSNumber) {
                        final NSNumber objNumber = (NSNumber) obj;

                        // Insert the NSNumber type into the
                        // map
                        if (objNumber.isReal()) {
                            result.put(outerKey, objNumber.doubleValue());
                        } else {
                            if (objNumber.isInteger()) {
                                result.put(outerKey, objNumber.intValue());
                            } else {
                                if (objNumber.isBoolean()) {
                                    result.put(outerKey, objNumber.boolValue());
                                } else {
                                    result.put(outerKey, objNumber);
                                }
                            }
                        }
                    } else {
                        result.put(outerKey, obj);
                    }
                }
            }

            return result;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Get the strings of a named array inside a policy dictionary.
     * 
     * @param context
     * @param key
     * @param name
     * @return
     */
    public synchronized ArrayList<String> getArrayOfStringsFromDict(final Context context,
            final String key, final String name) {
        // The inner name is matched ignoring case. If several keys match, their strings are
        // appended in the order allKeys returns them. Non-string elements are skipped. A missing
        // outer key gives an empty list, while a null name fails inside and gives null.
        try {
            // Create a collection to populate the array of strings into
            final ArrayList<String> result = new ArrayList<String>();
            // Load a dictionary object
            final NSObject obj = getValueObject(context, key);

            if (obj instanceof NSDictionary) {
                // Convert NSObject to NSDictionary
                final NSDictionary nsDict = (NSDictionary) obj;

                for (String outerKey : nsDict.allKeys()) {
                    if (name.equalsIgnoreCase(outerKey)) {
                        NSObject list = nsDict.objectForKey(outerKey);

                        if (list instanceof NSArray) {
                            // Convert NSObject to NSArray;
                            final NSObject[] inner = ((NSArray) list)
                                    .getArray();

                            for (NSObject nsObj : inner) {
                                // Insert the NSString type into the list
                                if (nsObj instanceof NSString) {
                                    result.add(nsObj.toString());
                                }
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "getArrayOfStringsFromDict - Cant load " + key);
            }

            return result;
        } catch (Exception e) {
        }
        return null;
    }

    public HashMap<String, HashMap<String, String>> getValueFlatXml(
            final Context context, final String key) {
        // A missing key makes getValueString return null. parseFlatXml then fails on the null
        // string and returns null, so callers get null rather than an empty map.
        try {
            // Retrieve the flat xml string
            final String xmlString = getValueString(context, key, null);
            return parseFlatXml(xmlString);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Generate a flat xml string given root element, tag name and attributes
     * 
     * @param hashMap
     * @param rootElement
     * @return
     */
    public String encodeFlatXml(
            final HashMap<String, HashMap<String, Object>> hashMap,
            final String rootElement) {
        // Writes one self-closing element per outer key inside rootElement, with the inner map as
        // attributes. For example, {"ap": {"ssid": "x"}} with root "list" gives the text <list><ap
        // ssid="x" /></list>. Element and attribute order follow HashMap iteration, not insertion.
        // A null map or attribute value returns null.
        try {
            final StringBuilder sb = new StringBuilder();
            // Append start of root element
            sb.append("<" + rootElement + ">");
            final Iterator<String> it = hashMap.keySet().iterator();
            while (it.hasNext()) {
                final String tagName = it.next();
                // Add start of tag name
                sb.append("<" + tagName + " ");
                final Iterator<String> hashMapit = hashMap.get(tagName)
                        .keySet().iterator();
                while (hashMapit.hasNext()) {
                    // Insert attributes with name and value
                    final String attrKey = hashMapit.next();
                    sb.append(attrKey + "=\""
                            + TextUtils.htmlEncode(hashMap.get(tagName).get(attrKey).toString())
                            + "\" ");
                }
                // Insert end tag
                sb.append("/>");
            }
            // Append end of root element
            sb.append("</" + rootElement + ">");
            return sb.toString();

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Method to convert flat xml to map
     * 
     * @param xmlString
     * @return
     */
    public HashMap<String, HashMap<String, String>> parseFlatXml(
            final String xmlString) {
        // Each element carrying attributes becomes one entry keyed by its tag name, holding its
        // attributes as strings. Elements without attributes, such as a bare root, are skipped, so
        // encodeFlatXml output parses back to the same keys. A later element with the same tag
        // name replaces an earlier one. Any parse error or a null input returns null.
        try {
            final HashMap<String, HashMap<String, String>> mapList = new HashMap<String, HashMap<String, String>>();

            // The xml pull parser helps process the xml string
            // to identify tags attributes and values.
            final XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            factory.setNamespaceAware(false);
            final XmlPullParser xpp = factory.newPullParser();

            // Use the string reader to create the input source for parser
            final StringReader reader = new StringReader(xmlString);
            xpp.setInput(reader);

            // Iterate through each event and for each item get
            // the attributes and populate the map
            int eventType = xpp.getEventType();
            HashMap<String, String> valueMap = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Log.d(TAG, "parseFlatXml - Start document");
                    break;
                case XmlPullParser.END_DOCUMENT:
                    Log.d(TAG, "parseFlatXml - End document");
                    break;
                case XmlPullParser.START_TAG:
                    // Only one attributed element is tracked at a time. A start tag met while one
                    // is open is ignored, so elements must not nest inside an element with
                    // attributes.
                    if (valueMap == null) {
                        Log.d(TAG, "parseFlatXml - Start tag " + xpp.getName());
                        valueMap = new HashMap<String, String>();

                        // Get the attribute size
                        final int size = xpp.getAttributeCount();
                        Log.d(TAG, "parseFlatXml - attr count = " + size);
                        // An element with no attributes is not recorded, which is how a bare root
                        // element passes through.
                        if (size == 0) {
                            // If size is 0, then it is not a flat xml
                            valueMap = null;
                        }

                        for (int i = 0; i < size; i++) {
                            // Get the attribute key
                            final String key = xpp.getAttributeName(i);
                            // Get the attribute value
                            final String value = xpp.getAttributeValue(i);
                            if ((key != null) && (value != null)) {
                                // Insert the key and corresponding value into a
                                // map
                                valueMap.put(key, value);
                            }
                        }
                    } else {
                        Log.d(TAG,
                                "parseFlatXml - Non flat xml not supported - ignoring "
                                        + xpp.getName());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (valueMap != null) {
                        // The open map is stored at the first end tag seen, keyed by that end
                        // tag's name.
                        mapList.put(xpp.getName(), valueMap);
                        valueMap = null;
                    }
                    break;
                default:
                    break;
                }
                eventType = xpp.next();
            }
            return mapList;
        } catch (Exception e) {
            Log.e(TAG, "parseFlatXml - error", e);
        }
        return null;
    }

    /**
     * A source consulted before every file layer in getValueObject. objectForKey returns null to
     * let the lookup continue. reloadPolicy is called from Policy.reloadPolicy after the files
     * reload without an exception.
     */
    public interface PolicyOverride {
        public NSObject objectForKey(String key);

        public void reloadPolicy();

    }
}
