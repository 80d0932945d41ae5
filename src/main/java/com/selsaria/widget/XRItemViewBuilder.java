package com.selsaria.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xrgraphics_lib.R;

/**
 * Wraps an item layout and looks up its icon, title, subtitle and detail views once, so callers
 * can fill them through the setters.
 */
public class XRItemViewBuilder
{
    private View mView;
    private ImageView mIconImageView;
    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    private TextView mDetailTextView;

    public XRItemViewBuilder (Context context)
    {
        this.init (context, null);
    }

    public XRItemViewBuilder (Context context, View view)
    {
        this.init (context, view);
    }

    private void init (Context context, View view)
    {
        // With no view given, view_xritem is inflated without a parent, so its root gets no layout
        // params until build() sets them.
        if (view == null)
            this.mView = LayoutInflater.from (context).inflate (R.layout.view_xritem, null, false);
            else
            this.mView = view;

        // A passed-in view must contain all four ids; a missing one is stored as null and its
        // setter then throws.
        this.mIconImageView = (ImageView) this.mView.findViewById (R.id.icon);
        this.mTitleTextView = (TextView) this.mView.findViewById (R.id.title);
        this.mSubtitleTextView = (TextView) this.mView.findViewById (R.id.subtitle);
        this.mDetailTextView = (TextView) this.mView.findViewById (R.id.detail);
    }

    public View build()
    {
        // Runs on every call and replaces any layout params already on a passed-in view: full
        // parent width, content height.
        mView.setLayoutParams (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return mView;
    }

    public View getView()
    {
        return this.mView;
    }

    public ImageView getIcon()
    {
        return this.mIconImageView;
    }

    public TextView getTitleView()
    {
        return this.mTitleTextView;
    }

    public TextView getSubtitleView()
    {
        return this.mSubtitleTextView;
    }

    public TextView getDetailView()
    {
        return this.mDetailTextView;
    }

    /**
     * Set a resource ID to be used with an image view (ImageView)
     * @param resId The resId of the requested icon file.
     */
    public void setIconResource (int resId)
    {
        // -1 means no icon and hides the view with GONE so it takes no space; any other value,
        // including 0, is shown.
        if (resId != -1)
        {
            this.mIconImageView.setVisibility (View.VISIBLE);
            this.mIconImageView.setImageResource (resId);
        }
            else this.mIconImageView.setVisibility (View.GONE);
    }

    /**
     * Set a string to be used with a title view (TextView)
     * @param title The title string.
     */
    public void setTitle (String title)
    {
        // Null hides the title but leaves its old text in place; an empty string keeps the view
        // visible.
        if (title != null)
        {
            this.mTitleTextView.setText (title);
            this.mTitleTextView.setVisibility (View.VISIBLE);
        }
        else this.mTitleTextView.setVisibility (View.GONE);
    }

    /**
     * Set a string to be used with a subtitle view (TextView)
     * @param subtitle The subtitle string.
     */
    public void setSubtitle (String subtitle)
    {
        if (subtitle != null)
        {
            this.mSubtitleTextView.setText (subtitle);
            this.mSubtitleTextView.setVisibility (View.VISIBLE);
        }
        else this.mSubtitleTextView.setVisibility (View.GONE);
    }

    /**
     * Set a string to be used with a detail view (TextView)
     * @param detail The detail string.
     */
    public void setDetail (String detail)
    {
        if (detail != null)
        {
            this.mDetailTextView.setText (detail);
            this.mDetailTextView.setVisibility (View.VISIBLE);
        }
        else this.mDetailTextView.setVisibility (View.GONE);
    }
}
