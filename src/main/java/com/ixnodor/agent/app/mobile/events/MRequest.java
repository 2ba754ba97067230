/*
 * Serialises one HTTP transaction as a flat JSON object with short keys.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One HTTP transaction, stored as a "requests" event.
 */
public class MRequest extends EventBase {
    /**
     * String fields default to "" so unset ones serialise as empty strings; headers, stack and
     * body are escaped by json.
     */
    public String url = "";
    public String domain = "";
    public String httpMethod = "";
    public String session_id = "";
    public String ixnodor_request_info = "";
    public String request_id = "";
    public String http_body = "";
    public String error_code = "";
    public String error_type = "";
    public String responseHeaders = "";
    public String exceptionStack = "";
    public String responseBody = "";
    public long execute_time;
    public long mem_free;
    public long mem_used;
    public long first_packet_time;
    /**
     * An int, so it goes out as a bare number under du.
     */
    public int response_time;
    public int request_trace;
    public int is_error;
    public int receive;
    public int send;
    /**
     * Float timings are written as Java prints floats, e.g. 3.25f gives 3.25.
     */
    public float dnsDuration;
    public float tcpDuration;
    public float sslDuration;

    @Override
    public String toString() {
        // Field names differ from keys: domain goes under dm, execute_time under st, is_error
        // under ise and exceptionStack under exc_raw.
        return json("url", url, "dm", domain, "hm", httpMethod, "ses_id", session_id,
                "ri", ixnodor_request_info, "rid", request_id, "body", http_body, "eco", error_code,
                "ety", error_type, "rh", responseHeaders, "exc_raw", exceptionStack, "rb", responseBody,
                "st", execute_time, "mf", mem_free, "mu", mem_used, "fp", first_packet_time,
                "du", response_time, "rt", request_trace, "ise", is_error, "rec", receive, "sd", send,
                "dns", dnsDuration, "tcp", tcpDuration, "ssl", sslDuration);
    }
}
