/*
 * Turns a Cpref choice into a numeric weight read from the SDK Policy. When the policy lacks the
 * key, the built-in defaults apply: 0.25 for PREFER_WIFI, 0.5 for BALANCED and 0.75 for
 * PREFER_MOBILE.
 */
package com.ixvirio.curator;

import android.content.Context;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.connectsdk.Policy;

public class ConnectivityPreference {
 
    private static final String TAG = "ConnectivityPreference";
 
    public enum Cpref 
    {
        PREFER_WIFI, BALANCED, PREFER_MOBILE
    } 

    public static double getConnectivityPreference(Context ctx, Cpref preference)
    {
        Policy policy = Connect.getPolicy(ctx);
        // BALANCED goes through the default branch, as would any constant not listed. A null
        // preference makes the enum switch throw NullPointerException.
        switch (preference) {
            case PREFER_WIFI :
                return policy.getValueDouble(ctx, "connectivity-prefer-wifi", 0.25d);
            case PREFER_MOBILE :
                return policy.getValueDouble(ctx, "connectivity-prefer-mobile", 0.75d);
            default:
                return policy.getValueDouble(ctx, "connectivity-prefer-balanced", 0.5d);
        }
    }
}
