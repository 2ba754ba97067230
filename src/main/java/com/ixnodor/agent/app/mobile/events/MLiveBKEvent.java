/*
 * Serialises one stall of a live sample as a flat JSON object.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One stall (buffering) of a live-stream sample.
 */
public class MLiveBKEvent extends EventBase {
    public int bk_br, bk_ct, bk_fr, bk_ns;
    /**
     * Floats are appended as Java prints them, e.g. 12.5f is written as 12.5.
     */
    public float bk_cu, bk_mem_used;
    public long bk_st;

    @Override
    public String toString() {
        return json("bk_br", bk_br, "bk_ct", bk_ct, "bk_cu", bk_cu, "bk_fr", bk_fr,
                "bk_mem_used", bk_mem_used, "bk_ns", bk_ns, "bk_st", bk_st);
    }
}
