/*
 * Shows a web view held in ProviderAddActivity's static webView field inside this screen's layout,
 * first moving it out of any view that held it before. On releases before Honeycomb the app icon
 * goes in the title bar when a resource flag allows it, and the back key walks back through the
 * page history before leaving.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class ProviderTncActivity extends Activity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, while the icon can only be
		// set after it, so the same check appears twice.
		if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
			}
		}	
		setContentView(R.layout.provider_tnc);
		if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
			}
		}
		WebView wview = ProviderAddActivity.webView;
		if (wview == null) {
			return;
		}
		// Detach the shared web view from its previous parent before adding it here
		final ViewGroup parent = (ViewGroup) wview.getParent();
		if (parent != null) {
			parent.removeView(wview);
		}
		RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.mainlayout);
		rlLayout.addView(wview);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the previous page while there is one; only after that does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && ProviderAddActivity.webView != null && ProviderAddActivity.webView.canGoBack()) {
			ProviderAddActivity.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
