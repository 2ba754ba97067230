/*
 * Serialises one resource timing entry of an H5 page as a flat JSON object.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One resource timing entry of an H5 page, an item of MWebViewResourceEvent.resource_time.
 */
public class MH5ResourceTimingEvent extends EventBase {
    /**
     * Each timing is written as a bare JSON number and stays 0 when it was never set.
     */
    public long connectStart, connectEnd, domainLookupStart, domainLookupEnd, duration, fetchStart,
            redirectStart, redirectEnd, requestStart, responseStart, responseEnd, secureConnectionStart,
            startTime;
    /**
     * These strings default to "" so an unset one is written as an empty quoted string.
     */
    public String entryType = "";
    public String initiatorType = "";
    public String name = "";

    @Override
    public String toString() {
        // Keys go out in the order name, entryType, initiatorType, startTime, duration, then the
        // phases from fetchStart through responseEnd.
        return json("name", name, "entryType", entryType, "initiatorType", initiatorType,
                "startTime", startTime, "duration", duration, "fetchStart", fetchStart,
                "redirectStart", redirectStart, "redirectEnd", redirectEnd,
                "domainLookupStart", domainLookupStart, "domainLookupEnd", domainLookupEnd,
                "connectStart", connectStart, "connectEnd", connectEnd,
                "secureConnectionStart", secureConnectionStart, "requestStart", requestStart,
                "responseStart", responseStart, "responseEnd", responseEnd);
    }
}
