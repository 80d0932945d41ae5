/*
 * Shows support-library AlertDialogs with a message. One form has a single OK button that
 * dismisses the dialog. The other has yes and no buttons whose handling is left to the caller's
 * listeners. Both dialogs can be cancelled by the user.
 */
package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class VPAlertsUtils {

    public static void showAlert(Context context, String msg) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setMessage(msg);
        alertBuilder.setCancelable(true);

        alertBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }

    /**
     * The labels are resolved with context.getString, so both ids must be valid string resources.
     * The dialog is built and shown in one call.
     */
    public static void showAlert(Context context, String msg,
                                 int yesStrId, DialogInterface.OnClickListener yesListener, int noStrId, DialogInterface.OnClickListener noLister) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setMessage(msg);
        alertBuilder.setCancelable(true);

        alertBuilder.setPositiveButton(context.getString(yesStrId), yesListener);
        alertBuilder.setNegativeButton(context.getString(noStrId), noLister);

        alertBuilder.show();
    }

}
