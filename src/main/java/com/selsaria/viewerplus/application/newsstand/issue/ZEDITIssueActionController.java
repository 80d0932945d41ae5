/*
 * Replaces the purchase action with a login check and a confirmation dialog. A user who is not
 * logged in is sent to the login activity class supplied by the application's class loader, and
 * nothing else happens. A logged-in user sees a dialog whose positive button calls the inherited
 * downloadIssue for the same item, and whose negative button only dismisses it.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.zeditcommons.R;

public class ZEDITIssueActionController extends IssueActionsController {

    protected AbstractVPUserManager userManager;

    @Override
    public void purchaseIssue(final Context context, final View v,
            final String appId, final ICatalogItem item) {
        // Fetched again on each call, so the login check uses the user manager the application
        // holds at that moment.
        userManager = VPApplication.getInstance().getUserManager();
        if (!userManager.isUserLoggedIn()) {
            Intent intent = new Intent(context, VPApplication.getInstance()
                    .getVPClassLoader().getLoginActivityClass());
            context.startActivity(intent);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(R.string.zed_buy_confirm_alert_message);
            alert.setTitle(R.string.zed_buy_confirm_alert_title);
            alert.setPositiveButton(
                    R.string.zed_buy_confirm_alert_download_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming starts a download directly; no purchase call is made
                            // here.
                            downloadIssue(context, v, appId, item);
                        }
                    });
            alert.setNegativeButton(
                    R.string.zed_buy_confirm_alert_cancel_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
        }
    }
}
