/*
 * Holds one crash record with two serialised forms. toResetString writes the shared crash fields.
 * toString builds on that output and adds the session setup, start and end values.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * A Java or native crash ("thread_breakdowns"). toString carries the session it ended; the reset
 * form leaves the session times out.
 */
public class MThreadBreakdown extends EventBase {
    public int crash_type;
    public int session_setup;
    public int cpu_used;
    public int is_thread_break;
    public String cpu_arch = "";
    public String crash_name = "";
    public String session_id = "";
    public String native_track = "";
    public String class_name = "";
    public String method_name = "";
    public String lineNum = "";
    public String track_details = "";
    public String target_name = "";
    public String event_tag = "";
    public String screenshot = "";
    public long mem_free;
    public long session_end;
    public long session_start;
    public long collect_time;
    public long timestamp;

    @Override
    public String toString() {
        // Strips the reset form's closing brace and appends the session fields, e.g.
        // ...,"collect_time":7} becomes ...,"collect_time":7,"s_set":1,"s_st":100,"s_et":200}.
        String s = toResetString();
        return s.substring(0, s.length() - 1) + ","
                + q + "s_set" + q + ":" + session_setup + ","
                + q + "s_st" + q + ":" + session_start + ","
                + q + "s_et" + q + ":" + session_end + "}";
    }

    /**
     * Leaves out session_setup, session_start and session_end; toString depends on this output
     * ending in exactly one closing brace.
     */
    public String toResetString() {
        return json("ses_id", session_id, "class_name", class_name, "method_name", method_name,
                "lineNum", lineNum, "crash_type", crash_type, "cpu_arch", cpu_arch, "mem_free", mem_free,
                "cpu_used", cpu_used, "native_track", native_track, "track_details", track_details,
                "target_name", target_name, "event_tag", event_tag, "crash_name", crash_name,
                "screenshot", screenshot, "is_thread_break", is_thread_break, "timestamp", timestamp,
                "collect_time", collect_time);
    }
}
