/*
 * Connects the app's purchase interface to the Amazon in-app purchasing SDK. It registers itself
 * as the SDK listener, asks for user data, product prices, purchases and purchase history, and
 * hands each SDK response to its own AsyncTask. Startup runs startUp, then onSdkAvailable (which
 * may first show a sandbox dialog), then getUserData; the user data response stores the current
 * Amazon user ID and reports that startup succeeded. Prices live in one shared map from SKU to
 * price string. The map is loaded from and saved to a cache file, filled by product data
 * responses, and read by the purchase and restore tasks to attach a numeric price to each receipt.
 * Receipts are wrapped and passed to the application's receipt manager, and finished purchases are
 * reported to the tracker.
 */
package com.selsaria.viewerplus.core.purchase.store.amazon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivityNew;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.AmazonReceipt2;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseManager
    implements
        IPurchaseManager,
        PurchasingListener {

	private static final String TAG = AmazonPurchaseManager.class.getSimpleName();
	/**
	 * Computed once, at class load, from the default locale. Every receipt and tracker event built
	 * here carries this code, whatever currency the store's price string uses.
	 */
	private static final String CURRENCY_CODE = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
	/**
	 * Location on external storage where the sandbox item list is written as JSON when the user
	 * accepts the sandbox dialog.
	 */
	public static final String AMAZON_SDK_TESTER_FILE_PATH = Environment.getExternalStorageDirectory()
	        + "/amazon.sdktester.json";

	/**
	 * Set from successful user data responses and from purchase responses that carry a different
	 * user. Purchase-update responses for any other user are ignored.
	 */
	private String amazonCurrentUserId;

	/**
	 * The item from the latest purchaseItem call. PurchaseAsyncTask.onPostExecute reads it and
	 * then clears it, so each started purchase is tracked once.
	 */
	private IPurchasableItem mCurrentPurchase;
	private OnPurchaseManagerStartupFinished onStartUpFinishedListener;

	/**
	 * Context given to startUp and used to build the sandbox dialogs. mContext, from the
	 * constructor, is used only for package lookups.
	 */
	private Context viewOrActivityContext;
	private Context mContext;

	/**
	 * Set true by startUp before user data has arrived, so purchases, restores and price requests
	 * are accepted from then on. It is set again when the user ID response succeeds.
	 */
	private boolean mStartUpDone = false;

	private boolean sdkAvailable = false;
	private boolean sandboxMode = false;

	private Activity mPurchaseActivity;

	protected VPConfiguration mConfig;

	/**
	 * Maps SKU to the store's formatted price string. loadPricing replaces it whole when the cache
	 * file reads; ItemDataAsyncTask updates it in place.
	 */
	private Map<String, String> mPricing;

	private BaseReceiptManager mReceiptManager;

	/**
	 * Held from restoreTransactions until the last page of purchase updates succeeds, then invoked
	 * once and cleared.
	 */
	private OnRestoreTransactionComplete onRestoreTransactionCompleteCallback;

	private Map<String, AmazonSandboxItem> sandboxItems;

	public AmazonPurchaseManager(Context context) {
		mContext = context;
		mPricing = new HashMap<>();
		mReceiptManager = VPApplication.getInstance().getReceiptManager();
		mConfig = VPApplication.getInstance().getVPConfiguration();
	}

	protected void forceInfoLog(String msg) {
		Log.i(TAG, msg);
	}

	protected void forceDebugLog(String msg) {
		Log.d(TAG, msg);
	}

	@Override
	public void startUp(Context context, OnPurchaseManagerStartupFinished onStartUpFinished) {
		// The listener is registered before any other PurchasingService call so that the responses
		// to those calls reach this object.
		PurchasingService.registerListener(context, this);

		this.viewOrActivityContext = context;
		this.onStartUpFinishedListener = onStartUpFinished;
		this.mStartUpDone = true;
		// Startup continues in onSdkAvailable with the SDK's sandbox flag. onStartupFinished(true)
		// comes later, only once the user ID request succeeds.
		onSdkAvailable(PurchasingService.IS_SANDBOX_MODE);
	}

	@Override
	public void purchaseItem(Activity activity, IPurchasableItem item, int requestCode) {
		if (mStartUpDone && mConfig.isPurchasingEnabled()) {
			forceDebugLog("purchaseItem " + item.getSku());
			mCurrentPurchase = item;
			mPurchaseActivity = activity;

			String mainSku = item.getSku();
			// The outcome arrives asynchronously in onPurchaseResponse, which runs
			// PurchaseAsyncTask. The activity stored above is the one that task uses for its wait
			// dialog when the item is already owned; requestCode is not used.
			PurchasingService.purchase(mainSku);
		} else {
			forceDebugLog("manager not initialized or purchases disabled!");
		}
	}

	/**
	 * Empty because Amazon purchase results arrive through the PurchasingListener callbacks, not
	 * through onActivityResult.
	 */
	@Override
	public void handleActivityResult(int requestCode,
	                                 int resultCode,
	                                 Intent data) {
	}

	@Override
	public void restoreTransactions(OnRestoreTransactionComplete callback) {
		if (mStartUpDone && mConfig.isPurchasingEnabled()) {
			onRestoreTransactionCompleteCallback = callback;
			// Passing true asks the SDK for the full purchase history from the start.
			// PurchaseUpdatesAsyncTask requests any later pages with false.
			PurchasingService.getPurchaseUpdates(true);
		} else {
			forceDebugLog("manager not initialized or purchases disabled!");
		}
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> items) {
		XRLog.d("populate prices, mStartUpDone:" + mStartUpDone);
		if (mStartUpDone && mConfig.isPurchasingEnabled()) {
			// product data is requested in batches
			Set<String> skus = new HashSet<>();
			// i is incremented before the check, so the first flush happens at the 90th item and
			// carries 89 SKUs; later flushes carry 90. For 200 items the requests hold 89, 90 and
			// 21 SKUs. Duplicate SKUs within one batch collapse in the set.
			int i = 0;
			for (IPurchasableItem item : items) {
				i++;
				if (i % 90 == 0) {
					if (skus.size() > 0) {
						PurchasingService.getProductData(skus);
					}
					skus = new HashSet<>();
				}
				skus.add(item.getSku());
			}

			// Sends the final partial batch; an empty item list sends nothing. Each request gets
			// its own answer in onProductDataResponse.
			if (skus.size() > 0) {
				PurchasingService.getProductData(skus);
			}

		} else {
			forceDebugLog("manager not initialized or purchases disabled!");
		}
	}

	@Override
	public String getPrice(IPurchasableItem item) {
		// A catalog item may be priced by a release SKU instead of its own. The releases listed
		// under the item's SKU are scanned for one whose purchase issue IDs include this item's
		// ID, and that release's SKU is priced instead. Example: an item with ID 42, under a SKU
		// whose release R lists IDs [41, 42], gets mPricing.get(R.getSku()).
		if (item instanceof ICatalogItem) {
			List<IssueRelease> irs = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(item.getSku());
			if (irs != null && irs.size() > 0) {
				for (IssueRelease r : irs) {
					for (Long id : r.getPurchaseIssueId()) {
						if (id.compareTo(((ICatalogItem) item).getId()) == 0) {
							return mPricing != null ? mPricing.get(r.getSku()) : null;
						}
					}
				}
			}
		}

		// Fallback when no release matched or the item is not a catalog item. A null item yields
		// null, and so does a SKU with no price in the map.
		return item != null ? mPricing.get(item.getSku()) : null;
	}

	@Override
	public float getPriceFloat(IPurchasableItem item) {
		return 0;
	}

	@Override
	public Map<String, String> getAllPrices() {
		// Returns the live map itself, so callers see later updates from product data responses.
		return mPricing;
	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.AMAZON;
	}

	@Override
	public String getStorePrettyString() {
		return "Amazon App Store";
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Records the sandbox flag, then runs the sandbox dialog flow. The dismiss listener it passes
	 * requests user data, which is the step that finishes startup; outside sandbox mode that
	 * listener runs at once.
	 */
	public void onSdkAvailable(boolean isSandboxMode) {
		forceDebugLog("Amazon IAP available - isSandboxMode:" + isSandboxMode);
		sdkAvailable = true;
		sandboxMode = isSandboxMode;

		writeAmazonSDKTesterJson(viewOrActivityContext, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				PurchasingService.getUserData();
			}
		}, new OnSandboxNotWorkingListener() {
			@Override
			public void handle() {
				// Reached only when the tester app is missing. Startup is reported as failed, and
				// no user data is requested because that dialog has no dismiss listener.
				onStartUpFinishedListener.onStartupFinished(false);
				forceDebugLog("Amazon sandbox not working!");
			}
		});

		// Cached prices load right after the dialog is shown, without waiting for it, so getPrice
		// can answer before fresh product data arrives.
		loadPricing();
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		// Each SDK callback hands its response to an AsyncTask. Parsing and receipt work then run
		// on a pool thread, and results are delivered on the main thread in onPostExecute.
		new GetUserIdAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userDataResponse);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		forceInfoLog("onItemDataResponse received");
		new ItemDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// A null response is dropped, so nothing is tracked and mCurrentPurchase stays set.
		if (purchaseResponse != null) {
			new PurchaseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchaseResponse);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		new PurchaseUpdatesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchaseUpdatesResponse);
	}

	/**
	 * Reports whether a package with this name is installed; the NameNotFoundException thrown by
	 * getPackageInfo is the negative answer.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public void writeAmazonSDKTesterJson(Context context,
	                                     DialogInterface.OnDismissListener dismissListener,
	                                     OnSandboxNotWorkingListener sndbxListener) {
		XRLog.d("writing amazon.sdktester.json sdkAvailable:" + sdkAvailable + " sandboxMode:" + sandboxMode);
		// Only sandbox mode shows a dialog. Outside it the dismiss listener is called directly
		// with a null dialog, so that listener must not use its argument.
		if (sandboxMode) {
			// With the tester app installed, the user can write the catalog's issues and
			// subscriptions to the tester JSON file (OK) or keep the existing file (cancel). Both
			// choices close the dialog and so trigger the dismiss listener.
			if (isAppInstalled("com.amazon.sdktestclient")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.amazon_sandbox_sdktester_override_message);
				builder.setTitle("Amazon Sandbox Environment");
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						// Rebuilt on each confirmation from the current app's catalog and keyed by
						// SKU. A subscription SKU equal to an issue SKU replaces the issue entry,
						// because subscriptions are added second.
						sandboxItems = new HashMap<>();
						List<ICatalogItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getAllIssues(VPApplication.getInstance().getCatalogManager().getCurrentAppId());
						XRLog.d("items:" + items.size());
						for (ICatalogItem item : items) {
							// Issues are written as entitlements with fixed test values.
							// subscriptionParent is null, so the NON_NULL setting below leaves it
							// out of the JSON.
							AmazonSandboxItem sandboxItem = new AmazonSandboxItem("ENTITLED", 1.2f, item.getMagazineName(), item.getLabel(), "http://some.image.it/image.png", null);

							XRLog.i("amazon test item: " + item.getIssueCode());
							sandboxItems.put(item.getSku(), sandboxItem);
						}

						List<ISubscription> subs = VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(VPApplication.getInstance().getCatalogManager().getCurrentAppId());
						for (ISubscription s : subs) {
							// Subscriptions get a fixed test price and parent value, with the
							// duration and its unit as the description.
							AmazonSandboxItem sandboxSub = new AmazonSandboxItem("SUBSCRIPTION", 7.99f, "Abbonamento a " + s.getMagazine(), s.getDuration() + " " + s.getDurationUnit(), "http://some.image.it/image.png", "subscriptionparent");

							sandboxItems.put(s.getSku(), sandboxSub);
						}

						ObjectMapper mapper = new ObjectMapper();
						// Null fields are dropped, so entries without a subscription parent carry
						// no such key.
						mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
						try {
							File out = new File(AMAZON_SDK_TESTER_FILE_PATH);
							mapper.writeValue(out, sandboxItems);
						} catch (JsonGenerationException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Dismissing in finally means the dismiss listener, and with it the
							// user data request, runs even when writing the file fails.
							dialog.dismiss();
						}
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						dialog.dismiss();
					}
				});
				Dialog d = builder.create();
				// The caller's listener is attached here so that any way of closing this dialog
				// continues startup.
				d.setOnDismissListener(dismissListener);
				d.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.amazon_sandbox_sdktester_sdk_not_available);
				builder.setTitle("Amazon Sandbox Environment");
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						// Opens the store page for the tester app, then reports that sandbox
						// startup cannot continue.
						VPActionsUtils.actionStoreLink(context, "com.amazon.sdktestclient");
						dialog.dismiss();
						sndbxListener.handle();
					}
				});
				Dialog d = builder.create();
				d.show();
			}
		} else {
			dismissListener.onDismiss(null);
		}
	}

	private void savePricing() {
		// Writes the whole price map as JSON to the same cache file loadPricing reads. Failures
		// are only printed.
		String pricing = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(new File(pricing), mPricing);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadPricing() {
		String entitledPricing = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();
		try {
			// On success the whole map is replaced by the file's contents. If the file is missing
			// or unreadable, the current map is kept; after construction that map is empty.
			mPricing = mapper.readValue(new File(entitledPricing), new TypeReference<Map<String, String>>() {
			});
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges one product data response into the price map, then saves the map and broadcasts the
	 * update.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(ProductDataResponse... params) {
			XRLog.d("ItemDataAsyncTask - doInBackground");
			boolean itemDataRequestSuccess = false;

			ProductDataResponse itemDataResponse = params[0];

			switch (itemDataResponse.getRequestStatus()) {
				case SUCCESSFUL:
					Map<String, Product> items = itemDataResponse.getProductData();
					// Several batches can answer at once, each on a pool thread, and this lock
					// serializes their writes to the map.
					synchronized (mPricing) {
						for (String key : items.keySet()) {
							Product i = items.get(key);
							// Keyed by the product's own SKU, not by the response's map key. The
							// value is the store's formatted price string, which the purchase
							// tasks parse later.
							mPricing.put(i.getSku(), i.getPrice());
							forceDebugLog(String.format("Item (%s): %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
							                            key, i.getTitle(), i.getProductType(), i.getSku(),
							                            i.getPrice(), i.getDescription()));
						}
					}
					itemDataRequestSuccess = true;
					break;
				// A status not listed in this switch also leaves the result false, and no price
				// changes.
				case FAILED:
					itemDataRequestSuccess = false;
					break;
			}

			return itemDataRequestSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			XRLog.d("sending " + "ItemDataSuccessEvent | pricing" + mPricing);
			// Runs whatever the result, so the cache file is rewritten and the broadcast sent even
			// after a failed request.
			savePricing();
			PricingUpdatedReceiver.sendBroadcast();

		}
	}

	private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(UserDataResponse... params) {
			XRLog.d("GetUserIdAsynchTask ...");

			UserDataResponse getUserIdResponse = params[0];

			boolean userDataRequestSuccess = false;

			// Only a successful response stores a user ID. A failure keeps the previous ID, and
			// this task then reports nothing.
			if (getUserIdResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {

				final String userId = getUserIdResponse.getUserData().getUserId();
				forceDebugLog("onGetUserIdResponse: " + userId);

				setAmazonCurrentUserId(userId);

				userDataRequestSuccess = true;
			} else {
				forceDebugLog("onGetUserIdResponse: Unable to get user ID.");
			}
			return userDataRequestSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Startup success is reported on the main thread. There is no false callback here, so
			// listeners get no signal when the user data request fails.
			if (result) {
				mStartUpDone = true;
				onStartUpFinishedListener.onStartupFinished(true);
			}
		}
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		/**
		 * Stays true unless a successful page reports no further pages. A failed or foreign-user
		 * response therefore does not fire the restore callback from that task.
		 */
		boolean isMore = true;

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {

			// Pending receipts from earlier sends are retried before this page is processed.
			mReceiptManager.tryToSendPendingSendReceipts("amazon");

			PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			final String userId = getAmazonCurrentUserId();
			// A response for a user other than the stored one is discarded, and the task ends with
			// false.
			if (!purchaseUpdatesResponse.getUserData().getUserId().equals(userId)) {
				return false;
			}
			boolean purchaseUpdatesRequestSuccess = false;
			switch (purchaseUpdatesResponse.getRequestStatus()) {
				case SUCCESSFUL:
					for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						forceDebugLog("currency code: " + CURRENCY_CODE + " purchase: " + receipt.getSku() + " price: " + mPricing.get(receipt.getSku()));
						float price = 0;

						Number n = null;
						if (mPricing.get(receipt.getSku()) != null) {
							try {
								// Parses with the default locale's currency format. A price string
								// in another format throws, and the price stays 0; in a US locale,
								// "$1.99" parses to 1.99.
								n = NumberFormat.getCurrencyInstance().parse(mPricing.get(receipt.getSku()));
							} catch (ParseException e) {
								XRLog.e("An error occurred while parsing price on PurchaseUpdatesAsynchTask");
								e.printStackTrace();
							}
						}

						if (n != null)
							price = n.floatValue();

						// Only ENTITLED and SUBSCRIPTION receipts are sent, one receipt per call;
						// other product types are skipped. Entitlements go through
						// restoreTransactions with no cancel date, subscriptions through
						// executeRestoreTransactionsAsync with their cancel date.
						switch (receipt.getProductType()) {
							case ENTITLED:
								AmazonReceipt2 r = new AmazonReceipt2(receipt.getProductType(), receipt.getSku(), receipt.getPurchaseDate(), null, receipt.getReceiptId(), getAmazonCurrentUserId());
								SendReceipt sendReceipt = new SendReceipt(r.toJson(), Values.ReceiptType.ISSUE.getValue(), null, price, CURRENCY_CODE, null);
								List<SendReceipt> sendReceipts = new ArrayList<>();
								sendReceipts.add(sendReceipt);
								mReceiptManager.restoreTransactions("amazon", sendReceipts);
								break;
							case SUBSCRIPTION:

								AmazonReceipt2 sr = new AmazonReceipt2(receipt.getProductType(), receipt.getSku(), receipt.getPurchaseDate(), receipt.getCancelDate(), receipt.getReceiptId(), getAmazonCurrentUserId());
								SendReceipt ssendReceipt = new SendReceipt(sr.toJson(), Values.ReceiptType.SUBSCRIPTION.getValue(), null, price, CURRENCY_CODE, null);
								List<SendReceipt> ssendReceipts = new ArrayList<>();
								ssendReceipts.add(ssendReceipt);
								mReceiptManager.executeRestoreTransactionsAsync("amazon", ssendReceipts);
								break;
						}
					}
					// If the request is successful, yet has more, it is necessary to call getPurchaseUpdates with the returned offset set to false.
					isMore = purchaseUpdatesResponse.hasMore();
					// The next page is requested with reset false, continuing where this page
					// ended. Its response starts a new task, and only the task for the last page
					// fires the callback.
					if (isMore) {
						PurchasingService.getPurchaseUpdates(false);
					}
					purchaseUpdatesRequestSuccess = true;
					break;
				case FAILED:
					purchaseUpdatesRequestSuccess = false;
					break;
			}
			return purchaseUpdatesRequestSuccess;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// The restore callback fires only after the final successful page. It is then cleared
			// so a later page cannot fire it again.
			if (success && !isMore) {
				if (onRestoreTransactionCompleteCallback != null) {
					onRestoreTransactionCompleteCallback.onRestoreTransactionComplete();
				}

				onRestoreTransactionCompleteCallback = null;
			}
		}
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		/**
		 * These fields are filled in doInBackground and read in onPostExecute. They stay at these
		 * defaults unless the purchase succeeded.
		 */
		float price = 0;

		Receipt receipt = null;
		ProductType itemType;
		String transactionId = null;

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			boolean purchaseSuccess = false;

			PurchaseResponse purchaseResponse = params[0];

			final String userId = getAmazonCurrentUserId();
			// A purchase by a different user replaces the stored ID and requests purchase updates
			// without reset. The purchase itself is still processed below.
			if (!purchaseResponse.getUserData().getUserId().equals(userId)) {
				setAmazonCurrentUserId(purchaseResponse.getUserData().getUserId());
				PurchasingService.getPurchaseUpdates(false);
			}
			switch (purchaseResponse.getRequestStatus()) {
				case SUCCESSFUL:
					receipt = purchaseResponse.getReceipt();
					transactionId = purchaseResponse.getReceipt().getReceiptId();
					forceDebugLog("currency code: " + CURRENCY_CODE + " purchase: " + receipt.getSku() + " price: " + mPricing.get(receipt.getSku()));

					// The price stays 0 when the SKU has no cached price or its string does not
					// parse in the default locale's currency format.
					if (mPricing.get(receipt.getSku()) != null) {
						try {
							price = NumberFormat.getCurrencyInstance().parse(mPricing.get(receipt.getSku())).floatValue();
						} catch (ParseException e) {
							XRLog.e("An error occurred while parsing price on PurchaseAsynchTask");
							e.printStackTrace();
						} catch (NullPointerException e) {
						}
					}

					itemType = receipt.getProductType();
					switch (itemType) {
						case ENTITLED:
							// The receipt data is stored under its product ID first, then sent
							// under the same ID.
							AmazonReceipt2 r = new AmazonReceipt2(receipt.getProductType(), receipt.getSku(), receipt.getPurchaseDate(), receipt.getCancelDate(), receipt.getReceiptId(), getAmazonCurrentUserId());
							SendReceipt sendReceipt = new SendReceipt(r.toJson(), Values.ReceiptType.ISSUE.getValue(), null, price, CURRENCY_CODE, null);
							mReceiptManager.storeSendReceiptData(r.getProductId(), sendReceipt);
							List<SendReceipt> sendReceipts = new ArrayList<>();
							sendReceipts.add(sendReceipt);

							mReceiptManager.sendReceipts(r.getProductId(), "amazon", sendReceipts);

							break;
						case SUBSCRIPTION:
							AmazonReceipt2 sr = new AmazonReceipt2(receipt.getProductType(), receipt.getSku(), receipt.getPurchaseDate(), receipt.getCancelDate(), receipt.getReceiptId(), getAmazonCurrentUserId());
							SendReceipt ssendReceipt = new SendReceipt(sr.toJson(), Values.ReceiptType.SUBSCRIPTION.getValue(), null, price, CURRENCY_CODE, null);
							mReceiptManager.storeSendReceiptData(sr.getProductId(), ssendReceipt);
							List<SendReceipt> ssendReceipts = new ArrayList<>();
							ssendReceipts.add(ssendReceipt);
							forceInfoLog("subscription " + receipt.getSku() + " purchased");

							mReceiptManager.sendReceipts(sr.getProductId(), "amazon", ssendReceipts);
							break;
					}
					purchaseSuccess = true;
					break;
				// For an item the store says is already owned, purchase history is restored. Once
				// that completes, a wait dialog covers a catalog refresh, and the subscription
				// screen closes afterwards; both the dialog and the finish run on the purchasing
				// activity's UI thread.
				case ALREADY_PURCHASED:
					restoreTransactions(new OnRestoreTransactionComplete() {
						@Override
						public void onRestoreTransactionComplete() {
							final VPWaitDialog dialog = new VPWaitDialog(mPurchaseActivity);

							mPurchaseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.show();
								}
							});

							VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
								@Override
								public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
									XRLog.d("onFetchComplete");
									mPurchaseActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
											if (mPurchaseActivity instanceof VPSubscriptionActivityNew)
												mPurchaseActivity.finish();
										}
									});
								}
							});
						}
					});
					// Counted as a success, so the tracker records SUCCESS although no receipt or
					// transaction ID was captured.
					purchaseSuccess = true;
					break;
				case FAILED:
					purchaseSuccess = false;
					break;
				case INVALID_SKU:
					// The sku is unavailable. Developer should remove the sku
					// from the list of SKUs sent.
					purchaseSuccess = false;
					break;
			}
			return purchaseSuccess;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// Tracks only when a purchase was started through purchaseItem. The issue is looked up
			// by the receipt's SKU, so it is null unless the purchase succeeded.
			if (mCurrentPurchase != null) {
				VPTrackerInterface2 tracker = VPApplication.getInstance().getVPTracker2();
				ICatalogItem issue = receipt != null ? VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForSku(mConfig.getAppId(), receipt.getSku()) : null;
				final VPTrackerEvent2.VPTrackerEventResult trackerEventResult = success ? VPTrackerEvent2.VPTrackerEventResult.SUCCESS : VPTrackerEvent2.VPTrackerEventResult.CANCEL;
				// itemType is set only on a successful purchase; otherwise it is null and the
				// event goes through the subscription branch. The tracked SKU is the requested
				// one, not the receipt's.
				if (itemType == ProductType.CONSUMABLE || itemType == ProductType.ENTITLED) {
					tracker.trackPurchaseIssue(VPAppSection.SUBSCRIPTIONS, transactionId, mCurrentPurchase.getSku(), issue, price, CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.AMAZON, trackerEventResult);
				} else {
					tracker.trackPurchaseSubscription(VPAppSection.SUBSCRIPTIONS, transactionId, mCurrentPurchase.getSku(), price, CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.AMAZON, trackerEventResult);
				}
				// Cleared so that a later response without a new purchaseItem call is not tracked.
				mCurrentPurchase = null;
			}
		}
	}

	/**
	 * One entry of the tester JSON file; Jackson writes it through its getters.
	 */
	private class AmazonSandboxItem {
		String itemType;
		float price;
		String title;
		String description;
		String smallIconUrl;
		String subscriptionParent;

		public AmazonSandboxItem() {
		}

		public AmazonSandboxItem(String itemType,
		                         float price,
		                         String title,
		                         String description,
		                         String smallIconUrl,
		                         String subscriptionParent) {
			this.itemType = itemType;
			this.price = price;
			this.title = title;
			this.description = description;
			this.smallIconUrl = smallIconUrl;
			this.subscriptionParent = subscriptionParent;
		}

		public String getItemType() {
			return itemType;
		}

		public void setItemType(String itemType) {
			this.itemType = itemType;
		}

		public float getPrice() {
			return price;
		}

		public void setPrice(float price) {
			this.price = price;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSmallIconUrl() {
			return smallIconUrl;
		}

		public void setSmallIconUrl(String smallIconUrl) {
			this.smallIconUrl = smallIconUrl;
		}

		public String getSubscriptionParent() {
			return subscriptionParent;
		}

		public void setSubscriptionParent(String subscriptionParent) {
			this.subscriptionParent = subscriptionParent;
		}
	}

	/**
	 * Called when sandbox mode is on but the tester app is missing, after the user has been sent
	 * to its store page.
	 */
	public interface OnSandboxNotWorkingListener {
		void handle();
	}

	/**
	 * Written from pool threads by the user data and purchase tasks, and read by the purchase and
	 * restore tasks.
	 */
	public void setAmazonCurrentUserId(String amazonCurrentUserId) {
		this.amazonCurrentUserId = amazonCurrentUserId;
	}

	public String getAmazonCurrentUserId() {
		return amazonCurrentUserId;
	}

	/**
	 * True from the moment startUp runs, not only after the user ID has arrived.
	 */
	@Override
	public boolean isStartUpComplete() {
		return this.mStartUpDone;
	}
}
