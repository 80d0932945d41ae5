package com.selsaria.viewerplus.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

/**
 * Base activity with one reusable wait dialog, as in VPBaseFragment.
 */
public class VPBaseActivity extends AppCompatActivity {

    private VPWaitDialog mWaitDialog;

    protected synchronized void showWaitDialog(Context context, boolean cancelable) {
        // The dialog is built once from the first context and reused until dismissed; cancelable
        // is reapplied on every call.
        if (context != null) {
            if (mWaitDialog == null) {
                mWaitDialog = new VPWaitDialog(context, false, null);
            }
            mWaitDialog.setCancelable(cancelable);
            mWaitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        mWaitDialog = null;
    }
}
