/*
 * Extends ZEDApplication, keeping its download result controller, and supplies ZEDITUserManager
 * and IssueActionController through the base factory hooks; the screens that cast getUserManager()
 * to ZEDITUserManager depend on this.
 */
package com.selsaria.viewerplus;

import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionController;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.user.ZEDITUserManager;

public class ZEDITApplication extends ZEDApplication {

    @Override
    protected AbstractVPUserManager initUserManager() {
        return new ZEDITUserManager(staticContext);
    }

    @Override
    protected IIssueActionsController initIssueActionsController() {
        return new IssueActionController();
    }
}
