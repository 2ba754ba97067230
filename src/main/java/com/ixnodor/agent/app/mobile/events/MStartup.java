package com.ixnodor.agent.app.mobile.events;

/**
 * App launch time, from the SDK start to the first resumed activity ("nest_startups").
 */
public class MStartup extends EventBase {
    public long startMilli;
    public long endMilli;
    public long durationMicro;

    @Override
    public String toString() {
        // ses_id is read when the JSON is built, not stored, so it is the session current at that
        // moment.
        return json("ses_id", MSession.getSessionId(), "st", startMilli, "et", endMilli, "du", durationMicro);
    }
}
