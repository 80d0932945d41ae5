package com.selsaria.viewerplus.core;

/**
 * Sections of the application, sent to the tracker by ordinal.
 */
public enum VPAppSection {
    UNKNOW,
    SPLASH,
    MAGAZINE_CATALOG,
    ISSUE_CATALOG,
    ARCHIVE,
    BOOKMARKS,
    BINDER,
    HIGHLIGHTS,
    NOTES,
    NEWS,
    SUMMARY,
    VIEWER,
    VIEWER_PREVIEW,
    VIEWER_INDEX,
    VIEWER_SLIDER,
    VIEWER_RICH_TEXT,
    SETTINGS,
    LOGIN,
    SUBSCRIPTIONS,
    CONTACTS,
    FAQ,
    TERMS,
    PRIVACY,
    WEBSITE
}
