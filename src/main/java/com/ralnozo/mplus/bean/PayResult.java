/*
 * Holds a payment result as two strings, the status and the result text, both null until set; the
 * bean neither parses nor checks them.
 */
package com.ralnozo.mplus.bean;

/**
 * 支付宝支付结果
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
