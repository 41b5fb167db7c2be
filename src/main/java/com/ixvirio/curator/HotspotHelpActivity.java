/*
 * Shows help in a WebView, loading either an external URL or a bundled HTML asset, chosen by a
 * boolean resource. The back key walks back through the WebView history before it leaves the
 * activity, and loading stops once the activity is stopped.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HotspotHelpActivity extends Activity
{
    private WebView mWebView = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The left-icon window feature must be requested before setContentView and is only used
        // below Honeycomb; the icon itself is set after the layout is in place.
        if( getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) ) {
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                requestWindowFeature( Window.FEATURE_LEFT_ICON );
            }
        }
        setContentView( R.layout.help );

        if( getResources().getBoolean( R.bool.ds_display_app_logo_in_title_all_platforms ) ) {
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
                getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon );
            }
        }

        mWebView = ( WebView )findViewById( R.id.webview );

        mWebView.getSettings().setJavaScriptEnabled( true );
        // Sends link clicks through the inner client, so pages open inside this WebView rather
        // than being passed to another app.
        mWebView.setWebViewClient( new HotspotHelpWebViewClient() );
        mWebView.getSettings().setDefaultTextEncodingName( "utf-8" );

        if( getResources().getBoolean( R.bool.use_help_external_url ) ) {
            mWebView.loadUrl( getResources().getString( R.string.help_url ) );
        }
        else {
            mWebView.loadUrl( "file:///android_asset/help_text.html" );
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back goes to the previous page while there is one; on the first page it falls through to
        // the default handling, which leaves the activity.
        if( keyCode == KeyEvent.KEYCODE_BACK && mWebView != null  && mWebView.canGoBack() ) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if( mWebView != null ) {
            mWebView.stopLoading();
        }
    }

    private class HotspotHelpWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {

            // Links with the tel: scheme are not loaded here, and returning true in every case
            // keeps all navigation away from the default handling.
            boolean telRequest = url.startsWith( "tel:" );
            if( !telRequest ) {
                view.loadUrl( url );
            }
            return true;
        }
    }
}
