/*
 * Stand-in for the Amazon In-App Purchasing SDK v2 (com.amazon.device.iap.model), which no
 * registry serves: a product the store sells.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public Product(String sku, ProductType productType, String price, String title, String description) {
        mSku = sku;
        mProductType = productType;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
