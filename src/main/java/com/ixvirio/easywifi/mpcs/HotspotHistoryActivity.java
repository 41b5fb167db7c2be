/*
 * Shows a remote account history page inside a WebView with JavaScript enabled, addressing the
 * page with the device uuid and signature that Hotspot supplies. Links open in the same view, and
 * the back key steps through the view's own history before leaving the activity.
 */
package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HotspotHistoryActivity extends Activity
{
    public static Context mContext;
    private Hotspot mHotspot;
    private WebView mWebView;

    public HotspotHistoryActivity()
    {
        mHotspot = new Hotspot();
        mWebView = null;
    }

    @Override
    public void onCreate(Bundle icicle) {
        mContext = this;
        super.onCreate(icicle);

        setContentView(R.layout.history);

        Hotspot mHotspot = new Hotspot();

        mWebView = (WebView) findViewById(R.id.webview);
        if (mWebView == null)
            Hotspot.hotspotLog("HotspotHistory", "webView is null");
        WebSettings set = mWebView.getSettings();
        set.setJavaScriptEnabled(true);
        
        // Try to open within this webview
        mWebView.setWebViewClient(new HotspotHistoryWebViewClient());

        // The query carries hotspotUuid and hotspotGetSig from the Hotspot created just above.
        String url = "https://my.ixvirio.com/member/m/history.do?uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();
        mWebView.loadUrl(url);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back steps within the page history first; once no earlier page is left, default handling
    	// runs.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	private class HotspotHistoryWebViewClient extends WebViewClient {
		/**
		 * Returning true after loading the URL into the same view keeps navigation inside this
		 * WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
