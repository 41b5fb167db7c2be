package com.ixvirio.curator;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of OffloaderApplication ("Test" + its name). Every test makes a
 * new Application in the same process, but WorkManager initialises once per process: the
 * previous test's instance is dropped first.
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
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
        super.onCreate();
    }
}
