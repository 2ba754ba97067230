package com.ixnodor.agent.app.mobile.events;

/**
 * A user action (click, web click, startup), stored as a "nest_event_tracking" event. The last one
 * is kept globally so a crash can name the action before it.
 */
public class MUserEvent extends EventBase {
    /**
     * These are static, so each new assignment replaces the previous action for every reader.
     */
    public static String globalEventTag = "";
    public static MUserEvent globalUserEvent = null;

    public String event_type = "";
    public String action_name = "";
    public String action_tile = "";
    public String event_tag = "";
    public String sender_name = "";
    public String superview_name = "";
    public String target_name = "";
    public String link_url = "";
    public long timestamp;

    @Override
    public String toString() {
        // ses_id comes from MSession when the JSON is built; st is the caller-set timestamp.
        return json("et", event_type, "an", action_name, "at", action_tile, "tag", event_tag,
                "sn", sender_name, "svn", superview_name, "tn", target_name, "url", link_url,
                "ses_id", MSession.getSessionId(), "st", timestamp);
    }
}
