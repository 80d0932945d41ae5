/*
 * Spinner-only dialog; the one-argument constructor makes it not cancelable, so back does not
 * close it and only dismiss does.
 */
package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Untitled dialog showing only a spinning progress wheel while work runs.
 */
public class VPWaitDialog extends Dialog {

    public VPWaitDialog(Context context) {
        this(context, false, null);
    }

    public VPWaitDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // Clears the window's own box so only the spinner shows over the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
