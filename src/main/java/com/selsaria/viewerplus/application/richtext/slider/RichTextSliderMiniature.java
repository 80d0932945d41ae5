/*
 * A slider item that shows one article's title and marks itself as the current pick. The layout is
 * inflated into this view when it is built, setArticle fills the label, and setSelected switches
 * between a bold label on grey and a normal label on a transparent background.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

public class RichTextSliderMiniature extends LinearLayout {

    public RichTextSliderMiniature(Context context) {
        super(context);
        init();
    }

    public RichTextSliderMiniature(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Opaque mid-grey in ARGB form, painted behind the item while it is selected.
     */
    int colorSelectedDay = 0xFF999999;

    TextView label;

    IArticle article;

    private void init() {

        // Both constructors run this, so label exists before setArticle or setSelected use it.
        inflate(getContext(), R.layout.activity_richtext_slider_miniature, this);

        label = (TextView) findViewById(R.id.richtext_slider_label);

    }

    public void setArticle(IArticle article) {
        this.article = article;
        label.setText(article.getTitle());
    }

    public IArticle getArticle() {
        return article;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            label.setTypeface(null, Typeface.BOLD);
            setBackgroundColor(colorSelectedDay);
        } else {
            setBackgroundResource(R.drawable.transparent_bg_resource);
            label.setTypeface(null, Typeface.NORMAL);
        }
    }
}
