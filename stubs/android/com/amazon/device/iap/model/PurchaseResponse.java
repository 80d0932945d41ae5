/*
 * Stand-in for the Amazon In-App Purchasing SDK v2 (com.amazon.device.iap.model), which no
 * registry serves.
 */
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's, lacks getRequestId and the NOT_SUPPORTED status.
 */
public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED
    }

    private final RequestStatus mStatus;
    private final UserData mUserData;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestStatus status, UserData userData, Receipt receipt) {
        mStatus = status;
        mUserData = userData;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
