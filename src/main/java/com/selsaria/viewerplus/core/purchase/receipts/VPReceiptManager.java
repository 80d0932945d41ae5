/*
 * Sends store purchase receipts to a purchases web service and fetches authorizations, active
 * subscriptions and an external catalog from it, using blocking Apache HttpClient calls. Every
 * request starts from the webservice's default params for the catalog platform, then adds the
 * store, the app id and, when logged in with a non-empty id, the user id; a logged-in user's
 * session token goes in a header. Each fetch hands its raw body, or null on failure, to the
 * matching on...ServerResponse method, which parses it with Jackson. The parsed results are saved
 * to the catalog's purchase authorizations, announced through ItemPurchasedReceiver or
 * SinglePurchaseFailedReceiver broadcasts, or stored in the inherited mActiveSubs and
 * mExternalCatalog fields. Active subscriptions and the external catalog cache their last good
 * body in the app cache dir and reuse it when the request yields nothing.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.AmazonReceipt2;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.purchase.store.play.util.Base64;
import com.selsaria.viewerplus.core.purchase.store.play.util.Base64DecoderException;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each public request method runs its network call on the caller's thread, so callers must stay
 * off the Android main thread.
 */
public class VPReceiptManager extends BaseReceiptManager {
    /**
     * Tag for the android.util.Log calls in forceInfoLog and forceDebugLog; the rest of the class
     * logs through XRLog.
     */
    private static final String TAG = VPReceiptManager.class.getSimpleName();
    private VPConfiguration mConfiguration;

    public VPReceiptManager(Context context) {
        super(context);

        // Read once at construction, so VPApplication must already hold its configuration; it
        // supplies the catalog platform, app id, store and purchases base URL for every request.
        mConfiguration = VPApplication.getInstance().getVPConfiguration();
    }

    /**
     * Info-level logging straight to android.util.Log; every request URL, POST body and response
     * body is printed through here.
     */
    protected void forceInfoLog(String log) {
        Log.i(TAG, log);
    }

    protected void forceDebugLog(String log) {
        Log.d(TAG, log);
    }

    @Override
    public void tryToSendPendingSendReceipts(String store) {
        SharedPreferences prefs = getPreferences();

        for (String sku : prefs.getAll().keySet()) {
            SendReceipt receipt = SendReceipt.fromJson(prefs.getString(sku, null));

            List<SendReceipt> receipts = new ArrayList<>();
            receipts.add(receipt);
            executeSendReceiptsAsync(sku, store, receipts);
        }
    }


    @Override
    public void sendReceipts(String purchasedSku, String store, List<SendReceipt> receipts) {
        XRLog.d("sendReceipts");

        Map<String,
                String> params = VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());

        // Only the exact store name "amazon" adds store_version=2; store must be non-null because
        // equals is called on it.
        if (store.equals("amazon")) {
            params.put("store_version", "2");
        }


        // The same request as restoreTransactions except for this flag, which is "true" there.
        params.put("restore", "false");

        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();

        // The user id is added only when the user is logged in and the id is non-null and
        // non-empty; otherwise the request carries no user id param.
        if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        // The route helper receives the finished params map, so every param must be put before
        // this line.
        String url = mConfiguration.getPurchasesURL() + VPApplication.getInstance().getWebservice().getSendReceiptsRoute(params);
        HttpResponse r = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson writes the whole list as one JSON array, e.g. two receipts become
            // "[{...},{...}]".
            String jsonData = mapper.writeValueAsString(receipts);

            forceInfoLog("POST " + url + "\n" + jsonData);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpClientParams = client.getParams();
            // 20 s to connect and 60 s of socket inactivity; a timeout surfaces as an IOException
            // and follows the failed-send path.
            HttpConnectionParams.setConnectionTimeout(httpClientParams, 20000);
            HttpConnectionParams.setSoTimeout(httpClientParams, 60000);
            HttpPost post = new HttpPost(url);

            // The header name comes from the user manager; no header is set for anonymous users.
            if (userManager.isUserLoggedIn()) {
                post.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }

            post.setEntity(new StringEntity(jsonData, "UTF-8"));

            // The hook runs after headers and body are set, so an override sees the complete
            // request and can still change it.
            onInjectSendReceiptsHttpRequest(post);
            r = client.execute(post);

        } catch (IOException e1) {
            e1.printStackTrace();
        }


        try {
            // Any status code passes its body through; the handler decides success only from what
            // parses. If reading the body throws, the handler is not called and only the stack
            // trace is printed.
            onSendReceiptServerResponse(purchasedSku, r, r != null ? VPUtilities.inputStreamToString(r.getEntity().getContent()) : null);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    protected void onInjectSendReceiptsHttpRequest(HttpPost post) {

    }

    @Override
    public void restoreTransactions(String store, List<SendReceipt> receipts) {
        XRLog.d("restoreTransactions");

        Map<String, String> params = VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());

        if (store.equals("amazon")) {
            params.put("store_version", "2");
        }

        params.put("restore", "true");


        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();

        if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        String url = mConfiguration.getPurchasesURL() + VPApplication.getInstance().getWebservice().getSendReceiptsRoute(params);
        HttpResponse r = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(receipts);

            forceInfoLog("POST " + url + "\n" + jsonData);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, 20000);
            HttpConnectionParams.setSoTimeout(httpClientParams, 60000);
            HttpPost post = new HttpPost(url);

            if (userManager.isUserLoggedIn()) {
                post.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }

            post.setEntity(new StringEntity(jsonData, "UTF-8"));
            r = client.execute(post);

        } catch (IOException e1) {
            e1.printStackTrace();
        }


        try {
            // With r null the handler receives a null body and saves an empty authorization map.
            onRestoreTransactionServerResponse(r, r != null ? VPUtilities.inputStreamToString(r.getEntity().getContent()) : null);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    protected void onInjectRestoreTransactionsHttpRequest(HttpPost post) {

    }

    @Override
    public void getAuthorizations(String store) {
        Map<String, String> params = VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());


        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
        if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
            XRLog.d("UserId: %s", userManager.getUser().getId());
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        List<String> allAuthorizationsIds = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
        StringBuilder builder = new StringBuilder();
        // Joins the ids without a trailing comma: ["a","b","c"] becomes "a,b,c", one id gives "a",
        // and an empty list gives "".
        String[] arr = allAuthorizationsIds.toArray(new String[allAuthorizationsIds.size()]);
        for (int i = 0; i < arr.length; i++) {
            builder.append(arr[i]);

            if (i < arr.length - 1) {
                builder.append(",");
            }
        }

        params.put("receipts", builder.toString());

        String url = mConfiguration.getPurchasesURL() + VPApplication.getInstance().getWebservice().getGetAuthorizationsRoute(params);

        forceInfoLog("GET: " + url);

        HttpResponse r = null;
        try {

            HttpClient client = new DefaultHttpClient();
            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, 20000);
            HttpConnectionParams.setSoTimeout(httpClientParams, 60000);
            HttpGet get = new HttpGet(url);
            if (userManager.isUserLoggedIn()) {
                XRLog.d("getAuthorizations, user is logged, set header session_token");
                get.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }
            // Called after the session header is set, so an override sees the final request.
            onInjectGetAuthorizationHttpRequest(get);
            r = client.execute(get);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // A failed request reaches the handler as (null, null), which leads to an empty map
            // being saved.
            onGetAuthorizationServerResponse(r, r != null ? VPUtilities.inputStreamToString(r.getEntity().getContent()) : null);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    protected void onInjectGetAuthorizationHttpRequest(HttpGet get) {

    }

    @Override
    public void getActiveSubscriptions(String store) {

        XRLog.d("getActiveSubscriptions");

        Map<String, String> params = VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());

        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();

        if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        List<String> allAuthorizationsIds = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
        StringBuilder builder = new StringBuilder();
        String[] arr = allAuthorizationsIds.toArray(new String[allAuthorizationsIds.size()]);
        for (int i = 0; i < arr.length; i++) {
            builder.append(arr[i]);

            if (i < arr.length - 1) {
                builder.append(",");
            }
        }

        params.put("receipts", builder.toString());

        String url = mConfiguration.getPurchasesURL() + VPApplication.getInstance().getWebservice().getActiveSubscriptions(params);

        forceInfoLog("GET " + url);

        HttpResponse r = null;
        HttpClient client = new DefaultHttpClient();
        String activeSubscriptionFileCacheName = "activeSubscriptions";
        File cacheDir = mContext.getCacheDir();
        // The file lives in the app cache dir, which Android may clear; the fallback read then
        // fails and the handler gets null.
        File activeSubscriptionFileCache = new File(cacheDir, activeSubscriptionFileCacheName);
        String rawResponse = null;
        try {
            client = new DefaultHttpClient();
            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, 20000);
            HttpConnectionParams.setSoTimeout(httpClientParams, 60000);
            HttpGet get = new HttpGet(url);
            if (userManager.isUserLoggedIn()) {
                get.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }
            // Called after the session header is set, just before execute.
            onInjectGetActiveSubscriptionsHttpRequest(get);
            r = client.execute(get);

            // The body is read before the connection manager is shut down in the finally block.
            rawResponse = VPUtilities.inputStreamToString(r.getEntity().getContent());
        } catch (MalformedURLException e2) {
            e2.printStackTrace();

        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        try {
            // Fall back to the cached response when the request gave nothing
            if (rawResponse == null) {
                // A missing cache file throws FileNotFoundException, an IOException caught below,
                // so rawResponse stays null.
                rawResponse = VPUtilities.inputStreamToString(new FileInputStream(activeSubscriptionFileCache));
            } else {
                // Written only after a successful read, so a failed request never overwrites the
                // last good cached body.
                VPUtilities.writeStringToFile(rawResponse, activeSubscriptionFileCache, true);
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }


        // Called even when both the request and the cache gave nothing; the handler then stores an
        // empty list.
        onGetActiveSubscriptionsServerResponse(r, rawResponse);
    }

    protected void onInjectGetActiveSubscriptionsHttpRequest(HttpGet get) {

    }

    @Override
    public void getExternalCatalog(String store) {
        XRLog.i("getExternalCatalog(%s)", store);

        Map<String, String> params = VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());

        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();

        if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        String url = mConfiguration.getPurchasesURL() + VPApplication.getInstance().getWebservice().getExternalCatalogRoute(params);

        forceInfoLog("GET " + url);

        HttpResponse r = null;
        HttpClient client = new DefaultHttpClient();
        String rawResponse = null;
        String externalCatalogCacheFileName = "externalCatalog";
        File cacheDir = mContext.getCacheDir();
        File externalCatalogFileCache = new File(cacheDir, externalCatalogCacheFileName);
        try {
            client = new DefaultHttpClient();
            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, 20000);
            HttpConnectionParams.setSoTimeout(httpClientParams, 60000);
            HttpGet get = new HttpGet(url);
            if (userManager.isUserLoggedIn()) {
                get.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }
            // Called after the session header is set, just before execute.
            onInjectGetExternalCatalogHttpRequest(get);
            r = client.execute(get);

            if (r != null) {
                rawResponse = VPUtilities.inputStreamToString(r.getEntity().getContent());
            }
        } catch (MalformedURLException e2) {
            XRLog.e("MalformedURLException: " + e2.getMessage());
        } catch (IOException e2) {
            XRLog.e("IOException: " + e2.getMessage());
        } catch (IllegalStateException e1) {
            XRLog.e("IllegalStateException: " + e1.getMessage());
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // Fall back to the cached catalog when the request gave nothing
        if (rawResponse == null) {
            XRLog.i("Reading externalCatalogCache : " + externalCatalogFileCache);
            try {
                // A missing cache file is only printed and leaves rawResponse null, which the
                // handler turns into a null catalog.
                rawResponse = VPUtilities.inputStreamToString(new FileInputStream(externalCatalogFileCache));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            XRLog.i("writing externalCatalog to cache file: %s ", externalCatalogFileCache);
            // A successful body always replaces the cached catalog before it is parsed, even if it
            // later fails to parse.
            VPUtilities.writeStringToFile(rawResponse, externalCatalogFileCache, true);
        }

        onGetExternalCatalogServerResponse(r, rawResponse);
    }


    protected void onInjectGetExternalCatalogHttpRequest(HttpGet get) {

    }


    @Override
    protected void onSendReceiptServerResponse(String purchasedSku, HttpResponse response, String rawResponse) {


        forceInfoLog("onSendReceiptServerResponse: " + rawResponse);

        Map<String, ReceiptResponse> mappedResponse = new HashMap<>();

        if (rawResponse != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Parse errors leave mappedResponse as the empty map made above, so they lead to
                // the failure branch.
                mappedResponse = mapper.readValue(rawResponse, new TypeReference<Map<String, ReceiptResponse>>() {
                });
            } catch (JsonParseException e) {
                XRLog.e("JsonParseException: " + e.getMessage());
            } catch (JsonMappingException e) {
                XRLog.e("JsonMappingException: " + e.getMessage());
            } catch (IOException e) {
                XRLog.e("IOException: " + e.getMessage());
            }
        }

        // Jackson returns null for the literal body "null", hence the null check; "{}" gives size
        // 0 and also fails.
        if (mappedResponse == null || mappedResponse.keySet().size() <= 0) {
            XRLog.e("Failed sendReceipts");
            // On failure removeSendReceiptData is not called, so the stored receipt for this SKU
            // remains.
            SinglePurchaseFailedReceiver.sendBroadcast(purchasedSku);
        } else {
            // Saved before the broadcasts below, so any receiver that reads the catalog already
            // sees the new authorizations.
            VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

            Set<String> authIds = mappedResponse.keySet();

            for (String authId : authIds) {
                ReceiptResponse receiptResponse = mappedResponse.get(authId);

                // Every SKU listed under every authorization is broadcast; a SKU listed under two
                // authorizations is broadcast twice.
                for (String authorizedSku : receiptResponse.getSkus()) {
                    ItemPurchasedReceiver.sendBroadcast(authorizedSku);
                }
            }

            // Looks up the stored receipt for the purchased SKU; a null result skips Amazon
            // fulfillment and the subscription broadcast but still reaches the removal below.
            SendReceipt receipt = getSendReceiptData(purchasedSku);
            if (receipt != null) {
                // On the Amazon store the receipt string is Base64-encoded JSON; it is decoded and
                // parsed to get the receipt id, which is reported to Amazon IAP as FULFILLED.
                if (VPApplication.getInstance().getVPConfiguration().getStore().equals(VPConfiguration.Store.AMAZON)) {
                    XRLog.i("AmazonReceipt: " + receipt.getReceipt());

                    try {
                        String decoded = new String(Base64.decode(receipt.getReceipt()));
                        AmazonReceipt2 amazonReceipt = AmazonReceipt2.fromJson(decoded);

                        PurchasingService.notifyFulfillment(amazonReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    } catch (Base64DecoderException e) {
                        e.printStackTrace();
                    }
                }

                // Subscription receipts also broadcast the purchased SKU itself, in addition to
                // the SKUs the server returned.
                if (receipt.getType() == Values.ReceiptType.SUBSCRIPTION.getValue()) {
                    ItemPurchasedReceiver.sendBroadcast(purchasedSku);
                }
            }

            // Reached only on success, so each SKU's stored receipt is dropped once the server has
            // accepted it.
            removeSendReceiptData(purchasedSku);
        }
    }

    @Override
    protected void onRestoreTransactionServerResponse(HttpResponse response, String rawResponse) {

        forceInfoLog("onRestoreTransactionServerResponse: " + rawResponse);

        Map<String, ReceiptResponse> mappedResponse = new HashMap<>();

        if (rawResponse != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mappedResponse = mapper.readValue(rawResponse, new TypeReference<Map<String, ReceiptResponse>>() {
                });
            } catch (JsonParseException e) {
                XRLog.e("JsonParseException: " + e.getMessage());
            } catch (JsonMappingException e) {
                XRLog.e("JsonMappingException: " + e.getMessage());
            } catch (IOException e) {
                XRLog.e("IOException: " + e.getMessage());
            }
        }

        if (mappedResponse != null) {
            VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

            Set<String> authIds = mappedResponse.keySet();

            for (String authId : authIds) {
                ReceiptResponse receiptResponse = mappedResponse.get(authId);

                // Broadcasts each SKU under each restored authorization, so every restored item is
                // announced as purchased.
                for (String purchasedSku : receiptResponse.getSkus()) {
                    ItemPurchasedReceiver.sendBroadcast(purchasedSku);
                }
            }
        }

    }

    @Override
    protected void onGetAuthorizationServerResponse(HttpResponse response, String rawResponse) {
        if (response != null) {
            forceInfoLog("onGetAuthorizationServerResponse CODE: " + response.getStatusLine().getStatusCode());
        }

        forceInfoLog("onGetAuthorizationServerResponse: " + rawResponse);

        Map<String, ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

        if (rawResponse != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mappedResponse = mapper.readValue(rawResponse, new TypeReference<Map<String, ReceiptResponse>>() {
                });
            } catch (JsonParseException e) {
                XRLog.e("JsonParseException: " + e.getMessage());
            } catch (JsonMappingException e) {
                XRLog.e("JsonMappingException: " + e.getMessage());
            } catch (IOException e) {
                XRLog.e("IOException: " + e.getMessage());
            }
        }

        // An entry under the string key "null" is dropped before saving, e.g.
        // {"null":{...},"A1":{...}} saves only A1.
        if (mappedResponse.containsKey("null")) {
            mappedResponse.remove("null");
        }

        XRLog.d("mappedResponse: " + mappedResponse);

        // Called on every response, including failures, with the map as filtered above.
        VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);
    }

    @Override
    protected void onGetActiveSubscriptionsServerResponse(HttpResponse response, String rawResponse) {
        forceInfoLog("onGetActiveSubscriptionsServerResponse: " + rawResponse);

        List<ActiveSubscription> activeSubs = new ArrayList<ActiveSubscription>();

        if (rawResponse != null) {
            ObjectMapper mapper = new ObjectMapper();

            try {
                activeSubs = mapper.readValue(rawResponse, new TypeReference<List<ActiveSubscription>>() {
                });
            } catch (JsonParseException e) {
                XRLog.e("JsonParseException: " + e.getMessage());
            } catch (JsonMappingException e) {
                XRLog.e("JsonMappingException: " + e.getMessage());
            } catch (IOException e) {
                XRLog.e("IOException: " + e.getMessage());
            }
        }

        XRLog.d("Active subs: " + activeSubs);

        // Replaces the previous value on every call, so a failed fetch with no cache clears the
        // earlier subscriptions.
        mActiveSubs = activeSubs;
    }

    @Override
    protected void onGetExternalCatalogServerResponse(HttpResponse response, String rawResponse) {
        if (response != null) {
            forceInfoLog("onGetExternalCatalogServerResponse CODE: " + response.getStatusLine().getStatusCode());
        }

        forceInfoLog("onGetExternalCatalogServerResponse: " + rawResponse);

        ExternalCatalog externalCatalog = null;

        if (rawResponse != null) {
            ObjectMapper mapper = new ObjectMapper();

            try {
                externalCatalog = mapper.readValue(rawResponse, new TypeReference<ExternalCatalog>() {
                });
            } catch (JsonParseException e) {
                XRLog.e("JsonParseException: " + e.getMessage());
            } catch (JsonMappingException e) {
                XRLog.e("JsonMappingException: " + e.getMessage());
            } catch (IOException e) {
                XRLog.e("IOException: " + e.getMessage());
            }
        }

        // Set on every call, so a failed fetch with no cached copy leaves mExternalCatalog null.
        mExternalCatalog = externalCatalog;
    }
}
