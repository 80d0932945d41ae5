/*
 * Extends the grid card with an options menu offering summary, delete and interrupt or resume
 * download. The menu is rebuilt on each tap, and its entries are shown, enabled or retitled from
 * the mCurrentIssueState stored by the parent. A tap on the interrupt entry is routed by that
 * state to either interrupting or resuming the download. Cover taps do nothing in this variant.
 */
package com.selsaria.viewerplus.application.newsstand.issue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;

public class IssueCardViewExtendedMenu extends IssueCardView {

	/**
	 * Titles for the single interrupt entry: cancel while downloading, resume when incomplete,
	 * interrupt when readable.
	 */
	private static final int BUTTON_CANCEL_RES = R.string.cancel_button;
	private static final int BUTTON_RESUME_RES = R.string.resume_button;
	private static final int BUTTON_INTERRUPT_RES = R.string.interrupt_button;

	public IssueCardViewExtendedMenu(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public IssueCardViewExtendedMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueCardViewExtendedMenu(Context context) {
		super(context);
	}

    /**
     * Left empty, so tapping the cover never forwards to a button or opens the monohead.
     */
    @Override
    protected void onClickCover(View v) {
    }

    @Override
	protected PopupMenu onCreateIssueOptionsMenu(final View v) {
		PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
		popupMenu.getMenuInflater().inflate(R.menu.issue_grid_options_menu,
				popupMenu.getMenu());
		MenuItem deleteOption = null;
		MenuItem interruptDownloadOption = null;

		// Finds the delete and interrupt entries by id; if either is missing from the menu, the
		// state-based adjustment below is skipped and both keep their menu-resource defaults.
		for (int i = 0; i < popupMenu.getMenu().size(); i++) {
			MenuItem currItem = popupMenu.getMenu().getItem(i);
			if (currItem.getItemId() == R.id.delete_issue) {
				deleteOption = currItem;
			} else if (currItem.getItemId() == R.id.interrupt_download) {
				interruptDownloadOption = currItem;
			}
		}

		if (interruptDownloadOption != null && deleteOption != null) {
			switch (mCurrentIssueState) {

			case DELETING:
				interruptDownloadOption.setVisible(false);
				deleteOption.setVisible(true);
				deleteOption.setEnabled(false);
				break;

			case NEED_UPDATE:
			case DOWNLOADED:
				interruptDownloadOption.setVisible(false);
				deleteOption.setVisible(true);
				deleteOption.setEnabled(true);
				break;

			// Deleting is shown but disabled while a download runs, and the interrupt entry
			// becomes cancel.
			case DOWNLOADING:
				deleteOption.setVisible(true);
				deleteOption.setEnabled(false);
				interruptDownloadOption.setVisible(true);
				interruptDownloadOption.setTitle(BUTTON_CANCEL_RES);
				break;

			case FREE:
				deleteOption.setVisible(false);
				interruptDownloadOption.setVisible(false);
				break;

			// An incomplete issue can be deleted, and the same interrupt entry is relabelled to
			// resume.
			case INCOMPLETE:
				deleteOption.setVisible(true);
				deleteOption.setEnabled(true);
				interruptDownloadOption.setVisible(true);
				interruptDownloadOption.setTitle(BUTTON_RESUME_RES);
				break;

			case NOT_PURCHASED:
				deleteOption.setVisible(false);
				interruptDownloadOption.setVisible(false);
				break;
			case PURCHASED:
				deleteOption.setVisible(false);
				interruptDownloadOption.setVisible(false);
				break;

			// While the issue is readable but still downloading, deletion stays disabled and the
			// entry stops the download.
			case READABLE:
				deleteOption.setVisible(true);
				deleteOption.setEnabled(false);
				interruptDownloadOption.setVisible(true);
				interruptDownloadOption.setTitle(BUTTON_INTERRUPT_RES);
				break;
			default:
				deleteOption.setVisible(false);
				interruptDownloadOption.setVisible(false);

			}
		}



		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {

						final int itemId = item.getItemId();
						if (itemId == R.id.show_summary_option) {
							showSummary();
							return true;
						} else if (itemId == R.id.delete_issue) {
							getActions().deleteIssue(
									IssueCardViewExtendedMenu.this,
									appId,
									getItem());
							return true;
						} else if (itemId == R.id.interrupt_download) {

							// The action follows the state, not the title: READABLE and
							// DOWNLOADING interrupt, INCOMPLETE resumes, and any other state does
							// nothing.
							if (mCurrentIssueState == IssueState.READABLE) {
								getActions()
										.interruptDownload(
												IssueCardViewExtendedMenu.this,
												appId,
												getItem());
							} else if (mCurrentIssueState == IssueState.INCOMPLETE) {
								getActions().resumeDownload(
										IssueCardViewExtendedMenu.this,
										appId,
										getItem());
							} else if (mCurrentIssueState == IssueState.DOWNLOADING) {
								getActions().interruptDownload(IssueCardViewExtendedMenu.this,
										IssueCardViewExtendedMenu.this.appId,
										getItem());
							}
						}



						return false;
					}
				});
		return popupMenu;
	}

	/**
	 * Delegates to the shared actions with this view, the app id and the bound item, like the
	 * other menu actions.
	 */
	protected void showSummary() {
		getActions().showSummary(this, appId, getItem());
	}

}
