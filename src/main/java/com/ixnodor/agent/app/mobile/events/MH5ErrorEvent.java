/*
 * Serialises one H5 script error as a JSON object for the page's error list.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One script error of an H5 page, an item of MWebViewResourceEvent.error_list.
 */
public class MH5ErrorEvent extends EventBase {
    public String request_id = "";
    public String url = "";
    public String msg = "";
    public String type = "";
    public String stack = "";
    public long time;
    public long line;
    public long column;

    @Override
    public String toString() {
        // time, line and column go out as bare numbers (0 when unset), and the text fields as
        // quoted strings.
        return json("request_id", request_id, "time", time, "url", url, "msg", msg, "line", line,
                "column", column, "type", type, "stack", stack);
    }
}
