package com.ixvirio.curator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvirio.curator.standardDialogs.eula.DisplayGlobalEULAActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Not part of the test run (surefire's default names leave it out): starts the app from its
 * launcher under Robolectric and prints the texts of the first screen shown (and, for the EULA,
 * of the pages shown after Accept), also saved in target/first-screen.txt. See README.md.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
    private final StringBuilder out = new StringBuilder();

    @Test
    public void start() throws Exception
    {
        OffloaderActivity launcher = Robolectric.buildActivity( OffloaderActivity.class ).setup().get();
        Activity shown = launcher;
        Intent next = shadowOf( launcher ).getNextStartedActivity();
        if( next != null ) {
            shown = Robolectric.buildActivity( Class.forName( next.getComponent().getClassName() ).asSubclass( Activity.class ), next ).setup().get();
        }
        // The EULA screen loads its page 500 ms after it starts.
        Thread.sleep( 1000 );
        shadowOf( Looper.getMainLooper() ).idle();
        out.append( "First screen: " ).append( shown.getClass().getName() ).append( "\n" );
        print( shown.getWindow().getDecorView() );
        if( shown instanceof DisplayGlobalEULAActivity ) {
            // The user accepts and allows what is asked; the result goes back to the launcher.
            ( (DisplayGlobalEULAActivity) shown ).getBottomView().getChildAt( 1 ).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf( shown ).getLastRequestedPermission();
            shadowOf( shown.getApplication() ).grantPermissions( request.requestedPermissions );
            int[] granted = new int[ request.requestedPermissions.length ]; // all PERMISSION_GRANTED (0)
            shown.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, granted );
            shadowOf( launcher ).receiveResult( next, shadowOf( shown ).getResultCode(), shadowOf( shown ).getResultIntent() );
            shadowOf( Looper.getMainLooper() ).idle();
            out.append( "After Accept: " ).append( launcher.getClass().getName() ).append( "\n" );
            for( Fragment page : launcher.getSupportFragmentManager().getFragments() ) {
                out.append( "  [pager] " ).append( page.getClass().getName() ).append( "\n" );
            }
            print( launcher.getWindow().getDecorView() );
        }
        Files.write( Paths.get( "target", "first-screen.txt" ), out.toString().getBytes( "UTF-8" ) );
        System.out.print( out );
    }

    private void print( View v ) throws IOException
    {
        if( v instanceof WebView ) {
            // Robolectric's WebView draws nothing: the page's text is read from the app's assets.
            String url = shadowOf( (WebView) v ).getLastLoadedUrl();
            out.append( "  [page] " ).append( url ).append( "\n" );
            if( url != null && url.startsWith( "file:///android_asset/" ) ) {
                String html = new String( v.getContext().getAssets().open( url.substring( 22 ) ).readAllBytes(), "UTF-8" );
                out.append( "  " ).append( html.replaceAll( "(?s)<head>.*</head>|<[^>]*>", "" ).trim().replaceAll( "\\s*\\n\\s*", "\n  " ) ).append( "\n" );
            }
        }
        else if( v instanceof TextView && v.isShown() && ( (TextView) v ).getText().length() > 0 ) {
            out.append( "  " ).append( ( (TextView) v ).getText() ).append( "\n" );
        }
        for( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ ) {
            print( ( (ViewGroup) v ).getChildAt( i ) );
        }
    }
}
