/*
 * Fallback identifier provider whose update only logs an error saying the resource override is
 * missing.
 */
package com.ixvirio.curator;

import android.content.Context;

import com.ixvirio.common.Log;

class NullDeviceIdentifiers implements IDeviceIdentifiers 
{    
    private static final String TAG = "NullDeviceIdentifiers";

    @Override
    public void update( Context context ) 
    { 
        Log.e( TAG, "update - ERROR.  DeviceIdentifiers not overridden in resources!" );
    }
 }
