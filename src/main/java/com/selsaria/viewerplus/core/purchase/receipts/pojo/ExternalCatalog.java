/*
 * Jackson model holding only a skus list; unknown keys are dropped, and skus stays null when the
 * key is absent.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Items the user owns outside the stores (getExternalCatalog).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalCatalog {

    List<String> skus;

    public List<String> getSkus() {
        return skus;
    }

    public void setSkus(List<String> skus) {
        this.skus = skus;
    }
}
