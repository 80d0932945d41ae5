/*
 * Handles a buy request for an issue according to the user's login state. A user who is not logged
 * in and is online triggers an asynchronous fetch of promo popup data: a non-null result opens the
 * promo screen, and a null one opens the login screen. Offline users go straight to login.
 * Logged-in users get a confirmation dialog whose positive button starts a download. showLogin
 * chooses the login activity from the configured store.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selsaria.viewerplus.VPPromoActivity;
import com.selsaria.viewerplus.ZEDITSignInActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.user.ZEDITPopup;
import com.selsaria.viewerplus.user.ZEDITUserManager;

import it.brirelor.viewerplus.zedit.R;

/**
 * Issue actions for the ZEDIT client: asks for login or shows a promo before purchasing.
 */
public class IssueActionController extends ZEDITIssueActionController {

    protected AbstractVPUserManager userManager;

    @Override
    public void purchaseIssue(final Context context, final View v, final String appId, final ICatalogItem item) {
        // The cast requires the application's user manager to be a ZEDITUserManager, otherwise it
        // throws ClassCastException.
        ZEDITUserManager userManager = (ZEDITUserManager) VPApplication.getInstance().getUserManager();

        if (!userManager.isUserLoggedIn()) {

            if(VPUtilities.isConnectionAvailable()) {

                // The callback runs once the popup data is ready and uses the captured context to
                // start the next screen.
                userManager.fetchPopupData(context, new ZEDITUserManager.OnPopupReady() {
                    @Override
                    public void onPopupReady(ZEDITPopup popupData) {
                        if (popupData != null) {
                            Intent intent = new Intent(context, VPPromoActivity.class);
                            // The promo screen receives the popup under the POPUP_PROMO key.
                            intent.putExtra("POPUP_PROMO", popupData);
                            context.startActivity(intent);
                        } else {
                            showLogin(context);
                        }
                    }
                });

            } else {
                showLogin(context);
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.zed_buy_confirm_alert_message);
            builder.setTitle(R.string.zed_buy_confirm_alert_title);

            builder.setPositiveButton(R.string.zed_buy_confirm_alert_download_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After confirming, a logged-in user goes straight to downloadIssue rather
                    // than through a separate purchase step.
                    downloadIssue(context, v, appId, item);
                }
            });

            builder.setNegativeButton(R.string.zed_buy_confirm_alert_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    protected void showLogin(Context context) {
        VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
        VPConfiguration.Store store = vpConf.getStore();

        // KOBO, NONE, AMAZON and PLAYSTORE use the login class supplied by the class loader, and
        // SAMSUNG uses ZEDITSignInActivity. Any other store value starts nothing, and a null store
        // makes the switch throw.
        switch (store) {

            case KOBO:
            case NONE:
            case AMAZON:
            case PLAYSTORE:
                Intent intentP = new Intent(context, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
                context.startActivity(intentP);
                break;
            case SAMSUNG:
                Intent intentS = new Intent(context, ZEDITSignInActivity.class);
                context.startActivity(intentS);
                break;
        }
    }
}
