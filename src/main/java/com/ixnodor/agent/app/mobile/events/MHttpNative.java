package com.ixnodor.agent.app.mobile.events;

/**
 * DNS, TCP, SSL and first-packet timings of one request, as measured by the native library.
 */
public class MHttpNative {
    /**
     * A plain holder; unlike the event classes, it has no JSON form of its own.
     */
    public String url = "";
    public long dnsStartTime;
    public float dnsdur;
    public float tcpdur;
    public float ssldur;
    public float firstdur;
}
