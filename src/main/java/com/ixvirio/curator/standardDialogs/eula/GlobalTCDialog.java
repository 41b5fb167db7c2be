package com.ixvirio.curator.standardDialogs.eula;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Base of the alerts shown over the global EULA screen. The subclass builds the alert; its
 * buttons answer through GlobalTCDialogResponse.
 */
public abstract class GlobalTCDialog
{
    /**
     * Implemented by the screen that shows the dialog.
     */
    public interface GlobalTCDialogResponse
    {
        /** The user wants to go back to the terms. */
        public void readTerms();

        /** The dialog closes with the user's answer: true accepts the terms, false declines them. */
        public void dialogClosing(boolean accept);
    }

    protected final GlobalTCDialogResponse mResponse;
    private AlertDialog mAlert = null;

    public GlobalTCDialog(GlobalTCDialogResponse response)
    {
        mResponse = response;
    }

    /**
     * Fills in the builder's message and buttons.
     */
    protected abstract void build(AlertDialog.Builder builder);

    public void display(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        build(builder);
        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Does nothing when the alert was never shown or is already gone.
     */
    public void dismissAlert()
    {
        AlertDialog alert = mAlert;
        mAlert = null;

        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }
}
