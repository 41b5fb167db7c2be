/*
 * Models one Wi-Fi network as raw SSID bytes, their hex form, an optional normalized BSSID and a
 * three-state security flag, where null means unknown. Instances are built from Android's
 * WifiInfo, WifiConfiguration and ScanResult, from JSON, from hex or display strings, and from
 * parcels. Every path sets ssid and hex together, so the hex string can serve as the comparison
 * key. compareTo checks the fields chosen by a MODE bit mask, and equals(SSID) picks that mask
 * from whether both sides know their security. AddSecurity and getCurrentSSID look up the
 * WifiManager's configured networks to fill in security.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SSID implements Parcelable {

    //-- static data ------------------------------------------------------------------
    public static final int MODE_SSID = 1;
    /**
     * The modes are bit flags: SSID is 1, BSSID is 2 and SECURE is 4. The combined modes are ORs
     * of these, so NETWORK 5 is SSID|SECURE and ALL 7 is all three flags.
     */
    public static final int MODE_BSSID = 2;
    public static final int MODE_SSID_BSSID = 3;
    public static final int MODE_SECURE = 4;
    public static final int MODE_NETWORK = 5;
    public static final int MODE_ALL = 7;

    private static final String TAG = "SSID";
    private static final String JSON_HEX = "hex";
    private static final String JSON_BSSID = "bssid";
    private static final String JSON_SECURE = "secure";
    /**
     * Lowercase lookup table used by hexEncode, so hex built from bytes is always lowercase.
     */
    private static final char[] DIGITS = {
        '0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9' , 'a' , 'b' ,
        'c' , 'd' , 'e' , 'f'
    };

    public static final String EMPTY = "empty";

    //-- SSID data members ------------------------------------------------------------------
    private byte[] ssid;        // decoded ssid (utf-8 encoding generally)
    private String hex;         // hex-encoded ssid
    private String bssid;       // pretty printed bssid
    /**
     * A null value means security is unknown. The parcel, JSON and comparison code all keep this
     * third state instead of folding it into false.
     */
    private Boolean secure;     // whether security in use

    //-- parcelable fun -----------------------------------------------------------------
    protected SSID(Parcel in) {
        // Reads must follow the order used in writeToParcel: bytes, hex, bssid, then secure as
        // "1", "0" or a null string.
        ssid = in.createByteArray();
        hex = in.readString();
        bssid = in.readString();
        String s = in.readString();
        secure = (s == null ? null : s.equals("1"));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public SSID createFromParcel(Parcel in) {
            return new SSID(in);
        }

        @Override
        public SSID[] newArray(int size) {
            return new SSID[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(ssid);
        dest.writeString(hex);
        dest.writeString(bssid);
        // The Boolean is written as a string so that a null value survives the parcel and is
        // restored as unknown.
        dest.writeString(secure == null ? null : secure ? "1" : "0");
    }

    //-- SERVER COM ------------------------------------------------------------------
    public SSID(JSONObject obj) {
        // Only the hex key is read for the SSID, and the bytes are rebuilt from it. A missing key
        // gives null hex and an empty byte array.
        hex = obj.optString(JSON_HEX, null);
        ssid = fromHex(hex);
        bssid = obj.optString(JSON_BSSID, null);
        // secure is left null when the key is absent, so an unknown security state survives a
        // round trip through toJson.
        if (obj.has(JSON_SECURE)) {
            secure = obj.optBoolean(JSON_SECURE);
        } else {
            secure = null;
        }
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // In org.json, putting a null value removes the key. A null hex, bssid or secure is
            // therefore left out of the JSON, and the JSON constructor reads it back as null.
            obj.put(JSON_HEX, hex);
            obj.put(JSON_BSSID, bssid);
            obj.put(JSON_SECURE, secure);
        } catch (JSONException e) {
            Hotspot.hotspotLog(TAG, "Exception converting SSID to JSON: " + e.toString());
            return null;
        }

        return obj;
    }

    //-- "decoder ring" functions for decoding different types of SSIDs into standard SSIDs and BSSIDs------------------------------------------------------------------
    public static byte[] fromHex(String hexStr) {
        // Each pair of hex characters becomes one byte, with the first digit shifted left by 4.
        // Example: "4869" gives {0x48, 0x69}. A null input gives an empty array.
        if (hexStr == null)
            return new byte[0];
        int len = hexStr.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4)
                                 + Character.digit(hexStr.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Produces uppercase hex of the low 8 bits of each char, so 'A' gives "41". hexEncode produces
     * lowercase instead, and equals(String) ignores case so both forms match.
     */
    public static String toHex(String str) {
        StringBuilder ret = new StringBuilder();
        for (char c : str.toCharArray()) {
            ret.append(String.format("%02X", Integer.valueOf(c & 0xFF)));
        }

        return ret.toString();
    }

    public static String removeQuotes(String ssid) {
        if (ssid == null) {
            return null;
        }

        // Strips one pair of quotes, and only when the string both starts and ends with one. A
        // lone quote character is returned unchanged.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    /**
     * An SSID string may be quoted or hex encoded with an 0x header, so don't make too many
     * assumptions about the input.
     */
    public static boolean isValidSsidString(WifiInfo info) {
        return (isValidSsidString(info.getSSID()));
    }

    public static boolean isValidSsidString(WifiConfiguration config) {
        return (isValidSsidString(config.SSID));
    }

    private static boolean isValidSsidString(String ssid) {
        return (decodeSsidString(ssid).length > 0);
    }

    private static byte[] decodeSsidString(WifiInfo info) {
        return decodeSsidString(info.getSSID());
    }

    private static byte[] decodeSsidString(WifiConfiguration config) {
        return decodeSsidString(config.SSID);
    }

    /**
     * Null and "<unknown ssid>" decode to no bytes, which isValidSsidString treats as invalid.
     * From JELLY_BEAN_MR1 on, a quoted string yields its inner bytes, a "0x" prefix is hex-decoded
     * and anything else is taken as-is; earlier versions always take the string as-is. Examples:
     * "\"Cafe\"" gives the bytes of Cafe, "0x4869" gives {0x48, 0x69}, and "0x" alone gives an
     * empty array.
     */
    private static byte[] decodeSsidString(String ssid) {
        if ((ssid == null) || ssid.equals("<unknown ssid>")) {
            return "".getBytes();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ((ssid.length() >= 2) && (ssid.startsWith("\"")) && ssid.endsWith("\"")) {
                return ssid.substring(1, ssid.length() - 1).getBytes();
            } else if ((ssid.length() >= 2) && (ssid.startsWith("0x"))) {
                String hex = ssid.substring(2);
                if (hex.length() > 0) {
                    return fromHex(hex);
                } else {
                    return "".getBytes();
                }
            } else {
                return ssid.getBytes();
            }
        } else {
            return ssid.getBytes();
        }
    }

    /**
     * ScanResult SSIDs are trimmed, but never unquoted or hex-decoded.
     */
    private static byte[] decodeSsidString(ScanResult result) {
        if (result.SSID == null) {
            return "".getBytes();
        } else {
            return result.SSID.trim().getBytes();
        }
    }

    /**
     * A network counts as secure unless NONE is among its allowed key managements and it has
     * neither a pre-shared key nor any WEP key.
     */
    private static boolean decodeSecureFlag(WifiConfiguration config) {
        if (!config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            return true;
        }

        if (config.preSharedKey != null) {
            return true;
        }

        for (String wepKey : config.wepKeys) {
            if (wepKey != null) {
                return true;
            }
        }

        return false;
    }

    private static boolean decodeSecureFlag(ScanResult result) {
        // Null capabilities count as open. Otherwise the decision is delegated to
        // CoreUtils.hasSecureCapability.
        return ((result.capabilities != null) && CoreUtils.hasSecureCapability(result.capabilities));
    }

    private static String decodeBssidString(WifiInfo info) {
        return decodeBssidString(info.getBSSID());
    }

    private static String decodeBssidString(WifiConfiguration config) {
        return decodeBssidString(config.BSSID);
    }

    private static String decodeBssidString(ScanResult result) {
        if (result.BSSID == null) {
            return null;
        } else {
            return decodeBssidString(result.BSSID.trim());
        }
    }

    /**
     * Removes colons, maps the all-zero and placeholder values to null, and lowercases the rest.
     * Example: "AA:BB:CC:DD:EE:FF" gives "aabbccddeeff".
     */
    private static String decodeBssidString(String bssid) {
        if (bssid == null || bssid.isEmpty()) {
            return null;
        }

        bssid = bssid.replaceAll(":", "");

        if (bssid.equals("000000000000") || bssid.equals("020000000000")) {
            // "02:00:00:00:00:00 is a dummy value that Android uses
            // to return a bssid that it does not want to divulge.
            return null;
        }

        return bssid.toLowerCase();
    }

    //-- setup / teardown ------------------------------------------------------------------
    public SSID(String s) {
        // s is taken as a hex string, not a readable name, and the bytes are decoded from it.
        hex = s;
        ssid = fromHex(hex);
        bssid = null;
        secure = null;
    }

    public SSID(String s, String b) {
        hex = s;
        ssid = fromHex(hex);
        bssid = b;
        secure = null;
    }

    public SSID(String s, boolean sec) {
        hex = s;
        ssid = fromHex(hex);
        bssid = null;
        secure = sec;
    }

    public SSID(String s, String b, boolean sec) {
        hex = s;
        ssid = fromHex(hex);
        bssid = b;
        secure = sec;
    }

    /**
     * The caller passes a hex string that already matches s. fromSsidString uses this to avoid
     * encoding twice.
     */
    private SSID(byte[] s, String enc) {
        ssid = s;
        hex = enc;
        bssid = null;
        secure = null;
    }

    public SSID(byte[] s, String b, Boolean sec) {
        ssid = s;
        hex = hexEncode(s);
        bssid = b;
        secure = sec;
    }

    /**
     * A null input gives empty bytes and empty hex. Any other string is decoded by the quote and
     * 0x rules of decodeSsidString.
     */
    public static SSID fromSsidString(String s) {
        if (s == null) {
            return new SSID("".getBytes(), "");
        } else {
            byte[] sBytes = decodeSsidString(s);
            String hexStr = hexEncode(sBytes);
            return new SSID(sBytes, hexStr);
        }
    }

    /**
     * Uses narrower rules than decodeSecureFlag: the network is secure if WPA_PSK, WPA_EAP or
     * IEEE8021X is allowed, and otherwise only wepKeys[0] is checked. AddSecurity relies on this
     * method.
     */
    static boolean getSecure(WifiConfiguration config) {
        // Secure if it requires WPA or 802.1X, or any wep key specified
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ||
            config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
            config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return true;
        }

        return ((config.wepKeys[0] == null) ? false : true);
    }

    /**
     * Changes the given object and returns that same object. The readable name is compared with
     * each config.SSID after quote removal, so a config stored as 0x hex will not match it. Any
     * exception, including one from a null config list, falls through to the open default.
     */
    public static SSID AddSecurity(Context context, SSID ssid) {

        // If there is already security, return it.
        if (ssid.secure() != null) {
            return ssid;
        }

        String name = ssid.toString();
        if (name.isEmpty()) {
            ssid.setSecurity(false);
            return ssid;
        }

        Context ctx = context.getApplicationContext();
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        try {
            List<WifiConfiguration> configs = wm.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                if (name.equals(removeQuotes(config.SSID))) {
                    ssid.setSecurity(getSecure(config));
                    return ssid;

                }
            }
        } catch (Exception e) {
        }

        // No configuration so just call it open.
        ssid.setSecurity(false);
        return ssid;
    }

    public static SSID getCurrentSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns null when no WifiManager is available.
        return (wm == null ? null : getCurrentSSID(wm));
    }

    /**
     * Returns null unless connected, meaning the network id is not -1 and both SSID and BSSID are
     * present. A config with the same networkId supplies security. Without one, the result has
     * neither a BSSID nor a security value.
     */
    public static SSID getCurrentSSID(WifiManager wm) {
        WifiInfo info = wm.getConnectionInfo();
        if (info != null) {
            int netId = info.getNetworkId();
            if (netId != -1 && info.getBSSID() != null && info.getSSID() != null) {
                List <WifiConfiguration> configs = wm.getConfiguredNetworks();
                if (configs != null) {
                    for (WifiConfiguration c : configs) {
                        if (c.networkId == netId) {
                            return new SSID(info, c);
                        }
                    }
                }

                // Could not find associated config so then construct SSID normally.
                return SSID.fromSsidString(info.getSSID());
            }
        }

        return null;
    }

    /**
     * SSID, BSSID and security all come from the stored configuration.
     */
    public SSID(WifiConfiguration config) {
        ssid = decodeSsidString(config);
        hex = hexEncode(ssid);
        bssid = decodeBssidString(config);
        secure = decodeSecureFlag(config);
    }

    /**
     * SSID and BSSID come from the live connection, while security comes from the matching stored
     * configuration.
     */
    public SSID(WifiInfo info, WifiConfiguration config) {
        ssid = decodeSsidString(info);
        hex = hexEncode(ssid);
        bssid = decodeBssidString(info);
        secure = decodeSecureFlag(config);
    }

    /**
     * secure is set, to false, only when WifiInfo has no SSID; otherwise it stays null. The BSSID
     * loses its colons and placeholder values but, unlike decodeBssidString, keeps the letter case
     * it arrived with.
     */
    public SSID(WifiInfo info) {
        String s = info.getSSID();
        if (s == null) {
            s = "";
            secure = false;
        }

        ssid = decodeSsidString(s);
        hex = hexEncode(ssid);

        String b = info.getBSSID();
        if (b == null) {
            bssid = null;
        } else {

            //set to null if bssid looks invalid
            b = b.replaceAll(":", "");
            if (b.equals("000000000000") || b.equals("020000000000")) {
                bssid = null;
            } else {
                bssid = b;
            }
        }
    }

    /**
     * secure keeps its field default of null, meaning unknown.
     */
    public SSID(byte[] s) {
        ssid = s;
        hex = hexEncode(ssid);
        bssid = null;
    }

    public static SSID parse(ScanResult result) {
        // Returns null for a ScanResult whose trimmed SSID is empty. Otherwise the BSSID is
        // normalized and security is read from the capabilities string.
        byte[] ssidBytes = decodeSsidString(result);
        if (ssidBytes.length < 1) {
            return null;
        }

        String bssidStr = decodeBssidString(result);
        boolean secureBool = decodeSecureFlag(result);

        return new SSID(ssidBytes, bssidStr, secureBool);
    }

    //-- accessors ------------------------------------------------------------------
    @Override
    public String toString() {
        // Decodes the bytes with the platform default charset, so bytes that are not valid text
        // may not survive the round trip.
        return new String(ssid);
    }

    public String fullString() {
        // Example: SSID Cafe with BSSID aabbccddeeff and secure true gives
        // "Cafe/aabbccddeeff[secure]". A missing BSSID or unknown security leaves that part out.
        StringBuilder b = new StringBuilder(new String(ssid));

        if (bssid != null) {
            b.append("/"); //$NON-NLS-1$
            b.append(bssid);
        }

        if (secure != null) {
            b.append("["); //$NON-NLS-1$
            b.append(secure ? "secure" : "open"); //$NON-NLS-1$ //$NON-NLS-2$
            b.append("]"); //$NON-NLS-1$
        }

        return b.toString();
    }

    @Deprecated
    public String getString() {
        // Returns the same value as getHexSsid.
        return hex;
    }

    public String getHexSsid() {
        return hex;
    }

    public String getReadableSsid() {
        return new String(ssid);
    }

    public byte [] getBytes() {
        // Returns the array this object holds rather than a copy. Changing it would not update
        // hex.
        return ssid;
    }

    public int length() {
        return ssid.length;
    }

    private static String hexEncode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(64);

        // Each byte is split into its high and low nibble, and each nibble indexes DIGITS.
        // Example: 0xA5 gives "a5". The initial capacity of 64 is only a starting size.
        for (int i = 0; i < bytes.length; ++i) {
            int lindex = (bytes[i] & 0x0f);
            int uindex = ((bytes[i] & 0xf0) >> 4);
            hex.append(DIGITS[uindex]);
            hex.append(DIGITS[lindex]);
        }

        return hex.toString();
    }

    public String getBssid() {
        return bssid;
    }

    /**
     * Each field chosen by the mode must be non-null on both sides and equal, so an unknown value
     * on either side fails that check. Once a check fails, later ones are skipped. A mode with no
     * bits set returns true for any non-null other. Example: MODE_NETWORK compares hex and secure
     * and ignores bssid.
     */
    public boolean compareTo(SSID other, int mode) {
        if (other == null) {
            return false;
        }

        boolean ret = true;
        if ((mode & MODE_SSID) == MODE_SSID) {
            if (hex != null && other.hex != null) {
                ret = hex.equals(other.hex);
            } else {
                ret = false;
            }
        }

        if (ret && (mode & MODE_BSSID) == MODE_BSSID) {
            if (bssid != null && other.bssid != null) {
                ret = bssid.equals(other.bssid);
            } else {
                ret = false;
            }
        }

        if (ret && (mode & MODE_SECURE) == MODE_SECURE) {
            if (secure != null && other.secure != null) {
                ret = secure.equals(other.secure);
            } else {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * This overloads rather than overrides Object.equals, so collections that call equals(Object)
     * do not use it. When both sides know their security it compares SSID and security; otherwise
     * it compares hex only.
     */
    public boolean equals(SSID other) {
        if (hex == null || other == null || other.hex == null) {
            return false;
        }

        // If not set (for security == null), test just as SSIDs.  If set, test SSID and security.
        if (secure != null && other.secure != null) {
            return compareTo(other, MODE_NETWORK);
        } else {
            return compareTo(other, MODE_SSID);
        }
    }

    public boolean equals(String other) {
        // Compares hex without regard to case, so uppercase output from toHex matches the
        // lowercase hex held here.
        return hex.equalsIgnoreCase(other);
    }

    public void setSecurity(boolean secure) {
        this.secure = secure;
    }

    public Boolean secure() {
        return secure;
    }

    /**
     * Other constructors already null out an all-zero BSSID. This check covers BSSIDs set directly
     * from strings, JSON or parcels.
     */
    public boolean isValid() {
        // No ssid means invalid network ID.
        if (ssid.length == 0) {
            return false;
        }

        // Check for all zero bssid.
        if (bssid != null && bssid.equals("000000000000")) {
            return false;
        }

        return true;
    }
}
