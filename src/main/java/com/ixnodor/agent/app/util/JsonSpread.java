package com.ixnodor.agent.app.util;

import org.json.JSONObject;

import java.util.Map;

public class JsonSpread {

    /**
     * Map to JSON text. Entries with a null key, such as the status line of an HttpURLConnection
     * header map, are left out; a null map gives "{}".
     */
    public static String map2Json(Map map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                try {
                    if (entry.getKey() != null) {
                        json.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                } catch (Exception e) {
                }
            }
        }
        return json.toString();
    }
}
