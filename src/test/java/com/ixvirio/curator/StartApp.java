package com.ixvirio.curator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not part of the test run (surefire's default names leave it out): starts the app from its
 * launcher under Robolectric and prints the texts of the first screen shown. See README.md.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Activity shown = Robolectric.buildActivity( OffloaderActivity.class ).setup().get();
        Intent next = shadowOf( shown ).getNextStartedActivity();
        if( next != null ) {
            shown = Robolectric.buildActivity( Class.forName( next.getComponent().getClassName() ).asSubclass( Activity.class ), next ).setup().get();
        }
        // The EULA screen loads its page 500 ms after it starts.
        Thread.sleep( 1000 );
        shadowOf( Looper.getMainLooper() ).idle();
        System.out.println( "First screen: " + shown.getClass().getName() );
        print( shown.getWindow().getDecorView() );
    }

    private static void print( View v )
    {
        if( v instanceof WebView ) {
            System.out.println( "  [page] " + shadowOf( (WebView) v ).getLastLoadedUrl() );
        }
        else if( v instanceof TextView && v.isShown() && ( (TextView) v ).getText().length() > 0 ) {
            System.out.println( "  " + ( (TextView) v ).getText() );
        }
        for( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ ) {
            print( ( (ViewGroup) v ).getChildAt( i ) );
        }
    }
}
