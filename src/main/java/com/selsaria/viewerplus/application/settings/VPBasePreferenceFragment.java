/*
 * Preference-screen base with the same single wait dialog as VPBaseFragment; both methods lock on
 * the fragment, so show and dismiss do not interleave.
 */
package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.preference.PreferenceFragment;

import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBasePreferenceFragment extends PreferenceFragment {

    private VPWaitDialog waitDialog;

    protected synchronized void showWaitDialog(Context context, boolean cancelable){
        if (context!=null) {
            if (waitDialog == null) {
                waitDialog = new VPWaitDialog(context, false, null);
            }
            waitDialog.setCancelable(cancelable);
            waitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog(){
        if (waitDialog!=null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        // Dropping the reference makes the next showWaitDialog create a fresh dialog.
        waitDialog  = null;
    }
}
