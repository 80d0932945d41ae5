/*
 * Groups the product-release records that share a purchasable product SKU and a group SKU, and
 * splits their issue ids into purchase and not-purchase lists. The result is exposed as a
 * non-consumable purchasable item whose receipt type is ISSUE. An instance is either built from
 * lists computed elsewhere or derived from the raw release records. In the derived case the first
 * record fixes the SKU and group SKU, and every record must match both.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.release;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.List;

public class IssueRelease implements IPurchasableItem {

    String groupSku;

    String sku;

    List<Long> purchaseIssueId;

    List<Long> notPurchaseIssueId;


    public static void processPurchase(ICatalogItem issue) {
        final List<IssueRelease> list = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(
                issue.getSku());
    }

    /**
     * Stores the caller's lists by reference, so later changes to those lists show through the
     * getters; nothing is checked here.
     */
    public IssueRelease(String groupSku, String sku,List<Long> purchaseIssueId,List<Long> notPurchaseIssueId) {
        this.groupSku = groupSku;
        this.sku = sku;
        this.purchaseIssueId = purchaseIssueId;
        this.notPurchaseIssueId = notPurchaseIssueId;
    }

    /**
     * Example: records (sku "a", issue 5, purchase) and (sku "a", issue 7, not purchase) give
     * purchaseIssueId [5] and notPurchaseIssueId [7]. A record with another SKU or group SKU
     * throws IllegalStateException, and so does a null or empty list.
     */
    public IssueRelease(List<IPurchaseableProductRelease> purchaseableProductReleases) {
        // calculate list of purchase and not purchase

        if(purchaseableProductReleases==null || purchaseableProductReleases.size()==0)
            throw new IllegalStateException("Empty or null list");

        purchaseIssueId = new ArrayList<Long>();
        notPurchaseIssueId = new ArrayList<Long>();

        // The first record sets the reference values that the loop checks every record against,
        // the first one included.
        sku = purchaseableProductReleases.get(0).getPurchaseableProductSku();
        groupSku = purchaseableProductReleases.get(0).getGroupSku();

        for(IPurchaseableProductRelease productRelease : purchaseableProductReleases)
        {
            if(!productRelease.getPurchaseableProductSku().equals(sku))
                throw new IllegalStateException("all product skus must be "+sku);

            if(!productRelease.getGroupSku().equals(groupSku))
                throw new IllegalStateException("all groupSkus must be "+groupSku);

            // Ids are appended in input order, and a repeated issue id is kept as many times as it
            // appears.
            if(productRelease.isPurchase())
                purchaseIssueId.add(productRelease.getIssueId());
            else
                notPurchaseIssueId.add(productRelease.getIssueId());
        }

    }

    @Override
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public List<Long> getPurchaseIssueId() {
        return purchaseIssueId;
    }

    public void setPurchaseIssueId(List<Long> purchaseIssueId) {
        this.purchaseIssueId = purchaseIssueId;
    }

    public List<Long> getNotPurchaseIssueId() {
        return notPurchaseIssueId;
    }

    public void setNotPurchaseIssueId(List<Long> notPurchaseIssueId) {
        this.notPurchaseIssueId = notPurchaseIssueId;
    }


    public String getGroupSku() {
        return groupSku;
    }

    @Override
    public String toString() {
        return "grp_sku: "+groupSku+" - sku: "+sku+" - purchase: "+purchaseIssueId+" - notPurchase: "+notPurchaseIssueId;
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.ISSUE;
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        // Issue releases report NOT_CONSUMABLE, the same type CatalogItemWrapper reports for a
        // single issue.
        return PurchasableItemType.NOT_CONSUMABLE;
    }
}
