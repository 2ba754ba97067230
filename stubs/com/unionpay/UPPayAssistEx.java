/*
 * Stand-in for the UnionPay payment client. No payment is made: the pay screen (PayActivity)
 * returns pay_result "cancel" to onActivityResult with request code 10, unless a test set the
 * next result with setNextResult. The device has no secure-element pay.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {

    private static final int REQUEST_CODE = 10;
    private static String nextResult;

    public static synchronized void setNextResult(String payResult) {
        nextResult = payResult;
    }

    public static synchronized String takeResult() {
        String result = nextResult == null ? "cancel" : nextResult;
        nextResult = null;
        return result;
    }

    public static void startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        startSEPay(activity, spId, sysProvider, orderInfo, mode, null);
    }

    public static void startSEPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode, String seType) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        intent.putExtra("seType", seType);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        callback.onError(null, null, "-1", "no secure-element pay on this device");
    }
}
