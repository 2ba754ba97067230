/*
 * Static factory methods that build org.json JSONArray objects through the matching constructors.
 * When CWUtil.isCollect(11) returns false they build the array and return at once; otherwise they
 * time the construction and report it through insertJSONEvent. fileName and methodName are
 * accepted by every method, but the event is sent with fixed class and name strings.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.os.Build;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class JSONArrayInjector {
    /**
     * Passed as the event type for every reported construction.
     */
    private static final String eventType = "json";

    public JSONArrayInjector() {
    }

    /**
     * Timing starts before construction, so the reported duration covers building the empty array.
     */
    public static JSONArray JSONArrayInjector(String fileName, String methodName) {
        if (!CWUtil.isCollect(11)) {
            return new JSONArray();
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONArray jsonArray = new JSONArray();
        insertJSONEvent(start, fileName, methodName);
        return jsonArray;
    }

    public static JSONArray JSONArrayInjector(Collection collection, String fileName, String methodName) {
        if (!CWUtil.isCollect(11)) {
            return new JSONArray(collection);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONArray jsonArray = new JSONArray(collection);
        insertJSONEvent(start, fileName, methodName);
        return jsonArray;
    }

    /**
     * A JSONException from parsing propagates before insertJSONEvent runs, so failed parses send
     * no event.
     */
    public static JSONArray JSONArrayInjector(JSONTokener x, String fileName, String methodName) throws JSONException {
        if (!CWUtil.isCollect(11)) {
            return new JSONArray(x);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONArray jsonArray = new JSONArray(x);
        insertJSONEvent(start, fileName, methodName);
        return jsonArray;
    }

    public static JSONArray JSONArrayInjector(String source, String fileName, String methodName) throws JSONException {
        if (!CWUtil.isCollect(11)) {
            return new JSONArray(source);
        }
        long start = IxnodorTimer.getIxnodorTimeMilli();
        JSONArray jsonArray = new JSONArray(source);
        insertJSONEvent(start, fileName, methodName);
        return jsonArray;
    }
    
    public static JSONArray JSONArrayInjector(Object object, String fileName, String methodName) throws JSONException {
        if (!CWUtil.isCollect(11)) {
            return new JSONArray(object);
        }
        JSONArray jsonArray = null;
		// JSONArray(Object) exists on Android from API 19; with collection on and SDK_INT of 18 or
		// lower this returns null without building anything.
		if (Build.VERSION.SDK_INT > 18) {
			long start = IxnodorTimer.getIxnodorTimeMilli();
			jsonArray = new JSONArray(object);
			insertJSONEvent(start, fileName, methodName);
		}
        return jsonArray;
    }
    
    
    
    /**
     * Duration is the current timer value minus start in milliseconds; exceptions are swallowed so
     * reporting cannot break the caller's JSON work.
     */
    public static void insertJSONEvent(long start, String fileName,  String methodName) {
    	try {
    		MobileDispatcher.insertCommonEvent(start, IxnodorTimer.getIxnodorTimeMilli() - start, "org.json.JSONArray", "JSONArray", eventType);
		} catch (Exception e) {
		}
    }
}
