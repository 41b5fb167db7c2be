/*
 * Shows the global terms from a bundled HTML asset in a WebView, with accept and decline handling.
 * onCreate sets the layout and starts loading: the window and WebView are hidden, a load is
 * scheduled half a second later on the UI thread, and a spinner is shown until onPageFinished
 * reveals the page. Static fields hold the decline-confirm dialog, its "up" flag and the spinner,
 * which the static clearDialog and dismissPopup share with lifecycle callbacks. Accepting records
 * acceptance and requests permissions, and the permission callback finishes with "accepted" true.
 * Declining opens a confirm dialog whose dialogClosing result either accepts or records the
 * decline and finishes with "accepted" false.
 */
package com.ixvirio.curator.standardDialogs.eula;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.DeviceIdentifiersService;
import com.ixvirio.curator.PermissionsCallback;
import com.ixvirio.curator.PermissionsHelper;
import com.ixvirio.curator.R;
import com.ixvirio.curator.standardDialogs.SimpleProgressDialog;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Timer;
import java.util.TimerTask;

public class DisplayGlobalEULAActivity extends Activity
    implements GlobalTCDialog.GlobalTCDialogResponse
{
    private static final String TAG =
        "DisplayGlobalEULAActivity";

    /**
     * Static, so static helpers can reach it; it holds the confirm dialog created when the user
     * declines.
     */
    protected static GlobalTCDialog sDialog = null;
    /**
     * Set when the decline-confirm dialog is shown; onPause and onResume call clearDialog while it
     * is set.
     */
    protected static boolean sDialogUp = false;
    /**
     * A non-null value means the spinner is showing; each dismissal path sets it back to null.
     */
    protected static SimpleProgressDialog sProgress = null;
    private PermissionsHelper mPermissionsHelper = null;

    /**
     * Loads the eula content from the assets and uses the webview to display it.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        loadContents();
    }



    public static void clearDialog() {
        Hotspot.hotspotLog
            (TAG,
             "dismissing alert " +
             "HotspotGlobalEULADisplay");
        // A local copy is read once, so the null check and the dismiss use the same reference.
        GlobalTCDialog dlg = sDialog;

        if (dlg != null) {
            sDialogUp = false;
            dlg.dismissAlert();

            Hotspot.hotspotLog
                (TAG,
                 "dismissed alert " +
                 "HotspotGlobalEULADisplay");
        }
        


        // The loading spinner is dismissed too, so the two alerts are cleared together.
        if (sProgress != null) {            
            SimpleProgressDialog ddlg = sProgress;
    
            if (ddlg != null) {
                ddlg.dismiss();
                sProgress = null;
            }

            sDialogUp = false;

            Hotspot.hotspotLog
                (TAG,
                 "dismissed alert " +
                 "HotspotGlobalEULADisplay progress");
        }
    }

    
    private void loadContents() {
        // The window stays hidden until onPageFinished makes it visible.
        setVisible(false);

        WebView wv = getWebView();
        // The disabled state doubles as a "still loading" marker, which onResume checks before
        // reshowing the spinner.
        wv.setEnabled(false);
        wv.setVisibility(View.INVISIBLE);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDefaultTextEncodingName("utf-8");

        final DisplayGlobalEULAActivity activity = this;

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                wv.setEnabled(true);
                wv.setVisibility(View.VISIBLE);

                if (sProgress != null) {                    
                    sProgress.dismiss();
                    sProgress = null;
                }

                try {
                    // A NullPointerException from setVisible is ignored, so the callback still
                    // completes.
                    setVisible(true);
                } catch(NullPointerException ex) {                    
                    // ignored
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open an email composer, and the terms page reloads in place.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(activity,
                                              mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    (activity).startActivity(i);
                    view.reload();
                    return true;
                }
                else if (url.contains("ShowPDF")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+url), "text/html");
                    (activity).startActivity(intent);
                    return true;
                }

                // Every other link loads in this same WebView; returning true keeps the system
                // from handling it.
                view.loadUrl(url);
                return true;
            }

            private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_CC, cc);
                // The message/rfc822 type limits the chooser to email apps.
                intent.setType("message/rfc822");
                return intent;
            }
        });


        Display display = getWindowManager().getDefaultDisplay(); 
        display.getWidth();
        display.getHeight();
        
        try {
            // The load runs 500 ms later on a Timer thread and is posted back to the UI thread,
            // because the WebView must be used there.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {                        
                        @Override
                        public void run() {
                            wv.loadUrl("file:///android_asset/global_tc.html");
                        }
                    });
                }
            }, 500);

            // The spinner appears at once, before the delayed load starts.
            showProgressDialog();
        } catch(Exception es) {
            
            // If scheduling fails, any spinner is removed and the exception is logged, leaving the
            // page unloaded.
            if (sProgress != null) {
                
                sProgress.dismiss();
                sProgress = null;
            }

            Hotspot.hotspotLog
                (TAG, es.toString());
        }
    }

    private void showProgressDialog() {
        // No dialog is shown for an activity that is finishing.
        if (isFinishing()) {
            return;
        }
        
        try {
            // The spinner is cancelable, and cancelling it clears sProgress, so onResume can show
            // it again while the page is still loading.
            sProgress = SimpleProgressDialog.show
                (DisplayGlobalEULAActivity.this, null, null, true, true,
                 new DialogInterface.
                 OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    if (sProgress != null) {
                        
                        sProgress.dismiss();
                        sProgress = null;
                    }
                }
            });
    
    } catch(Exception es) { sProgress = null; }

    } 
 
    @Override
    public void onBackPressed() {
        final WebView webView = getWebView();
        
        // Back walks the WebView's history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {            
            webView.goBack();
            return;
        }
        
        super.onBackPressed();
    }



    @Override
    public void onStop()
    {
        super.onStop();
        // The spinner is dropped on stop; onResume reshows it if the page has not finished.
        if (sProgress != null) {            
            sProgress.dismiss();
            sProgress = null;
        }
    }



    public static void dismissPopup() {
        // The flag is cleared first, so it is reset even if dismissal throws.
        sDialogUp = false;

        try {
            Hotspot.hotspotLog
                (TAG,
                 "dismissing alert " +
                 "DisplayGlobalEULAActivity " +
                 "statically");
            
            if (sDialog != null) {
                // An IllegalArgumentException from dismissal is swallowed, and sDialog is nulled
                // either way.
                clearDialog();

                sDialog.dismissAlert();

                Hotspot.hotspotLog
                    (TAG,
                     "dismissed alert " +
                     "DisplayGlobalEULAActivity " +
                     "statically");
            }

        } catch(IllegalArgumentException iae) {
        }

        sDialog = null;
    }

    public void setContentView() {
        setContentView(R.layout.eula);
    }

    public WebView getWebView() {
        return (WebView) findViewById(R.id.eula_webview);
    }

    public LinearLayout getBottomView() {
        return (LinearLayout)findViewById(R.id.eula_bottom);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pauseTimers affects all WebViews in the process, so onResume must resume them.
        getWebView().pauseTimers();

        // The decline-confirm dialog does not survive a pause; the user returns to the terms
        // screen.
        if (sDialogUp)
            clearDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the timers paused in onPause.
        getWebView().resumeTimers();

        // Hide the accept/decline buttons once the eula has been accepted.
        if(Connect.isEulaAccepted(this))
            getBottomView().setVisibility(View.GONE);
            else getBottomView().setVisibility(View.VISIBLE);

        if (sDialogUp)
            clearDialog();

        // Shows the spinner again while the page still loads, as clearDialog dismisses it in onPause.
        if (sProgress == null && !getWebView().isEnabled())
            showProgressDialog();
    }

    public void eulaAccept(View view) {
        // Acceptance is recorded before permissions are requested, so it stands even if they are
        // refused.
        Connect.acceptEula(this);
        
        // The helper is made lazily and reused, so repeated taps share one callback.
        if (mPermissionsHelper == null) {
            mPermissionsHelper = newPermissionsHelper();
        }
        
        mPermissionsHelper.requestPermissions(this);
    }

    private PermissionsHelper newPermissionsHelper() {
        final Context ctx = this;
        // Called once the permission requests are complete
        return new PermissionsHelper(new PermissionsCallback() {
            @Override
            public void completed(boolean permissionsGranted) {
                // Device identifiers are updated only when permissions are granted; the activity
                // finishes with "accepted" true either way.
                if (permissionsGranted) {
                    DeviceIdentifiersService.deviceIdentifiersUpdate(ctx);
                }

                // The result is the launching intent with the extra added.
                Intent intent = getIntent();
                intent.putExtra("accepted", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    public void eulaDecline(View view) {
        // Each decline builds a new confirm dialog and replaces the static reference.
        sDialog = new GlobalTCConfirmDialog(this);
        sDialog.display(this);
        sDialogUp = true;
    }

    @Override
    public void readTerms() {
        // Dismisses the confirm dialog to return the user to the terms.
        sDialog.dismissAlert();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {        
       // Results only come from requests made in eulaAccept; a recreated activity has no helper yet.
       if (mPermissionsHelper == null) {
           mPermissionsHelper = newPermissionsHelper();
       }
       mPermissionsHelper.onRequestPermissionsResult(this,  requestCode,  permissions,  grantResults);
    }

    @Override
    public void dialogClosing(boolean accept) {
        Hotspot.hotspotLog(TAG, Log.INFO, "EULA dialog closing; terms " + (accept ? "accepted" : "not accepted"));

        // Both outcomes return RESULT_OK, so callers must read the "accepted" extra to tell them
        // apart.
        if (accept)
            eulaAccept(null);
        else {
            Connect.declineEula(this);
            Intent intent = getIntent();
            intent.putExtra("accepted", false);
            setResult(Activity.RESULT_OK, intent);                
            finish();

        }
    }
}
