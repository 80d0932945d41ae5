/*
 * Shows a summary screen for one catalog issue: a RecyclerView listing the issue's articles
 * grouped by section, under a parallax header with the cover, magazine name and label. onCreate
 * reads the issue id and app id from the intent extras, falling back to the catalog manager's
 * current app id, then init looks up the catalog item and builds the adapter, which builds the
 * header. The cover URL is loaded twice, once into the ImageView and once as a bitmap that a
 * background task blurs and fades in as the header background. init runs again on every
 * configuration change, rebuilding layout, adapter and header.
 */
package com.selsaria.viewerplus.ui.summary;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPDialogActivityWhenLarge;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPBitmapUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.summary.adapter.SummaryAdapter;

public class SummaryActivity extends VPDialogActivityWhenLarge implements VPTrackerSectionInterface {

	/**
	 * Read with getLong, so callers must put a long under this key; if it is absent issueId
	 * becomes -1.
	 */
	public static final String EXTRA_ISSUE_ID = "item";
	public static final String EXTRA_APP_ID = "appId";

	protected ICatalogItem item;
	protected String appId;
	/**
	 * -1 marks that no issue id was supplied.
	 */
	protected long issueId = -1;

	private View summaryHeader;
	private RecyclerView mRecyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait, while tablets may rotate and go through
		// onConfigurationChanged.
		if (!VPUtilities.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		}

		// getExtras() is used without a null check, so the launching intent must carry an extras
		// bundle.
		issueId = getIntent().getExtras().getLong(EXTRA_ISSUE_ID, -1);
		appId = getIntent().getExtras().getString(EXTRA_APP_ID);

		if (appId == null)
			appId = (VPApplication.getInstance().getCatalogManager().getCurrentAppId());
		XRLog.d("onCreate summary: issueId "+issueId);

		init();
	}


	private void init() {
		setContentView(R.layout.activity_summary);
		// item must be found here, because setHeader and onResume call methods on it.
		item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(appId, issueId);
		mRecyclerView = (RecyclerView) findViewById(R.id.summary_recycler_view);
		// mRecyclerView must be set first, since the header is inflated against it inside
		// createAdapter.
		createAdapter(mRecyclerView);
	}

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Kept as a field so the blur task's onPostExecute can set its background after the load
	 * finishes.
	 */
	private LinearLayout containerHeader;
	private void setHeader() {
		// The RecyclerView is passed only for layout params; the view is not attached here, since
		// setParallaxHeader attaches it.
		summaryHeader = getLayoutInflater().inflate(R.layout.view_summary_header, mRecyclerView, false);

		containerHeader = (LinearLayout) summaryHeader.findViewById(R.id.container_summary_header);

		ImageView cover = (ImageView) summaryHeader.findViewById(R.id.summary_cover);

		// Disk caching lets the second request for the same URL in applyBlurEffect be served
		// without downloading again.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.build();

		imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);

		applyBlurEffect(item.getCoverSmallUrl());

		TextView issueTitle = (TextView)summaryHeader.findViewById(R.id.summary_magazine_name);
		issueTitle.setText(item.getMagazineName());

		TextView issueLabel = (TextView)summaryHeader.findViewById(R.id.summary_magazine_label);
		issueLabel.setText(item.getLabel());
	}

	private void createAdapter(RecyclerView recyclerView) {
		IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
		// The adapter flattens these sections into one row per article.
		SummaryAdapter adapter = new SummaryAdapter(issueManager.getIssue().getSections(issueId),issueId );
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Must run before setParallaxHeader, which would otherwise receive a null summaryHeader.
		setHeader();
		adapter.setParallaxHeader(summaryHeader, recyclerView);
		recyclerView.setAdapter(adapter);
	}




	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recreates content view, item, adapter and header, so the blur runs again after each
		// configuration change.
		init();
	}

	public void close(View v) {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home: {
				finish();
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the summary section as opened with the current item on every resume, including
		// returns from other screens.
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.SUMMARY, item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public VPAppSection getSectionName() {
		return null;
	}


	/**
	 * Background the next blur fades from: the transparent resource before the first blur, then
	 * the previous blurred bitmap.
	 */
	private Drawable oldBackground;
	/**
	 * Most recently started blur task, replaced on each completed cover load.
	 */
	private AsyncTask<Bitmap, Void, Bitmap> blurEffectTask;

	protected AsyncTask<Bitmap, Void, Bitmap> getNewBlurTask() {

		return new AsyncTask<Bitmap, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Bitmap... params) {
				// params[0] is the loaded cover bitmap passed to executeOnExecutor.
				Bitmap bmp = VPBitmapUtils.createBlurredImage(80, params[0], 0.3f);
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (oldBackground == null)
					oldBackground = getResources().getDrawable(R.drawable.transparent_bg_resource);

				Drawable background = new BitmapDrawable(getResources(), result);

				// The TransitionDrawable fades from the first layer to the second over the
				// duration given to startTransition, here 300 ms.
				TransitionDrawable transitionBackground = new TransitionDrawable(new Drawable[]{oldBackground, background});
				// setBackgroundDrawable is tried first and setBackground only if it throws; a
				// second exception is swallowed.
				try {
					containerHeader.setBackgroundDrawable(transitionBackground);
				} catch (Exception ex) {
					try {
						containerHeader.setBackground(transitionBackground);
					} catch (Exception exx) {
					}
				}

				transitionBackground.startTransition(300);

				// Remembered so the next blur fades from this one instead of from transparent.
				oldBackground = background;
			}
		};
	}

	protected void applyBlurEffect(String coverUrl) {
		ImageLoader.getInstance().loadImage(coverUrl, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// An AsyncTask can run only once, so a new task is always created; a task still
				// pending or running is cancelled first.
				if (blurEffectTask == null) {
					blurEffectTask = getNewBlurTask();
				} else {
					if (blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						blurEffectTask = getNewBlurTask();
					} else {
						blurEffectTask.cancel(true);
						blurEffectTask = getNewBlurTask();
					}
				}

				// SERIAL_EXECUTOR runs blur tasks one at a time in the order they were submitted.
				blurEffectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

}
