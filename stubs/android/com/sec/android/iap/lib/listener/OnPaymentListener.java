/*
 * Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo);
}
