/*
 * Stand-in for ParallaxRecyclerAdapter (android-parallax-recyclerview), which no registry serves:
 * a RecyclerView adapter whose first row is a header that scrolls at half the list's speed,
 * clipped to its row; the other rows are created, bound and counted by the subclass's *Impl
 * methods.
 */
package parallaxrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final float SCROLL_MULTIPLIER = 0.5f;
    private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;

    private FrameLayout mHeader;
    private int mTotalYScrolled;

    public ParallaxRecyclerAdapter(List<T> data) {
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<T> adapter, int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public void setParallaxHeader(View header, RecyclerView view) {
        // the header row clips its content, which moves down while the row scrolls up
        mHeader = new FrameLayout(header.getContext());
        mHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeader.addView(header);
        mTotalYScrolled = 0;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mTotalYScrolled += dy;
                mHeader.getChildAt(0).setTranslationY(mTotalYScrolled * SCROLL_MULTIPLIER);
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mHeader != null && position == 0 ? VIEW_TYPE_HEADER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new RecyclerView.ViewHolder(mHeader) {
            };
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mHeader == null) {
            onBindViewHolderImpl(holder, this, position);
        } else if (position > 0) {
            onBindViewHolderImpl(holder, this, position - 1);
        }
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + (mHeader != null ? 1 : 0);
    }
}
