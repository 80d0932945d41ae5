package com.selsaria.viewerplus.application.viewer.richtext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

/**
 * Rows of the article list: title, then teaser and author when the article has them.
 */
public class ReadArticleAdapter extends ArrayAdapter<IArticle> {

    public ReadArticleAdapter(Context context, int textViewResourceId, List<IArticle> articles) {
        super(context, textViewResourceId, articles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.view_read_article_item, parent, false);
        }
        IArticle article = getItem(position);
        ((TextView) row.findViewById(R.id.read_article_title)).setText(article.getTitle());
        setOptionalText((TextView) row.findViewById(R.id.read_article_teaser), article.getTeaser());
        setOptionalText((TextView) row.findViewById(R.id.read_article_author), article.getAuthor());
        return row;
    }

    // Same rule as the rich text page: a missing field or the text "null" shows nothing.
    private void setOptionalText(TextView textView, String text) {
        boolean hasText = text != null && !text.isEmpty() && !text.equals("null");
        textView.setText(hasText ? text : "");
        textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }
}
