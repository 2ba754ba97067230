/*
 * Serialises one activity lifecycle step as a flat JSON object with short keys.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One activity lifecycle step, stored as a "nest_view_tracking" event.
 */
public class MViewController extends EventBase {
    public String class_name = "";
    public String view_class = "";
    public String view_class_raw = "";
    public String view_event = "";
    public String view_event_raw = "";
    public String previous_class = "";
    public String method_name = "";
    public String page_name = "";
    public long timestamp;
    public long duration;

    @Override
    public String toString() {
        // The session id is fetched from MSession when toString runs rather than stored here, so
        // it reflects the session current at serialisation.
        return json("cn", class_name, "vc", view_class, "vc_raw", view_class_raw, "ve", view_event,
                "ve_raw", view_event_raw, "pc", previous_class, "mn", method_name, "pn", page_name,
                "ses_id", MSession.getSessionId(), "st", timestamp, "du", duration);
    }
}
