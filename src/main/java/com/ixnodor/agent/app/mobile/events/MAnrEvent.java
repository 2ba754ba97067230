/*
 * Serialises one ANR record as a flat JSON object through EventBase.json.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * An ANR trace written by the system ("nest_anr").
 */
public class MAnrEvent extends EventBase {
    public long submitTimeMilli;
    public String session_id = "";
    public String target_name = "";
    public String track_details = "";

    @Override
    public String toString() {
        // The trace text is quoted and escaped by json, so line breaks inside it stay valid JSON.
        return json("ses_id", session_id, "st", submitTimeMilli, "tn", target_name, "track_details", track_details);
    }
}
