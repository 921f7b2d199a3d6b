/*
 * Modal spinner the user cannot dismiss; the caller must close it.
 */
package de.blinkt.openvpn.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small untitled dialog with a spinner.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context);
        // Must precede setContentView, which would otherwise make this request throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
