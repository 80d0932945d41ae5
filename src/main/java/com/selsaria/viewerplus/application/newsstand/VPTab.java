package com.selsaria.viewerplus.application.newsstand;

/**
 * One tab of a category bar: the text shown and the tag that keys the tab's content.
 */
public class VPTab {

    private String mText;
    private String mTag;

    public VPTab(String text, String tag) {
        mText = text;
        mTag = tag;
    }

    public String getText() {
        return mText;
    }

    public String getTag() {
        return mTag;
    }
}
