/*
 * Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib.helper.SamsungIapHelper),
 * which no registry serves. There is no Samsung store on this host: the stand-in is the store's
 * side and answers unpaid. No item group has items, the user's inbox is empty and a payment is
 * cancelled, nothing charged. As the helper does, answers reach the listener later, on the main
 * thread.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

public class SamsungIapHelper {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;

    private static SamsungIapHelper mInstance;

    private final int mMode;

    private SamsungIapHelper(int mode) {
        mMode = mode;
    }

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (mInstance == null || mInstance.mMode != mode) {
            mInstance = new SamsungIapHelper(mode);
        }
        return mInstance;
    }

    public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode,
                            final OnGetItemListener listener) {
        // the store sells no item in any group
        final ArrayList<ItemVo> items = new ArrayList<>();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(IAP_ERROR_NONE, ""), items);
            }
        });
    }

    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate,
                                 final OnGetInboxListener listener) {
        // nothing can be paid here, so the user's inbox holds no purchase
        final ArrayList<InboxVo> inbox = new ArrayList<>();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(IAP_ERROR_NONE, ""), inbox);
            }
        });
    }

    public void startPayment(String itemGroupId, final String itemId, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment of " + itemId + " canceled"), null);
            }
        });
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
