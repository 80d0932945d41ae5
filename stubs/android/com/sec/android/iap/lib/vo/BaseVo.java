/*
 * Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** An item as the store describes it in JSON, base of ItemVo, InboxVo and PurchaseVo. */
public class BaseVo {
    private final String mJsonString;
    private final String mItemId;
    private final Double mItemPrice;
    private final String mItemPriceString;

    public BaseVo(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        mJsonString = jsonString;
        mItemId = json.optString("mItemId");
        mItemPrice = json.optDouble("mItemPrice");
        mItemPriceString = json.optString("mItemPriceString");
    }

    public String getItemId() {
        return mItemId;
    }

    public Double getItemPrice() {
        return mItemPrice;
    }

    public String getItemPriceString() {
        return mItemPriceString;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public String dump() {
        return mJsonString;
    }
}
