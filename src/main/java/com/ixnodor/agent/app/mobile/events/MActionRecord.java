package com.ixnodor.agent.app.mobile.events;

/**
 * A user action with a screenshot, sent to the record server in record mode.
 */
public class MActionRecord extends EventBase {
    public String event_class = "";
    public String event_method = "";
    public String event_text = "";
    public String img_data = "";

    @Override
    public String toString() {
        // img_data is quoted and escaped like any other string, so it goes out as JSON text; empty
        // by default.
        return json("event_class", event_class, "event_method", event_method, "event_text", event_text,
                "img_data", img_data);
    }
}
