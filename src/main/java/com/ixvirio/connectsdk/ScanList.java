/*
 * Keeps a local SQLite record of Wi-Fi access points seen in scans, matched by hex SSID plus
 * BSSID, with per-AP managed state, portal and blacklist data, and a second metadata table of
 * quality scores. Scan results and inserted entries come in through update and insert, which write
 * rows in one transaction under a shared lock and then prune stale rows, lift expired
 * blacklistings and refresh managed flags before logging both tables. Readers such as getActive,
 * entry and isInScanList filter rows by age, signal floor and blacklist state, build ScanEntry
 * objects and mark the one matching the inserted SSID kept in shared preferences and a static
 * cache. Age, signal and averaging limits are static fields loaded from Policy. Scan timestamps
 * are wall-clock microseconds, while blacklist expiry, managed-update and score times are
 * milliseconds.
 */
package com.ixvirio.connectsdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.os.SystemClock;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.SSID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The tunable limits, the policy-loaded flag and the inserted-SSID cache are static, so every
 * instance shares them; only the database helper and the boot time belong to one instance.
 */
class ScanList {
    private static final String TAG = "ScanList";
    /**
     * One minute in milliseconds; isScanListOld uses it as its staleness window, and
     * getBlacklistDuration uses it to turn minutes into milliseconds.
     */
    private static final int ONE_MINUTE = (60 * 1000);

    static final int RX = 0;
    static final int TX = 1;

    /* Stored scan timestamps are in microseconds */

    /** the time during which scan entries are considered current */
    private static long SCAN_ENTRY_MAX_AGE = 180 * 1000L; /* in milliseconds */
    /** default */
    private static final long DEFAULT_SCAN_ENTRY_MAX_AGE = SCAN_ENTRY_MAX_AGE;

    /** the lowest RSSI value that will be returned for an active */
    private static int RSSI_FLOOR = -70;
    /** default */
    private static final int DEFAULT_RSSI_FLOOR = RSSI_FLOOR;

    /**
     * RSSI stored for an inserted entry when the caller gives none. Because -90 is below the
     * default floor of -70, getScanList filters out such a row unless policy lowers rssi-floor.
     */
    private static final int MIN_VIABLE_RSSI = -90;

    /** the length of time out of range before managed entries expire */
    private static long MANAGED_MAX_AGE = (7 * 24 * 60 * 60 * 1000L);
    /** default */
    private static final long DEFAULT_MANAGED_MAX_AGE = MANAGED_MAX_AGE;

    /** the length of time before unseen scores expire **/
    private static long SCORE_MAX_AGE = (7 * 24 * 60 * 60 * 1000L);
    /**
     * Value used by policyUpdated and the constructor when policy gives no score-max-age.
     */
    private static final long DEFAULT_SCORE_MAX_AGE = SCORE_MAX_AGE;

    /** the length of time before unseen shades expire **/
    private static long SHADE_MAX_AGE = (7 * 24 * 60 * 60 * 1000L);
    /**
     * Value used when policy gives no shade-max-age.
     */
    private static final long DEFAULT_SHADE_MAX_AGE = SHADE_MAX_AGE;

    /**
     * Set by the first constructor that loads policy values, so later instances skip the load. It
     * is reset to false when that load throws, so the next construction retries. policyUpdated
     * sets it unconditionally.
     */
    private static AtomicBoolean POLICY_CACHED = new AtomicBoolean(false);
    /**
     * Divisor of the running average in updateEstimate. With an old estimate of 0.5, a new score
     * of 0.9 and a constant of 4, the stored value becomes 0.5 + (0.9 - 0.5) / 4 = 0.6.
     */
    private static int AVERAGING_CONSTANT = 4;
    private static final int  DEFAULT_AVERAGING_CONSTANT = AVERAGING_CONSTANT;
    // Blacklist backoff parameters

    /** default managed retry parameters **/
    private static final int DEFAULT_RETRY_WIFI_INITIAL = 2;
    private static final int DEFAULT_RETRY_WIFI_MULTIPLIER = 4;
    /**
     * In WiFi-only mode a blacklisting lasts initial * multiplier^count minutes, capped here. With
     * these defaults, counts 0, 1 and 2 give 2, 8 and 32 minutes, and the last is capped to 30.
     */
    private static final int DEFAULT_RETRY_WIFI_MAXIMUM = 30;

    /** default offload retry parameters **/
    private static final int DEFAULT_RETRY_OFFLOAD_INITIAL = 2;
    private static final int DEFAULT_RETRY_OFFLOAD_MULTIPLIER = 4;
    /**
     * Outside WiFi-only mode the same formula gives 2, 8, 32 and 128 minutes for counts 0 to 3,
     * and the last is capped to 120.
     */
    private static final int DEFAULT_RETRY_OFFLOAD_MAXIMUM = 120;

    /** default unknown AP retry in minutes */
    private static final int DEFAULT_RETRY_UNKNOWN_AP = 1440;

    /**
     * Both tables come from the networks.sql asset run by ScanListDatabase.onCreate.
     */
    private static final String ScanListTable = "scanlist";
    private static final String MetaDataTable = "metadata";

    /**
     * SharedPreferences key, in the "hotspot" file, for the inserted SSID, stored as "<hex
     * SSID>,<security flag>".
     */
    private static final String INSERTED_SSID = "com.ixvirio.hotspot.inserted_ssid";
    /**
     * Capabilities stored for rows made by insert, which has no scan result to supply real ones.
     */
    private static final String GENERIC_SECURE_CAPABILITY = "[UNKNOWN-PSK]";

    /**
     * Lock held by insert, update, clear(), getScanList and setManaged(Context, SSID) around their
     * database work.
     */
    private static final Object mScanTableSync = new Object();
    private ScanListDatabase mDatabase;
    /**
     * Guards mInsertedSsid and the matching preference so that the cache and the stored value
     * change together.
     */
    private static final Object mInsertedSync = new Object();
    private static SSID mInsertedSsid;
    /**
     * Wall-clock time of device boot in microseconds, computed once per instance. update adds it
     * to ScanResult.timestamp, which counts microseconds since boot.
     */
    private long mBootTime;
    private static final String ColumnSsid = "ssid";
    private static final String ColumnBssid = "bssid";
    private static final String ColumnCounter = "counter";
    private static final String ColumnRssi = "rssi";
    private static final String ColumnTimestamp = "timestamp";
    private static final String ColumnCapabilities = "capabilities";
    private static final String ColumnFirstSeen = "first_seen";
    private static final String ColumnManaged = "managed";
    private static final String ColumnShade = "shade";
    private static final String ColumnShadeUpdated = "shade_updated";
    private static final String ColumnCongestionScore = "congestion_score";
    private static final String ColumnBandwidth = "bandwidth";
    private static final String ColumnBandwidthScore = "bandwidth_score";
    private static final String ColumnEstimatedScore = "estimated_score";
    private static final String ColumnScore = "score";
    private static final String ColumnScoreTimestamp = "score_timestamp";
    private static final String ColumnLteScore = "lte_score";
    private static final String ColumnDataRateRx = "datarate_rx";
    private static final String ColumnDataRateTx = "datarate_tx";
    private static final String ColumnConnections = "connections";
    private static final String ColumnRejections = "rejections";
    private static final String ColumnDisconnects = "disconnects";
    private static final String ColumnLastDisconnect = "last_disconnect";
    private static final String ColumnPortal = "portal";
    /**
     * Holds 0 when not blacklisted, -1 when permanently blacklisted, and otherwise the expiry time
     * in epoch milliseconds.
     */
    private static final String ColumnBlacklisted = "blacklisted";
    /**
     * A nonzero value exempts the row from the age-based deletion in clear.
     */
    private static final String ColumnLastConnect = "last_connect";
    /**
     * Epoch milliseconds at which the managed flag was last evaluated; non-forced
     * updateManagedFlags passes only revisit rows older than MANAGED_MAX_AGE.
     */
    private static final String ColumnUpdated = "updated";

    /* Managed state flags */
    static final int UNKNOWN = -1;
    /**
     * Values of the managed column, written by updateManagedFlags and setManaged and passed on to
     * ScanEntry.
     */
    static final int ACTIVE = 0;
    static final int PREFERRED = 1;
    static final int PRIVATE = 2;
    static final int EXCLUDED = 3;

    /* Managed network types */
    private static final int NONE = 0;
    /**
     * Joined to a hex SSID as "<ssid>:<type>" to build the keys that updateManagedFlags looks up
     * in the preferred and private sets.
     */
    private static final int PERSONAL = 1;
    private static final int ENTERPRISE = 2;

    ScanList(Context ctx, Policy policy) {
        mDatabase = new ScanListDatabase(ctx);

        // Wall clock minus uptime gives the boot instant. For example, a clock of 1,000,000 ms and
        // an uptime of 400,000 ms give a boot time of 600,000 ms, stored as 600,000,000 µs.
        mBootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000;
        // compareAndSet lets only one construction, across all instances, load the policy values.
        // If a read throws, values already loaded stay, and the flag is cleared so that a later
        // instance tries again.
        if(POLICY_CACHED.compareAndSet(false, true)) {
            try {
                SCAN_ENTRY_MAX_AGE = policy.getValueLong(ctx, "scan-entry-max-age", DEFAULT_SCAN_ENTRY_MAX_AGE);
                RSSI_FLOOR = policy.getValueInteger(ctx, "rssi-floor", DEFAULT_RSSI_FLOOR);
                MANAGED_MAX_AGE = policy.getValueLong(ctx, "managed-max-age", DEFAULT_MANAGED_MAX_AGE);
                SCORE_MAX_AGE = policy.getValueLong(ctx, "score-max-age", DEFAULT_SCORE_MAX_AGE);
                SHADE_MAX_AGE = policy.getValueLong(ctx, "shade-max-age", DEFAULT_SHADE_MAX_AGE);
                AVERAGING_CONSTANT = policy.getValueInteger(ctx, "qos-ping-averaging-constant", DEFAULT_AVERAGING_CONSTANT);
                Log.i(TAG, String.format(Locale.US, "Cached: SCAN_ENTRY_MAX_AGE=%d; RSSI_FLOOR=%d; MANAGED_MAX_AGE=%d; SCORE_MAX_AGE=%d; SHADE_MAX_AGE=%d, AVERAGING_CONSTANT=%d", SCAN_ENTRY_MAX_AGE, RSSI_FLOOR, MANAGED_MAX_AGE, SCORE_MAX_AGE, SHADE_MAX_AGE, AVERAGING_CONSTANT));
            } catch(Exception e) {
                POLICY_CACHED.set(false);
            }
        }
    }

    /**
     * Reloads every cached limit without the once-only guard. Unlike the constructor it does not
     * catch exceptions, so a failing Policy call reaches the caller with some fields already
     * changed.
     */
    void policyUpdated(Context ctx, Policy policy) {
        Log.d(TAG, "policyUpdated - refreshing cached values");
        SCAN_ENTRY_MAX_AGE = policy.getValueLong(ctx, "scan-entry-max-age", DEFAULT_SCAN_ENTRY_MAX_AGE);
        RSSI_FLOOR = policy.getValueInteger(ctx, "rssi-floor", DEFAULT_RSSI_FLOOR);
        MANAGED_MAX_AGE = policy.getValueLong(ctx, "managed-max-age", DEFAULT_MANAGED_MAX_AGE);
        SCORE_MAX_AGE = policy.getValueLong(ctx, "score-max-age", DEFAULT_SCORE_MAX_AGE);
        SHADE_MAX_AGE = policy.getValueLong(ctx, "shade-max-age", DEFAULT_SHADE_MAX_AGE);
        AVERAGING_CONSTANT = policy.getValueInteger(ctx, "qos-ping-averaging-constant", DEFAULT_AVERAGING_CONSTANT);
        Log.i(TAG, String.format(Locale.US, "Cached: SCAN_ENTRY_MAX_AGE=%d; RSSI_FLOOR=%d; MANAGED_MAX_AGE=%d; SCORE_MAX_AGE=%d; SHADE_MAX_AGE=%d, AVERAGING_CONSTANT=%d", SCAN_ENTRY_MAX_AGE, RSSI_FLOOR, MANAGED_MAX_AGE, SCORE_MAX_AGE, SHADE_MAX_AGE, AVERAGING_CONSTANT));
        POLICY_CACHED.set(true);
    }

    /**
     * Reads the floor straight from policy instead of the cached RSSI_FLOOR, and falls back to -70
     * on any exception.
     */
    static int getRssiFloor(Context ctx, Policy policy) {
        int rssiFloor;

        try {
            rssiFloor = policy.getValueInteger(ctx, "rssi-floor", DEFAULT_RSSI_FLOOR);
        } catch(Exception e) {

            rssiFloor = DEFAULT_RSSI_FLOOR;
        }

        return rssiFloor;
    }

    /**
     * Builds "<ssid>:0" keys from the comma-separated preferred-partners-networks policy value.
     * Every entry is tagged NONE, so it can match only rows whose capabilities updateManagedFlags
     * finds not secure. The entries are compared with the stored ssid column text, so they must be
     * in that same form.
     */
    private HashSet<String> preferredSsids(Context ctx, Policy policy) {
        HashSet<String> ssidTypeSet = new HashSet<>();
        if(policy != null) {
            try {
                String pps = policy.getValueString(ctx,
                        "preferred-partners-networks", null);

                if((pps != null) && (pps.length() > 0)) {
                    // trim() acts on the whole list only, so a space after a comma stays part of
                    // the next entry.
                    String[] ppsList = pps.trim().split(",");
                    // Key/Hash is in the format "<SSID>:<SecurityFlag>". We don't know the security type
                    for(String ssid : ppsList) {
                        ssidTypeSet.add(String.format(Locale.US,"%s:%d", ssid, NONE));
                    }
                }
            } catch(Throwable t) {
                // Any error is logged and the set built so far, possibly empty, is returned.
                Log.e(TAG, "preferredSsids - Throwable in preferredSsids", t);
            }
        }

        return ssidTypeSet;
    }

    /**
     * Turns each configured network into a "<hex SSID>:<type>" key. EAP or 802.1X key management
     * gives ENTERPRISE; WPA-PSK, or a WEP40 or WEP104 group cipher, gives PERSONAL; anything else
     * gives NONE. updateManagedFlags looks these keys up to mark rows PRIVATE.
     */
    private HashSet<String> privateNetworks(Context ctx) {
        HashSet<String> ssidTypeSet = new HashSet<>();
        try {
            AndroidWiFiManager wifiMgr = new AndroidWiFiManager(ctx);

            List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();

            // A null configured-network list yields an empty set.
            if(configuredNetworks != null) {
                for(WifiConfiguration wifiConfig : configuredNetworks) {
                    SSID tempSsid = SSID.fromSsidString(wifiConfig.SSID);

                    int ssidType;
                    BitSet keyMgmt = wifiConfig.allowedKeyManagement;
                    if(keyMgmt.get(KeyMgmt.WPA_EAP) || keyMgmt.get(KeyMgmt.IEEE8021X)) {
                        ssidType = ENTERPRISE;
                    } else {
                        if (keyMgmt.get(KeyMgmt.WPA_PSK)) {
                            ssidType = PERSONAL;
                        } else {
                            BitSet groupCipher = wifiConfig.allowedGroupCiphers;
                            if (groupCipher.get(GroupCipher.WEP40) ||
                                    groupCipher.get(GroupCipher.WEP104)) {
                                ssidType = PERSONAL;
                            } else {
                                ssidType = NONE;
                            }
                        }
                    }

                    ssidTypeSet.add(String.format(Locale.US,"%s:%d", tempSsid.getHexSsid(), ssidType));
                }
            }


        } catch(Exception e) {
            // Any failure is logged and the keys collected so far are returned.
            Log.e(TAG, "privateNetworks - error", e);
        }

        return ssidTypeSet;
    }

    /**
     * Accepts a result only when it and its SSID and BSSID are non-null, and the trimmed BSSID is
     * neither blank nor all zeros.
     */
    private boolean validScanResult(ScanResult result) {
        // Logged only as a diagnostic; the return expression below rejects the entry anyway.
        if(result != null && result.SSID == null) {
            Log.d(TAG, "null ssid");
        }

        return (result != null) &&
                (result.BSSID != null) &&
                (result.SSID != null) &&
                ((result.BSSID.trim().length() != 0) &&
                        (!result.BSSID.trim().equals("00:00:00:00:00:00")));
    }

    /**
     * Converts the millisecond age limit into a microsecond cutoff. For example, a clock of
     * 1,000,000 ms with the 180,000 ms default gives 820,000 ms, or 820,000,000 µs. Blacklisted
     * rows are kept.
     */
    private void clearOld(SQLiteDatabase db) {
        long cutoff = System.currentTimeMillis() - SCAN_ENTRY_MAX_AGE;
        clear(db, cutoff * 1000, true);
    }

    /**
     * Deletes rows that were never connected to and are older than cutoff (in µs), plus any row
     * whose timestamp lies in the future. A cutoff of 0 drops the age test, so every
     * never-connected row goes. With skipBlacklisted, only rows whose blacklisted column is 0 are
     * deleted.
     */
    private void clear(SQLiteDatabase db, long cutoff, boolean skipBlacklisted) {
        // Rows stamped after this instant are treated as bad data and deleted whatever their other
        // values are.
        long nowUs = System.currentTimeMillis() * 1000;

        String where;
        // With a cutoff of 0 the age test is dropped, so any row with last_connect 0 is deleted.
        if(cutoff == 0) {
            if(skipBlacklisted) {
                where = String.format(Locale.US, "(%s=0 OR %s>%d) AND %s == %d",  ColumnLastConnect, ColumnTimestamp, nowUs, ColumnBlacklisted, 0);
            } else {
                where = String.format(Locale.US, "%s=0 OR %s>%d",  ColumnLastConnect, ColumnTimestamp, nowUs);
            }
        } else {
            if (skipBlacklisted) {
                where = String.format(Locale.US, "((%s<%d AND %s=0) OR %s>%d) AND %s == %d", ColumnTimestamp, cutoff, ColumnLastConnect, ColumnTimestamp, nowUs, ColumnBlacklisted, 0);
            } else {
                where = String.format(Locale.US, "(%s<%d AND %s=0) OR %s>%d", ColumnTimestamp, cutoff, ColumnLastConnect, ColumnTimestamp, nowUs);
            }
        }
        Log.d(TAG, "clear - where = " + where);

        /* delete entries older than the cutoff that were never connected to,
           as well as entries with timestamps in the future; blacklisted
           entries are kept when skipBlacklisted is set
         */
        int count = db.delete(ScanListTable, where, null);

        Log.d(TAG, "clear - Deleted " + count + " entries (cutoff time = " + cutoff + ")");


        /* We also need to clear the first seen information for entries that
           weren't previously deleted but whose first seen entry is stale
         */
        ContentValues firstseen = new ContentValues(1);
        where = String.format(Locale.US, "%s<%d", ColumnTimestamp, cutoff);

        firstseen.put(ColumnFirstSeen, 0);
        count = db.update(ScanListTable, firstseen, where, null);

        Log.d(TAG, "clear - Zeroed first seen on " + count + " entries (cutoff time = " + cutoff + ")");
    }

    /**
     * Empties the table of never-connected and future-dated rows, including blacklisted ones,
     * while holding the table lock.
     */
    void clear() {
        synchronized(mScanTableSync) {
            Log.d(TAG, "clear");

            SQLiteDatabase db = mDatabase.getWritableDatabase();
            try {
                clear(db, 0, false);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Sets the row's first-seen time only if it is currently zero, logging the table before and
     * after. This path does not take mScanTableSync.
     */
    void updateFirstSeen(Context ctx, ScanEntry se) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        dumpScanTable(ctx, db);

        Log.d(TAG, "updateFirstSeen - to " + se.ssid.toString() + " " + se.getFirstSeen());

        updateFirstSeen(db, se.ssid, se.bssid, se.getFirstSeen());

        dumpScanTable(ctx, db);
    }

    /**
     * The CASE writes timestamp only when first_seen is 0. For example, a stored 0 becomes the
     * given timestamp, while a stored 5,000,000 stays 5,000,000, so the column keeps the earliest
     * sighting since clear last zeroed it.
     */
    private void updateFirstSeen(SQLiteDatabase db, SSID ssid, String bssid, long timestamp) {
        String sql = String.format(Locale.US, "UPDATE %s SET %s=CASE %s WHEN %d THEN %d ELSE %s END WHERE %s=? AND %s=?",
                                   ScanListTable,
                                   ColumnFirstSeen,
                                   ColumnFirstSeen, 0,
                                   timestamp, ColumnFirstSeen,
                                   ColumnSsid,
                                   ColumnBssid);

        db.execSQL(sql, new Object[]{ssid.getHexSsid(), bssid});
    }

    /**
     * Get the timestamp of the most recent scan entry in a list, in
     * microseconds.
     * 
     * @param scanList List of scan entries to search through
     * @return Timestamp of most recent entry
     */
    private static long getMaxTimestamp(List<ScanResult> scanList) {
        // A null or empty list returns 0, which isScanListOld then treats as old.
        long scanEntryMaxTimestamp = 0L;
        if((scanList != null) && (!scanList.isEmpty())) {
            // Boot time is recomputed here because this static method cannot reach the instance
            // field mBootTime.
            long bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000;
            for (ScanResult sr : scanList) {
                /* convert the time since boot into wall-clock microseconds */
                scanEntryMaxTimestamp = Math.max(sr.timestamp + bootTime,
                        scanEntryMaxTimestamp);
            }
        }

        return scanEntryMaxTimestamp;
    }

    /**
     * Decide whether a scan entry is considered old. This decides whether an
     * updated scan list should be requested.
     * 
     * @param scanList List of scan entries to analyze
     * @return true if most recent entry in the list is older than one minute
     */
    static boolean isScanListOld(List<ScanResult> scanList) {
        // Compares in microseconds. With a clock of 1,000,000 ms the threshold is 940,000,000 µs,
        // so a newest entry at 939,999,999 µs counts as old.
        return getMaxTimestamp(scanList) < (System.currentTimeMillis() - ONE_MINUTE) * 1000;
    }

    /**
     * Adds a synthetic row for key, using GENERIC_SECURE_CAPABILITY, the current time in µs and
     * the given or default RSSI. It returns true once the transaction commits, even when an
     * existing row made the insert a no-op, and false only for a null key or a failure inside the
     * transaction.
     */
    boolean insert(Context ctx, Policy policy, SSID key, Integer rssi_) {
        if(key == null) {
            return false;
        }

        boolean inserted = false;
        // A null RSSI becomes MIN_VIABLE_RSSI, which the default floor filters out of getScanList.
        Integer rssi = rssi_ == null ? MIN_VIABLE_RSSI : rssi_;

        synchronized(mScanTableSync) {
            // The time is kept in microseconds to match the scan timestamps stored by update.
            long now = System.currentTimeMillis() * 1000;    // microseconds for consistency


            SQLiteDatabase db = null;
            try {
                db = mDatabase.getWritableDatabase();

                // Collects the blacklist state of other fresh APs with the same SSIDs, so that the
                // new row inherits it below.
                HashMap<String, Long> activeEntries = blacklistedActives(db, now - SCAN_ENTRY_MAX_AGE * 1000);

                /*
                 * We don't want to end up with scan results that use
                 * our inserted SSID in our scan results, so don't add entry
                 * if it already exists
                 */
                db.beginTransaction();
                try {
                    Log.d(TAG, String.format(Locale.US, "insert - Adding new row for %s (time: %d)", key.toString(), now));

                    ContentValues updatedValues = new ContentValues(5);

                    updatedValues.put(ColumnCapabilities, GENERIC_SECURE_CAPABILITY);
                    updatedValues.put(ColumnTimestamp, now);
                    updatedValues.put(ColumnRssi, rssi);

                    String ssid = key.getHexSsid();
                    String bssid = key.getBssid();

                    // A new AP of an SSID that is already blacklisted on another fresh AP takes
                    // that expiry, so a blacklisting cannot be dodged by a new BSSID.
                    if (activeEntries.containsKey(ssid)) {
                        updatedValues.put(ColumnBlacklisted, activeEntries.get(ssid));
                        Log.d(TAG, "insert - Inheriting blacklisted status for " + key.toString() + "/" + bssid);
                    }

                    updatedValues.put(ColumnSsid, ssid);
                    updatedValues.put(ColumnBssid, bssid);
                    updatedValues.put(ColumnFirstSeen, now);

                    // CONFLICT_IGNORE leaves any conflicting existing row untouched and returns
                    // -1, which is only logged.
                    if (db.insertWithOnConflict(ScanListTable, null, updatedValues, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                        Log.w(TAG, "insert - record already exists (or error)");
                    }

                    db.setTransactionSuccessful();
                    inserted = true;
                } catch (Exception e) {
                    Log.e(TAG, "insert - Exception processing scan update: ", e);
                } finally {
                    db.endTransaction();
                }

                // Maintenance runs after the commit and whether or not the insert worked: prune
                // stale rows, lift expired blacklistings, re-evaluate managed flags due for a
                // refresh, then log both tables.
                clearOld(db);
                clearExpiredBlacklisting(db);
                updateManagedFlags(ctx, policy, db, false);
                dumpScanTable(ctx, db);
                dumpMetaTable(db);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        return inserted;
    }

    /**
     * Upserts each valid scan result and returns the newest result timestamp in wall-clock µs, or
     * 0 when the list is null or has no valid entry. Afterwards it runs the same maintenance as
     * insert.
     */
    long update(Context ctx, Policy policy, List<ScanResult> scanList) {
        if(scanList == null) {
            return 0;
        }

        long scanListTimestamp = 0;

        synchronized (mScanTableSync) {
            long now = System.currentTimeMillis();

            SQLiteDatabase db = null;
            try {
                db = mDatabase.getWritableDatabase();

                // The cutoff is built in milliseconds and then scaled to microseconds to match
                // stored timestamps.
                HashMap<String, Long> activeEntries = blacklistedActives(db, (now - SCAN_ENTRY_MAX_AGE) * 1000);

                db.beginTransaction();
                // Becomes true once any row is written, and the batch commits only then. If an
                // exception stops the loop, rows already written still commit when success is set.
                boolean success = false;
                try {
                    for (ScanResult sr : scanList) {
                        if(!validScanResult(sr)) {
                            continue;
                        }

                        SSID scanResultSSID = SSID.fromSsidString(sr.SSID);
                        ContentValues updatedValues = new ContentValues(5);
                        updatedValues.put(ColumnCapabilities, sr.capabilities);

                        // Turns the since-boot µs timestamp into wall-clock µs using this
                        // instance's boot time.
                        long timestamp = sr.timestamp + mBootTime;
                        scanListTimestamp = Math.max(timestamp, scanListTimestamp);

                        updatedValues.put(ColumnTimestamp, timestamp);
                        updatedValues.put(ColumnRssi, sr.level);

                        String ssid = scanResultSSID.getHexSsid();
                        // BSSIDs are stored without colons, for example "aa:bb:cc:dd:ee:ff"
                        // becomes "aabbccddeeff"; lookups elsewhere must pass that form.
                        String bssid = sr.BSSID.replace(":", "");

                        // Same SSID-wide inheritance as in insert, so a newly seen AP of a
                        // blacklisted SSID is blacklisted too.
                        if (activeEntries.containsKey(ssid)) {
                            updatedValues.put(ColumnBlacklisted, activeEntries.get(ssid));
                            Log.d(TAG, "update - Inheriting blacklisted status for "
                                    + scanResultSSID.toString() + "/" + bssid);
                        }

                        String whereClause = String.format(Locale.US,
                                "%s=? AND %s=?", ColumnSsid, ColumnBssid);
                        String[] whereArgs = new String[]{ssid, bssid};

                        // Tries an update first; zero matched rows means the AP is new, so key
                        // columns and first-seen are added and the row is inserted.
                        if (db.update(ScanListTable, updatedValues, whereClause, whereArgs) == 0) {
                            Log.d(TAG,
                                    String.format(Locale.US,
                                            "update - Adding new row for %s (time: %d)",
                                            scanResultSSID.toString(), timestamp));

                            updatedValues.put(ColumnSsid, ssid);
                            updatedValues.put(ColumnBssid, bssid);
                            updatedValues.put(ColumnFirstSeen, timestamp);

                            if (db.insert(ScanListTable, null, updatedValues) == -1) {
                                Log.e(TAG, "update - Error inserting row into scan list table");
                            } else {
                                success = true;
                            }
                        } else {
                            // An existing row keeps its first-seen time unless clear zeroed it, in
                            // which case this sighting's timestamp is recorded.
                            updateFirstSeen(db, scanResultSSID, bssid, timestamp);
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "update - Exception processing scan update: ", e);
                } finally {
                    if (success) {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                }

                clearOld(db);
                clearExpiredBlacklisting(db);
                updateManagedFlags(ctx, policy, db, false);
                dumpScanTable(ctx, db);
                dumpMetaTable(db);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        return scanListTimestamp;
    }

    /**
     * Forces a re-evaluation of every row, whatever its updated time, and returns the inner
     * result. It does not take mScanTableSync.
     */
    boolean updateManagedFlags(Context ctx, Policy policy) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        boolean success = false;
        if (db != null) {
            try {
                success = updateManagedFlags(ctx, policy, db, true);
            } finally {
                db.close();
            }
            return success;
        }

        return success;
    }

    /**
     * Recomputes the managed state of the selected rows in one transaction and stamps each with
     * the current time. It returns true when at least one row changed or when no row was selected,
     * and false when rows existed but none could be updated or an error occurred.
     */
    private boolean updateManagedFlags(Context ctx, Policy policy, SQLiteDatabase db, boolean forceUpdate) {
        String[] columns = {
            ColumnSsid,
            ColumnBssid,
            ColumnCapabilities,
            ColumnManaged
        };

        String where = null;
        long now = System.currentTimeMillis();   // milliseconds!! not micoseconds

        /*
         * Unless forced, only update entries whose managed flag was last
         * updated more than MANAGED_MAX_AGE milliseconds ago
         */
        long updatedCutoff = now - MANAGED_MAX_AGE;
        // Without forceUpdate, only rows last evaluated more than MANAGED_MAX_AGE ago are read;
        // with it, where stays null and every row is read.
        if (!forceUpdate) {
            where = String.format(Locale.US, "%s < %d",
                    ColumnUpdated, updatedCutoff);
        }
        boolean success = false;

        Cursor cursor = null;
        try {

            cursor = db
                    .query(ScanListTable, columns, where, null, null, null, null);

            // No matching rows counts as success, since nothing needed updating.
            if (cursor != null && cursor.moveToFirst()) {
                db.beginTransaction();
                try {
                    // Both sets are built once per pass, so policy and configured-network changes
                    // are seen at the next pass.
                    HashSet<String> preferredSsids = preferredSsids(ctx, policy);
                    HashSet<String> privateNets = privateNetworks(ctx);
                    do {
                        String ssid = cursor.getString(0);
                        String bssid = cursor.getString(1);
                        String capabilities = cursor.getString(2);
                        int managed = cursor.getInt(3);

                        boolean secure = CoreUtils
                                .hasSecureCapability(capabilities);
                        SSID ssidObj = new SSID(ssid, bssid, secure);
                        int knownState = SpecialNetworks.find(ssidObj);

                        ContentValues updatedValues = new ContentValues(2);
                        // The key joins the stored hex SSID with PERSONAL or NONE, so it can match
                        // only keys of those two types.
                        String ssidType = String.format(Locale.US, "%s:%d",
                                ssid, secure ? PERSONAL : NONE);
                        // Order of precedence: the preferred list wins, then SpecialNetworks
                        // BAD_NETWORK gives EXCLUDED and GOOD_NETWORK gives ACTIVE. Rows already
                        // ACTIVE or EXCLUDED then keep their state. Any other row becomes PRIVATE
                        // if it is configured or already PRIVATE, and UNKNOWN otherwise, so a
                        // PREFERRED row dropped from the policy list ends up PRIVATE or UNKNOWN.
                        if (preferredSsids.contains(ssidType)) {
                            updatedValues.put(ColumnManaged, PREFERRED);
                        } else if (knownState == SpecialNetworks.BAD_NETWORK) {
                            updatedValues.put(ColumnManaged, EXCLUDED);
                        } else if (knownState == SpecialNetworks.GOOD_NETWORK) {
                            updatedValues.put(ColumnManaged, ACTIVE);
                        } else if ((managed != ACTIVE)
                                && (managed != EXCLUDED)) {
                            if (privateNets.contains(ssidType) || (managed == PRIVATE)) {
                                updatedValues.put(ColumnManaged, PRIVATE);
                            } else {
                                updatedValues.put(ColumnManaged, UNKNOWN);
                            }
                        }
                        // The updated time is always written, even when the state is kept, so
                        // non-forced passes skip the row for MANAGED_MAX_AGE.
                        updatedValues.put(ColumnUpdated, now);

                        String whereClause = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
                        String[] whereArgs = new String[]{cursor.getString(0), cursor.getString(1)};

                        if (db.update(ScanListTable, updatedValues, whereClause, whereArgs) == 0) {
                            Log.w(TAG,"Failed to update managed flag for " + ssidObj.toString() + "/" + cursor.getString(1));
                        } else {
                            success = true;
                        }
                    } while (cursor.moveToNext());

                    // The transaction commits only if at least one row was updated.
                    if (success) {
                        db.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateManagedFlag - error", e);
                } finally {
                    db.endTransaction();
                }
            } else {
                success = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Opens its own connection for a one-off sweep, outside the table lock.
     */
    boolean clearExpiredBlacklisting() {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        try {
            return clearExpiredBlacklisting(db);
        } finally {
            db.close();
        }
    }

    /**
     * Clears only positive expiries at or before now, in milliseconds, so permanent blacklisting
     * (-1) stays. For example, an expiry of 1,000 with a clock of 2,000 is reset to 0.
     */
    private boolean clearExpiredBlacklisting(SQLiteDatabase db) {
        long now = System.currentTimeMillis();
        String where = String.format(Locale.US, "%s <= %d AND %s > 0", ColumnBlacklisted, now, ColumnBlacklisted);

        ContentValues values = new ContentValues(2);
        values.put(ColumnBlacklisted, 0);
        int count = db.update(ScanListTable, values, where, null);

        if (count < 0) {
            return false;
        } else {
            if (count > 0) {
                Log.d(TAG, "clearExpiredBlacklisting - Removed blacklisting from " + count + " entries");
            }
        }

        return true;
    }

    /**
     * Logs every scan row newest first, with readable blacklist status and the inserted marker. It
     * writes nothing.
     */
    private void dumpScanTable(Context ctx, SQLiteDatabase db) {
        Log.d(TAG, "dumpScanTable");
        Cursor cursor = null;
        String[] columns = {ColumnSsid, ColumnBssid, ColumnRssi,
                            ColumnCapabilities, ColumnManaged, ColumnTimestamp,
                            ColumnBlacklisted, ColumnCounter, ColumnFirstSeen};

        SSID inserted = insertedSsid(ctx);

        long now = System.currentTimeMillis();
        // The same microsecond cutoff getScanList uses, so the marker splits rows the readers
        // treat as current from those they ignore.
        long cutoff = (now - SCAN_ENTRY_MAX_AGE) * 1000;

        boolean dumpedInactiveMarker = false;
        try {
            cursor = db.query(ScanListTable, columns, null, null, null, null, ColumnTimestamp + " DESC",
                              null);
            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "ScanList Table:\n"
                      + "entry, timestamp, bssid, ssid as a string, managed,"
                      + "rssi, capabilities, blacklist expires, counter, "
                      + "inserted, firstseen");
                int entry = 0;
                do {
                    try {
                        SSID ssid = new SSID(cursor.getString(0));
                        ssid.setSecurity(CoreUtils.hasSecureCapability(cursor
                                .getString(3)));
                        String bssid = cursor.getString(1);
                        int rssi = cursor.getInt(2);
                        String capabilities = cursor.getString(3);
                        int managed = cursor.getInt(4);
                        long timestamp = cursor.getLong(5);
                        // Rows are ordered by timestamp descending, so the first row older than
                        // the cutoff marks where all following rows are inactive, and the marker
                        // is printed once.
                        if (!dumpedInactiveMarker && timestamp < cutoff) {
                            dumpedInactiveMarker = true;
                            Log.d(TAG, "<<<<<< INACTIVE BELOW >>>>>>");
                        }

                        long blacklistedUntil = cursor.getLong(6);
                        int counter = cursor.getInt(7);
                        long firstseen = cursor.getLong(8);
                        String strUntil;
                        // Positive values are expiry times in ms, -1 means permanent, and 0 means
                        // not blacklisted.
                        if (blacklistedUntil > 0) {
                            strUntil = "blacklisted until "
                                    + new Date(blacklistedUntil).toString();
                        } else if (blacklistedUntil == -1) {
                            strUntil = "permanently blacklisted";
                        } else {
                            strUntil = "not blacklisted";
                        }

                        String insertedStr = "-";
                        if (inserted != null && inserted.equals(ssid)) {
                            insertedStr = "inserted";
                        }

                        ScanEntry se = new ScanEntry(ssid, bssid, capabilities, rssi, now, managed);
                        se.setBlacklistedUntil(blacklistedUntil, now)
                                .setFirstSeen(firstseen);

                        Log.d(TAG,
                                String.format(Locale.US, "%d,%d,%s,%s,%d,%d,%s,%s,%d,%s,%d",
                                              entry, timestamp, bssid, ssid.toString(), managed,
                                              rssi, capabilities, strUntil, counter, insertedStr,
                                              firstseen));
                        entry++;
                    } catch (Exception e) {
                        Log.d(TAG, String.format(Locale.US, "%d,<ERROR>", entry));
                        entry++;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Logs the metadata rows. The getter indexes below follow the order of the columns array, so
     * changing that array means changing the indexes too.
     */
    private void dumpMetaTable(SQLiteDatabase db) {
        String[] columns = {ColumnSsid,
                            ColumnBssid,
                            ColumnConnections,
                            ColumnRejections,
                            ColumnDisconnects,
                            ColumnShade,
                            ColumnShadeUpdated,
                            ColumnEstimatedScore,
                            ColumnCongestionScore,
                            ColumnBandwidth,
                            ColumnBandwidthScore,
                            ColumnScore,
                            ColumnScoreTimestamp,
                            ColumnLastDisconnect,
                            ColumnLteScore,
                            ColumnDataRateRx,
                            ColumnDataRateTx};

        Cursor cursor = null;
        try {
            cursor = db.query(MetaDataTable, columns, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "MetaData Table:");
                int entry = 0;
                do {
                    try {
                        String ssid = CoreUtils.unhexString(cursor.getString(0));
                        String bssid = cursor.getString(1);
                        // The stored bandwidth, and the rx and tx values below, are divided by
                        // 1024 for display.
                        double bandwidth = cursor.getDouble(9) / 1024.0;
                        int disconnects = cursor.getInt(4);
                        long lastDisconnected = cursor.getLong(13);
                        String lastDisconnectedStr;
                        if (lastDisconnected == 0) {
                            lastDisconnectedStr = "never";
                        } else {
                            lastDisconnectedStr = new Date(lastDisconnected).toString();
                        }

                        double estimatedScore = cursor.getDouble(7);
                        double congestion = cursor.getDouble(8);
                        double bwScore = cursor.getDouble(10);
                        double score = cursor.getDouble(11);
                        String scoreTimeStr = new Date(cursor.getLong(12)).toString();

                        double lteScore = cursor.getDouble(14);
                        double rx_target = cursor.getDouble(15) / 1024.0;
                        double tx_target = cursor.getDouble(16) / 1024.0;
                        Log.d(TAG, String.format(
                                Locale.US,
                                "%d,%s,%s,%d,%s,%.3f,%.3f,%.1f,%.3f,%.3f,%s,%.3f,%.1f,%.1f",
                                entry, bssid, ssid, disconnects, lastDisconnectedStr, estimatedScore, congestion,
                                bandwidth, bwScore, score, scoreTimeStr, lteScore, rx_target, tx_target));

                        entry++;
                    } catch (Exception e) {
                        Log.e(TAG, String.format(Locale.US, "%d,<ERROR>", entry));
                        entry++;
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /*
     * SQL code to find all blacklisted active entries
     * SELECT SSID, MAX(blacklisted) FROM ScanListTable WHERE timestamp > (now - SCAN_ENTRY_MAX_AGE) AND blacklisted != 0 GROUP BY ssid
     */
    private HashMap<String, Long> blacklistedActives(SQLiteDatabase db, long when) {
        // MAX picks the largest blacklisted value per SSID among fresh rows, so a positive expiry
        // beats -1. For example, values -1 and 5,000 on one SSID give 5,000, which a new AP then
        // inherits instead of permanent blacklisting.
        String sql = String.format(Locale.US, "SELECT %s, MAX(%s) FROM %s WHERE %s>%d AND %s!=%d GROUP BY %s", ColumnSsid, ColumnBlacklisted, ScanListTable, ColumnTimestamp, when, ColumnBlacklisted, 0, ColumnSsid);
        HashMap<String, Long> entries = new HashMap<>();

        Cursor mc = null;
        try {
            mc = db.rawQuery(sql, null);

            if((mc != null) && mc.moveToFirst()) {
                do {
                    // Keys are the stored hex SSIDs, matching the getHexSsid values insert and
                    // update look up.
                    entries.put(mc.getString(0), mc.getLong(1));
                    Log.d(TAG, "blacklistedActives - Adding " + CoreUtils.unhexString(mc.getString(0)));
                } while(mc.moveToNext());
            }
        } finally {
            if (mc != null) {
                mc.close();
            }
        }

        return entries;
    }

    /**
     *  Calls the overloaded function with youngest parameter set to 0
     * @param ctx Used to look up the inserted SSID
     * 
     * @return List of active scan entries
     */
    List<ScanEntry> getActive(Context ctx) {
        // A youngest age of 0 keeps every row that passes the age, floor and blacklist filters.
        return getActive(ctx, 0);
    }

    /**
     * @param ctx Used to look up the inserted SSID
     * @return List of active scan entries
     */
    List<ScanEntry> getActive(Context ctx, long youngestUs) {

        // getScanList treats youngestUs as milliseconds and multiplies it by 1000, so callers pass
        // milliseconds despite the name.
        return getScanList(ctx, youngestUs, SCAN_ENTRY_MAX_AGE);
    }

    /**
     * Same query without logging each returned entry.
     */
    List<ScanEntry> getScanList(Context ctx, long youngestUs, long maxage) {
        return getScanList(ctx, youngestUs, maxage, false);
    }

    /**
     * Generate a scan list from active entries
     *
     * @param ctx Used to look up the inserted SSID
     * @param youngestUs Age to use for the younger filter
     * @param maxage Age to use for the older filter
     * @param dump Whether or not to dump the scanlist that is returned
     * @return List of scan entries matching criteria
     */
    private List<ScanEntry> getScanList(Context ctx, long youngestUs, long maxage, boolean dump) {
        // Returns null rather than an empty list when no row matches, so callers must check for
        // null. Rows pass only if seen within maxage ms, above the RSSI floor and with blacklisted
        // 0.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<ScanEntry> scanList = null;

        synchronized (mScanTableSync) {
            String[] columns = {ColumnSsid, ColumnBssid, ColumnRssi,
                                ColumnCapabilities, ColumnManaged, ColumnPortal,
                                ColumnTimestamp, ColumnFirstSeen};

            // maxage is in milliseconds and is scaled to microseconds to compare with stored
            // timestamps.
            long cutoffUs = (System.currentTimeMillis() - maxage) * 1000;
            // Scales the millisecond argument to microseconds for the comparison below.
            youngestUs *= 1000;

            /*
             * ScanResult timestamp values are in microseconds
             */
            String where = String.format(Locale.US, "%s>%d AND %s>%d AND %s=%d",
                                         ColumnTimestamp, cutoffUs,
                                         ColumnRssi, RSSI_FLOOR,
                                         ColumnBlacklisted, 0);

            Log.d(TAG, "getActive - oldest ts = " + cutoffUs +
                    " us, youngest age = " + youngestUs +
                    " us, where: " + where);

            // Read before the query so that each entry can be flagged as the inserted SSID or not.
            SSID ssidToExclude = insertedSsid(ctx);
            Log.d(TAG, "getActive - Inserted SSID: "
                  + (ssidToExclude != null ? ssidToExclude.toString() : "null"));

            try {
                db = mDatabase.getReadableDatabase();

                cursor = db.query(ScanListTable, columns, where, null, null, null, null, null);
                if((cursor != null) && cursor.moveToFirst()) {
                    int rc = cursor.getCount();
                    Log.d(TAG, "getActive - found " + rc + " APs");

                    // Sized to the row count, though rows skipped for being too young or failing
                    // to parse leave it shorter.
                    scanList = new ArrayList<>(rc);
                    int skipped = 0;
                    int debugID = 0;
                    do {
                        try {
                            SSID ssid;
                            String bssid;
                            String capabilities;
                            int rssi;
                            int managed;
                            int portal;
                            long timestamp;
                            long firstSeen;

                            // The difference between the last and first sighting is how long the
                            // AP has been seen. For example, a first sighting at 10,000,000 µs and
                            // a last at 40,000,000 µs give 30 s, so with a youngest age of 60,000
                            // ms (60,000,000 µs) the row is skipped. A zeroed first_seen makes the
                            // difference large, so such rows pass.
                            firstSeen = cursor.getLong(7);
                            timestamp = cursor.getLong(6);

                            /* Don't consider results younger than "youngest" ago */
                            if(timestamp - firstSeen < youngestUs) {
                                skipped++;
                                continue;
                            }

                            bssid = cursor.getString(1);
                            ssid = new SSID(cursor.getString(0), bssid);
                            capabilities = cursor.getString(3);
                            ssid.setSecurity(CoreUtils.hasSecureCapability(capabilities));
                            rssi = cursor.getInt(2);
                            managed = cursor.getInt(4);

                            // A negative portal value means unknown; otherwise only 1 marks a portal
                            portal = cursor.getInt(5);

                            ScanEntry se;
                            se = new ScanEntry(ssid, bssid, capabilities, rssi, timestamp, managed);

                            if(portal >= 0) {
                                se.setPortal(portal == 1);
                            }

                            // setInserted is called only when an inserted SSID is known; otherwise
                            // the entry keeps its default flag.
                            if (ssidToExclude != null) {
                                se.setInserted(ssid.equals(ssidToExclude));
                            }

                            scanList.add(se);

                            if(dump) {
                                Log.d(TAG, String.format(Locale.US, "%d,%s", debugID++, se.toString()));
                            }
                        } catch(Exception e) {
                            Log.e(TAG, "getActive - Exception processing scan entry", e);
                        }
                    } while (cursor.moveToNext());

                    if (skipped > 0) {
                        Log.d(TAG, "getActive - Rejected " + skipped + " APs for being too young");
                    }
                } else {
                    Log.d(TAG, "getActive - no APs found");
                }
            } finally {
                if(cursor != null) { cursor.close(); }
                if(db!= null) { db.close(); }
            }
        }

        return scanList;
    }

    /**
     * A BSSID is required; without one this logs a warning and returns null instead of querying.
     */
    ScanEntry entry(Context ctx, SSID ssid) {
        String bssid = ssid.getBssid();
        if(bssid != null) {
            return entry(ctx, ssid, bssid);
        } else {
            Log.w(TAG, "entry - attempt to get scan entry with no BSSID");
            return null;
        }
    }

    /**
     * Returns null when the row is missing, on a locked database (logged as a warning) or on
     * another SQLite error. The connection is closed in every case.
     */
    ScanEntry entry(Context ctx, SSID ssid, String bssid) {
        ScanEntry se = null;
        SQLiteDatabase db = null;

        try {
            db = mDatabase.getReadableDatabase();
            se = entry(ctx, db, ssid, bssid);
        } catch (SQLiteException e) {
            if(e.getMessage().contentEquals("database is locked")) {
                Log.w(TAG, "entry - DATABASE LOCKED");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return se;
    }

    /**
     * Reads one row for the SSID and BSSID pair and builds its ScanEntry with portal, inserted and
     * blacklist state. Every failure except ThreadDeath becomes a null result, and ThreadDeath is
     * rethrown.
     */
    private ScanEntry entry(Context ctx, SQLiteDatabase db, SSID ssid, String bssid) throws ThreadDeath {
        ScanEntry se = null;
        Cursor cursor = null;
        String[] columns = {ColumnRssi,
            ColumnCapabilities,
            ColumnManaged,
            ColumnPortal,
            ColumnTimestamp,
            ColumnBlacklisted};

        String where = String.format(Locale.US, "%s=? AND %s=?",
                                     ColumnSsid, ColumnBssid);
        String[] whereArgs = new String[]{ssid.getHexSsid(), bssid};

        Log.d(TAG, "entry - " + ssid.toString() + ", " + bssid);

        SSID inserted = insertedSsid(ctx);
        try {
            cursor = db.query(ScanListTable, columns, where, whereArgs, null, null, null, null);
            if((cursor != null) && cursor.moveToFirst()) {
                try {
                    // Sets the security of the caller's SSID object from the stored capabilities,
                    // so callers see it changed.
                    ssid.setSecurity(CoreUtils.hasSecureCapability(cursor.getString(1)));
                    se = new ScanEntry(ssid, bssid, cursor.getString(1), cursor.getInt(0),
                            cursor.getLong(4), cursor.getInt(2));

                    // A negative portal value means unknown; otherwise only 1 marks a portal
                    int portal = cursor.getInt(3);
                    if (portal >= 0) {
                        se.setPortal(portal == 1);
                    }
                    if (inserted != null) {
                        se.setInserted(ssid.equals(inserted));
                    }

                    long now = System.currentTimeMillis();
                    se.setBlacklistedUntil(cursor.getLong(5), now);
                } catch (Exception e) {
                    Log.e(TAG, "entry - error", e);
                    se = null;
                }
            }
        } catch (SQLiteException e) {
            if(e.getMessage().contentEquals("database is locked")) {
                Log.w(TAG, "entry - DATABASE LOCKED");
            }
            se = null;
        } catch (Throwable t) {
            Log.e(TAG, "entry - error", t);
            // ThreadDeath is rethrown so that thread termination is not swallowed with ordinary
            // errors.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            se = null;
        } finally {
            if(cursor != null) { cursor.close(); }
        }

        if(se == null) {
            Log.w(TAG, "entry - Didn't find " + ssid.toString() + ", " + bssid);
        }

        return se;
    }

    private class DatabaseErrorException extends Exception {
        public DatabaseErrorException() {
        }
    }

    /**
     * Reports whether a fresh row exists for the SSID, and for its BSSID too when it has one. On a
     * match it sets the caller's SSID security from the first row's capabilities.
     */
    boolean isInScanList(SSID ssid) {
        boolean isInScanList = false;
        Cursor cursor = null;

        String[] columns = {ColumnSsid, ColumnCapabilities};
        String where;
        String[] whereArgs;

        // Only rows newer than SCAN_ENTRY_MAX_AGE count, compared in microseconds.
        long cutoff = (System.currentTimeMillis() - SCAN_ENTRY_MAX_AGE) * 1000;

        String bssid = ssid.getBssid();
        if(bssid == null) {
            where = String.format(Locale.US, "%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, cutoff);
            whereArgs = new String[]{ssid.getHexSsid()};

            Log.d(TAG, "isInScanList - " + ssid.toString());
        } else {
            where = String.format(Locale.US, "%s=? AND %s=? AND %s>%d", ColumnSsid, ColumnBssid, ColumnTimestamp, cutoff);
            whereArgs = new String[]{ssid.getHexSsid(), bssid};

            Log.d(TAG, "isInScanList - " + ssid.toString() + "/" + bssid);
        }

        SQLiteDatabase db = null;
        try {
            db = mDatabase.getReadableDatabase();
            cursor = db.query(ScanListTable, columns, where, whereArgs, null, null, null, null);
            if(cursor != null) {
                isInScanList = cursor.getCount() > 0;
                if(isInScanList) {
                    if(cursor.moveToFirst()) {
                        try {
                            ssid.setSecurity(CoreUtils.hasSecureCapability(cursor.getString(1)));
                        } catch(Exception e) {
                            Log.e(TAG, "isInScanList - error", e);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return isInScanList;
    }

    /**
     * Writes a managed state to one AP, then extends it to related APs of the same SSID and
     * capabilities. Values outside the five states are logged and rejected with false. The caller
     * provides the open database, and the whole change is one transaction.
     */
    private boolean setManaged(Context ctx, SQLiteDatabase db, SSID ssid, String bssid, int managed) {
        boolean success = false;
        String where;
        String[] whereArgs;

        switch(managed) {
        case ACTIVE:
        case PREFERRED:
        case PRIVATE:
        case EXCLUDED:
        case UNKNOWN:
            Log.d(TAG, "setManaged - setting " + ssid.fullString() + " to " + managed);

            /*
             * When changing the state of an entry, propagate the managed
             * status of that entry to other APs with the same SSID and
             * capabilities, so that all of them are covered when changing
             * status
             */
            db.beginTransaction();
            try {
                where = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
                whereArgs = new String[]{ssid.getHexSsid(), bssid};

                ContentValues updatedValues = new ContentValues(2);
                updatedValues.put(ColumnManaged, managed);

                /* Reset the last update time */
                long now = System.currentTimeMillis();
                updatedValues.put(ColumnUpdated, now);

                // If the target row is missing, nothing is written and the transaction rolls back.
                if(db.update(ScanListTable, updatedValues, where, whereArgs) == 0) {
                    Log.e(TAG, "setManaged - can't find entry for " + ssid.fullString());
                } else {
                    // The row is read back to get its capabilities, which select the related APs
                    // for the update below.
                    ScanEntry se = entry(ctx, db, ssid, bssid);

                    success = true;
                    // ACTIVE and PREFERRED extend only to same-SSID, same-capability rows still
                    // UNKNOWN. EXCLUDED and PRIVATE extend to all such rows seen recently,
                    // whatever their state. UNKNOWN is not extended.
                    switch(managed) {
                    case ACTIVE:
                    case PREFERRED:
                        /*
                         * Only propagate to entries whose managed state is
                         * still unknown
                         */
                        where = String.format(Locale.US, "%s=? AND %s=? AND %s=%d", ColumnSsid, ColumnCapabilities, ColumnManaged, UNKNOWN);
                        whereArgs = new String[]{ssid.getHexSsid(), se.capabilities};
                        // Clearing success here signals that the extending update below must run;
                        // it is set back to true afterwards.
                        success = false;
                        break;
                    case EXCLUDED:
                    case PRIVATE:
                        /*
                         * Once the managed state becomes excluded or private,
                         * we don't want the AP to get unexcluded or
                         * unprivated without explicit user intervention
                         */
                        long cutoff = (System.currentTimeMillis() - SCAN_ENTRY_MAX_AGE) * 1000;
                        where = String.format(Locale.US, "%s=? AND %s=? AND %s>%d", ColumnSsid, ColumnCapabilities, ColumnTimestamp, cutoff);
                        whereArgs = new String[]{ssid.getHexSsid(), se.capabilities};
                        success = false;
                        break;
                    case UNKNOWN:
                    default:
                        break;
                    }
                    if(!success) {
                        // The number of rows changed is not checked; zero related rows still
                        // counts as success.
                        db.update(ScanListTable, updatedValues, where, whereArgs);
                        success = true;
                    }

                    if(success) {
                        db.setTransactionSuccessful();
                    }
                }
            } finally {
                db.endTransaction();
            }
            break;
        default:
            Log.e(TAG, String.format(Locale.US, "setManaged - %s, %s, %d: invalid state", ssid.getHexSsid(), bssid, managed));
            break;
        }
        return success;
    }

    /**
     * Marks the SSID's own BSSID row ACTIVE under the table lock, extending it to related UNKNOWN
     * rows. Any exception is logged and returns false.
     */
    boolean setManaged(Context ctx, SSID ssid) {
        boolean retval = false;

        Log.d(TAG, "setManaged - " + ssid.fullString());

        synchronized(mScanTableSync) {
            SQLiteDatabase db = mDatabase.getWritableDatabase();
            if(db != null) {
                try {
                    retval = setManaged(ctx, db, ssid, ssid.getBssid(), ACTIVE);
                } catch(Exception e) {
                    Log.e(TAG, "setManaged - error: " + e.toString());
                } finally {
                    db.close();
                }
            } else {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * Stores a connection time in epoch milliseconds. A nonzero value keeps the row from clear's
     * age-based deletion. Returns false and rolls back when no row matches.
     */
    boolean setLastConnect(SSID ssid, String bssid, long lastConnect) {
        boolean success = false;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            String where = String.format(Locale.US, "%s=? AND %s=?",
                                         ColumnSsid, ColumnBssid);
            String[] whereArgs = new String[]{ssid.getHexSsid(), bssid};

            ContentValues updateValues = new ContentValues(1);
            updateValues.put(ColumnLastConnect, lastConnect);
            success = true;

            if(db.update(ScanListTable, updateValues, where, whereArgs) == 0) {
                Log.w(TAG, "setLastConnect - attempt to set last connected on non-existent entry: " + ssid.toString() + "/" + bssid);
                success = false;
            } else {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    boolean setLastConnect(SSID ssid, String bssid) {
        // Uses the current wall-clock time in milliseconds.
        return setLastConnect(ssid, bssid, System.currentTimeMillis());
    }

    boolean setLastConnect(SSID ssid) {
        // Uses the SSID object's own BSSID.
        return setLastConnect(ssid, ssid.getBssid());
    }

    /**
     * Stores 1 for a portal or 0 for none. Readers treat negative values as unknown, which this
     * method is never given. Returns false when no row matches.
     */
    private boolean setPortal(SSID ssid, String bssid, int portal_) {
        boolean success = false;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            String where = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
            String[] whereArgs = new String[]{ssid.getHexSsid(), bssid};

            ContentValues updateValues = new ContentValues(1);
            updateValues.put(ColumnPortal, portal_);
            success = true;

            if(db.update(ScanListTable, updateValues, where, whereArgs) == 0) {
                Log.w(TAG, "setPortal - attempt to set portal flag on non-existent entry: " + ssid.toString() + "/" + bssid);
                success = false;
            } else {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    boolean setPortal(SSID ssid, String bssid) {
        Log.d(TAG, String.format(Locale.US, "setPortal - Marking %s/%s as a portal", ssid.toString(), bssid));
        return setPortal(ssid, bssid, 1);
    }

    boolean clearPortal(SSID ssid, String bssid) {
        Log.d(TAG, String.format(Locale.US, "setPortal - Clearing portal flag on %s/%s", ssid.toString(), bssid));
        return setPortal(ssid, bssid, 0);
    }

    /**
     * Writes an expiry and counter to the rows of the SSID. With no BSSID it updates every fresh
     * row of the SSID; with one it also updates the named row even if that row is stale. Commits
     * only when at least one row changed.
     */
    private boolean setBlacklisted(SSID ssid, String bssid, long until, int count) {
        boolean success = false;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();

        // The blacklist state is stored on each AP within the SSID, so all
        // active APs with the SSID are updated.
        try {
            ContentValues updateValues = new ContentValues(2);
            updateValues.put(ColumnBlacklisted, until);
            updateValues.put(ColumnCounter, count);

            // Fresh rows are those seen within SCAN_ENTRY_MAX_AGE, compared in microseconds.
            long cutoff = (System.currentTimeMillis() - SCAN_ENTRY_MAX_AGE) * 1000;

            String hexString = ssid.getHexSsid();
            String where;
            String[] whereArgs;
            if(bssid == null || bssid.isEmpty()) {
                where = String.format(Locale.US, "%s=? AND %s>%d", ColumnSsid,
                                      ColumnTimestamp, cutoff);
                whereArgs = new String[]{hexString};
            } else {
                where = String.format(Locale.US,"(%s=? AND %s>%d) OR (%s=? AND %s=?)",
                                      ColumnSsid, ColumnTimestamp, cutoff,
                                      ColumnSsid, ColumnBssid);
                whereArgs = new String[]{hexString, hexString, bssid};
            }

            int cnt = db.update(ScanListTable, updateValues, where, whereArgs);
            if(cnt == 0) {
                Log.w(TAG, "setBlacklisted - attempt to set blacklist expiry to " + until + " on non-existent entry: " + ssid.toString() + "/" + bssid);
            } else {
                Log.d(TAG, "setBlacklisted - updated blacklisting " + cnt + " APs with SSID " + ssid.toString());
                success = true;
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * Returns 0 when the row is missing, so a first blacklisting starts the backoff at count 0.
     */
    private int getBlacklistCounter(SSID ssid, String bssid) {
        int count = 0;
        Cursor cursor = null;

        String[] columns = {ColumnCounter};
        String where = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
        String[] whereArgs = new String[]{ssid.getHexSsid(), bssid};

        SQLiteDatabase db = null;
        try {
            db = mDatabase.getReadableDatabase();
            cursor = db.query(ScanListTable, columns, where, whereArgs, null, null, null, null);
            if((cursor != null) && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return count;
    }

    /**
     * Gets the blacklist duration
     * 
     * @param ctx
     * @param count number of previous blacklistings
     * @param managed whether WiFi-only mode is active
     * @return duration in milliseconds
     */
    private long getBlacklistDuration(Context ctx, int count, boolean managed, Policy policy) {
        int initial;
        int multiplier;
        int max;

        if(managed) {
            initial = policy.getValueInteger(ctx, "retry-wifi-initial", DEFAULT_RETRY_WIFI_INITIAL);
            multiplier = policy.getValueInteger(ctx, "retry-wifi-multiplier", DEFAULT_RETRY_WIFI_MULTIPLIER);
            max = policy.getValueInteger(ctx, "retry-wifi-maximum", DEFAULT_RETRY_WIFI_MAXIMUM);
        } else {
            initial = policy.getValueInteger(ctx, "retry-offload-initial", DEFAULT_RETRY_OFFLOAD_INITIAL);
            multiplier = policy.getValueInteger(ctx, "retry-offload-multiplier", DEFAULT_RETRY_OFFLOAD_MULTIPLIER);
            max = policy.getValueInteger(ctx, "retry-offload-maximum", DEFAULT_RETRY_OFFLOAD_MAXIMUM);
        }

        Log.d(TAG, String.format(Locale.US, "getBlacklistDuration - Count = " + count + "initial=%d; multiplier=%d; max=%d", initial, multiplier, max));

        // For example, WiFi-only defaults with count 2 give 2 * 4^2 = 32 minutes, which the cap
        // reduces to 30, returned as 1,800,000 ms.
        long minutes = (long) (initial * Math.pow(multiplier, count));
        minutes = minutes > max ? max : minutes;

        Log.d(TAG, "getBlacklistDuration = " + minutes + " minutes");
        return minutes * ONE_MINUTE;
    }

    /**
     * A fixed duration whatever the count; the default of 1440 minutes gives 86,400,000 ms.
     */
    private long getBlacklistDurationUnknown(Context ctx, int count, Policy policy) {
        return policy.getValueInteger(ctx, "retry-unknown-ap", DEFAULT_RETRY_UNKNOWN_AP) *
                (60 * 1000L);
    }

    /**
     * With no BSSID, every fresh AP of the SSID is blacklisted.
     */
    boolean setBlacklisted(Context ctx, SSID ssid, Policy policy, boolean isAuthError) {
        return setBlacklisted(ctx, ssid, null, policy, isAuthError);
    }

    /**
     * Reads the stored counter, picks the auth-error duration or the exponential backoff, sets the
     * expiry to now plus that duration in ms, and stores counter + 1. Any exception makes it
     * return false.
     */
    boolean setBlacklisted(Context ctx, SSID ssid, String bssid, Policy policy, boolean isAuthError) {
        boolean success;

        try {
            Log.d(TAG, String.format(Locale.US, "setBlacklisted - Marking %s/%s as blacklisted", ssid.toString(), bssid));

            int count = getBlacklistCounter(ssid, bssid);
            // WiFi-only mode selects the retry-wifi backoff parameters; otherwise the
            // retry-offload ones apply.
            boolean managedNetwork = Util.isWifiOnlyMode(ctx);
            long until = System.currentTimeMillis()
                    + (isAuthError ? getBlacklistDurationUnknown(ctx, count, policy) : getBlacklistDuration(ctx, count, managedNetwork, policy));

            Log.d(TAG, "setBlacklisted - Black listing from function: " +
                    "setBlacklisted(SSID ssid, String bssid) for " + ssid.toString());

            success = setBlacklisted(ssid, bssid, until, count + 1);
        } catch(Exception e) {
            Log.e(TAG, "setBlacklisted - error: " + e.toString());
            success = false;
        }

        return success;
    }

    boolean setBlacklistedPermanently(SSID ssid) {
        Log.d(TAG, String.format(Locale.US, "setBlacklistedPermanently - Marking %s as permanently blacklisted",
                ssid.toString()));

        // An expiry of -1 marks permanent blacklisting, which clearExpiredBlacklisting never
        // lifts.
        return setBlacklisted(ssid, null, -1, 1);
    }

    boolean setBlacklistedPermanently(SSID ssid, String bssid) {
        Log.d(TAG, String.format(Locale.US, "setBlacklistedPermanently - Marking %s/%s as permanently blacklisted", ssid.toString(), bssid));

        return setBlacklisted(ssid, bssid, -1, 1);
    }

    boolean clearBlacklist(SSID ssid, String bssid) {
        Log.d(TAG, String.format(Locale.US, "clearBlacklist - on %s/%s", ssid.toString(), bssid));
        // Resets expiry and counter to 0 on the same row set setBlacklisted would touch, so later
        // backoff starts again from the initial duration.
        return setBlacklisted(ssid, bssid, 0, 0);
    }

    boolean clearBlacklist() {
        return clearBlacklist(false);
    }

    /**
     * Resets expiry and counter. When activesOnly is false, rows marked PERMANENTLY_BLACKLISTED
     * are left alone; when it is true, where stays null and every row is reset, permanent ones
     * included. Returns false when no row changed, for example on an empty table.
     */
    boolean clearBlacklist(boolean activesOnly) {
        boolean success = false;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues updateValues = new ContentValues(2);
            updateValues.put(ColumnBlacklisted, 0);
            updateValues.put(ColumnCounter, 0);
            success = true;

            String where = null;
            if (!activesOnly) {
                where = String.format(Locale.US, "%s != %d",
                        ColumnBlacklisted, ScanEntry.PERMANENTLY_BLACKLISTED);
            }

            if(db.update(ScanListTable, updateValues, where, null) == 0) {
                Log.w(TAG,
                        "clearBlacklist - attempt to clear all blacklist entries failed");
                success = false;
            } else {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * Returns the stored capabilities, or an empty string when no row matches. A missing BSSID is
     * bound as an empty string.
     */
    private String getCapabilities(SSID ssid) {
        Cursor cursor = null;

        String[] columns = {ColumnCapabilities};
        String where = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
        String[] whereArgs = new String[]{ssid.getHexSsid(), (ssid.getBssid() != null) ? ssid.getBssid() : ""};
        String capabilities = "";

        SQLiteDatabase db = null;
        try {
            db = mDatabase.getReadableDatabase();
            cursor = db.query(ScanListTable, columns, where, whereArgs, null, null, null, null);
            if((cursor != null) && cursor.moveToFirst()) {
                capabilities = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return capabilities;
    }

    /**
     * Returns the stored expiry, or 0 when the row is missing, which callers read as not
     * blacklisted.
     */
    private long getBlacklistExpiry(SSID ssid, String bssid) {
        Cursor cursor = null;

        String[] columns = {ColumnBlacklisted};
        String where = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
        String[] whereArgs = new String[]{ssid.getHexSsid(), (bssid != null) ? bssid : ""};
        long expiry = 0;

        SQLiteDatabase db = null;
        try {
            db = mDatabase.getReadableDatabase();
            cursor = db.query(ScanListTable, columns, where, whereArgs, null, null, null, null);
            if((cursor != null) && cursor.moveToFirst()) {
                expiry = cursor.getLong(0);
            }
        } finally { // note that exceptions are still passed outward to the caller
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return expiry;
    }

    /**
     * -1 means permanent; 0, which includes a missing row, means not blacklisted; otherwise the
     * expiry is compared with now. For example, an expiry of 5,000 with a clock of 4,000 is still
     * blacklisted.
     */
    boolean isBlacklisted(SSID ssid, String bssid) {
        boolean isBlacklisted = true;
        long now = System.currentTimeMillis();
        long blacklistedUntil = getBlacklistExpiry(ssid, bssid);

        if(blacklistedUntil == -1) {
            // permanently blacklisted
            isBlacklisted = true;
        } else {
            if(blacklistedUntil == 0) {
                isBlacklisted = false;
            } else {
                isBlacklisted = now < blacklistedUntil;
            }
        }

        return isBlacklisted;
    }

    boolean isPermanentlyBlacklisted(SSID ssid, String bssid) {
        return getBlacklistExpiry(ssid, bssid) == -1;
    }

    /**
     * Lists rows whose blacklisting has not yet expired, with the hex SSID, BSSID and expiry in
     * ms. Returns null when no row has a nonzero value, and can return an empty list when all such
     * rows have expired.
     */
    ArrayList<HashMap<String, String>> blacklistedEntries() {
        ArrayList<HashMap<String, String>> entries = null;
        SQLiteDatabase db = null;
        String[] columns = new String[]{ColumnSsid, ColumnBssid, ColumnBlacklisted};
        String where = String.format(Locale.US, "%s != %d",
                ColumnBlacklisted, 0);
        long now = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            db = mDatabase.getReadableDatabase();
            cursor = db.query(ScanListTable, columns, where, null, null, null, null);
            if((cursor != null) && cursor.moveToFirst()) {
                entries = new ArrayList<>();
                do {
                    long until = cursor.getLong(2);
                    // Permanent rows store -1, which is below any current time, so they are left
                    // out of this list.
                    if(until >= now) {
                        HashMap<String, String> entry = new HashMap<>();
                        entry.put("ssid", cursor.getString(0));
                        entry.put("bssid", cursor.getString(1));
                        entry.put("time", String.format(Locale.US, "%d", until));
                        entries.add(entry);
                    }
                } while(cursor.moveToNext());
            }
        } catch(Exception e) {
            Log.e(TAG, "blacklistedEntries - error: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return entries;
    }

    /**
     * Returns the cached inserted SSID, or else parses the preference value "<hex>,<flag>": flag 1
     * means secure, 0 open, and a negative flag leaves security unset. A value without a comma is
     * kept as a bare SSID. The cache is filled only when the preference exists, so while it is
     * absent each call reads preferences again.
     */
    SSID insertedSsid(Context ctx) {
        synchronized (mInsertedSync) {
            SSID ssid = null;

            if(mInsertedSsid != null) {
                ssid = mInsertedSsid;
            } else {

                SharedPreferences sp = ctx.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
                String prefValue = sp.getString(INSERTED_SSID, null);
                if(prefValue != null) {
                    String[] parts = prefValue.split(",");
                    if(parts.length > 1) {
                        int securityFlag = Integer.parseInt(parts[1]);
                        if(securityFlag >= 0) {
                            ssid = new SSID(parts[0], securityFlag == 1);
                        } else {
                            Log.d(TAG, "insertedSsid - Unknown security: " + prefValue);
                            ssid = new SSID(parts[0]);
                        }
                    } else {
                        Log.d(TAG, "insertedSsid - Malformed preference: " + prefValue);
                        ssid = new SSID(parts[0]);
                    }

                    Log.d(TAG, "insertedSsid - ssid is " + ssid.toString());
                    mInsertedSsid = ssid;
                }
            }

            return ssid;
        }
    }

    /**
     * Stores "<hex SSID>,<flag>" with 1 for secure, 0 for open and -1 when security is unknown,
     * the format insertedSsid parses. The cache is updated at once, while apply() writes the
     * preference in the background.
     */
    void markInserted(Context ctx, SSID ssid) {
        synchronized (mInsertedSync) {
            String ssidPrefValue;
            SharedPreferences sp = ctx.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            Boolean secure = ssid.secure();
            if(secure != null) {
                ssidPrefValue = String.format(Locale.US, "%s,%d", ssid.getHexSsid(), secure ? 1 : 0);
            } else {
                Log.w(TAG, "markInserted - marking SSID as inserted without security information");
                ssidPrefValue = String.format(Locale.US, "%s,%d", ssid.getHexSsid(), -1);
            }

            editor.putString(INSERTED_SSID, ssidPrefValue);
            editor.apply();

            mInsertedSsid = ssid;
            Log.i(TAG, "markInserted - marked " + ssid.toString() + " as inserted");
        }
    }

    /**
     * Removes both the preference and the cache, so insertedSsid returns null until markInserted
     * is called again.
     */
    void clearInserted(Context ctx) {
        synchronized (mInsertedSync) {
            SharedPreferences sp = ctx.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(INSERTED_SSID);
            editor.apply();

            mInsertedSsid = null;
            Log.i(TAG, "clearInserted - Cleared inserted SSID");
        }
    }

    /**
     * Moves estimated_score toward the new score by 1/AVERAGING_CONSTANT of the gap, or seeds it
     * with the score when it is exactly 0.0. For example, 0.5 with a new 0.9 and constant 4 gives
     * 0.6.
     */
    private void updateEstimate(SQLiteDatabase db, SSID ssid, String bssid, double score) {
        Log.d(TAG, "updateEstimate");

        //TODO: Handle divide by zero case
        String sql = String.format(Locale.US, "UPDATE %s SET %s=CASE %s WHEN 0.0 THEN %.3f ELSE %s+((%.3f-%s)/%d) END WHERE %s=? AND %s=?",
                                   MetaDataTable,
                                   ColumnEstimatedScore,
                                   ColumnEstimatedScore,
                                   score, ColumnEstimatedScore,
                                   score, ColumnEstimatedScore, AVERAGING_CONSTANT,
                                   ColumnSsid,
                                   ColumnBssid);
        db.execSQL(sql, new Object[]{ssid.getHexSsid(), bssid});
    }

    /**
     * Upserts the latest scores for one AP in the metadata table and stamps score_timestamp in ms.
     * A new row seeds estimated_score with congestion * bwScore, while an existing row blends that
     * product in through updateEstimate. Returns false only when the insert fails.
     */
    boolean updateScores(SSID ssid, String bssid, double congestion, double bandwidth, double bwScore, double score) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        boolean success = true;
        Log.d(TAG, String.format(Locale.US, "updateScores - %s, %s, %.3f, %.3f, %.3f, %.3f", ssid.toString(), bssid, congestion, bandwidth, bwScore, score));
        db.beginTransaction();
        try {

            ContentValues updateValues = new ContentValues(8);
            updateValues.put(ColumnCongestionScore, congestion);
            updateValues.put(ColumnBandwidth, bandwidth);
            updateValues.put(ColumnBandwidthScore, bwScore);
            updateValues.put(ColumnScore, score);
            updateValues.put(ColumnScoreTimestamp, System.currentTimeMillis());

            String where = String.format(Locale.US, "%s=? AND %s=?", ColumnSsid, ColumnBssid);
            String hexssid = ssid.getHexSsid();

            // Zero updated rows means this AP has no metadata row yet, so key columns and the
            // starting estimate are added before inserting.
            if (db.update(MetaDataTable, updateValues, where, new String[]{hexssid, bssid}) == 0) {
                Log.d(TAG, "updateScores - Adding new row for " + ssid.toString());
                updateValues.put(ColumnSsid, hexssid);
                updateValues.put(ColumnBssid, bssid);
                updateValues.put(ColumnEstimatedScore, congestion * bwScore);

                if (db.insert(MetaDataTable, null, updateValues) < 0) {
                    Log.w(TAG, "updateScores - Error inserting row into meta data table");
                    success = false;
                }
            } else {
                updateEstimate(db, ssid, bssid, congestion * bwScore);
            }
            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            // The dump runs after the transaction ends, so it shows the committed or rolled-back
            // state.
            dumpMetaTable(db);
            db.close();
        }
        return success;
    }

    /**
     * Finds the SSID's APs seen recently, then walks metadata rows of that SSID scored within
     * SCORE_MAX_AGE, newest first, and returns the estimate of the first one still visible.
     * Returns -1 when none qualifies.
     */
    private double estimatedScore(SQLiteDatabase db, SSID ssid, String bssid) {
        double score = -1;
        long now = System.currentTimeMillis();
        long cutoff = (now - SCAN_ENTRY_MAX_AGE) * 1000;

        //Get a set of BSSIDs in the current scanlist for the SSID
        String[] scanlistColumns = new String[] {ColumnBssid};
        String scanlistWhere= String.format(Locale.US, "%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, cutoff);
        String[] whereArgs = new String[] {ssid.getHexSsid()};

        HashSet<String> scanListBSSIDs;
        Cursor cursor = null;
        try {
            cursor = db.query(ScanListTable, scanlistColumns, scanlistWhere, whereArgs, null, null, null, null);
            // If the SSID has no fresh scan rows, the requested BSSID alone is treated as visible,
            // so its own estimate can still be used.
            if ((cursor != null) && (cursor.getColumnCount() > 0) && (cursor.getCount() > 0)) {
                scanListBSSIDs = new HashSet<>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    String thisbssid = cursor.getString(0);
                    scanListBSSIDs.add(thisbssid);

                    Log.d(TAG, "estimatedScore - Adding " + thisbssid + " to actives");
                } while (cursor.moveToNext());
            } else {
                scanListBSSIDs = new HashSet<>(1);
                scanListBSSIDs.add(bssid);
                Log.d(TAG, "estimatedScore - BSSID " + bssid + " not found in scan list");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        //Use the most recently scored BSSID that is in the current scan list
        String[] columns = new String[] {ColumnBssid, ColumnEstimatedScore};
        // score_timestamp is in milliseconds, so this cutoff uses milliseconds, unlike the
        // microsecond scan cutoff above. The same hex-SSID argument array is reused.
        String where = String.format(Locale.US, "%s=? AND %s>%d", ColumnSsid, ColumnScoreTimestamp, System.currentTimeMillis() - SCORE_MAX_AGE);

        String orderBy = String.format(Locale.US, "%s DESC", ColumnScoreTimestamp);
        try {
            cursor = db.query(MetaDataTable, columns, where, whereArgs, null, null, orderBy);
            if((cursor != null) && cursor.moveToFirst()) {
                do {
                    String thisbssid = cursor.getString(0);
                    if (scanListBSSIDs.contains(thisbssid)) {
                        score = cursor.getDouble(1);
                        Log.d(TAG, "estimatedScore - Using " + thisbssid + " for estimated score");
                        break;
                    }
                } while (cursor.moveToNext());
            } else {
                Log.w(TAG, "estimatedScore - Failed to find estimate for " + ssid.toString() + "/" + bssid);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return score;
    }

    /**
     * Returns -1 when no estimate qualifies, the database cannot be opened, or any exception
     * occurs.
     */
    double estimatedScore(SSID ssid, String bssid) {
        double retval = -1;
        try {
            SQLiteDatabase db = mDatabase.getReadableDatabase();
            if(db != null) {
                retval = estimatedScore(db, ssid, bssid);
                db.close();
            } else {
                Log.e(TAG, "estimatedScore - failed to get access to db");
            }
            Log.d(TAG, String.format(Locale.US, "estimatedScore = %.3f", retval));
        } catch(Exception e) {
            Log.e(TAG, "estimatedScore - error", e);
        }

        return retval;
    }

    // ----------------------------------------------------------------------
    // DATABASE CODE

    private class ScanListDatabase extends SQLiteOpenHelper {
        /**
         * SQLiteOpenHelper for the "networks" database that holds both the scan list and metadata
         * tables.
         */
        private static final String DATABASE_NAME = "networks";
        /**
         * Raising this number makes onUpgrade run upgrades_N.sql for each version above the
         * installed one.
         */
        private static final int DATABASE_VERSION = 3;
        private Context mCtx;

        public ScanListDatabase(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = ctx;
        }

        /**
         * Builds the schema from the networks.sql asset in one transaction. An IOException is only
         * logged, so a missing asset leaves the database without these tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate - ScanListDatabase");
            try {
                InputStream sqlStream = mCtx.getResources().getAssets().open("networks.sql");
                BufferedReader reader = new BufferedReader(new InputStreamReader(sqlStream));

                db.beginTransaction();

                try {
                    String sql;
                    // Each line is executed as one statement, so the script must keep every SQL
                    // statement on a single line.
                    while((sql = reader.readLine()) != null) {
                        Log.d(TAG, "onCreate - Executing: " + sql);
                        db.execSQL(sql);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    reader.close();
                }
            } catch(IOException e) {
                Log.e(TAG, "onCreate - Exception creating scan list (networks) database: " + e.toString());
            }
        }

        /**
         * Runs upgrades_<version>.sql line by line in its own transaction. A missing or unreadable
         * file is logged and that step is skipped.
         */
        private void applyUpgrade(SQLiteDatabase db, int version) {
            try {
                String sqlFile = String.format(Locale.US, "upgrades_%d.sql", version);
                InputStream sqlStream = mCtx.getResources().getAssets().open(sqlFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(sqlStream));

                db.beginTransaction();

                try {
                    String sql;
                    while((sql = reader.readLine()) != null) {
                        Log.d(TAG, "applyUpgrade - Executing: " + sql);
                        db.execSQL(sql);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    reader.close();
                }
            } catch(IOException e) {
                Log.e(TAG, "applyUpgrade - Exception upgrading scan list (networks) database: " + e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, String.format(Locale.US, "onUpgrade - called for %d -> %d", oldVersion, newVersion));
            // Applies each version step in order. For example, moving from 1 to 3 runs
            // upgrades_2.sql and then upgrades_3.sql.
            for(int version = oldVersion + 1; version <= newVersion; version++) {
                applyUpgrade(db, version);
            }
        }
    }
}
