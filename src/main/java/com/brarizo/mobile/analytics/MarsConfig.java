/*
 * Downloads the event configuration from the mars config host, turns its "events" array into
 * ConfigView objects and hands the list to ListenerControl. getMarsConfig runs the steps in order:
 * build the URL from Configuration, fetch it with HttpUtils, parse the content, then pass the list
 * to setList.
 */
package com.brarizo.mobile.analytics;

import android.content.Context;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.HttpUtils;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarsConfig {

    /**
     * An empty or unparseable response still reaches setList, as an empty list.
     */
    public static void getMarsConfig(Context context) {
        String url = getMarsConfigUrl(Configuration.getInstance().getMarsConfig());
        String result = HttpUtils.getMarsConfigContent(url);
        List<ConfigView> marsList = parseMarsConfig(result);
        ListenerControl.getInstance().setList(marsList);
    }

    /**
     * Returns null for an empty host. Otherwise it appends the fixed marsconfig path with the
     * appkey and os=android query parameters.
     */
    public static String getMarsConfigUrl(String host) {
        String url = null;
        if (!BFDUtils.isEmpty(host)) {
            url = "http://" + host + "/app/mars/marsconfig/?appkey=" + Configuration.getInstance().getAppkey() + "&os=android";
        }
        return url;
    }

    /**
     * Never returns null: with empty content, no "events" key, or a parse error it returns the
     * list built so far. Each event needs all seven fields, because getString and getBoolean throw
     * on a missing one and end the loop. For example, if the third of five events lacks "pk", the
     * result holds two.
     */
    public static List<ConfigView> parseMarsConfig(String content) {
        List<ConfigView> marsList = new ArrayList<>();
        if (!BFDUtils.isEmpty(content)) {
            try {
                JSONObject result = JSONObjectInjector.JSONObjectInjector(content,"com/brarizo/mobile/analytics/MarsConfig","parseMarsConfig");
                if (!result.has("events")) {
                    return marsList;
                }
                JSONArray events = result.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject temp = events.getJSONObject(i);
                    ConfigView marsTemp = new ConfigView();
                    marsTemp.setId(temp.getString("id"));
                    marsTemp.setName(temp.getString("name"));
                    marsTemp.setPath(temp.getString("path"));
                    marsTemp.setPk(temp.getString("pk"));
                    marsTemp.setCur_class_name(temp.getString("cur_class_name"));
                    marsTemp.setApp_version(temp.getString("app_version"));
                    marsTemp.setTake_effect(temp.getBoolean("take_effect"));
                    marsList.add(marsTemp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return marsList;
    }

}
