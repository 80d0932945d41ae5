/*
 * Builds a drawer panel as a RelativeLayout that inflates its own content: a header container, a
 * footer container and a RecyclerView. Every constructor ends in init, which fills all three
 * fields, so the inflated layout must hold views with those ids and types or the casts fail. The
 * list gets a vertical LinearLayoutManager but no adapter until setAdapter is called.
 * XRDrawerAdapter reaches this list through getRecyclerView.
 */
package com.selsaria.widget.drawer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsaria.widget.drawer.adapter.XRDrawerAdapter;
import com.xrgraphics_lib.R;

public class XRDrawer extends RelativeLayout {
    private RecyclerView mRecyclerView;
    private LinearLayout mFooterView;
    private LinearLayout mHeaderView;

    public XRDrawer (Context context) {
        super (context);
        this.init (context);
    }

    public XRDrawer (Context context, AttributeSet attrs) {
        super (context, attrs);
        this.init (context);
    }

    public XRDrawer (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        this.init (context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XRDrawer (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super (context, attrs, defStyleAttr, defStyleRes);
        this.init (context);
    }

    protected void init (Context context) {
        // With attachToRoot set to true, the inflated views become children of this layout, so the
        // findViewById calls below can find them.
        LayoutInflater.from (context).inflate (R.layout.drawer, this, true);

        this.mHeaderView = (LinearLayout) this.findViewById (R.id.container_header);
        this.mFooterView = (LinearLayout) this.findViewById (R.id.container_footer);

        this.mRecyclerView = (RecyclerView) this.findViewById (R.id.recycler_view);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout of itself.
        this.mRecyclerView.setHasFixedSize (true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager (context);
        this.mRecyclerView.setLayoutManager (mLayoutManager);
    }

    public void addHeaderView (View view)
    {
        // Clearing first leaves only the new view in the container; a view that already has a
        // parent makes addView throw.
        this.mHeaderView.removeAllViews ();
        this.mHeaderView.addView (view);
    }

    public void addFooterView (View view)
    {
        this.mFooterView.removeAllViews ();
        this.mFooterView.addView (view);
    }

    public void setAdapter (XRDrawerAdapter adapter) {
        this.mRecyclerView.setAdapter (adapter);
    }

    public XRDrawerAdapter getAdapter ()
    {
        return (XRDrawerAdapter) this.mRecyclerView.getAdapter ();
    }

    public LinearLayout getFooterView () {
        return this.mFooterView;
    }

    public LinearLayout getHeaderView () {
        return this.mHeaderView;
    }

    public RecyclerView getRecyclerView () {
        return this.mRecyclerView;
    }
}
