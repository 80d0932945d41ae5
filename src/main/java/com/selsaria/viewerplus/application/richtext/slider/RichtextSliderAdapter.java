/*
 * ArrayAdapter over the articles whose getView returns a RichTextSliderMiniature bound to the
 * article at that position. The resource id is only handed to ArrayAdapter, since this getView
 * never inflates it.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

/**
 * Gives the rich text slider one miniature (the article title) per article.
 */
public class RichtextSliderAdapter extends ArrayAdapter<IArticle> {

    public RichtextSliderAdapter(Context context, int textViewResourceId, List<IArticle> articles) {
        super(context, textViewResourceId, articles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView is reused only if it is already a miniature; RichTextSlider always passes
        // null, so each call creates a new one.
        RichTextSliderMiniature miniature = convertView instanceof RichTextSliderMiniature
                ? (RichTextSliderMiniature) convertView : new RichTextSliderMiniature(getContext());
        miniature.setArticle(getItem(position));
        return miniature;
    }
}
