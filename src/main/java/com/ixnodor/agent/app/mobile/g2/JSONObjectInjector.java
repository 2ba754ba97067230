/*
 * Static factory methods that mirror the JSONObject constructors, building the object directly
 * when CWUtil.isCollect(11) returns false. Otherwise each one times the construction and reports
 * it with insertJSONEvent as a "json" event; fileName and methodName are taken but not sent, and
 * the event carries fixed class and name strings.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectInjector {
	private static final String eventType = "json";

	public JSONObjectInjector() {
	}

	/**
	 * The start time is taken before construction, so the event measures building the empty
	 * object.
	 */
	public static JSONObject JSONObjectInjector(String fileName, String methodName) {
		if (!CWUtil.isCollect(11)) {
            return new JSONObject();
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
		JSONObject jsonObject = new JSONObject();
		insertJSONEvent(start, fileName, methodName);
		return jsonObject;
	}

	public static JSONObject JSONObjectInjector(Map copyFrom, String fileName, String methodName) {
		if (!CWUtil.isCollect(11)) {
            return new JSONObject(copyFrom);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONObject jsonObject = new JSONObject(copyFrom);
		insertJSONEvent(start, fileName, methodName);
		return jsonObject;
	}

	/**
	 * Parsing errors propagate as JSONException before any event is sent, so only successful
	 * builds are reported.
	 */
	public static JSONObject JSONObjectInjector(JSONTokener readFrom, String fileName, String methodName) throws JSONException {
		if (!CWUtil.isCollect(11)) {
            return new JSONObject(readFrom);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONObject jsonObject = new JSONObject(readFrom);
		insertJSONEvent(start, fileName, methodName);
		return jsonObject;
	}

	public static JSONObject JSONObjectInjector(String json, String fileName, String methodName) throws JSONException {
		if (!CWUtil.isCollect(11)) {
            return new JSONObject(json);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
		JSONObject jsonObject = new JSONObject(json);
		insertJSONEvent(start, fileName, methodName);
		return jsonObject;
	}

	/**
	 * Copies only the listed names from copyFrom; the event is recorded only if that copy
	 * succeeds.
	 */
	public static JSONObject JSONObjectInjector(JSONObject copyFrom, String[] names, String fileName, String methodName)
			throws JSONException {
		if (!CWUtil.isCollect(11)) {
            return new JSONObject(copyFrom, names);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONObject jsonObject = new JSONObject(copyFrom, names);
		insertJSONEvent(start, fileName, methodName);
		return jsonObject;
	}
	
	/**
	 * Unlike the JSONArray version, a failure to report is printed with its stack trace rather
	 * than silently ignored, and is still not rethrown.
	 */
	public static void insertJSONEvent(long start, String fileName,  String methodName) {
        try {
            MobileDispatcher.insertCommonEvent(start, IxnodorTimer.getIxnodorTimeMilli() - start, "org.json.JSONObject", "JSONObject", eventType);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
