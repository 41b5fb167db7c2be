/*
 * Routes every logging call either to an installed ILogger or, when none is set, to
 * android.util.Log. The static field mLogger is the only shared state: setLog writes it, and each
 * wrapper reads it on every call, so a change takes effect from the next call on. Each wrapper
 * returns the result of whichever backend ran, unchanged.
 */
package com.ixvirio.common;

/**
 * Log class that forwards to an ILogger when one is set, otherwise to android.util.Log.
 */
public class Log
{
  /**
   * These are copied from the platform so callers can pass levels to println and isLoggable; no
   * method translates them, so an ILogger sees the same numbers.
   */
  public static final int VERBOSE = android.util.Log.VERBOSE;//2
  public static final int DEBUG = android.util.Log.DEBUG;//3
  public static final int INFO = android.util.Log.INFO;//4
  public static final int WARN = android.util.Log.WARN;//5
  public static final int ERROR = android.util.Log.ERROR;//6
  public static final int ASSERT = android.util.Log.ASSERT;//7

  /**
   * Null selects android.util.Log for every method.
   */
  private static ILogger mLogger = null;


  /**
   * Passing null switches back to platform logging; nothing else is reset beyond this assignment.
   */
  public static void setLog(ILogger logger)
  {
    mLogger = logger;
  }

  /**
   * Each wrapper below has this shape: test mLogger, call the same-named android.util.Log method
   * when it is null, otherwise call the ILogger one.
   */
  public static int d(String tag, String msg, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.d(tag, msg, tr);
    }

    return mLogger.d(tag, msg, tr);
  }

  public static int d(String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.d(tag, msg);
    }

    return mLogger.d(tag, msg);
  }

  public static int e(String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.e(tag, msg);
    }

    return mLogger.e(tag, msg);
  }

  public static int e(String tag, String msg, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.e(tag, msg, tr);
    }

    return mLogger.e(tag, msg, tr);
  }

  public static String getStackTraceString(Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.getStackTraceString(tr);
    }

    return mLogger.getStackTraceString(tr);
  }

  public static int i(String tag, String msg, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.i(tag, msg, tr);
    }

    return mLogger.i(tag, msg, tr);
  }

  public static int i(String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.i(tag, msg);
    }

    return mLogger.i(tag, msg);
  }

  /**
   * With an ILogger installed, the answer comes only from it, so the platform's per-tag level is
   * not consulted.
   */
  public static boolean isLoggable(String tag, int level)
  {
    if (mLogger == null) {
      return android.util.Log.isLoggable(tag, level);
    }

    return mLogger.isLoggable(tag, level);
  }

  /**
   * The priority is passed through as given; for example, WARN arrives as 5 at either backend.
   */
  public static int println(int priority, String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.println(priority, tag, msg);
    }

    return mLogger.println(priority, tag, msg);
  }

  public static int v(String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.v(tag, msg);
    }

    return mLogger.v(tag, msg);
  }

  public static int v(String tag, String msg, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.v(tag, msg, tr);
    }

    return mLogger.v(tag, msg, tr);
  }

  public static int w(String tag, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.w(tag, tr);
    }

    return mLogger.w(tag, tr);
  }

  public static int w(String tag, String msg, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.w(tag, msg, tr);
    }

    return mLogger.w(tag, msg, tr);
  }

  public static int w(String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.w(tag, msg);
    }

    return mLogger.w(tag, msg);
  }

  public static int wtf(String tag, String msg)
  {
    if (mLogger == null) {
      return android.util.Log.wtf(tag, msg);
    }

    return mLogger.wtf(tag, msg);
  }

  public static int wtf(String tag, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.wtf(tag, tr);
    }

    return mLogger.wtf(tag, tr);
  }

  public static int wtf(String tag, String msg, Throwable tr)
  {
    if (mLogger == null) {
      return android.util.Log.wtf(tag, msg, tr);
    }

    return mLogger.wtf(tag, msg, tr);
  }
}
