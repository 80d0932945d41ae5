/*
 * Connects the app's purchase layer to the Samsung in-app billing helper. startUp must run first:
 * it picks the sandbox or production mode, stores the configured group id and loads the last saved
 * price map from the cache directory. populatePrices pages through the store's item list fifteen
 * entries at a time, keying prices as "groupId.itemId", then saves them to disk and broadcasts
 * that pricing changed. purchaseItem splits a subscription sku into group and item id, starts the
 * payment and on success stores and sends a receipt. restoreTransactions first sends pending
 * receipts, then pages through the purchase inbox and sends a receipt for each entry.
 */
package com.selsaria.viewerplus.core.purchase.store.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Purchase manager for Samsung store
 */
public class SamsungPurchaseManager implements IPurchaseManager {
    private static final String TAG = SamsungPurchaseManager.class.getSimpleName();
    /**
     * Mode value handed to SamsungIapHelper when the configuration enables the Samsung sandbox.
     */
    private static final int SUCCESSFULLY_TEST = 1;

    /**
     * Mode value used when the sandbox is off; it is also mMode's value before startUp runs, since
     * an int field starts at 0.
     */
    private static final int PRODUCTION = 0;

    /**
     * Worked out once, from the device's default locale when the class loads, and attached to
     * every receipt this class builds, both on purchase and on restore.
     */
    private static final String CURRENCY_CODE = Currency.getInstance(Locale.getDefault()).getCurrencyCode();

    /**
     * Holds SUCCESSFULLY_TEST or PRODUCTION after startUp and is passed to every SamsungIapHelper
     * call.
     */
    private int mMode;
    private Context mContext;
    /**
     * Maps "groupId.itemId" to the store's display price string; null until loadPricing reads a
     * file or populatePrices replaces it with an empty map.
     */
    private Map<String, String> mPricing;

    protected VPConfiguration mConfig;
    BaseReceiptManager mReceiptManager;
    private boolean mStartupComplete = false;


    /**
     * Copied from the configuration in startUp and used as the group for item-list and inbox
     * requests; price keys and the purchase check read the configuration again instead.
     */
    private String groupId = null;

    public SamsungPurchaseManager(Context context) {
        mContext = context;
        mConfig = VPApplication.getInstance().getVPConfiguration();

        mReceiptManager = new VPReceiptManager(mContext);
    }


    /**
     * Writes straight through android.util.Log rather than XRLog.
     */
    protected void forceInfoLog(String message) {
        Log.i(TAG, message);
    }

    protected void forceDebugLog(String message) {
        Log.d(TAG, message);

    }

    @Override
    public boolean isStartUpComplete() {
        return mStartupComplete;
    }

    @Override
    public void startUp(Context context, OnPurchaseManagerStartupFinished listener) {
        XRLog.i("StartUp");

        final boolean isSandbox = mConfig.getSamsungSandboxEnabled();

        //load last pricing
        loadPricing();

        // The sandbox flag only selects the mode value; groupId and the receipt handling are the
        // same in both modes.
        if (isSandbox)
            mMode = SUCCESSFULLY_TEST;
        else
            mMode = PRODUCTION;

        // startup is complete only when a group id is configured
        groupId = mConfig.getSamsungGroupId();

        // With no group id, mStartupComplete stays false, so isStartUpComplete reports false and
        // the listener receives false.
        if (groupId != null) {
            mStartupComplete = true;
        }

        forceInfoLog("StartUpComplete " + mMode + " PRODUCTION : " + PRODUCTION + " SUCCSSFULLY_TEST " + SUCCESSFULLY_TEST);

        listener.onStartupFinished(mStartupComplete);

    }


    /**
     * Requests one window of store items, from start to end, and handles it in the listener; a
     * full window of 15 chains another task for the next window, e.g. 1–15, then 16–30, then
     * 31–45, until a shorter page arrives.
     */
    private class PopulatePricesAsyncTask extends AsyncTask<Void, Void, Void> {
        int start = 1;
        int end = 15;

        private PopulatePricesAsyncTask(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Uses the field defaults, so the first request covers items 1 to 15.
         */
        public PopulatePricesAsyncTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            XRLog.i("PopulatePrices, doInBackground");

            OnGetItemListener onGetItemListener = new OnGetItemListener() {
                @Override
                public void onGetItem(ErrorVo _errorVo, ArrayList<ItemVo> _itemList) {

                    XRLog.d("Error:" + _errorVo.getErrorString() + " errorCode:" + _errorVo.getErrorCode());
                    XRLog.d("PurchasableItems: " + (_itemList != null ? _itemList.size() : 0));

                    VPApplication.getInstance().getCatalogManager();


                    if (_itemList != null) {
                        for (ItemVo item : _itemList) {

                            XRLog.i(item.getJsonString());


                            // Only items of type "02" get a price; restore maps that type to a
                            // subscription receipt.
                            if (item.getType().equals("02")) {
                                // The key joins group id and item id with a dot, e.g. group "G"
                                // and item "m1" give "G.m1", the same form purchaseItem splits
                                // back apart.
                                mPricing.put(mConfig.getSamsungGroupId() + "." + item.getItemId(), item.getItemPriceString());
                            }

                        }
                        // Exactly 15 items means the window was full and more may follow; the
                        // counters are moved forward before they are handed to the next task.
                        if (_itemList.size() == 15) {
                            start += 15;
                            end += 15;
                            XRLog.d("Starting new PopulatePricingAsynchTask(" + start + "," + end + ")");

                            // A fresh task is started for the next window, so prices keep
                            // accumulating in the shared mPricing map across tasks.
                            new PopulatePricesAsyncTask(start, end).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {
                            //salvo su disco

                            savePricing();
                            // Prices are saved and broadcast only after the last, shorter page; a
                            // null item list stops the chain with nothing saved or broadcast.
                            PricingUpdatedReceiver.sendBroadcast();

                        }

                    }

                }
            };

            // The request is issued and doInBackground returns at once; all results are handled in
            // onGetItemListener.
            SamsungIapHelper.getInstance(mContext, mMode).getItemList(groupId, start, end, "10", mMode, onGetItemListener);


            return null;
        }
    }

    @Override
    public void purchaseItem(final Activity activity, final IPurchasableItem item, int code) {
        XRLog.i("purchase item " + item.getSku());

        // Without a configured group id the user sees an alert and no payment starts.
        if (mConfig.getSamsungGroupId() == null) {
            VPAlertsUtils.showAlert(activity,
                    "Non è stato associato nessun gruppo di prodotti Samsung a questa applicazione. Non è possibile procedere all'acquisto");
            return;
        }

        XRLog.i("groupId: " + mConfig.getSamsungGroupId());

        VPApplication.getInstance().getCatalogManager();
        String samsungSku = null;
        // Only subscriptions get a Samsung sku; for any other item type mainSku stays null and the
        // method does nothing.
        if (item.getPurchasableItemType().equals(PurchasableItemType.SUBSCRIPTION))
            samsungSku = item.getSku();
        final String mainSku = samsungSku;

        if (mainSku != null) {
            // The limit of 2 splits at the first dot only, so "G.a.b" gives group "G" and item id
            // "a.b".
            final String[] sku = mainSku.split("\\.", 2);
            // for debug
            forceInfoLog("trying to purchase item sku[0] : " + sku[0] + "sku[1] : " + sku[1]);

            SamsungIapHelper.getInstance(activity, mMode).startPayment(sku[0], sku[1], true, new OnPaymentListener() {
                @Override
                public void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo) {
                    XRLog.i(_errorVo.getErrorString());
                    XRLog.i(_errorVo.dump());

                    // Error code 0 means the payment succeeded; no receipt is built for any other
                    // code.
                    if (_errorVo.getErrorCode() == 0) {
                        // error code 0 means the payment succeeded
                        forceInfoLog("item : " + sku[0] + " purchased : " + sku[1]);

                        //Purchased
                        List<SendReceipt> receipts = new ArrayList<SendReceipt>();
                        XRLog.i(_purchaseVo.dump());
                        // The receipt carries the purchase JSON, the item's receipt type value,
                        // the price converted to float, the locale currency and the sku rebuilt as
                        // "group.item".
                        SendReceipt receipt = new SendReceipt(_purchaseVo.getJsonString(), item.getReceiptType().getValue(), null,
                                new Float(_purchaseVo.getItemPrice().doubleValue()).floatValue(), CURRENCY_CODE, sku[0] + "." + sku[1]);

                        // The receipt is stored under the item's sku before the asynchronous send
                        // with the store name "samsung".
                        mReceiptManager.storeSendReceiptData(item.getSku(), receipt);
                        receipts.add(receipt);

                        mReceiptManager.executeSendReceiptsAsync(mainSku, "samsung", receipts);
                    }

                    switch (item.getReceiptType()) {
                        default:
                            break;

                    }

                }
            });
        }

    }

    /**
     * Purchase results come back through the Samsung helper's listeners, so nothing is read from
     * activity results.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing




    }

    @Override
    public void restoreTransactions(OnRestoreTransactionComplete callback) {
        new SamsungRestoreTransactionsAsyncTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void populatePrices(List<? extends IPurchasableItem> items) {
        XRLog.i("populatePrices()");
        // The cached map is swapped for an empty one before paging starts, so getPrice returns
        // null until the first pages fill it again.
        mPricing = new HashMap<String, String>();
        new PopulatePricesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * For a catalog item, looks for an issue release whose purchase issue ids include the item's
     * id and returns that release's price, or null, without falling back; any other item is looked
     * up by its own sku.
     */
    @Override
    public String getPrice(IPurchasableItem item) {
        if (item instanceof ICatalogItem) {
            List<IssueRelease> issueReleases = (List) VPApplication.getInstance().getCatalogManager().getCatalog()
                    .getIssueReleases().get(item.getSku());
            if (issueReleases != null && issueReleases.size() > 0) {
                for (IssueRelease release : issueReleases) {
                    for (Long l : release.getPurchaseIssueId()) {
                        // compareTo compares Long values, so two equal ids held in different Long
                        // objects still match.
                        if (l.compareTo(((ICatalogItem) item).getId()) == 0) {
                            String price = null;
                            if (mPricing != null)
                                price = mPricing.get(release.getSku());

                            return price;
                        }
                    }
                }
            }
        }


        if (mPricing != null && item != null) {
            XRLog.i("getPrice for sku %s, value: %s", item.getSku(), mPricing.get(item.getSku()));
            return mPricing.get(item.getSku());

        } else {
            return null;
        }
    }

    @Override
    public float getPriceFloat(IPurchasableItem item) {
        return 0;
    }

    @Override
    public Map<String, String> getAllPrices() {
        // Returns the live map itself, or null when no prices have been loaded.
        return mPricing;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public VPConfiguration.Store getStore() {
        return VPConfiguration.Store.SAMSUNG;
    }

    @Override
    public String getStorePrettyString() {
        return "Samsung Apps";
    }

    /**
     * Pages through the user's purchase inbox fifteen entries at a time, with the same window
     * chaining as the price task, and calls the callback when the last page arrives.
     */
    private class SamsungRestoreTransactionsAsyncTask extends AsyncTask<Void, Void, Void> {
        int start = 1;
        int end = 15;

        /**
         * Today's date as yyyyMMdd, used as the end of the inbox query range.
         */
        String today;

        OnRestoreTransactionComplete callback;

        public SamsungRestoreTransactionsAsyncTask(OnRestoreTransactionComplete callback) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

            today = sdf.format(d);
            this.callback = callback;

        }

        private SamsungRestoreTransactionsAsyncTask(OnRestoreTransactionComplete callback, int start, int end) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

            today = sdf.format(d);
            this.start = start;
            this.end = end;


            this.callback = callback;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Receipts stored as pending under "samsung" are retried before the inbox is queried.
            mReceiptManager.tryToSendPendingSendReceipts("samsung");

            // Queries purchases from "20130101" through today for the configured group.
            SamsungIapHelper.getInstance(mContext, mMode).getItemInboxList(groupId, start, end, "20130101", today, new OnGetInboxListener() {
                @Override
                public void onGetItemInbox(ErrorVo _errorVo, ArrayList<InboxVo> _purchasedItems) {
                    XRLog.d(_errorVo.getErrorString());
                    XRLog.d(_errorVo.dump());

                    XRLog.d("restore - purchasedItems: " + (_purchasedItems != null ? _purchasedItems.size() : 0), true);


                    if (_purchasedItems != null) {

                        // map Samsung item types to receipt types: "02" subscription, "01" issue
                        List<SendReceipt> receipts = new ArrayList<SendReceipt>();
                        for (InboxVo itemVo : _purchasedItems) {
                            XRLog.d(itemVo.dump());
                            XRLog.d(itemVo.getJsonString());

                            // Types other than "02" and "01" stay UNKOWN but still produce a
                            // receipt.
                            Values.ReceiptType type = Values.ReceiptType.UNKOWN;
                            if (itemVo.getType().equals("02")) {
                                type = Values.ReceiptType.SUBSCRIPTION;
                            } else if (itemVo.getType().equals("01")) {
                                type = Values.ReceiptType.ISSUE;

                            }


                            // Builds the sku the same way as the price keys, "groupId.itemId",
                            // read from the configuration.
                            SendReceipt restoredPurchase = new SendReceipt(itemVo.getJsonString(), type.getValue(), null, itemVo.getItemPrice().floatValue(), CURRENCY_CODE, mConfig.getSamsungGroupId() + "." + itemVo.getItemId());
                            receipts.add(restoredPurchase);
                        }


                        // Each page's receipts are sent as a separate batch before any next page
                        // is requested.
                        mReceiptManager.executeRestoreTransactionsAsync("samsung", receipts);

                        // A full page of 15 starts a new task for the next window, which carries
                        // the same callback forward.
                        if (_purchasedItems.size() == 15) {
                            start += 15;
                            end += 15;
                            forceDebugLog("Starting new restore(" + start + "," + end + ")");
                            new SamsungRestoreTransactionsAsyncTask(callback, start, end).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Only the task that gets a short page completes the chain, so the
                            // callback runs once per restore.
                            callback.onRestoreTransactionComplete();
                        }


                    } else {
                        // A null list also ends the chain and still runs the callback.
                        callback.onRestoreTransactionComplete();
                    }
                }
            });


            return null;
        }
    }

    /**
     * Writes mPricing as a JSON object to pricing.json in the cache directory; any failure is only
     * printed and leaves the file unchanged or missing.
     */
    private void savePricing() {
        String cacheDir = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
        ObjectMapper mapper = new ObjectMapper();


        try {
            mapper.writeValue(new File(cacheDir), mPricing);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads pricing.json back into mPricing; if the file is missing or cannot be parsed, mPricing
     * keeps its previous value, which is null on the first startup.
     */
    private void loadPricing() {
        String cacheDir = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
        ObjectMapper mapper = new ObjectMapper();


        try {
            mPricing = mapper.readValue(new File(cacheDir), new TypeReference<Map<String, String>>() {
            });
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
