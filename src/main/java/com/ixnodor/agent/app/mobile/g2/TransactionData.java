/*
 * Value object for one HTTP transaction's result. Every field but errorCode is final, so
 * setErrorCode is the only change possible after construction, and toString prints all fields, the
 * timestamp included.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * The frozen figures of an ended transaction. The timestamp is taken when it is built, which is
 * when the transaction ends.
 */
public class TransactionData implements HttpTransactionMeasurement {
    private final String url;
    private final String httpMethod;
    private final String carrier;
    private final long time;
    private final int statusCode;
    /**
     * Not final: the one field setErrorCode may still change once the other figures are fixed.
     */
    private int errorCode;
    private final long bytesSent;
    private final long bytesReceived;
    private final String appData;
    private final String wanType;
    private final long timestamp;

    public TransactionData(String url, String httpMethod, String carrier, long time, int statusCode, int errorCode,
            long bytesSent, long bytesReceived, String appData, String wanType) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.carrier = carrier;
        // time is a duration in milliseconds, unlike timestamp, which is a clock reading.
        this.time = time;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.appData = appData;
        this.wanType = wanType;
        // Read from IxnodorTimer, the same clock IxnodorSocket uses for its close events.
        this.timestamp = IxnodorTimer.getIxnodorTimeMilli();
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    // 毫秒
    public long getTime() {
        return time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "TransactionData{url='" + url + "', httpMethod='" + httpMethod + "', carrier='" + carrier
                + "', time=" + time + ", statusCode=" + statusCode + ", errorCode=" + errorCode
                + ", bytesSent=" + bytesSent + ", bytesReceived=" + bytesReceived + ", appData='" + appData
                + "', wanType='" + wanType + "', timestamp=" + timestamp + '}';
    }
}
