/*
 * Holds one access point record as read from or written to AccessPointDB, identified by ssid and
 * bssid. The rssi, security, location and message fields are nullable, with null meaning not
 * known, and the has* methods test them for null. The lastCheck field uses LAST_CHECK_NEVER to
 * mark a record never checked for a message.
 */
package com.ixvirio.connectsdk;

import android.location.Location;

/**
 * Convenience object for use with AccessPointDB.
 */
public class AccessPointItem {

  /**
   * Zero; hasCheckedForMessage treats only this exact value as never checked.
   */
  public static final long LAST_CHECK_NEVER = 0;

  private String mSsid;
  private String mBssid;
  private Integer mRssi;
  private Boolean mSecure;
  private Location mLocation;
  private String mMsg;
  private long mLastCheck;

  /**
   * Leaves rssi, security and location unknown (null).
   */
  AccessPointItem(String ssid, String bssid, String msg, long lastCheck) {
    mSsid = ssid;
    mBssid = bssid;
    mRssi = null;
    mSecure = null;
    mLocation = null;
    mMsg = msg;
    mLastCheck = lastCheck;
  }

  AccessPointItem(String ssid, String bssid, Integer rssi, Boolean secure, Location loc, String msg,
      long lastCheck) {

    mSsid = ssid;
    mBssid = bssid;
    mRssi = rssi;
    mSecure = secure;
    mLocation = loc;
    mMsg = msg;
    mLastCheck = lastCheck;
  }

  /**
   * A missing rssi maps to Integer.MIN_VALUE, so comparing by this value ranks items without a
   * reading below any measured one.
   */
  int getComparableRssi() {
    return mRssi == null ? Integer.MIN_VALUE : mRssi;
  }

  boolean hasRssi() {
    return mRssi != null;
  }

  boolean hasLocationData() {
    return mLocation != null;
  }

  boolean hasSecurity() {
    return mSecure != null;
  }

  boolean hasMsg() {
    return mMsg != null;
  }

  boolean hasCheckedForMessage() {
    return mLastCheck != LAST_CHECK_NEVER;
  }

  /**
   * Needs rssi, location and security all present; message and lastCheck are not considered.
   */
  boolean isSuitableForLog() {
    return hasRssi() && hasLocationData() && hasSecurity();
  }

  String getSsid() {
    return mSsid;
  }

  String getBssid() {
    return mBssid;
  }

  long getLastCheck() {
    return mLastCheck;
  }

  Boolean getSecure() {
    return mSecure;
  }

  Integer getRssi() {
    return mRssi;
  }

  String getMsg() {
    return mMsg;
  }

  Location getLocation() {
    return mLocation;
  }

  void setRssi(int rssi) {
    mRssi = rssi;
  }

  void setLocation(Location location) {
    mLocation = location;
  }

  void setSecure(boolean secure) {
    mSecure = secure;
  }

  void setMsg(String msg) {
    mMsg = msg;
  }

  void setLastCheck(long lastCheck) {
    mLastCheck = lastCheck;
  }

  @Override
  public String toString() {
    return "{ " + mSsid + ", " + mBssid + ", " + mRssi + ", " + mSecure + ", "
        + mLocation + ", " + mMsg + ", " + mLastCheck + " }";
  }
}
