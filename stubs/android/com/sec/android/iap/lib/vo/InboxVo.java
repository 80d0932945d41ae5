/*
 * Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxVo extends BaseVo {
    private final String mType;

    public InboxVo(String jsonString) throws JSONException {
        super(jsonString);
        mType = new JSONObject(jsonString).optString("mType");
    }

    public String getType() {
        return mType;
    }
}
