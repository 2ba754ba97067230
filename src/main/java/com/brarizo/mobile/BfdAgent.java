/*
 * Static entry points that hand event tracking, recommendation requests, error reports and process
 * shutdown to one shared MobileAgentHelper. Recommendations come back asynchronously: recommend
 * builds a Handler, passes it to the helper, and when the helper's message arrives its
 * RecommendResult is unpacked and given to the caller's callback.
 */
package com.brarizo.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarizo.mobile.helper.MobileAgentHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对外接口：事件、推荐、错误收集
 */
public class BfdAgent {

    private static MobileAgentHelper helper = MobileAgentHelper.createInstance();

    /**
     * 推荐结果回调，在主线程执行
     */
    public interface Runnable {
        void run(String rid, JSONArray data);
    }

    public static void userAction(Context context, String actionName, Map<String, Object> params) {
        helper.onEventO(context, actionName, params);
    }

    public static void userAction(Context context, String actionName, JSONObject params) {
        helper.onEventJSON(context, actionName, params);
    }

    public static void recommend(Context context, String recommendId, JSONObject params, final Runnable runnable) {
        // Bound to the main looper, so the callback runs on the UI thread whichever thread posts
        // the message. msg.obj must be a MobileAgentHelper.RecommendResult, or the cast throws a
        // ClassCastException.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MobileAgentHelper.RecommendResult result = (MobileAgentHelper.RecommendResult) msg.obj;
                runnable.run(result.recommendRequestId, result.result);
            }
        };
        helper.recommend(context, recommendId, params, handler);
    }

    public static void onKillProcess(Context context) {
        helper.onKillProcess(context);
    }

    /**
     * The text is stored under the key "error" and saved with the event name MError.
     */
    public static void onReportError(Context context, String error) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("error", error);
        helper.SaveError(context, "MError", map);
    }
}
