/*
 * Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.vo;

import org.json.JSONException;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) throws JSONException {
        super(jsonString);
    }
}
