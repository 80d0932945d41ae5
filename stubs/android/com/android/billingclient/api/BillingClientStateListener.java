/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which no registry
 * reachable here serves.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
