package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One authorization of the purchases server (the value of the authId → authorization map): the
 * SKUs it unlocks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiptResponse {

    boolean restored;
    String expirationDate;
    List<String> skus;

    public ReceiptResponse() {
    }

    public ReceiptResponse(boolean restored, String expirationDate, List<String> skus) {
        this.restored = restored;
        this.expirationDate = expirationDate;
        this.skus = skus;
    }

    public boolean isRestored() {
        return restored;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public List<String> getSkus() {
        return skus;
    }
}
