/*
 * Reads the policy's "wifi-hysteresis" blocks and picks the one whose range holds the user's
 * connectivity preference. From that block it reports whether hysteresis applies and whether the
 * user may override it. The user's override choice is stored through PrefsHelper by setUserEnabled
 * and read back only by hasHysteresis. When no block matches, both queries return the caller's
 * default.
 */
package com.ixvirio.connectsdk;

import android.content.Context;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;

import java.util.HashMap;
import java.util.Iterator;

// Selects the policy hysteresis block matching the connectivity preference
// and keeps track of the user's hysteresis override setting.
public class HysteresisHelper {
    private static final String TAG = "HysteresisHelper";
    private static final String PREFERENCES = "hysteresishelper-prefs";
    private static final String OVERRIDE_CURRENT_MODE = "wifi-connectivity-override-current-mode";

    static final String HYSTERESIS_SCANS = "hysteresis-when-active-number-of-required-scans";
    static final String HYSTERESIS_ACTIVE = "is-hysteresis-active";
    private static final String HYSTERESIS_FROM = "from";
    private static final String HYSTERESIS_TO = "to";
    private static final String HYSTERESIS_OVERRIDE = "can-override";

    /**
     * Returns the first block whose inclusive [from, to] range contains preference, for example
     * 0.5 in from 0.0 to 1.0. HashMap order is undefined, so with overlapping ranges either block
     * may win. Returns null when the policy has no list or no range matches. Each block must hold
     * Double "from" and "to".
     */
    static HashMap<String, Object> findHysteresisBlock(Context context, Policy policy, double preference) {
        HashMap<String, HashMap<String, Object>> hysteresisList = policy.getDictOfDicts(context, "wifi-hysteresis");
        if (hysteresisList != null) {
            Iterator<String> it = hysteresisList.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                HashMap<String, Object> block = hysteresisList.get(key);
                double from = (Double)block.get(HYSTERESIS_FROM);
                double to = (Double)block.get(HYSTERESIS_TO);
                if (preference >= from && preference <= to) {
                    Log.d(TAG, "findHysteresisBlock - success: " + preference + " (" + key + ")");
                    return block;
                }
            }
        }
        return null;
    }

    public static Boolean hasHysteresis(Context context, Policy policy, boolean defaultValue) {
        double preference = IntelligentNetworkManager.connectivityPreference(context, policy);
        HashMap<String, Object> hysteresisBlock = findHysteresisBlock(context, policy, preference);
        if (hysteresisBlock != null) {
            // True when the block turns hysteresis on outright, or when it allows override and the
            // user enabled it. For example, can-override true, is-hysteresis-active false and user
            // enabled gives true. Unboxing needs can-override in the block, and also
            // is-hysteresis-active whenever the first part is false.
            return ((Boolean) hysteresisBlock.get(HYSTERESIS_OVERRIDE) && getUserEnabled(context)) || (Boolean)hysteresisBlock.get(HYSTERESIS_ACTIVE);
        } else {
            return defaultValue;
        }
    }

    public static boolean isConfigurable(Context context, Policy policy, boolean defaultValue) {
        double preference = IntelligentNetworkManager.connectivityPreference(context, policy);
        HashMap<String, Object> hysteresisBlock = findHysteresisBlock(context, policy, preference);
        if (hysteresisBlock != null) {
            // Reports only whether the matching block allows override, whatever the user's own
            // setting.
            return (Boolean)hysteresisBlock.get(HYSTERESIS_OVERRIDE);
        } else {
            return defaultValue;
        }
    }


    private static boolean getUserEnabled(Context context) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES, true);
        // Returns false when the user never stored a choice.
        return prefs.get(OVERRIDE_CURRENT_MODE, false);
    }

    public static void setUserEnabled(Context context, boolean enabled) {
        PrefsHelper prefs = new PrefsHelper(context, PREFERENCES);
        // The stored flag matters only where the matching block's can-override is true.
        prefs.put(OVERRIDE_CURRENT_MODE, enabled);
        Log.d(TAG, "setUserEnabled - User set motion detection: " + (enabled ? "Enabled" : "Disabled"));
    }

}
