/*
 * Serialises one Ajax call made by an H5 page as a flat JSON object.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One Ajax call made by an H5 page ("nest_ajax_tracking").
 */
public class MWebViewAjaxEvent extends EventBase {
    public String request_id = "";
    public String target_name = "";
    public String link_url = "";
    public String domain = "";
    public String uri = "";
    public String eve_type = "";
    public String req_url = "";
    public String req_method = "";
    public String code_text = "";
    public long timestamp;
    public long req_time;
    public long req_size;
    public long firstbyte_time;
    public long lastbyte_time;
    public long cb_start_time;
    public long cb_end_time;
    public long res_time;
    public long rep_size;
    public long timeout;
    /**
     * Written as a bare true or false.
     */
    public boolean is_asyn;
    public int rep_code;
    /**
     * Written as a bare number; any flag value, not just 0 or 1, goes out unchanged.
     */
    public int is_err;

    @Override
    public String toString() {
        // The session id is read from MSession at serialisation time; all other values come from
        // the fields in the listed key order.
        return json("request_id", request_id, "ses_id", MSession.getSessionId(), "target_name", target_name,
                "link_url", link_url, "domain", domain, "uri", uri, "timestamp", timestamp,
                "eve_type", eve_type, "req_url", req_url, "req_method", req_method, "is_asyn", is_asyn,
                "req_time", req_time, "req_size", req_size, "firstbyte_time", firstbyte_time,
                "lastbyte_time", lastbyte_time, "cb_start_time", cb_start_time, "cb_end_time", cb_end_time,
                "res_time", res_time, "rep_code", rep_code, "code_text", code_text, "rep_size", rep_size,
                "timeout", timeout, "is_err", is_err);
    }
}
