/*
 * Embeds a swipeable gallery of one issue extra inside a page area, built in code as a pager, a
 * bullet indicator, a caption strip and a centred icon inside a RelativeLayout. init looks up the
 * extra from the area's page and area ids, turns each item into a file or remote URI for the
 * in-place adapter, and wires a page listener that updates bullets, caption text and caption
 * visibility and reports each shown item. Touches are fed to a gesture detector during
 * interception. The first down reports the view once, a confirmed single tap slides the caption in
 * or out, and a double tap opens VPPhotoGalleryActivity at the current image. The pager's
 * getCurrentItem is overridden to return the wrapped element index.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.BulletsIndicatorView;

import java.util.ArrayList;

public class VPPhotoGalleryView extends RelativeLayout implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	private ArrayList<String> mUris;
	private ArrayList<ExtraData> mExtraItems;
	private ViewPager mViewPager;
	private TextView mCaptionTextView;
	private BulletsIndicatorView mBulletsView;
	private VPPhotoGalleryInPlaceAdapter mAdapter;
	/**
	 * Affects only the caption view's drawing and measured height.
	 */
	private float mScaleFactor = 1.f;

	/**
	 * Its page and area ids are used both to find the extra and to launch the full-screen gallery
	 * on double tap.
	 */
	public IArea mArea;

	private static final float CAPTION_VIEW_TEXT_SIZE = 12;
	private static final int CAPTION_VIEW_PADDING = 5;
	private static final int CAPTION_VIEW_HEIGHT = 60;
	private static final int CAPTION_VIEW_ID = 9999;
	private static final int CAPTION_VIEW_TEXT_COLOR = Color.WHITE;
	private static final int CAPTION_VIEW_BACKGROUND_COLOR = 0xAA222222;

	/**
	 * The user's caption choice, kept across page changes: a page's caption shows only if this is
	 * true and the caption is non-empty.
	 */
	private boolean haveToDisplayCaption = true;
	private GestureDetector mGestureDetector;

	private IExtra extra;
	private ICatalogItem mItem;
	private ImageView mIconImageView;
	/**
	 * Passed into and returned from VPUtilities.handleVisibilityTimer on each down, so each call
	 * receives the previous timer.
	 */
	private CountDownTimer mIconTimer = null;

	public VPPhotoGalleryView(Context context, AttributeSet attributeSet, IArea area) {
		super(context, attributeSet);
		init(area, context);
	}

	public VPPhotoGalleryView(Context context, IArea area) {
		super(context);
		init(area, context);
	}

	private void init(IArea area, Context context) {

		// The gesture detector reports to this view's own listener methods, and
		// onInterceptTouchEvent feeds it.
		mGestureDetector = new GestureDetector(context, this);
		setBackgroundColor(Color.BLACK);
		mArea = area;

		// Callers such as toggleCaptionView and onDoubleTap get an element index, not the virtual
		// position; for example, virtual position 7 with 3 elements returns 1.
		mViewPager = new ViewPager(context) {
			@Override
			public int getCurrentItem() {
				PagerAdapter adapter = getAdapter();
				if (adapter != null && adapter instanceof VPPhotoGalleryInPlaceAdapter) {
					VPPhotoGalleryInPlaceAdapter gallerAdapter = (VPPhotoGalleryInPlaceAdapter) adapter;
					return super.getCurrentItem() % gallerAdapter.getElementsCount();
				}
				return super.getCurrentItem();
			}
		};

		IIssueManager issueManager = VPApplication.getInstance().getIssueManager();

		mItem = issueManager.getIssue().getCatalogItem();
		extra = issueManager.getIssue().getExtraForPageIdAndAreaId(mItem.getId(), area.getPageId(), area.getAreaId());

		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The wrapped index selects the bullet and the caption; the tracker gets it plus
				// one as a 1-based item number.
				int displayedImageIndex = position % mAdapter.getElementsCount();
				mBulletsView.setSelectedBullet(displayedImageIndex);

				String caption = mExtraItems.get(displayedImageIndex).getCaption();
				XRLog.d("caption for item in position " + position + ": " + caption);
				if (!(caption == null) && !caption.isEmpty()) {
					mCaptionTextView.setText(caption);
				} else {
					mCaptionTextView.setText("");
				}
				// A missing caption hides the strip with GONE even when the user has captions
				// enabled.
				if (haveToDisplayCaption && caption != null && caption.length() != 0) {
					mCaptionTextView.setVisibility(VISIBLE);
				} else {
					mCaptionTextView.setVisibility(GONE);
				}
				VPApplication
						.getInstance()
						.getVPTracker2()
						.trackExtraContentItemView(mItem, extra, displayedImageIndex + 1);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// EMPTY IMPLEMENTATION
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// EMPTY IMPLEMENTATION
			}
		};
		// The listener is kept in a local variable so init can also call it directly for the first
		// page.
		mViewPager.setOnPageChangeListener(listener);
		ExtraDefinition extraDef = issueManager.parseExtra(extra);
		this.mExtraItems = extraDef.getItems();

		this.mUris = new ArrayList<String>();
		for (ExtraData extraItem : this.mExtraItems) {
			String uri;
			if (extra.isEmbedded()) {
				uri = "file://"
						+ VPApplication.getInstance().getFileManager()
						.getIssueExtrasFile(mItem.getId(), extraItem.getFileName()).getAbsolutePath();

				XRLog.d("URI : " + uri);
			} else {
				uri = extraItem.getBaseUri() + extraItem.getFileName();
			}
			if (uri != null) {
				this.mUris.add(uri);
			}
			XRLog.d("CAPTION: " + extraItem.getCaption());
		}


		// The adapter receives only URIs. Captions are read from mExtraItems by the same index,
		// which relies on mUris holding one entry per item in the same order.
		this.mAdapter = new VPPhotoGalleryInPlaceAdapter(mUris);
		this.mViewPager.setAdapter(mAdapter);

		this.mBulletsView = new BulletsIndicatorView(context);
		RelativeLayout.LayoutParams bulletsViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 30);
		bulletsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.mBulletsView.setLayoutParams(bulletsViewLayoutParams);

		this.mBulletsView.setBulletNumber(this.mAdapter.getElementsCount());

		addView(mBulletsView);
		mCaptionTextView = new TextView(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				// Draws scaled from the top-left corner and reports a scaled height with an
				// unscaled width; for example, scale 0.5 on a 60-pixel spec measures 30.
				canvas.scale(mScaleFactor, mScaleFactor, 0, 0);
				super.onDraw(canvas);
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int widthSize = MeasureSpec.getSize(widthMeasureSpec);
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);
				setMeasuredDimension(widthSize, (int) (heightSize * mScaleFactor));
			}

			;
		};

		mCaptionTextView.setTextSize(CAPTION_VIEW_TEXT_SIZE);
		mCaptionTextView.setId(CAPTION_VIEW_ID);
		mCaptionTextView.setBackgroundColor(CAPTION_VIEW_BACKGROUND_COLOR);
		mCaptionTextView.setTextColor(CAPTION_VIEW_TEXT_COLOR);
		mCaptionTextView.setPadding(CAPTION_VIEW_PADDING, CAPTION_VIEW_PADDING, CAPTION_VIEW_PADDING,
				CAPTION_VIEW_PADDING);
		// A fixed 60-pixel strip at the bottom, overlapping the bullets.
		LayoutParams captionViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, CAPTION_VIEW_HEIGHT);
		captionViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mCaptionTextView.setLayoutParams(captionViewLayoutParams);

		// Children draw in the order of their index: the pager goes first, under the bullets,
		// then the caption, then the icon on top.
		addView(mViewPager, 0);
		// Initialize bullets and caption for the first page
		listener.onPageSelected(0);
		// By this point onPageSelected(0) has set the caption's text and visibility and has also
		// sent one item view to the tracker during construction.
		addView(mCaptionTextView);

		mIconImageView = new ImageView(this.getContext());
		LayoutParams icon_lay = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		icon_lay.addRule(RelativeLayout.CENTER_IN_PARENT);
		mIconImageView.setLayoutParams(icon_lay);
		// The centred icon, whose visibility the timer in onDown controls.
		mIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_extra_inplace_gallery));

		this.addView(mIconImageView);

	}

	/**
	 * Requests no re-layout or redraw here; the new factor applies on the caption's next measure
	 * and draw.
	 */
	public void setScaleFactor(float scaleFactor) {
		this.mScaleFactor = scaleFactor;
	}

	/**
	 * Does nothing when the current item has no caption. Hiding sets GONE at once and animates
	 * down by the strip's height, for example 0 to 60; showing animates back from 60 to 0. The
	 * fill-after state is cleared when the animation ends.
	 */
	private void toggleCaptionView() {
		String caption = mExtraItems.get(mViewPager.getCurrentItem() % mAdapter.getElementsCount()).getCaption();
		if (caption == null || caption.length() == 0)
			return;

		int fromY = 0;
		int toY = 0;

		if (mCaptionTextView.getVisibility() != GONE) {
			fromY = 0;
			toY = mCaptionTextView.getHeight();
			mCaptionTextView.setVisibility(GONE);
			haveToDisplayCaption = false;
		} else {
			fromY = mCaptionTextView.getHeight();
			toY = 0;
			mCaptionTextView.setVisibility(VISIBLE);
			haveToDisplayCaption = true;
		}

		TranslateAnimation captionTextViewAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE,
				0, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
		captionTextViewAnimation.setDuration(300);
		captionTextViewAnimation.setFillAfter(true);
		captionTextViewAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCaptionTextView.clearAnimation();
			}
		});
		mCaptionTextView.startAnimation(captionTextViewAnimation);
	}

	/**
	 * Children are measured by super first. Only EXACTLY specs are honoured, so any other mode
	 * makes that dimension 0 and the view needs an exact size from its parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = 0;
		int heightSize = 0;
		switch (widthMode) {
			case MeasureSpec.EXACTLY:
				widthSize = MeasureSpec.getSize(widthMeasureSpec);
				break;
		}
		switch (heightMode) {
			case MeasureSpec.EXACTLY:
				heightSize = MeasureSpec.getSize(heightMeasureSpec);
				break;
		}

		this.setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Stops ancestors from intercepting, so swipes reach the pager. The detector only observes
		// each event, and super still decides interception.
		getParent().requestDisallowInterceptTouchEvent(true);

		mGestureDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Context context = getContext();
		Intent i = new Intent(context, VPPhotoGalleryActivity.class);
		i.putExtra(VPPhotoGalleryActivity.EXTRA_PAGE_ID, mArea.getPageId());
		i.putExtra(VPPhotoGalleryActivity.EXTRA_AREA_ID, mArea.getAreaId());
		// getCurrentItem is the overridden wrapped index, which the activity uses as its start
		// position.
		i.putExtra(VPPhotoGalleryActivity.EXTRA_ITEM_POSITION_START, mViewPager.getCurrentItem());
		context.startActivity(i);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Runs only after the double-tap timeout, so a double tap never also toggles the caption.
		toggleCaptionView();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Every down restarts the icon's visibility timer; only the first down reports the view
		// and item 1, and returning false leaves the touch to the children.
		mIconTimer = VPUtilities.handleVisibilityTimer(mIconImageView, mIconTimer, true);

		if (!mFirstTouch) {
			mFirstTouch = true;
			VPApplication.getInstance().getVPTracker2().trackExtraContentView(mItem, extra, VPTrackerInterface2.EventState.PUNCTUAL);
			VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(mItem, extra, 1);

		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// EMPTY IMPLEMENTATION
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// EMPTY IMPLEMENTATION
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Set once per view instance by onDown, so the content view is reported only once.
	 */
	boolean mFirstTouch = false;
}
