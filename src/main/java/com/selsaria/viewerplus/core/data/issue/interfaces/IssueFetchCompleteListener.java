package com.selsaria.viewerplus.core.data.issue.interfaces;

/**
 * Called on the main thread with the issue that IssueManager.fetchIssue has built.
 */
public interface IssueFetchCompleteListener {
  void onFetchComplete(IIssue issue);
}
