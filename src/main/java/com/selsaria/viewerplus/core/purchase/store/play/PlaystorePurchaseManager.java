/*
 * Play billing implementation of IPurchaseManager. startUp connects a BillingClient and records
 * success in mStartUpDone. populatePrices fills the SKU-detail and price caches and broadcasts.
 * purchaseItem remembers the item and launches the flow. onPurchasesUpdated stores and sends each
 * receipt, then tracks the result. restoreTransactions first retries pending receipts, then posts
 * every owned purchase. Prices and currencies in receipts come from the caches, so calls before
 * populatePrices has returned send 0 and the locale currency.
 */
package com.selsaria.viewerplus.core.purchase.store.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Purchase manager for Google Play, over the Play billing client. Purchases reach
 * onPurchasesUpdated; their receipts (purchase JSON and signature) go to the purchases server.
 */
public class PlaystorePurchaseManager implements IPurchaseManager, PurchasesUpdatedListener {

	/**
	 * Store string sent with every receipt to the purchases server.
	 */
	private static final String STORE = VPConfiguration.Store.PLAYSTORE.getWSStoreString();
	/**
	 * Used when the store gave no currency for an item.
	 */
	private static final String CURRENCY_CODE = Currency.getInstance(Locale.getDefault()).getCurrencyCode();

	private Context mContext;
	protected VPConfiguration mConfig;
	private BaseReceiptManager mReceiptManager;
	private BillingClient mBillingClient;
	/**
	 * Set false again when the service disconnects. From then on, purchaseItem, populatePrices and
	 * restoreTransactions only log.
	 */
	private boolean mStartUpDone = false;

	/**
	 * SKU to display price string, filled only by populatePrices. Entries are added or overwritten
	 * and never removed.
	 */
	private Map<String, String> mPricing;
	/**
	 * SKU to SkuDetails, the source of the numeric price and currency used in receipts and
	 * tracking.
	 */
	private Map<String, SkuDetails> mSkuDetails;

	/**
	 * Only one purchase is tracked at a time; a second purchaseItem before the callback replaces
	 * it.
	 */
	private IPurchasableItem mCurrentPurchase;

	public PlaystorePurchaseManager(Context context) {
		mContext = context;
		mPricing = new HashMap<>();
		mSkuDetails = new HashMap<>();
		mReceiptManager = VPApplication.getInstance().getReceiptManager();
		mConfig = VPApplication.getInstance().getVPConfiguration();
	}

	@Override
	public void startUp(Context context, final OnPurchaseManagerStartupFinished onStartUpFinished) {
		// Built from the constructor's context rather than the parameter, with this object as the
		// purchase listener.
		mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				XRLog.d("Play billing setup finished: " + responseCode);
				// Any code other than OK leaves the manager unusable.
				mStartUpDone = responseCode == BillingClient.BillingResponse.OK;
				onStartUpFinished.onStartupFinished(mStartUpDone);
			}

			@Override
			public void onBillingServiceDisconnected() {
				mStartUpDone = false;
			}
		});
	}

	@Override
	public boolean isStartUpComplete() {
		return mStartUpDone;
	}

	@Override
	public void purchaseItem(Activity activity, IPurchasableItem item, int requestCode) {
		if (mStartUpDone && mConfig.isPurchasingEnabled()) {
			XRLog.d("purchaseItem " + item.getSku());
			mCurrentPurchase = item;
			BillingFlowParams params = BillingFlowParams.newBuilder().setSku(item.getSku()).setType(getSkuType(item)).build();
			// If the flow cannot be launched, the code is routed to onPurchasesUpdated with a null
			// list. That path clears mCurrentPurchase, broadcasts the failure and tracks CANCEL.
			int response = mBillingClient.launchBillingFlow(activity, params);
			if (response != BillingClient.BillingResponse.OK) {
				onPurchasesUpdated(response, null);
			}
		} else {
			XRLog.d("manager not initialized or purchases disabled!");
		}
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// The pending item is taken and cleared first, so a callback with no purchase started by
		// purchaseItem is ignored.
		IPurchasableItem item = mCurrentPurchase;
		mCurrentPurchase = null;
		if (item == null) {
			return;
		}
		// An OK response with a null list still counts as a failure.
		boolean success = responseCode == BillingClient.BillingResponse.OK && purchases != null;
		// For example, 2,990,000 micros gives 2.99. The price is 0 until populatePrices has
		// answered for this SKU.
		float price = getPriceFloat(item);
		String currency = mSkuDetails.containsKey(item.getSku()) ? mSkuDetails.get(item.getSku()).getPriceCurrencyCode() : CURRENCY_CODE;
		String transactionId = null;
		if (success) {
			for (Purchase p : purchases) {
				// With several purchases, the tracked transaction id is the last purchase's order
				// id.
				transactionId = p.getOrderId();
				// The receipt type comes from the item bought, while the stored SKU comes from
				// each purchase.
				SendReceipt receipt = new SendReceipt(p.getOriginalJson(), item.getReceiptType().getValue(), p.getSignature(), price, currency, p.getSku());
				// stored before sending, so tryToSendPendingSendReceipts can retry it
				mReceiptManager.storeSendReceiptData(p.getSku(), receipt);
				List<SendReceipt> receipts = new ArrayList<>();
				receipts.add(receipt);
				// Each purchase is sent on its own, in its own one-element list.
				mReceiptManager.executeSendReceiptsAsync(p.getSku(), STORE, receipts);
			}
		} else {
			XRLog.d("purchase of " + item.getSku() + " not completed, response " + responseCode);
			SinglePurchaseFailedReceiver.sendBroadcast(item.getSku());
		}

		VPTrackerInterface2 tracker = VPApplication.getInstance().getVPTracker2();
		// Every non-success, including errors, is tracked as CANCEL.
		VPTrackerEvent2.VPTrackerEventResult result = success ? VPTrackerEvent2.VPTrackerEventResult.SUCCESS : VPTrackerEvent2.VPTrackerEventResult.CANCEL;
		// Subscriptions are tracked first. Any other item is tracked only if it is an
		// ICatalogItem; both cases use the SUBSCRIPTIONS section.
		if (item.getPurchasableItemType() == PurchasableItemType.SUBSCRIPTION) {
			tracker.trackPurchaseSubscription(VPAppSection.SUBSCRIPTIONS, transactionId, item.getSku(), price, currency, VPTrackerEvent2.VPTrackerStore.PLAY, result);
		} else if (item instanceof ICatalogItem) {
			tracker.trackPurchaseIssue(VPAppSection.SUBSCRIPTIONS, transactionId, item.getSku(), (ICatalogItem) item, price, currency, VPTrackerEvent2.VPTrackerStore.PLAY, result);
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// the billing client hands purchases to onPurchasesUpdated
	}

	@Override
	public void restoreTransactions(final OnRestoreTransactionComplete callback) {
		if (mStartUpDone && mConfig.isPurchasingEnabled()) {
			// Runs off the main thread because queryPurchases and the receipt manager's
			// synchronous calls block. onPostExecute therefore fires only after the restore
			// request has returned.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mReceiptManager.tryToSendPendingSendReceipts(STORE);

					List<SendReceipt> receipts = new ArrayList<>();
					addOwnedPurchases(BillingClient.SkuType.INAPP, Values.ReceiptType.ISSUE, receipts);
					addOwnedPurchases(BillingClient.SkuType.SUBS, Values.ReceiptType.SUBSCRIPTION, receipts);
					// The server is not called when nothing is owned, but the callback still runs.
					if (receipts.size() > 0) {
						mReceiptManager.restoreTransactions(STORE, receipts);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the main thread. When the guard fails, the callback is never called.
					callback.onRestoreTransactionComplete();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			XRLog.d("manager not initialized or purchases disabled!");
		}
	}

	private void addOwnedPurchases(String skuType, Values.ReceiptType receiptType, List<SendReceipt> receipts) {
		Purchase.PurchasesResult owned = mBillingClient.queryPurchases(skuType);
		// A failed query skips only this SKU type, and the other type is still collected.
		if (owned.getResponseCode() != BillingClient.BillingResponse.OK) {
			XRLog.e("queryPurchases " + skuType + " failed: " + owned.getResponseCode());
			return;
		}
		for (Purchase p : owned.getPurchasesList()) {
			SkuDetails details = mSkuDetails.get(p.getSku());
			// Price is micros / 1,000,000, for example 990,000 gives 0.99. The price is 0 with the
			// locale currency when this SKU has no details.
			receipts.add(new SendReceipt(p.getOriginalJson(), receiptType.getValue(), p.getSignature(),
					details != null ? details.getPriceAmountMicros() / 1000000f : 0, details != null ? details.getPriceCurrencyCode() : CURRENCY_CODE, p.getSku()));
		}
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> items) {
		XRLog.d("populate prices, mStartUpDone:" + mStartUpDone);
		if (mStartUpDone && mConfig.isPurchasingEnabled()) {
			List<String> inapp = new ArrayList<>();
			List<String> subs = new ArrayList<>();
			// The lists are split by type because each SkuDetails query takes a single SKU type.
			for (IPurchasableItem item : items) {
				(BillingClient.SkuType.SUBS.equals(getSkuType(item)) ? subs : inapp).add(item.getSku());
			}
			// The listener is shared by both queries, so it runs and broadcasts twice, including
			// on failure.
			SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
					if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
						for (SkuDetails d : skuDetailsList) {
							mSkuDetails.put(d.getSku(), d);
							mPricing.put(d.getSku(), d.getPrice());
						}
					}
					XRLog.d("pricing updated: " + mPricing);
					PricingUpdatedReceiver.sendBroadcast();
				}
			};
			mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(inapp).setType(BillingClient.SkuType.INAPP).build(), listener);
			mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(subs).setType(BillingClient.SkuType.SUBS).build(), listener);
		} else {
			XRLog.d("manager not initialized or purchases disabled!");
		}
	}

	private String getSkuType(IPurchasableItem item) {
		// Anything that is not a SUBSCRIPTION is bought as INAPP.
		return item.getPurchasableItemType() == PurchasableItemType.SUBSCRIPTION ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
	}

	@Override
	public String getPrice(IPurchasableItem item) {
		// For a catalog item, the price is the one of the release that lists this item's id among
		// its purchase issue ids. Otherwise the item's own SKU is used.
		if (item instanceof ICatalogItem) {
			// Releases are looked up by the item's SKU. Ids are compared by value with compareTo,
			// and the release's price may be null before populatePrices.
			List<IssueRelease> irs = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(item.getSku());
			if (irs != null && irs.size() > 0) {
				for (IssueRelease r : irs) {
					for (Long id : r.getPurchaseIssueId()) {
						if (id.compareTo(((ICatalogItem) item).getId()) == 0) {
							return mPricing.get(r.getSku());
						}
					}
				}
			}
		}
		// Reached for non-catalog items, for catalog items with no matching release, and for null,
		// which returns null.
		return item != null ? mPricing.get(item.getSku()) : null;
	}

	@Override
	public float getPriceFloat(IPurchasableItem item) {
		// Unlike getPrice, this does no release lookup, so a catalog item is priced by its own
		// SKU. For example, 1,990,000 micros gives 1.99.
		SkuDetails details = item != null ? mSkuDetails.get(item.getSku()) : null;
		return details != null ? details.getPriceAmountMicros() / 1000000f : 0;
	}

	@Override
	public Map<String, String> getAllPrices() {
		// Returns the live map, so its contents change as SKU queries answer.
		return mPricing;
	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.PLAYSTORE;
	}

	@Override
	public String getStorePrettyString() {
		return VPConfiguration.Store.PLAYSTORE.getName();
	}

	@Override
	public void onDestroy() {
		// mBillingClient is still null before startUp.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
	}
}
