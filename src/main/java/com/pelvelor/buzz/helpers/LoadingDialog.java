/*
 * Builds a fixed loading dialog from the dialog_loading layout, with no title bar, for display
 * while a request runs.
 */
package com.pelvelor.buzz.helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.pelvelor.buzz.R;

/**
 * A dialog with a progress view, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // Back and outside taps cannot close the dialog, so the code that shows it must also
        // dismiss it.
        setCancelable(false);
    }
}
