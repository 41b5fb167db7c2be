/*
 * Stores Wi-Fi profiles in a SQLite file named profile.db, in a profile table plus a meta table
 * that holds one update id. Callers must call dbOpen first, since every profile method returns
 * false or null while mDB is null, and dbClose when done. getProfile looks for an exact match on
 * the hex-encoded ssid and falls back to getProfileWildcard, which matches stored patterns. Both
 * lookups then check the found keys against whether the caller needs a secured network. Writes can
 * be grouped between transStart, transSuccessful and transEnd.
 */
package com.ixvirio.easywifi.mpcs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Profile database operations.  This is mostly just wrappers around lower
 * level operations.
 * 
 */
public class HotspotDB {

    private static final int    DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "profile.db";
    private static final String DATABASE_TABLE = "profile";
    
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Cursor mCur = null;
    private Hotspot mHotspot = new Hotspot();
    private Context mContext = null;
    /**
     * Set to true by addProfile, clearProfiles, both lookups and setLastUpdateId when they catch
     * an exception; nothing in this class sets it back to false, so it reports whether any error
     * happened since construction.
     */
    public boolean  mErrors = false;            // did we detect an error
    
    public HotspotDB(Context context) {
        mContext = context;
    }
    
    /**
     * Add a new profile.
     * 
     */
    public boolean addProfile(String ssid, int priority, int wildcard, String psk, String wep_key0, int cpid) {
        // mDB is only non-null after a successful dbOpen.
        if (mDB == null)
            return false;
        try {
            // priority, wildcard and cpid are joined into the SQL text as numbers, while ssid and
            // the key are bound as arguments. If wep_key0 is non-null, psk is not written even
            // when given. If both are null, neither key column is written. String.valueOf turns a
            // null ssid into the text "null".
            String cmd = "INSERT OR REPLACE INTO " + DATABASE_TABLE;
            Object[] args;
            if (wep_key0 != null) {
                cmd += " (ssid,priority,wildcard,wep_key0,cpid)  VALUES (?, " + priority + ", " + wildcard + 
                       ",?," + cpid + ");";
                args = new Object[] { String.valueOf(ssid), wep_key0 };
            }
            else if (psk != null) {
                cmd += " (ssid,priority,wildcard,psk,cpid)  VALUES (?, " + priority + ", " + wildcard + 
                       ",?," + cpid + ");";
                args = new Object[] { String.valueOf(ssid), psk };
            }
            else {
                cmd += " (ssid,priority,wildcard,cpid)  VALUES (?, " + priority + ", " + wildcard + 
                       "," + cpid + ");";
                args = new Object[] { String.valueOf(ssid) };
            }
            mDB.execSQL(cmd, args);
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in addProfile " + e);
            mErrors = true;
            return false;
        }
        return true;
    }

    /**
     * Delete a profile, select by cpid and if ssid != null then by both cpid and ssid.
     * 
     * @param ssid used with String ssid
     * @param cpid used with int cpid
     * @return true for success
     */
    public boolean deleteProfile(String ssid, int cpid) {
        if (mDB == null)
            return false;
        try {
            // With a null ssid every row for the cpid is removed; with an ssid only that pair is
            // removed. A failure here returns false without setting mErrors.
            String cmd = "DELETE FROM " + DATABASE_TABLE + " WHERE cpid=" + cpid;
            if (ssid != null) {
                cmd += " and ssid=?;";
                mDB.execSQL(cmd, new Object[] { ssid });
            } else {
                mDB.execSQL(cmd);
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Clear all records from the profile table.
     * 
     * @return true for success
     */
    public boolean clearProfiles() {
        if (mDB == null)
            return false;
        try {
            String cmd = "DELETE FROM " + DATABASE_TABLE + ";";
            mDB.execSQL(cmd);
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in clearProfiles " + e);
            mErrors = true;
            return false;
        }
        return true;

    }

    /**
     * Get a wildcarded profile, matching the ssid against the stored ssid patterns.
     * 
     * @param ssid used with String ssid
     * @param secure used with boolean secure 
     * @return HotspotProfile
     */
    public ProfileXMLHandler.HotspotProfile getProfileWildcard(String ssid, boolean secure) {
        if (mDB == null)
            return null;
        try {
            ProfileXMLHandler.HotspotProfile profile = new ProfileXMLHandler.HotspotProfile();
            String cols[] = { "ssid", "priority", "psk", "wep_key0" };
            // The stored ssid is the LIKE pattern and the hex of the queried name is the value
            // tested, so % and _ in stored wildcard rows act as wildcards. Only the first row is
            // read, and with no ORDER BY the row picked among several matches is not fixed.
            String sel = "wildcard='1' and '" + mHotspot.hotspotToHex(ssid) + "' like ssid";
            mCur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);
            int count  = mCur.getCount();
            if (count == 0 || !mCur.moveToFirst()) {
                mCur.close();
                return null;
            }
            // The returned ssid is the hex of the queried name, not the stored pattern.
            profile.ssid = mHotspot.hotspotToHex(ssid);
            profile.priority = mCur.getInt(mCur.getColumnIndex("priority"));
            profile.psk = mCur.getString(mCur.getColumnIndex("psk"));
            profile.wepkey = mCur.getString(mCur.getColumnIndex("wep_key0"));
            mCur.close();
            mCur = null;
            // A key counts as missing when it is null or contains the text "null". A secure
            // request rejects a profile with no key, and an open request rejects one that has
            // either key. Example: psk "null" and wepkey null gives null for secure=true and the
            // profile for secure=false.
            if (secure &&
                ((profile.psk == null || profile.psk.contains("null")) &&
                 (profile.wepkey == null || profile.wepkey.contains("null") ))) {
                return null;
            }
            else if (!secure &&
                     ((profile.psk != null && profile.psk.contains("null") == false) ||
                      (profile.wepkey != null && profile.wepkey.contains("null") == false))) {
                return null;
            }
            return profile;
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in getNextProfile " + e);
            mErrors = true;
            return null;
        }
    }
    
    /**
     * Get the firs matching profile record.  If not found then try to get a wildcard 
     * record.
     * 
     * @param ssid used with String ssid
     * @param secure used with boolean secure
     * @return HotspotProfile
     */
    public ProfileXMLHandler.HotspotProfile getProfile(String ssid, boolean secure) {
        if (mDB == null)
            return null;
        try {
            ProfileXMLHandler.HotspotProfile profile = new ProfileXMLHandler.HotspotProfile();
            String cols[] = { "ssid", "priority", "psk", "wep_key0" };
            // The hex form of the ssid is put straight into the quoted selection string, and exact
            // rows must store that same hex form to match.
            String sel = "ssid='" + mHotspot.hotspotToHex(ssid) + "'";
            mCur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);
            int count  = mCur.getCount();
            if (count == 0 || !mCur.moveToFirst()) {
                mCur.close();
                // The wildcard fallback runs only when no exact row exists. If an exact row exists
                // but fails the secure check below, null is returned without trying wildcards.
                return getProfileWildcard(ssid, secure);
            }
            profile.ssid = mCur.getString(mCur.getColumnIndex("ssid"));
            profile.priority = mCur.getInt(mCur.getColumnIndex("priority"));
            profile.psk = mCur.getString(mCur.getColumnIndex("psk"));
            profile.wepkey = mCur.getString(mCur.getColumnIndex("wep_key0"));
            mCur.close();
            mCur = null;
            if (secure &&
                ((profile.psk == null || profile.psk.contains("null")) &&
                 (profile.wepkey == null || profile.wepkey.contains("null") ))) {
                return null;
            }
            else if (!secure &&
                     ((profile.psk != null && profile.psk.contains("null") == false) ||
                      (profile.wepkey != null && profile.wepkey.contains("null") == false))) {
                return null;
            }
            return profile;
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in getNextProfile " + e);
            mErrors = true;
            return null;
        }
    }
    
    /**
     * Closes in the reverse order of dbOpen: the cursor, then the database, then the helper,
     * setting each to null so that a later dbOpen builds them again.
     */
    public void dbClose() {
        try {
            if (mCur != null) {
                mCur.close();
                mCur = null;
            }
            if (mDB != null) {
                mDB.close();
                mDB = null;
            }
            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in dbClose: " + e);
        }
    }

    /**
     * Can be called again safely: an existing helper or database is reused, and
     * getWritableDatabase creates the file through DBHelper if it is missing.
     */
    public boolean dbOpen() {
        try {
            if (mDBHelper == null) {
                mDBHelper = new DBHelper(mContext);
                if (mDBHelper == null)
                    return false;
            }
            if (mDB == null) {
                mDB = mDBHelper.getWritableDatabase();
                if (mDB == null)
                    return false;
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in dbOpen: " + e);
            return false;
        }
        return true;
    }
    
    /**
     * Reads jid from the first meta row and returns null when the table is empty. If mDB is null
     * the resulting exception is caught here, so the method also returns null.
     */
    public String getLastUpdateId() {
        try {
            String cols[] = { "jid" };
            Cursor cursor = mDB.query("meta", cols, null, null, null, null, null, null);
            int count  = cursor.getCount();
            if (count == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            cursor.close();
            return jid;
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in getLastUpdateId: " + e);
        }
        return null;
    }
    
    /**
     * Deletes every meta row and inserts one new row with initial_db 0, so afterwards
     * getIsInitialDb returns false. A null jid is stored as the text "null". The two statements
     * are only atomic when run inside transStart and transEnd.
     */
    public void setLastUpdateId(String jid) {
        try {
            String cmd = "DELETE FROM meta;";
            mDB.execSQL(cmd);
            cmd = "INSERT INTO meta (jid, initial_db) VALUES (?, 0);";
            mDB.execSQL(cmd, new Object[] { String.valueOf(jid) });
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in setLastUpdateId: " + e);
            mErrors = true;
        }
    }
    
    public boolean getIsInitialDb() {
        try {
            String cols[] = { "initial_db" };
            Cursor cursor = mDB.query("meta", cols, null, null, null, null, null, null);
            int count  = cursor.getCount();
            if (count == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            int initial_db = cursor.getInt(cursor.getColumnIndex("initial_db"));
            cursor.close();
            // Only the value 1 counts as true; 0 or any other number gives false.
            return initial_db == 1 ? true : false;  
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in getIsInitialDb: " + e);
        }
        return false;
    }
    
    /**
     * Use in this order: transStart, the writes, transSuccessful, then transEnd. If transEnd runs
     * without transSuccessful, the writes are rolled back. Only this method catches its exception;
     * the other two throw if mDB is null.
     */
    public void transStart() {
        try {
            mDB.beginTransaction();
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "Exception in transStart: " + e);
        }
    }
    
    public void transEnd() {
        mDB.endTransaction();
    }

    public void transSuccessful() {
        mDB.setTransactionSuccessful();
    }
    
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);  
        }
        
        /**
         * No tables are created, so a newly created empty file has no profile or meta table.
         * Queries against it throw, are caught, and return null or false, and most of them set
         * mErrors.
         */
        @Override  
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
