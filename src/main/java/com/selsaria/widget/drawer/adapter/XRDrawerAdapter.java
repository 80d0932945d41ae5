/*
 * Feeds the drawer's RecyclerView with rows built from a list of XRDrawerItem values, plus an
 * optional header row first and footer row last. getItemCount and getItemViewType map each adapter
 * position to a row type, onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills standard and section-header rows from the list after shifting out the
 * header. Selection is kept as the id of one item in currentSelectedTag. Binding compares each
 * standard row's id with it, and setSelectedItemWithId recolours the rows currently on screen
 * through their view tags. Clicks on standard rows go to the listener, which must be set before
 * any row is clicked.
 */
package com.selsaria.widget.drawer.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.widget.drawer.XRDrawer;
import com.selsaria.widget.drawer.holder.XRDrawerItemHolder;
import com.selsaria.widget.drawer.holder.XRDrawerSectionHeaderHolder;
import com.selsaria.widget.drawer.interfaces.XRDrawerItem;
import com.xrgraphics_lib.R;

import java.util.List;

public class XRDrawerAdapter<T extends XRDrawerItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final int ITEM_VIEW_STANDARD_TYPE = 1;
    public static final int ITEM_SECTION_HEADER_TYPE = 2;
    public static final int ITEM_HEADER_TYPE = 3;
    public static final int ITEM_FOOTER_TYPE = 4;

    /**
     * getItemId adds this to the position, so position 2 gives id 1002; ids follow positions, not
     * items.
     */
    private static final int ITEM_OFFSET_ID = 1000;

    /**
     * Id of the selected item; a bound row is highlighted when its item id matches this value,
     * ignoring case.
     */
    private String						currentSelectedTag = "";
    private List<T>						myItemList;

    private RecyclerView 				recyclerView;

    private Context 					context;

    /**
     * Layout resource ids for the header and footer rows; -1 means no such row, and any other
     * value adds one row to the count.
     */
    private int 						mHeaderResId = -1;
    private int 						mFooterResId = -1;

    // Constructors -------------------------------------------------------------------

    public XRDrawerAdapter(Context context, List<T> itemList, XRDrawer recyclerView) {
        this.context = context;
        this.myItemList = itemList;

        this.recyclerView = recyclerView.getRecyclerView ();
    }

    // Header and footer layouts are given as resource IDs, -1 for none
    public XRDrawerAdapter (
            Context context,
            List<T> itemList,
            int headerResId,
            int footerResId,
            XRDrawer recyclerView) {

        this (context, itemList, recyclerView);

        this.mHeaderResId = headerResId;
        this.mFooterResId = footerResId;
    }

    // ---------------------------------------------------------

    public interface OnDrawerItemClickListener
    {
        void onItemClick (View view, int position, int type);
    }

    private OnDrawerItemClickListener listener;

    public void setOnItemClickListener (OnDrawerItemClickListener listener)
    {
        this.listener = listener;
    }

    // Adapter override methods -------------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup item, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType)
        {
            case ITEM_VIEW_STANDARD_TYPE:
                {
                    View viewStandard = LayoutInflater.from (item.getContext ()).inflate (R.layout.drawer_item, item, false);
                    viewHolder = new XRDrawerItemHolder (viewStandard);
                }
                break;

            case ITEM_SECTION_HEADER_TYPE:
                {
                    View viewSectionHeader = LayoutInflater.from (item.getContext ()).inflate (R.layout.drawer_section_header, item, false);
                    viewHolder = new XRDrawerSectionHeaderHolder (this.context, viewSectionHeader);
                }
                break;

            case ITEM_HEADER_TYPE:
                {
                    // Header and footer rows use an anonymous ViewHolder because they are only
                    // inflated here and never bound.
                    View viewHeader = onCreateHeaderView (item, viewType);
                    viewHolder = new RecyclerView.ViewHolder (viewHeader) { };
                }
                break;

            case ITEM_FOOTER_TYPE:
                {
                    View viewFooter = onCreateFooterView (item, viewType);
                    viewHolder = new RecyclerView.ViewHolder (viewFooter) { };
                }
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        // Item list index, shifted by one when a header occupies position 0
        final int dataPosition = position - (this.hasHeader () ? 1 : 0);
        final int itemViewType = getItemViewType (position);

        switch (itemViewType)
        {
            case ITEM_SECTION_HEADER_TYPE:
                {
                    XRDrawerSectionHeaderHolder sectionHeaderHolder = (XRDrawerSectionHeaderHolder) holder;
                    // dataPosition is a list index here; with a header, adapter position 1 reads
                    // item 0.
                    T myItem = myItemList.get (dataPosition);
                    sectionHeaderHolder.textView.setText (myItem.getTitle ());
                }
                break;

            case ITEM_VIEW_STANDARD_TYPE:
                {
                    XRDrawerItemHolder drawerHolder = (XRDrawerItemHolder) holder;

                    final T myItem = myItemList.get (dataPosition);
                    drawerHolder.textView.setText (myItem.getTitle ());

                    // With -1, setImageResource is skipped and the previous image is cleared.
                    if (myItem.getIconResId () != -1)
                        drawerHolder.imageView.setImageResource (myItem.getIconResId ());
                    else
                        drawerHolder.imageView.setImageDrawable (null);

                    // The item id becomes the row's tag so setSelectedItemWithId can find the row
                    // with findViewWithTag.
                    drawerHolder.itemView.setTag (myItem.getId ());

                    // Recycled rows may still carry the colours of another item, so one of the two
                    // branches runs on every bind to reset the selection state.
                    if (currentSelectedTag.equalsIgnoreCase (myItem.getId ()))
                        setSelectedView (drawerHolder.container);
                    else
                        setUnselectedView (drawerHolder.container);

                    drawerHolder.container.setOnClickListener (new View.OnClickListener () {
                        @Override
                        public void onClick (View v) {
                            // Reports the list index and type captured at bind time, not the
                            // current adapter position, and reads the listener field when the
                            // click happens.
                            listener.onItemClick (v, dataPosition, itemViewType);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onFailedToRecycleView (RecyclerView.ViewHolder holder) {
        return super.onFailedToRecycleView (holder);
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The base implementation forwards to the two-argument onBindViewHolder, so payloads are
        // ignored and the row is fully rebound.
        super.onBindViewHolder (holder, position, payloads);
    }

    @Override
    public void onViewRecycled (RecyclerView.ViewHolder holder) {
        super.onViewRecycled (holder);
    }

    // ---------------------------------------------------------
    public View onCreateHeaderView (ViewGroup parent, int viewType) {
        // Only reached when the header id is not -1, since ITEM_HEADER_TYPE is returned only when
        // hasHeader is true.
        View v = LayoutInflater.from (parent.getContext ()).inflate (this.mHeaderResId, parent, false);

        return v;
    }

    public View onCreateFooterView (ViewGroup parent, int viewType) {
        // Reached only for positions past the list, and getItemCount includes such a position only
        // when hasFooter is true, so -1 is never inflated here.
        View v = LayoutInflater.from (parent.getContext ()).inflate (this.mFooterResId, parent, false);

        return v;
    }

    // ---------------------------------------------------------

    private ImageView getImageView (View v) {
        // Looks up the icon inside the row container passed in, so that container must hold both
        // the icon and the label views.
        return (ImageView) v.findViewById (R.id.drawer_item_icon);
    }

    private TextView getTextView (View v) {
        return (TextView) v.findViewById (R.id.drawer_item_label);
    }

    // ---------------------------------------------------------
    public boolean hasHeader ()
    {
        boolean result = true;

        if (this.mHeaderResId == -1)
            result = false;

        return result;
    }

    public boolean hasFooter ()
    {
        boolean result = true;

        if (this.mFooterResId == -1)
            result = false;

        return result;
    }

    // ---------------------------------------------------------

    private boolean setSelectedView(View v) {

        // Returns false for a null view, which setSelectedItemWithId uses to tell that the row is
        // not on screen.
        boolean result = true;

        if (v != null)
        {
            v.setSelected(true);
            getImageView(v).setColorFilter(ContextCompat.getColor(this.context, R.color.drawer_selection_image_color_selected), PorterDuff.Mode.SRC_ATOP);
            getTextView(v).setTextColor(ContextCompat.getColor(this.context, R.color.drawer_selection_text_color_selected));
        }
        else
            result = false;

        return result;
    }

    private boolean setUnselectedView(View v) {

        boolean result = false;

        if (v != null)
        {
            v.setSelected(false);
            getImageView(v).setColorFilter(ContextCompat.getColor(this.context, R.color.drawer_selection_image_color_not_selected), PorterDuff.Mode.SRC_ATOP);
            getTextView(v).setTextColor(ContextCompat.getColor(this.context, R.color.drawer_selection_text_color_not_selected));

            result = true;
        }

        return result;
    }

    // Public methods -----------------------------------------------------------------

    public void setSelectedItemWithId (String tag) {
        // findViewWithTag searches only rows currently attached, so an off-screen previous row is
        // left as it is and gets its colours from its next bind.
        View previousSelectedView = this.recyclerView.findViewWithTag (this.currentSelectedTag);
        this.setUnselectedView (previousSelectedView);

        View selectedView = this.recyclerView.findViewWithTag (tag);
        boolean isNewSelection = this.setSelectedView (selectedView);
        // Stored even when the row was not found, so the new item is highlighted once its row is
        // bound.
        this.currentSelectedTag = tag;

        // When the selected row is not on screen the list jumps to the top; an item far down stays
        // unhighlighted until it is scrolled into view and bound.
        if (!isNewSelection)
            this.recyclerView.scrollToPosition (0);
    }

    public T getItem (int position) {
        return this.myItemList.get (position);
    }

    @Override
    public int getItemCount () {
        int result = this.myItemList.size ();
        // Example: a header, three items and a footer give 3 + 1 + 1 = 5 positions.
        result += (this.hasHeader () ? 1 : 0) + (this.hasFooter() ? 1 : 0);

        return result;
    }

    @Override
    public long getItemId (int position) {
        return position + ITEM_OFFSET_ID;
    }

    @Override
    public int getItemViewType (int position) {

        // Footer is the default for positions past the list; getItemCount keeps such positions out
        // unless a footer exists.
        int result = ITEM_FOOTER_TYPE;

        if (this.hasHeader ())
        {
            // With a header and three items, position 0 is the header, positions 1 to 3 read items
            // 0 to 2, and position 4 is the footer.
            if (position == 0)
                result = ITEM_HEADER_TYPE;
            else if (position <= myItemList.size ())
                result = (myItemList.get (position - 1).isSectionHeader () ? ITEM_SECTION_HEADER_TYPE : ITEM_VIEW_STANDARD_TYPE);
        }
        else
        {
            if (position <= myItemList.size () - 1)
                result = myItemList.get(position).isSectionHeader() ? ITEM_SECTION_HEADER_TYPE : ITEM_VIEW_STANDARD_TYPE;
        }

        return result;
    }
}
