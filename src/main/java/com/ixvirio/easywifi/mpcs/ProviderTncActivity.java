/*
 * Shows the page named by the "url" extra in a WebView with JavaScript enabled. Links the page
 * follows stay inside the same view, and Back steps through that view's history before it leaves
 * the activity.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ProviderTncActivity extends Activity {
	public static Context mContext = null;
	private WebView mWebView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mContext = this;
    	super.onCreate(savedInstanceState);
    	    
        setContentView(R.layout.provider_tnc);
        mWebView = (WebView) findViewById(R.id.webview);
        if (mWebView == null) {
        	    Hotspot.hotspotLog ("HotspotProviderTnc", "webView is null");
        }

	    Intent intent = getIntent();
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.setWebViewClient(new ProviderTncWebViewClient());
	    String url = intent.getStringExtra("url");
	    mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean ret = false;

	    // Back closes the activity only once the WebView has no earlier page to return to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
		    mWebView.goBack();
		    ret = true;
	    } else {
		    ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
    }
    
    private class ProviderTncWebViewClient extends WebViewClient {
	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
		    // Loading the link here and returning true keeps the navigation in this WebView.
		    view.loadUrl(url);
		    return true;
	    }
    }
}
