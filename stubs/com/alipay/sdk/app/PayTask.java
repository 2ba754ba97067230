/*
 * Stand-in for the Alipay payment client. No payment is made: payV2 answers unpaid (resultStatus
 * "6001", cancelled) unless a test set the next answer with setNextResult.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> nextResult;

    /**
     * Ignored; the real client opens its pay screen from it.
     */
    public PayTask(Activity activity) {
    }

    public static synchronized void setNextResult(String resultStatus, String result, String memo) {
        nextResult = new HashMap<>();
        nextResult.put("resultStatus", resultStatus);
        nextResult.put("result", result);
        nextResult.put("memo", memo);
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        synchronized (PayTask.class) {
            if (nextResult != null) {
                Map<String, String> result = nextResult;
                nextResult = null;
                return result;
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
