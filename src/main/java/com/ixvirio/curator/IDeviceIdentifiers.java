/*
 * Contract for refreshing device identifiers from a given Context.
 */
package com.ixvirio.curator;

import android.content.Context;

public interface IDeviceIdentifiers 
{
    public void update( Context context );
 }
