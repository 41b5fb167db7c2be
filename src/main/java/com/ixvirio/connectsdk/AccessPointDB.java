/*
 * Persists access point records in an on-device SQLite table whose primary key is the pair of ssid
 * and bssid, converting between table rows and AccessPointItem objects. A caller must open the
 * store with dbOpen before update, get, getAll, delete or deleteAll. While no database is held,
 * these return false or null, or do nothing. Writes go through one compiled INSERT OR REPLACE
 * statement, batched into transactions of up to 1024 rows. Read failures in get and getAll set an
 * error flag that stays set until clearErrors, and dbClose releases both the database and its
 * helper.
 */
package com.ixvirio.connectsdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * SQLite-backed store of access point records, keyed by ssid and bssid.
 */
class AccessPointDB {

  private static final String TAG = "AccessPointDB";

  // Maximum number of statements applied per transaction.
  private static final int MAX_TRANSACTION_STATEMENTS = 1024;

  private static final String DATABASE_NAME = "accesspoint.db";
  /**
   * Raising this version makes onUpgrade drop and recreate the table, discarding every stored row.
   */
  private static final int DATABASE_VERSION = 2;
  private static final String ACCESSPOINT_TABLE = "accesspoint";

  // @formatter:off
  private static final String CREATE_ACCESSPOINT_TABLE = "CREATE TABLE IF NOT EXISTS "
      + ACCESSPOINT_TABLE
      + " (ssid VARCHAR(64), bssid CHAR(12), rssi INTEGER, secure INTEGER, lat REAL, lon REAL, alt REAL, acc REAL, msg TEXT, lastCheck BIGINT, PRIMARY KEY"
      + " (ssid, bssid));";
  private static final String DROP_ACCESSPOINT_TABLE = "DROP TABLE IF EXISTS " + ACCESSPOINT_TABLE;

  /**
   * Because (ssid, bssid) is the primary key, binding a pair that already exists replaces that
   * whole row instead of adding a second one, so columns bound to null overwrite earlier values.
   */
  private static final String SET_ACCESSPOINT_TABLE = "INSERT OR REPLACE INTO " + ACCESSPOINT_TABLE
      + " (ssid, bssid, rssi, secure, lat, lon, alt, acc, msg, lastCheck) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  // @formatter:on

  private boolean mErrors = false;
  /**
   * Null means closed; the query methods check it and refuse to run.
   */
  private SQLiteDatabase mDB = null;
  private DBHelper mDBHelper = null;

  private static class DBHelper extends SQLiteOpenHelper {

    DBHelper(Context context, String dbPath) {
      super(context, dbPath, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.d(TAG, "Creating database.");
      db.execSQL(CREATE_ACCESSPOINT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
          + ", which will destroy all old data");
      db.execSQL(DROP_ACCESSPOINT_TABLE);
      onCreate(db);
    }
  }

  /**
   * The compiled statement is reused for every item of one batch and must be closed by the caller.
   */
  private SQLiteStatement createSetSqlStatement(SQLiteDatabase db) {
    return db.compileStatement(SET_ACCESSPOINT_TABLE);
  }

  /**
   * Binds all ten columns by position and executes; every slot is rebound on each call, with null
   * where a value is missing, so nothing leaks from the previous item. A null location nulls all
   * four location columns. Any exception is logged and reported as false instead of being thrown.
   */
  private boolean set(SQLiteStatement stmt, String ssid, String bssid, Integer rssi,
      Boolean secure, Location loc, String msg, long lastCheck) {
    try {
      stmt.bindString(1, ssid);
      stmt.bindString(2, bssid);
      if (rssi == null) {
        stmt.bindNull(3);
      } else {
        stmt.bindLong(3, rssi);
      }
      if (secure == null) {
        stmt.bindNull(4);
      } else {
        // Stored as 1 or 0; readers treat any nonzero value as true.
        stmt.bindLong(4, secure ? 1 : 0);
      }
      if (loc == null) {
        stmt.bindNull(5);
        stmt.bindNull(6);
        stmt.bindNull(7);
        stmt.bindNull(8);
      } else {
        stmt.bindDouble(5, loc.getLatitude());
        stmt.bindDouble(6, loc.getLongitude());
        stmt.bindDouble(7, loc.getAltitude());
        stmt.bindDouble(8, loc.getAccuracy());
      }
      if (msg == null) {
        stmt.bindNull(9);
      } else {
        stmt.bindString(9, msg);
      }
      stmt.bindLong(10, lastCheck);
      stmt.execute();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "set - error", e);
      return false;
    }
  }

  /**
   * Writes at most maxItems items from the shared iterator and returns the count, so the caller
   * can tell a short final batch from a full one. Returns -1 on the first failed write, with the
   * iterator already past that item.
   */
  private int update(SQLiteStatement stmt, int maxItems, Iterator<AccessPointItem> iter) {
    int num = 0;
    while ((num < maxItems) && iter.hasNext()) {
      AccessPointItem item = iter.next();
      if (!set(stmt, item.getSsid(), item.getBssid(), item.getRssi(), item.getSecure(), item
          .getLocation(), item.getMsg(), item.getLastCheck())) {
        return -1;
      }
      num++;
    }
    return num;
  }

  /**
   * The database is closed before its helper; both fields are nulled so a later dbOpen builds them
   * again.
   */
  public synchronized void dbClose() {
    try {
      Log.d(TAG, "dbClose");

      if (mDB != null) {
        mDB.close();
        mDB = null;
      }

      if (mDBHelper != null) {
        mDBHelper.close();
        mDBHelper = null;
      }
    } catch (Exception e) {
      Log.e(TAG, "dbClose - error", e);
    }
  }

  public synchronized boolean dbOpen(Context context) {
    return openInternal(context, false);
  }

  public synchronized boolean dbOpen(Context context, boolean forReadOnly) {
    return openInternal(context, forReadOnly);
  }

  /**
   * Creates the helper and database only when absent; if already open it returns true without
   * reopening, so a later forReadOnly value has no effect until dbClose.
   */
  private synchronized boolean openInternal(Context context, boolean forReadOnly) {
    try {
      if (mDBHelper == null) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        if (dbFile == null) {
          Log.w(TAG, "openInterna - unable to access point db file path.");
          return false;
        }

        mDBHelper = new DBHelper(context, dbFile.getPath());
      }

      if (mDB == null) {
        // Through DBHelper, this runs onCreate on a new file or onUpgrade when the stored version
        // differs.
        mDB = forReadOnly ? mDBHelper.getReadableDatabase() : mDBHelper.getWritableDatabase();
        if (mDB == null) {
          Log.w(TAG, "openInternal - failed");
          return false;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "openInternal - unable to open the db: " + e);
      return false;
    }

    Log.d(TAG, "openInternal - success");
    return true;
  }

  public synchronized boolean errors() {
    return mErrors;
  }

  public synchronized void clearErrors() {
    mErrors = false;
  }

  /**
   * Null or empty input returns true without touching the database. Example: 2,500 items run as
   * batches of 1024, 1024 and 452, and the loop stops after the 452 batch because it is shorter
   * than the maximum. With 2,048 items, two full batches are followed by an empty third
   * transaction that returns 0 and ends the loop.
   */
  public synchronized boolean update(Collection<AccessPointItem> list) {
    if ((list == null) || list.isEmpty()) {
      return true;
    }

    // Batches begin and end their own transactions, so they must not run inside a caller's open
    // transaction.
    if (!isOpen() || inTransaction()) {
      Log.e(TAG, "update - db not in good state.  Needs to be open and not in a transaction.");
      return false;
    }

    Iterator<AccessPointItem> iter = list.iterator();
    int num = MAX_TRANSACTION_STATEMENTS;
    int applied = 0;
    while (num == MAX_TRANSACTION_STATEMENTS) { // handles odd chance that list.size() ==
                                                // MAX_TRANSACTION_STATEMENTS.
      transStart();
      try {
        SQLiteStatement stmt = createSetSqlStatement(mDB);
        try {
          num = update(stmt, MAX_TRANSACTION_STATEMENTS, iter);
          // Returning here runs transEnd without transSuccessful, so SQLite rolls back only this
          // batch; batches committed earlier stay written.
          if (num == -1) {
            Log.e(TAG, "update - update failed.");
            return false;
          }
          applied += num;
        } finally {
          stmt.close();
        }
        transSuccessful();
      } finally {
        transEnd();
      }
    }

    int total = list.size();
    // Compares against list.size(), so a count that differs from the written rows is reported as
    // failure.
    if (applied != total) {
      Log.w(TAG, String.format(Locale.US, "update - applied %d out of %d updates.", applied, total));
      return false;
    }
    return true;
  }

  /**
   * Looks up by the hex form of the ssid together with the bssid, delegating to the synchronized
   * string lookup.
   */
  public AccessPointItem get(SSID ssid) {
    return get(ssid.getHexSsid(), ssid.getBssid());
  }

  /**
   * Returns null both when no row matches and on a bad argument; only a failure while querying
   * sets the error flag.
   */
  public synchronized AccessPointItem get(String ssid, String bssid) {
    if (mDB == null || ssid == null || bssid == null) {
      Log.e(TAG, "get - null due to BAD PARAMETER");
      return null;
    }

    Log.d(TAG, "get - " + ssid + ", " + bssid);

    AccessPointItem apItem = null;
    Cursor accesspointCursor = null;
    try {
      final String[] projection =
          new String[] {"rssi", "secure", "lat", "lon", "alt", "acc", "msg", "lastCheck"};

      accesspointCursor =
          mDB.query(ACCESSPOINT_TABLE, projection, "ssid = ? and bssid = ?",
              new String[] {ssid, bssid}, null, null, null, null);

      if (accesspointCursor != null && accesspointCursor.getCount() > 0
          && accesspointCursor.moveToFirst()) {
        Boolean secure;
        Double lat;
        Double lon;
        Double alt;
        Float acc;
        String msg;
        // Each nullable column maps to a null field rather than to a zero value.
        Integer rssi = accesspointCursor.isNull(0) ? null : accesspointCursor.getInt(0);
        secure =
            accesspointCursor.isNull(1) ? null : accesspointCursor.getInt(1) != 0 ? true : false;
        lat = accesspointCursor.isNull(2) ? null : accesspointCursor.getDouble(2);
        lon = accesspointCursor.isNull(3) ? null : accesspointCursor.getDouble(3);
        alt = accesspointCursor.isNull(4) ? null : accesspointCursor.getDouble(4);
        acc = accesspointCursor.isNull(5) ? null : (float) accesspointCursor.getDouble(5);
        msg = accesspointCursor.isNull(6) ? null : accesspointCursor.getString(6);
        long lastCheck = accesspointCursor.getLong(7);

        // Unboxing a null Float or Double in these setters throws NullPointerException. If any of
        // the four location columns is null, the item gets no Location at all instead of a partial
        // one.
        Location loc = new Location(TAG);
        try {
          loc.setAccuracy(acc);
          loc.setLatitude(lat);
          loc.setLongitude(lon);
          loc.setAltitude(alt);
        } catch (NullPointerException e) {
          loc = null;
        }

        apItem = new AccessPointItem(ssid, bssid, rssi, secure, loc, msg, lastCheck);
      }
    } catch (Exception e) {
      Log.e(TAG, "get - error", e);
      apItem = null;
      mErrors = true;
    } finally {
      if (accesspointCursor != null) {
        accesspointCursor.close();
      }
    }
    return apItem;
  }

  /**
   * Map key used by getAll, e.g. ssid "a" and bssid "b" give "a_b".
   */
  public static String constructKey(String ssid, String bssid) {
    return ssid + "_" + bssid;
  }

  /**
   * Reads every row into a map keyed by constructKey. An empty table gives an empty map, while a
   * closed store or a read error gives null, and a read error also sets the error flag.
   */
  public synchronized Map<String, AccessPointItem> getAll() {
    if (mDB == null) {
      Log.e(TAG, "get - null due to BAD PARAMETER");
      return null;
    }

    Log.d(TAG, "getAll");

    Map<String, AccessPointItem> apItems = new HashMap<String, AccessPointItem>();
    Cursor apLookupCursor = null;
    try {
      final String[] SELECT_ALL = new String[] // @formatter:off
          {"ssid", "bssid", "rssi", "secure", "lat", "lon", "alt", "acc", "msg", "lastCheck"};// @formatter:on
      apLookupCursor = mDB.query(ACCESSPOINT_TABLE, SELECT_ALL, null, null, null, null, null, null);

      if (apLookupCursor != null && apLookupCursor.getCount() > 0 && apLookupCursor.moveToFirst()) {
        do {
          String ssid = apLookupCursor.getString(0);
          String bssid = apLookupCursor.getString(1);

          Integer rssi = apLookupCursor.isNull(2) ? null : apLookupCursor.getInt(2);
          Boolean secure =
              apLookupCursor.isNull(3) ? null : apLookupCursor.getInt(3) != 0 ? true : false;
          Double lat = apLookupCursor.isNull(4) ? null : apLookupCursor.getDouble(4);
          Double lon = apLookupCursor.isNull(5) ? null : apLookupCursor.getDouble(5);
          Double alt = apLookupCursor.isNull(6) ? null : apLookupCursor.getDouble(6);
          Float acc = apLookupCursor.isNull(7) ? null : (float) apLookupCursor.getDouble(7);
          String msg = apLookupCursor.isNull(8) ? null : apLookupCursor.getString(8);
          long lastCheck = apLookupCursor.getLong(9);

          // Same rule as in get: one null location column drops the whole Location.
          Location loc = new Location(TAG);
          try {
            loc.setAccuracy(acc);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            loc.setAltitude(alt);
          } catch (NullPointerException e) {
            loc = null;
          }

          AccessPointItem apItem = new AccessPointItem(ssid, bssid, rssi, secure, loc, msg, lastCheck);

          apItems.put(constructKey(ssid, bssid), apItem);
        } while (apLookupCursor.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "getAll - error", e);
      apItems = null;
      mErrors = true;
    } finally {
      if (apLookupCursor != null) {
        apLookupCursor.close();
      }
    }
    return apItems;
  }

  /**
   * True only when exactly one row was removed; since the pair is the primary key, a pair with no
   * row gives false.
   */
  public synchronized boolean delete(String ssid, String bssid) {
    if (mDB == null || ssid == null || bssid == null) {
      Log.d(TAG, "delete - bad parameter.");
      return false;
    }

    return mDB.delete(ACCESSPOINT_TABLE, "ssid = ? and bssid = ?", new String[] {ssid, bssid}) == 1;
  }

  /**
   * Dropping and recreating the table removes all rows in two statements, using the current
   * schema.
   */
  public synchronized void deleteAll() {
    if (mDB == null) {
      Log.e(TAG, "deleteAll - db null.");
      return;
    }

    Log.d(TAG, "deleteAll");

    mDB.execSQL(DROP_ACCESSPOINT_TABLE);
    mDB.execSQL(CREATE_ACCESSPOINT_TABLE);
  }

  public synchronized boolean isOpen() {
    return mDB != null && mDB.isOpen();
  }

  /**
   * These transaction helpers log and swallow exceptions, so update keeps running after a failed
   * begin, commit mark or end.
   */
  private synchronized void transStart() {
    try {
      mDB.beginTransaction();
    } catch (Exception e) {
      Log.e(TAG, "Exception in transStart: " + e);
    }
  }

  private synchronized void transEnd() {
    try {
      mDB.endTransaction();
    } catch (Exception e) {
      Log.e(TAG, "Exception in transEnd: " + e);
    }
  }

  private synchronized void transSuccessful() {
    try {
      mDB.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "Exception in transSuccessful: " + e);
    }
  }

  /**
   * A failed check reports false, which lets update proceed.
   */
  private synchronized boolean inTransaction() {
    try {
      return mDB.inTransaction();
    } catch (Exception e) {
      Log.e(TAG, "Exception in inTransaction: " + e);
    }
    return false;
  }
}
