/*
 * A styled Dialog whose only content is a spinning ProgressBar, created only through the static
 * show methods. The shorter overloads fill in defaults and delegate down the chain to the
 * six-argument form. That form sets the title, cancelability and cancel listener, adds the bar,
 * shows the dialog and returns it, so callers can dismiss it later.
 */
package com.ixvirio.curator.standardDialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixvirio.curator.R;

public class SimpleProgressDialog extends Dialog
{    
    /**
     * Defaults: not indeterminate, not cancelable, no cancel listener.
     */
    public static SimpleProgressDialog show(Context context, CharSequence title, CharSequence message)
    {
        return show(context, title, message, false);
    }
    
    public static SimpleProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate)
    {
        return show(context, title, message, indeterminate, false, null);
    }
    
    public static SimpleProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate,
            boolean cancelable)
    {
        return show(context, title, message, indeterminate, cancelable, null);
    }
    public static SimpleProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        SimpleProgressDialog dialog = new SimpleProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // The bar is wrap_content on both axes, so the dialog sizes itself around the spinner.
        dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
                                 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    
    }

    /**
     * The private constructor forces creation through show, which always applies the custom style.
     */
    private SimpleProgressDialog(Context context)
    {
        super(context, R.style.ds_SimpleProgressDialog);
    }

}
