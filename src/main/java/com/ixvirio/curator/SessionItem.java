/*
 * Holds one network session record: name, secure flag, start and last-update times, duration in
 * seconds and data in bytes, all fixed at construction. Items order by start time, newest first,
 * which the sorted sets built by SessionDB rely on.
 */
package com.ixvirio.curator;

public class SessionItem implements Comparable<SessionItem> {
	private String mSsid;
	private boolean mSecure;
	private long mStartTs;
	private long mLastUpdateTs;
	private int mDuration; // in seconds
	private long mData; // in bytes
	
	public SessionItem(String ssid, boolean secure, long startTs, long lastUpdateTs, int duration, long data) {
		mSsid = ssid;
		mSecure = secure;
		mStartTs = startTs;
		mLastUpdateTs = lastUpdateTs;
		mDuration = duration;
		mData = data;
	}
	
	public String getSsid() {
		return(mSsid);
	}
	public boolean getSecure() {
		return(mSecure);
	}
	public long getStartTs() {
		return(mStartTs);
	}
	public long getLastUpdateTs() {
		return(mLastUpdateTs);
	}
	public int getDuration() {
		return(mDuration);
	}
	public long getData() {
		return(mData);
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");
		builder.append(mSsid);
		builder.append(", ");
		builder.append(mSecure);
		builder.append(", ");
		builder.append(mStartTs);
		builder.append(", ");
		builder.append(mLastUpdateTs);
		builder.append(", ");
		builder.append(mDuration);
		builder.append(", ");
		builder.append(mData);
		builder.append(" }");
		return(builder.toString());		
	}
	@Override
	public int compareTo(SessionItem another) {
		if (this.mStartTs > another.mStartTs) {
			return(-1);
		} else if (this.mStartTs < another.mStartTs) {
			return(1);
		}
		return(0);
	}
}
