package com.selsaria.viewerplus.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Layout that places a header view (and an optional secondary header view)
 * above an AbsListView, keeping room for it in the list through placeholder
 * rows.
 */

public class VPHeaderAbsView extends RelativeLayout
		implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * This class is responsible to give the right header view position in the
	 * grid view according to its number of columns
	 *
	 */

	public class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One invisible placeholder cell is added per column, so the header spans a whole row.
			// With 10 items and 3 columns this gives 13. An empty original adapter gives 0, so
			// placeholders never show alone.
			return mOriginalAdapter != null && mOriginalAdapter.getCount() > 0 ?
					mOriginalAdapter.getCount() + getNumColumnsCompat() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mOriginalAdapter == null ?
					null : mOriginalAdapter.getItem(position - getNumColumnsCompat());
		}

		@Override
		public long getItemId(int position) {
			return mOriginalAdapter == null ?
					0 : mOriginalAdapter.getItemId(position - getNumColumnsCompat());
		}

		@Override
		public int getViewTypeCount() {
			return mOriginalAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Placeholder positions report the ignored type (-1), so a recycled item view is not
			// reused as a placeholder. Real items keep the original adapter's types.
			return position < getNumColumnsCompat() ?
					-1 : mOriginalAdapter.getItemViewType(position - getNumColumnsCompat());
		}

		@Override
		public View getView(int position, View convert, ViewGroup parent) {
			if (position < getNumColumnsCompat()) {
				if (convert == null) {
					convert = new LinearLayout(getContext());
					// The placeholder is as tall as both headers, so the first real row starts
					// below them.
					int totalHeight = mHeaderViewHeight + mSecondaryHeaderHeight;
					AbsListView.LayoutParams mParams = new AbsListView.LayoutParams(-1, totalHeight);
					convert.setLayoutParams(mParams);
					convert.setVisibility(View.INVISIBLE);
				}
			} else {
				// Example: with 3 columns, position 3 maps to original item 0.
				int realPosition = position - getNumColumnsCompat();
				convert = mOriginalAdapter.getView(realPosition, convert, parent);
			}
			return convert;
		}
	}

	private AbsListView mAdapterView;
	private BaseAdapter mFakeAdapter;
	private ListAdapter mOriginalAdapter;
	private AbsListView.OnScrollListener mScrollListenerFromActivity;
	private AdapterView.OnItemClickListener mClickListenerFromActivity;

	/**
	 * The distance in pixel between the top of the ListView and the top of the
	 * header view
	 */
	private int mScrollOffset;
	private ListView.FixedViewInfo mMainHeaderViewInfo;
	private ListView.FixedViewInfo mSecondaryHeaderViewInfo;

	private int mVerticalSpacing = 0;

	/**
	 * The height of the main header
	 */
	private int mHeaderViewHeight = 0;

	/**
	 * The height of the secondary header
	 */
	private int mSecondaryHeaderHeight = 0;

	private boolean mIsFixedHeader = false;
	private boolean mBringToFront = true;

	/**
	 * Does it have a secondary header view?
	 */
	private boolean mSecondaryHeaderViewIsAdded = false;

	/**
	 * Is the observer registered with the original adapter?
	 */
	private boolean mObserverRegistered = false;

	public VPHeaderAbsView(Context context) {
		super(context);
		init(context);
	}

	public VPHeaderAbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VPHeaderAbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mOriginalAdapter != null && !mObserverRegistered) {
			mOriginalAdapter.registerDataSetObserver(originalAdapterDataSetObserver);
			mObserverRegistered = true;
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (mOriginalAdapter != null && mObserverRegistered) {
			mOriginalAdapter.unregisterDataSetObserver(originalAdapterDataSetObserver);
			mObserverRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mClickListenerFromActivity = listener;
		// Requires setAdapterView first. This view stays the list's listener and forwards to the
		// given one.
		mAdapterView.setOnItemClickListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListenerFromActivity = listener;
		mAdapterView.setOnScrollListener(this);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mOriginalAdapter != null && mObserverRegistered) {
			mOriginalAdapter.unregisterDataSetObserver(originalAdapterDataSetObserver);
		}
		mOriginalAdapter = adapter;
		mFakeAdapter = new MyListAdapter();
		// Changes in the original adapter are forwarded to the wrapping adapter so its count stays
		// in step. The observer is removed in onDetachedFromWindow and added again in
		// onAttachedToWindow.
		mOriginalAdapter.registerDataSetObserver(originalAdapterDataSetObserver);
		mObserverRegistered = true;
		mAdapterView.setAdapter(mFakeAdapter);
	}

	public ListAdapter getAdapter() {
		return mOriginalAdapter;
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		// FixedViewInfo is an inner class of ListView, so a ListView instance is needed to
		// construct it.
		mMainHeaderViewInfo = (new ListView(getContext())).new FixedViewInfo();
		mMainHeaderViewInfo.view = v;
		mMainHeaderViewInfo.data = data;
		mMainHeaderViewInfo.isSelectable = isSelectable;
		setupView(v);
		// The height is read once here and sizes the placeholder rows. Later size changes of the
		// header are not picked up.
		mHeaderViewHeight = v.getMeasuredHeight();
		addView(v, 0);
		// The secondary header is placed below this view by id, so it needs one.
		if (v.getId() == View.NO_ID) {
			int headerViewId = 32813737;
			v.setId(headerViewId);
		}
	}

	/**
	 * Call this after addHeaderView, because it reads the main header's id.
	 */
	public void addSecondaryHeaderView(View v) {
		mSecondaryHeaderViewIsAdded = true;
		mSecondaryHeaderViewInfo = (new ListView(getContext())).new FixedViewInfo();
		mSecondaryHeaderViewInfo.view = v;
		mSecondaryHeaderViewInfo.isSelectable = true;

		//Make sure we have a layout param
		ViewGroup.LayoutParams currentLayoutParams = v.getLayoutParams();
		if (currentLayoutParams == null) {
			currentLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		LayoutParams newLayoutParams = new LayoutParams(currentLayoutParams);
		newLayoutParams.addRule(RelativeLayout.BELOW, mMainHeaderViewInfo.view.getId());

		v.setLayoutParams(newLayoutParams);

		// An explicit pixel height is used as is. MATCH_PARENT or WRAP_CONTENT is resolved by an
		// unconstrained measure.
		int layoutParamsHeigth = v.getLayoutParams().height;
		if (layoutParamsHeigth == ViewGroup.LayoutParams.MATCH_PARENT
				|| layoutParamsHeigth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mSecondaryHeaderHeight = v.getMeasuredHeight();
		} else {
			mSecondaryHeaderHeight = layoutParamsHeigth;
		}

		addView(v);
	}

	private void setupView(View v) {
		// A view whose bounds are all zero has not been laid out yet.
		boolean isLayedOut = !(v.getRight() == 0 && v.getLeft() == 0 && v.getTop() == 0 && v.getBottom() == 0);
		if (v.getMeasuredHeight() == 0 || !isLayedOut) {
			v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, false);
	}

	/**
	 * Get the header view
	 *
	 * @return The header view
	 */
	public ListView.FixedViewInfo getHeaderView() {
		return mMainHeaderViewInfo;
	}

	public boolean isHeaderInFront() {
		return mBringToFront;
	}

	/**
	 * Set to true if you want the header to be in front of the adapter
	 *
	 * @param isInFront True if you want the header to be in front of the
	 *                  adapter
	 */
	public void setHeaderInFront(boolean isInFront) {
		mBringToFront = isInFront;
		if (isInFront) {
			mMainHeaderViewInfo.view.bringToFront();
		} else {
			mAdapterView.bringToFront();
		}
	}

	/**
	 * Indicates if the header should be fixed at the top
	 *
	 * @param fixed True if the header should be fixed at the top
	 */
	public void setFixedHeader(boolean fixed) {
		mIsFixedHeader = fixed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFakeAdapter != null) {

		}

		super.onDraw(canvas);
	}

	private int getTotalHeaderHeight() {
		return mHeaderViewHeight;
	}

	private int getNumColumnsCompat() {
		int numColumns = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numColumns = getNumColumnsCompat11();
		} else {
			int columns = 0;
			int children = mAdapterView.getChildCount();
			if (children > 0) {
				int width = mAdapterView.getChildAt(0).getMeasuredWidth();
				// Before API 11 the column count is estimated from the first child's width, for
				// example 720 / 240 = 3. It stays -1 until a measured child exists.
				if (width > 0) {
					columns = mAdapterView.getWidth() / width;
				}
			}
			if (columns > 0) {
				numColumns = columns;
			}
		}
		return numColumns;
	}

	@TargetApi(11)
	private int getNumColumnsCompat11() {
		if (mAdapterView instanceof GridView) {
			return ((GridView) mAdapterView).getNumColumns();
		} else {
			// Anything other than a GridView is treated as one column.
			return 1;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	                     int visibleItemCount, int totalItemCount) {
		if (mAdapterView.getAdapter() != null) {
			int count = mAdapterView.getChildCount();
			int totalHeaderHeight = getTotalHeaderHeight();
			if (count > getNumColumnsCompat()) {
				View child = mAdapterView.getChildAt(getNumColumnsCompat());
				if (child != null) {
					// Example: the 7th item is first visible (6) in 3 columns, so 2 rows have
					// scrolled past. With 100px rows, a 150px header and the row top at -20, this
					// gives 2*100 + 150 + 20 = 370.
					mScrollOffset = (firstVisibleItem / getNumColumnsCompat()) * child.getMeasuredHeight() + totalHeaderHeight - child.getTop();
				}
			}
		}

		if (mScrollListenerFromActivity != null) {
			mScrollListenerFromActivity.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		if (mMainHeaderViewInfo != null && !mIsFixedHeader && mAdapterView.getFirstVisiblePosition() == 0) {
			if (mAdapterView.getChildCount() > 0) {
				int firstChildTop = mAdapterView.getChildAt(0).getTop();
				// The header moves at half the speed of the first row and fades with it. With the
				// first row top at -60 and a 240px header, it shifts by -30 and gets alpha 0.75.
				int traslation = (firstChildTop) / 2;
				float ratio = (float) -firstChildTop / mMainHeaderViewInfo.view.getHeight();
				mMainHeaderViewInfo.view.setTranslationY(traslation);
				mMainHeaderViewInfo.view.setAlpha(1 - ratio);
			}
			if (mSecondaryHeaderViewIsAdded) {
				if (mAdapterView.getChildCount() > 0) {
					int firstChildTop = mAdapterView.getChildAt(0).getTop();
					firstChildTop = firstChildTop - mAdapterView.getPaddingTop();
					// The secondary header follows the list until it has risen by the full main
					// header height, then stays there. With a 200px header, a top of -150 gives
					// -150 and a top of -260 gives -200.
					if (firstChildTop >= -mHeaderViewHeight) {
						mSecondaryHeaderViewInfo.view.setTranslationY(firstChildTop);
					} else {
						mSecondaryHeaderViewInfo.view.setTranslationY(-mHeaderViewHeight);
					}
				}
			}
		} else {
			// Past the first row the main header is hidden. The alpha check skips repeated calls
			// on every scroll.
			if (!mIsFixedHeader && mMainHeaderViewInfo != null) {
				if (mMainHeaderViewInfo.view.getAlpha() > 0) {
					mMainHeaderViewInfo.view.setAlpha(0);
				}
			}
			if (mSecondaryHeaderViewIsAdded) {
				mSecondaryHeaderViewInfo.view.setTranslationY(-mHeaderViewHeight);
			}
		}
	}

	public void removeHeaderView() {
		if (mMainHeaderViewInfo != null) {
			removeView(mMainHeaderViewInfo.view);
			// Restoring the original adapter drops the placeholder rows.
			mAdapterView.setAdapter(mOriginalAdapter);
		}
	}

	public void setAdapterView(AbsListView v) {
		mAdapterView = v;
		mAdapterView.setOverScrollMode(OVER_SCROLL_NEVER);
		addView(mAdapterView);

		mAdapterView.setOnScrollListener(this);

		final Rect globalVisibleRect = new Rect();

		mAdapterView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the top of the list is visible, touches inside the header's area are also
				// sent to the header. Returning false lets the list handle them too.
				mMainHeaderViewInfo.view.getGlobalVisibleRect(globalVisibleRect);
				if (mAdapterView.getFirstVisiblePosition() == 0) {
					if (globalVisibleRect.contains((int) event.getRawX(), (int) event.getRawY())) {
						mMainHeaderViewInfo.view.dispatchTouchEvent(event);
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListenerFromActivity != null) {
			mScrollListenerFromActivity.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// While the placeholder cells are shown, the position is shifted to exclude them, so the
		// listener sees original adapter positions. The id is passed unchanged. A click on a
		// placeholder cell (selected with the keys, under the header) is no item and is not passed on.
		int placeholders = adapter.getAdapter() == mFakeAdapter ? getNumColumnsCompat() : 0;
		if (mClickListenerFromActivity != null && position >= placeholders) {
			mClickListenerFromActivity.onItemClick(adapter, view, position - placeholders, id);
		}
	}

	DataSetObserver originalAdapterDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mFakeAdapter.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mFakeAdapter.notifyDataSetInvalidated();
		}
	};
}
