/*
 * Declares a logger whose methods have the same names, parameters and return types as the static
 * methods of android.util.Log, so an implementation set through Log.setLog receives each call that
 * Log would otherwise send to the platform.
 */
package com.ixvirio.common;

/**
 * ILogger interface wraps up for Android Log class calls.
 */
public interface ILogger
{
  public int d(String tag, String msg);

  public int d(String tag, String msg, Throwable tr);

  public int e(String tag, String msg);

  public int e(String tag, String msg, Throwable tr);

  public String getStackTraceString(Throwable tr);

  public int i(String tag, String msg);

  public int i(String tag, String msg, Throwable tr);

  /**
   * Log returns this answer unchanged to its callers.
   */
  public boolean isLoggable(String tag, int level);

  public int println(int priority, String tag, String msg);

  public int v(String tag, String msg);

  public int v(String tag, String msg, Throwable tr);

  public int w(String tag, String msg);

  public int w(String tag, String msg, Throwable tr);

  public int w(String tag, Throwable tr);

  public int wtf(String tag, String msg);

  public int wtf(String tag, String msg, Throwable tr);

  public int wtf(String tag, Throwable tr);
}
