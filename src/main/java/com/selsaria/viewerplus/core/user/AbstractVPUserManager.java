/*
 * Keeps the user account logic that every user server shares. Subclasses send the requests and
 * report each outcome through a protected notify method, which calls the listeners of that event
 * kind. Login, sign-in, account edit and password edit each keep their own listener list. Logout,
 * coupon and external subscription outcomes reach no listener here. Alongside this, the manager
 * holds the issue codes the user owns, and it names an active subscription from the loaded
 * catalog.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user account: the requests to the user server are left to the subclass, which reports
 * their results through the notify methods to the registered listeners.
 */
public abstract class AbstractVPUserManager {

    /**
     * Each event kind has its own list, and duplicates are kept. A listener added twice is called
     * twice per event, and each remove call takes away only one of its entries.
     */
    private List<OnLoginEventListener> mOnLoginEventListeners = new ArrayList<OnLoginEventListener>();
    private List<OnSignInEventListener> mOnSignInEventListeners = new ArrayList<OnSignInEventListener>();
    private List<OnEditUserAccountEventListener> mOnEditUserAccountEventListeners = new ArrayList<OnEditUserAccountEventListener>();
    private List<OnEditUserPasswordEventListener> mOnEditUserPasswordEventListeners = new ArrayList<OnEditUserPasswordEventListener>();

    /**
     * Issue codes the user server says the user owns.
     */
    private List<String> mCustomerPurchasedItems = new ArrayList<String>();

    /**
     * The context is taken but not stored; this class keeps nothing from it.
     */
    public AbstractVPUserManager(Context context) {
    }

    /**
     * The request methods return nothing, so their results reach callers only through the notify
     * methods below.
     */
    public abstract void login(List<NameValuePair> params);

    public abstract void logout();

    public abstract void signIn(List<NameValuePair> params);

    public abstract void editUserPassword(List<NameValuePair> params);

    public abstract void editUserAccount(List<NameValuePair> params);

    public abstract void sendCoupon(List<NameValuePair> params);

    /**
     * Unlike the other requests, this one takes a plain string map instead of form pairs.
     */
    public abstract void sendExternalSubscription(HashMap<String, String> parameters);

    public abstract VPUser getUser();

    public abstract String getUserSessionToken();

    public abstract boolean isUserLoggedIn();

    /**
     * Query parameter carrying the user id in requests for the user's contents.
     */
    public String getParamUserIdKey() {
        return "user_id";
    }

    /**
     * Header carrying the session token in requests for the user's contents.
     */
    public String getParamSessionTokenKey() {
        return "session_token";
    }

    /**
     * A restricted user sees the test contents of the web service.
     */
    public boolean isRestrictedUser() {
        // False in this class, so only a subclass that overrides this can make a user restricted.
        return false;
    }

    /**
     * The name of the catalog magazine the subscription belongs to, else the subscription's own
     * name.
     */
    public String getSubscriptionName(ActiveSubscription activeSubscription) {
        // Looks for a catalog subscription with the same SKU as the active one. The first match
        // whose magazine exists gives the name. A match whose magazine is missing lets the search
        // go on to the next subscription.
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        if (catalog != null) {
            for (ISubscription s : catalog.getSubscriptions(appId)) {
                if (s.getSku().equals(activeSubscription.getSku())) {
                    IMagazine magazine = catalog.getMagazine(appId, s.getMagazine());
                    if (magazine != null) {
                        return magazine.getName();
                    }
                }
            }
        }
        // This is the fallback when no catalog is loaded or no match has a magazine: the
        // subscription names itself by its own SKU.
        return activeSubscription.getName(activeSubscription.getSku());
    }

    public List<String> getCustomerPurchasedItems() {
        // Returns the held list itself, not a copy, so a caller's changes to it change what the
        // manager holds.
        return mCustomerPurchasedItems;
    }

    public void setCustomerPurchasedItems(List<String> customerPurchasedItems) {
        // Null becomes an empty list, so this getter never returns null. A non-null list is stored
        // as given and is not copied.
        mCustomerPurchasedItems = customerPurchasedItems != null ? customerPurchasedItems : new ArrayList<String>();
    }

    public void addOnLoginEventListener(OnLoginEventListener listener) {
        mOnLoginEventListeners.add(listener);
    }

    public void removeOnLoginEventListener(OnLoginEventListener listener) {
        mOnLoginEventListeners.remove(listener);
    }

    public void addOnSignInEventListener(OnSignInEventListener listener) {
        mOnSignInEventListeners.add(listener);
    }

    public void removeOnSignInEventListener(OnSignInEventListener listener) {
        mOnSignInEventListeners.remove(listener);
    }

    public void addOnEditUserAccountEventListener(OnEditUserAccountEventListener listener) {
        mOnEditUserAccountEventListeners.add(listener);
    }

    public void removeOnEditUserAccountEventListener(OnEditUserAccountEventListener listener) {
        mOnEditUserAccountEventListeners.remove(listener);
    }

    public void addOnEditUserPasswordEventListener(OnEditUserPasswordEventListener listener) {
        mOnEditUserPasswordEventListeners.add(listener);
    }

    public void removeOnEditUserPasswordEventListener(OnEditUserPasswordEventListener listener) {
        mOnEditUserPasswordEventListeners.remove(listener);
    }

    // Listeners are notified on a copy of the list, so one may remove itself from its callback.

    protected void notifyLoginSuccess() {
        // Because of the copy, a listener added during a callback is called only from the next
        // notification on.
        for (OnLoginEventListener l : new ArrayList<OnLoginEventListener>(mOnLoginEventListeners)) {
            l.onLoginSuccess();
        }
    }

    /**
     * The failure passes the reason text together with the server status result, so a listener can
     * branch on the status.
     */
    protected void notifyLoginFail(String reason, VPUserManager.WebServiceStatusCodeResponse result) {
        for (OnLoginEventListener l : new ArrayList<OnLoginEventListener>(mOnLoginEventListeners)) {
            l.onLoginFail(reason, result);
        }
    }

    /**
     * No listener is told of a logout; the screens read isUserLoggedIn again.
     */
    protected void notifyLogoutSuccess() {
    }

    protected void notifySignInSuccess(String message) {
        for (OnSignInEventListener l : new ArrayList<OnSignInEventListener>(mOnSignInEventListeners)) {
            l.onSignInSuccess(message);
        }
    }

    protected void notifySignInFail(String reason) {
        for (OnSignInEventListener l : new ArrayList<OnSignInEventListener>(mOnSignInEventListeners)) {
            l.onSignInFail(reason);
        }
    }

    protected void notifyEditUserPasswordSuccess() {
        for (OnEditUserPasswordEventListener l : new ArrayList<OnEditUserPasswordEventListener>(mOnEditUserPasswordEventListeners)) {
            l.onEditPasswordSuccess();
        }
    }

    protected void notifyEditUserPasswordFail(String reason) {
        for (OnEditUserPasswordEventListener l : new ArrayList<OnEditUserPasswordEventListener>(mOnEditUserPasswordEventListeners)) {
            l.onEditPasswordFail(reason);
        }
    }

    protected void notifyEditUserAccountSuccess() {
        for (OnEditUserAccountEventListener l : new ArrayList<OnEditUserAccountEventListener>(mOnEditUserAccountEventListeners)) {
            l.onEditAccountSuccess();
        }
    }

    protected void notifyEditUserAccountFail(String reason) {
        for (OnEditUserAccountEventListener l : new ArrayList<OnEditUserAccountEventListener>(mOnEditUserAccountEventListeners)) {
            l.onEditAccountFail(reason);
        }
    }

    /**
     * No listener type exists for coupons; the caller reads the result from the catalog refresh.
     */
    protected void notifySendCouponSuccess() {
    }

    /**
     * Empty in this class, so calling it has no effect unless a subclass overrides it.
     */
    protected void notifySendCouponFail(String reason) {
    }

    /**
     * Empty in this class, like the coupon notifications.
     */
    protected void notifySendExternalSubscriptionSuccess() {
    }

    protected void notifySendExternalSubscriptionFail(String reason) {
    }
}
