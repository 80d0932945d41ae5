/*
 * Archive screen listing the issues the user owns for the current app id, grouped by issueMap key.
 * onResume registers six broadcast receivers and then loads the owned issues on a background
 * thread behind a wait dialog. When the load is done it rebuilds the panel and tabs on the UI
 * thread. onPause unregisters the receivers and dismisses the dialog. Started, purchase and
 * readable events only reload issueMap, while pause and result events also refresh the matching
 * issue view. The base tab and panel hooks are overridden as no-ops here, and the category-bar
 * hook only hides the bar, so creation and the base onResume leave that work to the background
 * load.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.newsstand.VPTab;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveIssueView;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveItemsAdapter;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveViewGroup;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

public class FragmentSavedArchive extends FragmentBaseSavedItems {

	/**
	 * App id read at each resume; the background load and the purchase receiver use it, while the
	 * other receivers use the appId carried by their broadcast.
	 */
	private String appId;
	private VPWaitDialog waitDialog;
	
	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
		
		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
			XRLog.v("downloadStarted");
			// Only the data is reloaded; the visible list is not rebound by this event.
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);

		}
	};
	
	ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
		
		@Override
		public void onItemPurchased(String purchasedSku) {
			XRLog.v("itemPurchased");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};
	
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
		
		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {
			XRLog.v("downloadPause");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			refreshItemView(issueId);
		}
	};
	
	/**
	 * Progress events are only logged, and nothing on screen changes with them.
	 */
	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
		@Override
		public void onIssueDownloadProgress(int percentage, String appId, Long issueId, boolean downloadingPreview) {

			XRLog.v("downloadProgress");
		}
	};
	
	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
		
		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result,
				boolean downloadingPreview) {
			XRLog.v("downloadResult - "+result);
			// Reloads the map and refreshes this issue's row, then passes the result to the
			// hosting activity, which must be a VPBaseNewsstandActivity or the cast fails.
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			refreshItemView(issueId);
			
			((VPBaseNewsstandActivity)getActivity()).handleDownloadResult(result);

			
		}
	};
	
	
	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
		
		@Override
		public void onIssueReadable(String appId, Long issueId, boolean preview) {
			
			XRLog.v("issueReadable");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			
			
		}
	};

	
	/**
	 * No-op, so creation and the base onResume do not build tabs from a map that may be null or
	 * stale; initTabs runs after the background load instead.
	 */
	@Override
	protected void setupTabs() {
	}

	@Override
	protected void setupNoContentItems() {
		//override default behaviour to create no content
	}

	@Override
	protected void setupCategoryBar() {
		// The bar starts hidden; onPostExecute shows it again once there is more than one tab.
		categoryBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		// The app id must be read before the task starts, since doInBackground uses it.
		appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();

		setupActionBar(this.getResources().getString(R.string.archive_pages_title), R.drawable.transparent_bg_resource);

		// Receivers are registered on each resume and removed in onPause, so events are handled
		// only while the screen is in the foreground.
		registerReceivers(getActivity());
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				XRLog.v("onPreExecute");
				super.onPreExecute();

				// runOnUiThread runs the call at once when already on the UI thread, so the dialog
				// is up before the load begins.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FragmentSavedArchive.this.showWaitDialog();
					}
				});
			}

			@Override
			protected Void doInBackground(Void... params) {

				// Only the catalog read happens off the UI thread; the views are touched
				// afterwards in onPostExecute.
				issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				XRLog.v("onPostExecute");
				super.onPostExecute(result);

				// The panel's visibility is set first, then the tabs and list are built from the
				// loaded map; initTabs is called directly because setupTabs is a no-op in this
				// class.
				initNoContentItems();
				initTabs();
				
				if(getTabs().size() > 1){
					categoryBar.setVisibility(View.VISIBLE);
				}
				
				dismissWaitDialog();

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// The base onResume does not wait for the task, so it may bind the list from whatever
		// issueMap held before; onPostExecute binds it again.
		super.onResume();
	}
	
	/**
	 * Rebuilds the tabs from the reloaded map, then walks the visible rows' flow layouts for the
	 * issue view whose item id equals issueId and refreshes its state. If that is the only visible
	 * row, the list is rebound to the first tab's items. With no tabs, the no-content panel is
	 * shown and the list and bar are hidden.
	 */
	private void refreshItemView(Long issueId){
		XRLog.d("refreshItemView "+issueId);
		initTabs();
		if(getTabs().size() > 0){
			issueListView.setVisibility(View.VISIBLE);
			containerNoContentItems.setVisibility(View.GONE);
		}
		
		for(int i = 0; i < issueListView.getChildCount(); i++){
			if(issueListView.getChildAt(i) instanceof ArchiveViewGroup){

				
				ArchiveViewGroup avg = (ArchiveViewGroup)issueListView.getChildAt(i);
				
				for(int j = 0; j < avg.getFlowLayout().getChildCount(); j++){
					if(avg.getFlowLayout().getChildAt(j) instanceof ArchiveIssueView){
						ArchiveIssueView iav = (ArchiveIssueView)avg.getFlowLayout().getChildAt(j);
						// compareTo compares the Long ids by value rather than by reference.
						if(issueId.compareTo(iav.getItem().getId()) == 0){
							iav.refreshItemState();

							if(issueListView.getChildCount() == 1){
								if(getTabs().size() > 0){
									String tag = getTabs().get(0).getTag();
									issueListView.setAdapter(createAdapter(0, issueMap.get(tag)));
									// This break leaves only the inner loop, so the scan goes on
									// with the next row.
									break;
								}
								setupNoContentResources();
								issueListView.setVisibility(View.GONE);
								categoryBar.setVisibility(View.GONE);
							}
							
							break;
						}
					}
				}
			}
		}
		
	}
	
	private void registerReceivers(Context context){
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
	}
	
	private void unregisterReceivers(Context context){
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
	}
	
	@Override
	public void onPause() {

		unregisterReceivers(getActivity());
		dismissWaitDialog();

		super.onPause();
	}


	/**
	 * Builds the non-cancelable dialog only when none is held and reuses it until
	 * dismissWaitDialog clears the field; both methods lock the fragment, so they cannot
	 * interleave on the field.
	 */
	protected synchronized void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = new VPWaitDialog(getActivity(), false, null);
			waitDialog.setCancelable(false);
		}

		waitDialog.show();
	}

	protected synchronized void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();

		}
		// The field is cleared even when the dialog was not showing, so the next show builds a
		// fresh dialog for the current activity.
		waitDialog = null;
	}
	
	/**
	 * Besides filling the panel, this makes it visible; the base onResume calls it, so the panel
	 * shows until initNoContentItems hides it for a non-empty map.
	 */
	@Override
	protected void setupNoContentResources() {
		icon.setImageResource(R.drawable.icon_nocontent_archive);
		label.setText(R.string.no_content_archive_text);
		description.setText(R.string.no_content_archive_label);

		containerNoContentItems.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A null or empty list becomes a new empty list, so the adapter never receives null.
	 */
	@Override
	protected ArrayAdapter<?> createAdapter(int id, List<ICatalogItem> list) {
		return (list == null || list.size() <= 0) ? new ArchiveItemsAdapter(getActivity(),id,  new ArrayList<ICatalogItem>())
												  : new ArchiveItemsAdapter(getActivity(),id,  list);
	}
	
	@Override
	public String getName() {
		return FragmentSavedArchive.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.ARCHIVE;
	}
}
