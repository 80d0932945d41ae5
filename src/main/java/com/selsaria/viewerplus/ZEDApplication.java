/*
 * Application subclass that supplies ZEDITIssueDownloadResultController as the issue download
 * result controller through the base class factory hook.
 */
package com.selsaria.viewerplus;

import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.issue.ZEDITIssueDownloadResultController;
import com.selsaria.viewerplus.core.VPApplication;

public class ZEDApplication extends VPApplication {

    @Override
    protected IIssueDownloadResultController initIssueDownloadResultController() {
        return new ZEDITIssueDownloadResultController();
    }
}
