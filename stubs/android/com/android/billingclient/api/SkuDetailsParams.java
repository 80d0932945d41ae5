/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which no registry
 * reachable here serves.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Lacks the library's getSkusList and getSkuType getters.
 */
public class SkuDetailsParams {
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
