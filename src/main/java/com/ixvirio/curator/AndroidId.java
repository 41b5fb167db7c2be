/*
 * Reads the device's Settings.Secure ANDROID_ID and, when it is non-null, passes it to
 * Connect.startServicesWithAndroidId. A null ID is only logged, and any exception during the
 * update is caught and logged, so callers never see a failure.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.provider.Settings;

import com.ixvirio.common.Log;
import com.ixvirio.connectsdk.Connect;

public class AndroidId implements IDeviceIdentifiers
{
    private static final String TAG = "AndroidId";
    private String getAndroidId(Context ctx)
    {
        // Settings.Secure.getString returns null when the value is absent, which update treats as
        // a skip.
        return Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
    
    public void update(Context ctx)
    {
        try
        {
            Log.i(TAG, "update - Attempting to update device ids.");

            String androidId = getAndroidId(ctx);

            if (androidId != null) {
                Connect.startServicesWithAndroidId(ctx, androidId);
                Log.i(TAG, "update - Successfully updated device ids.");
            }
            else {
                Log.i(TAG, "update - Failed to AndroidId skipping update.");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "update - unable to update: " + e.toString());
        }
    }
}
