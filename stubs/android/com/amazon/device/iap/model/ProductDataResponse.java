/*
 * Stand-in for the Amazon In-App Purchasing SDK v2 (com.amazon.device.iap.model), which no
 * registry serves.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProducts;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products) {
        mStatus = status;
        mProducts = products;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Map<String, Product> getProductData() {
        return mProducts;
    }
}
