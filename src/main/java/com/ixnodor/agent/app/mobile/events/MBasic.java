/*
 * Each event type gets a list of event strings that are already serialised, added through addList.
 * toString then renders one JSON object: the header fields come first, followed by a data object
 * that holds one array per type that has events.
 */
package com.ixnodor.agent.app.mobile.events;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The upload envelope: the device and app header from EventsHolder.collectInfo plus the events
 * grouped by type. toString is the rumData payload.
 */
public class MBasic extends EventBase {
    public String app_key;
    public String app_ver;
    public String pkg;
    public String uid;
    public String channel;
    public String device;
    public String os_ver;
    public String cpu_arch;
    public String access;
    public String carrier;
    public long mem_free;
    public long mem_total;
    public long disk_free;
    public int cpu_used;
    public String session_id;
    public int is_new;
    public boolean is_tracking;
    public long current_time;

    /**
     * Maps a type name to its event strings; LinkedHashMap keeps types in first-use order, which
     * is the order they appear inside data.
     */
    private Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
    /**
     * This initializer must stay below lists because list() reads that map; it also makes
     * thread_breakdowns the first key, sharing the same list object.
     */
    public List<String> thread_breakdowns = list("thread_breakdowns");

    /**
     * Returns the list for a type, creating and registering an empty one on first use, so a
     * repeated type reuses one list.
     */
    private List<String> list(String type) {
        List<String> l = lists.get(type);
        if (l == null) {
            l = new ArrayList<String>();
            lists.put(type, l);
        }
        return l;
    }

    /**
     * Appends to the list of the instance passed in, not necessarily this one; the event must
     * already be JSON text, as it is joined raw.
     */
    public void addList(MBasic basic, String type, String event) {
        basic.list(type).add(event);
    }

    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, List<String>> e : lists.entrySet()) {
            // Types whose lists are empty are skipped, so an envelope with no events ends in
            // "data":{}.
            if (!e.getValue().isEmpty()) {
                data.append(data.length() > 0 ? "," : "").append(q).append(e.getKey()).append(q)
                        .append(":[").append(TextUtils.join(",", e.getValue())).append("]");
            }
        }
        String head = json("ak", app_key, "av", app_ver, "pkg", pkg, "uid", uid, "ch", channel,
                "dv", device, "sv", os_ver, "arch", cpu_arch, "fm", access, "cr", carrier,
                "mf", mem_free, "mt", mem_total, "df", disk_free, "cu", cpu_used, "ses_id", session_id,
                "is_new", is_new, "is_tracking", is_tracking, "ct", current_time);
        // Drops the header's closing brace and appends the data object, e.g. {"ak":"k",...,"ct":5}
        // becomes {"ak":"k",...,"ct":5,"data":{...}}.
        return head.substring(0, head.length() - 1) + "," + q + "data" + q + ":{" + data + "}}";
    }
}
