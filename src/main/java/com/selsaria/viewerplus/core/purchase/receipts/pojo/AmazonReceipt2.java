/*
 * Jackson model of an Amazon receipt; the field names are the JSON keys, and unknown keys are
 * skipped on reading. With Jackson's defaults, productType is written by enum name and the dates
 * as epoch milliseconds.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.amazon.device.iap.model.ProductType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.purchase.store.play.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * An Amazon receipt as sent to the purchases server. Amazon receipts travel Base64-encoded:
 * toJson gives the Base64 of the JSON, fromJson reads the decoded JSON (see VPReceiptManager).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmazonReceipt2 {

    ProductType productType;
    String productId;
    Date purchaseDate;
    Date cancelDate;
    String receiptId;
    String userId;

    /**
     * The no-argument constructor is the one readValue builds through.
     */
    public AmazonReceipt2() {
    }

    public AmazonReceipt2(ProductType productType, String productId, Date purchaseDate, Date cancelDate, String receiptId, String userId) {
        this.productType = productType;
        this.productId = productId;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
        this.receiptId = receiptId;
        this.userId = userId;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getProductId() {
        return productId;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getUserId() {
        return userId;
    }

    public String toJson() {
        try {
            // Encodes the UTF-8 bytes of the JSON text; returns null if serialization fails.
            return Base64.encode(new ObjectMapper().writeValueAsString(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when the text is not a receipt.
     */
    public static AmazonReceipt2 fromJson(String json) {
        try {
            // Expects the plain JSON, so text from toJson has to be Base64-decoded first;
            // otherwise parsing fails and this returns null.
            return new ObjectMapper().readValue(json, AmazonReceipt2.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
