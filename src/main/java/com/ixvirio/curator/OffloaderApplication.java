package com.ixvirio.curator;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.ixvirio.connectsdk.Connect;

/**
 * Sets up WorkManager, which the code reaches through the no-argument WorkManager.getInstance(),
 * then wakes the SDK.
 */
public class OffloaderApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // LoginService schedules JobScheduler jobs 1 to 3 itself; WorkManager's ids stay above them.
        WorkManager.initialize( this, new Configuration.Builder().setJobSchedulerJobIdRange( 1000, 20000 ).build() );
        Connect.wakeServices( this );
    }
}
