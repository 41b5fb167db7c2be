package com.ixvirio.connectsdk;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class that represents a single entry in a scan list.
 */
class ScanEntry {
	private static final String TAG = "ScanEntry";

	static final int PERMANENTLY_BLACKLISTED = -1;
	static final int NOT_BLACKLISTED = 0;
	static final int BLACKLISTED = 1;

	/** The SSID for the scan entry. */
	SSID ssid;
	/** The BSSID for the scan entry. */
	String bssid;
	/** The capabilities for the scan entry */
	String capabilities;
	/** The RSSI for the scan entry */
	int rssi;
	/** The timestamp for the scan entry */
	long timestamp;
	/** The timestamp at which entry was first seen */
	private long firstSeen;
	/** Blacklist status (-1=permanently blacklisted, 0=not blacklisted, 1=blacklisted) */
	private int blacklisted;
	/** The timestamp at which BSSID has been set to be blacklisted until. */
	private long blacklistedUntil;
	/** SSID managed flag. */
	private int managedFlag;
	/** Whether or not scan entry corresponds to a captive portal. */
	private Boolean portal;

	/** Whether or not entry was inserted. */
	private boolean inserted;

	/**
	 * Constructor for class.
	 * @param ssid the {@code SSID} for this entry.
	 * @param bssid the BSSID for this entry as a {@code String}.
	 * @param capabilities the capabilities string for this entry.
	 * @param rssi the RSSI for this entry.
	 * @param timestamp the timestamp for this entry.
	 * @param managedFlag the managed flag for this entry.
	 */
	ScanEntry(SSID ssid, String bssid, String capabilities, int rssi, long timestamp, int managedFlag) {
		// 0 means "first seen unknown" until setFirstSeen() is called.
		this.firstSeen = 0;
		this.ssid = ssid;
		this.bssid = bssid;
		this.capabilities = capabilities;
		this.rssi = rssi;
		this.timestamp = timestamp;
		this.managedFlag = managedFlag;

		this.portal = null;
		this.blacklisted = NOT_BLACKLISTED;
		this.blacklistedUntil = 0L;

		// The SSID's security is derived from the capabilities only when the SSID has none yet. If
		// capabilities is null it stays unknown, so isSecure() throws and isOpen() returns false.
		// ssid must be non-null.
		if ((this.ssid.secure() == null) && (capabilities != null)) {
			this.ssid.setSecurity(secureCapabilities());
		}
	}

	/**
	 * Get the first time this scan entry was seen.
	 * @return the first time seen as time in milliseconds from the epoch (0=unknown).
	 */
	long getFirstSeen() {
		return this.firstSeen;
	}

	/**
	 * Set the first seen time for this scan entry.
	 * @param time the time in milliseconds from the epoch
	 * @return this scan entry
	 */
	ScanEntry setFirstSeen(long time) {
		this.firstSeen = time;
		return this;
	}

	/**
	 * Get the time until which this ScanEntry is to be blacklisted.
	 * @return time in milliseconds from the epoch (negative = permanently blacklisted, 0 = not blacklisted).
	 */
	long getBlacklistedUntil() {
		return this.blacklistedUntil;
	}

	/**
	 * Set blacklist status of bssid/ssid pair with time specification.
	 * @param time the time in milliseconds from the epoch, until which to blacklist this bssid/ssid.
	 *          If time < {@code now}, the setting is reverted to NOT_BLACKLISTED.
	 *          If time is negative, the ssid/bssid is PERMANENTLY_BLACKLISTED.
	 * @param now the time in milliseconds from the epoch for now.
	 * @return this ScanEntry.
	 */
	ScanEntry setBlacklistedUntil(long time, long now) {
		// A past positive time clears the status and is stored as 0, so getBlacklistedUntil() then
		// reports "not blacklisted". For example, time=1000 and now=2000 gives NOT_BLACKLISTED
		// with 0 stored. time == now still counts as blacklisted.
		if (time > 0) {
			if (time >= now) {
				this.blacklisted = BLACKLISTED;
			} else {
				this.blacklisted = NOT_BLACKLISTED;
				time = 0;
			}
		} else if (time == 0) {
			this.blacklisted = NOT_BLACKLISTED;
		} else {
			// A negative time is stored as given and marks the entry permanently blacklisted
			// regardless of now.
			this.blacklisted = PERMANENTLY_BLACKLISTED;
		}

		this.blacklistedUntil = time;
		return this;
	}

	/**
	 * Determine if this ScanEntry is blacklisted.
	 * @return blacklist status of scan entry.
	 */
	boolean isBlacklisted() {
		return (this.blacklisted != NOT_BLACKLISTED);
	}

	/**
	 * Copies the blacklist status from a map keyed by hex SSID, so every BSSID with that SSID
	 * inherits it. Entries not in the map keep their current status. A mapped value must be
	 * non-null because it is unboxed to long.
	 */
	ScanEntry updateBlackList(HashMap<String, Long> blacklist, long now) {
		String s = this.ssid.getHexSsid();
		if (blacklist.containsKey(s)) {
			setBlacklistedUntil(blacklist.get(s), now);
			Log.d(TAG, "updateBlackList - Inheriting blacklisted status for " + s + "/" + this.bssid);
		}
		return this;
	}

	/**
	 * Check if this entry represents a secured network.
	 * @return true if the network is secured, false if not.
	 * @throws Exception if {@code SSID} internal security representation was not set.
	 */
	boolean isSecure() throws Exception {
		// Unknown security is an error here, whereas isOpen() treats it as not open. So !isOpen()
		// does not imply secure.
		Boolean secure = this.ssid.secure();
		if (secure != null) {
			return secure;
		} else {
			throw new Exception();
		}
	}

	/**
	 * Check if this entry represents an open network.
	 * @return true if the network is open, false if not.
	 */
	boolean isOpen() {
		Boolean secure = this.ssid.secure();
		// Only a known, non-secure SSID counts as open.
		return secure != null && !secure;
	}

	/**
	 * Used to check the capabilities of a {@code ScanEntry} to determine if its
	 * security is 'secure'.
	 * @return true if the capabilities of this entry are to be considered
	 *         "secure", false if not.
	 */
	private boolean secureCapabilities() {
		return CoreUtils.hasSecureCapability(this.capabilities);
	}

	/**
	 * Set the managed flag of this entry.
	 * @param managed the int representing the managed status.
	 * @return this {@code ScanEntry}.
	 */
	ScanEntry setManagedFlag(int managed) {
		this.managedFlag = managed;
		return this;
	}

	/**
	 * Get the scan entry's managed flag.
	 * @return the entry's managed flag.
	 */
	int getManagedFlag() {
		return this.managedFlag;
	}

	/**
	 * Is the entry's managed status unknown?
	 * @return true if the status is unknown, false if not.
	 */
	boolean isUnknown() {
		// -1 means unknown. 0 and 1 are managed, and 2 and 3 are unmanaged. Preferred (1) is also
		// managed, and private (2) is also unmanaged.
		return (this.managedFlag == ScanList.UNKNOWN);
	}
	/**
	 * Is the entry managed (flag 0 or 1)?
	 * @return true if the status is managed, false if not.
	 */
	boolean isManaged() {
		switch (this.managedFlag) {
			case ScanList.ACTIVE:
			case ScanList.PREFERRED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Is the entry unmanaged (flag 2 or 3)?
	 * @return true if the status is unmanaged, false if not.
	 */
	boolean isUnmanaged() {
		return (this.managedFlag == ScanList.PRIVATE)
				|| (this.managedFlag == ScanList.EXCLUDED);
	}

	/**
	 * Is the entry preferred?
	 * @return true if the status is preferred, false if not.
	 */
	boolean isPreferred() {
		return (this.managedFlag == ScanList.PREFERRED);
	}

	/**
	 * Is the entry private?
	 * @return true if the status is private, false if not.
	 */
	boolean isPrivate() {
		return (this.managedFlag == ScanList.PRIVATE);
	}

	/**
	 * Is the entry flagged as being a portal?
	 * @return true if the status is portal, false if not.
	 */
	boolean isPortal() {
		// portal is null until setPortal() is called, and an unset status reads as not a portal.
		return this.portal != null && this.portal;
	}

	/**
	 * Setter for portal.
	 * @param portalStatus the portal status, saved as either true or false.
	 * @return this scan entry.
	 */
	ScanEntry setPortal(boolean portalStatus) {
		this.portal = portalStatus;
		return this;
	}

	/**
	 * Setter for inserted.
	 * @param inserted true for inserted, false otherwise.
	 */
	void setInserted(boolean inserted) {
		this.inserted = inserted;
	}

	/**
	 * Creates a readable dump of the {@code ScanEntry} - mostly good for development/debugging.
	 * @return the {@code String} representation of this object.
	 */
	@Override
	public String toString() {
		// The columns are timestamp, bssid, ssid, rssi, capabilities, then Y/N flags for managed,
		// portal, inserted and preferred.
		return String.format(Locale.US, "%d,%s,%s,%d,'%s',%s,%s,%s, %s",
				this.timestamp,
				this.bssid,
				this.ssid,
				this.rssi,
				this.capabilities,
				isManaged() ? "Y" : "N",
				isPortal() ? "Y" : "N",
				inserted ? "Y" : "N",
				isPreferred() ? "Y" : "N");
	}
}
