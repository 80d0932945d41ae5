/*
 * Keeps pending receipts in one private SharedPreferences file, keyed by SKU, and exposes store,
 * read and remove operations on it. Subclasses supply the server calls and handle the replies
 * through the on…ServerResponse hooks. The async wrappers run the blocking sendReceipts and
 * restoreTransactions on a thread pool. They return nothing, so results come back only through
 * those hooks and the cached fields.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;

import org.apache.http.HttpResponse;

import java.util.List;

/**
 * Receipts of store purchases on their way to the purchases server. A receipt is kept in the
 * preferences under its SKU until the server has accepted it, so a failed send can be retried.
 * The server calls themselves are left to the subclass.
 */
public abstract class BaseReceiptManager {

    /**
     * Name of the preferences file. Every key in it is a SKU, which is why
     * haveStoredSendReceiptData can simply count the entries.
     */
    private static final String PREFS_PENDING_RECEIPTS = "pending_receipts";

    protected Context mContext;
    protected List<ActiveSubscription> mActiveSubs;
    protected ExternalCatalog mExternalCatalog;

    public BaseReceiptManager(Context context) {
        mContext = context;
    }

    /**
     * store is the web-service store string, for example the one PlaystorePurchaseManager passes.
     */
    public abstract void tryToSendPendingSendReceipts(String store);

    public abstract void sendReceipts(String purchasedSku, String store, List<SendReceipt> receipts);

    public abstract void restoreTransactions(String store, List<SendReceipt> receipts);

    public abstract void getAuthorizations(String store);

    public abstract void getActiveSubscriptions(String store);

    public abstract void getExternalCatalog(String store);

    /**
     * purchasedSku is the key under which storeSendReceiptData kept the receipt;
     * PlaystorePurchaseManager stores and sends with the same SKU.
     */
    protected abstract void onSendReceiptServerResponse(String purchasedSku, HttpResponse response, String rawResponse);

    protected abstract void onRestoreTransactionServerResponse(HttpResponse response, String rawResponse);

    protected abstract void onGetAuthorizationServerResponse(HttpResponse response, String rawResponse);

    protected abstract void onGetActiveSubscriptionsServerResponse(HttpResponse response, String rawResponse);

    protected abstract void onGetExternalCatalogServerResponse(HttpResponse response, String rawResponse);

    /**
     * The active subscriptions read by the last getActiveSubscriptions, null before it.
     */
    public List<ActiveSubscription> getCachedActiveSubs() {
        return mActiveSubs;
    }

    /**
     * Holds only pending receipts, SKU → SendReceipt JSON.
     */
    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_PENDING_RECEIPTS, Context.MODE_PRIVATE);
    }

    public boolean haveStoredSendReceiptData() {
        // True while any key remains, even one whose JSON no longer parses.
        return getPreferences().getAll().size() > 0;
    }

    public void storeSendReceiptData(String sku, SendReceipt receipt) {
        // commit() writes synchronously, so the receipt is saved before the caller goes on to send
        // it. Storing a second receipt under the same SKU replaces the first.
        getPreferences().edit().putString(sku, receipt.toJson()).commit();
    }

    public SendReceipt getSendReceiptData(String sku) {
        // Null when nothing is stored under the SKU or when the stored JSON cannot be read back,
        // since fromJson returns null.
        String json = getPreferences().getString(sku, null);
        return json != null ? SendReceipt.fromJson(json) : null;
    }

    public void removeSendReceiptData(String sku) {
        // Synchronous as well, so a following haveStoredSendReceiptData already sees the removal.
        getPreferences().edit().remove(sku).commit();
    }

    /**
     * sendReceipts off the main thread.
     */
    public void executeSendReceiptsAsync(final String purchasedSku, final String store, final List<SendReceipt> receipts) {
        // THREAD_POOL_EXECUTOR lets the send run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendReceipts(purchasedSku, store, receipts);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * restoreTransactions off the main thread.
     */
    public void executeRestoreTransactionsAsync(final String store, final List<SendReceipt> receipts) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                restoreTransactions(store, receipts);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
