package com.ixvirio.easywifi.mpcs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the blacklist table in blacklist.db. Call dbOpen before anything else and dbClose
 * afterwards. With no open database the lookups and edits return false or null, while transEnd and
 * transSuccessful need an open database.
 */
public class HotspotBlacklist {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "blacklist.db";
    private static final String DATABASE_TABLE = "blacklist";
    
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Cursor mCur = null;
    private Context mContext = null;

    public HotspotBlacklist(Context context) {
        mContext = context;
    }
    
    /**
     * Add an entry to the blacklist. Entries with both ssid and bssid expire after one hour.
     *
     * @param ssid receives String ssid
     * @param bssid receives String bssid
     * @return true on success
     */
    public boolean addBlacklistEntry(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotBlacklist", "addBlacklistEntry " + ssid + " " + bssid);
        
        if (mDB == null) {
            return false;
        }
        
        try {
            String cmd = "INSERT INTO " + DATABASE_TABLE;
            if (ssid != null && bssid != null) {
                // Entries with both values get an expiry one hour ahead in SQLite UTC time. For
                // example, an entry added at 12:00 UTC stores 13:00 and is reported by
                // getExpiredEntries from 13:00 on.
                cmd += " (ssid,bssid,time)  VALUES (?,?,datetime('now', '+1 hour'));";
                mDB.execSQL(cmd, new Object[] { ssid, bssid });
            } else {
                // SSID-only entries have a NULL time, so they never expire and stay until they are
                // deleted or cleared. A null ssid is stored as the text "null".
                cmd += " (ssid) VALUES (?);";
                mDB.execSQL(cmd, new Object[] { String.valueOf(ssid) });
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in addBlacklistEntry " + e);
            return false;
        }
        return true;
    }
    
    /**
     * Delete an entry if ssid/bssid combination, or only by ssid if bssid is null.
     *
     * @param ssid receives String ssid
     * @param bssid receives String bssid
     * @return true on success
     */
    public boolean deleteBlacklistEntry(String ssid, String bssid) {
        // A null ssid deletes nothing and returns false. A null bssid deletes every row for that
        // SSID, including rows that have a BSSID.
        if (mDB == null || ssid == null) {
            return false;
        }

        try {
            if (bssid != null) {
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE ssid=? and bssid=?;", new Object[] { ssid, bssid });
            }
            else {
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE ssid=?;", new Object[] { ssid });
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean clearBlacklist() {
        if (mDB == null) {
            return false;
        }

        try {
            // This removes every entry, including entries that have not expired.
            mDB.execSQL("DELETE FROM " + DATABASE_TABLE + ";");
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in clearBlacklist" + e);
            return false;
        }
        return true;
    }

    /**
     * Lookup the blacklist entries whose time has expired.
     *
     * @return ArrayList of HashMaps, each containing one (String) ssid and one (String) bssid
     */
    public ArrayList<HashMap> getExpiredEntries() {
        // Returns null rather than an empty list when nothing has expired. On success the cursor
        // is closed once the list has been built.
        ArrayList<HashMap> mList = null;
        
        if (mDB == null) {
            return null;
        }
        
        try {
            String cols[] = { "ssid", "bssid" };
            // datetime() text sorts in time order, so a plain comparison works. Rows with a NULL
            // time never match.
            String sel = "time<=datetime('now')";
            mCur = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);
            int count  = mCur.getCount();
            if (count == 0 || !mCur.moveToFirst()) {
                mCur.close();
                return null;
            }
            mList = new ArrayList<HashMap>();
            for (int i = 0; i < count; i++) {
                String ssid = mCur.getString(mCur.getColumnIndex("ssid"));
                String bssid = mCur.getString(mCur.getColumnIndex("bssid"));
                HashMap h = new HashMap();
                h.put("ssid", ssid);
                h.put("bssid", bssid);
                mList.add(h);
                if (!mCur.moveToNext()) {
                    break;
                }
            }
            mCur.close();
            return mList;
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in getExpiredEntries" + e);
        }
        
        return null;
    }
    
    /**
     * Lookup a ssid in the blacklist
     *
     * @param ssid receives String ssid
     * @return true if in blacklist
     */
    public boolean isBlacklisted(String ssid) {
        if (mDB == null) {
            return false;
        }
        
        try {
            String cols[] = { "ssid" };
            String sel = "ssid=?";
            // String.valueOf turns a null ssid into "null", which matches entries that were added
            // with a null ssid.
            mCur = mDB.query(DATABASE_TABLE, cols, sel, new String[] { String.valueOf(ssid) }, null, null, null, null);
            int count  = mCur.getCount();
            if (count == 0 || !mCur.moveToFirst()) {
                mCur.close();
                return false;
            }
            mCur.close();
            return true;
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in isBlacklisted" + e);
        }
        return false;
    }
    
    /**
     * Lookup the blacklist using both the ssid and bssid
     * 
     * @param ssid used with String ssid
     * @param bssid used with String bssid
     * @return true if in the blacklist
     */
    public boolean isBlacklisted(String ssid, String bssid) {
        if (mDB == null) {
            return false;
        }
        
        try {
            String cols[] = { "ssid", "bssid" };
            String sel = "ssid=? and bssid=?";
            // A row matches only if both columns are equal. Rows with a NULL bssid never satisfy
            // "bssid=?".
            mCur = mDB.query(DATABASE_TABLE, cols, sel, new String[] { String.valueOf(ssid), String.valueOf(bssid) }, null, null, null, null);
            int count  = mCur.getCount();
            if (count == 0 || !mCur.moveToFirst()) {
                mCur.close();
                return false;
            }
            mCur.close();
            return true;
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in isBlacklisted" + e);
        }
        return false;
    }
    
    /**
     * Closes the cursor, then the database, then the helper. Each is nulled, so a repeated close
     * does nothing and dbOpen can reopen.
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
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in dbClose: " + e);
        }
    }

    /**
     * Initialize mDBHelper and mDB members
     * 
     * @return true if no exceptions
     */
    public boolean dbOpen() {
        // Existing helper and database objects are reused, so calling dbOpen twice opens nothing
        // new.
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
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in dbOpen: " + e);
            return false;
        }
        return true;
    }
    
    public void transStart() {
        try {
            mDB.beginTransaction();
        }
        catch (Exception e) {
            Hotspot.hotspotLog("HotspotBlacklist", "Exception in transStart: " + e);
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
        
        @Override  
        public void onCreate(SQLiteDatabase db) {
            String cmd = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + 
                              " (ssid VARCHAR, bssid VARCHAR, time DATE);";
            db.execSQL(cmd);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
