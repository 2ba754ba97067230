package com.ixnodor.agent.app.mobile.g2;

/**
 * What a counted stream saw: its byte count, the failure if any, the buffered response body and
 * the captured request body.
 */
public class FinishEvent {
    /**
     * Every value is stored as passed and nothing is checked, so any field, exception included,
     * may be null.
     */
    private final long bytes;
    private final Exception exception;
    private final String responseBody;
    private final String params;

    public FinishEvent(long bytes, Exception exception, String responseBody, String params) {
        this.bytes = bytes;
        this.exception = exception;
        this.responseBody = responseBody;
        this.params = params;
    }

    public long getBytes() {
        return bytes;
    }

    public Exception getException() {
        return exception;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getParams() {
        return params;
    }
}
