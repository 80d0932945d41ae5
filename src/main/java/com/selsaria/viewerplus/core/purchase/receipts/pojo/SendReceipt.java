package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * A store receipt as posted to the purchases server (sendReceipts) and kept while pending.
 * type is a Values.ReceiptType code; signature is the store's signature of the receipt, if any;
 * sku is the store's own product id when it differs from the catalog SKU.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendReceipt {

    String receipt;
    int type;
    String signature;
    float price;
    String currency;
    String sku;

    public SendReceipt() {
    }

    public SendReceipt(String receipt, int type, String signature, float price, String currency, String sku) {
        this.receipt = receipt;
        this.type = type;
        this.signature = signature;
        this.price = price;
        this.currency = currency;
        this.sku = sku;
    }

    public String getReceipt() {
        return receipt;
    }

    public int getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Null when the text is not a receipt.
     */
    public static SendReceipt fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, SendReceipt.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
