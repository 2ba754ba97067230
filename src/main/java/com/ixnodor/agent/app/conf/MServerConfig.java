/*
 * Holds the server-controlled collection switches, upload settings, domain whitelist and license
 * state, and keeps them in a private SharedPreferences file. parse takes the JSON reply to the
 * settings request, applies it only when code is 1000 and data is non-empty, then writes every
 * field through saveSharedPreference. getSharedPreference restores the same fields from that file,
 * so the last accepted server settings hold across restarts. Switches are stored as 0/1 ints, the
 * data period as minutes, and the whitelist as one string joined by "<br>".
 */
package com.ixnodor.agent.app.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.log.CLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MServerConfig {
	// 默认上传间隔时间(s)
	private static final int SUBMIT_INTERVAL = 60;
	// 默认数据有效期(minute)
	private static final int TIMELINESS = 60;

	// 白名单连接符
	private static final String DOMAIN_SPLIT = "<br>";

	// sp 的开关定义
	private static final String SDK_CONFIG = "com.ixnodor.sdk.mobile.sdk_config";
	/**
	 * Keys inside the SDK_CONFIG preferences file, one per persisted field.
	 */
	private static final String SDK_CONFIG_WEBVIEW = "com.ixnodor.sdk.mobile.sdk_config_webview";
	private static final String SDK_CONFIG_CRASH = "com.ixnodor.sdk.mobile.sdk_config_crash";
	private static final String SDK_CONFIG_ANR = "com.ixnodor.sdk.mobile.sdk_config_anr";
	private static final String SDK_CONFIG_SOCKET = "com.ixnodor.sdk.mobile.sdk_config_socket";
	private static final String SDK_CONFIG_CURL = "com.ixnodor.sdk.mobile.sdk_config_curl";
	private static final String SDK_CONFIG_PARAMS = "com.ixnodor.sdk.mobile.sdk_config_params";
	private static final String SDK_CONFIG_INTERVAL = "com.ixnodor.sdk.mobile.sdk_config_interval";
	private static final String SDK_CONFIG_WHITELIST = "com.ixnodor.sdk.mobile.sdk_config_whitedomainlist";
	private static final String SDK_CONFIG_FREESEND = "com.ixnodor.sdk.mobile.sdk_config_freesend";
	private static final String SDK_CONFIG_WIFISEND = "com.ixnodor.sdk.mobile.sdk_config_wifisend";
	private static final String SDK_CONFIG_LIVE = "com.ixnodor.sdk.mobile.sdk_config_live";
	private static final String SDK_CONFIG_INTERACTIVE = "com.ixnodor.sdk.mobile.sdk_config_interactive";
	private static final String SDK_CONFIG_LICENSE = "com.ixnodor.sdk.mobile.sdk_config_license";
	private static final String SDK_CONFIG_TIMELINESS = "com.ixnodor.sdk.mobile.sdk_config_timeliness";

	public boolean isOpenCrash = true;
	public boolean isOpenAnr = true;
	public boolean isOpenWebview = true;
	public boolean isOpenSocket = false;
	public boolean isOpenCurl = false;
	public boolean isOpenPostParams = false;
	public boolean isAddHttpHeader = false;// 是否拼接header

	public AtomicInteger submitInterval = new AtomicInteger(SUBMIT_INTERVAL);
	public boolean isFreeSend = false;// 是否闲时发送
	public boolean isWifiSend = false;// 是否WiFi发送

	public boolean isOpenLive = false;// 是否开启直播
	public boolean isOpenInteractive = false;// 是否开启互动

	/**
	 * Used as a set: each domain is stored as both key and value.
	 */
	public HashMap<String, String> httpDomainMap = new HashMap<String, String>();// 白名单set集合

	public boolean isExpired = false;// 是否过期
	/**
	 * Kept in milliseconds: the default of 60 minutes is 3,600,000 ms.
	 */
	public AtomicLong dataPeriod = new AtomicLong(TIMELINESS * 60 * 1000);// 数据有效期(单位是毫秒ms)

	private Context mContext = null;
	private SharedPreferences sp = null;

	public MServerConfig(Context context) {
		this.mContext = context;
		initSP(mContext);
	}

	/**
	 * Opened lazily with MODE_PRIVATE; the constructor's context must be non-null because it is
	 * used here directly.
	 */
	private void initSP(Context context) {
		if (sp == null) {
			sp = context.getSharedPreferences(SDK_CONFIG, Context.MODE_PRIVATE);
		}
	}

	public void parse(String value) {

		try {
			JSONObject json = new JSONObject(value);

			int code = json.optInt("code", 0);

			// Any other code, or missing or empty data, leaves both the fields and the stored
			// values unchanged.
			if (code == 1000) {

				JSONObject data = json.optJSONObject("data");

				if (data != null && data.length() > 0) {

					JSONObject list = data.optJSONObject("collectList");

					if (list != null && list.length() > 0) {

						// Only the value 1 switches a feature on; webview, crash and anr default
						// to on when their key is absent, and the rest default to off.
						isOpenWebview = list.optInt("webview", 1) == 1 ? true : false;
						isOpenCrash = list.optInt("crash", 1) == 1 ? true : false;
						isOpenAnr = list.optInt("anr", 1) == 1 ? true : false;
						isOpenSocket = list.optInt("socket", 0) == 1 ? true : false;
						isOpenPostParams = list.optInt("params", 0) == 1 ? true : false;
						isOpenCurl = list.optInt("libcurl", 0) == 1 ? true : false;
						isOpenLive = list.optInt("live", 0) == 1 ? true : false;
						isOpenInteractive = list.optInt("interactive", 0) == 1 ? true : false;

					}

					// 非0即过期
					isExpired = data.optInt("isExpired", 0) == 0 ? false : true;
					// Minutes are converted to milliseconds in long arithmetic, so long periods do
					// not overflow.
					dataPeriod.set(data.optInt("dataPeriod", TIMELINESS) * 60L * 1000);// 毫秒ms是单位

					// The whitelist is replaced only when the array is present; without it the
					// earlier entries stay, and an empty array clears them.
					JSONArray httpDomainArray = data.optJSONArray("whiteList");

					if (httpDomainArray != null) {

						httpDomainMap.clear();
						for (int i = 0; i < httpDomainArray.length(); i++) {

							String domain = httpDomainArray.getString(i);
							if (domain != null && !domain.equals("")) {

								httpDomainMap.put(domain, domain);

							}

						}

					}

					// 直接判定不为空和长度就可以
					if (httpDomainMap != null && !httpDomainMap.isEmpty() && httpDomainMap.size() > 0) {
						// The header flag follows whether any whitelist entry exists, including
						// entries kept from earlier.
						isAddHttpHeader = true;
					} else {
						isAddHttpHeader = false;
					}

					// postInterval is taken as sent, with no range check; when absent it becomes
					// 60.
					submitInterval.set(data.optInt("postInterval", SUBMIT_INTERVAL));
					isFreeSend = data.optInt("postIdle", 0) == 1 ? true : false;
					isWifiSend = data.optInt("postWithLessByte", 0) == 1 ? true : false;

					// 数据解析完后 就写入共享数据库中
					saveSharedPreference();
				}
			}

		} catch (Exception e) {

			// Malformed JSON is logged here; fields assigned before the failure keep their new
			// values but are not saved.
			e.printStackTrace();
			CLog.e("[IXNODOR]", "parse Error Data : " + e.toString());

		}

	}

	// 读取功能开关
	public void getSharedPreference() {
		try {
			initSP(mContext);

			// These defaults match the field initializers, so an empty preferences file yields the
			// same state as a new instance.
			isOpenWebview = sp.getInt(SDK_CONFIG_WEBVIEW, 1) == 1 ? true : false;
			isOpenCrash = sp.getInt(SDK_CONFIG_CRASH, 1) == 1 ? true : false;
			isOpenAnr = sp.getInt(SDK_CONFIG_ANR, 1) == 1 ? true : false;
			isOpenSocket = sp.getInt(SDK_CONFIG_SOCKET, 0) == 1 ? true : false;
			isOpenCurl = sp.getInt(SDK_CONFIG_CURL, 0) == 1 ? true : false;
			isOpenLive = sp.getInt(SDK_CONFIG_LIVE, 0) == 1 ? true : false;
			isOpenPostParams = sp.getInt(SDK_CONFIG_PARAMS, 0) == 1 ? true : false;

			submitInterval.set(sp.getInt(SDK_CONFIG_INTERVAL, SUBMIT_INTERVAL));
			isFreeSend = sp.getInt(SDK_CONFIG_FREESEND, 0) == 1 ? true : false;
			isWifiSend = sp.getInt(SDK_CONFIG_WIFISEND, 0) == 1 ? true : false;

			isOpenInteractive = sp.getInt(SDK_CONFIG_INTERACTIVE, 0) == 1 ? true : false;

			// License
			isExpired = sp.getInt(SDK_CONFIG_LICENSE, 0) == 0 ? false : true;// 是否过期
			// Stored minutes are converted back to milliseconds, so 60 becomes 3,600,000.
			dataPeriod.set(sp.getLong(SDK_CONFIG_TIMELINESS, TIMELINESS) * 60 * 1000);// 毫秒ms是单位

			// 白名单HashMap 的处理
			httpDomainMap.clear();
			String whiteDomainList = sp.getString(SDK_CONFIG_WHITELIST, "");

			if (whiteDomainList != null && !whiteDomainList.isEmpty()) {

				// split drops trailing empty strings, so "x<br>y<br>" yields two domains.
				String[] listItem = whiteDomainList.split(DOMAIN_SPLIT);
				if (listItem != null && listItem.length > 0) {

					for (int i = 0; i < listItem.length; i++) {

						String domain = listItem[i].toString();
						httpDomainMap.put(domain, domain);

					}

				}

			}

			// 直接判定不为空和长度就可以
			if (httpDomainMap != null && !httpDomainMap.isEmpty() && httpDomainMap.size() > 0) {
				isAddHttpHeader = true;
			} else {
				isAddHttpHeader = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			CLog.e("[IXNODOR]", "getSharedPreference Error Data : " + e.toString());
		}
	}

	// 保存功能开关
	public void saveSharedPreference() {

		try {

			initSP(mContext);

			SharedPreferences.Editor editor = sp.edit();

			editor.putInt(SDK_CONFIG_WEBVIEW, isOpenWebview ? 1 : 0);
			editor.putInt(SDK_CONFIG_CRASH, isOpenCrash ? 1 : 0);
			editor.putInt(SDK_CONFIG_ANR, isOpenAnr ? 1 : 0);
			editor.putInt(SDK_CONFIG_SOCKET, isOpenSocket ? 1 : 0);
			editor.putInt(SDK_CONFIG_PARAMS, isOpenPostParams ? 1 : 0);
			editor.putInt(SDK_CONFIG_CURL, isOpenCurl ? 1 : 0);
			editor.putInt(SDK_CONFIG_INTERVAL, submitInterval.get());
			editor.putInt(SDK_CONFIG_FREESEND, isFreeSend ? 1 : 0);
			editor.putInt(SDK_CONFIG_WIFISEND, isWifiSend ? 1 : 0);

			// 开关style
			editor.putInt(SDK_CONFIG_LIVE, isOpenLive ? 1 : 0);
			editor.putInt(SDK_CONFIG_INTERACTIVE, isOpenInteractive ? 1 : 0);

			// License
			editor.putInt(SDK_CONFIG_LICENSE, !isExpired ? 0 : 1);
			// Integer division turns milliseconds back into minutes and drops any sub-minute
			// remainder.
			editor.putLong(SDK_CONFIG_TIMELINESS, dataPeriod.get() / (60 * 1000));// 分钟为单位

			String domainList = "";
			// 设置存入数据库中
			if (!httpDomainMap.isEmpty()) {

				Iterator<String> keySetIteratorLeft = httpDomainMap.keySet().iterator();

				while (keySetIteratorLeft.hasNext()) {

					String key = keySetIteratorLeft.next();

					if (!key.equals("")) {

						// Every entry is followed by the separator, so the stored string ends with
						// "<br>", which split discards on reading.
						domainList += (key + DOMAIN_SPLIT);

					}

				}

			}

			editor.putString(SDK_CONFIG_WHITELIST, domainList);
			// commit writes synchronously on the calling thread.
			editor.commit();

		} catch (Exception e) {
			e.printStackTrace();
			CLog.e("[IXNODOR]", "saveSharedPreference Error Data : " + e.toString());
		}
	}

	public String toString() {
		// Reports only the expiry flag and the data period in milliseconds.
		return "isExpired : " + (isExpired ? 1 : 0) + "----- dataPeriod : " + dataPeriod.get() + "(毫秒)";
	}

}
