package com.ixnodor.agent.app.mobile.events;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * Common base of the event records, which build their JSON by hand.
 */
public class EventBase {
    public static final String q = "\"";
    // 已发送标记
    public boolean done = false;

    /**
     * Builds a JSON object from key/value pairs. Strings are quoted and escaped, a null string is
     * written as "", and a list is written as an array of the JSON items it holds.
     */
    protected static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        // The i + 1 < kv.length test drops a trailing key that has no value, so an odd count never
        // throws.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Keys are written as given, without escaping, so they must not contain quotes or
            // backslashes.
            sb.append(i > 0 ? "," : "").append(q).append(kv[i]).append(q).append(":");
            if (v instanceof List) {
                // List items are joined raw, so each must already be JSON text, such as another
                // event's toString.
                sb.append("[").append(TextUtils.join(",", (List) v)).append("]");
            } else if (v == null || v instanceof String) {
                sb.append(JSONObject.quote((String) v));
            } else {
                // Numbers and booleans are written by their Java string form, e.g. 1.5f as 1.5 and
                // true as true.
                sb.append(v);
            }
        }
        // The output always ends with '}'. Subclasses cut that character to append more pairs.
        return sb.append("}").toString();
    }
}
