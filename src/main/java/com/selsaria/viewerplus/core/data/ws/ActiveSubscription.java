package com.selsaria.viewerplus.core.data.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One active subscription of the user, as listed by the purchases server
 * (getActiveSubscriptions). The end date is in milliseconds, 0 when unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveSubscription {

    String sku;
    String store;
    String magazineId;
    String name;
    String description;
    long endDate;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getMagazineId() {
        return magazineId;
    }

    public void setMagazineId(String magazineId) {
        this.magazineId = magazineId;
    }

    /**
     * The name, or the given fallback when the server sent none.
     */
    public String getName(String fallback) {
        return name != null ? name : fallback;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return sku + "@" + store;
    }
}
