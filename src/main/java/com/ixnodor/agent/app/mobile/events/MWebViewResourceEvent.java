/*
 * Holds one H5 page and serialises it in three forms that share a page header. Each form's own
 * pairs are spliced after the header's "tp" kind. The three kinds are navigation, error and
 * resource.
 */
package com.ixnodor.agent.app.mobile.events;

import java.util.ArrayList;
import java.util.List;

/**
 * An H5 page's navigation timing, its script errors or its resource timings
 * ("nest_resource_tracking"); each form shares the page fields.
 */
public class MWebViewResourceEvent extends EventBase {
    public String request_id = "";
    public String target_name = "";
    public String link_url = "";
    public String domain = "";
    public String uri = "";
    public long timestamp;
    /**
     * Items are joined raw into a JSON array, so each must already be JSON text.
     */
    public List<String> error_list = new ArrayList<String>();
    /**
     * Same rule as error_list: raw JSON items, and an empty list gives [].
     */
    public List<String> resource_time = new ArrayList<String>();
    /**
     * Each value is written as a bare number and stays 0 when unset.
     */
    public long pageTime, navigationStart, redirectStart, redirectEnd, fetchStart, domainLookupStart,
            domainLookupEnd, connectStart, connectEnd, secureConnectionStart, requestStart, responseStart,
            responseEnd, unloadEventStart, unloadEventEnd, domLoading, domInteractive,
            domContentLoadedEventStart, domContentLoadedEventEnd, domComplete, loadEventStart, loadEventEnd,
            sc_time, sc_width, sc_height;

    /**
     * Builds the page header ending with "tp", then drops its closing brace and the body's opening
     * brace and joins them with a comma, e.g. {...,"tp":"error"} and {"error_list":[...]} give
     * {...,"tp":"error","error_list":[...]}.
     */
    private String page(String kind, Object... kv) {
        String head = json("request_id", request_id, "ses_id", MSession.getSessionId(), "target_name", target_name,
                "link_url", link_url, "domain", domain, "uri", uri, "timestamp", timestamp, "tp", kind);
        String body = json(kv);
        return head.substring(0, head.length() - 1) + "," + body.substring(1);
    }

    @Override
    public String toString() {
        // The navigation form carries only the page timings and screen fields, never the two
        // lists.
        return page("navigation", "pageTime", pageTime, "navigationStart", navigationStart,
                "redirectStart", redirectStart, "redirectEnd", redirectEnd, "fetchStart", fetchStart,
                "domainLookupStart", domainLookupStart, "domainLookupEnd", domainLookupEnd,
                "connectStart", connectStart, "connectEnd", connectEnd,
                "secureConnectionStart", secureConnectionStart, "requestStart", requestStart,
                "responseStart", responseStart, "responseEnd", responseEnd,
                "unloadEventStart", unloadEventStart, "unloadEventEnd", unloadEventEnd,
                "domLoading", domLoading, "domInteractive", domInteractive,
                "domContentLoadedEventStart", domContentLoadedEventStart,
                "domContentLoadedEventEnd", domContentLoadedEventEnd, "domComplete", domComplete,
                "loadEventStart", loadEventStart, "loadEventEnd", loadEventEnd,
                "sc_time", sc_time, "sc_width", sc_width, "sc_height", sc_height);
    }

    /**
     * Holds only error_list after the header; the timing fields are not written.
     */
    public String toErrorString() {
        return page("error", "error_list", error_list);
    }

    /**
     * Holds only resource_time after the header; the timing fields are not written.
     */
    public String toResourceTimingString() {
        return page("resource", "resource_time", resource_time);
    }
}
