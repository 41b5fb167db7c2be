/*
 * Wraps one named private SharedPreferences file for typed reads and writes. The constructor opens
 * the file and, unless read-only, creates one editor that every put and remove share. The
 * two-argument puts commit at once, while the overloads with a commit flag let several changes
 * collect on that editor until commit or apply is called. Doubles are kept as the raw bits of a
 * long.
 */
package com.ixvirio.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsHelper
{
  private final static String TAG = "PrefsHelper";

  private String mBundle = null;
  private SharedPreferences mSp = null;
  private SharedPreferences.Editor mSpEdit = null;

  /**
   * When readOnly is true, mSpEdit stays null, so put, putStringSet, remove, commit and apply must
   * not be called on that instance.
   */
  public PrefsHelper(Context context, String bundle, boolean readOnly) {

    mBundle = bundle;
    mSp = context.getSharedPreferences(bundle, Context.MODE_PRIVATE);
    if (readOnly)
      mSpEdit = null;
    else
      mSpEdit = mSp.edit();
  }

  public PrefsHelper(Context context, String bundle) {
    this(context, bundle, false);
  }

  public String getBundle() { return mBundle; }

  public boolean contains(String key) {
    return mSp.contains(key);
  }

  public int get(String key, int defValue) {
    return mSp.getInt(key, defValue);
  }

  public long get(String key, long defValue) {
    return mSp.getLong(key, defValue);
  }

  public float get(String key, float defValue) {
    return mSp.getFloat(key, defValue);
  }

  /**
   * Reads a long and reinterprets its bits; for example, a default of 1.5 becomes the bits
   * 0x3FF8000000000000 and, if the key is absent, converts back to 1.5.
   */
  public double get(String key, double defValue) {
    return Double.longBitsToDouble(get(key, Double.doubleToRawLongBits(defValue)));
  }

  public boolean get(String key, boolean defValue) {
    return mSp.getBoolean(key, defValue);
  }

  public String get(String key, String defValue) {
    return mSp.getString(key, defValue);
  }

  @SuppressLint("NewApi")
  public Set<String> getStringSet(String key, Set<String> defValues) {
    return mSp.getStringSet(key, defValues);
  }
  
  public void put(String key, int value) {
    put(key, value, true);
  }

  public void put(String key, long value) {
    put(key, value, true);
  }

  public void put(String key, float value) {
    put(key, value, true);
  }

  public void put(String key, double value) {
    put(key, value, true);
  }

  public void put(String key, boolean value) {
    put(key, value, true);
  }

  public void put(String key, String value) {
    put(key, value, true);
  }

  @SuppressLint("NewApi")
  public void putStringSet(String key, Set<String> value) {
    putStringSet(key, value, true);
  }
  
  public void remove(String Key) {
    remove(Key, true);
  }

  /**
   * Pass false to batch several edits and write them once with commit or apply.
   */
  public void put(String key, int value, boolean commit) {
    mSpEdit.putInt(key, value);
    if (commit)
      commit();
  }

  public void put(String key, long value, boolean commit) {
    mSpEdit.putLong(key, value);
    if (commit)
      commit();
  }

  public void put(String key, float value, boolean commit) {
    mSpEdit.putFloat(key, value);
    if (commit)
      commit();
  }

  /**
   * The value is stored through the long overload, so only get(key, double) reads it back as the
   * same value.
   */
  public void put(String key, double value, boolean commit) {
    put(key, Double.doubleToRawLongBits(value), commit);
  }

  public void put(String key, boolean value, boolean commit) {
    mSpEdit.putBoolean(key, value);
    if (commit)
      commit();
  }

  public void put(String key, String value, boolean commit) {
    mSpEdit.putString(key, value);
    if (commit)
      commit();
  }
  
  @SuppressLint("NewApi")
  public void putStringSet(String key, Set<String> value, boolean commit) {
    mSpEdit.putStringSet(key, value);
    if (commit)
      commit();
  }
  
  public void remove(String key, boolean commit) {
    mSpEdit.remove(key);
    if (commit)
      commit();
  }
  
  /**
   * commit writes synchronously and its boolean result is discarded; apply writes in the
   * background and returns at once.
   */
  public void commit() {
    mSpEdit.commit();
  }

  public void apply() {
    mSpEdit.apply();
  }
}
