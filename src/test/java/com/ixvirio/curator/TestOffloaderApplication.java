package com.ixvirio.curator;

import androidx.work.impl.WorkManagerImpl;

import com.ixvirio.connectsdk.Connect;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of OffloaderApplication ("Test" + its name). Every test makes a
 * new Application in the same process, as a new process would: WorkManager (initialised once per
 * process) and Connect's cached policy of the previous test are dropped first. The WorkManager
 * OffloaderApplication then initialises is the only one of every test (SDK and curator alike);
 * WorkManager.initialize called again would hand back this one, whatever configuration it gets.
 */
public class TestOffloaderApplication extends OffloaderApplication
{
    @Override
    public void onCreate()
    {
        try {
            WorkManagerImpl.setDelegate( null );
            Field instance = WorkManagerImpl.class.getDeclaredField( "sDefaultInstance" );
            instance.setAccessible( true );
            instance.set( null, null );
            Field policy = Connect.class.getDeclaredField( "mPolicy" );
            policy.setAccessible( true );
            policy.set( null, null );
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
        super.onCreate();
    }
}
