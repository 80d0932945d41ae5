/*
 * Base fragment that gives subclasses one reusable wait dialog and a static helper for a titled
 * message alert.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBaseFragment extends Fragment {

    private VPWaitDialog waitDialog;


    /**
     * A null context is ignored. The dialog is built once and reused while the reference is held;
     * cancelable is applied on every call, overriding the false passed at construction.
     */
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
        // Cleared even when the dialog was not showing, so the next show builds a new dialog with
        // the context it is given.
        waitDialog  = null;
    }

    /**
     * No buttons are added; the listener runs whenever the alert goes away.
     */
    public static void showUserMessageDialog(Context context, String dialogTitle, String userMessage, DialogInterface.OnDismissListener onDismissListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CenterDialogTheme);
        builder.setTitle(dialogTitle);
        builder.setMessage(userMessage);
        builder.setOnDismissListener(onDismissListener);

        builder.show();
    }


}
