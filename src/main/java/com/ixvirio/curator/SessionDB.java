/*
 * Stores network session records in a SQLite table keyed by ssid, secure flag and start time, and
 * reads them back either raw or merged into longer sessions. Callers open it with dbOpen, write
 * batches through update, read through getAll or getAllCoalesced, prune with deleteOld or
 * deleteAll, and close with dbClose; mDB is the shared handle they all check. Public methods other
 * than getAllCoalesced run under the object's lock. Read and delete failures set mErrors, which
 * errors() reports until clearErrors() resets it.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ixvirio.common.Log;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class SessionDB {
	private static final String TAG = "SessionDB";
    private static final String DATABASE_NAME = "session.db";
	private static final int DATABASE_VERSION = 1;
	private static final String SESSION_TABLE = "session";
	/**
	 * The primary key (ssid, secure, startTs) means a second write with the same three values
	 * replaces the existing row through INSERT OR REPLACE.
	 */
	private static final String CREATE_SESSION_TABLE =
			    "CREATE TABLE IF NOT EXISTS " + SESSION_TABLE +
			    " (ssid VARCHAR(64)" +
			    ", secure INTEGER" +
			    ", startTs BIGINT" +
			    ", lastUpdateTs BIGINT" +
			    ", duration INTEGER" +
			    ", data BIGINT" +
			    ", PRIMARY KEY (ssid, secure, startTs));";
	private static final String CREATE_SESSION_TABLE_STARTTS_INDEX =
			    "CREATE INDEX IF NOT EXISTS index_start_time ON " + SESSION_TABLE + " (startTs)";
    private static final String SET_SESSION_TABLE =
            "INSERT OR REPLACE INTO " + SESSION_TABLE +
            " (ssid, secure, startTs, lastUpdateTs, duration, data)" +
            " VALUES (?, ?, ?, ?, ?, ?)";
    private static final String DROP_SESSION_TABLE = "DROP TABLE IF EXISTS " + SESSION_TABLE;
	/**
	 * The public update commits at most this many rows per transaction.
	 */
	private static final int MAX_TRANSACTION_STATEMENTS = 1024;
	/**
	 * getAllCoalesced joins two records when the gap between them is under this many milliseconds,
	 * that is one minute.
	 */
	private static final long MAX_SESSION_DIFF = 60000; // in ms

	/**
	 * Set to true by getAll, deleteOld and deleteAll on failure; only clearErrors sets it back to
	 * false.
	 */
	private boolean         mErrors        = false;
	private SQLiteDatabase  mDB            = null;
	private DBHelper        mDBHelper      = null;

	/**
	 * Creates the table and its start-time index on first open; onUpgrade only logs.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
	    DBHelper(Context context, String filePath) {
	        super(context, filePath, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        Log.d(TAG, "Creating database.");
	        db.execSQL(CREATE_SESSION_TABLE);
	        db.execSQL(CREATE_SESSION_TABLE_STARTTS_INDEX);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	    }
	}

    private SQLiteStatement createSetSqlStatement(SQLiteDatabase db) {
        return db.compileStatement(SET_SESSION_TABLE);
    }
    
    /**
     * Binds one record to the compiled INSERT OR REPLACE statement, storing secure as 1 or 0, and
     * runs it; any exception is logged and turned into false so the caller can stop the batch.
     */
    private boolean set(SQLiteStatement statement,
    		String ssid, boolean secure, long startTs, long lastUpdateTs, int duration, long data) {
        try {
            statement.bindString(1, ssid);
            statement.bindLong(2, secure == true ? 1 : 0);
            statement.bindLong(3, startTs);
            statement.bindLong(4, lastUpdateTs);
            statement.bindLong(5, duration);
            statement.bindLong(6, data);
            statement.execute();
        } catch (Exception e) {
        	Log.e(TAG, "set - error", e);
            return false;
        }
        return true;
    }
    
    /**
     * Writes up to maxCount items from the shared iterator, so the next call resumes where this
     * one stopped. Returns how many were written, or -1 at the first failed write; a count below
     * maxCount means the iterator ran out.
     */
    private int update(SQLiteStatement statement, int maxCount, Iterator<SessionItem> iter) {
        int appliedCount = 0;

        while (appliedCount < maxCount && iter.hasNext() == true) {
        	SessionItem sessionEntry = iter.next();
            boolean res = set(statement, sessionEntry.getSsid(), sessionEntry.getSecure(),
            		sessionEntry.getStartTs(), sessionEntry.getLastUpdateTs(),
            		sessionEntry.getDuration(), sessionEntry.getData());
            
            if (res == false) {
                return -1;
            }
            appliedCount++;
        }
        return appliedCount;
    }
    
	/**
	 * Nulls both handles so the next dbOpen builds a fresh helper and database; exceptions are
	 * only logged.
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
	
	public synchronized boolean dbOpen(Context context, boolean readOnly) {
		return openInternal(context, readOnly);
	}

	/**
	 * Creates the helper once from the app's database path, then opens the database once; if mDB
	 * is already set it is reused as is, so a different readOnly value has no effect until
	 * dbClose. Returns false on any exception or when no handle is obtained.
	 */
	private synchronized boolean openInternal(Context context, boolean readOnly) {
		try {
			if (mDBHelper == null) {
				File dbFilePath = context.getDatabasePath(DATABASE_NAME);
				if (dbFilePath == null) {
					Log.w(TAG, "openInternal - unable to access point db file path.");
					return false;
				}
				mDBHelper= new DBHelper(context, dbFilePath.getPath());
			}
			if (mDB == null) {
				mDB = readOnly ? mDBHelper.getReadableDatabase() : mDBHelper.getWritableDatabase();
				if (mDB == null) {
					Log.w(TAG, "openInternal - failed");
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "openInternal - unable to open the db: "+e);
			return false;
		}
		
		Log.d(TAG, "openInternal - success");
		
		return true;
	}

	synchronized boolean errors() {
		return(mErrors);
	}

	synchronized void clearErrors() {
		mErrors = false;
	}
	
	/**
	 * Writes the whole collection in transactions of up to 1024 rows. Null or empty input counts
	 * as success without touching the database; otherwise the database must be open and not
	 * already inside a transaction.
	 */
	public synchronized boolean update(Collection<SessionItem> updateCollection) {
		boolean result;
		int nApplied = 0;
		
		if (updateCollection == null) {
			// It's safe to assume that null implies empty.
			return true;
		}
		
		if (updateCollection.isEmpty() == true) {
			return true;
		}
		
		if (isOpen() == false || inTransaction() == true) {
			Log.e(TAG, "update - db not in good state.  Needs to be open and not in a transaction.");
			return false;
		}

		Iterator<SessionItem> iter = updateCollection.iterator();
		// Seeding with the batch size makes the loop run at least once, and it repeats only while
		// a batch was full. For 2500 items the batches are 1024, 1024 and 452, and the third ends
		// the loop; for exactly 2048 a third, empty batch runs before the loop stops.
		int appliedCount = MAX_TRANSACTION_STATEMENTS;
		while (appliedCount == MAX_TRANSACTION_STATEMENTS) {
			transStart();		
			try {
				SQLiteStatement statement = createSetSqlStatement(mDB); 
				try {
					appliedCount = update(statement, MAX_TRANSACTION_STATEMENTS, iter);
					// Returning here skips transSuccessful, so the finally blocks close the
					// statement and end the transaction without committing this batch, while
					// batches committed earlier stay in the table.
					if (appliedCount == -1) {
						Log.e(TAG, "update - update failed.");
						return false;
					}
					nApplied += appliedCount;
				} finally {
					statement.close();
				}
				transSuccessful();
			} finally {
				transEnd();
			}
		}

		// Did we get all the entries in the set applied?
		int setSize = updateCollection.size();
		// A mismatch is logged and returns false, even though the rows already applied stay
		// committed.
		if (nApplied == setSize) {
			result = true;
		} else {
			result = false;
			Log.w(TAG, String.format(Locale.US,
					"update - applied %d out of %d updates.", nApplied, setSize));
		}
		
		return result;
	}

	/**
	 * Merges records from getAll into longer sessions. Since getAll's set runs newest start first,
	 * each record is compared with the last kept item, which began later; the same ssid and secure
	 * flag plus a gap under a minute, from the older record's lastUpdateTs to the kept item's
	 * startTs, join them. Returns null when getAll does.
	 */
	public SortedSet<SessionItem> getAllCoalesced() {
		SortedSet<SessionItem> resultSet;
		SortedSet<SessionItem> allResultSet;
		SessionItem itemPrev = null;
		
		allResultSet = getAll();
		if (allResultSet == null) {
			return(null);
		}
		
		resultSet = new TreeSet<SessionItem>();

		for (SessionItem itemNext : allResultSet) {
			String ssid = itemNext.getSsid();
			boolean secure = itemNext.getSecure();
			
			if (itemPrev == null ||
					itemPrev.getSsid().equals(ssid) == false ||
					itemPrev.getSecure() != secure ||
					(itemPrev.getStartTs() - itemNext.getLastUpdateTs()) >= MAX_SESSION_DIFF) {
				resultSet.add(itemNext);
				itemPrev = itemNext;
				continue;
			}
			
			// The merged item takes the older start and the newer last update and sums duration
			// and data. Example: kept start 100000, last 150000, 30 s, 2000 bytes; next start
			// 20000, last 70000, 20 s, 500 bytes; gap 30000 is under 60000, giving start 20000,
			// last 150000, 50 s, 2500 bytes.
			long startTs = itemNext.getStartTs();
			long lastUpdateTs = itemPrev.getLastUpdateTs();
			int duration = itemPrev.getDuration() + itemNext.getDuration();
			long data = itemPrev.getData() + itemNext.getData();
			SessionItem itemNew = new SessionItem(ssid, secure, startTs, lastUpdateTs, duration, data);
			/* Assume uniqueness of the key (ssid/secure/startTs) in the allResultSet.
			 */
			resultSet.remove(itemPrev);
			// remove finds the kept item through compareTo, that is by startTs alone, and the
			// merged item then takes its place under the older start time.
			resultSet.add(itemNew);
			itemPrev = itemNew;
		}
		
		return resultSet;
	}
	
	/**
	 * Reads every row into a set ordered newest start first. Returns null if the database is not
	 * open or on any exception (setting mErrors), and an empty set when the table has no rows.
	 * Because SessionItem compares by startTs alone, rows that share a start time but differ in
	 * ssid or secure collapse to the first one added.
	 */
	public SortedSet<SessionItem> getAll() {
		// Get all session stats.
		synchronized(this) {
			if (mDB == null) {
				Log.e(TAG, "get - null due to BAD PARAMETER");
				return null;
			}
			
			Log.d(TAG, "getAll");
			
			SortedSet<SessionItem> resultSet = new TreeSet<SessionItem>();
			
			Cursor c = null;
			try {
			    String columns[] = new String[] { "ssid", "secure", "startTs", "lastUpdateTs", "duration", "data" };
	            c = mDB.query(SESSION_TABLE, columns, null, null, null, null, null, null);
	            if (c == null || c.getCount() <= 0 || c.moveToFirst() == false) {
	            	if (c != null) {
	            		c.close();
	            		c = null;
	            	}
	            	return(resultSet);
	            }
	            do {
					String ssid = c.getString(0);
					// Any nonzero stored value reads as secure.
					boolean secure = (c.getInt(1) == 0) ? false : true;
					long startTs = c.getLong(2);
					long lastUpdateTs = c.getLong(3);
					int duration = c.getInt(4);
					long data = c.getLong(5);
					SessionItem sessionItem = new SessionItem(ssid, secure, startTs, lastUpdateTs, duration, data);
	                resultSet.add(sessionItem);
	            } while (c.moveToNext() == true);
	            c.close();
	            c = null;
	            return(resultSet);
			} catch (Exception e) {
				Log.e(TAG, "getAll - error", e);
				mErrors = true;
				return(null);
			} finally {
	            if (c != null) {
	                c.close();
	            }				
			}
		}
	}

	/**
	 * Deletes rows whose startTs is below the given millisecond time; returns false if the
	 * database is not open, if the delete throws (setting mErrors), or if it reports a negative
	 * count.
	 */
	public synchronized boolean deleteOld(long oldestTsMsec) {
		if (mDB == null) {
			return(false);
		}
		Log.d(TAG, "deleteOld");
		try {
			long numDeleted = mDB.delete(SESSION_TABLE, 
					String.format(Locale.US, "startTs < '%d'", oldestTsMsec),
					null);
			if (numDeleted < 0) {
			    return(false);
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteOld - error");
			mErrors = true;            
			return(false);
		}
		return(true);
	}
	
	/**
	 * Empties the table by dropping and recreating it and its index inside one transaction, so a
	 * failure partway is not committed; errors set mErrors.
	 */
	public synchronized void deleteAll() {
	    if (mDB == null) {
	        Log.e(TAG, "deleteAll - db null.");
	        return;
	    }
	    Log.d(TAG, "deleteAll");
	    
	    transStart();
	    try {
	        mDB.execSQL(DROP_SESSION_TABLE);
	        mDB.execSQL(CREATE_SESSION_TABLE);
	        mDB.execSQL(CREATE_SESSION_TABLE_STARTTS_INDEX);
	        transSuccessful();
	    } catch (Exception e) {
	        Log.e(TAG, "deleteAll - error", e);
	        mErrors = true;            
        } finally {
            transEnd();
        }
	}

    synchronized boolean isOpen() {
        return(mDB != null && mDB.isOpen() == true);
    }

   	/**
   	 * The transaction helpers log and swallow exceptions, so callers carry on even if a step
   	 * fails; they use mDB directly, so callers check it first.
   	 */
   	private synchronized void transStart() {
        try {
            mDB.beginTransaction();
        } catch (Exception e) {
            Log.e(TAG, "Exception in transStart: "+e);
        }
	}

	private synchronized void transEnd() {
        try {
            mDB.endTransaction();
        } catch (Exception e) {
            Log.e(TAG, "Exception in transEnd: "+e);
        }
	}

	private synchronized void transSuccessful() {
	    try {
	        mDB.setTransactionSuccessful();
	    } catch (Exception e) {
	        Log.e(TAG, "Exception in transSuccessful: "+e);
	    }
	}

	/**
	 * An exception reads as not being in a transaction.
	 */
	private synchronized boolean inTransaction() {
        try {
            return(mDB.inTransaction());
        } catch (Exception e) {
            Log.e(TAG, "Exception in inTransaction: "+e);
        }
        return(false);
	}
}
