package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

/**
 * Shows an alert for the download results the user must know about (failure, full queue, already
 * running, authentication error); a success, an interruption or a deletion is shown by the issue
 * views themselves.
 */
public class IssueDownloadResultController implements IIssueDownloadResultController {

    @Override
    public void onIssueDownloadResult(Context context, IssueDownloadResult result) {
        XRLog.d("onIssueDownloadResult " + result);
        int msgResId;
        switch (result) {
        case FAILED:
            msgResId = R.string.download_issue_failed_msg;
            break;
        case FULL_QUEUE:
            msgResId = R.string.download_issue_full_queue_msg;
            break;
        case ALREADY_RUNNING:
            msgResId = R.string.download_issue_already_running_msg;
            break;
        case AUTHENTICATION_ERROR:
            msgResId = R.string.download_issue_authentication_error_msg;
            break;
        default:
            return;
        }
        VPAlertsUtils.showAlert(context, context.getString(msgResId));
    }
}
