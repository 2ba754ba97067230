/*
 * Holds the timing fields of one session. getSessionId reads the current id from the dispatcher's
 * session observer, or returns an empty string when there is none. toString serializes only the id
 * and the start time.
 */
package com.ixnodor.agent.app.mobile.events;

public class MSession extends EventBase {
    public final static String jsonPropName = "nest_sessions";
    public final static String SESSION_ID = "ses_id";

    public long startMilli;
    public long endMilli;
    public long durationMicro;
    public int is_setup;
    public String session_id = "";

    public static String getSessionId() {
        if (MobileDispatcher.sessionObserver != null) {
            return MobileDispatcher.sessionObserver.getSessionId();
        }
        return "";
    }

    @Override
    public String toString() {
        return "{" +
                q + SESSION_ID + q + ":" + q + session_id + q + "," +
                q + "st" + q + ":" + startMilli + "}";
    }
}
