/*
 * Routes the shared Log facade into Hotspot's log store, so every level call becomes a
 * Hotspot.hotspotLog line, plus a stack-trace entry when a Throwable is given. init installs one
 * Logger through Log.setLog, guarded by sLogName. That field is set only by setLogFileName, which
 * initLog reaches through convertLogFileName. Before that, initLog archives the previous log files
 * in the external storage root whenever the stored LAST_VERSION differs from
 * Hotspot.hotspotVersion(), then saves the new version.
 */
package com.ixvirio.connectsdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.ixvirio.common.ILogger;
import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;

/** Implementation of ILogger<br>
 * Converts logcat format log messages to HotSpot Logs format for
 * reporting to server and storage on device.
 *
 */
public class Logger implements ILogger {

	private static final String TAG = "Logger";

	/**
	 * If initLog fails before setLogFileName runs, sLogName stays null, so the next init call
	 * repeats the whole setup, including Hotspot.setLoggingEnabled.
	 */
	public static void init(Context ctx) {
		// Use app context to prevent leaks
		final Context appCtx = ctx.getApplicationContext();
		// Initialize the logs once
		if (sLogName == null) {
			Resources res = null;
			res = appCtx.getResources();

			// Enable hotspot logging
			Hotspot.setLoggingEnabled(ctx, res.getBoolean(R.bool.ds_logging));

			// Initialize the log name
			initLog(appCtx, appCtx.getString(R.string.app_name));

			// connect_ell is optional: if reading the resource throws, the exception is swallowed
			// and ell stays false, so debug messages keep DEBUG priority.
			boolean ell = false;
			try {
				ell = res.getBoolean(R.bool.connect_ell);
			}
			catch (Exception ex) {}

			Log.setLog(new Logger(ell));
		}
	}

	/*
	 * Private logger implementation
	 */
	private Logger(boolean ell) {
		mEll = ell;
	}

	private boolean mEll;

	@Override
	public int d(String tag, String msg, Throwable tr) {
		// With ell on, debug text is stored at INFO priority, but the returned value is still
		// DEBUG.
		Hotspot.hotspotLog(tag, (mEll ? android.util.Log.INFO : android.util.Log.DEBUG), msg);
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.DEBUG;
	}

	@Override
	public int d(String tag, String msg) {
		Hotspot.hotspotLog(tag, (mEll ? android.util.Log.INFO : android.util.Log.DEBUG), msg);
		return android.util.Log.DEBUG;
	}

	@Override
	public int e(String tag, String msg) {
		Hotspot.hotspotLog(tag, android.util.Log.ERROR, msg);
		return android.util.Log.ERROR;
	}

	@Override
	public int e(String tag, String msg, Throwable tr) {
		Hotspot.hotspotLog(tag, android.util.Log.ERROR, msg);
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.ERROR;
	}

	@Override
	public String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	@Override
	public int i(String tag, String msg, Throwable tr) {
		Hotspot.hotspotLog(tag, android.util.Log.INFO, msg);
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.INFO;
	}

	@Override
	public int i(String tag, String msg) {
		Hotspot.hotspotLog(tag, android.util.Log.INFO, msg);
		return android.util.Log.INFO;
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		// Only INFO and above count as loggable, whatever ell is, even though the d and v methods
		// still forward their messages.
		return level >= android.util.Log.INFO;
	}

	@Override
	public int println(int priority, String tag, String msg) {
		// The priority is forwarded unchanged, so callers can store any level, including ones that
		// match no named method.
		Hotspot.hotspotLog(tag, priority, msg);
		return priority;
	}

	@Override
	public int v(String tag, String msg) {
		Hotspot.hotspotLog(tag, android.util.Log.VERBOSE, msg);
		return android.util.Log.VERBOSE;
	}

	@Override
	public int v(String tag, String msg, Throwable tr) {
		Hotspot.hotspotLog(tag, android.util.Log.VERBOSE, msg);
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.VERBOSE;
	}

	@Override
	public int w(String tag, Throwable tr) {
		// This overload stores only the stack trace, with no message line.
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.WARN;
	}

	@Override
	public int w(String tag, String msg, Throwable tr) {
		Hotspot.hotspotLog(tag, android.util.Log.WARN, msg);
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.WARN;
	}

	@Override
	public int w(String tag, String msg) {
		Hotspot.hotspotLog(tag, android.util.Log.WARN, msg);
		return android.util.Log.WARN;
	}

	@Override
	public int wtf(String tag, String msg) {
		// wtf has no level of its own here and is stored and reported as ERROR.
		Hotspot.hotspotLog(tag, android.util.Log.ERROR, msg);
		return android.util.Log.ERROR;
	}

	@Override
	public int wtf(String tag, Throwable tr) {
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.ERROR;
	}

	@Override
	public int wtf(String tag, String msg, Throwable tr) {
		Hotspot.hotspotLog(tag, android.util.Log.ERROR, msg);
		Hotspot.hotspotLogStackTrace(tag, tr);
		return android.util.Log.ERROR;
	}

	/*
	 * Private log management support
	 */
	/*
	 *   app.txt file -> app_<seconds since epoch>.txt
	 */

	private final static String SETTINGS_BUNDLE = "Logger";
	private static String sLogName = null;

	/**
	 * Archiving runs when LAST_VERSION is empty (first run) or differs from the current Hotspot
	 * version. For example, "My App" with currentTimeMillis 1234567 gives stamp "1234", so
	 * my_app.txt is renamed to my_app_1234.txt. The file name is then set on every call, archive
	 * or not. Any exception is logged and swallowed, so init never fails because of it.
	 */
	protected static void initLog(Context ctx, String appName) {
		try {
			// Version that last handled the log files
			String oldVersionKey = getLastVersion(ctx);
			// Do we need to handle logs files?
			if (oldVersionKey.isEmpty() || !oldVersionKey.equals(Hotspot.hotspotVersion())) {

				// One stamp is shared by both renames so the archived pair carries the same
				// suffix.
				String stampSec = Long.toString(System.currentTimeMillis() / 1000);

				String log = getLogFileName(ctx, appName);
				moveLogInSDRoot(log, log.replace(".txt", "_" + stampSec + ".txt"));

				String log_eval = "ds_eval_mode.txt";
				moveLogInSDRoot(log_eval, log_eval.replace(".txt", "_" + stampSec + ".txt"));

				// Save version we have for next time around
				setLastVersion(ctx, Hotspot.hotspotVersion());
			}
			// Always calls this.
			convertLogFileName(ctx, appName);
		}
		catch (Exception ex) {
			android.util.Log.e(TAG, "initLog - error", ex);
			Hotspot.hotspotLog(TAG, "Exception in initLog: " + ex.toString());
		}

	}

	private static void convertLogFileName(Context ctx, String appName) {
		String normalLogFileName;

		// The name given to Hotspot has no .txt suffix: "My App" becomes "my_app". An empty app
		// name falls back to "error_in_config".
		if (appName.length() > 0) {
			normalLogFileName = appName.toLowerCase().replace(" ", "_");
		}
		else {
			normalLogFileName = "error_in_config";
		}
		setLogFileName(ctx, normalLogFileName);
		Hotspot.hotspotLog(TAG, android.util.Log.INFO, "convertLogFileName: normal log file name: " + normalLogFileName);
	}

	private static String getLogFileName(Context ctx, String appName) {
		return appName.toLowerCase().replace(" ", "_") + ".txt";
	}

	private static void setLogFileName(Context ctx, String fileName) {
		Hotspot.hotspotSetLogFileName(ctx, fileName);
		sLogName = fileName;
		Hotspot.hotspotLog(TAG, android.util.Log.INFO, "setLogFileName: " + fileName);
	}

	private static void setLastVersion(Context context, String value) {
		final PrefsHelper prefs = new PrefsHelper(context, SETTINGS_BUNDLE, false);
		prefs.put("LAST_VERSION", value);
	}

	private static String getLastVersion(Context context) {
		final PrefsHelper prefs = new PrefsHelper(context, SETTINGS_BUNDLE, true);
		return prefs.get("LAST_VERSION", "");
	}

	private static String atSDRoot(String filename) {
		// Log files live directly in the external storage root, not in an app-private directory.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + filename;
	}

	private static void moveLogInSDRoot(String source, String target) {
		File oldFile = new File(atSDRoot(source));
		File newFile = new File(atSDRoot(target));
		// A file is renamed only when the source exists and the target does not, so an archive
		// that already exists is never overwritten and a missing log is skipped quietly.
		if (oldFile.exists() && !newFile.exists()) {
			if (oldFile.renameTo(newFile)) {
				oldFile.delete();
			}
		}
	}

}
