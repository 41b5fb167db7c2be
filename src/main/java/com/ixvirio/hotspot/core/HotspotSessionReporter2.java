package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.common.PrefsHelper;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class for maintaining hotspot reporter data.
 */
public class HotspotSessionReporter2 {
    /**
     * Raw interface counters are folded into four persisted streams (mobile and Wi-Fi, rx and tx)
     * that grow by measured deltas. Every figure this class reports is the difference between two
     * stored positions in one stream. The Wi-Fi session pointers hold STREAM_INVALID while no
     * session is open.
     */
    private static final String TAG = "HotspotSessionReporter2";

    // Stats stream positions.
    private static final long STREAM_INVALID = -1;
    private static final long STREAM_START = 0;

    /**
     * The lock is static, so it serializes every instance over the same preference files. It must
     * stay reentrant: getSessionTotalData, consumeAggregateSessionStats and setSharedPrefLongValue
     * take it and then call methods on the same thread that take it again, which would deadlock
     * with a non-reentrant lock.
     */
    private static final Lock updateCountersLock = new ReentrantLock();

    private boolean mRegistered;
    private int mTrafficStatsMode;
    private String mMobileInterfaces;
    private String mMobileSubscriberId;

    private static final String PREFERENCES = "hotspotsessionreporter2-prefs";

    private static final String MOBILE_RX_STREAM = "mobile-rx-stream";
    private static final String MOBILE_TX_STREAM = "mobile-tx-stream";

    private static final String LAST_MOBILE_STATS_RX = "last-mobile-stats-rx";
    private static final String LAST_MOBILE_STATS_TX = "last-mobile-stats-tx";

    private static final String WIFI_RX_STREAM = "wifi-rx-stream";
    private static final String WIFI_TX_STREAM = "wifi-tx-stream";

    private static final String LAST_WIFI_STATS_RX = "last-wifi-stats-rx";
    private static final String LAST_WIFI_STATS_TX = "last-wifi-stats-tx";

    private static final String MOBILE_RX_START_PTR = "mobile-rx-start-ptr";
    private static final String MOBILE_RX_LAST_PTR = "mobile-rx-last-ptr";
    private static final String MOBILE_TX_START_PTR = "mobile-tx-start-ptr";
    private static final String MOBILE_TX_LAST_PTR = "mobile-tx-last-ptr";

    private static final String MOBILE_SESSION_RX_START_PTR = "mobile-session-rx-start-ptr";
    private static final String MOBILE_SESSION_RX_LAST_PTR = "mobile-session-rx-last-ptr";
    private static final String MOBILE_SESSION_TX_START_PTR = "mobile-session-tx-start-ptr";
    private static final String MOBILE_SESSION_TX_LAST_PTR = "mobile-session-tx-last-ptr";

    private static final String WIFI_RX_START_PTR = "wifi-rx-start-ptr";
    private static final String WIFI_RX_LAST_PTR = "wifi-rx-last-ptr";
    private static final String WIFI_TX_START_PTR = "wifi-tx-start-ptr";
    private static final String WIFI_TX_LAST_PTR = "wifi-tx-last-ptr";

    private static final String WIFI_SESSION_RX_START_PTR = "wifi-session-rx-start-ptr";
    private static final String WIFI_SESSION_RX_LAST_PTR = "wifi-session-rx-last-ptr";
    private static final String WIFI_SESSION_TX_START_PTR = "wifi-session-tx-start-ptr";
    private static final String WIFI_SESSION_TX_LAST_PTR = "wifi-session-tx-last-ptr";

    private static final String MOBILE_AGGREGATE_CATEGORY = "mobile-aggregate-category";
    private static final String WIFI_AGGREGATE_CATEGORY = "wifi-aggregate-category";

    private static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
    private static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";

    private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
    private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";

    private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
    private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";

    private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
    private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
    private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
    private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";

    private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
    private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";

    private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
    private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
    private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";

    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT =
            "mobile-data-rx-last-agg-report";
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT =
            "mobile-data-tx-last-agg-report";

    private static final String OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME =
            "secondary-wifi-session-start-time";

    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK =
            "mobile-data-rx-aggregate-unk";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK =
            "mobile-data-tx-aggregate-unk";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";

    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX =
            "mobile-session-start-data-rx";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX =
            "mobile-session-start-data-tx";

    private static final String OFFLOAD_VPN_SESSION_START_TIME = "vpn-session-start-time";

    private static final String OFFLOAD_VPN_DATA_RX = "vpn-data-rx";
    private static final String OFFLOAD_VPN_DATA_TX = "vpn-data-tx";

    private static final String OFFLOAD_VPN_SESSION_START_DATA_RX = "vpn-session-start-data-rx";
    private static final String OFFLOAD_VPN_SESSION_START_DATA_TX = "vpn-session-start-data-tx";

    private static final String OFFLOAD_BUNDLE = "offload-bundle";

    /**
     * These settings are fixed for the instance and passed to every TrafficStats it creates. When
     * registered is false, the session update methods return 0.
     */
    public HotspotSessionReporter2(boolean registered, int trafficStatsMode,
            String mobileInterfaces, String mobileSubscriberId) {
        mRegistered = registered;
        mTrafficStatsMode = trafficStatsMode;
        mMobileInterfaces = mobileInterfaces;
        mMobileSubscriberId = mobileSubscriberId;
    }

    /** 
     * Acquire lock to synchronize counters.
     */
    public static void lock() {
        updateCountersLock.lock();
    }

    /** 
     * Release lock to synchronize counters.
     */
    public static void unlock() {
        updateCountersLock.unlock();
    }

    /**
     * Reset all interface data stats.
     * @param ctx Current context to access system services.
     * @param prefs Shared preferences to operate on.
     */
    private void resetDataStats(Context ctx, PrefsHelper prefs) {
        // Saving the current raw readings as the baseline makes the next updateDataStreams add
        // only traffic from now on. Anything since the previous update is dropped, not counted.
        TrafficStats stats = new TrafficStats(ctx, mTrafficStatsMode, mMobileInterfaces,
                mMobileSubscriberId);
        prefs.put(LAST_MOBILE_STATS_RX, stats.getMobileRxBytes(), false);
        prefs.put(LAST_MOBILE_STATS_TX, stats.getMobileTxBytes(), false);
        prefs.put(LAST_WIFI_STATS_RX, stats.getWifiRxBytes(), false);
        prefs.put(LAST_WIFI_STATS_TX, stats.getWifiTxBytes(), false);
    }

    /**
     * Update all interface data streams.
     * @param ctx Current context to access system services.
     * @param prefs Shared preferences to operate on.
     */
    private void updateDataStreams(Context ctx, PrefsHelper prefs) {
        TrafficStats stats = new TrafficStats(ctx, mTrafficStatsMode, mMobileInterfaces,
                mMobileSubscriberId);

        long newMobileRx = stats.getMobileRxBytes();
        long newMobileTx = stats.getMobileTxBytes();
        long newWifiRx = stats.getWifiRxBytes();
        long newWifiTx = stats.getWifiTxBytes();

        // A raw reading below the saved one is handled per counter. A drop smaller than the
        // threshold is treated as jitter: the new reading is raised to the saved one and the delta
        // is 0. A larger drop is treated as a counter reset: the saved value is taken as 0 and the
        // whole new reading counts. Example with a threshold of 1000: saved 5000 and read 4500
        // gives delta 0, and the saved value stays 5000. Saved 5000 and read 300 gives delta 300,
        // and the saved value becomes 300.
        long oldMobileRx = prefs.get(LAST_MOBILE_STATS_RX, 0L);
        long oldMobileTx = prefs.get(LAST_MOBILE_STATS_TX, 0L);
        long oldWifiRx = prefs.get(LAST_WIFI_STATS_RX, 0L);
        long oldWifiTx = prefs.get(LAST_WIFI_STATS_TX, 0L);

        // the counter went backwards since the last saved value
        if (newMobileRx < oldMobileRx) {
            // get the negative correction threshold depending on the stats mode
            long threshold = TrafficStats.getNegativeCorrectionThreshold(mTrafficStatsMode);

            // check if the delta is small enough to apply the negative correction
            if ((oldMobileRx - newMobileRx) < threshold) {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - applying negative correction for mobileRx");
                // Raising the reading, rather than only zeroing the delta, keeps the saved value
                // at the higher mark. Example: saved 5000, read 4500, then read 5200 gives a later
                // delta of 200. Saving 4500 would give 700, counting 500 bytes twice.
                newMobileRx = oldMobileRx;
            } else {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - mobile received < saved: " + newMobileRx + " "
                        + oldMobileRx);
                // Taking the old value as 0 counts the full new reading as traffic since the
                // counter restarted.
                oldMobileRx = 0;
            }
        }
        // Same correction as for mobile rx, applied to each counter on its own so one reset does
        // not affect the others.
        if (newMobileTx < oldMobileTx) {
            // get the negative correction threshold depending on the stats mode
            long threshold = TrafficStats.getNegativeCorrectionThreshold(mTrafficStatsMode);

            // check if the delta is small enough to apply the negative correction
            if ((oldMobileTx - newMobileTx) < threshold) {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - applying negative correction for mobileTx");
                newMobileTx = oldMobileTx;
            } else {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - mobile sent < saved: " + newMobileTx + " "
                        + oldMobileTx);
                oldMobileTx = 0;
            }
        }

        if (newWifiRx < oldWifiRx) {
            // get the negative correction threshold depending on the stats mode
            long threshold = TrafficStats.getNegativeCorrectionThreshold(mTrafficStatsMode);

            // check if the delta is small enough to apply the negative correction
            if ((oldWifiRx - newWifiRx) < threshold) {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - applying negative correction for wifiRx");
                newWifiRx = oldWifiRx;
            } else {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - wifi received < saved: " + newWifiRx + " " + oldWifiRx);
                oldWifiRx = 0;
            }
        }
        if (newWifiTx < oldWifiTx) {
            // get the negative correction threshold depending on the stats mode
            long threshold = TrafficStats.getNegativeCorrectionThreshold(mTrafficStatsMode);

            // check if the delta is small enough to apply the negative correction
            if ((oldWifiTx - newWifiTx) < threshold) {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - applying negative correction for wifiTx");
                newWifiTx = oldWifiTx;
            } else {
                Hotspot.hotspotLog(TAG, Log.WARN,
                        "updateDataStreams - wifi sent < saved: " + newWifiTx + " " + oldWifiTx);
                oldWifiTx = 0;
            }
        }

        // Given the corrections above, each delta is the new reading minus either the saved
        // reading or 0, so a small drop never subtracts bytes from a stream.
        long mobileRxDelta = newMobileRx - oldMobileRx;
        long mobileTxDelta = newMobileTx - oldMobileTx;
        long wifiRxDelta = newWifiRx - oldWifiRx;
        long wifiTxDelta = newWifiTx - oldWifiTx;

        // The streams are running totals that keep growing across counter resets. Every start/last
        // pointer pair in this class indexes into one of them.
        long mobileRxStream = prefs.get(MOBILE_RX_STREAM, 0L);
        long mobileTxStream = prefs.get(MOBILE_TX_STREAM, 0L);
        long wifiRxStream = prefs.get(WIFI_RX_STREAM, 0L);
        long wifiTxStream = prefs.get(WIFI_TX_STREAM, 0L);

        Hotspot.hotspotLog(TAG, Log.INFO, "updateDataStreams - mobileRxDelta: " + mobileRxDelta
                + ", mobileTxDelta: " + mobileTxDelta + ", wifiRxDelta: " + wifiRxDelta
                + ", wifiTxDelta: " + wifiTxDelta);

        // The raw readings are saved as the next baseline. Without this, the next call would add
        // the same bytes to the streams again.
        prefs.put(LAST_MOBILE_STATS_RX, newMobileRx, false);
        prefs.put(LAST_MOBILE_STATS_TX, newMobileTx, false);
        prefs.put(LAST_WIFI_STATS_RX, newWifiRx, false);
        prefs.put(LAST_WIFI_STATS_TX, newWifiTx, false);

        prefs.put(MOBILE_RX_STREAM, mobileRxStream + mobileRxDelta, false);
        prefs.put(MOBILE_TX_STREAM, mobileTxStream + mobileTxDelta, false);
        prefs.put(WIFI_RX_STREAM, wifiRxStream + wifiRxDelta, false);
        prefs.put(WIFI_TX_STREAM, wifiTxStream + wifiTxDelta, false);
    }

    /**
     * Start a wifi data session.
     * @param prefs Interface to manage preference storage.
     */
    private void startWifiSession(PrefsHelper prefs) {
        long wifiRxStream = prefs.get(WIFI_RX_STREAM, 0L);
        long wifiTxStream = prefs.get(WIFI_TX_STREAM, 0L);

        // Start and last are both set to the current stream, so the session reads 0 until
        // updateWifiSessionData moves last.
        prefs.put(WIFI_SESSION_RX_START_PTR, wifiRxStream, false);
        prefs.put(WIFI_SESSION_TX_START_PTR, wifiTxStream, false);

        prefs.put(WIFI_SESSION_RX_LAST_PTR, wifiRxStream, false);
        prefs.put(WIFI_SESSION_TX_LAST_PTR, wifiTxStream, false);
    }

    /**
     * Update wifi data session values.
     * @param prefs Interface to manage preference storage.
     */
    private void updateWifiSessionData(PrefsHelper prefs) {
        long wifiRxStream = prefs.get(WIFI_RX_STREAM, 0L);
        long wifiTxStream = prefs.get(WIFI_TX_STREAM, 0L);

        prefs.put(WIFI_SESSION_RX_LAST_PTR, wifiRxStream, false);
        prefs.put(WIFI_SESSION_TX_LAST_PTR, wifiTxStream, false);
    }

    /**
     * Get wifi rx data session value.
     * @param prefs Interface to manage preference storage.
     * @return Total rx bytes for wifi session.
     */
    private long getCurrentWifiSessionRxData(PrefsHelper prefs) {
        // Example: a start of 10000 and a last of 12500 gives 2500 bytes in the session.
        long startPtr = prefs.get(WIFI_SESSION_RX_START_PTR, 0L);
        long lastPtr = prefs.get(WIFI_SESSION_RX_LAST_PTR, 0L);

        // If either ptr is invalid we are not in a session. Initialize the
        // start ptr and last ptr from the current stream position.
        if (startPtr == STREAM_INVALID || lastPtr == STREAM_INVALID) {
            Hotspot.hotspotLog(TAG, Log.ERROR,
                    "getCurrentWifiSessionRxData - error, stream ptr is invalid: " + startPtr
                    + ", " + lastPtr);
            // After both pointers are reinitialized the result is 0, and later calls measure from
            // this point.
            long wifiRxStream = prefs.get(WIFI_RX_STREAM, 0L);

            prefs.put(WIFI_SESSION_RX_START_PTR, wifiRxStream, false);
            prefs.put(WIFI_SESSION_RX_LAST_PTR, wifiRxStream, false);

            startPtr = wifiRxStream;
            lastPtr = wifiRxStream;
        }

        return lastPtr - startPtr;
    }

    /**
     * Get wifi tx data session value.
     * @param prefs Interface to manage preference storage.
     * @return Total tx bytes for wifi session.
     */
    private long getCurrentWifiSessionTxData(PrefsHelper prefs) {
        long startPtr = prefs.get(WIFI_SESSION_TX_START_PTR, 0L);
        long lastPtr = prefs.get(WIFI_SESSION_TX_LAST_PTR, 0L);

        // If either ptr is invalid we are not in a session. Initialize the
        // start ptr and last ptr from the current stream position.
        if (startPtr == STREAM_INVALID || lastPtr == STREAM_INVALID) {
            Hotspot.hotspotLog(TAG, Log.ERROR,
                    "getCurrentWifiSessionTxData - error, stream ptr is invalid: " + startPtr
                    + ", " + lastPtr);
            long wifiTxStream = prefs.get(WIFI_TX_STREAM, 0L);

            prefs.put(WIFI_SESSION_TX_START_PTR, wifiTxStream, false);
            prefs.put(WIFI_SESSION_TX_LAST_PTR, wifiTxStream, false);

            startPtr = wifiTxStream;
            lastPtr = wifiTxStream;
        }

        return lastPtr - startPtr;
    }

    /**
     * Stop a wifi data session.
     * @param prefs Interface to manage preference storage.
     */
    private void stopWifiSession(PrefsHelper prefs) {
        // STREAM_INVALID marks that no session is open. The getCurrentWifiSession methods reset
        // the pointers from the stream when they see it.
        prefs.put(WIFI_SESSION_RX_START_PTR, STREAM_INVALID, false);
        prefs.put(WIFI_SESSION_TX_START_PTR, STREAM_INVALID, false);

        prefs.put(WIFI_SESSION_RX_LAST_PTR, STREAM_INVALID, false);
        prefs.put(WIFI_SESSION_TX_LAST_PTR, STREAM_INVALID, false);
    }

    /**
     * Reset user wifi data.
     * @param prefs Interface to manage preference storage.
     */
    private void resetWifiData(PrefsHelper prefs) {
        long wifiRxStream = prefs.get(WIFI_RX_STREAM, 0L);
        long wifiTxStream = prefs.get(WIFI_TX_STREAM, 0L);

        prefs.put(WIFI_RX_START_PTR, wifiRxStream, false);
        prefs.put(WIFI_TX_START_PTR, wifiTxStream, false);

        prefs.put(WIFI_RX_LAST_PTR, wifiRxStream, false);
        prefs.put(WIFI_TX_LAST_PTR, wifiTxStream, false);
    }

    /**
     * Update user wifi data.
     * @param prefs Interface to manage preference storage.
     */
    private void updateWifiData(PrefsHelper prefs) {
        long wifiRxStream = prefs.get(WIFI_RX_STREAM, 0L);
        long wifiTxStream = prefs.get(WIFI_TX_STREAM, 0L);

        prefs.put(WIFI_RX_LAST_PTR, wifiRxStream, false);
        prefs.put(WIFI_TX_LAST_PTR, wifiTxStream, false);
    }

    /**
     * Get user wifi rx value.
     * @param prefs Interface to manage preference storage.
     * @return Current rx byte count for wifi data.
     */
    private long getCurrentWifiRxData(PrefsHelper prefs) {
        // No STREAM_INVALID check is needed here, because these pointers are only ever set from
        // stream values.
        long startPtr = prefs.get(WIFI_RX_START_PTR, 0L);
        long lastPtr = prefs.get(WIFI_RX_LAST_PTR, 0L);

        return lastPtr - startPtr;
    }

    /**
     * Get user wifi tx value.
     * @param prefs Interface to manage preference storage.
     * @return Current tx byte count for wifi data.
     */
    private long getCurrentWifiTxData(PrefsHelper prefs) {
        long startPtr = prefs.get(WIFI_TX_START_PTR, 0L);
        long lastPtr = prefs.get(WIFI_TX_LAST_PTR, 0L);

        return lastPtr - startPtr;
    }

    /**
     * Reset mobile data interface values.
     * @param prefs Interface to manage preference storage.
     */
    private void resetMobileData(PrefsHelper prefs) {
        resetMobileRxData(prefs);
        resetMobileTxData(prefs);
    }

    /**
     * Reset mobile interface rx value.
     * @param prefs Interface to manage preference storage.
     */
    private void resetMobileRxData(PrefsHelper prefs) {
        long mobileRxStream = prefs.get(MOBILE_RX_STREAM, 0L);
        prefs.put(MOBILE_RX_START_PTR, mobileRxStream, false);
    }

    /**
     * Reset mobile interface tx value.
     * @param prefs Interface to manage preference storage.
     */
    private void resetMobileTxData(PrefsHelper prefs) {
        long mobileTxStream = prefs.get(MOBILE_TX_STREAM, 0L);
        prefs.put(MOBILE_TX_START_PTR, mobileTxStream, false);
    }
    
    /**
     * Update mobile data interface values.
     * @param prefs Interface to manage preference storage.
     */
    private void updateMobileData(PrefsHelper prefs) {
        long mobileRxStream = prefs.get(MOBILE_RX_STREAM, 0L);
        long mobileTxStream = prefs.get(MOBILE_TX_STREAM, 0L);

        prefs.put(MOBILE_RX_LAST_PTR, mobileRxStream, false);
        prefs.put(MOBILE_TX_LAST_PTR, mobileTxStream, false);
    }

    /**
     * Get mobile data interface rx value.
     * @param prefs Interface to manage preference storage.
     * @return Current rx byte count for mobile data interface.
     */
    private long getCurrentMobileRxData(PrefsHelper prefs) {
        long startPtr = prefs.get(MOBILE_RX_START_PTR, 0L);
        long lastPtr = prefs.get(MOBILE_RX_LAST_PTR, 0L);

        return lastPtr - startPtr;
    }

    /**
     * Get mobile data interface tx value.
     * @param prefs Interface to manage preference storage.
     * @return Current tx byte count for mobile data interface.
     */
    private long getCurrentMobileTxData(PrefsHelper prefs) {
        long startPtr = prefs.get(MOBILE_TX_START_PTR, 0L);
        long lastPtr = prefs.get(MOBILE_TX_LAST_PTR, 0L);

        return lastPtr - startPtr;
    }

    /**
     * Reset mobile session data stats.
     * @param prefs Interface to manage preference storage.
     */
    private void resetMobileSessionData(PrefsHelper prefs) {
        resetMobileSessionRxData(prefs);
        resetMobileSessionTxData(prefs);
    }

    /**
     * Reset mobile session rx data stats.
     * @param prefs Interface to manage preference storage.
     */
    private void resetMobileSessionRxData(PrefsHelper prefs) {
        long mobileRxStream = prefs.get(MOBILE_RX_STREAM, 0L);
        prefs.put(MOBILE_SESSION_RX_START_PTR, mobileRxStream, false);
    }

    /**
     * Reset mobile session tx data stats.
     * @param prefs Interface to manage preference storage.
     */
    private void resetMobileSessionTxData(PrefsHelper prefs) {
        long mobileTxStream = prefs.get(MOBILE_TX_STREAM, 0L);
        prefs.put(MOBILE_SESSION_TX_START_PTR, mobileTxStream, false);
    }

    /**
     * Update mobile session data stats.
     * @param prefs Interface to manage preference storage.
     */
    private void updateMobileSessionData(PrefsHelper prefs) {
        long mobileRxStream = prefs.get(MOBILE_RX_STREAM, 0L);
        long mobileTxStream = prefs.get(MOBILE_TX_STREAM, 0L);

        prefs.put(MOBILE_SESSION_RX_LAST_PTR, mobileRxStream, false);
        prefs.put(MOBILE_SESSION_TX_LAST_PTR, mobileTxStream, false);
    }

    /**
     * Get mobile session data rx stat.
     * @param prefs Interface to manage preference storage.
     * @return Number of rx bytes for current mobile data session.
     */
    private long getCurrentMobileSessionRxData(PrefsHelper prefs) {
        long startPtr = prefs.get(MOBILE_SESSION_RX_START_PTR, 0L);
        long lastPtr = prefs.get(MOBILE_SESSION_RX_LAST_PTR, 0L);

        return lastPtr - startPtr;
    }

    /**
     * Get mobile session data tx stat.
     * @param prefs Interface to manage preference storage.
     *@return Number of tx bytes for current mobile data session.
     */
    private long getCurrentMobileSessionTxData(PrefsHelper prefs) {
        long startPtr = prefs.get(MOBILE_SESSION_TX_START_PTR, 0L);
        long lastPtr = prefs.get(MOBILE_SESSION_TX_LAST_PTR, 0L);

        return lastPtr - startPtr;
    }

    /**
     * Set wifi session start SSID.
     * @param prefs Interface to manage preference storage.
     * @param startSsid SSID to store.
     */
    private void setWifiSessionStartSsid(PrefsHelper prefs,
            SSID startSsid) {
        if (startSsid != null) {
            // writes hex-ssid,bssid,security (true|false|null)
            Boolean secure = startSsid.secure();
            // The stored value is the hex SSID, the BSSID and the security flag joined by commas.
            // getWifiSessionStartSsid accepts it only if it splits into exactly three parts, so a
            // comma inside a field makes it read back as null.
            String value =
                    String.format(Locale.US, "%s,%s,%s", startSsid.getHexSsid(),
                            startSsid.getBssid(), (secure == null ? "null" : (secure ? "true"
                                    : "false")));
            prefs.put(OFFLOAD_WIFI_SESSION_START_SSID, value, false);
        } else {
            prefs.remove(OFFLOAD_WIFI_SESSION_START_SSID, false);
        }
    }

    /**
     * Get wifi session start SSID.
     * @param prefs Interface to manage preference storage.
     * @return Start SSID as specified by preference storage.
     */
    private SSID getWifiSessionStartSsid(PrefsHelper prefs) {
        SSID ssid = null;
        // Without a stored value this returns null.
        String startSsid = prefs.get(OFFLOAD_WIFI_SESSION_START_SSID, null);
        if (startSsid != null) {
            String[] split = startSsid.split(",");
            // Any other number of parts yields null. A third part of "null", or anything other
            // than true or false, leaves the security unset.
            if (split.length == 3) {
                ssid = new SSID(split[0], split[1]);
                if (split[2].equals("true")) {
                    ssid.setSecurity(true);
                } else if (split[2].equals("false")) {
                    ssid.setSecurity(false);
                }
            }
        }
        return ssid;
    }

    /**
     * Set wifi session start time.
     * @param prefs Interface to manage preference storage.
     * @param time Wifi session start time.
     */
    private void setWifiSessionStartTime(PrefsHelper prefs, long time) {
        prefs.put(OFFLOAD_WIFI_SESSION_START_TIME, time, false);
    }

    /**
     * Get wifi session start time.
     * @param prefs Interface to manage preference storage.
     * @return Wifi session start time
     */
    private long getWifiSessionStartTime(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_WIFI_SESSION_START_TIME, 0L);
    }

    /**
     * Checks if currently a wifi session.
     * @param prefs Interface to manage preference storage.
     * @return True if a session is currently active.
     */
    private boolean inWifiSession(PrefsHelper prefs) {
        // A start time of 0 means no session, and sessionEnded writes 0 to close one, so a session
        // started at time 0 would read as not started.
        return getWifiSessionStartTime(prefs) != 0;
    }

    /**
     * Increment secure wifi connections.
     * @param prefs Interface to manage preference storage.
     */
    private void incrementSecureWifiConnections(PrefsHelper prefs) {
        int secWifiConnections = prefs.get(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
        prefs.put(OFFLOAD_SECURE_WIFI_CONNECTIONS, secWifiConnections + 1, false);
    }

    /**
     * Reset secure wifi connections.
     * @param prefs Interface to manage preference storage.
     */
    private void resetSecureWifiConnections(PrefsHelper prefs) {
        prefs.put(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0, false);
    }

    /**
     * Get number of secure wifi connections.
     * @param prefs Interface to manage preference storage.
     * @return Secure wifi connection total.
     */
    private int getSecureWifiConnections(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
    }

    /**
     * Increment wifi connections.
     * @param prefs Interface to manage preference storage.
     */
    private void incrementWifiConnections(PrefsHelper prefs) {
        int wifiConnections = prefs.get(OFFLOAD_WIFI_CONNECTIONS, 0);
        prefs.put(OFFLOAD_WIFI_CONNECTIONS, wifiConnections + 1, false);
    }

    /**
     * Reset wifi connections.
     * @param prefs Interface to manage preference storage.
     */
    private void resetWifiConnections(PrefsHelper prefs) {
        prefs.put(OFFLOAD_WIFI_CONNECTIONS, 0, false);
    }

    /**
     * Get wifi connections.
     * @param prefs Interface to manage preference storage.
     * @return number of wifi connections.
     */
    private int getWifiConnections(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_WIFI_CONNECTIONS, 0);
    }

    /**
     * Increment value for secure rx value.
     * @param prefs Interface to manage preference storage.
     * @param count Byte count to add to the running total stored in the preferences.
     */
    private void incrementSecureWifiRxValue(PrefsHelper prefs, long count) {
        long currentRx = prefs.get(OFFLOAD_SECURE_WIFI_DATA_RX, 0L);
        prefs.put(OFFLOAD_SECURE_WIFI_DATA_RX, currentRx + count, false);
    }

    /**
     * Reset secure rx value. 
     * @param prefs Interface to manage preference storage.
     */
    private void resetSecureWifiRxValue(PrefsHelper prefs) {
        prefs.put(OFFLOAD_SECURE_WIFI_DATA_RX, 0L, false);
    }

    /**
     * Get value for secure rx value. 
     * @param prefs Interface to manage preference storage.
     * @return Rx byte count for secure Wi-Fi data in stored preferences.
     */
    private long getSecureWifiRxValue(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_SECURE_WIFI_DATA_RX, 0L);
    }

    /**
     * Increment secure tx value.
     * @param prefs Interface to manage preference storage.
     * @param count Value to add to the running total of Tx bytes stored in the preferences.
     */
    private void incrementSecureWifiTxValue(PrefsHelper prefs, long count) {
        long currentTx = prefs.get(OFFLOAD_SECURE_WIFI_DATA_TX, 0L);
        prefs.put(OFFLOAD_SECURE_WIFI_DATA_TX, currentTx + count, false);
    }

    /**
     * Reset secure tx value.
     * @param prefs Interface to manage preference storage.
     */
    private void resetSecureWifiTxValue(PrefsHelper prefs) {
        prefs.put(OFFLOAD_SECURE_WIFI_DATA_TX, 0L, false);
    }

    /**
     * Get value for secure tx value. 
     * @param prefs Interface to manage preference storage.
     * @return Tx byte count for secure Wi-Fi data in stored preferences.
     */
    private long getSecureWifiTxValue(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_SECURE_WIFI_DATA_TX, 0L);
    }

    /**
     * Increment value for open rx value.
     * @param prefs Interface to manage preference storage.
     * @param count Byte count to add to the running total stored in the preferences.
     */
    private void incrementOpenWifiRxValue(PrefsHelper prefs, long count) {
        long currentRx = prefs.get(OFFLOAD_OPEN_WIFI_DATA_RX, 0L);
        prefs.put(OFFLOAD_OPEN_WIFI_DATA_RX, currentRx + count, false);
    }

    /**
     * Reset open rx value.
     * @param prefs Interface to manage preference storage.
     */
    private void resetOpenWifiRxValue(PrefsHelper prefs) {
        prefs.put(OFFLOAD_OPEN_WIFI_DATA_RX, 0L, false);
    }

    /**
     * Get current open rx value.
     * @param prefs Interface to manage preference storage.
     * @return Rx byte count for open Wi-Fi data in stored preferences.
     */
    private long getOpenWifiRxValue(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_OPEN_WIFI_DATA_RX, 0L);
    }

    /**
     * Increment value for open tx value.
     * @param prefs Interface to manage preference storage.
     * @param count Value to add to the running total of Tx bytes stored in the preferences.
     */
    private void incrementOpenWifiTxValue(PrefsHelper prefs, long count) {
        long currentTx = prefs.get(OFFLOAD_OPEN_WIFI_DATA_TX, 0L);
        prefs.put(OFFLOAD_OPEN_WIFI_DATA_TX, currentTx + count, false);
    }

    /**
     * Reset open tx value.
     * @param prefs Interface to manage preference storage.
     */
    private void resetOpenWifiTxValue(PrefsHelper prefs) {
        prefs.put(OFFLOAD_OPEN_WIFI_DATA_TX, 0L, false);
    }

    /**
     * Get value for open tx value. 
     * @param prefs Interface to manage preference storage.
     * @return Tx byte count for open Wi-Fi data in stored preferences.
     */
    private long getOpenWifiTxValue(PrefsHelper prefs) {
        return prefs.get(OFFLOAD_OPEN_WIFI_DATA_TX, 0L);
    }

// Module externals
    /**
     * Explicitly update the data counter values.
     * @param ctx Current context to access system services. 
     */
    public void updateDataCounterValues(Context ctx) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.commit();
        } finally {
            unlock();
        }
    }

    /**
     * Start a wifi data session. Should be called when the hotspot session is started.
     * @param ctx Current context to access system services. 
     * @param startTime Time that session is starting.
     * @param startSsid SSID of the connected wifi.
     */
    public void startWifiSession(Context ctx, long startTime, SSID startSsid) {
        // The streams are brought up to date first, so the session start pointers copied from them
        // leave out traffic from before this call.
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.apply();
            startWifiSession(prefs);
            setWifiSessionStartSsid(prefs, startSsid);
            setWifiSessionStartTime(prefs, startTime);

            prefs.commit();
        } finally {
            unlock();
        }
    }

    /**
     * Should be called when a wifi data session ends.
     * @param ctx Current context to access system services.
     */
    public void sessionEnded(Context ctx) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.apply();
            updateWifiSessionData(prefs);
            prefs.apply();

            @SuppressWarnings("unused")
            long rxSend = getCurrentWifiSessionRxData(prefs);
            @SuppressWarnings("unused")
            long txSend = getCurrentWifiSessionTxData(prefs);
            @SuppressWarnings("unused")
            SSID ssid = getWifiSessionStartSsid(prefs);

            // Closing order: the pointers go to STREAM_INVALID, the SSID is removed, and the start
            // time is set to 0, which inWifiSession reads as no session.
            stopWifiSession(prefs);
            setWifiSessionStartSsid(prefs, null);
            setWifiSessionStartTime(prefs, 0);

            prefs.commit();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, and the lock is still released in finally.
            Hotspot.hotspotLog(TAG, Log.ERROR, "Exception in sessionEnded: " + e.toString());
        } finally {
            unlock();
        }
    }

    /**
     * Should be called whenever the session wants an update (periodic, on resume, etc).
     * @param ctx Current context to access system services.
     * @return  Wifi rx value for current wifi session.
     */
    public long getSessionUpdateRx(Context ctx) {
        // Unregistered instances return 0 without reading the counters or taking the lock.
        if (!mRegistered) {
            return 0;
        }
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.apply();
            updateWifiSessionData(prefs);
            prefs.apply();

            long rx = getCurrentWifiSessionRxData(prefs);

            prefs.commit();

            // A negative difference is reported as 0.
            return rx >= 0 ? rx : 0;
        } finally {
            unlock();
        }
    }

    /**
     * Should be called whenever the session wants an update (periodic, on resume, etc).
     * @param ctx Current context to access system services.
     * @return Wifi tx value for current wifi session.
     */
    public long getSessionUpdateTx(Context ctx) {
        if (!mRegistered) {
            return 0;
        }
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.apply();
            updateWifiSessionData(prefs);
            prefs.apply();

            long tx = getCurrentWifiSessionTxData(prefs);

            prefs.commit();

            return tx >= 0 ? tx : 0;
        } finally {
            unlock();
        }
    }

    /**
     * Returns the total byte count for the current Wifi session.
     * @param ctx Current context to access system services.
     * @return Total byte count for the current session.
     */
    public long getSessionTotalData(Context ctx) {
        if (!mRegistered) {
            return 0;
        }

        lock();
        try {
            // Each call takes its own counter reading, so rx and tx may be sampled at slightly
            // different moments. Holding the lock across both calls keeps other callers from
            // moving the pointers in between, and this relies on the lock being reentrant.
            long rx = getSessionUpdateRx(ctx);
            long tx = getSessionUpdateTx(ctx);
            return (rx + tx);
        } finally {
            unlock();
        }
    }

    /**
     * Return start time for current session or 0 if no session.
     * @param ctx Current context to access system services.
     * @return Session start time or 0 if session not started. 
     */
    public long getSessionStartTime(Context ctx) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES, true);
            return getWifiSessionStartTime(prefs);
        } finally {
            unlock();
        }
    }

    /**
     * Get Vpn specific update - not used.
     * @param ctx Current context to access system services.
     * @return Not used.
     */
    public long getSessionVpnUpdateRx(@SuppressWarnings("unused") Context ctx) {
        return 0;
    }

    /**
     * Get Vpn Specific update - not used.
     * @param ctx Current context to access system services.
     * @return Not used.
     */
    public long getSessionVpnUpdateTx(@SuppressWarnings("unused") Context ctx) {
        return 0;
    }

    /**
     * Builds the header line for the reporter.
     * @param ctx Current context to access system services.
     * @return Reporter headers.
     */
    public String getVpnHeader(@SuppressWarnings("unused") Context ctx) {
        return "";
    }

    /**
     * Vpn Specific method - not used.
     * @param ctx Current context to access system services.
     * @param startTime Time to start the tracking session.
     */
    public void vpnSessionStart(@SuppressWarnings("unused") Context ctx,
                                @SuppressWarnings("unused") long startTime) {
    }

    /**
     * Vpn Specific method - not used.
     * @param ctx Current context to access system services.
     */
    public void vpnSessionEnd(@SuppressWarnings("unused") Context ctx) {
    }

    /**
     * Should be called periodically in order to update the mobile rx at minimum.
     * @param ctx Current context to access system services.
     * @return rx byte count since last call
     */
    public long getSessionUpdateMobileRx(Context ctx) {
        if (!mRegistered) {
            return 0;
        }

        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.apply();
            updateMobileSessionData(prefs);
            prefs.apply();

            // This reads the rx delta and then moves only the rx start pointer to the current
            // stream, so each call returns bytes since the previous call. The tx pointer is moved
            // only by getSessionUpdateMobileTx. The result is not clamped at zero.
            long rx = getCurrentMobileSessionRxData(prefs);
            resetMobileSessionRxData(prefs);

            prefs.commit();

            return rx;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileRx: " + e.toString());
            return 0;
        } finally {
            unlock();
        }
    }

    /**
     * Should be called periodically in order to update the mobile tx at minimum.
     * 
     * @return tx byte count since last call
     */
    @SuppressLint("Unused")
    public long getSessionUpdateMobileTx(Context ctx) {
        if (!mRegistered) {
            return 0;
        }
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs);
            prefs.apply();
            updateMobileSessionData(prefs);
            prefs.apply();

            // Mirror of the rx case: only the tx start pointer is moved, so each call returns tx
            // bytes since the previous call.
            long tx = getCurrentMobileSessionTxData(prefs);
            resetMobileSessionTxData(prefs);

            prefs.commit();

            return tx;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileTx: " + e.toString());
            return 0;
        } finally {
            unlock();
        }
    }

    /**
     * Reset all counters to zero
     * 
     */
    public void resetStats(Context ctx) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            // Order matters. Raw baselines are taken first, then every start pointer is set to the
            // current stream, so all deltas restart at 0. The mobile last pointers are left as
            // they are, because updateMobileData and updateMobileSessionData refresh them before
            // every read.
            resetDataStats(ctx, prefs);
            resetMobileData(prefs);
            resetMobileSessionData(prefs);
            resetWifiData(prefs);
            prefs.commit();
        } finally {
            unlock();
        }
    }
    
    /**
     * Sets the aggregate type of the currently active Wi-Fi network.
     * @param secure Wi-Fi classification to set.
     */
    public void setAggregateWifiCategory(Context ctx, Boolean secure) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);

            Boolean currentSetting = null;

            if (prefs.contains(WIFI_AGGREGATE_CATEGORY)) {
                currentSetting = prefs.get(WIFI_AGGREGATE_CATEGORY, false);
            }

            // This acts only on a real change, with null counting as a category of its own. null
            // to null, and equal values, do no work. null to a value, a value to null, and true to
            // false or back all go on.
            if ((currentSetting != null || secure != null)
                    && (currentSetting == null || !currentSetting.equals(secure))) {
                updateDataStreams(ctx, prefs);
                prefs.apply();
                updateWifiData(prefs);
                prefs.apply();

                // These are the bytes since the last reset. When the previous category was null
                // they are credited nowhere, and the reset below drops them.
                long rx = getCurrentWifiRxData(prefs);
                long tx = getCurrentWifiTxData(prefs);

                // attribute the accumulated data to the previous category
                if (currentSetting != null) {
                    if (currentSetting) {
                        incrementSecureWifiRxValue(prefs, rx);
                        incrementSecureWifiTxValue(prefs, tx);
                        prefs.apply();
                    } else {
                        incrementOpenWifiRxValue(prefs, rx);
                        incrementOpenWifiTxValue(prefs, tx);
                        prefs.apply();
                    }
                }

                // reset the wifi delta count to zero
                resetWifiData(prefs);

                if (secure != null) {
                    prefs.put(WIFI_AGGREGATE_CATEGORY, secure.booleanValue());
                } else {
                    prefs.remove(WIFI_AGGREGATE_CATEGORY);
                }

                prefs.commit();
            }

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setAggregateWifiFlag: " + e.toString());
        } finally {
            unlock();
        }
    }

    /**
     * Sets the aggregate bearer of the currently active mobile network
     * @param fastMobileConn fastMobileConn null == unknown network type, true == 4g, false ==3g
     */
    public void setAggregateMobileCategory(Context ctx, Boolean fastMobileConn) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);

            Boolean currentSetting = null;

            if (prefs.contains(MOBILE_AGGREGATE_CATEGORY)) {
                currentSetting = prefs.get(MOBILE_AGGREGATE_CATEGORY, false);
            }

            // Same change test as for Wi-Fi. Returning here still releases the lock through
            // finally.
            if ((currentSetting == null && fastMobileConn == null)
                    || (currentSetting != null && currentSetting.equals(fastMobileConn))) {
                return;
            }

            updateDataStreams(ctx, prefs);
            prefs.apply();
            updateMobileData(prefs);
            prefs.apply();

            // rx and tx cover the time under the previous bearer and are credited to it below.
            // Unlike Wi-Fi, an unknown (null) bearer has its own bucket, so no mobile bytes are
            // dropped.
            long rx = getCurrentMobileRxData(prefs);
            long tx = getCurrentMobileTxData(prefs);

            resetMobileData(prefs);

            if (fastMobileConn != null) {
                prefs.put(MOBILE_AGGREGATE_CATEGORY, fastMobileConn.booleanValue());
            } else {
                prefs.remove(MOBILE_AGGREGATE_CATEGORY);
            }

            // The bearer change is committed before the totals are updated. The totals live in the
            // separate OFFLOAD_BUNDLE file and are written through their own editor; in each pair
            // the rx write applies and the tx write commits.
            prefs.commit();

            if (currentSetting == null) { // unk->3g, or unk->4g
                setMobileRxValueAggregateUnknown(ctx, getMobileRxValueAggregateUnknown(ctx) + rx,
                        false);
                setMobileTxValueAggregateUnknown(ctx, getMobileTxValueAggregateUnknown(ctx) + tx,
                        true);
            } else if (currentSetting) { // 4g->unk or 4g->3g
                setMobileRxValueAggregate4G(ctx, getMobileRxValueAggregate4G(ctx) + rx, false);
                setMobileTxValueAggregate4G(ctx, getMobileTxValueAggregate4G(ctx) + tx, true);
            } else { // 3g->unk 3g->4g
                setMobileRxValueAggregate3G(ctx, getMobileRxValueAggregate3G(ctx) + rx, false);
                setMobileTxValueAggregate3G(ctx, getMobileTxValueAggregate3G(ctx) + tx, true);
            }

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setAggregateMobileFlag: " + e.toString());
        } finally {
            unlock();
        }
    }

    /**
     * Should be called periodically in order to aggregate the amount of data being used without
     * displaying an aggregated value. Implements much the same logic as getSession*. However,
     * doesn't required starting/stopping sessions
     * @param ctx  local context
     */
    public void updateAggregateTrafficStats(Context ctx) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            updateDataStreams(ctx, prefs); // pull all data first .. then perform analysis
            prefs.apply();

            // first handle wifi and aggregate before mobile
            {
                // Wi-Fi bytes are credited to the current category. With no category set, they are
                // dropped by the reset below.
                updateWifiData(prefs);
                prefs.apply();

                Boolean currentSetting = null;
                if (prefs.contains(WIFI_AGGREGATE_CATEGORY)) {
                    currentSetting = prefs.get(WIFI_AGGREGATE_CATEGORY, false);
                }

                long rx = getCurrentWifiRxData(prefs);
                long tx = getCurrentWifiTxData(prefs);

                if (currentSetting != null) { // track both wifi, open and sec
                    if (currentSetting) {
                        incrementSecureWifiRxValue(prefs, rx);
                        incrementSecureWifiTxValue(prefs, tx);
                        prefs.apply();
                    } else {
                        incrementOpenWifiRxValue(prefs, rx);
                        incrementOpenWifiTxValue(prefs, tx);
                        prefs.apply();
                    }
                }
                resetWifiData(prefs);
                prefs.apply();
            }

            // second handle mobile and aggregate .. after
            {
                Boolean currentSetting = null;

                if (prefs.contains(MOBILE_AGGREGATE_CATEGORY)) {
                    currentSetting = prefs.get(MOBILE_AGGREGATE_CATEGORY, false);
                }

                // The streams are read a second time here, so the mobile figures include traffic
                // up to this point, not just up to the reading taken for Wi-Fi.
                updateDataStreams(ctx, prefs);
                prefs.apply();
                updateMobileData(prefs);
                prefs.apply();

                long mrx = getCurrentMobileRxData(prefs);
                long mtx = getCurrentMobileTxData(prefs);

                resetMobileData(prefs); // always reset at end of operation
                prefs.apply();

                if (currentSetting == null) { // unknown bearer
                    setMobileRxValueAggregateUnknown(ctx, getMobileRxValueAggregateUnknown(ctx)
                            + mrx, false);
                    setMobileTxValueAggregateUnknown(ctx, getMobileTxValueAggregateUnknown(ctx)
                            + mtx, true);
                } else if (currentSetting) { // 4g
                    setMobileRxValueAggregate4G(ctx, getMobileRxValueAggregate4G(ctx) + mrx, false);
                    setMobileTxValueAggregate4G(ctx, getMobileTxValueAggregate4G(ctx) + mtx, true);
                } else { // 3g
                    setMobileRxValueAggregate3G(ctx, getMobileRxValueAggregate3G(ctx) + mrx, false);
                    setMobileTxValueAggregate3G(ctx, getMobileTxValueAggregate3G(ctx) + mtx, true);
                }
            }
            prefs.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in updateAggregateTrafficStats: " + e.toString());
        } finally {
            unlock();
        }
    }

    /**
     * Clears all aggregate session values.
     * @param ctx  local context
     */
    public void clearAggregateSessionStats(Context ctx) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            // The Wi-Fi totals and connection counts are committed together before the mobile
            // totals, which live in OFFLOAD_BUNDLE.
            resetOpenWifiRxValue(prefs);
            prefs.apply();
            resetOpenWifiTxValue(prefs);
            prefs.apply();
            resetSecureWifiRxValue(prefs);
            prefs.apply();
            resetSecureWifiTxValue(prefs);
            prefs.apply();
            resetWifiConnections(prefs);
            resetSecureWifiConnections(prefs);
            prefs.commit();

            // reset the mobile aggregate counters to zero
            setMobileRxValueAggregateUnknown(ctx, 0L, false);
            setMobileTxValueAggregateUnknown(ctx, 0L, false);
            setMobileRxValueAggregate3G(ctx, 0L, false);
            setMobileTxValueAggregate3G(ctx, 0L, false);
            setMobileRxValueAggregate4G(ctx, 0L, false);
            setMobileTxValueAggregate4G(ctx, 0L, true); // final one must be true!

        } finally {
            unlock();
        }
    }

    /**
     * Place aggregate data into the AnalyticsReporter in preparation for network state change.
     * @param ctx local context
     * @param analyticsReporter analytics reporter interface to add values to.
     */
    public void consumeAggregateSessionStats(Context ctx, AnalyticsReporter analyticsReporter) {
        lock();
        try {
            PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
            // to force an update of all counters before reporting
            updateAggregateTrafficStats(ctx);
            // Reading, reporting and clearing all happen under one hold of the lock, so no
            // increment can land between reading a total and zeroing it.
            analyticsReporter.incValue("srorx", getOpenWifiRxValue(prefs));
            analyticsReporter.incValue("srotx", getOpenWifiTxValue(prefs));
            analyticsReporter.incValue("srsrx", getSecureWifiRxValue(prefs));
            analyticsReporter.incValue("srstx", getSecureWifiTxValue(prefs));
            analyticsReporter.incValue("sroct", getWifiConnections(prefs));
            analyticsReporter.incValue("srsct", getSecureWifiConnections(prefs));
            analyticsReporter.incValue("srmurx", getMobileRxValueAggregateUnknown(ctx));
            analyticsReporter.incValue("srmutx", getMobileTxValueAggregateUnknown(ctx));
            analyticsReporter.incValue("srm3rx", getMobileRxValueAggregate3G(ctx));
            analyticsReporter.incValue("srm3tx", getMobileTxValueAggregate3G(ctx));
            analyticsReporter.incValue("srm4rx", getMobileRxValueAggregate4G(ctx));
            analyticsReporter.incValue("srm4tx", getMobileTxValueAggregate4G(ctx));
            clearAggregateSessionStats(ctx);
        } finally {
            unlock();
        }
    }

    // mobile bearer types
    public long getMobileRxValueAggregateUnknown(Context ctx) {
        // The mobile aggregate totals are read straight from OFFLOAD_BUNDLE, not through
        // PrefsHelper, and default to 0 when absent.
        return ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK,
                0L);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregateUnknown(Context ctx, long val, boolean commit) {
        setSharedPrefCountValue(ctx, OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, val, commit);
    }

    public long getMobileTxValueAggregateUnknown(Context ctx) {
        return ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK,
                0L);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregateUnknown(Context ctx, long val, boolean commit) {
        setSharedPrefCountValue(ctx, OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, val, commit);
    }

    public long getMobileRxValueAggregate3G(Context ctx) {
        return ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G,
                0L);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate3G(Context ctx, long val, boolean commit) {
        setSharedPrefCountValue(ctx, OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, val, commit);
    }

    public long getMobileTxValueAggregate3G(Context ctx) {
        return ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G,
                0L);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate3G(Context ctx, long val, boolean commit) {
        setSharedPrefCountValue(ctx, OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, val, commit);
    }

    public long getMobileRxValueAggregate4G(Context ctx) {
        return ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G,
                0L);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate4G(Context ctx, long val, boolean commit) {
        setSharedPrefCountValue(ctx, OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, val, commit);
    }

    public long getMobileTxValueAggregate4G(Context ctx) {
        return ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G,
                0L);
    }

    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate4G(Context ctx, long val, boolean commit) {
        setSharedPrefCountValue(ctx, OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, val, commit);
    }

    private void setSharedPrefCountValue(Context ctx, String key, long val, boolean commit) {
        // Counts are stored no lower than 0, so a negative sum is written as 0.
        if (val < 0) {
            val = 0;
        }
        setSharedPrefLongValue(ctx, key, val, commit);
    }

    @SuppressLint("CommitPrefEdits")
    private void setSharedPrefLongValue(Context ctx, String key, long val, boolean commit) {
        // This is a reentrant acquisition; every caller in this class already holds the lock.
        lock();
        try {
            // commit writes synchronously and apply writes in the background, so callers pass true
            // on the last write of a batch.
            SharedPreferences.Editor editor = ctx.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).edit();
            editor.putLong(key, val);
            if (commit) {
                editor.commit();
            } else {
                editor.apply();
            }
        } finally {
            unlock();
        }
    }
}
