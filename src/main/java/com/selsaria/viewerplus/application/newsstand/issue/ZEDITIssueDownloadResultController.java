package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

/**
 * ZEDIT download feedback: an issue refused for authentication to a guest opens the login screen,
 * since ZEDIT issues are bought through the user's account.
 */
public class ZEDITIssueDownloadResultController extends IssueDownloadResultController {

    @Override
    public void onIssueDownloadResult(Context context, IssueDownloadResult result) {
        if (result == IssueDownloadResult.AUTHENTICATION_ERROR
                && !VPApplication.getInstance().getUserManager().isUserLoggedIn()) {
            context.startActivity(new Intent(context,
                    VPApplication.getInstance().getVPClassLoader().getLoginActivityClass()));
            return;
        }
        super.onIssueDownloadResult(context, result);
    }
}
