package com.ixvirio.connectsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Activity to display the Terms & Conditions agreement text in a full screen popup.
 * <p> This activity uses a bundle passed in via an Intent to determine context.  It waits for {@code onUserLeaveHint()}
 * to display the terms again and finishes itself.
 */
public class TCTextActivity extends Activity {
	private static final String TAG = "TCTextActivity";
	private Bundle mBundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
    	// The bundle is also what onUserLeaveHint hands back to Connect.displayTerms, so without
    	// it there is nothing to return to.
    	mBundle = intent.getBundleExtra("bundle");  // NULL is a possibility
    	if (mBundle == null) {
    		// Nothing to show without a bundle
    		finish();
    		return;
    	}

		// Use the flag in resources to determine whether we should show the app icon in the edge of the title
		boolean hasIcon = getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms);
		// requestWindowFeature must run before setContentView, so the icon is requested here and
		// its drawable is set only after the layout exists.
		if (hasIcon && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
			// Only using the icon in the title for older API's
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		
		setContentView(R.layout.connect_tc_text);

		if (hasIcon && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
			// Set icon
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
		}
		
	    WebView wv = (WebView) this.findViewById(R.id.ds_tc_webview);
		String url = intent.getStringExtra("url");
	    // With no "url" extra, the default terms text from resources is shown as HTML.
	    if (url != null) {
	    	wv.loadUrl(url);
	    } else {
	    	wv.loadDataWithBaseURL(null, getString(R.string.ds_default_tos), "text/html", "utf-8", null);
	    }
	}


	/**
	 * Method to handle any action when the user leaves this view.  The only thing to do it display the
	 * Connect TC view again, then finish this view so that going back does not return to it.
	 */
	@Override
	public void onUserLeaveHint() {
		// Skip when already finishing, so the terms view is not reopened a second time.
		if (!isFinishing()) {
			Connect.displayTerms(TCTextActivity.this, mBundle);
			finish();
		}
	}
}
