/*
 * Turns user actions on a catalog issue into tracker events, dialogs, issue-manager and
 * purchase-manager calls, and activity launches. Reader launches build an Intent of feature flags,
 * most of which combine a global configuration switch with a per-mode configuration key. The
 * fetch-based paths show a non-cancelable wait dialog, call fetchIssue on the application's issue
 * manager, and start the reader and dismiss the dialog inside the completion callback. Downloads
 * pass a Wi-Fi/mobile check in downloadIssue before reaching actionDownloadIssue. Purchases go
 * through purchaseIssue, which may offer a test choice, and then performPurchaseIssue, which
 * branches on the catalog's purchase case. The only instance state is the preview magazine id read
 * at construction.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.KioskMonoheadActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.CatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.PurchaseCase;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

import java.util.List;
import java.util.Map;

/**
 * Holds no per-issue state, so one instance can serve any number of items; every method reads the
 * application singleton for configuration, catalog and managers at call time.
 */
public class IssueActionsController implements IIssueActionsController {

	/**
	 * Read once when the controller is created, so an existing instance keeps this value even if
	 * configuration changes later. A null value turns off the sibling preview search in
	 * previewIssue.
	 */
	String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();

	/**
	 * Records READ, fetches the issue asynchronously, then opens the reader in standard mode at
	 * the page saved for that issue.
	 */
	@Override
	public void readIssue(final Context context, View v, final String appId, final ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.READ);

		// Non-cancelable so the user cannot leave the wait state before onFetchComplete runs; the
		// dialog is dismissed there, right after the reader is started.
		final VPWaitDialog dialog = new VPWaitDialog(context);
		dialog.setCancelable(false);
		dialog.show();

		VPApplication.getInstance().getIssueManager().fetchIssue(appId, item,
				new IssueFetchCompleteListener() {

					@Override
					public void onFetchComplete(final IIssue issue) {
						VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
						Intent i = new Intent(context, VPApplication.getInstance()
								.getVPClassLoader().getReaderActivityClass());
						// Each flag is true only when both the global switch and its
						// viewer.standardMode key are true; because && short-circuits, the key is
						// not read when the global switch is off.
						i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableBookmark")
										.boolValue());
						i.putExtra("binderEnabled", vpConf.isBinderEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableBinder")
										.boolValue());
						i.putExtra("indexEnabled", vpConf.isIndexEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableIndex")
										.boolValue());
						i.putExtra("searchEnabled", vpConf.isSearchEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSearch")
										.boolValue());
						i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableMosaic")
										.boolValue());
						i.putExtra("richTextEnabled", vpConf.isRichTextEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableRichText")
										.boolValue());
						i.putExtra("shareEnabled", vpConf.isSharingEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSharing")
										.boolValue());
						i.putExtra("helpEnabled", vpConf.isHelpEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableHelp")
										.boolValue());
						i.putExtra("sliderEnabled", vpConf.isSliderEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableSlider")
										.boolValue());
						i.putExtra("markerEnabled", vpConf.isMarkerEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableMarker")
										.boolValue());
						i.putExtra("penEnabled", vpConf.isPenEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enablePen")
										.boolValue());
						i.putExtra("notesEnabled", vpConf.isNotesEnabled()
								&& vpConf.getValueForKey("viewer.standardMode.enableNotes")
										.boolValue());
						// Unlike the flags above, mark areas have no global switch and use
						// getBooleanForKey with false as the fallback value.
						i.putExtra("markAreasEnabled", vpConf.getBooleanForKey(
								"viewer.standardMode.enableMarkAreas", false));
						// The back button depends on the mode key alone, with no global switch.
						i.putExtra("backButtonEnabled",
								vpConf.getValueForKey("viewer.standardMode.enableBackButton")
										.boolValue());
						// The id comes from the fetched issue's catalog item, and the same id, as
						// a string, is the key for the saved page below.
						i.putExtra("issueId", issue.getCatalogItem().getId());
						// Saved pages live in the "viewer_pages" preferences with mode 0
						// (MODE_PRIVATE); with no entry for this issue, 1 is used.
						SharedPreferences prefs = VPApplication.getInstance()
								.getSharedPreferences("viewer_pages", 0);
						int pagePosition = prefs
								.getInt(String.valueOf(issue.getCatalogItem().getId()), 1);

						XRLog.i("readIssue: savedPagePosition " + pagePosition);

						// The subtraction turns the saved value into the reader's position: a
						// saved 5 becomes 4, and with nothing saved the default 1 becomes 0.
						i.putExtra("pagePosition", pagePosition - 1);

						i.putExtra("appId", appId);
						context.startActivity(i);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Opens the reader at once in preview mode with the standardMode flags, without tracking,
	 * fetching or a wait dialog. It sets neither markAreasEnabled nor pagePosition, unlike
	 * readIssue.
	 */
	@Override
	public void readPreview(Context context, String appId, ICatalogItem item) {
		VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
		Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader()
				.getReaderActivityClass());
		i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
		i.putExtra("binderEnabled", vpConf.isBinderEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
		i.putExtra("indexEnabled", vpConf.isIndexEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
		i.putExtra("searchEnabled", vpConf.isSearchEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
		i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
		i.putExtra("richTextEnabled", vpConf.isRichTextEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
		i.putExtra("shareEnabled", vpConf.isSharingEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
		i.putExtra("helpEnabled", vpConf.isHelpEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
		i.putExtra("sliderEnabled", vpConf.isSliderEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
		i.putExtra("markerEnabled", vpConf.isMarkerEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
		i.putExtra("penEnabled", vpConf.isPenEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
		i.putExtra("notesEnabled", vpConf.isNotesEnabled()
				&& vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
		i.putExtra("backButtonEnabled",
				vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
		i.putExtra("issueId", item.getId());
		i.putExtra("appId", appId);
		i.putExtra("readerPreview", true);
		context.startActivity(i);
	}

	/**
	 * DELETE is tracked when the confirmation opens, before the user answers, so a cancelled
	 * delete is recorded too.
	 */
	@Override
	public void deleteIssue(final Context context, View v, final String appId,
			final ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.DELETE);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion happens only on OK; the dialog itself needs no extra dismiss call for
				// this button.
				VPApplication.getInstance().getIssueManager()
						.deleteIssue(context, appId, item);
			}
		});
		alert.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.setCancelable(true);
		// The label is wrapped in double quotes and substituted into the first format specifier of
		// the localized message, e.g. label Spring gives "Spring" inside the text.
		String issueLabel = "\"" + item.getLabel() + "\"";
		String alertMessage = String.format(
				context.getString(R.string.delete_issue_confirm_msg), issueLabel);
		alert.setMessage(alertMessage);
		alert.show();

	}

	/**
	 * Opens the subscription screen for the item's magazine; appId and v are not passed on.
	 */
	@Override
	public void subscribe(Context context, View v, String appId, ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.SUBSCRIBE);

		Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader()
				.getSubscriptionActivityClass());

		i.putExtra("magazineId", item.getMagazineId());
		i.putExtra("magazineLabel", item.getMagazineName());

		context.startActivity(i);
	}

	/**
	 * Opens a preview for the item, either through another issue of the same release from the
	 * configured preview magazine or, failing that, the item itself in preview mode.
	 */
	@Override
	public void previewIssue(final Context context, View v, final String appId,
			final ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.READ_PREVIEW);

		// Collects every issue in this app that shares the item's release id, the item itself
		// included.
		List<ICatalogItem> releaseIssues = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getIssuesWhereReleaseId(appId, item.getReleaseId());
		ICatalogItem previewIssue = null;
		// The search runs only with a configured preview magazine and at least two issues in the
		// release; a release with one issue goes straight to the item-preview branch.
		if (previewMagazineId != null && releaseIssues.size() > 1) {
			for (ICatalogItem issueItem2 : releaseIssues) {
				// Takes the first issue from the preview magazine whose release rank is above 1; a
				// rank-1 issue of that magazine is skipped, so with ranks 1 and 2 the rank-2 issue
				// is chosen.
				if (issueItem2.getMagazineId().equals(previewMagazineId)
						&& issueItem2.getReleaseRank() > 1) {
					previewIssue = issueItem2;
					XRLog.i("previewIssue: " + previewIssue.getId() + " magazineId:"
							+ previewIssue.getMagazineId());
					break;
				}

				// Keeps previewIssue null after each non-matching element, so it ends non-null
				// only through the break above.
				previewIssue = null;
			}

		}

		if (previewIssue != null) {

			IssueState previewIssueState = VPApplication.getInstance().getCatalogManager()
					.getCatalog().getIssueState(appId, previewIssue);
			// For DELETING, NOT_PURCHASED and FREE the preview issue is downloaded through the
			// issue manager instead of opened; any other state fetches it and opens it as a reader
			// preview.
			switch (previewIssueState) {
			case DELETING:
			case NOT_PURCHASED:
			case FREE:
				VPApplication.getInstance().getIssueManager()
						.downloadIssuePreview(context, appId, previewIssue);
				break;

			default:

				final VPWaitDialog dialog = new VPWaitDialog(context);
				dialog.setCancelable(false);
				dialog.show();

				VPApplication.getInstance().getIssueManager()
						.fetchIssue(appId, previewIssue, new IssueFetchCompleteListener() {

							@Override
							public void onFetchComplete(final IIssue issue) {
								VPConfiguration vpConf = VPApplication.getInstance()
										.getVPConfiguration();

								Intent i = new Intent(context, VPApplication.getInstance()
										.getVPClassLoader().getReaderActivityClass());
								i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableBookmark")
												.boolValue());
								i.putExtra("binderEnabled", vpConf.isBinderEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableBinder").boolValue());
								i.putExtra("indexEnabled", vpConf.isIndexEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableIndex").boolValue());
								i.putExtra("searchEnabled", vpConf.isSearchEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableSearch").boolValue());
								i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableMosaic").boolValue());
								i.putExtra("richTextEnabled", vpConf.isRichTextEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableRichText")
												.boolValue());
								i.putExtra("shareEnabled", vpConf.isSharingEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableSharing").boolValue());
								i.putExtra("helpEnabled", vpConf.isHelpEnabled()
										&& vpConf.getValueForKey("viewer.standardMode.enableHelp")
												.boolValue());
								i.putExtra("sliderEnabled", vpConf.isSliderEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableSlider").boolValue());
								i.putExtra("markerEnabled", vpConf.isMarkerEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableMarker").boolValue());
								i.putExtra("penEnabled", vpConf.isPenEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enablePen").boolValue());
								i.putExtra("notesEnabled", vpConf.isNotesEnabled()
										&& vpConf.getValueForKey(
												"viewer.standardMode.enableNotes").boolValue());
								// Extras appear only in this branch for standard mode, and the
								// fallback here is true, while the item-preview branch below uses
								// false.
								i.putExtra("enableExtras", vpConf.areExtrasEnabled()
										&& vpConf.getBooleanForKey(
												"viewer.standardMode.enableExtras", true));
								i.putExtra("markAreasEnabled", vpConf.getBooleanForKey(
										"viewer.standardMode.enableMarkAreas", false));
								i.putExtra("backButtonEnabled", vpConf.getValueForKey(
										"viewer.standardMode.enableBackButton").boolValue());
								i.putExtra("issueId", issue.getCatalogItem().getId());
								i.putExtra("appId", appId);
								i.putExtra("readerPreview", true);
								context.startActivity(i);
								dialog.dismiss();
							}
						});
				break;
			}
		} else {
			// Without a sibling preview issue, the item itself is opened with the
			// viewer.previewMode keys, but only when a connection is available; otherwise only a
			// toast is shown.
			if (VPUtilities.isConnectionAvailable()) {
				final VPWaitDialog dialog = new VPWaitDialog(context);
				dialog.setCancelable(false);
				dialog.show();
				VPApplication.getInstance().getIssueManager()
						.fetchIssue(appId, item, new IssueFetchCompleteListener() {
							@Override
							public void onFetchComplete(final IIssue issue) {
								VPConfiguration vpConf = VPApplication.getInstance()
										.getVPConfiguration();
								Intent i = new Intent(context, VPApplication.getInstance()
										.getVPClassLoader().getReaderActivityClass());
								i.putExtra("readerPreview", true);
								// Same global-and-key rule as in readIssue, but the keys come from
								// viewer.previewMode.
								i.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableBookmark")
												.boolValue());
								i.putExtra("binderEnabled", vpConf.isBinderEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableBinder")
												.boolValue());
								i.putExtra("indexEnabled", vpConf.isIndexEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableIndex")
												.boolValue());
								i.putExtra("searchEnabled", vpConf.isSearchEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableSearch")
												.boolValue());
								i.putExtra("mosaicEnabled", vpConf.isMosaicEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableMosaic")
												.boolValue());
								i.putExtra("richTextEnabled", vpConf.isRichTextEnabled()
										&& vpConf.getValueForKey(
												"viewer.previewMode.enableRichText").boolValue());
								i.putExtra("shareEnabled", vpConf.isSharingEnabled()
										&& vpConf.getValueForKey(
												"viewer.previewMode.enableSharing").boolValue());
								i.putExtra("helpEnabled", vpConf.isHelpEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableHelp")
												.boolValue());
								i.putExtra("sliderEnabled", vpConf.isSliderEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableSlider")
												.boolValue());
								i.putExtra("notesEnabled", vpConf.isNotesEnabled()
										&& vpConf.getValueForKey("viewer.previewMode.enableNotes")
												.boolValue());
								i.putExtra("backButtonEnabled", vpConf.getValueForKey(
										"viewer.previewMode.enableBackButton").boolValue());
								// Marker and pen here ignore the global switches and take only the
								// previewMode keys.
								i.putExtra("markerEnabled", vpConf.getValueForKey(
										"viewer.previewMode.enableMarker").boolValue());
								i.putExtra("penEnabled", vpConf.getValueForKey(
										"viewer.previewMode.enablePen").boolValue());
								i.putExtra("enableExtras", vpConf.areExtrasEnabled()
										&& vpConf.getBooleanForKey(
												"viewer.previewMode.enableExtras", false));
								i.putExtra("markAreasEnabled", vpConf.getBooleanForKey(
										"viewer.previewMode.enableMarkAreas", false));
								// The id comes from item, not from the fetched issue's catalog
								// item as in the other callbacks.
								i.putExtra("issueId", item.getId());
								i.putExtra("appId", appId);
								context.startActivity(i);
								dialog.dismiss();
							}
						});
			} else {
				VPToastUtils.showToast(R.string.connection_not_available);
			}

		}
	}

	/**
	 * Opens the summary screen for the item; the id travels under the extra name "item", not
	 * "issueId".
	 */
	@Override
	public void showSummary(Context context, View v, String appId, ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.SUMMARY);

		Intent i = new Intent(context, SummaryActivity.class);
		i.putExtra("item", item.getId());
		i.putExtra("appId", appId);
		context.startActivity(i);
	}

	/**
	 * Decides how to download: with Wi-Fi connected or connecting, the download starts at once;
	 * with only mobile data, a three-button dialog asks first; with neither, the connection dialog
	 * is shown. When the device reports no mobile network info, Wi-Fi alone decides.
	 */
	@Override
	public void downloadIssue(final Context context, View v, final String appId,
			final ICatalogItem item) {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.DOWNLOAD);

		// isConnectedOrConnecting also counts a network that is still connecting, so a Wi-Fi link
		// being set up already allows a direct download.
		boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();
		NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobileInfo != null) {
			boolean isMobileConnected = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();

			// Reached only when mobile info exists, so this branch is the mobile-data-only case.
			if ((!isWifi && isMobileConnected)) {

				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				// Settings closes the dialog and opens the system settings without downloading;
				// the neutral yes button downloads over mobile data; cancel does nothing.
				alert.setPositiveButton(context.getResources().getString(R.string.settings_label),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								context.startActivity(new Intent(Settings.ACTION_SETTINGS));
							}
						});
				alert.setNeutralButton(context.getResources().getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								actionDownloadIssue(context, appId, item);
							}
						});
				alert.setNegativeButton(context.getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alert.setCancelable(true);
				String msg = context.getResources().getString(R.string.dialog_no_wifi_connection);
				alert.setMessage(msg);
				alert.show();

			} else if (!isWifi && !isMobileConnected) {

				// Both networks are down even though the device has mobile network info.
				VPUtilities.showMobileConnectionDialog(context);

			} else {

				// Wi-Fi is connected, whatever the mobile state.
				actionDownloadIssue(context, appId, item);
			}

		} else {
			if (!isWifi) {
				VPUtilities.showMobileConnectionDialog(context);
			} else {
				actionDownloadIssue(context, appId, item);
			}
		}
	}

	/**
	 * Delegates straight to the issue manager with no connectivity check or tracking, so calling
	 * it directly skips the Wi-Fi/mobile prompts of downloadIssue.
	 */
	@Override
	public void actionDownloadIssue(Context context, String appId, ICatalogItem item) {
		VPApplication.getInstance().getIssueManager().downloadIssue(context, appId, item);
	}

	@Override
	public void interruptDownload(Context context, View v, String appId, ICatalogItem item) {
		// Cancellation is left to the issue manager; no tracking event is recorded here.
		VPApplication.getInstance().getIssueManager().cancelIssueDownload(context, appId, item);
	}

	@Override
	public void resumeDownload(Context context, View v, String appId, ICatalogItem item) {
		// Goes through downloadIssue, so a resume repeats the connectivity check and records
		// another DOWNLOAD event.
		downloadIssue(context, v, appId, item);
	}

	/**
	 * Records PURCHASE, then either offers a test choice or starts the purchase directly.
	 */
	@Override
	public void purchaseIssue(final Context context, final View v, final String appId, final ICatalogItem item) {

		VPApplication.getInstance().getVPTracker2().trackIssueAction(item,
				VPTrackerInterface2.IssueAction.PURCHASE);

		boolean isInDevMode = false;

		// Dev mode means the configured environment is DEV or the webservice reports an active
		// test catalog; either one is enough.
		if (VPApplication.getInstance().getVPConfiguration().getEnvironment()
				.equals(VPConfiguration.Environment.DEV)
				|| VPApplication.getInstance().getWebservice().isTestCatalogActive()) {
			isInDevMode = true;
		}

		if (isInDevMode) {
			// 2 possibilities: real purchase, or simple download.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_button);

			// Index 0 starts performPurchaseIssue; index 1 calls downloadIssue, with its
			// connectivity check and DOWNLOAD tracking.
			final CharSequence[] choiceList = { "Purchase Test",
					"Download"
			};

			// With -1 the single-choice list shows no item as checked, so the user must tap one.
			int selected = -1; // does not select anything
			builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which == 0) {
						// Purchase item
						performPurchaseIssue(context, appId, item);
					} else {
						// Simple download
						downloadIssue(context, v, appId, item);
					}
					// Dismissed after either choice, so a tap acts at once without a confirm
					// button.
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		} else {
			// Start issue purchase procedure.
			XRLog.i("Start issue purchase");
			performPurchaseIssue(context, appId, item);
		}
	}

	/**
	 * Acts only when context is an Activity, because the alert and the purchase manager are given
	 * an Activity; with any other Context nothing happens.
	 */
	protected void performPurchaseIssue(Context context, String appId, ICatalogItem item) {

		if (context instanceof Activity) {
			final Activity activity = (Activity) context;

			// The catalog returns the purchase case together with the releases it applies to; the
			// branches below use only the first release.
			final Pair<PurchaseCase, List<IssueRelease>> purchaseCase = VPApplication.getInstance()
					.getCatalogManager().getCatalog().getPurchaseCase(item);
			switch (purchaseCase.first) {
			case NO_RELEASE:
				// No purchase is started; only the item's sku is logged.
				XRLog.d("No releases for sku: " + item.getSku());
				break;
			case NEED_PURCHASE:
				// The first release's first purchase issue id is cast to Long and used to look up
				// the issue whose label and magazine name fill the alert_collateral message.
				Long issueId = (Long) purchaseCase.second.get(0).getPurchaseIssueId().get(0);
				final ICatalogItem mainIssue = VPApplication.getInstance().getCatalogManager()
						.getCatalog().getIssueForId(appId, issueId);
				VPAlertsUtils.showAlert(activity, activity.getResources().getString(
						R.string.alert_collateral, mainIssue.getLabel(), mainIssue.getMagazineName()));
				break;
			// The purchase is started for the first release in the list, with the activity as
			// host.
			case STANDARD:
				// Start purchase procedure.
				VPApplication.getInstance().getPurchaseManager()
						.purchaseItem(activity, purchaseCase.second.get(0), 1000);
				break;
			// Any other purchase case is ignored.
			default:
				break;
			}
		}
	}

	/**
	 * Opens the kiosk screen for one magazine with a catalog key titled by the all_issues string,
	 * limited to this app and the item's magazine id, and carrying the caller's properties.
	 */
	@Override
	public void showMonohead(Context context, View v, String appId, ICatalogItem item,
			Map<String, String> properties) {
		Intent i = new Intent(context, KioskMonoheadActivity.class);
		ICatalogKey key = new CatalogKey(context.getString(R.string.all_issues), appId,
				item.getMagazineId(), new String[] { item.getMagazineId() }, true, false, true,
				properties);

		// The key travels as an Intent extra, so its type must be one that putExtra accepts.
		i.putExtra("key", key);
		i.putExtra("label", item.getMagazineName());
		i.putExtra("magazineId", item.getMagazineId());
		context.startActivity(i);
	}

}
