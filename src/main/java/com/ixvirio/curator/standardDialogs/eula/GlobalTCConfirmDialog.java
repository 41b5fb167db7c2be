package com.ixvirio.curator.standardDialogs.eula;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixvirio.curator.R;

/**
 * Asks the user who declined the EULA to confirm: accept after all, decline, or go back to the
 * terms.
 */
public class GlobalTCConfirmDialog extends GlobalTCDialog
{
    public GlobalTCConfirmDialog(GlobalTCDialogResponse response)
    {
        super(response);
    }

    @Override
    protected void build(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.global_tc_confirm_title);
        builder.setMessage(R.string.global_tc_confirm_msg);
        // Only the buttons close it, so the user always gives an answer.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                mResponse.dialogClosing(true);
            }
        });
        builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                mResponse.dialogClosing(false);
            }
        });
        builder.setNeutralButton(R.string.global_tc_read_terms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                mResponse.readTerms();
            }
        });
    }
}
