/*
 * Stand-in for the Amazon In-App Purchasing SDK v2 (com.amazon.device.iap.PurchasingService),
 * which no registry serves. There is no Amazon store on this host: the stand-in is the store's
 * side and answers unpaid. It knows no product, owns no receipt for the user, and a purchase
 * does not succeed. As the SDK does, every answer goes to the registered listener later, on the
 * main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    /** No sandbox: the stand-in is the live store of this host. */
    public static final boolean IS_SANDBOX_MODE = false;

    private static final String PREFS = "amazon.iap.standin";
    private static final String KEY_USER_ID = "userId";

    private static Context sContext;
    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sContext = context.getApplicationContext();
        sListener = listener;
    }

    public static void getUserData() {
        final UserData user = new UserData(userId());
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        // the store has no product for any of these skus
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                        new HashMap<String, com.amazon.device.iap.model.Product>()));
            }
        });
    }

    public static void purchase(String sku) {
        // an unknown sku cannot be bought: nothing is charged, no receipt is made
        final UserData user = new UserData(userId());
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, user, null));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final UserData user = new UserData(userId());
        // no purchase ever succeeds here, so the user owns no receipt
        final List<Receipt> receipts = new ArrayList<>();
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        user, receipts, false));
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // the store made no receipt, so there is none to mark fulfilled
    }

    /** The store's account of this device user, made once and kept. */
    private static String userId() {
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, id).apply();
        }
        return id;
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
