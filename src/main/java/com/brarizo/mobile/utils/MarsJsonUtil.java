/*
 * Builds the JSON strings the analytics code sends: a screenshot message with the visible element
 * list, a shake-test message naming the chosen view, and a heartbeat, plus a plain map with that
 * view's name and id. Each string builder wraps its payload as an object with "method",
 * "timestamp" and a nested "data" object, and reads the app key from the Configuration singleton.
 * Any exception is printed and the builder returns null. getWiFiName supplies the SSID to the
 * screenshot message, but only when full device data is asked for.
 */
package com.brarizo.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarsJsonUtil {

	/**
	 * 生成截屏之后json数据
	 */
	public static String getJsonStrig(Activity activity,
			List<ClickViewType> viewTree, String mars_method,
			String screenshot, boolean fullBool) {
		try {
			JSONObject json = JSONObjectInjector
					.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getJsonStrig");
			json.put("method", mars_method);
			json.put("timestamp", System.currentTimeMillis());

			JSONObject data = JSONObjectInjector
					.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getJsonStrig");
			// The device block (app key, OS, model, SSID, app version) is added only when fullBool
			// is true; otherwise the data object starts at ctime.
			if (fullBool) {
				data.put("appkey", Configuration.getInstance().getAppkey());
				data.put("os", "android");
				data.put("os_version", DeviceUtils.osversion);
				data.put("dev", DeviceUtils.model);
				data.put("wifi_ssid", MarsJsonUtil.getWiFiName(activity));
				data.put("app_version", DeviceUtils.appVersion);
			}
			// This is a second clock read, separate from the outer timestamp, so the two values
			// may differ by a few milliseconds.
			data.put("ctime", System.currentTimeMillis());
			data.put("screenshot", screenshot);
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// Written as width*height in pixels; a 1080 by 1920 display gives "1080*1920".
			data.put("resolution", dm.widthPixels + "*" + dm.heightPixels);
			data.put("cur_class_name", activity.getClass().getSimpleName());

			JSONArray element_list = JSONArrayInjector
					.JSONArrayInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getJsonStrig");
			// An empty viewTree still yields an "element_list" key holding an empty array.
			for (int i = 0; i < viewTree.size(); i++) {
				JSONObject elementJson = JSONObjectInjector
						.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getJsonStrig");

				ClickViewType clickViewType = viewTree.get(i);
				elementJson.put("element_id", clickViewType.element_id);
				elementJson.put("element_x", clickViewType.element_x);
				elementJson.put("element_y", clickViewType.element_y);
				elementJson
						.put("element_width", clickViewType.element_width);
				elementJson.put("element_height",
						clickViewType.element_height);

				elementJson.put("element_alpha",
						clickViewType.element_alpha);
				elementJson.put("element_visible",
						clickViewType.element_visible);
				List<String> element_path = clickViewType.element_path;
				StringBuffer path_str = new StringBuffer();
				// Joins the path segments with "/" and no trailing slash: ["A","B","C"] becomes
				// "A/B/C", and an empty path becomes "".
				for (int j = 0; j < element_path.size(); j++) {
					if (j == element_path.size() - 1) {
						path_str.append(element_path.get(j));
					} else {
						path_str.append(element_path.get(j) + "/");
					}
				}
				elementJson.put("element_path", path_str.toString());

				element_list.put(elementJson);

			}
			data.put("element_list", element_list);

			json.put("data", data);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception, for example a null viewTree or element_path, so callers
		// must expect null.
		return null;
	}

	/**
	 * 震屏测试界面生成josn数据
	 * @param curView 当前选择的窗口对象
	 */
	public static String getSimulateStrig(Activity activity, ConfigView curView, String mars_method, ClickViewType clickViewType) {
		// Only curView's id and name and the app key go into the payload; activity and
		// clickViewType are not read.
		try {
			JSONObject json = JSONObjectInjector
					.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getSimulateStrig");
			json.put("method", mars_method);
			json.put("timestamp", System.currentTimeMillis());

			JSONObject data = JSONObjectInjector
					.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getSimulateStrig");
			data.put("appkey", Configuration.getInstance().getAppkey());
			data.put("element_id", curView.getId());
			data.put("name", curView.getName());
			json.put("data", data);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取当前连接wifi的名称
	 */
	public static String getWiFiName(Activity activity) {
		// The WifiManager comes from the application context, and the result is whatever getSSID
		// reports for the current connection.
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wifiManager.getConnectionInfo();
		return wi.getSSID();
	}

	/**
	 * 获取refwin参数
	 */
	public static HashMap<String, Object> getMarsParams(Activity activity,
			ConfigView curView, ClickViewType clickViewType) {

		// Only curView is read; the other parameters do not affect the map.
		HashMap<String, Object> marsParams = new HashMap<String, Object>();
		marsParams.put("name", curView.getName());
		marsParams.put("id", curView.getId());

		return marsParams;

	}

	public static String getHeartStrig(String mars_method) {
		// The heartbeat carries nothing beyond the method, the timestamp and the app key.
		try {
			JSONObject json = JSONObjectInjector
					.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getHeartStrig");
			json.put("method", mars_method);
			json.put("timestamp", System.currentTimeMillis());

			JSONObject data = JSONObjectInjector
					.JSONObjectInjector("com/brarizo/mobile/utils/MarsJsonUtil", "getHeartStrig");
			data.put("appkey", Configuration.getInstance().getAppkey());
			json.put("data", data);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
