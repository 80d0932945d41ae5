/*
 * Adapts one catalog row, held as a string-keyed map, to ICatalogItem by reading each field on
 * demand under its column key and casting it. Nothing is copied or validated at construction, so a
 * missing key or a value of the wrong type only surfaces when its getter runs. The cover URL
 * getters combine the application's configuration and web service with the row's id and issue
 * code. unwrap hands back the same map, so edits made through it change what later getters return.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CatalogItemWrapper implements ICatalogItem {

    private Map<String, Object> map;

    public CatalogItemWrapper(Map<String, Object> row) {
        this.map = row;
    }

    /**
     * Wraps every row in list order, one wrapper per row, with no filtering or de-duplication.
     */
    public static List<ICatalogItem> wrap(List<Map<String, Object>> items) {
        List<ICatalogItem> wrappedResult = new ArrayList<>();
        for(Map<String, Object> row : items){
            wrappedResult.add(new CatalogItemWrapper(row));
        }
        return wrappedResult;
    }

    @Override
    public Long getId() {
        return (Long) map.get("id");
    }

    @Override
    public String getIssueCode() {
        return (String) map.get("issue_code");
    }

    @Override
    public String getMagazineId() {
        return (String) map.get("magazine_id");
    }

    @Override
    public int getYear() {
        // The value must be stored as an Integer; a null value throws NullPointerException on
        // unboxing, and a Long value throws ClassCastException.
        return (Integer) map.get("year");
    }

    @Override
    public String getNumber() {
        return (String) map.get("number");
    }

    @Override
    public String getLabel() {
        return (String) map.get("label");
    }

    @Override
    public String getTeaser() {
        return (String) map.get("teaser");
    }

    @Override
    public String getSku() {
        String sku = (String) map.get("sku");
        // Lowercasing makes SKUs from differently cased sources compare equal; a missing SKU stays
        // null rather than failing.
        if(sku != null) sku = sku.toLowerCase();
        return sku;
    }

    @Override
    public String getLanguage() {
        return (String) map.get("language");
    }

    @Override
    public boolean isPublished() {
        // The same unboxing rule applies to every boolean getter: the column must hold a Boolean,
        // and null throws NullPointerException.
        return (Boolean) map.get("published");
    }

    @Override
    public boolean isTest() {
        return (Boolean) map.get("test");
    }

    @Override
    public boolean isFree() {
        return (Boolean) map.get("free");
    }

    @Override
    public boolean hasSummary() {
        return (Boolean) map.get("summary");
    }

    @Override
    public boolean hasPreview() {
        return (Boolean) map.get("preview");
    }

    @Override
    public Date getReleaseDate() {
        return (Date) map.get("release_date");
    }

    @Override
    public Date getLatestExport() {
        return (Date) map.get("latest_export");
    }

    @Override
    public String getMagazineName() {
        return (String) map.get("magazine_name");
    }

    @Override
    public String getPublisherName() {
        return (String) map.get("publisher_name");
    }

    @Override
    public String getCoverUrl() {
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        IWebService ws = VPApplication.getInstance().getWebservice();
        // The base URL is chosen per item id, and the route gets the string "75" as its second
        // argument, where getCoverSmallUrl passes "30". Both URLs use the default parameters for
        // the configured catalog platform.
        String baseUrl = ws.getServerBaseUrl(getId());
        return baseUrl +
                ws.getIssueCoverRoute(getIssueCode(), "75", ws.getDefaultParams(conf.getCatalogPlatform()));
    }

    @Override
    public String getCoverSmallUrl() {
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        IWebService ws = VPApplication.getInstance().getWebservice();
        String baseUrl = ws.getServerBaseUrl(getId());
        return baseUrl+
                ws.getIssueCoverRoute(getIssueCode(), "30", ws.getDefaultParams(conf.getCatalogPlatform()));
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        return PurchasableItemType.NOT_CONSUMABLE;
    }

    @Override
    public int getReleaseId() {
        // Casting Object to int goes through Integer, so a stored Long throws ClassCastException
        // and a null throws NullPointerException; getReleaseRank follows the same rule.
        return (int) map.get("release_id");
    }

    @Override
    public int getReleaseRank() {
        return (int) map.get("release_rank");
    }

    @Override
    public String getMagazineEditionId() {
        return (String) map.get("magazine_edition_id");
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.ISSUE;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public String toString() {
        // Returns the issue code alone, which is null when the row lacks that key.
        return getIssueCode();
    }
}
