/*
 * Renders one catalog item as a grid card: cover image, names, and a purchase, download or read
 * button, plus a progress bar and percentage. populateLayout binds the item and decides whether it
 * is an issue. onIssueStateChanged then shows the one action button that fits the state and, for
 * issue items, records it in coverAsButton so a cover tap can forward to it. Download progress
 * comes from issue data persisted in the catalog, and setProgress can be called from any thread
 * because it posts its UI work. mCurrentIssueState is kept so subclasses can build state-dependent
 * menus later.
 */
package com.selsaria.viewerplus.application.newsstand.issue.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.CatalogNew;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.KioskCatalogItem;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;

public class IssueCardView extends AbstractIssueView {

	// button resources to change using state
	public final static int BUTTON_READ_RES = R.string.read_button;
	/**
	 * String resources swapped onto readButton by state: the can-read label for partially
	 * downloaded issues, the downloading label while a download runs.
	 */
	public final static int BUTTON_CAN_READ_RES = R.string.can_read_button;
	public final static int BUTTON_DOWNLOADING_RES = R.string.downloading_button;
    /**
     * Filled once in init from the application configuration and passed to every action call.
     */
    String appId;
	protected Button purchaseButton;
	protected Button readButton;
	protected Button downloadButton;
	/**
	 * Points at whichever of readButton, downloadButton or purchaseButton the last state change
	 * made active; it is set only for issue items.
	 */
	protected Button coverAsButton;

	protected ImageButton issueOptionsButton;

	protected ImageView cover;

	protected ProgressBar progressBar;
	protected TextView progressText;

	protected TextView magazineName;
	protected TextView publisherName;
	protected TextView label;

	/**
	 * Last state received by onIssueStateChanged, read later by option menus that are built on
	 * demand.
	 */
	protected IssueState mCurrentIssueState;

	/**
	 * True only when the bound item is a KioskCatalogItem whose item type equals the ISSUE value;
	 * it decides cover behaviour and options button visibility.
	 */
	protected Boolean itemIsIssue = false;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected DisplayImageOptions options;

	public IssueCardView(Context context) {
		super(context);
		buildOptions();

	}

	public IssueCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildOptions();

	}

	public IssueCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildOptions();

	}

	/**
	 * Caches covers on disk and decodes them as RGB_565, which uses 2 bytes per pixel instead of
	 * the 4 of ARGB_8888.
	 */
	private void buildOptions() {
		options = new DisplayImageOptions.Builder().cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void inflate() {
		// The layout must be inflated into this view before init, because init looks up its child
		// views by id.
		inflate(mContext, R.layout.view_issues_grid_item, this);
		init();
	}

	protected void init() {
		magazineName = (TextView) findViewById(R.id.magazine_name);
		publisherName = (TextView) findViewById(R.id.publisher_name);
		label = (TextView) findViewById(R.id.label);

		purchaseButton = (Button) findViewById(R.id.purchase_button);
		readButton = (Button) findViewById(R.id.read_button);
		downloadButton = (Button) findViewById(R.id.download_button);

		issueOptionsButton = (ImageButton) findViewById(R.id.issue_options_menu);

		cover = (ImageView) findViewById(R.id.cover);

		purchaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickPurchaseButton(v);
			}
		});

		readButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickReadButton(v);
			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickDowloadButton(v);
			}
		});

		issueOptionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickOptionsButton(v);
			}
		});

		cover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickCover(v);
			}
		});

		progressText = (TextView) findViewById(R.id.cover_progress_text);
		progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);

        appId = VPApplication.getInstance().getVPConfiguration().getAppId();
	}

	@Override
	protected void onIssueStateChanged(IssueState state) {
		// Stored before the switch so a menu opened afterwards reflects this state.
		mCurrentIssueState = state;
		XRLog.d("onIssueStateChanged " + state);
		switch (state) {

		// While deleting, the read button stays visible but disabled with the normal read label,
		// and progress is shown as indeterminate.
		case DELETING:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);

			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_READ_RES);

			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);


			// The cover is disabled here and in DOWNLOADING, so coverAsButton keeps its previous
			// value while no tap can reach it.
			if (itemIsIssue) {
				cover.setEnabled(false);
			}


			setProgressIndeterminate();

			break;

		// An issue needing an update is shown exactly like a downloaded one: an enabled read
		// button and no progress.
		case NEED_UPDATE:
		case DOWNLOADED:

			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);

			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_READ_RES);

			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);


			if (itemIsIssue) {
				cover.setEnabled(true);
				coverAsButton = readButton;
			}
			break;

		// The read button turns into a disabled downloading indicator, and the bar is reloaded
		// from persisted byte counts.
		case DOWNLOADING:

			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);

			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_DOWNLOADING_RES);

			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);



			if (itemIsIssue) {
				cover.setEnabled(false);
			}
			restoreDownloadProgress();
			break;

		// FREE and PURCHASED look the same: only the download button shows, and the cover forwards
		// to it.
		case FREE:
			purchaseButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);

			downloadButton.setVisibility(View.VISIBLE);

			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);


			if (itemIsIssue) {
				cover.setEnabled(true);
				coverAsButton = downloadButton;
			}
			break;

		// A partially downloaded issue can already be read, so the read button is enabled with the
		// can-read label while progress stays visible.
		case INCOMPLETE:

			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);

			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);

			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);

			if (itemIsIssue) {
				cover.setEnabled(true);
				coverAsButton = readButton;
			}
			restoreDownloadProgress();
			break;

		case NOT_PURCHASED:

			readButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);

			purchaseButton.setVisibility(View.VISIBLE);

			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);

			if (itemIsIssue) {
				cover.setEnabled(true);
				coverAsButton = purchaseButton;
			}
			break;
		case PURCHASED:
			purchaseButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);

			downloadButton.setVisibility(View.VISIBLE);

			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);


			if (itemIsIssue) {
				cover.setEnabled(true);
				coverAsButton = downloadButton;
			}
			break;

		case READABLE:
			purchaseButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);

			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);

			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);



			if (itemIsIssue) {
				cover.setEnabled(true);
				coverAsButton = readButton;
			}
			restoreDownloadProgress();
			break;
		}

		// Runs after every state: issue items hide the options button, and other items show it and
		// always re-enable the cover, overriding whatever the switch set.
		if (itemIsIssue) {
			issueOptionsButton.setVisibility(View.GONE);
		} else {
			issueOptionsButton.setVisibility(View.VISIBLE);
			cover.setEnabled(true);
		}

	}

	@Override
	protected void populateLayout() {
		if (getItem() != null) {

			// Reset on each bind so a value from a previously bound item does not carry over.
			itemIsIssue = false;

			if (getItem() instanceof KioskCatalogItem) {
				KioskCatalogItem kioskIssue = (KioskCatalogItem) getItem();
				if (kioskIssue.getItemType().equals(
						CatalogNew.ItemType.ISSUE.getValue())) {
					itemIsIssue = true;
				}
			}

			XRLog.d("Item is issue : " + itemIsIssue);
			magazineName.setText(getItem().getMagazineName());
			label.setText(getItem().getLabel());
			publisherName.setText(getItem().getPublisherName());

			// With a price the label reads the purchase text, two spaces, then the price; without
			// one it is the purchase text alone.
			String res = mContext.getResources().getString(
					R.string.purchase_button);

			if (getPrice() != null) {
				purchaseButton.setText(res + "  " + getPrice());
			} else {
				purchaseButton.setText(res);
			}

			// The placeholder is set first so an earlier cover is not shown while the loader
			// fetches the new one.
			cover.setImageResource(R.drawable.issue_placeholder);

			imageLoader.displayImage(getItem().getCoverSmallUrl(), cover,
					options);

			// itemIsIssue is already computed here, so state handling triggered from this point
			// sees the current item's type.
			refreshItemState();

			restoreDownloadProgress();
		}
	}


	/**
	 * Reads the persisted data for the current item id; with no record the bar goes indeterminate,
	 * and with a zero total length nothing changes, which also avoids dividing by zero.
	 */
	public void restoreDownloadProgress() {
		final IssueData persistedData = VPApplication.getInstance()
				.getCatalogManager().getCatalog().getIssueData(getItem().getId());

		if (persistedData != null) {
			if (persistedData.totalLength != 0) {
				XRLog.v("Restoring download progress...");
				XRLog.v("downloaded bytes:" + persistedData.downloadedBytes
						+ " of " + persistedData.totalLength);
				XRLog.v("pages downloaded bytes:"
						+ persistedData.pagesDownloadedBytes + " of "
						+ persistedData.pagesLength);
				// Main bytes and page bytes are added and taken as a share of totalLength; for
				// example 300 + 200 of 1000 gives 50. The 100L makes the product long arithmetic
				// so large byte counts cannot overflow an int.
				int percentage = (int) ((persistedData.downloadedBytes
						+ persistedData.pagesDownloadedBytes) * 100L / persistedData.totalLength);
				XRLog.v("percentage:" + percentage);
				setProgress(percentage);
			}

		} else {
			setProgressIndeterminate();
		}

	}

	/**
	 * Clears the percentage text so a stale number does not stay beside a spinning bar.
	 */
	public void setProgressIndeterminate() {
		progressBar.setIndeterminate(true);
		progressText.setText("");
	}

	@Override
	public void setProgress(final int progress) {
		// Posting to the view's queue lets download callbacks on other threads update the bar and
		// text on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				// An item still waiting in the download queue keeps an indeterminate bar, and the
				// numeric value is applied only once it has left the queue.
				boolean indeterminate = IssueDownloadReferee.getInstance()
						.isInQueue(getItem().getId());
				progressBar.setIndeterminate(indeterminate);
				if (!indeterminate) {
					progressBar.setProgress(progress);
				}

				// The percentage text is written even while the bar is indeterminate.
				progressText.setText(progress + "%");
			}
		});

	}

	@Override
	public void lockButtons() {
		readButton.setClickable(false);
		purchaseButton.setClickable(false);
		downloadButton.setClickable(false);
	}

	@Override
	public void unlockButtons() {
		readButton.setClickable(true);
		purchaseButton.setClickable(true);
		downloadButton.setClickable(true);
	}


	protected void showMonohead() {
		getActions().showMonohead(this, appId, getItem(), null);
	}

	/**
	 * Builds a fresh menu on each tap, anchored to the options button; only the all-issues entry
	 * is handled, and it opens the monohead.
	 */
	protected PopupMenu onCreateIssueOptionsMenu(final View v) {
		PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
		popupMenu.inflate(R.menu.issue_kiosk_options_menu);

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {

						final int itemId = item.getItemId();
						if (itemId == R.id.all_issues_option) {
							showMonohead();
							return true;
						}

						return false;

					}
				});
		return popupMenu;
	}

	protected void onClickOptionsButton(View v) {
		PopupMenu popupMenu = onCreateIssueOptionsMenu(v);
		popupMenu.show();
	}

	/**
	 * Each button hands this view, the app id and the bound item to the shared actions object.
	 */
	protected void onClickReadButton(View v) {
		getActions().readIssue(this, appId, getItem());

	}

	protected void onClickDowloadButton(View v) {
		getActions().downloadIssue(this, appId, getItem());

	}

	protected void onClickPurchaseButton(View v) {
		getActions().purchaseIssue(this, appId, getItem());

	}

	/**
	 * For issue items the tap goes to the button chosen by the last state change, unless that
	 * button is locked. For other items it opens the monohead.
	 */
	protected void onClickCover(View v) {
		if (itemIsIssue) {
			if (coverAsButton.isClickable()) {
				coverAsButton.performClick();
			}
		} else {
			showMonohead();
		}
	}

}
