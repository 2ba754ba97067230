package com.ixnodor.agent.app.mobile.g2;

/**
 * One timed method call reported by instrumented code.
 */
public class Ixnodor_trace {
    /**
     * Both times are in milliseconds, so the call's duration is exitTimeMilli minus
     * enterTimeMilli. The string fields start empty, not null.
     */
    public long enterTimeMilli;
    public long exitTimeMilli;
    public long threadId;
    // 1 为主线程
    public int threadType;
    public String threadName = "";
    public String className = "";
    public String methodName = "";
    public String eventType = "";
}
