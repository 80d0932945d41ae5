/*
 * Adapts one subscription row, held as a string-keyed map, to ISubscription, with type
 * SUBSCRIPTION and receipt type SUBSCRIPTION. Fields are read and cast on demand. Absent values
 * get defaults: active becomes true and store becomes "all". A blank name is replaced by a
 * localized label built from the duration and its unit. The static wrap converts a list of rows in
 * order.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubscriptionWrapper implements ISubscription {

    /**
     * "all" is also the value getStore returns when the row has no store.
     */
    public static final String SUBSCRIPTION_STORE_ALL = "all";
    public static final String SUBSCRIPTION_STORE_PLAY = "play";
    public static final String SUBSCRIPTION_STORE_AMAZON = "amazon";
    public static final String SUBSCRIPTION_STORE_SAMSUNG = "samsung";
    public static final String SUBSCRIPTION_STORE_KOBO = "kobo";

    private Map<String, Object> map;

    public SubscriptionWrapper(Map<String, Object> row) {
        this.map = row;
    }

    public static List<ISubscription> wrap(List<Map<String, Object>> items) {
        List<ISubscription> wrappedResult = new ArrayList<>();
        for(Map<String, Object> row : items){
            wrappedResult.add(new SubscriptionWrapper(row));
        }
        return wrappedResult;
    }

    @Override
    public String getSku() {
        // A missing SKU throws NullPointerException here, whereas CatalogItemWrapper returns null
        // for it.
        return ((String)map.get("sku")).toLowerCase();
    }

    @Override
    public String getAppName() {
        return (String)map.get("app_name");
    }

    @Override
    public int getDuration() {
        // The value must be stored as an Integer; null throws NullPointerException on unboxing.
        return  (Integer)map.get("duration");
    }

    @Override
    public String getDurationUnit() {
        return (String)map.get("duration_unit");
    }

    @Override
    public String getMagazine() {
        return (String) map.get("magazine");
    }

    @Override
    public String getName() {
        String name = (String)map.get("name");

        // A null or empty name falls back to the composed label, and calling getDuration here
        // means a missing duration throws even though a name is only being built. Example:
        // duration 3 with unit "month" yields the three-month string resource, and duration 4 with
        // unit "month" yields "Unknown".
        if(name == null || name.equals(""))
            name = composeSubscriptionName(getDuration(), getDurationUnit(),"Unknown");

        return name;
    }

    @Override
    public boolean isActive() {
        // Only an explicit false marks the subscription inactive; a missing key counts as active.
        return ((map.get("active")==null) ? true : (Boolean)map.get("active"));
    }

    @Override
    public String getStore() {
        return ((map.get("store")==null) ? "all" : (String)map.get("store"));
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        return PurchasableItemType.SUBSCRIPTION;

    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.SUBSCRIPTION;
    }

    /**
     * Only these pairs map to string resources: week 1 or 2, month 1, 2, 3 or 6, and year 1. Any
     * other pair, or a null unit, returns defaultName unchanged. Unit matching is case-sensitive,
     * so "Month" falls through to the default.
     */
    public static String composeSubscriptionName(int duration, String durationUnit, String defaultName) {
        if(durationUnit != null) {
            if(durationUnit.equals("week")) {
                if(duration == 1) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_1_week);
                } else if(duration == 2) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_2_week);
                }
            } else if(durationUnit.equals("month")) {
                if(duration == 1) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_1_month);
                } else if(duration == 2) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_2_month);
                } else if(duration == 3) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_3_month);
                } else if(duration == 6) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_6_month);
                }
            } else if(durationUnit.equals("year")) {
                if(duration == 1) {
                    defaultName = VPApplication.getInstance().getResources().getString(R.string.subscription_1_year);
                }
            }
        }
        return defaultName;
    }
}
