package com.selsaria.viewerplus.core.data.sources.issue.helper;

import android.content.Context;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Opens the downloaded search terms database of one issue (terms.sqlite), the same way
 * IssueDBHelper opens issue.sqlite.
 */
public class TermsDBHelper extends IssueDBHelper {

  public static TermsDBHelper getHelper(Context context, long issueId) {
    return new TermsDBHelper(context, issueId);
  }

  private TermsDBHelper(Context context, long issueId) {
    super(context, VPApplication.getInstance().getFileManager().getIssueTermsDatabase(issueId));
  }
}
