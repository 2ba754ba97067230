/*
 * Holds one live-stream sample and serialises it as a single JSON object, with its errors and
 * stalls nested as arrays.
 */
package com.ixnodor.agent.app.mobile.events;

import java.util.ArrayList;
import java.util.List;

/**
 * One live-stream sample from the native live collector, posted to the live data URL.
 */
public class MLiveEvent extends EventBase {
    /**
     * These strings have no default; an unset one is still written as "" because json quotes null
     * that way.
     */
    public String basic_a_v, basic_ak, basic_dv, basic_fm, basic_rID, basic_rid, basic_sv, basic_uid,
            basic_ip, ll, av_rl;
    public int av_dt, av_aid, av_asr, av_fr, av_ht, av_lt, av_vid, av_wh, pp, af;
    public float c_u, m_u;
    public long ff, fp, n_s, et, ab, dy, kfd, c_t;
    /**
     * Items are joined raw between brackets, so each must already be JSON text; an empty list
     * gives [].
     */
    public List<String> er = new ArrayList<String>();
    public List<String> bk = new ArrayList<String>();

    @Override
    public String toString() {
        // Numbers are written bare and in the order listed; er and bk come last.
        return json("basic_a_v", basic_a_v, "basic_ak", basic_ak, "basic_dv", basic_dv, "basic_fm", basic_fm,
                "basic_rID", basic_rID, "basic_rid", basic_rid, "basic_sv", basic_sv, "basic_uid", basic_uid,
                "basic_ip", basic_ip, "ll", ll, "av_rl", av_rl, "av_dt", av_dt, "av_aid", av_aid,
                "av_asr", av_asr, "av_fr", av_fr, "av_ht", av_ht, "av_lt", av_lt, "av_vid", av_vid,
                "av_wh", av_wh, "pp", pp, "af", af, "c_u", c_u, "m_u", m_u, "ff", ff, "fp", fp, "n_s", n_s,
                "et", et, "ab", ab, "dy", dy, "kfd", kfd, "c_t", c_t, "er", er, "bk", bk);
    }
}
